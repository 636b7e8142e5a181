/*
 * Builds DataWeave function values that, when called, create a fresh mutable container and return
 * an object whose fields are closures over it. The container is either a string-keyed hash map or
 * a list. Each call allocates its own backing collection inside doExecute, so separate calls do
 * not share state. All fields of one returned object read and write that same collection, which is
 * also exposed raw under "instance" as a JavaValue. Writes through set, push or setAt change what
 * later get, getAll, items, peek and length calls return.
 */
package com.garletia.bat.dw

import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.core.functions.{BinaryFunctionValue, EmptyFunctionValue, UnaryFunctionValue}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.types.{AnyType, NumberType, StringType}
import org.mule.weave.v2.model.values.{ArrayValue, KeyValue, NullValue, NumberValue, ObjectValue, StringValue, Value}
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.pojo.reader.JavaValue
import scala.collection.mutable

object MutableFunctionValues {

  /**
   * hashMap() creates a mutable map, exposed as an object with getAll, get, set and the backing instance.
   */
  def hashMap: EmptyFunctionValue = {
    new EmptyFunctionValue {

      override def doExecute(ctx: EvaluationContext): Value[_] = {

        var keys = Seq[KeyValuePair]()

        // The single store that get, getAll and set close over and that instance exposes directly.
        val bag = new mutable.HashMap[String, Value[_]]()

        val get = new UnaryFunctionValue {
          override val R = StringType

          override def doExecute(key: Value[CharSequence])(implicit ctx: EvaluationContext): Value[_] = {
            val keyString = key.evaluate
            val ret = bag.get(keyString.toString)
            // A missing key raises a UserException, unlike the list's getAt, which returns null. A
            // key that was set to null is present and returns that null.
            if (ret.isDefined) ret.get
            else
              throw new UserException(UnknownLocationCapable.location, s"Key `$keyString` does not exist")
          }
        }

        val getAll = new EmptyFunctionValue {
          override def doExecute(ctx: EvaluationContext): Value[_] = {
            // Builds a new object from the map's contents at call time. HashMap iteration order is
            // not insertion order, so field order may differ from the order of set calls.
            val kvps = bag.map(x => new KeyValuePair(KeyValue(x._1), x._2)).toSeq
            ObjectValue(kvps, UnknownLocationCapable)
          }
        }

        val set = new BinaryFunctionValue {
          override val L = StringType
          override val R = AnyType

          override def doExecute(key: Value[CharSequence], value: Value[_])(implicit ctx: EvaluationContext): Value[_] = {

            val keyString = key.evaluate.toString
            // Falls back to NullValue on the first set of a key. For example, set("a", 1) reports
            // prevValue null, and a later set("a", 2) reports prevValue 1 and newValue 2.
            val prev = bag.getOrElse(keyString, NullValue)
            // The value is stored as passed, without the materialize step that push and setAt
            // apply.
            bag.put(keyString, value)

            //the operation's result is an object with all the info.
            ObjectValue(Seq(
              KeyValuePair(KeyValue("operation"), StringValue("set_value", UnknownLocationCapable)),
              KeyValuePair(KeyValue("prevValue"), prev),
              KeyValuePair(KeyValue("newValue"), value),
              KeyValuePair(KeyValue("key"), key)
            ), UnknownLocationCapable)
          }
        }

        // Fields are appended in this order, so the returned object lists getAll, get, set, then
        // instance.
        keys :+= KeyValuePair(KeyValue("getAll"), getAll)
        keys :+= KeyValuePair(KeyValue("get"), get)
        keys :+= KeyValuePair(KeyValue("set"), set)
        keys :+= KeyValuePair(KeyValue("instance"), JavaValue(bag, "TestContextInstance"))
        ObjectValue(keys, UnknownLocationCapable)
      }
    }
  }

  /**
   * list() creates a mutable list. It's not at all thread friendly.
   * It is exposed as an object with peek, push, pop, setAt, getAt, deleteAt, items, length
   * and the backing instance.
   */
  def list: EmptyFunctionValue = {
    new EmptyFunctionValue {

      override def doExecute(ctx: EvaluationContext): Value[_] = {

        var keys = Seq[KeyValuePair]()

        val bag = new mutable.ListBuffer[Value[_]]()

        keys :+= KeyValuePair(KeyValue("peek"), new EmptyFunctionValue {
          override def doExecute(ctx: EvaluationContext): Value[_] = {
            // Reads the last element, the same one pop would take, without removing it. An empty
            // list yields null instead of failing.
            if (bag.nonEmpty) {
              bag.last
            }
            else
              NullValue
          }
        })

        keys :+= KeyValuePair(KeyValue("push"), new UnaryFunctionValue {

          override val R = AnyType

          override def doExecute(value: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
            // this is probably wasteful, and returns the same existing object in some cases.
            // create a new value from the children
            bag += value.materialize(ctx)
            // Return the value directly since it has been materialised into a new instance while
            // adding it into the mutable bag
            value
          }
        })

        keys :+= KeyValuePair(KeyValue("pop"), new EmptyFunctionValue {
          override def doExecute(ctx: EvaluationContext): Value[_] = {
            if (bag.isEmpty) {
              return NullValue
            }

            // Taking and removing the last element makes push and pop behave as a stack. For
            // example, push 1, push 2, then pop returns 2 and leaves length 1.
            val item = bag.last
            bag.remove(bag.length-1, 1)
            item
          }
        })

        keys :+= KeyValuePair(KeyValue("setAt"), new BinaryFunctionValue {
          override val L = NumberType
          override val R = AnyType

          override def doExecute(at: Value[Number], value: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
            // The materialized copy is what gets stored, as push does.
            val materialized = value.materialize
            val index: Int = at.evaluate.toInt
            // Valid indices run from 0 to length inclusive. Anything outside is ignored and
            // returns null, so with length 3, setAt(5, x) changes nothing.
            if (index < 0 || index>bag.length) {
              return NullValue
            }
            // With length 3, setAt(3, x) appends x as the fourth element and returns null, not a
            // previous value.
            if (index == bag.length) {
              // setting at the end appends to the list
              bag += materialized
              return NullValue
            }
            // Replacing an existing slot returns the element it held.
            val prevValue = bag(index)
            bag(index) = materialized
            prevValue
          }
        })

        keys :+= KeyValuePair(KeyValue("getAt"), new UnaryFunctionValue {
          override val R = NumberType

          override def doExecute(at: Value[Number])(implicit ctx: EvaluationContext): Value[_] = {
            // Unlike setAt and deleteAt, the argument is passed through NumberType.coerce before
            // being read as an index. Indices below 0 or at or past length return null.
            val index: Int = NumberType.coerce(at).evaluate.toInt
            if (index<0 || index>=bag.length) {
              return NullValue
            }

            bag(index)
          }
        })

        keys :+= KeyValuePair(KeyValue("deleteAt"), new UnaryFunctionValue {
          override val R = NumberType

          override def doExecute(at: Value[Number])(implicit ctx: EvaluationContext): Value[_] = {
            val index: Int = at.evaluate.toInt
            if (index<0 || index>=bag.length) {
              return NullValue
            }

            val prevValue = bag(index)
            // Removal shifts every later element down by one, so their indices drop accordingly.
            bag.remove(index)
            prevValue
          }
        })

        keys :+= KeyValuePair(KeyValue("items"), new EmptyFunctionValue {
          override def doExecute(ctx: EvaluationContext): Value[_] = {
            // toArray copies the buffer at call time, so later pushes or pops do not alter an
            // array already returned.
            ArrayValue(bag.toArray)
          }
        })

        keys :+= KeyValuePair(KeyValue("length"), new EmptyFunctionValue {
          override def doExecute(ctx: EvaluationContext): Value[_] = {
            NumberValue(bag.length)
          }
        })

        // Exposes the ListBuffer itself, the same one all the closures above operate on.
        keys :+= KeyValuePair(KeyValue("instance"), JavaValue(bag, "ListInstance"))
        ObjectValue(keys, UnknownLocationCapable)
      }
    }
  }

}
