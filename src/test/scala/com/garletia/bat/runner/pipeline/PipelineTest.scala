/*
 * Runs sample suites, built by TestSupport's sampleSuite, through the local CLI pipeline and
 * through project validation, capturing console output. The pipeline is subclassed to collect
 * runner errors instead of reporting them. Between them the tests cover per-file results with soft
 * fails, reporters writing files, and validation messages carrying line and column. They also
 * cover secret masking, a file's own SUITE result standing for the run, failures tagged with their
 * phase, and one failing reporter not stopping the others.
 */
package com.garletia.bat.runner.pipeline

import java.io.File
import java.net.InetSocketAddress

import com.garletia.bat.TestSupport._
import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import com.garletia.bat.runner.compiler.{BatCompiler, ClassLoaderContextRunnerFactory}
import com.garletia.bat.runner.model.{BatSpec, Execution, RunnerError}
import com.garletia.bat.{BatCLILocalPipeline, CLIArguments, CLILogger}
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Try

class PipelineTest {
  /**
   * Both the pipeline and the validation pick up this compiler implicitly.
   */
  implicit val compiler: BatCompiler = BatCompiler()

  /**
   * Only the config name is set: the eight other positional fields are None.
   */
  private def execution(config: String = "default") = Execution(None, None, None, None, Some(config), None, None, None, None)

  /** Runs the suite in `dir` as the CLI joins it; gives the result, the runner errors and the output. */
  private def run(dir: File, args: String*): (Option[BATTestResult], Seq[RunnerError], String) = {
    var errors = Seq[RunnerError]()
    // The base path needs its trailing slash to match how the CLI joins file names.
    val cfg = new CLIArguments(args.toArray, dir.getPath + "/")
    val pipeline = new BatCLILocalPipeline(cfg, execution(cfg.env)) {
      // The errors are kept for assertions; the Future only assigns them.
      override def notifyRunnerErrors(e: Seq[RunnerError]): Future[Unit] = Future(errors = e)
    }
    // The Try lets output be captured even when the run throws, and result.get then rethrows it.
    val (result, out) = captured(Try(pipeline.runSync()))
    (result.get, errors, out)
  }

  private def validate(dir: File): (Boolean, String) = captured {
    // Suite code is loaded through a class loader rooted at the suite's directory URL.
    val contextRunner = new ClassLoaderContextRunnerFactory().createContextRunner(Array(BatSpec.getUrl(dir.getPath + "/")))
    Await.result(new BatExecutableProject(execution(), None, None, contextRunner, false, 1.minute).validate(CLILogger), 1.minute)
  }

  @Test def suiteRunsThroughTheLocalPipelineAndWritesItsReports(): Unit = {
    // This is a JDK HttpServer on a free port, serving the JSON the health test checks.
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/health", exchange => {
      val body = """{"status": "up"}""".getBytes
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    val dir = sampleSuite("tests/http.dwl" ->
      s"""%dw 2.0
         |output application/json
         |var response = dw::io::http::Client::request("GET", "http://localhost:${server.getAddress.getPort}/health", {})
         |---
         |{ kind: "TEST", name: "health", pass: response.status == 200 and response.body.status == "up" }""")
    write(new File(dir, "bat.yaml"), read(new File(dir, "bat.yaml")) + "  - file: tests/http.dwl\n")
    val json = new File(dir, "report.json")
    val html = new File(dir, "report.html")
    // Each reporter argument is "script;output file", and the server is stopped in finally
    // whatever the run does.
    val (result, _, _) = try run(dir, "--config=qa", s"--reporter=bat/Reporters/JSON.dwl;$json", s"--reporter=bat/Reporters/HTML.dwl;$html") finally server.stop(0)

    val files = result.get.getResult.asScala.map(_.asInstanceOf[BATTestResult])
    // Results follow the files order in bat.yaml, and "passing with qa" passes only because
    // --config=qa is given.
    assertEquals(Seq("passing with qa" -> true, "failing" -> false, "health" -> true), files.map(f => f.getName -> f.getPass.booleanValue))
    // Only the failing entry is a soft fail, yet the whole run still fails below.
    assertEquals(Seq(false, true, false), files.map(_.getSoftFail.booleanValue))
    assertFalse(result.get.getPass)
    assertTrue(read(json), read(json).contains("\"name\" : \"passing with qa\""))
    assertTrue(read(html), read(html).contains("<h1>Sample suite</h1><p>Passed: false</p><ul><li>passing with qa</li><li>failing</li><li>health</li></ul>"))
  }

  @Test def validationReportsSyntaxErrorsAndUnknownNamesWithTheirLine(): Unit = {
    assertTrue(validate(sampleSuite())._1)
    val (syntax, syntaxOut) = validate(sampleSuite("tests/failing.dwl" -> "%dw 2.0\n---\n{ pass: [1, 2 }"))
    assertFalse(syntax)
    // Validation reports the file, the parser's expectation and its line and column.
    assertTrue(syntaxOut, syntaxOut.contains("tests/failing`:\nExpecting `]`") && syntaxOut.contains("(line: 3, column: 15)"))
    val (unknown, unknownOut) = validate(sampleSuite("tests/passing.dwl" -> "%dw 2.0\n---\n{\n  pass: nope }"))
    assertFalse(unknown)
    assertTrue(unknownOut, unknownOut.contains("Unable to resolve reference of `nope`") && unknownOut.contains("(line: 4, column: 9)"))
  }

  @Test def scriptExtensionsAndSecretsAreMaskedInLogsAndReports(): Unit = {
    // HOME serves as the secret: its value must appear nowhere in output, only "****".
    val secret = sys.env("HOME")
    val dir = sampleSuite(
      "tests/passing.dwl" ->
        """%dw 2.0
          |output application/json
          |var bag = bat::HashMap()
          |var list = bat::ListBuffer()
          |---
          |{
          |  kind: "TEST",
          |  name: "extensions",
          |  pass: bag.set("k", "v").newValue == "v" and bag.get("k") == "v" and list.push(1) == 1 and list.length() == 1
          |    and email::GetEndpointMail() == null,
          |  result: [ log("[BAT]", { message: "secret " ++ csm::ResolveSecret("HOME"), pass: true }) ]
          |}""")
    val json = new File(dir, "r.json")
    val (result, _, out) = run(dir, s"--reporter=bat/Reporters/JSON.dwl;$json")
    assertTrue(result.get.getResult.get(0).asInstanceOf[BATTestResult].getPass)
    // The log line is checked with the ANSI colour codes the console writes.
    assertTrue(out, out.contains("✓ \u001b[0m\u001b[2msecret ****"))
    assertFalse(out.contains(s"secret $secret"))
    assertTrue(read(json).contains("\"message\" : \"secret ****\""))
  }

  @Test def firstSuiteResultStandsForTheRun(): Unit = {
    // A result with prefix "SUITE" replaces the default suite result, taking its name and file.
    val dir = sampleSuite("tests/passing.dwl" -> "%dw 2.0\n---\n{ kind: \"TEST\", prefix: \"SUITE\", name: \"own suite\", pass: true, result: [] }")
    val (result, _, _) = run(dir)
    assertEquals(("own suite", "tests/passing.dwl", 1), (result.get.getName, result.get.getFileName, result.get.getResult.size))
  }

  @Test def compileAndRunFailuresAreReportedWithTheirPhase(): Unit = {
    val dir = sampleSuite(
      "tests/passing.dwl" -> "%dw 2.0\n---\n{ pass: unknown }",
      "tests/failing.dwl" -> "%dw 2.0\n---\n{ pass: bat::HashMap().get(\"missing\") }")
    val (result, errors, _) = run(dir)
    // The compile failure is tagged SetupPhase and the runtime failure MainPhase, in file order.
    assertEquals(Seq(RunnerError.SetupPhase, RunnerError.MainPhase), errors.map(_.phase))
    val elements = result.get.getResult.asScala.map(_.asInstanceOf[BATBaseElement[_]])
    assertEquals(Seq("BATException", "BATException"), elements.map(_.getKind))
    // The runtime error's message becomes the second element's result.
    assertTrue(elements(1).getResult.toString.startsWith("Key `missing` does not exist"))
  }

  @Test def aFailingReporterDoesNotStopTheOthersAndSecretOptionsAreResolved(): Unit = {
    val dir = sampleSuite(
      "bat.yaml" ->
        """files:
          |  - file: tests/passing.dwl
          |reporters:
          |  - file: broken.dwl
          |    outFile: broken.json
          |  - file: options.dwl
          |    outFile: OPTIONS
          |    options:
          |      KEY: "<HOME>"
          |""",
      "broken.dwl" -> "%dw 2.0\noutput application/json\n---\npayload.pass ++ [1]",
      "options.dwl" -> "%dw 2.0\noutput application/json\n---\n{ key: options.KEY }")
    val options = new File(dir, "options.json")
    // Output paths are made absolute by replacing the placeholders in bat.yaml.
    write(new File(dir, "bat.yaml"), read(new File(dir, "bat.yaml")).replace("OPTIONS", options.getPath).replace("broken.json", new File(dir, "broken.json").getPath))
    val (result, _, out) = run(dir)
    assertTrue(result.isDefined)
    // The broken reporter's error reaches the output, but the run still yields a result and the
    // next reporter runs.
    assertTrue(out, out.contains("Cannot apply `++` to `true` and `["))
    // The "<HOME>" option is resolved as a secret and written masked.
    assertEquals("{\n  \"key\" : \"****\"\n}", read(options))

    write(new File(dir, "bat.yaml"), read(new File(dir, "bat.yaml")).replace("<HOME>", "<NO_SUCH_SECRET>"))
    // An unknown secret alias makes the run itself throw.
    assertTrue(Try(run(dir)).failed.get.getMessage.contains("Secret alias NO_SUCH_SECRET does not exist"))
  }
}
