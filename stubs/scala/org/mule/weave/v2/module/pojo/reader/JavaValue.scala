// Stand-in for the script engine's wrapped Java object (the engine is the maker's and not
// served): it keeps the object and reads as the script value of its content.
package org.mule.weave.v2.module.pojo.reader

import org.mule.weave.v2.interpreted.JavaValueLike
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.Formats

class JavaValue(val underlying: Any, val name: String) extends Value[Any] with JavaValueLike {
  override def evaluate(implicit ctx: EvaluationContext): Any = underlying

  override def toValue: Value[_] = Formats.fromJava(underlying)
}

object JavaValue {
  def apply(underlying: Any, name: String): JavaValue = new JavaValue(underlying, name)
}
