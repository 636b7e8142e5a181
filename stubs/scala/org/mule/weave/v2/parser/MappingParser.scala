// Stand-in for the script engine's document parser as the RAML scaffolder uses it (the engine is
// the maker's and not served). It checks a document's structure only: header directives before
// `---`, a body, closed strings and comments, balanced brackets. Errors carry their location.
package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.{ParsingContext, PhaseResult, TypeCheckingResult, TypeGraph, TypeNode}
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.SimpleType

object MappingParser {
  object typeCheckPhase

  private val directives = Seq("%dw", "import", "var", "fun", "output", "input", "type", "ns")

  def parse(phase: typeCheckPhase.type, resource: WeaveResource, context: ParsingContext): PhaseResult[TypeCheckingResult[DocumentNode]] = {
    val text = resource.content()
    val messages = new MessageCollector
    def error(offset: Int, message: String): Unit =
      messages.addErrorMessage(message, WeaveLocation.of(context.nameIdentifier, text, offset))

    val lines = text.split("\n", -1)
    val separator = lines.indexWhere(_.trim == "---")
    val headerEnd = if (separator < 0) 0 else lines.take(separator).map(_.length + 1).sum
    val bodyStart = if (separator < 0) 0 else headerEnd + lines(separator).length + 1
    val header = text.substring(0, headerEnd)
    val body = if (bodyStart > text.length) "" else text.substring(bodyStart)

    val depths = checkBrackets(text, error)
    var offset = 0
    lines.take(math.max(separator, 0)).foreach { line =>
      val t = line.trim
      if (t.nonEmpty && depths(offset) == 0 && !t.startsWith("//") && !directives.exists(t.startsWith))
        error(offset + line.indexOf(t), s"Invalid header directive `${t.takeWhile(!_.isWhitespace)}`")
      offset += line.length + 1
    }
    if (body.trim.isEmpty) error(text.length, "The document has no body")

    val node = DocumentNode(text, header, body)
    // Every non-empty body is typed as Any here, whereas the engine's type checker infers the
    // body's actual type.
    val graph = TypeGraph(Map(node -> TypeNode(if (body.trim.isEmpty) None else Some(SimpleType("Any")))))
    new PhaseResult(TypeCheckingResult(node, graph), messages)
  }

  /** Reports unclosed strings and comments and unbalanced brackets; gives the depth at each offset. */
  private def checkBrackets(text: String, error: (Int, String) => Unit): Array[Int] = {
    val depths = new Array[Int](text.length + 1)
    val open = scala.collection.mutable.Stack[(Char, Int)]()
    val pairs = Map(')' -> '(', ']' -> '[', '}' -> '{')
    var i = 0
    while (i < text.length) {
      depths(i) = open.size
      text.charAt(i) match {
        case q @ ('"' | '\'' | '`') =>
          val start = i
          i += 1
          while (i < text.length && text.charAt(i) != q && text.charAt(i) != '\n') i += (if (text.charAt(i) == '\\') 2 else 1)
          if (i >= text.length || text.charAt(i) != q) error(start, "Unclosed string")
        case '/' if text.startsWith("//", i) => while (i < text.length && text.charAt(i) != '\n') i += 1
        case '/' if text.startsWith("/*", i) =>
          val end = text.indexOf("*/", i + 2)
          if (end < 0) { error(i, "Unclosed comment"); i = text.length } else i = end + 1
        case c @ ('(' | '[' | '{') => open.push(c -> i)
        case c @ (')' | ']' | '}') =>
          if (open.isEmpty || open.top._1 != pairs(c)) error(i, s"Unexpected `$c`") else open.pop()
        case _ =>
      }
      i += 1
    }
    open.foreach { case (c, at) => error(at, s"`$c` is never closed") }
    depths
  }
}
