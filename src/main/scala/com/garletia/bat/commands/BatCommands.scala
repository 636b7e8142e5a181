/*
 * Runs a test project from command-line arguments in one of two ways. runTests builds a pipeline,
 * tracked by the platform when asked, and waits for it to finish. runValidations only checks the
 * project and throws if that check fails. Both create their own implicit BatCompiler and cap each
 * wait at one hour.
 */
package com.garletia.bat.commands

import com.garletia.bat.{BatCLILocalPipeline, BatCLITrackedPipeline, CLIArguments, CLILogger, CLIXAPI, EntryPoint}
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.runner.compiler.{BatCompiler, ClassLoaderContextRunnerFactory}
import com.garletia.bat.runner.model.{BatSpec, Execution}
import com.garletia.bat.runner.pipeline.BatExecutableProject

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.DurationInt

trait BatCommands {

  /**
   * The tracked path needs four remote lookups in a row: descriptor, current worker, then a new
   * execution. Any failure among them drops to an untracked local run instead of aborting, so a
   * run always starts.
   */
  def runTests(cfg: CLIArguments): BATTestResult = {
    implicit val compiler: BatCompiler = BatCompiler()
    val pipeline: BatCLILocalPipeline = if (cfg.track) {
      try {
        val descriptor = BatPackageCommands.getExchangeDescriptor(cfg)
        // The test id joins group, asset and version with colons, for example "g:a:1.0.0".
        val testId     = s"${descriptor.groupId}:${descriptor.assetId}:${descriptor.version}"
        val target     = BatWorkerCommands.getCurrentWorker(cfg)
        val maybeExecution = CLIXAPI.createLocalExecution(cfg)
        // A failed require throws an IllegalArgumentException, which the catch below turns into a
        // local run.
        require(maybeExecution.isDefined, "Could not create an execution")
        new BatCLITrackedPipeline(
          cfg,
          Execution(
            Some(maybeExecution.get.executionId),
            Some(maybeExecution.get.executionNumber),
            Some(target.get.organizationId),
            testId = Some(testId),
            configuration = Some(cfg.env),
            artifactId = None,
            scheduleId = None,
            targetId = Some(target.get.targetId),
            token = Some(maybeExecution.get.workerToken)
          )
        )
      } catch {
        // Catching Throwable also covers target.get on an empty result and maybe-execution fields,
        // so every setup failure ends in the same fallback.
        case e: Throwable =>
          CLILogger.logError(e)
          CLILogger.logError("This execution will be NOT tracked by the platform.")
          new BatCLILocalPipeline(cfg, localExecution(cfg))
      }
    } else {
      new BatCLILocalPipeline(cfg, localExecution(cfg))
    }
    pipeline.logger.logInfo(s"BAT Version: ${EntryPoint.getVersion}")
    // If the pipeline takes more than one hour, Await.result throws instead of returning a result.
    Await.result(pipeline.run(), 1.hours).get
  }

  /**
   * A run of the local folder, with the configuration named by --config.
   */
  def localExecution(cfg: CLIArguments): Execution = Execution(None, None, None, None, Some(cfg.env), None, None, None, None)

  /**
   * Validation runs on a class loader rooted at cfg.classPathRoot, with the same local execution
   * used by untracked runs.
   */
  def runValidations(cfg: CLIArguments): Unit = {
    implicit val compiler: BatCompiler = BatCompiler()
    val contextRunner = new ClassLoaderContextRunnerFactory().createContextRunner(Array(BatSpec.getUrl(cfg.classPathRoot)))
    val project = new BatExecutableProject(localExecution(cfg), None, cfg.fileToRun, contextRunner, cfg.weaveDebug, 1.hours)
    // A false result becomes an exception so the caller sees a failure, not a silent return.
    if (!Await.result(project.validate(CLILogger), 1.hours)) {
      throw new Exception("Validations have failed.")
    }
  }

}
