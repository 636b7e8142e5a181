// Stand-in for the script engine's value model (the engine is the maker's and not served).
// Only the values the project's native functions build and the stand-in interpreter uses.
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.LocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.math.Number

trait Value[+T] {
  def evaluate(implicit ctx: EvaluationContext): T
  def materialize(implicit ctx: EvaluationContext): Value[T] = this
}

object NullValue extends Value[Null] {
  override def evaluate(implicit ctx: EvaluationContext): Null = null
}

class StringValue(val value: String) extends Value[CharSequence] {
  override def evaluate(implicit ctx: EvaluationContext): CharSequence = value
}

object StringValue {
  def apply(value: String): StringValue = new StringValue(value)
  /**
   * The location argument is dropped in this stub, so the string carries no source location, while
   * the engine's own string value keeps the location for error messages.
   */
  def apply(value: String, location: LocationCapable): StringValue = new StringValue(value)
}

class NumberValue(val value: BigDecimal) extends Value[Number] {
  override def evaluate(implicit ctx: EvaluationContext): Number = Number(value)
}

object NumberValue {
  def apply(value: Int): NumberValue = new NumberValue(BigDecimal(value))
  def apply(value: BigDecimal): NumberValue = new NumberValue(value)
}

class BooleanValue(val value: Boolean) extends Value[Boolean] {
  override def evaluate(implicit ctx: EvaluationContext): Boolean = value
}

object BooleanValue {
  def apply(value: Boolean): BooleanValue = new BooleanValue(value)
}

class ArrayValue(val items: Seq[Value[_]]) extends Value[Seq[Value[_]]] {
  override def evaluate(implicit ctx: EvaluationContext): Seq[Value[_]] = items
}

object ArrayValue {
  def apply(items: Array[Value[_]]): ArrayValue = new ArrayValue(items.toVector)
  def apply(items: Seq[Value[_]]): ArrayValue = new ArrayValue(items)
}

class ObjectValue(val pairs: Seq[KeyValuePair]) extends Value[Seq[KeyValuePair]] {
  override def evaluate(implicit ctx: EvaluationContext): Seq[KeyValuePair] = pairs

  def get(key: String): Option[Value[_]] = pairs.find(_._1.name == key).map(_._2)
}

object ObjectValue {
  val empty: ObjectValue = new ObjectValue(Nil)
  def apply(pairs: Seq[KeyValuePair]): ObjectValue = new ObjectValue(pairs)
  /**
   * As with strings, this stub ignores the location argument, while the engine's object value
   * keeps it.
   */
  def apply(pairs: Seq[KeyValuePair], location: LocationCapable): ObjectValue = new ObjectValue(pairs)
}

case class KeyValue(name: String) extends Value[String] {
  override def evaluate(implicit ctx: EvaluationContext): String = name
}

/**
 * A value that can be called with arguments.
 */
trait FunctionValue extends Value[FunctionValue] {
  override def evaluate(implicit ctx: EvaluationContext): FunctionValue = this

  def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_]
}

/**
 * Native functions offered to scripts under a module name, e.g. `bat::HashMap()`. Providers are
 * found with java.util.ServiceLoader.
 */
trait NativeValueProvider {
  def name(): String

  def getNativeFunction(name: String): Option[FunctionValue]
}
