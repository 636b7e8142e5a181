package com.garletia.bat.runner

import java.net.URL

import com.garletia.bat.dw.dao.BATTestResult
import org.mule.weave.v2.model.{DefaultEvaluationContext, ServiceManager}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Abstract class that defines the flow to fetch, execute and report a BAT test suite.
 *
 * @param options  Options for the Runner that define the information needed for execution
 * @param ec       ExecutionContext
 */
abstract class PipelineRunner(val options: PipelineRunnerOptions)(implicit ec: ExecutionContext) {

  //Instance of the ServiceManager
  val serviceManager: ServiceManager = options.serviceManager.getOrElse(new ServiceManager(options.logger))
  //Instance of the Evaluation Context
  val evaluationContext: DefaultEvaluationContext = new DefaultEvaluationContext(serviceManager = serviceManager)
  /**
   * Null until downloadArtifact completes inside run. getClassPath reads it, so it must not be
   * called earlier.
   */
  var downloadedArtifact: URL = _
  var suite: Option[BATTestResult] = None //Traceability of the executed suite

  /**
   * Sends the results of the execution
   */
  def sendResults(): Future[Unit] = Future.unit

  /**
   * Notifies an error of the execution
   */
  def notifyError(e: Throwable): Future[Unit] = {
    options.logger.logError("*** Error ***")
    options.logger.logError(e.getMessage)
    Future.unit
  }

  /**
   * Downloads the artifact to be tested and returns its URL
   *
   */
  def downloadArtifact(): Future[URL]

  /**
   * Initializes the BAT runner
   */
  def initializeRunner(): Future[Unit] = Future.unit

  /**
   * Finalizes the BAT runner
   */
  def finalizeRunner(): Future[Unit] = Future.unit

  /**
   * Extra reporters to notify the execution
   */
  def getExtraReporters: Future[List[BatReporter]] = Future {
    Nil
  }

  /**
   * Class path to be used in the execution
   */
  def getClassPath: Future[Array[URL]] = Future {
    Array(downloadedArtifact)
  }

  /**
   * Best guess for the starting file to use when there is more than one option
   */
  def getStartFile: Future[Option[String]] = Future {
    None
  }

  /**
   * Execution timeout
   */
  def getExecutionTimeout: Duration = 1.hour

  def run(): Future[Option[BATTestResult]] = {
    try {
      Await.result(initializeRunner(), 10 seconds)

      // Errors from the download through the execution are notified here, not rethrown.
      // finalizeRunner still runs, and suite keeps its prior value (None on a first run).
      val execution = try {
        options.logger.logDebug("*** Fetching artifact ***")
        downloadedArtifact = Await.result(downloadArtifact(), 60 seconds)

        options.logger.logDebug("*** Starting execution ***")

        val reporters = Await.result(getExtraReporters, 10 seconds)
        val classPath = Await.result(getClassPath, 10 seconds)
        val startFile = Await.result(getStartFile, 10 seconds)
        val config = options.execution.configuration.getOrElse("default")

        // Setting the System variables for the Test Suite Flow Context
        options.execution.executionId.foreach((id) => System.setProperty("BAT_EXECUTION_ID", id))
        options.execution.executionNumber.foreach((number) => System.setProperty("BAT_EXECUTION_NUMBER", number.toString))
        options.execution.testId.foreach((id) => System.setProperty("BAT_TEST_ID", id))
        options.execution.organizationId.foreach((id) => System.setProperty("BAT_ORGANIZATION_ID", id))
        options.execution.scheduleId.foreach((id) => System.setProperty("BAT_SCHEDULE_ID", id))
        System.setProperty("BAT_CONFIGURATION", config)
        options.execution.targetId.foreach((id) => System.setProperty("BAT_TARGET_ID", id))

        suite = Some(Runner.runArtifact(startFile, classPath, serviceManager, reporters, config))

        options.logger.logDebug("*** Sending results ***")
        sendResults()
      } catch {
        case e: Throwable =>
          //in case of error, notify it
          notifyError(e)
      }

      // Waits up to getExecutionTimeout for sendResults or notifyError. A timeout goes to the
      // outer catch and skips finalizeRunner.
      Await.result(execution, getExecutionTimeout)

      options.logger.logDebug("*** Finalizing ***")

      Await.result(finalizeRunner(), 10 seconds)
      Future(suite)
    } catch {
      // Failures in initializeRunner, the wait above or finalizeRunner are notified and rethrown
      // synchronously, not returned as a failed Future.
      case e: Throwable =>
        notifyError(e)
        throw e
    }
  }
}
