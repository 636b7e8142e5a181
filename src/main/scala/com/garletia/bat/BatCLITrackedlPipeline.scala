/*
 * Extends the local pipeline so that a run is tracked through WorkerAPI. initializeRunner checks
 * that the organization, execution and test ids and the token are set, then marks the run STARTED.
 * The JSON and analytics reporters write into in-memory buffers rather than files. sendResults
 * marks the run ENDED and uploads both buffers as UTF-8, while notifyError marks it ERROR. Every
 * WorkerAPI call reads those four Execution fields with .get, so the assertions in
 * initializeRunner are what guard them.
 */
package com.garletia.bat

import java.io.{StringWriter, Writer}

import com.garletia.bat.APIs.WorkerAPI
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service.BatBDDLoggingService
import com.garletia.bat.runner._
import com.garletia.bat.service.EnvSecretProvider

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class BatCLITrackedlPipeline(cfg: CLIArguments, execution: Execution)(implicit val localCompiler: BatCompiler) extends BatCLILocalPipeline(cfg, execution) {
  /**
   * Collects the JSON report text that sendResults uploads.
   */
  val stringResult = new StringWriter()
  val analytics = new StringWriter()

  /**
   * These reporters have no target file; their overridden getWriter sends output into stringResult
   * and analytics, so the buffers hold content only after the reporters have run.
   */
  override def getExtraReporters: Future[List[BatReporter]] = Future {List(new BatReporter(ReportType.JSON, null, None) {
    override def getWriter: Option[Writer] = {
      Some(stringResult)
    }}, new BatReporter(ReportType.Analytics, null, None) {
    override def getWriter: Option[Writer] = {
      Some(analytics)
    }
  })
  }

  override def sendResults(maybeResult: Option[BATTestResult]): Future[Unit] = Future {
    // A failure to set ENDED is only logged, so the upload still goes ahead.
    try {
      WorkerAPI.setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "ENDED", None, None)
    } catch {
      case e: Throwable => {
        logger.logError(e)
      }
    }
    logger.logDebug("Result:")
    logger.logDebug(stringResult.toString)
    logger.logDebug("Analytics:")
    logger.logDebug(analytics.toString)
    val success = WorkerAPI.uploadResult(execution.organizationId.get, execution.executionId.get, execution.testId.get, stringResult.toString.getBytes("UTF-8"), Some(analytics.toString.getBytes("UTF-8")),  execution.token.get, None, None)
    // A failed upload is logged but does not fail the returned Future.
    if(!success) {
      logger.logError("Error uploading results.")
    }
  }

  override def notifyError(e: Throwable): Future[Unit] = {
    super.notifyError(e)
    // The ERROR status call runs in its own Future, and the returned Future completes when that
    // call does.
    Future(WorkerAPI.setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "ERROR", None, None))
  }

  override def initializeRunner(): Future[Unit] = Future {
    // A failed assertion throws AssertionError, which fails the returned Future before STARTED is
    // sent.
    assert(execution.organizationId.nonEmpty && execution.organizationId.get.nonEmpty, "organizationId is missing")
    assert(execution.executionId.nonEmpty && execution.executionId.get.nonEmpty, "executionId is missing")
    assert(execution.testId.nonEmpty && execution.testId.get.nonEmpty, "testId is missing")
    assert(execution.token.nonEmpty && execution.token != null, "token is missing")
    WorkerAPI.setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "STARTED", None, None)
  }

  override lazy val secretsProvider: CSMSecretsProvider = new EnvSecretProvider()
  override def logger: BatBDDLoggingService = BatRunnerLoggingService({ text: String => {
    secretsProvider.obfuscateSecrets(text)
  }}, false)
}
