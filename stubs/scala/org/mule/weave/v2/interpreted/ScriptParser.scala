// Stand-in for the script engine's parser (the engine is the maker's and not served). It reads a
// small subset of the scripting language, not the language itself:
//   header: `%dw`, `output MIME`, `input NAME MIME`, `import * from m::n`, `import f, g from m`,
//           `var x = e`, `fun f(a, b) = e`, then `---` and the body expression (a module has no `---`)
//   expressions: literals, objects, arrays, names, `a.b`, `a[i]`, `f(x)`, `m::n::f(x)`,
//           `(x, i) -> e`, `a map f`, `++`, `==` `!=` `<` `>` `<=` `>=`, `and`, `or`, comments,
//           `a f b` (is `f(a, b)`), backtick strings with `$(e)`, `` f `s` `` (is `f(`s`)`), and an
//           array item using `$`, which is a function of `$`.
// Syntax errors are reported with their location.
package org.mule.weave.v2.interpreted

import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.CompilationException
import org.mule.weave.v2.parser.{MessageCollector, WeaveLocation}

import scala.collection.mutable.ArrayBuffer

sealed trait Expr {
  def pos: Int
}

case class Lit(value: Value[_], pos: Int) extends Expr
case class Obj(entries: Seq[(String, Expr)], pos: Int) extends Expr
case class Arr(items: Seq[Expr], pos: Int) extends Expr
case class Ref(name: String, pos: Int) extends Expr
case class Qual(module: String, member: String, pos: Int) extends Expr
case class Sel(target: Expr, key: String, pos: Int) extends Expr
case class Idx(target: Expr, index: Expr, pos: Int) extends Expr
case class Call(function: Expr, args: Seq[Expr], pos: Int) extends Expr
case class Bin(op: String, left: Expr, right: Expr, pos: Int) extends Expr
case class Lambda(params: Seq[String], body: Expr, pos: Int) extends Expr

case class FunDecl(name: String, params: Seq[String], body: Expr)

case class Document(name: NameIdentifier,
                    text: String,
                    output: Option[String],
                    inputs: Seq[(String, String)],
                    vars: Seq[(String, Expr)],
                    funs: Seq[FunDecl],
                    body: Option[Expr],
                    imports: Seq[(String, Seq[String])] = Nil) {
  def location(pos: Int): WeaveLocation = WeaveLocation.of(name, text, pos)

  /** Whether the header declares `member` as a var or a fun. */
  def declares(member: String): Boolean = vars.exists(_._1 == member) || funs.exists(_.name == member)
}

class SyntaxError(val pos: Int, message: String) extends RuntimeException(message)

object ScriptParser {

  def parseScript(name: NameIdentifier, text: String): Document = parse(name, text, module = false)

  /** A module that doesn't parse gives an empty module and its errors in `messages`. */
  def parseModule(name: NameIdentifier, text: String, messages: MessageCollector): ModuleNode =
    try ModuleNode(name, parse(name, text, module = true))
    catch {
      case e: CompilationException =>
        e.messages.errorMessages.foreach { case (l, m) => messages.addErrorMessage(m.message, l) }
        ModuleNode(name, Document(name, text, None, Nil, Nil, Nil, None))
    }

  /** Data only: a literal value, as written by the application/dw writer. */
  def parseData(text: String): Expr = {
    val p = new ScriptParser(text)
    try p.dataOnly() catch {
      case e: SyntaxError => throw compilationError(NameIdentifier("data"), text, e)
    }
  }

  private def parse(name: NameIdentifier, text: String, module: Boolean): Document = {
    val p = new ScriptParser(text)
    try p.document(name, module) catch {
      case e: SyntaxError => throw compilationError(name, text, e)
    }
  }

  def compilationError(name: NameIdentifier, text: String, e: SyntaxError): CompilationException = {
    val messages = new MessageCollector
    messages.addErrorMessage(e.getMessage, WeaveLocation.of(name, text, e.pos))
    new CompilationException(messages)
  }
}

class ScriptParser(text: String) {
  private var pos = 0
  private var allowNames = true
  /**
   * Only these six words are reserved here, so words such as `if` and `else`, which DataWeave
   * reserves, are read as plain names.
   */
  private val keywords = Set("true", "false", "null", "and", "or", "map")
  private val directives = Set("var", "fun", "import", "output", "input", "type", "ns")
  private var dollar = false

  def document(name: NameIdentifier, module: Boolean): Document = {
    var output: Option[String] = None
    val inputs = ArrayBuffer[(String, String)]()
    val vars = ArrayBuffer[(String, Expr)]()
    val funs = ArrayBuffer[FunDecl]()
    val imports = ArrayBuffer[(String, Seq[String])]()
    val hasHeader = module || text.split("\n").exists(_.trim == "---")
    var body: Option[Expr] = None
    if (hasHeader) {
      var inHeader = true
      // This header loop accepts only `%dw`, `import`, `output`, `input`, `var` and `fun` lines; a
      // `type` or `ns` directive, which DataWeave supports, fails here as an invalid header
      // directive, even though both words are in `directives`.
      while (inHeader) {
        skip()
        if (atEnd) {
          if (!module) fail("Missing `---` between the header and the body")
          inHeader = false
        } else if (text.startsWith("---", pos)) {
          if (module) fail("A module has no body")
          pos += 3
          inHeader = false
        } else if (text.startsWith("%dw", pos)) {
          restOfLine()
        } else if (wordAhead("import")) {
          word()
          restOfLine().split("\\s+from\\s+") match {
            case Array(members, module) => imports += (module.trim -> members.split(",").map(_.trim).toSeq)
            case _ => // the whole module, used as `m::n::f`
          }
        } else if (wordAhead("output")) {
          // Only the first word after `output` is kept, so writer properties that DataWeave
          // accepts after the MIME type, such as `indent=false`, are dropped here.
          word(); output = Some(restOfLine().split("\\s+").head)
        } else if (wordAhead("input")) {
          word(); val n = ident(); inputs += (n -> restOfLine().split("\\s+").head)
        } else if (wordAhead("var")) {
          word(); val n = ident(); expect("="); vars += (n -> expression())
        } else if (wordAhead("fun")) {
          word(); val n = ident(); expect("("); val ps = names(")"); expect("="); funs += FunDecl(n, ps, expression())
        } else fail("Invalid header directive")
      }
    }
    if (!module) {
      body = Some(expression())
      skip()
      if (!atEnd) fail(s"Unexpected `${text.substring(pos, scala.math.min(text.length, pos + 10)).takeWhile(_ != '\n')}`")
    }
    Document(name, text, output, inputs, vars, funs, body, imports)
  }

  def dataOnly(): Expr = {
    allowNames = false
    val e = expression()
    skip()
    if (!atEnd) fail("Unexpected text after the value")
    e
  }

  private def atEnd: Boolean = pos >= text.length

  private def fail(message: String): Nothing = throw new SyntaxError(pos, message)

  private def skip(): Unit = {
    var moved = true
    while (moved && !atEnd) {
      moved = false
      while (!atEnd && text.charAt(pos).isWhitespace) { pos += 1; moved = true }
      if (text.startsWith("//", pos)) { while (!atEnd && text.charAt(pos) != '\n') pos += 1; moved = true }
      else if (text.startsWith("/*", pos)) {
        val end = text.indexOf("*/", pos + 2)
        if (end < 0) fail("Unclosed comment")
        pos = end + 2; moved = true
      }
    }
  }

  private def restOfLine(): String = {
    val end = text.indexOf('\n', pos) match { case -1 => text.length; case i => i }
    val line = text.substring(pos, end).trim
    pos = end
    line
  }

  private def isIdentStart(c: Char) = c.isLetter || c == '_'

  private def isIdentPart(c: Char) = c.isLetterOrDigit || c == '_'

  private def wordAhead(w: String): Boolean = {
    skip()
    text.startsWith(w, pos) && (pos + w.length >= text.length || !isIdentPart(text.charAt(pos + w.length)))
  }

  private def word(): String = {
    skip()
    if (atEnd || !isIdentStart(text.charAt(pos))) fail("Expecting a name")
    val start = pos
    while (!atEnd && isIdentPart(text.charAt(pos))) pos += 1
    text.substring(start, pos)
  }

  private def ident(): String = {
    val w = word()
    if (keywords(w)) { pos -= w.length; fail(s"`$w` is a reserved word") }
    w
  }

  private def symbolAhead(s: String): Boolean = { skip(); text.startsWith(s, pos) }

  private def expect(s: String): Unit = if (symbolAhead(s)) pos += s.length else fail(s"Expecting `$s`")

  private def names(close: String): Seq[String] = {
    val ns = ArrayBuffer[String]()
    if (!symbolAhead(close)) {
      ns += ident()
      while (symbolAhead(",")) { pos += 1; ns += ident() }
    }
    expect(close)
    ns
  }

  def expression(): Expr = binary(0)

  private val levels: Seq[Seq[String]] = Seq(Seq("or"), Seq("and"), Seq("==", "!="), Seq("<=", ">=", "<", ">"), Seq("++", "map"))

  /** An operator of `level`; on the last level also a name used infix (`a f b`). */
  private def operatorAhead(level: Int): Option[String] = {
    skip()
    levels(level).find(op => if (op.head.isLetter) wordAhead(op) else text.startsWith(op, pos) && !(op == "<" && text.startsWith("<=", pos)))
      .orElse(if (level < levels.size - 1 || !allowNames || atEnd || !isIdentStart(text.charAt(pos))) None
      else Some(text.substring(pos).takeWhile(isIdentPart)).filterNot(w => keywords(w) || directives(w)))
  }

  private def binary(level: Int): Expr = {
    if (level == levels.size) return postfix()
    var left = binary(level + 1)
    var op = operatorAhead(level)
    while (op.isDefined) {
      val at = pos
      pos += op.get.length
      val right = binary(level + 1)
      left = if (levels(level).contains(op.get)) Bin(op.get, left, right, at) else Call(Ref(op.get, at), Seq(left, right), at)
      op = if (level == 2 || level == 3) None else operatorAhead(level)
    }
    left
  }

  private def postfix(): Expr = {
    var e = primary()
    var more = true
    while (more) {
      skip()
      val at = pos
      if (!atEnd && text.charAt(pos) == '.' && !text.startsWith("..", pos)) {
        pos += 1
        skip()
        val key = if (!atEnd && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) string() else word()
        e = Sel(e, key, at)
      } else if (symbolAhead("[")) {
        pos += 1; val i = expression(); expect("]"); e = Idx(e, i, at)
      } else if (allowNames && symbolAhead("(")) {
        pos += 1; e = Call(e, arguments(), at)
      } else if (allowNames && symbolAhead("`")) {
        e = Call(e, Seq(template()), at)
      } else more = false
    }
    e
  }

  private def arguments(): Seq[Expr] = {
    val args = ArrayBuffer[Expr]()
    if (!symbolAhead(")")) {
      args += expression()
      while (symbolAhead(",")) { pos += 1; args += expression() }
    }
    expect(")")
    args
  }

  private def primary(): Expr = {
    skip()
    if (atEnd) fail("Expecting an expression")
    val at = pos
    val c = text.charAt(pos)
    // A quoted string is read as plain text here, so `$(e)` inside it stays literal, unlike
    // DataWeave, which interpolates `$(...)` in quoted strings; only backtick strings interpolate
    // in this stub.
    if (c == '"' || c == '\'') Lit(StringValue(string()), at)
    else if (c == '`' && allowNames) template()
    else if (c == '$' && allowNames) { pos += 1; dollar = true; Ref("$", at) }
    else if (c.isDigit || (c == '-' && pos + 1 < text.length && text.charAt(pos + 1).isDigit)) number()
    else if (c == '{') { pos += 1; obj(at) }
    else if (c == '[') {
      pos += 1
      val items = ArrayBuffer[Expr]()
      if (!symbolAhead("]")) {
        items += item()
        while (symbolAhead(",")) { pos += 1; items += item() }
      }
      expect("]")
      Arr(items, at)
    } else if (c == '(') {
      lambda().getOrElse { pos += 1; val e = expression(); expect(")"); e }
    } else if (isIdentStart(c)) {
      word() match {
        case "true" => Lit(BooleanValue(true), at)
        case "false" => Lit(BooleanValue(false), at)
        case "null" => Lit(NullValue, at)
        case w if keywords(w) => pos = at; fail(s"Unexpected `$w`")
        case w =>
          if (!allowNames) { pos = at; fail("Only data is allowed here") }
          val path = ArrayBuffer(w)
          while (text.startsWith("::", pos)) { pos += 2; path += word() }
          if (path.size == 1) Ref(w, at) else Qual(path.init.mkString("::"), path.last, at)
      }
    } else fail(s"Unexpected `$c`")
  }

  /** An array item; one that uses `$` is the function `($) -> item`. */
  private def item(): Expr = {
    val outer = dollar
    dollar = false
    val e = expression()
    val result = if (dollar) Lambda(Seq("$"), e, e.pos) else e
    dollar = outer
    result
  }

  /** A backtick string: its text joined with each `$(expression)` in it. */
  private def template(): Expr = {
    val at = pos
    pos += 1
    val parts = ArrayBuffer[Expr]()
    val sb = new StringBuilder
    while (!atEnd && text.charAt(pos) != '`') {
      if (text.startsWith("$(", pos)) {
        parts += Lit(StringValue(sb.toString), at)
        sb.clear()
        pos += 2; parts += expression(); expect(")")
      } else { sb += text.charAt(pos); pos += 1 }
    }
    if (atEnd) { pos = at; fail("Unclosed string") }
    pos += 1
    parts += Lit(StringValue(sb.toString), at)
    parts.reduceLeft(Bin("++", _, _, at))
  }

  private def lambda(): Option[Expr] = {
    if (!allowNames) return None
    val at = pos
    try {
      pos += 1
      val ps = names(")")
      if (!symbolAhead("->")) { pos = at; None }
      else { pos += 2; Some(Lambda(ps, expression(), at)) }
    } catch {
      case _: SyntaxError if pos >= at => pos = at; None
    }
  }

  private def obj(at: Int): Expr = {
    val entries = ArrayBuffer[(String, Expr)]()
    if (!symbolAhead("}")) {
      do {
        if (entries.nonEmpty) pos += 1
        skip()
        val key = if (!atEnd && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) string() else word()
        expect(":")
        entries += (key -> expression())
      } while (symbolAhead(","))
    }
    expect("}")
    Obj(entries, at)
  }

  private def number(): Expr = {
    val at = pos
    if (text.charAt(pos) == '-') pos += 1
    while (!atEnd && text.charAt(pos).isDigit) pos += 1
    if (!atEnd && text.charAt(pos) == '.' && pos + 1 < text.length && text.charAt(pos + 1).isDigit) {
      pos += 1
      while (!atEnd && text.charAt(pos).isDigit) pos += 1
    }
    Lit(NumberValue(BigDecimal(text.substring(at, pos))), at)
  }

  private def string(): String = {
    val quote = text.charAt(pos)
    val start = pos
    pos += 1
    val sb = new StringBuilder
    while (!atEnd && text.charAt(pos) != quote) {
      val c = text.charAt(pos)
      if (c == '\\' && pos + 1 < text.length) {
        pos += 1
        text.charAt(pos) match {
          case 'n' => sb += '\n'
          case 't' => sb += '\t'
          case 'r' => sb += '\r'
          case 'u' if pos + 4 < text.length => sb += Integer.parseInt(text.substring(pos + 1, pos + 5), 16).toChar; pos += 4
          case other => sb += other
        }
      } else sb += c
      pos += 1
    }
    if (atEnd) { pos = start; fail("Unclosed string") }
    pos += 1
    sb.toString
  }
}
