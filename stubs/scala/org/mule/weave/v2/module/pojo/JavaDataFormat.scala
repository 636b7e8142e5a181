// Stand-in for the script engine's application/java format (the engine is the maker's and not
// served).
package org.mule.weave.v2.module.pojo

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.pojo.writer.JavaWriter

class JavaDataFormat {
  def writer(target: Option[Any])(implicit ctx: EvaluationContext): JavaWriter = new JavaWriter
}
