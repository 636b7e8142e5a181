// Stand-in for the script engine's types (the engine is the maker's and not served): the type of
// a value, as `inferTypeOf` gives it for typed inputs.
package org.mule.weave.v2.ts

trait WeaveType

case class ObjectType(properties: Seq[(String, WeaveType)] = Nil) extends WeaveType

case class ArrayType(of: WeaveType) extends WeaveType

case class SimpleType(name: String) extends WeaveType
