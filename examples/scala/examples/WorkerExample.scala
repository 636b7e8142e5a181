package examples

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.garletia.bat.internal.BatOperations
import com.garletia.bat.runner.apis.Http
import com.garletia.bat.runner.httpCommon.Response
import com.garletia.bat.worker.Authentication.MuleAuthentication
import com.garletia.bat.worker.runNow.pipeline.{PlaygroundPipeline, RunZipProject}
import com.garletia.bat.worker.runNow.utils.PlaygroundBatCompiler
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Does the hosting runtime's part for the worker plug-in, against the running platform
 * (`platform.PlatformServer`: cli-xapi on localhost:9999, worker API on localhost:8080).
 * A suite is first published as the CLI does it (log in, upload the suite zip, create executions).
 * The runtime then authenticates, reads each execution's JSON and hands it to BatOperations
 * (host `ci`), and runs a zip and a script in the playground.
 */
object WorkerExample {
  val cli = "http://localhost:9999/v1/organizations/1c191b45-87a3-4091-b681-6a6e6e019c06"

  // The suite: one secret, and a pool of three credentials (`users`) for performance slices
  val suite = Map(
    "exchange.json" -> """{"groupId": "examples", "assetId": "worker-suite", "version": "1.0.0"}""",
    "bat.yaml" ->
      """suite:
        |  name: worker suite
        |files:
        |  - file: tests/api.dwl
        |secrets:
        |  apiKey: {secretId: bae857c2-9a8f-44ee-be66-a0219b1e93e4}
        |  users: {secretId: 5f3c2a10-7d41-4c8e-9b6a-2e1f0c9d8a77}
        |""".stripMargin,
    "tests/api.dwl" ->
      """%dw 2.0
        |output application/json
        |---
        |{kind: "TEST", name: "key " ++ csm::ResolveSecret("apiKey"), pass: csm::ResolveSecret("apiKey") == "s3cr3t-value",
        | result: [csm::ResolveSecret("user")]}
        |""".stripMargin)

  def zip(files: Map[String, String]): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new ZipOutputStream(bytes)
    files.foreach { case (name, text) => out.putNextEntry(new ZipEntry(name)); out.write(text.getBytes("UTF-8")) }
    out.close()
    bytes.toByteArray
  }

  def json(response: Response): JsObject = new String(response.getContent, "UTF-8").parseJson.asJsObject

  /** What the platform holds for an execution: its statuses, the upload's query, the uploaded result's tests. */
  def record(execution: JsObject): String = {
    val fields = execution.fields
    val tests = fields("result").convertTo[Option[String]].toSeq.flatMap(_.parseJson.asJsObject.fields("result").convertTo[Seq[JsObject]])
      .map(t => s"${t.fields("name")} pass=${t.fields("pass")} ${t.fields("result")}")
    s"statuses ${fields("statuses")}, query ${fields("resultQuery")}, uploaded tests ${tests.mkString("; ")}"
  }

  def main(args: Array[String]): Unit = {
    // The runtime's settings, unless given with -D
    Map("targetSecret" -> "org-worker-secret", "anypoint-host" -> "localhost:8080", "useHttp" -> "true",
        "orgId" -> "1c191b45-87a3-4091-b681-6a6e6e019c06", "afm-strategy" -> "connectedApp",
        "connectedAppId" -> "connected-app", "connectedAppSecret" -> "connected-secret")
      .foreach { case (k, v) => if (System.getProperty(k) == null) System.setProperty(k, v) }

    // Published as the CLI does it
    val login = json(Http.postJson("http://localhost:9999/v1/auth/login", Map("username" -> "bat-user", "password" -> "bat-password")))
    val user = login.fields("token").convertTo[String]
    val version = s"1.0.${System.currentTimeMillis()}"
    Http.httpLink.upload(new URL(s"$cli/assets/examples/worker-suite/$version"), Map("file" -> zip(suite)).asJava, user)
    def newExecution(): String = json(Http.postJson(s"$cli/executions", Map("groupId" -> "examples",
      "assetId" -> "worker-suite", "version" -> version, "targetId" -> "823975a1-c6c9-4347-9545-6bb178ddc3bc"), user))
      .fields("executionId").convertTo[String]

    // The runtime's part
    val token = MuleAuthentication.checkCredentials()
    println(s"checkCredentials: ${if (token.isEmpty) "no token" else "token obtained"}")
    def execution(id: String): JsObject = json(Http.get(s"$cli/executions/$id", token))
    val operations = new BatOperations()

    val first = newExecution()
    val result = operations.runTests(execution(first).compactPrint, "ci", 60000L)
    println(s"runTests: ${result.getName} pass=${result.getPass}")
    println(s"platform: ${record(execution(first))}")

    // A performance slice of the same suite: four virtual users over the pool of three credentials
    val slice = newExecution()
    val sliceJson = JsObject(execution(slice).fields ++ Map("performanceGroupId" -> JsString("perf-group-1"),
      "perfSlice" -> """{"sliceIndex": 0, "fanout": 1, "concurrency": 4, "durationSec": 1, "poolAlias": "users"}""".parseJson))
    operations.runInBackground(sliceJson.compactPrint, "ci", 60000L)
    println(s"runInBackground (performance slice): ${record(execution(slice))}")

    // The playground: a zip, and a script calling a denied host
    println("runZipProject: " + new RunZipProject().runZipProject(zip(Map("main.dwl" ->
      "%dw 2.0\noutput application/json\n---\n{kind: \"TEST\", name: \"playground\", pass: true, result: []}"))))
    val script = PlaygroundPipeline("%dw 2.0\noutput application/json\n---\n" +
      "{kind: \"TEST\", name: \"call\", pass: dw::io::http::Client::request(\"GET\", \"http://localhost:8080/\", {}).status == 200, result: []}")
    println("playground script: " + Await.result(script.run()(PlaygroundBatCompiler()), 60.seconds).orNull)
  }
}
