// Stand-in for the script engine's parameter types (the engine is the maker's and not served):
// each type coerces a call argument into the value its function expects.
package org.mule.weave.v2.model.types

import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.Formats

trait Type {
  type V <: Value[_]

  def coerce(value: Value[_])(implicit ctx: EvaluationContext): V

  protected def fail(value: Value[_], expected: String): Nothing =
    throw new UserException(UnknownLocationCapable.location, s"Expected $expected but got `${Formats.writeDw(value)}`")
}

object StringType extends Type {
  type V = Value[CharSequence]

  override def coerce(value: Value[_])(implicit ctx: EvaluationContext): V = value match {
    case s: StringValue => s
    case n: NumberValue => StringValue(Number(n.value).toString)
    case b: BooleanValue => StringValue(b.value.toString)
    case k: KeyValue => StringValue(k.name)
    case _ => fail(value, "String")
  }
}

object NumberType extends Type {
  type V = Value[Number]

  override def coerce(value: Value[_])(implicit ctx: EvaluationContext): V = value match {
    case n: NumberValue => n
    case s: StringValue if scala.util.Try(BigDecimal(s.value)).isSuccess => NumberValue(BigDecimal(s.value))
    case _ => fail(value, "Number")
  }
}

object AnyType extends Type {
  type V = Value[_]

  override def coerce(value: Value[_])(implicit ctx: EvaluationContext): V = value
}
