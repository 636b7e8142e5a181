// Stand-in for the persistence library's TableField (not served): one field of an entity, read and
// written by reflection; setValue converts the text it is given to the field's type.
package mulesoft.persistence

import java.lang.reflect.Field

class TableField[T] private[persistence] (field: Field, primaryKey: Boolean) {
  field.setAccessible(true)

  /** The entity's field name. */
  def getFieldName: String = field.getName

  /** The column name: the field name in upper snake case (firstName is FIRST_NAME). */
  def getName: String = field.getName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase

  def isPrimaryKey(): Boolean = primaryKey

  def getValue(instance: Any): Any = field.get(instance)

  /** Sets the field from its text; null sets null. */
  def setValue(instance: Any, value: String): Unit =
    field.set(instance, if (value == null) null else convert(value))

  protected def convert(value: String): AnyRef = field.getType match {
    case t if t == classOf[String]                                    => value
    case t if t == classOf[Long] || t == classOf[java.lang.Long]       => java.lang.Long.valueOf(value)
    case t if t == classOf[Double] || t == classOf[java.lang.Double]   => java.lang.Double.valueOf(value)
    case t if t == classOf[Boolean] || t == classOf[java.lang.Boolean] => java.lang.Boolean.valueOf(value)
    case t => throw new IllegalArgumentException(s"Field $getName has unsupported type ${t.getName}")
  }
}

object TableField {

  /** An int or Integer field. */
  class Int private[persistence] (field: Field, primaryKey: Boolean) extends TableField[Integer](field, primaryKey) {
    override protected def convert(value: String): AnyRef = Integer.valueOf(value)
  }
}
