/*
 * Runs a playground test script in a restricted runtime and turns its result into a JSON report
 * string. The companion apply methods build the URLs the context runner loads, either from a raw
 * script zipped under a random name or from an uploaded zip held in memory. Construction wires a
 * secrets provider that resolves nothing, a logger and a service manager. The manager's security
 * service grants no privileges and its HTTP client is given the DeniedHosts list. run() executes
 * the project asynchronously and renders only the first result.
 */
package com.garletia.bat.worker.runNow.pipeline

import java.io.{StringWriter, Writer}
import java.net.URL
import java.util.UUID

import akka.util.ByteString
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.runner.compiler.BatCompiler
import com.garletia.bat.runner.logging.BatRunnerLoggingService
import com.garletia.bat.runner.model.{BatReporter, Execution, ReportType}
import com.garletia.bat.worker.runNow.http.PlaygroundHttpClient
import com.garletia.bat.worker.runNow.utils.{ContextRunnerFactory, InMemoryURLFactory, ZipUtils}
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.service.{DefaultSecurityManagerService, WeaveRuntimePrivilege}
import org.mule.weave.v2.module.http.service.HttpClientService
import org.mule.weave.v2.sdk.NameIdentifierHelper

import scala.collection.immutable.Map
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import com.garletia.bat.dw.dao.BATTestResult

case class PlaygroundPipeline(
    urls: Array[URL],
    scriptName: Option[String] = None,
    inMemoryMode: Boolean = true,
    timeout: FiniteDuration = 59 seconds
) {
  /**
   * Built once per pipeline; both the project run and the reporter's URL lookup use this same
   * runner.
   */
  val contextRunner = ContextRunnerFactory.build(inMemoryMode, urls)

  // Playground runs have no secrets to resolve
  val secretsProvider = new CSMSecretsProvider {
    var secrets: Map[String, String]                                = Map()
    override def resolveSecret(alias: String): Option[String]       = None
    override def loadSecrets(secretMap: Map[String, String]) = Future.successful(true)
  }

  val logger = BatRunnerLoggingService(secretsProvider.obfuscateSecrets, true)

  /**
   * The security service gets an empty privilege array, so no runtime privileges are granted to
   * scripts.
   */
  val serviceManager: ServiceManager = ServiceManager(
    logger,
    Map(classOf[org.mule.weave.v2.model.service.SecurityManagerService] -> new DefaultSecurityManagerService(Array[WeaveRuntimePrivilege]()),
        classOf[HttpClientService]                                      -> new PlaygroundHttpClient(DeniedHosts.values))
  )

  import ExecutionContext.Implicits.global

  /**
   * Yields None when runScript returns no results; otherwise only the first result is rendered and
   * the rest are dropped.
   */
  def run()(implicit batCompiler: BatCompiler): Future[Option[String]] = Future {
    // All nine execution fields are None.
    val emptyExecution = new Execution(None, None, None, None, None, None, None, None, None)
    val project = new RunNowProject(emptyExecution, scriptName, contextRunner, timeout,
                                    httpClient = serviceManager.lookupCustomService(classOf[HttpClientService]))
    val results = project.runScript(logger)
    results.map(r => generateJsonResponse(serviceManager, r)).headOption

  }

  /**
   * The report is written into a StringWriter through the overridden getWriter, then returned as a
   * string.
   */
  private def generateJsonResponse(serviceManager: ServiceManager, testResult: BATTestResult)(
      implicit batCompiler: BatCompiler): String = {
    val stringResult = new StringWriter()
    val reporter = new BatReporter(ReportType.JSON, null, None) {
      override def getWriter: Option[Writer] = Some(stringResult)
    }
    batCompiler.runReporter(serviceManager,
                            NameIdentifierHelper.fromWeaveFilePath(reporter.name),
                            reporter.reporterUrl(contextRunner),
                            testResult,
                            "",
                            "",
                            reporter.getWriter,
                            reporter.options,
                            Map(),
                            contextRunner)
    stringResult.toString
  }
}

object PlaygroundPipeline {

  def apply(script: String): PlaygroundPipeline = {
    // Stripping dashes from a UUID leaves 32 hex characters, so the script becomes "<32
    // chars>.dwl".
    val name       = UUID.randomUUID().toString.replaceAll("-", "")
    val scriptName = s"$name.dwl"
    val zip        = ZipUtils.zipScript("bat-artifact-", name, script, scriptName)
    // The zip's file URL is the only URL; inMemoryMode keeps its default of true.
    PlaygroundPipeline(Array(zip.toURI.toURL), Option(scriptName))
  }

  /**
   * No script name is set, and the entries are served from memory rather than disk.
   */
  def apply(zip: ByteString, timeout: FiniteDuration): PlaygroundPipeline = {
    val entries = ZipUtils.getZipEntries(zip)
    val urls    = new InMemoryURLFactory(entries).buildURLs()
    PlaygroundPipeline(urls, inMemoryMode = true, timeout = timeout)
  }
}

// Hosts the playground HTTP client refuses to call, beside any loopback, link-local or private address
object DeniedHosts {
  def values: Seq[String] = List("localhost", "127.0.0.1", "169.254.169.254", "0.0.0.0", "255.255.255.255", "127.0.0.0")
}
