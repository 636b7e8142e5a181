/*
 * Tests the worker against the shared PlatformServer from TestSupport. Suites are stored as zip
 * artifacts in server.artifacts, and each execution is a JSON document carrying an org token,
 * which BatOperations runs. The tests check the statuses and masked results the platform receives,
 * artifact reuse, and performance slices spreading a credential pool. They also check
 * MulePipeline's query strings, WorkerSecretsCache keys, and MuleAuthentication's credential
 * strategies. System properties set by a test are cleared after each one.
 */
package com.garletia.bat.worker

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.internal.BatOperations
import com.garletia.bat.runner.model.{BatSecret, RunnerError}
import org.junit.Assert._
import org.junit.{After, Test}
import platform.PlatformServer

import scala.collection.JavaConverters._

object WorkerTest {
  val org = com.garletia.bat.TestSupport.organization
  /**
   * Lazy, so the platform is only started when a test first uses it.
   */
  lazy val server: PlatformServer = com.garletia.bat.TestSupport.platform

  def zip(files: (String, String)*): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new ZipOutputStream(bytes)
    // putNextEntry closes the previous entry, so no explicit closeEntry is needed.
    files.foreach { case (name, text) => out.putNextEntry(new ZipEntry(name)); out.write(text.getBytes("UTF-8")) }
    // Closing writes the zip's central directory; the bytes are incomplete before this.
    out.close()
    bytes.toByteArray
  }

  // One test file; its name shows the secret, its result the pool's credential
  val suiteZip: Array[Byte] = zip(
    "bat.yaml" -> ("suite: {name: worker suite}\nfiles: [{file: t.dwl}]\nsecrets:\n" +
      "  apiKey: {secretId: bae857c2-9a8f-44ee-be66-a0219b1e93e4}\n  users: {secretId: 5f3c2a10-7d41-4c8e-9b6a-2e1f0c9d8a77}\n"),
    "t.dwl" -> ("%dw 2.0\noutput application/json\n---\n{kind: \"TEST\", name: \"key \" ++ csm::ResolveSecret(\"apiKey\"), " +
      "pass: true, result: [csm::ResolveSecret(\"user\")]}"))
}

class WorkerTest {
  import WorkerTest._

  /**
   * Clears every property the tests set, since JUnit gives no test order and values would leak
   * into later cases.
   */
  @After def clearProperties(): Unit =
    Seq("targetSecret", "anypoint-host", "useHttp", "orgId", "afm-strategy", "cloudhub.application.client.id",
        "cloudhub.application.client.secret", "connectedAppId", "connectedAppSecret").foreach(System.clearProperty)

  private lazy val token = server.issue("execution", Some(org))

  /**
   * extra is spliced before the closing brace, so it must begin with a comma.
   */
  private def execution(id: String, artifactId: String, extra: String = "") =
    s"""{"executionId": "$id", "organizationId": "$org", "testId": "t", "artifactId": "$artifactId",
       |"targetId": "823975a1-c6c9-4347-9545-6bb178ddc3bc", "token": "$token" $extra}""".stripMargin

  private def seedArtifact(): String = { val id = UUID.randomUUID().toString; server.artifacts.put(id, suiteZip); id }

  private def names(result: BATTestResult) = result.getResult.asScala.map(_.asInstanceOf[BATTestResult])

  @Test def workerRunsExecutions(): Unit = {
    System.setProperty("targetSecret", "org-worker-secret")
    val operations = new BatOperations()
    val artifact = seedArtifact()
    val result = operations.runTests(execution("e1", artifact), "ci", 60000L)
    // The returned result keeps the resolved secret in the test name.
    assertEquals(("worker suite", true, Seq("key s3cr3t-value")), (result.getName, result.getPass, names(result).map(_.getName)))
    val e1 = server.executions("e1")
    assertEquals(Seq("STARTED", "RUNNING"), e1.statuses)
    // What is uploaded to the platform has the secret masked, and analytics are sent too.
    assertTrue(e1.result.get.contains("key ****") && !e1.result.get.contains("s3cr3t-value") && e1.analytics.isDefined)

    // The same artifact again: the worker reuses its copy, the platform no longer holds it
    server.artifacts.remove(artifact)
    assertTrue(operations.runTests(execution("e2", artifact), "ci", 60000L).getPass)

    // An artifact the platform does not hold
    try { operations.runInBackground(execution("e3", UUID.randomUUID().toString), "ci", 60000L); fail() }
    catch { case _: Exception => assertEquals("ERROR", server.executions("e3").statuses.last) }
  }

  @Test def performanceSliceSpreadsThePoolOverVirtualUsers(): Unit = {
    System.setProperty("targetSecret", "org-worker-secret")
    // A fanout of 1 with concurrency 4 gives one slice of four virtual users drawing from the
    // "users" pool.
    val slice = """, "performanceGroupId": "g 1", "stageIndex": 2,
      |"perfSlice": {"sliceIndex": 0, "fanout": 1, "concurrency": 4, "durationSec": 1, "poolAlias": "users"}""".stripMargin
    val result = new BatOperations().runTests(execution("p1", seedArtifact(), slice), "ci", 60000L)
    assertEquals(("performance-slice", true), (result.getName, result.getPass))
    // Four users share three pool credentials, so one credential is used twice.
    assertEquals(Seq("alice", "alice", "bob", "carol"), names(result).map(_.getResult.get(0).toString).sorted)
    val p1 = server.executions("p1")
    // The query is form-encoded, so the space in "g 1" becomes "+".
    assertEquals(Some("performanceGroupId=g+1&stageIndex=2"), p1.resultQuery)
    // Each of the four uploaded test names carries the masked secret.
    assertEquals(4, "\"key \\*{4}\"".r.findAllIn(p1.result.get).size)
    assertFalse(Seq("alice", "bob", "carol", "s3cr3t-value").exists(p1.result.get.contains))
  }

  @Test def executionJsonAndPerformanceQuery(): Unit = {
    val perf = new MulePipeline(execution("x", "a", """, "performanceGroupId": "g", "validateSessionId": "v", "statuses": [],
      |"perfSlice": {"sliceIndex": 1, "fanout": 2, "concurrency": 3, "durationSec": 5, "poolAlias": "p"}""".stripMargin), "ci", 1000L)
    assertEquals((Some(org), Some("p"), true), (perf.execution.organizationId, perf.execution.perfSlice.map(_.poolAlias), perf.execution.isPerformanceRun))
    // Only performanceGroupId and validateSessionId go into the upload query, not statuses.
    assertEquals("?performanceGroupId=g&validateSessionId=v", perf.resultUploadQuery)
    // A secret resolution error is tagged SETUP.
    assertEquals("?performanceGroupId=g&validateSessionId=v&phase=SETUP", perf.errorReportQuery(perf.secretResolutionError(new Exception)))
    val plain = new MulePipeline(execution("y", "a", """, "stageIndex": 2"""), "ci", 1000L)
    // stageIndex alone adds no query, and a plain runner error is tagged MAIN.
    assertEquals(("", "?phase=MAIN"), (plain.resultUploadQuery, plain.errorReportQuery(RunnerError("E", None, ""))))
    // A sliceIndex of 2 with fanout 2 is refused when the pipeline is built.
    try { new MulePipeline(execution("z", "a", """, "perfSlice": {"sliceIndex": 2, "fanout": 2, "concurrency": 1, "durationSec": 1, "poolAlias": "p"}"""), "ci", 1L); fail() }
    catch { case e: Exception => assertTrue(e.getMessage.contains("within fanout")) }
  }

  @Test def secretsCacheReusesPerKey(): Unit = {
    var resolved = 0
    def secrets(ids: String*) = ids.map(id => id -> BatSecret("", "", "", "", id, "", "")).toMap
    def resolveNamed(config: Option[String], named: Map[String, BatSecret]) =
      // The block counts how often resolution really runs, so each expected value shows whether
      // the cache was hit.
      WorkerSecretsCache.getOrResolve(Some("t"), Some(org), config, named) { resolved += 1; Map("v" -> BatSecret("", "", "", "", "", "", s"$resolved")) }
    def resolve(config: Option[String], ids: String*) = resolveNamed(config, secrets(ids: _*))
    assertEquals("1", resolve(None, "a", "b")("v").value)
    // A config of None and "default" share a key, and the order of secret ids does not matter.
    assertEquals("1", resolve(Some("default"), "b", "a")("v").value)
    // Another config name resolves again.
    assertEquals("2", resolve(Some("qa"), "a", "b")("v").value)
    // A different id set resolves again.
    assertEquals("3", resolve(None, "a")("v").value)
    assertEquals("4", resolveNamed(None, Map("b" -> secrets("a")("a")))("v").value) // the same id under another name
    // With no secrets an empty map comes back and the block is not run.
    assertEquals((Map.empty[String, BatSecret], 4), (resolve(None), resolved))
  }

  // MuleAuthentication reads its settings once, when the runtime loads it: each case loads it afresh
  private def checkCredentials(settings: (String, String)*): String = {
    // Properties must be set before loading, since they are read at load. Earlier calls' values
    // stay set until @After.
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    val pkg = "com.garletia.bat.worker.Authentication."
    // Classes in the Authentication package are defined again from the parent's bytes, so their
    // object initialisers run afresh on each call.
    val loader = new ClassLoader(getClass.getClassLoader) {
      override def loadClass(name: String, resolve: Boolean): Class[_] =
        if (!name.startsWith(pkg)) super.loadClass(name, resolve)
        else getClassLoadingLock(name).synchronized(Option(findLoadedClass(name)).getOrElse {
          val bytes = getParent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes()
          defineClass(name, bytes, 0, bytes.length)
        })
    }
    val module = loader.loadClass(pkg + "MuleAuthentication$")
    // The Scala object is reached through MODULE$, and checkCredentials is called with false.
    module.getMethod("checkCredentials", classOf[Boolean]).invoke(module.getField("MODULE$").get(null), Boolean.box(false)).toString
  }

  private def clientOf(token: String) = server.tokens.get(token).map(_.name)

  @Test def workerAuthenticationStrategies(): Unit = {
    val base = Seq("anypoint-host" -> "localhost:8080", "useHttp" -> "true", "orgId" -> org,
      "cloudhub.application.client.id" -> "ch1-client", "cloudhub.application.client.secret" -> "ch1-secret",
      "connectedAppId" -> "connected-app")
    // With the CloudHub client id and secret present, the token belongs to that client.
    assertEquals(Some("ch1-client"), clientOf(checkCredentials(base: _*)))
    // The connectedApp strategy without an app secret gives an empty string.
    assertEquals("", checkCredentials("afm-strategy" -> "connectedApp"))
    assertEquals(Some("connected-app"), clientOf(checkCredentials("connectedAppSecret" -> "connected-secret")))
    System.clearProperty("orgId")
    // Without orgId no credentials come back.
    assertEquals("", checkCredentials())
  }
}
