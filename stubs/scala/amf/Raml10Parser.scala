// Stand-in for the unserved RAML parser library's RAML 1.0 parser: reads a RAML 1.0 file with
// snakeyaml into the amf.model classes TestSuite reads (title, baseUri, nested resources, methods
// with description, queryParameters, headers, body examples, responses) and reports the problems
// found (first line, YAML syntax, title, unreadable !include).
package amf

import java.io.{File, FileNotFoundException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.CompletableFuture

import amf.core.validation.{AMFValidationReport, AMFValidationResult}
import amf.model.document.Document
import amf.model.domain._
import com.fasterxml.jackson.databind.ObjectMapper
import org.yaml.snakeyaml.{DumperOptions, LoaderOptions, Yaml}
import org.yaml.snakeyaml.constructor.{AbstractConstruct, SafeConstructor}
import org.yaml.snakeyaml.error.MarkedYAMLException
import org.yaml.snakeyaml.nodes.{Node, ScalarNode, Tag}
import org.yaml.snakeyaml.representer.Representer

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

class Raml10Parser {

  private var report: Option[AMFValidationReport] = None

  // url is "file://" followed by a plain (not escaped) path. A missing file fails the future.
  def parseFileAsync(url: String): CompletableFuture[Document] = {
    val file = new File(url.stripPrefix("file://"))
    if (!file.isFile) {
      report = None
      CompletableFuture.failedFuture(new FileNotFoundException(s"RAML file not found: ${file.getPath}"))
    } else {
      val reader = new RamlReader(file)
      val document = reader.read()
      report = Some(AMFValidationReport(reader.problems.isEmpty, reader.problems.toList))
      CompletableFuture.completedFuture(document)
    }
  }

  // Reports on the last file parsed; every check here is a RAML one, whatever the profile.
  def reportValidation(profile: String): CompletableFuture[AMFValidationReport] =
    CompletableFuture.completedFuture(report.getOrElse(
      AMFValidationReport(conforms = false, Seq(AMFValidationResult("no RAML file has been parsed", "-")))))
}

// The value of a "!include <file>" node; the file is read where an example is expected.
private case class Include(path: String)

private class RamlReader(file: File) {

  val problems = mutable.ListBuffer[AMFValidationResult]()

  private val methods = Set("get", "post", "put", "delete", "patch", "head", "options")
  private val json = new ObjectMapper()
  private var mediaType = "application/json"
  private var types = Map[String, Any]()

  private def problem(message: String, where: String): Unit =
    problems += AMFValidationResult(message, s"${file.getPath}$where")

  def read(): Document = {
    val content = new String(Files.readAllBytes(file.toPath), UTF_8)
    val firstLine = content.split("\r?\n", 2)(0).trim
    if (firstLine != "#%RAML 1.0") problem(s"the first line must be '#%RAML 1.0', found '$firstLine'", ":1")
    val root = Try(yaml.load[AnyRef](content)) match {
      case Success(m: java.util.Map[_, _]) => m
      case Success(_) => problem("the document is not a YAML map", ""); null
      case Failure(e: MarkedYAMLException) =>
        val mark = e.getProblemMark
        problem(s"invalid YAML: ${e.getProblem}", if (mark == null) "" else s":${mark.getLine + 1}:${mark.getColumn + 1}")
        null
      case Failure(e) => problem(s"invalid YAML: ${e.getMessage}", ""); null
    }
    if (root != null && text(root, "title").trim.isEmpty) problem("the API has no 'title'", "")
    mediaType = Option(field(root, "mediaType")).map(_.toString).getOrElse(mediaType)
    // Declared types are kept as raw YAML and used only to find the examples of a type a payload
    // names, one level deep; unlike the library, which builds a shape for each declared type,
    // nothing else about a type is read.
    types = entries(field(root, "types")).toMap
    Document(WebApi(text(root, "title"), basePath(root), resources("", root).asJava))
  }

  private def yaml: Yaml = {
    val constructor = new SafeConstructor() {
      yamlConstructors.put(new Tag("!include"), new AbstractConstruct {
        def construct(node: Node): AnyRef = Include(node.asInstanceOf[ScalarNode].getValue.trim)
      })
    }
    val options = new LoaderOptions()
    options.setAllowDuplicateKeys(false)
    new Yaml(constructor, new Representer(), new DumperOptions(), options)
  }

  // "http://host/{version}/api/" with version v1 gives "/v1/api".
  private def basePath(root: Any): String = {
    val version = text(root, "version")
    val uri = text(root, "baseUri").replaceAllLiterally("{version}", if (version.isEmpty) "{version}" else version)
    val rest = if (uri.contains("://")) uri.substring(uri.indexOf("://") + 3) else uri
    if (rest.contains("/")) rest.substring(rest.indexOf('/')).stripSuffix("/") else ""
  }

  private def resources(parent: String, node: Any): Seq[EndPoint] =
    entries(node).filter(_._1.startsWith("/")).flatMap { case (key, resource) =>
      val path = parent + key
      EndPoint(path, operations(path, resource).asJava) +: resources(path, resource)
    }

  private def operations(path: String, resource: Any): Seq[Operation] =
    entries(resource).filter(e => methods(e._1)).map { case (method, op) =>
      val where = s", $method $path"
      val query = parameters(field(op, "queryParameters"))
      val headers = parameters(field(op, "headers"))
      val payloads = body(field(op, "body"), where)
      val request = if (query.isEmpty && headers.isEmpty && payloads.isEmpty) null
        else Request(query.asJava, headers.asJava, payloads.asJava)
      val responses = entries(field(op, "responses")).map(r => Response(r._1))
      Operation(method, text(op, "description"), request, responses.asJava)
    }

  private def parameters(node: Any): Seq[Parameter] = entries(node).map(e => Parameter(e._1))

  // "body: {application/json: {...}}", or "body: {...}" for the document's mediaType.
  private def body(node: Any, where: String): Seq[Payload] = {
    val declared = entries(node)
    if (declared.exists(_._1.contains("/"))) declared.map { case (media, p) => Payload(media, shape(p, where)) }
    else if (declared.nonEmpty) Seq(Payload(mediaType, shape(node, where)))
    else Nil
  }

  // The payload's own examples, else those of the type it names in "types".
  private def shape(node: Any, where: String): AnyShape = node match {
    case null => null
    case name: String => AnyShape(examples(types.getOrElse(name, null), where).asJava)
    case _ =>
      val own = examples(node, where)
      val named = field(node, "type") match {
        case name: String if own.isEmpty => examples(types.getOrElse(name, null), where)
        case _ => Nil
      }
      AnyShape((own ++ named).asJava)
  }

  private def examples(node: Any, where: String): Seq[Example] =
    (Option(field(node, "example")).toSeq ++ entries(field(node, "examples")).map(_._2)).flatMap(example(_, where))

  private def example(value: Any, where: String): Option[Example] = value match {
    case Include(path) =>
      Try(new String(Files.readAllBytes(new File(file.getParentFile, path).toPath), UTF_8)) match {
        case Success(content) => Some(Example("", Some(Example(content.trim, None))))
        case Failure(_) => problem(s"cannot read the included file '$path'", where); None
      }
    case s: String => Some(Example(s, None))
    case null => None
    case other => Some(Example(json.writeValueAsString(other), None))
  }

  // Entries of a YAML map, in document order; nothing for anything else.
  private def entries(node: Any): Seq[(String, Any)] = node match {
    case m: java.util.Map[_, _] => m.asScala.toSeq.map { case (k, v) => (String.valueOf(k), v) }
    case _ => Nil
  }

  private def field(node: Any, key: String): Any = entries(node).collectFirst { case (`key`, v) => v }.orNull

  private def text(node: Any, key: String): String = Option(field(node, key)).map(_.toString).getOrElse("")
}
