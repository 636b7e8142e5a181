// Stand-in for the script engine's native function shapes (the engine is the maker's and not
// served): functions of zero, one and two arguments whose arguments are coerced to their types.
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{FunctionValue, Value}

object Arity {
  def check(args: Seq[Value[_]], expected: Int): Unit =
    if (args.size != expected)
      throw new UserException(UnknownLocationCapable.location, s"Expected $expected argument(s) but got ${args.size}")
}

trait EmptyFunctionValue extends FunctionValue {
  def doExecute(ctx: EvaluationContext): Value[_]

  override def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    Arity.check(args, 0)
    doExecute(ctx)
  }
}

trait UnaryFunctionValue extends FunctionValue {
  val R: Type
  val rightParamName: String = "value"

  def doExecute(value: R.V)(implicit ctx: EvaluationContext): Value[_]

  override def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    Arity.check(args, 1)
    doExecute(R.coerce(args.head))
  }
}

trait BinaryFunctionValue extends FunctionValue {
  val L: Type
  val R: Type

  def doExecute(left: L.V, right: R.V)(implicit ctx: EvaluationContext): Value[_]

  override def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    Arity.check(args, 2)
    doExecute(L.coerce(args.head), R.coerce(args(1)))
  }
}
