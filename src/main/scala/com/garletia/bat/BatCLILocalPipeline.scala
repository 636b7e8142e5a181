/*
 * Runs a BAT pipeline from command-line arguments on the local machine. The artifact URL comes
 * from cfg.classPathRoot, and the start file and debug flag are also read from cfg. When cfg gives
 * no reporters, the run defaults to a JSON and an HTML report in the system temp directory.
 * runSync blocks on the inherited run() for at most one hour. Log text passes through the secrets
 * provider before it is written.
 */
package com.garletia.bat

import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service.BatBDDLoggingService
import com.garletia.bat.runner.compiler.{BatCompiler, ClassLoaderContextRunnerFactory, ContextRunnerFactory}
import com.garletia.bat.runner.logging.BatRunnerLoggingService
import com.garletia.bat.runner.model._
import com.garletia.bat.runner.pipeline.BatPipeline
import com.garletia.bat.service.EnvSecretProvider

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.language.postfixOps

class BatCLILocalPipeline(val cfg: CLIArguments, execution: Execution)(implicit val compiler: BatCompiler) extends BatPipeline(execution, compiler) {

  override def downloadArtifact(): Future[URL] = Future {
    BatSpec.getUrl(cfg.classPathRoot)
  }

  override def isDebug(): Boolean = cfg.weaveDebug

  override def getStartFile: Future[Option[String]] = Future {
    cfg.fileToRun
  }

  override def getExtraReporters: Future[List[BatReporter]] = Future {
    val theReporters = cfg.reporters

    if (theReporters.isEmpty) {
      val tmpDir = System.getProperty("java.io.tmpdir")
      // Both report names share one second-resolution stamp, so the JSON and HTML files pair up;
      // two runs started in the same second get the same names.
      val reportFilename = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
      // The separator is added only when missing: "/tmp" gives "/tmp/bat_report_<stamp>.json", and
      // "/tmp/" does not produce a doubled slash.
      val jsonTargetFile = tmpDir + (if (tmpDir.endsWith(File.separator)) "" else File.separator) + "bat_report_" + reportFilename + ".json"
      val htmlTargetFile = tmpDir + (if (tmpDir.endsWith(File.separator)) "" else File.separator) + "bat_report_" + reportFilename + ".html"
      theReporters :+ BatReporter(ReportType.JSON, null, Some(jsonTargetFile)) :+ BatReporter(ReportType.HTML, null, Some(htmlTargetFile))
    } else theReporters
  }

  def runSync(): Option[BATTestResult] = {
    // Throws TimeoutException if run() has not finished within the hour, and rethrows any failure
    // of run().
    Await.result(run(), 1 hours)
  }

  /**
   * Replaces the whole map rather than merging into it, and always reports success.
   */
  def loadSecrets(secretMap: Map[String, String]): Future[Boolean] = {
    secrets = secretMap
    Future.successful(true)
  }

  var secrets: Map[String, String] = Map[String, String]()

  override def logger: BatBDDLoggingService = BatRunnerLoggingService({ text: String => {
    secretsProvider.obfuscateSecrets(text)
  }}, false)

  override lazy val secretsProvider: CSMSecretsProvider = new EnvSecretProvider()
  override def contextRunnerFactory: ContextRunnerFactory = new ClassLoaderContextRunnerFactory
}
