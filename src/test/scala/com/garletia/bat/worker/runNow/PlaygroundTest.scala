/*
 * Runs a zipped project through RunZipProject and an inline script through PlaygroundPipeline,
 * checking their JSON reports, including a refused localhost request. It also calls
 * PlaygroundHttpClient.validateUrl directly with several denied-host lists.
 */
package com.garletia.bat.worker.runNow

import com.garletia.bat.worker.WorkerTest.zip
import com.garletia.bat.worker.runNow.http.PlaygroundHttpClient
import com.garletia.bat.worker.runNow.pipeline.{DeniedHosts, PlaygroundPipeline, RunZipProject}
import com.garletia.bat.worker.runNow.utils.PlaygroundBatCompiler
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._

class PlaygroundTest {

  /**
   * Gives the fields of each object in the report's top-level result array; a report without
   * result, or with a non-array there, throws.
   */
  private def tests(report: String) =
    report.parseJson.asJsObject.fields("result").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)

  @Test def playgroundRunsZipsAndScripts(): Unit = {
    val project = zip(
      "bat.yaml" -> "suite: {name: zip suite}\nfiles: [{file: tests/a.dwl}]\n",
      "tests/a.dwl" -> "%dw 2.0\noutput application/json\n---\n{kind: \"TEST\", name: lib::util::greet(\"zip\"), pass: true, result: []}",
      "lib/util.dwl" -> "%dw 2.0\nfun greet(n) = \"hi \" ++ n\n")
    val report = new RunZipProject().runZipProject(project)
    assertEquals(JsString("zip suite"), report.parseJson.asJsObject.fields("name"))
    assertEquals(Seq((JsString("hi zip"), JsTrue)), tests(report).map(t => (t("name"), t("pass"))))
    // Bytes that are not a zip still give a JSON report rather than an exception, with the failure
    // in message.
    assertTrue(new RunZipProject().runZipProject("not a zip".getBytes).parseJson.asJsObject.fields("message")
      .toString.contains("Cannot find any start file"))

    implicit val compiler = PlaygroundBatCompiler()
    def script(pass: String) = Await.result(PlaygroundPipeline(
      s"""%dw 2.0\noutput application/json\n---\n{kind: "TEST", name: "s", pass: $pass, result: []}""").run(), 60.seconds).get
    assertEquals(JsTrue, tests(script("1 < 2")).head("pass"))
    // The refused request does not throw out of the script: that test reports pass false, with the
    // refusal text as its result.
    val refused = tests(script("""dw::io::http::Client::request("GET", "http://localhost:8080/", {}).status == 200""")).head
    assertEquals((JsFalse, JsString("Specified host is invalid")), (refused("pass"), refused("result")))
  }

  @Test def deniedHostsByNameAndByAddress(): Unit = {
    def refused(denied: Seq[String], url: String) =
      // True only for IllegalArgumentException; any other exception escapes and fails the test.
      try { new PlaygroundHttpClient(denied).validateUrl(url); false } catch { case _: IllegalArgumentException => true }
    assertTrue(refused(DeniedHosts.values, "http://LocalHost:9/x"))
    assertTrue(refused(Seq("127.0.0.1"), "http://localhost/"))
    assertFalse(refused(Seq("169.254.169.254"), "http://192.0.2.1/"))
    // With an empty denied list these loopback and private addresses are still refused.
    assertTrue(Seq("http://127.0.0.2/", "http://10.1.2.3/", "http://192.168.0.1/").forall(refused(Seq(), _)))
  }
}
