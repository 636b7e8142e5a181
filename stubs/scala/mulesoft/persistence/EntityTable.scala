// Stand-in for the persistence library's EntityTable (not served): describes an entity class's
// fields by reflection (its own and its superclasses'), the one named primaryKey being the key.
package mulesoft.persistence

import java.lang.reflect.Modifier

class EntityTable[I <: EntityInstance[I, K], K](entityClass: Class[I], primaryKey: String) {

  private val fields = new EntityTable.Fields[TableField[_]](
    Iterator.iterate[Class[_]](entityClass)(_.getSuperclass).takeWhile(_ != classOf[Object])
      .flatMap(_.getDeclaredFields)
      .filter(f => !Modifier.isStatic(f.getModifiers) && !f.isSynthetic)
      .map { f =>
        val key = f.getName == primaryKey
        if (f.getType == classOf[Int] || f.getType == classOf[Integer]) new TableField.Int(f, key)
        else new TableField[Any](f, key)
      }
      .toVector)

  private val metadata = new EntityTable.Metadata(entityClass)

  def getFields: EntityTable.Fields[TableField[_]] = fields

  def getMetadata: EntityTable.Metadata[I] = metadata
}

object EntityTable {

  /** The integer key of an entity that has none yet: the value of a new int key. */
  val DEFAULT_EMPTY_KEY: Integer = 0

  /** A Java list that can also be mapped to another. */
  class Fields[E](elems: Vector[E]) extends java.util.AbstractList[E] {
    def get(i: scala.Int): E = elems(i)
    def size: scala.Int = elems.size
    def map[R](f: E => R): java.util.List[R] = java.util.Arrays.asList(elems.map(f): _*)
  }

  class Metadata[I](entityClass: Class[I]) {
    /** A new entity made with its no-argument constructor. */
    def createInstance(): I = {
      val c = entityClass.getDeclaredConstructor()
      c.setAccessible(true)
      c.newInstance()
    }
  }
}
