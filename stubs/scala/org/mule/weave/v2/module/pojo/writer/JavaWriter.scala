// Stand-in for the script engine's application/java writer (the engine is the maker's and not
// served): objects become LinkedHashMaps, arrays ArrayLists.
package org.mule.weave.v2.module.pojo.writer

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.Formats

class JavaWriter {
  var result: AnyRef = _

  def writeValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = result = Formats.toJava(value)
}
