// Stand-in for the script engine's reader API (the engine is the maker's and not served).
package org.mule.weave.v2.module.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.Formats

import scala.collection.mutable

/** Holds the resources of a service manager; the stand-in keeps none. */
class ResourceManager

object ResourceManager {
  def apply(): ResourceManager = new ResourceManager
}

case class SourceProvider(content: String)

class ReaderSettings {
  private val values = mutable.Map[String, Any]()

  def set(property: String, value: Any): Unit = values(property) = value
}

class Reader(source: SourceProvider, mimeType: String)(implicit ctx: EvaluationContext) {
  val settings = new ReaderSettings

  def read(name: String): Value[_] = Formats.read(source.content, mimeType)
}
