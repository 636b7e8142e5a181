// Stand-in for the script engine's compile messages and source locations (the engine is the
// maker's and not served).
package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.collection.mutable.ArrayBuffer

case class WeaveLocation(resourceName: NameIdentifier, line: Int, column: Int, sourceLine: String = "") {
  def locationString: String =
    if (line <= 0) s"Location: ${resourceName.name}"
    else s"$line| $sourceLine\n${" " * (column + line.toString.length + 1)}^\nLocation: ${resourceName.name.replace("::", "/")} (line: $line, column: $column)"
}

object WeaveLocation {
  val unknown: WeaveLocation = WeaveLocation(NameIdentifier("Unknown location"), 0, 0)

  /** The location of a character offset in a source text. */
  def of(resourceName: NameIdentifier, text: String, offset: Int): WeaveLocation = {
    val before = text.substring(0, math.min(offset, text.length))
    val line = before.count(_ == '\n') + 1
    val column = before.length - before.lastIndexOf('\n')
    WeaveLocation(resourceName, line, column, text.split("\n", -1)(line - 1))
  }
}

case class Message(message: String)

/**
 * Only errors are kept here. DataWeave's message collector also keeps warnings.
 */
class MessageCollector {
  private val errors = ArrayBuffer[(WeaveLocation, Message)]()

  def addErrorMessage(message: String, location: WeaveLocation): Unit = errors += (location -> Message(message))

  def errorMessages: Seq[(WeaveLocation, Message)] = errors.toList

  def hasErrors: Boolean = errors.nonEmpty

  def errorMessageString: String = errors.map { case (l, m) => s"${m.message}\n\n${l.locationString}" }.mkString("\n\n")
}
