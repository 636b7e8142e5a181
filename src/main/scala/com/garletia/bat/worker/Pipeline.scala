/*
 * Runs one test execution as a worker. It parses the execution JSON, reports each stage's status
 * to WorkerAPI, downloads the test artifact and uploads the results. Two reporters write JSON and
 * analytics output into in-memory buffers. sendResults later reads those buffers, so it must run
 * after the reporters have written. Most steps are wrapped in timed, which logs start, end and
 * duration for the step.
 */
package com.garletia.bat.worker

import java.io.{StringWriter, Writer}
import java.net.URL
import java.time.{Instant, ZoneId}
import java.time.LocalDateTime.{now, ofInstant}
import java.util.concurrent.TimeUnit

import com.garletia.bat.APIs.ConfigureUrls.configureWithHost
import com.garletia.bat.APIs.WorkerAPI
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service.BatBDDLoggingService
import com.garletia.bat.runner.{BatPipeline, BatReporter, BatRunnerLoggingService, Execution, ReportType}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.{Duration, _}
import scala.concurrent.ExecutionContext.Implicits.global
import spray.json._
import ExecutionJsonSupport._

/**
 * Parsing happens during construction, so malformed JSON makes the constructor throw.
 * executionTimeout is in milliseconds.
 */
class Pipeline(executionStr: String, host: String, executionTimeout: Long) extends BatPipeline(executionStr.parseJson.convertTo[Execution]) {

    /**
     * These buffers are never cleared, so a reused instance would append to earlier output.
     */
    val analytics = new StringWriter()
    val stringResult = new StringWriter()

    /**
     * This is None when the system property is unset.
     */
    private val targetSecret = Option(System.getProperty("targetSecret"))
    /**
     * This is always Some, falling back to "unknown" when the execution has no targetId.
     */
    private val targetId = Option(execution.targetId.getOrElse("unknown"))

    override def getExecutionTimeout: Duration = {
      Duration.apply(executionTimeout, TimeUnit.MILLISECONDS)
    }

    override def downloadArtifact(): Future[URL] = Future {
      val file = timed("Download Artifact") {
        // Each .get throws on a missing field, and the throw fails the returned Future.
        WorkerAPI.getArtifact(execution.organizationId.get, execution.artifactId.get, execution.executionId.get, execution.testId.get, execution.token.get,
          targetId, targetSecret)
      }
      file.toURI.toURL
    }

    override def getExtraReporters: Future[List[BatReporter]] = Future {
      timed("Extra Reporters") {
        List[BatReporter](
          new BatReporter(ReportType.JSON, null, None) {
            override def getWriter: Option[Writer] = Some(stringResult)
          },
          new BatReporter(ReportType.Analytics, null, None) {
            override def getWriter: Option[Writer] = Some(analytics)
          })
      }
    }

    override def sendResults(maybeResult: Option[BATTestResult]): Future[Unit] = Future {
      timed("Send Results") {
        try {
          // A failed ENDED status update is only logged, so the result upload is still attempted.
          try {
            logger.logInfo("Updating execution status " + now)
            WorkerAPI.setStatus(execution.organizationId.get, execution.executionId.get,
              execution.testId.get, execution.token.get, "ENDED", targetId, targetSecret)
          }
          catch {
            case e: Throwable => logger.logError(e)
          }

          logger.logDebug("Result:")
          logger.logDebug(stringResult.toString)
          logger.logDebug("Analytics:")
          logger.logDebug(analytics.toString)
          logger.logInfo("Calling worker api " + now)
          val success = WorkerAPI.uploadResult(execution.organizationId.get, execution.executionId.get, execution.testId.get, stringResult.toString.getBytes("UTF-8"), Some(analytics.toString.getBytes("UTF-8")), execution.token.get, targetId, targetSecret)
          // A false return is only logged, and the Future still completes successfully.
          if (!success) logger.logError("ERROR: Sending results")
        }
      }
    }
    override def notifyError(e: Throwable): Future[Unit] = {
      // The ERROR status call runs asynchronously, and the returned Future completes when that
      // call finishes.
      super.notifyError(e)
      e.printStackTrace()
      Future {
        WorkerAPI.setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "ERROR", targetId, targetSecret)
      }
    }

    override def initializeRunner(): Future[Unit] = Future {
      timed("Initialize Runner") {
        // A failed assert throws and fails the Future, so STARTED is never sent.
        assert(execution.organizationId.nonEmpty && execution.organizationId.get.nonEmpty, "organizationId is missing")
        assert(execution.executionId.nonEmpty && execution.executionId.get.nonEmpty, "executionId is missing")
        assert(execution.artifactId.nonEmpty && execution.artifactId.get.nonEmpty, "artifactId is missing")
        assert(execution.testId.nonEmpty && execution.testId.get.nonEmpty, "testId is missing")
        assert(execution.token.nonEmpty && execution.token != null, "token is missing")
      }
      timed("Change status STARTED") {
        WorkerAPI.setStatus(execution.organizationId.get, execution.executionId.get, execution.testId.get, execution.token.get, "STARTED", targetId, targetSecret)
      }
    }

    /**
     * The by-name block is evaluated once between the two timestamps. The duration is in
     * milliseconds; for example, 1000 and 1250 log 250. If the block throws, the end and duration
     * lines are not logged.
     */
    def timed[A](task: String = "Timer")(function: => A): A = {
      val startInstant: Instant = Instant.now
      val start = ofInstant(startInstant, ZoneId.systemDefault)
      logger.logInfo(execution.executionId.getOrElse("") + ": " + task + " start: " + start)
      val result = function
      val endInstant: Instant = Instant.now
      val end = ofInstant(endInstant, ZoneId.systemDefault)
      logger.logInfo(execution.executionId.getOrElse("") + ": " + task + " end: " + end)
      logger.logInfo(execution.executionId.getOrElse("") + ": " + task + " duration: " + (endInstant.toEpochMilli - startInstant.toEpochMilli))
      result
    }

    def runSync(): Option[BATTestResult] = timed("Run Sync") {
      // The 280-second cap is separate from executionTimeout. If it is exceeded, Await throws a
      // TimeoutException.
      Await.result(run(), (280 seconds))
    }

    override def run(): Future[Option[BATTestResult]] = {
      // The host is set before super.run, so the WorkerAPI calls made during the run use it.
      configureWithHost(Some(host))
      super.run()
    }

    /**
     * Because this is a def, it is evaluated again on each access.
     */
    override def logger: BatBDDLoggingService = BatRunnerLoggingService()
}
