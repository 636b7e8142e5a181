// Stand-in for the script library that ships with the engine (`bat::BDD`, `bat::Assertions`; not
// served). Only the members the CLI's own templates call (`bat init`, `bat schedule endpoint`,
// `bat generate from_raml`):
//   suite("name") in [tests]    it must 'description' in [steps]    x mustEqual y
//   GET `url` with {headers, body} assert [checks of $]  (also POST, PUT, PATCH, DELETE, HEAD, OPTIONS)
// A step sends its request through the registered HttpClientService; each check gets
// `{request, response: {status, headers, body}}`. The suite gives
// `{name, prefix: "SUITE", pass, result: [{kind: "TEST", name, prefix: "IT", pass, result: [assertion]}]}`.
// Progress is logged as `[BAT]` events (PUSH and POP move the indent; pass true/false is a ✓/✗ line).
package org.mule.weave.v2.interpreted

import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.Formats
import org.mule.weave.v2.parser.WeaveLocation

object BatLibrary {

  /** What `suite(name)` and `it must name` give, waiting for `in`. */
  class Head(val prefix: String, val name: String) extends ObjectValue(Seq(pair("prefix", StringValue(prefix)), pair("name", StringValue(name))))

  private def pair(key: String, value: Value[_]) = KeyValuePair(KeyValue(key), value)

  private def obj(pairs: (String, Value[_])*): ObjectValue = ObjectValue(pairs.map(p => pair(p._1, p._2)))

  private def function(arity: Int, name: String)(body: Seq[Value[_]] => EvaluationContext => Value[_]): FunctionValue = new FunctionValue {
    override def call(args: Seq[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
      if (args.size != arity) throw new UserException(WeaveLocation.unknown, s"`$name` takes $arity argument(s)")
      body(args)(ctx)
    }
  }

  private def event(pairs: (String, Value[_])*)(implicit ctx: EvaluationContext): Unit =
    Builtins.log.call(Seq(StringValue("[BAT]"), obj(pairs: _*)))

  private def push(name: String)(implicit ctx: EvaluationContext): Unit = event("action" -> StringValue("PUSH"), "message" -> StringValue(name))

  /** A PUSH or POP that only shows when debugging. */
  private def quiet(action: String, message: String)(implicit ctx: EvaluationContext): Unit =
    event("action" -> StringValue(action), "message" -> StringValue(message), "pass" -> StringValue("DEBUG"))

  private def passed(v: Value[_]): Boolean = v match {
    case o: ObjectValue => o.get("pass").exists { case b: BooleanValue => b.value; case _ => false }
    case _ => false
  }

  private def text(v: Value[_]): String = Formats.asText(v)

  private val in = function(2, "in") { args => implicit ctx =>
    val items = args(1) match {
      case a: ArrayValue => a.items.flatMap { case inner: ArrayValue => inner.items; case v => Seq(v) }
      case v => Seq(v)
    }
    args.head match {
      case head: Head =>
        quiet("POP", head.name)
        val kind = if (head.prefix == "SUITE") Nil else Seq("kind" -> StringValue("TEST"))
        obj(kind ++ Seq("name" -> StringValue(head.name), "prefix" -> StringValue(head.prefix),
          "pass" -> BooleanValue(items.forall(passed)), "result" -> ArrayValue(items)): _*)
      case v => throw new UserException(WeaveLocation.unknown, s"`in` takes a suite or a test, not `${Formats.writeDw(v)}`")
    }
  }

  private def method(name: String) = name -> function(1, name) { args => _ => obj("method" -> StringValue(name), "url" -> args.head) }

  private val assert = function(2, "assert") { args => implicit ctx =>
    val request = args.head match {
      case o: ObjectValue => o
      case v => throw new UserException(WeaveLocation.unknown, s"`assert` takes a request, not `${Formats.writeDw(v)}`")
    }
    val (verb, url) = (request.get("method").getOrElse(NullValue), request.get("url").getOrElse(NullValue))
    val outcome = obj("request" -> request, "response" -> Builtins.request.call(Seq(verb, url, request)))
    quiet("PUSH", s"${text(verb)} ${text(url)}")
    val checks = args(1) match { case a: ArrayValue => a.items; case v => Seq(v) }
    val results = checks.map {
      case f: FunctionValue => f.call(Seq(outcome))
      case v => v
    }
    results.foreach(r => event("pass" -> BooleanValue(passed(r)), "message" -> (r match {
      case o: ObjectValue => o.get("message").getOrElse(StringValue(""))
      case v => StringValue(Formats.writeDw(v))
    })))
    quiet("POP", text(url))
    ArrayValue(results)
  }

  private val mustEqual = function(2, "mustEqual") { args => _ =>
    val (given, expected) = (args.head, args(1))
    obj("kind" -> StringValue("Assertion"), "name" -> StringValue("mustEqual"), "pass" -> BooleanValue(Formats.same(given, expected)),
      "expectedValue" -> expected, "givenValue" -> given,
      "message" -> StringValue(s"${Formats.writeDw(given)} must equal ${Formats.writeDw(expected)}"))
  }

  val modules: Map[String, Map[String, Value[_]]] = Map(
    "bat::BDD" -> (Map[String, Value[_]](
      "suite" -> function(1, "suite") { args => implicit ctx => push(text(args.head)); new Head("SUITE", text(args.head)) },
      "it" -> StringValue("it"),
      "must" -> function(2, "must") { args => implicit ctx => push(text(args(1))); new Head("IT", text(args(1))) },
      "in" -> in,
      "with" -> function(2, "with") { args => _ =>
        (args.head, args(1)) match {
          case (request: ObjectValue, config: ObjectValue) => ObjectValue(request.pairs ++ config.pairs)
          case (v, _) => throw new UserException(WeaveLocation.unknown, s"`with` takes a request and an object, not `${Formats.writeDw(v)}`")
        }
      },
      "assert" -> assert
    ) ++ Seq("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS").map(method)),
    "bat::Assertions" -> Map("mustEqual" -> mustEqual))
}
