// Stand-in for the script engine's data formats (the engine is the maker's and not served).
// Readers: application/java (maps, collections, arrays, beans), application/json, application/dw
// (data only) and text/plain. Writers: the same, plus application/xml. JSON is read and written
// with Jackson.
package org.mule.weave.v2.module

import java.io.InputStream
import java.lang.reflect.Modifier

import com.fasterxml.jackson.databind.node.JsonNodeType
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper, SerializationFeature}
import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.interpreted.{Interpreter, JavaValueLike, ScriptParser}
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.pojo.reader.JavaValue
import org.mule.weave.v2.parser.WeaveLocation

import scala.collection.JavaConverters._

object Formats {
  private val mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

  private def unsupported(mime: String) = new UserException(WeaveLocation.unknown, s"Unsupported mime type `$mime`")

  def read(content: Any, mime: String): Value[_] = content match {
    case v: Value[_] => v
    case _ => mime match {
      case null | "application/java" => fromJava(content)
      case "application/json" => fromJson(mapper.readTree(text(content)))
      case "application/dw" => Interpreter.data(ScriptParser.parseData(text(content)))
      case "text/plain" => StringValue(text(content))
      // Only application/java, application/json, application/dw and text/plain read here, and any
      // other type throws as unsupported. DataWeave's own readers also take formats such as
      // application/xml and application/csv.
      case other => throw unsupported(other)
    }
  }

  private def text(content: Any): String = content match {
    case s: String => s
    case b: Array[Byte] => new String(b, "UTF-8")
    case in: InputStream => scala.io.Source.fromInputStream(in, "UTF-8").mkString
    case other => String.valueOf(other)
  }

  /** The Java object for application/java, else the written text. */
  def write(value: Value[_], mime: String): AnyRef = mime match {
    case null | "application/java" => toJava(value)
    case "application/json" => mapper.writeValueAsString(toJava(value))
    case "application/dw" => writeDw(value)
    case "application/xml" => writeXml(value)
    case "text/plain" => asText(value)
    case other => throw unsupported(other)
  }

  def fromJava(o: Any): Value[_] = o match {
    case null | None => NullValue
    case v: Value[_] => v
    case s: CharSequence => StringValue(s.toString)
    case c: Character => StringValue(c.toString)
    case b: java.lang.Boolean => BooleanValue(b)
    case n: java.math.BigDecimal => NumberValue(BigDecimal(n))
    case n: java.math.BigInteger => NumberValue(BigDecimal(n))
    case n: java.lang.Double => NumberValue(BigDecimal(n.doubleValue()))
    case n: java.lang.Float => NumberValue(BigDecimal(n.doubleValue()))
    case n: java.lang.Number => NumberValue(BigDecimal(n.longValue()))
    // A java.util.Date becomes the string of its instant here. DataWeave's application/java reader
    // gives a date-time value for it instead.
    case d: java.util.Date => StringValue(d.toInstant.toString)
    case e: java.lang.Enum[_] => StringValue(e.name())
    case e: Enumeration#Value => StringValue(e.toString)
    case t: Throwable => StringValue(t.toString)
    case Some(x) => fromJava(x)
    case m: java.util.Map[_, _] => ObjectValue(m.asScala.toSeq.map { case (k, v) => KeyValuePair(KeyValue(String.valueOf(k)), fromJava(v)) })
    case m: scala.collection.Map[_, _] => ObjectValue(m.toSeq.map { case (k, v) => KeyValuePair(KeyValue(String.valueOf(k)), fromJava(v)) })
    case i: java.lang.Iterable[_] => ArrayValue(i.asScala.map(fromJava).toVector)
    case i: Iterable[_] => ArrayValue(i.map(fromJava).toVector)
    case a: Array[_] => ArrayValue(a.map(fromJava).toVector)
    case bean => fromBean(bean)
  }

  /** A bean reads as an object of its getter properties, sorted by name. */
  private def fromBean(bean: Any): Value[_] = {
    val getters = bean.getClass.getMethods.toSeq.filter { m =>
      m.getParameterCount == 0 && !m.isBridge && !Modifier.isStatic(m.getModifiers) && m.getName != "getClass" &&
        ((m.getName.startsWith("get") && m.getName.length > 3) || (m.getName.startsWith("is") && m.getName.length > 2 && m.getReturnType == classOf[Boolean]))
    }
    if (getters.isEmpty) StringValue(bean.toString)
    else ObjectValue(getters.map { m =>
      val raw = m.getName.stripPrefix("get").stripPrefix("is")
      (raw.head.toLower + raw.tail) -> m.invoke(bean)
    }.sortBy(_._1).map { case (k, v) => KeyValuePair(KeyValue(k), fromJava(v)) })
  }

  def toJava(value: Value[_]): AnyRef = value match {
    case NullValue => null
    case s: StringValue => s.value
    case k: KeyValue => k.name
    case b: BooleanValue => java.lang.Boolean.valueOf(b.value)
    case n: NumberValue =>
      if (n.value.isValidInt) Integer.valueOf(n.value.toInt)
      else if (n.value.isValidLong) java.lang.Long.valueOf(n.value.toLong)
      else n.value.bigDecimal
    case a: ArrayValue => new java.util.ArrayList[AnyRef](a.items.map(toJava).asJava)
    case o: ObjectValue =>
      val map = new java.util.LinkedHashMap[String, AnyRef]()
      o.pairs.foreach(p => map.put(p._1.name, toJava(p._2)))
      map
    case j: JavaValue => j.underlying.asInstanceOf[AnyRef]
    case other => other
  }

  private def fromJson(node: JsonNode): Value[_] = node.getNodeType match {
    case JsonNodeType.OBJECT => ObjectValue(node.fields().asScala.toSeq.map(e => KeyValuePair(KeyValue(e.getKey), fromJson(e.getValue))))
    case JsonNodeType.ARRAY => ArrayValue(node.elements().asScala.map(fromJson).toVector)
    case JsonNodeType.NUMBER => NumberValue(BigDecimal(node.decimalValue()))
    case JsonNodeType.BOOLEAN => BooleanValue(node.booleanValue())
    case JsonNodeType.STRING => StringValue(node.textValue())
    case _ => NullValue
  }

  /** The text of a scalar; other values give their application/dw text. */
  def asText(value: Value[_]): String = value match {
    case s: StringValue => s.value
    case k: KeyValue => k.name
    case n: NumberValue => math.Number(n.value).toString
    case b: BooleanValue => b.value.toString
    case other => writeDw(other)
  }

  private def quote(s: String): String =
    "\"" + s.flatMap {
      case '"' => "\\\""
      case '\\' => "\\\\"
      case '\n' => "\\n"
      case '\r' => "\\r"
      case '\t' => "\\t"
      case c => c.toString
    } + "\""

  def writeDw(value: Value[_], indent: String = ""): String = {
    val inner = indent + "  "
    value match {
      case NullValue => "null"
      case s: StringValue => quote(s.value)
      case a: ArrayValue if a.items.isEmpty => "[]"
      case a: ArrayValue => a.items.map(inner + writeDw(_, inner)).mkString("[\n", ",\n", s"\n$indent]")
      case o: ObjectValue if o.pairs.isEmpty => "{}"
      case o: ObjectValue => o.pairs.map { p =>
        val k = p._1.name
        val key = if (k.nonEmpty && (k.head.isLetter || k.head == '_') && k.forall(c => c.isLetterOrDigit || c == '_')) k else quote(k)
        s"$inner$key: ${writeDw(p._2, inner)}"
      }.mkString("{\n", ",\n", s"\n$indent}")
      case _: FunctionValue => quote("<function>")
      case j: JavaValueLike => writeDw(j.toValue, indent)
      case other => asText(other)
    }
  }

  private def writeXml(value: Value[_]): String = value match {
    case o: ObjectValue if o.pairs.size == 1 =>
      "<?xml version='1.0' encoding='UTF-8'?>\n" + element(o.pairs.head._1.name, o.pairs.head._2)
    case _ => throw new UserException(WeaveLocation.unknown, "application/xml output needs an object with a single root key")
  }

  /**
   * Only element names and text are written here, with no attributes or namespaces. DataWeave's
   * XML writer writes both.
   */
  private def element(name: String, value: Value[_]): String = value match {
    case a: ArrayValue => a.items.map(element(name, _)).mkString
    case o: ObjectValue => s"<$name>${o.pairs.map(p => element(p._1.name, p._2)).mkString}</$name>"
    case NullValue => s"<$name/>"
    case v => s"<$name>${asText(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</$name>"
  }

  /** Structural equality; numbers compare by value. */
  def same(a: Value[_], b: Value[_]): Boolean = (a, b) match {
    case (x: NumberValue, y: NumberValue) => x.value == y.value
    case (x: StringValue, y: StringValue) => x.value == y.value
    case (x: BooleanValue, y: BooleanValue) => x.value == y.value
    case (NullValue, NullValue) => true
    case (x: ArrayValue, y: ArrayValue) => x.items.size == y.items.size && x.items.zip(y.items).forall(p => same(p._1, p._2))
    case (x: ObjectValue, y: ObjectValue) =>
      x.pairs.size == y.pairs.size && x.pairs.zip(y.pairs).forall(p => p._1._1.name == p._2._1.name && same(p._1._2, p._2._2))
    case (x: JavaValueLike, _) => same(x.toValue, b)
    case (_, y: JavaValueLike) => same(a, y.toValue)
    case _ => false
  }
}
