/*
 * Runs a test like the local pipeline but reports its lifecycle to the worker API.
 * initializeRunner checks the execution identifiers and marks the run STARTED. The two extra
 * reporters collect JSON and analytics output in in-memory buffers. sendResults marks the run
 * ENDED and uploads both buffers, while notifyError marks it ERROR. The identifiers are read with
 * get, so the status calls depend on initialization having passed its checks.
 */
package com.garletia.bat

import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service.BatBDDLoggingService
import com.garletia.bat.runner.compiler.BatCompiler
import com.garletia.bat.runner.logging.BatRunnerLoggingService
import com.garletia.bat.runner.model.{BatReporter, Execution, ReportType}
import com.garletia.bat.service.EnvSecretProvider
import com.garletia.bat.dw.csm.CSMSecretsProvider

import java.io.{StringWriter, Writer}
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

class BatCLITrackedPipeline(cfg:CLIArguments, execution:Execution)(implicit val localCompiler: BatCompiler) extends BatCLILocalPipeline(cfg, execution) {

  /**
   * Filled by the JSON reporter and read as UTF-8 bytes when results are uploaded.
   */
  val stringResult = new StringWriter()
  val analytics = new StringWriter()
  // Statuses and results go to the worker API the CLI was configured with.
  setEndpoints(com.garletia.bat.runner.apis.Endpoints(com.garletia.bat.APIs.WorkerAPI.coreServicesEndpoint, com.garletia.bat.APIs.WorkerAPI.workerAPIEndpoint))

  // Reporters that capture the JSON result and analytics in memory for upload
  override def getExtraReporters: Future[List[BatReporter]] = Future {
    // Only getWriter is overridden, so each reporter writes into one of the buffers above.
    List(new BatReporter(ReportType.JSON, null, None) {
      override def getWriter(): Option[Writer] = Some(stringResult)
    }, new BatReporter(ReportType.Analytics, null, None) {
      override def getWriter(): Option[Writer] = Some(analytics)
    })
  }

  override def sendResults(maybeResult:Option[BATTestResult]):Future[Unit] = Future{
    // A failed ENDED update is only logged, so the upload below still runs.
    try {
      setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "ENDED", None, None)
    }catch {
      case t: Throwable => logger.logError(t)
    }
    logger.logDebug("Result:")
    logger.logDebug(stringResult.toString)
    logger.logDebug("Analytics:")
    logger.logDebug(analytics.toString)
    // A false return is logged but does not fail the returned future.
    val success = uploadResult(execution.organizationId.get, execution.executionId.get, execution.testId.get, stringResult.toString().getBytes("UTF-8"), Some(analytics.toString.getBytes("UTF-8")), execution.token.get, None, None)
    if (!success) {
      logger.logError("Error uploading results.")
    }
  }

  override def notifyError(e: Throwable): Future[Unit] = {
    super.notifyError(e)
    Future {
      setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "ERROR", None, None)
    }

  }

  /**
   * Runs after the parent's initialization; a failed assertion fails this future before STARTED is
   * sent.
   */
  override def initializeRunner(): Future[Unit] = super.initializeRunner().map{ _ =>
    assert(execution.organizationId.nonEmpty && execution.organizationId.get.nonEmpty, "organizationId is missing")
    assert(execution.executionId.nonEmpty && execution.executionId.get.nonEmpty, "executionId is missing")
    assert(execution.testId.nonEmpty && execution.testId.get.nonEmpty, "testId is missing")
    assert(execution.token.nonEmpty && execution.token!=null, "token is missing")
    setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "STARTED", None, None)
  }

  override lazy val secretsProvider: CSMSecretsProvider = new EnvSecretProvider()
  /**
   * A def, so each call builds a logging service that masks secrets known to the environment
   * provider.
   */
  override def logger: BatBDDLoggingService = BatRunnerLoggingService(secretsProvider.obfuscateSecrets(_), false)

}
