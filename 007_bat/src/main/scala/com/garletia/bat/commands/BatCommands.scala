package com.garletia.bat.commands

import com.garletia.bat.{CLIArguments, CLILocalPipeline, CLILogger, CLITrackedPipeline, CLIXAPI, EntryPoint}
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.runner.{BatSpec, PipelineRunnerOptions, Runner}
import org.mule.weave.v2.model.ServiceManager

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

trait BatCommands {

  /**
   * When tracking is requested, this builds a platform-tracked pipeline; otherwise, or if any
   * setup step fails, the tests run locally without tracking. The run blocks for at most one hour,
   * then Await.result throws a TimeoutException, and get unwraps the result.
   */
  def runTests(cfg: CLIArguments): BATTestResult = {
    val localPipeline: CLILocalPipeline = if (cfg.track) {
      try {
        val descriptor = BatPackageCommands.getExchangeDescriptor(cfg)
        val testId     = s"${descriptor.groupId}:${descriptor.assetId}:${descriptor.version}"
        val target     = BatWorkerCommands.getCurrentWorker(cfg)
        val maybeExecution = CLIXAPI.createLocalExecution(cfg)
        require(maybeExecution.isDefined, "Could not create an execution")
        new CLITrackedPipeline(
          cfg,
          PipelineRunnerOptions(
            Some(maybeExecution.get.executionId),
            Some(maybeExecution.get.executionNumber),
            Some(target.get.organizationId),
            testId = Some(testId),
            targetId = Some(target.get.targetId),
            env = cfg.env,
            workerToken = Some(maybeExecution.get.workerToken),
            logger = CLILogger
          )
        )
      } catch {
        // Catching Throwable turns any setup failure into an untracked run rather than an aborted
        // one, including a missing execution or worker.
        case e: Throwable =>
          CLILogger.logError(e)
          CLILogger.logError("This execution will be NOT tracked by the platform.")
          new CLILocalPipeline(cfg, PipelineRunnerOptions(logger = CLILogger))
      }
    } else {
      new CLILocalPipeline(cfg, PipelineRunnerOptions(logger = CLILogger))
    }
    localPipeline.options.logger.logInfo(s"BAT Version: ${EntryPoint.getVersion}")
    Await.result(localPipeline.run(), 1.hours).get
  }

  def runValidations(cfg: CLIArguments): Unit = {
    implicit val serviceManager: ServiceManager = new ServiceManager(CLILogger)
    if (
      !Runner.validateArtifact(cfg.fileToRun,
                               Array(BatSpec.getUrl(cfg.classPathRoot)),
                               serviceManager,
                               cfg.reporters,
                               cfg.env)
    ) {
      // Throwing lets the caller treat failed validation as an error.
      throw new Exception("Validations have failed.")
    }
  }

}
