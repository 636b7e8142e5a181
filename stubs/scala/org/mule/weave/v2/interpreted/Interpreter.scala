// Stand-in for the script engine's evaluator (the engine is the maker's and not served). It checks
// that every name a script uses is declared (inputs, vars, funs, parameters, modules) and evaluates
// documents read by ScriptParser. Built-ins: `log(prefix, value)` and the engine's own module
// `dw::io::http::Client` with `request(method, url, config)`, sent through the HttpClientService of
// the service manager, and the script library `bat::BDD`/`bat::Assertions` (BatLibrary). Modules
// `a::b` are resolved through the module components; a single-name module may also be a
// NativeValueProvider found with java.util.ServiceLoader. `import * from m` (or `import f from m`)
// makes the module's members usable by their names.
package org.mule.weave.v2.interpreted

import java.util.ServiceLoader

import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.{EvaluationContext, ServiceManager}
import org.mule.weave.v2.module.Formats
import org.mule.weave.v2.module.http.service.{DefaultHttpClientService, HttpClientOptions, HttpClientService}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{CompilationException, ParsingContext}
import org.mule.weave.v2.parser.{MessageCollector, WeaveLocation}
import org.mule.weave.v2.runtime.ModuleComponents

import scala.collection.JavaConverters._
import scala.collection.mutable

class ExecutionTimeoutException(ms: Long) extends RuntimeException(s"Script execution exceeded its time limit of $ms ms")

/** The context of one execution: its services and its time limit. */
class RunContext(val serviceManager: ServiceManager, maxTimeMs: Option[Long]) extends EvaluationContext {
  private val deadline = maxTimeMs.map(ms => System.currentTimeMillis() + ms)

  def checkTime(): Unit = deadline.foreach { d =>
    if (System.currentTimeMillis() > d) throw new ExecutionTimeoutException(maxTimeMs.get)
  }
}

object Builtins {
  /**
   * Only log is predeclared, so a core function the engine makes available without an import, such
   * as sizeOf or upper, fails ScopeCheck here with "Unable to resolve reference".
   */
  val names: Set[String] = Set("log")
  val httpModule = "dw::io::http::Client"
  val httpFunctions: Set[String] = Set("request")

  lazy val nativeProviders: Map[String, NativeValueProvider] =
    ServiceLoader.load(classOf[NativeValueProvider], getClass.getClassLoader).iterator().asScala.map(p => p.name() -> p).toMap

  def native(module: String, member: String): Option[FunctionValue] =
    nativeProviders.get(module).flatMap(_.getNativeFunction(member))

  /** A member of a module the engine holds itself. */
  def member(module: String, name: String): Option[Value[_]] =
    if (module == httpModule && httpFunctions(name)) Some(request)
    else BatLibrary.modules.get(module).flatMap(_.get(name)).orElse(native(module, name))

  val log: FunctionValue = new FunctionValue {
    override def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
      val (prefix, value) = args match {
        case Seq(p, v) => (Formats.asText(p), v)
        case Seq(v) => ("", v)
        case _ => throw new UserException(WeaveLocation.unknown, "log takes a prefix and a value")
      }
      ctx.serviceManager.loggingService().logInfo(s"$prefix - ${Formats.writeDw(value)}")
      value
    }
  }

  val request: FunctionValue = new FunctionValue {
    override def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
      if (args.size < 2 || args.size > 3) throw new UserException(WeaveLocation.unknown, "request takes a method, a url and a config")
      val config = args.lift(2).collect { case o: ObjectValue => o }.getOrElse(ObjectValue.empty)
      val headers = config.get("headers").collect { case o: ObjectValue => o.pairs.map(p => p._1.name -> Formats.asText(p._2)).toMap }.getOrElse(Map())
      val body = config.get("body").filter(_ != NullValue).map {
        case s: StringValue => (s.value, "text/plain")
        case v => (Formats.write(v, "application/json").toString, "application/json")
      }
      val allHeaders = body.filterNot(_ => headers.keys.exists(_.equalsIgnoreCase("Content-Type"))).map(b => Map("Content-Type" -> b._2)).getOrElse(Map()) ++ headers
      val options = HttpClientOptions(Formats.asText(args(1)), Formats.asText(args.head).toUpperCase, allHeaders, body.map(_._1.getBytes("UTF-8")))
      val service = ctx.serviceManager.lookupCustomService(classOf[HttpClientService]).getOrElse(DefaultHttpClientService)
      val result = service.request(options)
      val text = new String(result.body, "UTF-8")
      val json = result.contentType.exists(_.contains("json")) && text.trim.nonEmpty
      ObjectValue(Seq(
        KeyValuePair(KeyValue("status"), NumberValue(result.status)),
        KeyValuePair(KeyValue("headers"), ObjectValue(result.headers.toSeq.map(h => KeyValuePair(KeyValue(h._1), StringValue(h._2))))),
        KeyValuePair(KeyValue("body"), if (json) Formats.read(text, "application/json") else StringValue(text))
      ))
    }
  }
}

/** Names visible to an expression; values are computed on first use. */
class Scope(parent: Option[Scope]) {
  private val values = mutable.LinkedHashMap[String, () => Value[_]]()
  private val cache = mutable.Map[String, Value[_]]()

  def define(name: String, value: => Value[_]): Unit = values(name) = () => value

  def lookup(name: String): Option[Value[_]] =
    if (values.contains(name)) Some(cache.synchronized(cache.getOrElseUpdate(name, values(name)())))
    else parent.flatMap(_.lookup(name))

  def child(): Scope = new Scope(Some(this))
}

class Interpreter(components: ModuleComponents, implicit val ctx: RunContext) {
  private val modules = mutable.Map[String, Scope]()

  def run(doc: Document, inputs: Map[String, Value[_]]): Value[_] = {
    val scope = documentScope(doc, new Scope(None))
    inputs.foreach { case (n, v) => scope.define(n, v) }
    eval(doc, doc.body.get, scope)
  }

  private def documentScope(doc: Document, scope: Scope): Scope = {
    doc.vars.foreach { case (n, e) => scope.define(n, eval(doc, e, scope)) }
    doc.funs.foreach(f => scope.define(f.name, closure(doc, f.params, f.body, scope)))
    scope
  }

  private def closure(doc: Document, params: Seq[String], body: Expr, scope: Scope): Closure = new Closure {
    override val arity: Int = params.size

    override def call(args: Seq[Value[_]])(implicit c: EvaluationContext): Value[_] = {
      if (args.size != params.size)
        throw new UserException(doc.location(body.pos), s"Expected ${params.size} argument(s) but got ${args.size}")
      val local = scope.child()
      params.zip(args).foreach { case (p, a) => local.define(p, a) }
      eval(doc, body, local)
    }
  }

  private def member(module: String, name: String, doc: Document, pos: Int): Value[_] = {
    Builtins.member(module, name).getOrElse {
      val scope = modules.synchronized(modules.getOrElseUpdate(module, {
        val node = ModuleResolution.find(components, NameIdentifier(module))
          .getOrElse(throw new UserException(doc.location(pos), s"Unable to resolve module `$module`"))
        documentScope(node.document, new Scope(None))
      }))
      scope.lookup(name).getOrElse(throw new UserException(doc.location(pos), s"`$name` is not defined in `$module`"))
    }
  }

  def eval(doc: Document, e: Expr, scope: Scope): Value[_] = {
    ctx.checkTime()
    e match {
      case Lit(v, _) => v
      case Obj(entries, _) => ObjectValue(entries.map { case (k, v) => KeyValuePair(KeyValue(k), eval(doc, v, scope)) })
      case Arr(items, _) => ArrayValue(items.map(eval(doc, _, scope)))
      case Ref(name, pos) =>
        scope.lookup(name).orElse(if (name == "log") Some(Builtins.log) else None)
          .orElse(ModuleResolution.importing(components, doc, name).map(member(_, name, doc, pos)))
          .getOrElse(throw new UserException(doc.location(pos), s"Unable to resolve reference of `$name`"))
      case Qual(module, name, pos) => member(module, name, doc, pos)
      case Sel(target, key, _) => select(eval(doc, target, scope), key)
      case Idx(target, index, pos) => (eval(doc, target, scope), eval(doc, index, scope)) match {
        case (a: ArrayValue, n: NumberValue) =>
          val i = if (n.value < 0) a.items.size + n.value.toInt else n.value.toInt
          a.items.lift(i).getOrElse(NullValue)
        case (o: ObjectValue, k) => o.get(Formats.asText(k)).getOrElse(NullValue)
        case (NullValue, _) => NullValue
        case (v, _) => throw new UserException(doc.location(pos), s"Cannot index `${Formats.writeDw(v)}`")
      }
      case Call(function, args, pos) => eval(doc, function, scope) match {
        case f: FunctionValue =>
          val values = args.map(eval(doc, _, scope))
          try f.call(values) catch {
            case u: UserException if u.location.line == 0 => throw new UserException(doc.location(pos), u.getMessage)
          }
        case v => throw new UserException(doc.location(pos), s"`${Formats.writeDw(v)}` is not a function")
      }
      case Lambda(params, body, _) => closure(doc, params, body, scope)
      case Bin("and", l, r, _) => BooleanValue(truth(doc, l, scope) && truth(doc, r, scope))
      case Bin("or", l, r, _) => BooleanValue(truth(doc, l, scope) || truth(doc, r, scope))
      case Bin(op, l, r, pos) => operate(doc, op, eval(doc, l, scope), eval(doc, r, scope), pos)
    }
  }

  private def truth(doc: Document, e: Expr, scope: Scope): Boolean = eval(doc, e, scope) match {
    case b: BooleanValue => b.value
    case v => throw new UserException(doc.location(e.pos), s"Expected a Boolean but got `${Formats.writeDw(v)}`")
  }

  private def select(value: Value[_], key: String): Value[_] = value match {
    case o: ObjectValue => o.get(key).getOrElse(NullValue)
    case a: ArrayValue => ArrayValue(a.items.collect { case o: ObjectValue => o.get(key) }.flatten)
    case j: JavaValueLike => select(j.toValue, key)
    case _ => NullValue
  }

  private def operate(doc: Document, op: String, l: Value[_], r: Value[_], pos: Int): Value[_] = (op, l, r) match {
    case ("==", _, _) => BooleanValue(Formats.same(l, r))
    case ("!=", _, _) => BooleanValue(!Formats.same(l, r))
    case ("map", NullValue, _) => NullValue
    case ("map", a: ArrayValue, f: FunctionValue) =>
      // The function gets the item, and its index when it takes two arguments.
      val arity = f match { case c: Closure => c.arity; case _: BinaryFunctionValue => 2; case _ => 1 }
      ArrayValue(a.items.zipWithIndex.map { case (v, i) => f.call(Seq(v, NumberValue(i)).take(arity)) })
    case ("++", a: ArrayValue, b: ArrayValue) => ArrayValue(a.items ++ b.items)
    case ("++", a: ObjectValue, b: ObjectValue) => ObjectValue(a.pairs ++ b.pairs)
    case ("++", a, b) if isScalar(a) && isScalar(b) => StringValue(Formats.asText(a) + Formats.asText(b))
    // Any other operator on two numbers or two strings goes to compare, so only <, >, <= and >=
    // succeed; arithmetic such as 1 + 2, which the engine evaluates, throws "Unknown operator"
    // here.
    case (_, a: NumberValue, b: NumberValue) => BooleanValue(compare(op, a.value.compare(b.value)))
    case (_, a: StringValue, b: StringValue) if op != "++" && op != "map" => BooleanValue(compare(op, a.value.compareTo(b.value)))
    case _ => throw new UserException(doc.location(pos), s"Cannot apply `$op` to `${Formats.writeDw(l)}` and `${Formats.writeDw(r)}`")
  }

  private def isScalar(v: Value[_]) = v.isInstanceOf[StringValue] || v.isInstanceOf[NumberValue] || v.isInstanceOf[BooleanValue]

  private def compare(op: String, c: Int): Boolean = op match {
    case "<" => c < 0
    case ">" => c > 0
    case "<=" => c <= 0
    case ">=" => c >= 0
    case _ => throw new UserException(WeaveLocation.unknown, s"Unknown operator `$op`")
  }
}

/** A function written in a script. */
trait Closure extends FunctionValue {
  val arity: Int
}

/** A value that stands for a Java object and reads as a script value when selected. */
trait JavaValueLike {
  def toValue: Value[_]
}

object ModuleResolution {
  def find(components: ModuleComponents, name: NameIdentifier): Option[org.mule.weave.v2.parser.ast.module.ModuleNode] =
    components.compiler.compile(name, ParsingContext(name, new MessageCollector, components.parser))

  /** The module a document imports `name` from. */
  def importing(components: ModuleComponents, doc: Document, name: String): Option[String] =
    doc.imports.collectFirst { case (m, names) if (names.contains(name) || names.contains("*")) && declares(components, m, name) => m }

  private def declares(components: ModuleComponents, module: String, name: String): Boolean =
    Builtins.member(module, name).isDefined || scala.util.Try(find(components, NameIdentifier(module))).toOption.flatten
      .exists(_.document.declares(name))
}

/** Compile-time check: every name and module a document uses must be declared or resolvable. */
object ScopeCheck {
  def check(doc: Document, implicitInputs: Seq[String], components: ModuleComponents): Unit = {
    val messages = new MessageCollector
    val declared = Builtins.names ++ implicitInputs ++ doc.inputs.map(_._1) ++ doc.vars.map(_._1) ++ doc.funs.map(_.name)

    def err(pos: Int, message: String): Unit = messages.addErrorMessage(message, doc.location(pos))

    def module(m: String, name: String, pos: Int): Unit =
      if (Builtins.member(m, name).isEmpty) {
        try ModuleResolution.find(components, NameIdentifier(m)) match {
          case None => err(pos, s"Unable to resolve module `$m`")
          case Some(node) if !node.document.declares(name) =>
            err(pos, s"`$name` is not defined in `$m`")
          case _ =>
        } catch {
          case e: CompilationException => err(pos, s"Module `$m` has errors: ${e.messages.errorMessages.map(_._2.message).mkString("; ")}")
        }
      }

    def walk(e: Expr, names: Set[String]): Unit = e match {
      case Lit(_, _) =>
      case Obj(entries, _) => entries.foreach(en => walk(en._2, names))
      case Arr(items, _) => items.foreach(walk(_, names))
      case Ref(n, pos) => if (!names(n) && ModuleResolution.importing(components, doc, n).isEmpty) err(pos, s"Unable to resolve reference of `$n`")
      case Qual(m, n, pos) => module(m, n, pos)
      case Sel(t, _, _) => walk(t, names)
      case Idx(t, i, _) => walk(t, names); walk(i, names)
      case Call(f, args, _) => walk(f, names); args.foreach(walk(_, names))
      case Bin(_, l, r, _) => walk(l, names); walk(r, names)
      case Lambda(ps, body, _) => walk(body, names ++ ps)
    }

    doc.vars.foreach(v => walk(v._2, declared))
    doc.funs.foreach(f => walk(f.body, declared ++ f.params))
    doc.body.foreach(walk(_, declared))
    if (messages.hasErrors) throw new CompilationException(messages)
  }
}

object Interpreter {
  /** The value of a data-only expression (literals, objects and arrays). */
  def data(e: Expr): Value[_] = e match {
    case Lit(v, _) => v
    case Obj(entries, _) => ObjectValue(entries.map { case (k, v) => KeyValuePair(KeyValue(k), data(v)) })
    case Arr(items, _) => ArrayValue(items.map(data))
    case other => throw new UserException(WeaveLocation.unknown, s"Only data is allowed, found $other")
  }
}
