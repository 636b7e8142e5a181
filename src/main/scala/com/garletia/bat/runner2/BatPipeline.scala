/*
 * Abstract pipeline that fetches a test artifact and runs it as a BatExecutableProject. Subclasses
 * must supply downloadArtifact and may override the other hooks, which default to no-ops, no extra
 * reporters, no start file and a one-hour timeout. run chains the steps in a fixed order:
 * initialize, build the classpath from the downloaded artifact, get the start file and reporters,
 * run the project, send results, then finalize. A failure in any step fails the returned Future
 * and skips every later step, finalizeRunner included.
 */
package com.garletia.bat.runner2

import java.net.URL

import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.runner.{BATLoggingService, BatReporter, Execution}

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

abstract class BatPipeline(val execution: Execution)(implicit ec: ExecutionContext) {

  val logger = new BATLoggingService

  def sendResults(maybeResult: Option[BATTestResult]): Future[Unit] = {
    Future.unit
  }

  def notifyError(e: Throwable): Future[Unit] = {
    logger.logError("*** Error ***")
    logger.logError(e.getMessage)
    Future.unit
  }

  def downloadArtifact(): Future[URL]

  def initializeRunner(): Future[Unit] = {
    Future.unit
  }

  def finalizeRunner(): Future[Unit] = {
    Future.unit
  }

  def getExtraReporters: Future[List[BatReporter]] = {
    Future(List())
  }

  def getClassPath: Future[Array[URL]] = {
    downloadArtifact().map {
      file => {
        Array(file)
      }
    }
  }

  def getStartFile: Future[Option[String]] = {
    Future(None)
  }

  def getExecutionTimeout: Duration = 1.hour

  def run(): Future[Option[BATTestResult]] = {
    logger.logDebug("*** Starting Pipeline ***")

    for {
      _ <- initializeRunner()
      // The id is built only when execution is non-null and all three of its optional ids are
      // present; if any one is missing, the id is None.
      maybeArtifactId = Option(execution) match {
        case Some(_) =>
          for {
            organizationId <- execution.organizationId
            testId <- execution.testId
            artifactId <- execution.artifactId
          } yield BatProjectArtifactId(organizationId, testId, artifactId)
        case None => None
      }
      classpath <- getClassPath
      maybeStartFile <- getStartFile
      executableProject = new BatExecutableProject(maybeArtifactId, execution.configuration, maybeStartFile, classpath)
      extraReporters <- getExtraReporters
      result <- executableProject.run(logger, extraReporters)
      _ = logger.logDebug("*** Sending Results ***")
      _ <- sendResults(result)
      _ <- finalizeRunner()
    } yield {
      logger.logDebug("*** Finish Pipeline ***")
      result
    }
  }
}
