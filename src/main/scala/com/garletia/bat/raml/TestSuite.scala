/*
 * Turns a RAML API description into a DataWeave test script. The companion object parses a file or
 * URL with AMF and stops if validation fails. It then maps each response of each operation to a
 * TestScenario carrying the path, variable names, header names and, for POST, a body built from
 * the first payload example. A suite fills the root.dwl template with the chosen scenarios and
 * puts a header of variable declarations above them. It then type-checks the script and returns
 * code regenerated from the parsed tree, while problems met during scenario building are kept in
 * messages instead of failing.
 */
package com.garletia.bat.raml

import java.io.File
import amf.core.validation.AMFValidationResult
import amf.model.domain.Parameter
import amf.model.domain.Example
import amf.model.domain.Response
import amf.model.document.Document
import amf.model.domain.WebApi
import amf.model.domain.AnyShape
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.MessageCollector
import amf.Raml10Parser
import amf.ProfileNames
import amf.AMF
import scala.collection.mutable

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

import scala.util.Try
import scala.compat.java8.FutureConverters._

import collection.JavaConverters._

import scala.io.Source
import org.mule.weave.v2.codegen.CodeGenerator
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.sdk.WeaveResourceFactory
import org.mule.weave.v2.utils.DataGraphDotEmitter

case class TestSuite(scenarios: Seq[TestScenario], name: String, messages: Seq[String] = Seq()) {

  /**
   * Read from the BAT_DEBUG system property; when true, toDataWeave prints the script before
   * validating it.
   */
  val debug: Boolean = java.lang.Boolean.getBoolean("BAT_DEBUG")

  def toDataWeave(selectedScenarios: String): Try[String] = {
    // Tokens must be separated by single spaces; an empty token or a non-number gives a Failure.
    Try(selectedScenarios.split(" ").map(_.toInt).toSeq).flatMap(toDataWeave(_))
  }

  /**
   * The outer Try catches lookup and template failures, and flatten merges in the Failure from
   * validate; for example Seq(2) builds only the second scenario.
   */
  def toDataWeave(selectedScenarios: Seq[Int] = Seq.empty): Try[String] = Try {
    // Numbers index scenariosMap, which starts at 1; an unknown number gives a Failure.
    val list = if (selectedScenarios.isEmpty) scenarios else selectedScenarios.map(scenariosMap(_))
    // Duplicates are dropped so a variable shared by several scenarios is declared once in the
    // header.
    val variables = list.flatMap(_.variables).distinct
    val full = list.map(_.fullPrint).mkString(",\n")
    val body = TestSuite.root.replaceAllLiterally("{%RAML_TITLE%}", name).replaceAllLiterally("{%SCENARIOS%}", full)
    val content =
      s"""${writeHeader(variables)}
         |$body
     """.stripMargin
    if (debug)
      println(content)
    validate(content)
  }.flatten

  val dependencyParser: ModuleParserManager = ParsingContextFactory.createDefaultModuleParserManager(Nil)

  private def validate(content: String): Try[String] = Try {
    // The parsed resource is named after the trimmed suite name with a .dwl suffix.
    val parsingContext = ParsingContext(NameIdentifier(s"${name.trim}.dwl"), new MessageCollector(), dependencyParser)
    val parser = MappingParser.parse(MappingParser.typeCheckPhase, WeaveResourceFactory.fromContent(content), parsingContext)
    val parsingResult = parser.getResult()
    val dataGraph = parsingResult.typeGraph
    val errorMessages = parser.errorMessages
    if (errorMessages.nonEmpty) {
      System.err.print(DataGraphDotEmitter.print(dataGraph))
      // Each message is followed by its location, and entries are joined with newline-dash
      // separators.
      throw new Exception("Type checking errors :\n - " + errorMessages.map(m => m._2.message + "\n" + m._1.locationString).mkString("\n - "))
    }
    // A script whose root node has no inferred result type is rejected, and the type graph is
    // dumped to stderr as with type errors.
    if (dataGraph.findNode(parsingResult.astNode).get.resultType.isEmpty) {
      System.err.print(DataGraphDotEmitter.print(dataGraph))
      throw new Exception("No type was inferred.")
    }
    CodeGenerator.generate(parsingResult.astNode)
  }

  private def writeHeader(variables: Seq[String]): String = {
    val vList = (List(("server", "\"http://localhost\"")) ++ variables.map((x) => (x, "\"...\""))).map((v) => s"var ${v._1} = ${v._2}").mkString("\n")
    s"""%dw 2.0
       |import * from bat::BDD
       |import * from bat::Assertions
       |${vList}
       |---
     """.stripMargin
  }

  // Scenarios numbered from 1
  val scenariosMap = scenarios.zip(Stream.from(1)).map((x) => (x._2, x._1)).toMap

  /**
   * Lines are ordered by scenario number, tab-indented, and the result ends with a newline.
   */
  def printOptions(): String = scenariosMap.toSeq.sortBy(_._1).map { case (i, s) => s"\t$i - ${s.minimalPrint}" }.mkString("\n") + "\n"
}

object TestSuite {

  // Runs once, when the object is first used, before any parser is created.
  AMF.init()

  def apply(file: File): Future[TestSuite] = {
    TestSuite(s"file://${file.getAbsolutePath}")
  }

  def apply(url: String): Future[TestSuite] = {

    val parser = new Raml10Parser()
    // Blocks until parsing finishes; the casts expect a Document that encodes a WebApi.
    val webApi = parser.parseFileAsync(url).get.asInstanceOf[Document].encodes.asInstanceOf[WebApi]
    val messages = mutable.ListBuffer[String]()
    // A non-conforming RAML report fails the returned Future with the formatted results.
    parser.reportValidation(ProfileNames.RAML).toScala.flatMap(report => {
      if (!report.conforms) {
        throw new Exception(s"Parsing failed due to:\n${printReport(report.results)}")
      } else {
        val scenarios = webApi.endPoints.asScala.flatMap(endpoint => {
          endpoint.operations.asScala.flatMap(op => {
            // Braces become DataWeave interpolation, so /users/{id} turns into /users/$(id).
            val path = endpoint.path.replaceAllLiterally("{", "$(").replaceAllLiterally("}", ")")
            // Segments with a brace give variable names, so /users/{id} yields List("id").
            val vList = endpoint.path.split("/").toList.filter(_.contains("{")).map(_.stripPrefix("{").stripSuffix("}").trim)
            // Without a request there are no query parameters or headers to add.
            val (completePath: String, variables: List[String], headers: List[String]) = if (op.request == null) {
              (path, vList, Nil)
            } else {
              (s"$path${parameters(op.request.queryParameters.asScala.toList)}",
                vList ++ op.request.queryParameters.asScala.map(_.name),
                op.request.headers.asScala.map(_.name).toList)
            }
            op.responses.asScala.map((response: Response) => {
              TestScenario(op.description.trim,
                op.method,
                s"$$(server)${webApi.basePath}${completePath}",
                response.statusCode,
                if (op.method == "post") {
                  // A POST with no first payload example gets no body, and a message is prepended
                  // instead.
                  if (op.request == null || op.request.payloads.isEmpty || op.request.payloads.get(0).schema == null || op.request.payloads.get(0).schema.asInstanceOf[AnyShape].examples.isEmpty) {
                    s"Payload or examples are missing for ${op.method.toUpperCase()} $path" +=: messages
                    None
                  } else {
                    val examples = op.request.payloads.get(0).schema.asInstanceOf[AnyShape].examples
                    // A linked example takes its value from the link target.
                    val example = examples.get(0).linkTarget match {
                      case Some(element) => element.asInstanceOf[Example].value
                      case None => examples.get(0).value
                    }
                    Some(TestBody(op.request.payloads.get(0).mediaType,
                      example))
                  }
                } else {
                  None
                },
                variables,
                headers

              )
            })
          })
        })
        Future(TestSuite(scenarios, webApi.name, messages))
      }
    })
  }

  private def printReport(results: Seq[AMFValidationResult]): String = {
    val sb = new StringBuilder
    results.foreach { message =>
      sb.append(message.toString + "\n")
    }
    sb.toString()
  }

  private def parameters(list: List[Parameter]): String = {
    // For parameters page and size this gives ?page=$(page)&size=$(size); an empty list gives "".
    val urlPart = list.map((p) => s"${p.name}=$$(${p.name})").mkString("&")
    if (urlPart.isEmpty) "" else s"?$urlPart"
  }

  lazy val root: String = resource("root.dwl")
  lazy val scenario: String = resource("scenario.dwl")

  private def resource(name: String): String = {
    val source = Source.fromResource(s"com/garletia/bat/raml/$name")
    // The source is closed even when reading fails.
    try source.getLines().mkString("\n") finally source.close()
  }

}
