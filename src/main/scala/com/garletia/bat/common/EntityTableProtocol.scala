/*
 * Converts entity instances to and from spray-json objects using the field metadata of their
 * EntityTable. write turns each table field into a name-to-JSON entry through AnyJsonFormat. read
 * builds a fresh instance and sets, as a string, each field that the JSON contains. Before a value
 * is set, getFieldValue checks it against the class's list of required field names, which is
 * cached in InstanceRequiredFields on first use.
 */
package com.garletia.bat.common

import java.lang.reflect.Field

import com.garletia.bat.common.exception.InvalidFieldException
import mulesoft.persistence.EntityTable.DEFAULT_EMPTY_KEY
import mulesoft.persistence.{EntityInstance, EntityTable, TableField}
import mulesoft.`type`.annotation.Optional
import org.jetbrains.annotations.NotNull
import spray.json.DefaultJsonProtocol._
import spray.json.{JsBoolean, JsNull, JsNumber, _}

import scala.collection.JavaConverters._
import scala.collection.mutable

object EntityTableProtocol {

  /**
   * Maps an instance class name to the names of its required fields, filled lazily by
   * initializeNotNullFields the first time read meets that class.
   */
  private[common] var InstanceRequiredFields: mutable.Map[String, Seq[String]] =
    mutable.Map.empty[String, Seq[String]]

  /**
   * Writes the listed scalar types as matching JSON values, null as JsNull and anything else as
   * its toString text. Reading returns the JSON text, so JsString("a") reads back with its quotes.
   */
  implicit object AnyJsonFormat extends JsonFormat[Any] {
    def write(m: Any): JsValue =
      m match {
        case _: String     => JsString(m.asInstanceOf[String])
        case _: Boolean    => JsBoolean(m.asInstanceOf[Boolean])
        case _: Int        => JsNumber(m.asInstanceOf[Int])
        case _: BigDecimal => JsNumber(m.asInstanceOf[BigDecimal])
        case _: BigInt     => JsNumber(m.asInstanceOf[BigInt])
        case _: Double     => JsNumber(m.asInstanceOf[Double])
        case null          => JsNull
        case _             => JsString(m.toString)
      }
    def read(value: JsValue): Any = value.toString()
  }

  def write[I <: EntityInstance[I, K], K](et: EntityTable[I, K], instance: I): JsObject = {
    // Every field is written, including null ones, which reach the null case of AnyJsonFormat and
    // become JsNull.
    val tuples = et.getFields.map(f => {
      val value = f.getValue(instance)
      (f.getFieldName, value.toJson)
    })
    JsObject(tuples.asScala.toMap)
  }

  def read[I <: EntityInstance[I, K], K](et: EntityTable[I, K], json: JsObject): I = {
    val jsFields = json.fields
    // Fields absent from the JSON keep whatever value the newly created instance starts with.
    val instance = et.getMetadata.createInstance()
    et.getFields.asScala.foreach { field =>
      val fieldName = field.getFieldName
      if (jsFields.contains(fieldName)) {
        val jsfield = jsFields(fieldName)
        val value   = getFieldValue(field, instance, jsfield)
        // An integer primary key sent as the empty key is left untouched
        if (!(field.isPrimaryKey() && field.isInstanceOf[TableField.Int] && value == DEFAULT_EMPTY_KEY.toString)) {
          field.setValue(instance, value)
        }
      }
    }
    instance
  }

  private [common] def initializeNotNullFields[I <: EntityInstance[I, K], K](instance: I): Unit = {
    // Required names come from fields declared on the instance class's superclass, not on the
    // class itself.
    val fields = getNotNullFields(instance.getClass.getSuperclass)
      .map(f=> f.getName)
    if (fields == null)
      InstanceRequiredFields.put(instance.getClass.getName, Seq.empty)
    else
      InstanceRequiredFields.put(instance.getClass.getName, fields)
  }

  @NotNull private[common] def getNotNullFields(@NotNull clazz: Class[_]) = {
    // Only fields declared directly on clazz are examined, and any field without the Optional
    // annotation counts as required.
    clazz.getDeclaredFields.filter(f => !f.isAnnotationPresent(classOf[Optional])).toSeq
  }

  private def getFieldValue[I <: EntityInstance[I, K], K](field: mulesoft.persistence.TableField[_],
                                                          instance: I,
                                                          jsValue: JsValue): String = {
    val instanceClassName = instance.getClass.getName
    // Fills the cache the first time this instance class is seen, so later reads reuse the same
    // list.
    if (!InstanceRequiredFields.contains(instanceClassName)) {
      initializeNotNullFields(instance)
    }
    val value: String = jsToString(jsValue)
    val requiredFields = InstanceRequiredFields(instanceClassName)
    // Example: JsNull for a non-Optional field that is not the primary key throws, while JsNull
    // for an Optional field passes through as null.
    if (value == null && requiredFields.contains(field.getFieldName) && !field.isPrimaryKey ) // Validaciones de requerimiento
      throw new InvalidFieldException("Field " + field.getName + " can't be null")
    value
  }

  private def jsToString(jsvalue: JsValue): String =
    jsvalue match {
      // Strings lose their quotes and JsNull becomes Scala null. Numbers, booleans, arrays and
      // objects keep their JSON text, so JsNumber(5) gives "5".
      case jss: JsString => jss.convertTo[String]
      case JsNull        => null
      case _             => jsvalue.toString
    }

}
