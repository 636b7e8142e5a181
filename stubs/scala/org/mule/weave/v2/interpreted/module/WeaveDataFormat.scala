// Stand-in for the script engine's application/dw format (the engine is the maker's and not
// served); its reader reads data only.
package org.mule.weave.v2.interpreted.module

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}

class WeaveDataFormat {
  def reader(source: SourceProvider, ctx: EvaluationContext): Reader = new Reader(source, "application/dw")(ctx)
}
