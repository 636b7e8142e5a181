/*
 * MulePipeline adapts BatPipeline to a worker that takes its execution as a JSON string and talks
 * to the worker API at the given host. initializeRunner sets endpoints, checks the required ids
 * and reports STARTED. beforeExecution resolves secrets into the shared secretsProvider, reusing a
 * cache on performance runs. The extra reporters write JSON and analytics output into two
 * in-memory writers, which sendResults later uploads. Errors are reported per item with secrets
 * masked, and an ERROR status is set when the upload or a run fails. The companion object holds
 * the performance timeout and stack-trace truncation.
 */
package com.garletia.bat.worker

import java.io.{PrintWriter, StringWriter, Writer}
import java.net.{URL, URLEncoder}
import java.time.{LocalDateTime, ZoneId}
import java.util.concurrent.TimeUnit

import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.email.EmailProvider
import com.garletia.bat.runner.apis.ConfigureUrls
import com.garletia.bat.runner.compiler.{ClassLoaderContextRunnerFactory, ContextRunnerFactory}
import com.garletia.bat.runner.model._
import com.garletia.bat.runner.model.DistributionType.DistributionType
import com.garletia.bat.runner.model.RunnerError.SetupPhase
import com.garletia.bat.runner.pipeline.BatPipeline
import com.garletia.bat.worker.ExecutionJsonSupport._
import com.garletia.bat.worker.compiler.BatCompilerHolder
import com.garletia.bat.worker.email.EmailProviderImpl
import com.garletia.bat.worker.service.MuleSecretsProvider
import spray.json._

import scala.concurrent.duration.{Duration, _}
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

/**
 * The JSON string is parsed into an Execution during construction, so malformed input fails the
 * constructor; executionTimeout is in milliseconds and applies only to non-performance runs.
 */
class MulePipeline(executionStr: String, host: String, executionTimeout: Long)
    extends BatPipeline(executionStr.parseJson.convertTo[Execution], batCompiler = BatCompilerHolder.batCompiler)(
      WorkerExecutionContext.workerExecutionContext
    ) {

  import WorkerExecutionContext.workerExecutionContext

  /**
   * These two writers are the shared buffers that the reporters from getExtraReporters fill and
   * that sendResults reads and uploads.
   */
  val analytics = new StringWriter()
  val stringResult = new StringWriter()

  private val targetSecret = Option(System.getProperty("targetSecret"))
  /**
   * Always a Some, falling back to "unknown", which is why the later targetId.get calls cannot
   * throw.
   */
  private val targetId = Option(execution.targetId.getOrElse("unknown"))
  /**
   * Trimmed, with blanks dropped: " prod " becomes Some("prod"), and "   " becomes None.
   */
  private[worker] val activeConfiguration: Option[String] = execution.configuration.map(_.trim).filter(_.nonEmpty)

  /**
   * Performance runs ignore the constructor timeout and use the companion's configured value
   * instead.
   */
  override def getExecutionTimeout: Duration =
    if (execution.isPerformanceRun) Duration(MulePipeline.perfExecutionTimeoutMs, TimeUnit.MILLISECONDS)
    else Duration(executionTimeout, TimeUnit.MILLISECONDS)

  override def blockingCallTimeoutMillis: Option[Long] =
    if (execution.isPerformanceRun) Some(MulePipeline.perfExecutionTimeoutMs) else None

  override val distributionType: DistributionType = DistributionType.Mule

  /**
   * Lazy, so the download runs once, on first access; each id .get throws if that id is absent.
   */
  lazy val localExecutionFile = timed("Download Artifact") {
    getArtifact(
      execution.organizationId.get,
      execution.artifactId.get,
      execution.executionId.get,
      execution.testId.get,
      execution.token.getOrElse(""),
      targetId,
      targetSecret
    )
  }
  /**
   * Wrapping it in a Future triggers the lazy download on the worker execution context.
   */
  override def downloadArtifact(): Future[URL] = {
    Future(localExecutionFile.toURI.toURL)
  }

  /**
   * A secret-resolution failure does not fail this future; it is logged and turned into a
   * SetupPhase runner error, and the future from notifyRunnerErrors is returned.
   */
  override def beforeExecution(batSpec: BatSpec): Future[Unit] = {
    Future {
      val effectiveSecrets = batSpec.effectiveSecrets(activeConfiguration)
      val triedSecrets = Try {
        // Performance runs hand the same getSecrets call to WorkerSecretsCache, keyed on target,
        // organization, configuration and effective secrets.
        if (execution.isPerformanceRun) {
          WorkerSecretsCache.getOrResolve(
            targetId,
            execution.organizationId,
            activeConfiguration,
            effectiveSecrets
          ) {
            getSecrets(
              effectiveSecrets,
              targetId,
              execution.organizationId,
              targetSecret,
              execution.token
            )
          }
        } else {
          getSecrets(
            effectiveSecrets,
            targetId,
            execution.organizationId,
            targetSecret,
            execution.token
          )
        }
      }
      triedSecrets match {
        case Success(value) =>
          // Each resolved entry is reduced to its plain value with getSecret before being loaded
          // into the provider.
          val plainSecrets = value map (t => (t._1, t._2.getSecret))
          secretsProvider.loadSecrets(plainSecrets)
          None
        case Failure(exception) =>
          logger.logError(exception)
          Some(exception)
      }
    }.flatMap {
      case None => Future.unit
      case Some(exception) =>
        notifyRunnerErrors(List(secretResolutionError(exception)))
    }
  }

  /**
   * Records the exception class, its message (possibly null, so wrapped) and a stack trace capped
   * by boundedStackTrace at 8000 characters.
   */
  private[worker] def secretResolutionError(exception: Throwable) =
    RunnerError(
      exception.getClass.getName,
      Option(exception.getMessage),
      MulePipeline.boundedStackTrace(exception),
      SetupPhase
    )

  /**
   * The reporters return the class's StringWriters, so report output stays in memory until
   * sendResults.
   */
  override def getExtraReporters: Future[List[BatReporter]] = {
    Future {
      timed("Extra Reporters") {
        List(
          new BatReporter(ReportType.JSON, null, Option.empty) {
            override def getWriter(): Option[Writer] = {
              Some(stringResult)
            }
          },
          new BatReporter(ReportType.Analytics, null, Option.empty) {
            override def getWriter(): Option[Writer] = {
              Some(analytics)
            }
          }
        )
      }
    }
  }

  override def sendResults(maybeResult: Option[BATTestResult]): Future[Unit] = {
    Future {
      timed("Send Results") {
        //generate and upload report
        logger.logDebug(
          s"""
                          |Result:
                          |$stringResult
                          |Analytics:
                          |$analytics
                          """.stripMargin)

        logger.logInfo(s"Calling worker api ${LocalDateTime.now()}")

        // An exception from uploadResult is logged and treated like a false result, so either case
        // leads to the ERROR status below.
        val uploaded = Try {
          uploadResult(execution.organizationId.get,
                       execution.executionId.get,
                       execution.testId.get,
                       stringResult.toString.getBytes("UTF-8"),
                       Some(analytics.toString.getBytes("UTF-8")),
                       execution.token.getOrElse(""),
                       targetId,
                       targetSecret)
        }
        val success = uploaded match {
          case Success(result) => result
          case Failure(exception) =>
            logger.logError(exception)
            false
        }

        if (!success) {
          logger.logError("ERROR: Sending results")
          // We don't care about these errors
          try {
            setStatus(execution.organizationId.get,
                      execution.executionId.get,
                      execution.testId.get,
                      execution.token.get,
                      "ERROR",
                      targetId,
                      targetSecret)
          } catch {
            case throwable: Throwable => logger.logError(throwable)
          }
        }
      }
    }
  }

  /**
   * The stack trace is printed to standard error, and the ERROR status is sent without the target
   * secret.
   */
  override def notifyError(e: Throwable): Future[Unit] = {
    super.notifyError(e)
    e.printStackTrace()
    Future {
      setStatus(execution.organizationId.get,
                execution.executionId.get,
                execution.testId.get,
                execution.token.get,
                "ERROR",
                targetId,
                None)
    }
  }

  override def notifyRunnerErrors(errors: Seq[RunnerError]): Future[Unit] = {
    Future {
      errors.foreach { error =>
        // Each error is reported on its own, so one failed report does not stop the rest; message
        // and stack trace are masked first.
        try {
          reportError(execution.organizationId.get,
            execution.executionId.get,
            execution.testId.get,
            execution.token.getOrElse(""),
            obfuscateRunnerError(error),
            errorReportQuery(error),
            targetId,
            targetSecret)
        } catch {
          case t: Throwable => logger.logError(t)
        }
      }
    }
  }

  /**
   * With an empty resultUploadQuery and phase "setup" this gives "?phase=setup"; with "?a=1" it
   * gives "?a=1&phase=setup".
   */
  private[worker] def errorReportQuery(error: RunnerError): String = {
    val phaseParam = "phase=" + URLEncoder.encode(error.phase, "UTF-8")
    val base = resultUploadQuery
    if (base.isEmpty) s"?$phaseParam" else s"$base&$phaseParam"
  }

  private[worker] def obfuscateRunnerError(error: RunnerError) =
    error.copy(
      errorMessage = error.errorMessage.map(text => secretsProvider.obfuscateSecrets(text)),
      stackTrace = Option(error.stackTrace).map(secretsProvider.obfuscateSecrets).orNull
    )

  override def initializeRunner(): Future[Unit] = {
    // Runs after the parent's initialization. setEndpoints comes first so that workerAPIEndpoint
    // is set before EmailProviderImpl is built. A failed assert fails the future before STARTED is
    // sent.
    super.initializeRunner().map { v =>
      setEndpoints(ConfigureUrls.resolveWorkerHost(Some(host)))
      serviceManager.registerService(classOf[EmailProvider], new EmailProviderImpl(workerAPIEndpoint))

      timed("Initialize Runner") {
        assert(execution.organizationId.nonEmpty && execution.organizationId.get.nonEmpty, "organizationId is missing")
        assert(execution.executionId.nonEmpty && execution.executionId.get.nonEmpty, "executionId is missing")
        assert(execution.artifactId.nonEmpty && execution.artifactId.get.nonEmpty, "artifactId is missing")
        assert(execution.testId.nonEmpty && execution.testId.get.nonEmpty, "testId is missing")
      }

      timed("Change status STARTED") {
        setStatus(execution.organizationId.get,
          execution.executionId.get,
          execution.testId.get,
          execution.token.get,
          "STARTED",
          targetId,
          None)
      }

      v
    }
  }

  /**
   * The by-name block is evaluated once between the two timestamps, and the duration is logged in
   * milliseconds; if the block throws, the exception propagates and nothing after the block is
   * logged.
   */
  def timed[A](task: String = "Timer")(function: => A): A = {
    val startInstant = java.time.Instant.now
    val start = LocalDateTime.ofInstant(startInstant, ZoneId.systemDefault())
    logger.logInfo(s"$task start: $start")

    val result: A = function

    val endInstant = java.time.Instant.now
    val end = LocalDateTime.ofInstant(endInstant, ZoneId.systemDefault())
    logger.logInfo(s"$task end: $end")

    logger.logInfo(s"$task duration: ${endInstant.toEpochMilli - startInstant.toEpochMilli}")

    result
  }

  /**
   * Blocks for at most 280 seconds regardless of getExecutionTimeout; Await throws
   * TimeoutException when that limit passes.
   */
  def runSync(): Option[BATTestResult] = timed("Run Sync") {
    Await.result(run(), 280 seconds)
  }

  override def run(): Future[Option[BATTestResult]] = {
    super.run()
  }

  /**
   * Lazy, so it is built on first use; a missing target secret becomes an empty string.
   */
  override lazy val secretsProvider: CSMSecretsProvider = new MuleSecretsProvider(targetId.get, execution.organizationId.get, targetSecret.getOrElse(""))

  /**
   * Builds a fresh provider on each call, preloaded with the given secrets, separate from the
   * shared secretsProvider.
   */
  override def perfSecretsProvider(secrets: Map[String, String]): CSMSecretsProvider = {
    val provider = new MuleSecretsProvider(targetId.get, execution.organizationId.get, targetSecret.getOrElse(""))
    provider.loadSecrets(secrets)
    provider
  }

  override def logger = {
    new com.garletia.bat.dw.service.BatBDDLoggingService(
      new com.garletia.bat.runner.logging.InternalBatRunnerLoggingService(
        false,
        text => secretsProvider.obfuscateSecrets(text),
        Some(execution)
      )
    )
  }

  override def contextRunnerFactory: ContextRunnerFactory = new ClassLoaderContextRunnerFactory()
}

object MulePipeline {
  /**
   * Thirty seconds, used when the system property is absent or invalid.
   */
  val DefaultPerfExecutionTimeoutMs = 30000L

  /**
   * A 10000-character trace becomes its first 8000 characters followed by a truncation marker.
   */
  private[worker] def boundedStackTrace(e: Throwable, maxChars: Int = 8000) = {
    val sw = new StringWriter()
    e.printStackTrace(new PrintWriter(sw))
    val full = sw.toString
    if (full.length <= maxChars) full else full.substring(0, maxChars) + "\n... [truncated]"
  }

  /**
   * " 60000 " parses to 60000, while "abc", "0" and "-5" all fall back to the default.
   */
  val perfExecutionTimeoutMs: Long =
    Option(System.getProperty("worker.perf.executionTimeoutMs"))
      .flatMap(value => scala.util.Try(value.trim.toLong).toOption)
      .filter(_ > 0)
      .getOrElse(DefaultPerfExecutionTimeoutMs)
}
