// Stand-in for the script engine's application/dw reader settings (the engine is the maker's and
// not served); the stand-in reader always reads data only.
package org.mule.weave.v2.interpreted.module.reader

object WeaveReaderSettings {
  val dataOnlyProp = "onlyData"
}
