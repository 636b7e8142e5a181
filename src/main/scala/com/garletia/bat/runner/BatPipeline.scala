/*
 * A template for one BAT test run: run sets up a ServiceManager, builds an executable project from
 * the class path and optional start file, runs it with extra reporters and context, sends results
 * and finalizes. Subclasses supply the logger, artifact download, secrets provider and runner
 * factory, and the other hooks default to no-ops or empty values. The steps are chained futures,
 * so a failed step skips every later one, including sendResults and finalizeRunner.
 */
package com.garletia.bat.runner

import com.garletia.bat.APIs.WorkerAPI
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service.BatLoggingService
import org.mule.weave.v2.model.ServiceManager

import java.net.URL
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{ExecutionContext, Future}

abstract class BatPipeline(val execution: Execution, implicit val batCompiler: BatCompiler)(implicit ec: ExecutionContext) extends WorkerAPI {

  /**
   * This stays null until initializeRunner completes, and run reads it only after that future.
   */
  var serviceManager: ServiceManager = _

  def logger: BatLoggingService

  def sendResults(maybeResult: Option[BATTestResult]): Future[Unit] = Future.unit

  def notifyError(e: Throwable): Future[Unit] = {
    logger.logError("*** Error ***")
    logger.logError(e.getMessage)
    Future.unit
  }

  def getExtraContext: Future[Option[Map[String, Object]]] = Future.successful(None)

  def isDebug: Boolean = false

  def downloadArtifact(): Future[URL]

  def initializeRunner(): Future[Unit] = Future {
    serviceManager = ServiceManager(logger)
    serviceManager.registerService(classOf[CSMSecretsProvider], secretsProvider)
  }

  def finalizeRunner(): Future[Unit] = Future.unit

  def getExtraReporters: Future[List[BatReporter]] = Future(List())

  def beforeExecution(batSpec: BatSpec): Future[Unit] = Future.unit

  def getClassPath: Future[Array[URL]] = {
    // By default the class path is just the downloaded artifact, so overriding this can avoid
    // downloadArtifact entirely.
    downloadArtifact().map(Array(_))
  }

  def getStartFile: Future[Option[String]] = Future {
    None
  }

  def getExecutionTimeout: Duration = 30 minutes

  def secretsProvider: CSMSecretsProvider

  def contextRunnerFactory: ContextRunnerFactory

  def run(): Future[Option[BATTestResult]] = {
    logger.logDebug("*** Starting Pipeline ***")
    initializeRunner().flatMap { _ =>
      val maybeArtifactId = execution match {
        // An artifact id is built only when the third, fourth and sixth Execution fields are all
        // Some, so one None among them gives None.
        case Execution(_, _, Some(o), Some(t), _, Some(a), _, _, _) => Some(BatProjectArtifactId(o, t, a))
        case _ => None
      }
      val eventualExecutableProject = for {
        classpath <- getClassPath
        maybeStartFile <- getStartFile
      } yield {
        // The context runner is created from the resolved class path, and the project receives the
        // timeout, which is 30 minutes unless overridden.
        new BatExecutableProject(execution, maybeArtifactId,
          maybeStartFile,
          contextRunnerFactory.createContextRunner(classpath), isDebug, getExecutionTimeout)
      }
      for {
        executableProject <- eventualExecutableProject
        extraReporters <- getExtraReporters
        extraContext <- getExtraContext
        result <- {
          logger.logDebug("*** Running tests ***")
          executableProject.run(logger, serviceManager, extraReporters, extraContext, beforeExecution)
        }
        _ <- {
          logger.logDebug("*** Sending Results ***")
          sendResults(result)
        }
        _ <- finalizeRunner()
      } yield {
        logger.logDebug("*** Finish Pipeline ***")
        result
      }
    }
  }
}
