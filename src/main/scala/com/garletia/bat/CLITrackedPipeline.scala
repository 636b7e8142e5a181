/*
 * Extends the local pipeline so that a run is tracked remotely through WorkerAPI. initializeRunner
 * checks the organization, execution, test and token options and marks the run STARTED,
 * notifyError marks it ERROR, and sendResults marks it ENDED and uploads the report. Instead of
 * writing files, the JSON and Analytics reporters write into two in-memory StringWriters, which
 * sendResults reads later, so the reporters must have run before sendResults.
 */
package com.garletia.bat

import java.io.{StringWriter, Writer}

import com.garletia.bat.APIs.WorkerAPI
import com.garletia.bat.runner.{BatReporter, PipelineRunnerOptions}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class CLITrackedPipeline(cfg: CLIArguments, options: PipelineRunnerOptions) extends CLILocalPipeline(cfg, options) {
  val stringResult = new StringWriter()
  val analytics = new StringWriter()

  override def getExtraReporters: Future[List[BatReporter]] = Future {
    List(
      new BatReporter("bat/Reporters/JSON.dwl", None) {
        override def getWriter: Option[Writer] = Some(stringResult)
      },
      new BatReporter("bat/Reporters/Analytics.dwl", None) {
        override def getWriter: Option[Writer] = Some(analytics)
      }
    )
  }

  override def sendResults(): Future[Unit] = Future {
    // A failed ENDED status update is only logged, so the upload below is still attempted.
    try {
      WorkerAPI.setStatus(options.organizationId.get, options.executionId.get,
        options.testId.get, options.token.get, "ENDED")
    } catch {
      case e: Throwable =>
        options.logger.logError(e)
    }

    options.logger.logDebug(s"Result:")
    options.logger.logDebug(stringResult.toString)

    options.logger.logDebug(s"Analytics:")
    options.logger.logDebug(analytics.toString)

    // Both reports are sent as UTF-8 bytes. A false return is logged but does not fail the Future.
    val success = WorkerAPI.uploadResult(options.organizationId.get, options.executionId.get,
      options.testId.get, stringResult.toString.getBytes("UTF-8"), Some(analytics.toString.getBytes("UTF-8")), options.token.get)

    if (!success) {
      options.logger.logError("ERROR: Sending results")
    }
  }

  override def notifyError(e: Throwable): Future[Unit] = {
    // The parent's handling is started, but its Future is not awaited before the ERROR status is
    // sent.
    super.notifyError(e)
    Future {
      WorkerAPI.setStatus(options.organizationId.get, options.executionId.get,
        options.testId.get, options.token.get, "ERROR")
    }
  }

  override def initializeRunner(): Future[Unit] = Future {
    assert(options.organizationId.nonEmpty && !options.organizationId.get.isEmpty, "organizationId is missing")
    assert(options.executionId.nonEmpty && !options.executionId.get.isEmpty, "executionId is missing")
    assert(options.testId.nonEmpty && !options.testId.get.isEmpty, "testId is missing")
    assert(options.token.nonEmpty && options.token != null, "token is missing")

    WorkerAPI.setStatus(options.organizationId.get, options.executionId.get,
      options.testId.get, options.token.get, "STARTED")
  }
}
