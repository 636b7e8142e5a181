package com.garletia.bat.runner.pipeline

import java.util

import com.garletia.bat.runner.apis.WorkerAPI

import java.net.{URL, URLEncoder}
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service._
import com.garletia.bat.runner.compiler.{BatCompiler, ContextRunnerFactory}
import com.garletia.bat.runner.model.DistributionType.DistributionType
import com.garletia.bat.runner.model._
import com.garletia.bat.runner.service.{DynamicServiceManager, ServicesSwitcher}

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{Executors, ThreadFactory, TimeUnit}
import scala.collection.immutable.List
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.{Duration, DurationInt}

abstract class BatPipeline(val execution: Execution, implicit val batCompiler: BatCompiler)(implicit ec: ExecutionContext) extends WorkerAPI {

  // Should be initialized once the current logger is ready to receive services
  var serviceManager: DynamicServiceManager = _

  def logger: BatLoggingService

  def sendResults(maybeResult: Option[BATTestResult]): Future[Unit] = Future.unit

  def notifyError(e: Throwable): Future[Unit] = {
    logger.logError("*** Error ***")
    logger.logError(e.getMessage)
    Future.unit
  }

  /**
    * Reports errors caught by the compiler / runner during the most recent
    * [[run]]. Default: no-op, as [[sendResults]].
    */
  def notifyRunnerErrors(errors: Seq[RunnerError]): Future[Unit] = Future.unit

  def getExtraContext: Future[Option[Map[String, Object]]] = Future.successful(None)

  def isDebug: Boolean = false

  def downloadArtifact(): Future[URL]

  def initializeRunner(): Future[Unit] = Future {
    // Instantiating logger services
    serviceManager = new DynamicServiceManager(logger)
    serviceManager.registerService(classOf[CSMSecretsProvider], secretsProvider)
    ServicesSwitcher.configureVariableServices(serviceManager, distributionType)
  }

  def finalizeRunner(): Future[Unit] = Future.unit

  /**
    * Extra reporters passed to the project for this run. Default: none.
    */
  def getExtraReporters: Future[List[BatReporter]] = Future(Nil)

  def beforeExecution(batSpec: BatSpec): Future[Unit] = Future.unit

  def getClassPath: Future[Array[URL]] = downloadArtifact().map(Array(_))

  def getStartFile: Future[Option[String]] = Future(None)

  def getExecutionTimeout: Duration = 30.minutes

  /**
    * Runtime secrets provider for this run.
    */
  def secretsProvider: CSMSecretsProvider

  /**
    * Builds a per-virtual-user secrets provider bound to the given credential
    * map (from the slice's secrets pool). Unsupported unless overridden.
    */
  def perfSecretsProvider(secrets: Map[String, String]): CSMSecretsProvider =
    // Called inside the slice's flatMap, so this exception surfaces as a failed slice future
    // rather than escaping the caller.
    throw new UnsupportedOperationException(
      "This pipeline does not support performance slices: override perfSecretsProvider to build a per-virtual-user secrets provider"
    )

  /**
    * Ceiling on concurrent virtual users per slice — the slice's `concurrency`
    * is clamped to this.
    */
  def maxConcurrentVirtualUsers: Int = 256

  /**
    * Shapes one virtual-user iteration result before it is accumulated. The
    * default returns it unchanged.
    */
  protected def compactPerfIterationResult(result: Option[BATTestResult]): Option[BATTestResult] = result

  def contextRunnerFactory: ContextRunnerFactory

  def distributionType: DistributionType = DistributionType.Cli

  def getExecutableProject(maybeStartFile: Option[String],
                           maybeArtifactId: Option[BatProjectArtifactId],
                           classpath: Array[URL]): Future[BatExecutableProject] = Future {
    new BatExecutableProject(execution, maybeArtifactId, maybeStartFile, contextRunnerFactory.createContextRunner(classpath), isDebug, getExecutionTimeout, distributionType)
  }

  def getArtifactId: Future[Option[BatProjectArtifactId]] = Future {
    (execution.organizationId, execution.testId, execution.artifactId) match {
      case (Some(o), Some(t), Some(a)) => Some(BatProjectArtifactId(o, t, a))
      case _ => None
    }
  }

  /**
    * The query carried on the results-upload URL of a performance run: its
    * `performanceGroupId`, `stageIndex` and `validateSessionId`, whichever are
    * present, with URL-encoded values. An empty string leaves the URL bare.
    */
  override def resultUploadQuery: String = {
    val params = List(
      execution.performanceGroupId.filter(_.nonEmpty).map("performanceGroupId" -> _),
      execution.stageIndex.map(index => "stageIndex" -> index.toString),
      execution.validateSessionId.filter(_.nonEmpty).map("validateSessionId" -> _)
    ).flatten
    // Non-performance runs always get an empty query, even when these fields are set.
    if (!execution.isPerformanceRun || params.isEmpty) {
      ""
    } else {
      // With performanceGroupId "g 1" and stageIndex 2, the query is
      // "?performanceGroupId=g+1&stageIndex=2". URLEncoder turns the space into "+".
      params.map { case (k, v) => s"$k=${URLEncoder.encode(v, "UTF-8")}" }.mkString("?", "&", "")
    }
  }

  /**
    * Executes one slice of a performance run: up to `concurrency` virtual users,
    * each bound to a credential from the slice's secrets pool, run either once or,
    * for a multi-second slice, in a loop until the slice window closes. The
    * per-VU results are merged into the slice result.
    */
  def runPerformanceSlice(slice: PerfSlice,
                          project: BatExecutableProject,
                          extraReporters: List[BatReporter],
                          extraContext: Option[Map[String, Object]]): Future[Option[BATTestResult]] = {
    // Resolve the spec once; every virtual user runs against it.
    val batSpec = project.resolveSpec(batCompiler)
    // Spec-declared reporters are dropped from the per-virtual-user spec.
    val suppressedReporters = batSpec.reporters
    if (suppressedReporters.nonEmpty) {
      logger.logInfo(s"*** Performance run: suppressing ${suppressedReporters.size} spec-declared reporter(s) for the virtual-user fan-out ***")
    }
    // The spec is cleared before beforeExecution and shared by every VU through Some(batSpec), so
    // no VU run sees the spec's reporters.
    batSpec.reporters = List.empty
    beforeExecution(batSpec).flatMap { _ =>
      // The credential pool arrives as JSON under `poolAlias`; the other secrets are
      // shared single-valued.
      val allSecrets = secretsProvider.secrets
      val pool = allSecrets.get(slice.poolAlias)
        .map(CredentialPool.parse)
        .getOrElse(IndexedSeq(Map.empty[String, String]))
      // The pool's JSON entry is removed so it never reaches a VU as a plain secret.
      val singles = allSecrets - slice.poolAlias

      // Register the concrete pool and single values so they get obfuscated.
      secretsProvider.loadSecrets(CredentialPool.obfuscationValues(singles, pool))

      // A concurrency of zero or less makes newFixedThreadPool throw IllegalArgumentException, so
      // the slice future fails before any virtual user starts.
      val k = math.min(slice.concurrency, maxConcurrentVirtualUsers)
      if (k < slice.concurrency)
        logger.logInfo(s"*** Capping virtual users from ${slice.concurrency} to $k (maxConcurrentVirtualUsers) ***")
      // A durationSec of 1 or less runs exactly one iteration per VU, with no deadline.
      val loopMode = slice.durationSec > 1
      if (loopMode) {
        logger.logInfo(s"*** Performance slice ${slice.sliceIndex}/${slice.fanout}: VU loop for ${slice.durationSec}s, ~1 req/s/VU ***")
      } else {
        logger.logInfo(s"*** Performance slice ${slice.sliceIndex}/${slice.fanout}: spawning $k virtual users over a ${pool.length}-credential pool ***")
      }

      // Fixed pool bounding the virtual users; kept so it can be shut down once the
      // slice is aggregated (see the `andThen` below).
      val vuPool = Executors.newFixedThreadPool(k)
      val vuEc = ExecutionContext.fromExecutorService(vuPool)

      // Orchestration pool distinct from the VU pool, on which continuations, compaction
      // and aggregation run.
      val orchPool = Executors.newCachedThreadPool(daemonThreadFactory("perf-slice-orchestration"))
      val orchEc = ExecutionContext.fromExecutorService(orchPool)

      // A looping slice is bounded by a deadline; a single-iteration slice has none,
      // so `never` never completes.
      val (sliceDeadline, cancelDeadline) =
        if (loopMode) scheduleSliceDeadline(slice.durationSec) else (Future.never, () => ())

      // Building a virtual user can throw (see perfSecretsProvider) before the `andThen` below is
      // attached, so the pools and the timer are released here in that case.
      val vuRuns: Seq[Future[Seq[Option[BATTestResult]]]] = try { (0 until k).map { localVu =>
        if (loopMode) runVirtualUserLoop(localVu, k, slice, pool, singles, project, batSpec, extraContext, vuEc, orchEc, sliceDeadline)
        else {
          // The slice offset uses slice.concurrency rather than the capped k, so each slice starts
          // at its own offset in the pool. With sliceIndex 2, concurrency 10 and localVu 3, the
          // index is 23.
          val global = slice.sliceIndex.toLong * slice.concurrency + localVu
          val credential = CredentialPool.select(pool, global)
          val vuSecrets = singles ++ credential
          val vuServiceManager = serviceManager.deriveWith(classOf[CSMSecretsProvider] -> perfSecretsProvider(vuSecrets))
          // A single iteration per virtual user, run on the VU pool.
          Future {
            project.run(logger, vuServiceManager, List.empty, extraContext, (_: BatSpec) => Future.unit, Some(batSpec))(vuEc, implicitly)
          }(vuEc).flatMap(identity)(vuEc).map(Seq(_))(vuEc)
        }
      } } catch { case e: Throwable => vuPool.shutdownNow(); orchPool.shutdownNow(); cancelDeadline(); throw e }

      // A failed VU future fails the whole sequence. The andThen below still releases the pools
      // and the timer because it matches any outcome.
      Future.sequence(vuRuns)(implicitly, orchEc).map(results => aggregatePerformanceResults(results.flatten))(orchEc)
        // The slice result goes to the pipeline's own reporters (the worker uploads what they write).
        .map { result =>
          result.foreach(project.runReporters(extraReporters, serviceManager, _, BatSpecExecutionContext(null, extraContext = extraContext)))
          result
        }(orchEc)
        // All virtual users are done: shut down both pools and release the deadline timer.
        .andThen { case _ =>
          vuPool.shutdownNow()
          orchPool.shutdownNow()
          cancelDeadline()
        }(orchEc)
    }
  }

  /**
    * Runs one virtual user's iterations back to back until the slice window closes,
    * paced at ~1 iteration/sec, and yields the compacted iteration results in order.
    * Each iteration is raced against the slice deadline, so an iteration still in
    * flight when the window closes is abandoned.
    */
  private def runVirtualUserLoop(localVu: Int,
                                 k: Int,
                                 slice: PerfSlice,
                                 pool: IndexedSeq[Map[String, String]],
                                 singles: Map[String, String],
                                 project: BatExecutableProject,
                                 batSpec: BatSpec,
                                 extraContext: Option[Map[String, Object]],
                                 vuEc: ExecutionContext,
                                 orchEc: ExecutionContext,
                                 sliceDeadline: Future[Unit]): Future[Seq[Option[BATTestResult]]] = {
    val deadlineNanos = clockNanos + slice.durationSec.toLong * 1000000000L
    val targetIterationMs = 1000L // ~1 iteration/sec/VU
    // The deadline arm, built once on the orchestration EC and shared by every iteration's race.
    val deadlineSignal: Future[Either[Unit, Option[BATTestResult]]] = sliceDeadline.map(Left[Unit, Option[BATTestResult]](_))(orchEc)
    // accum is built most-recent-first and reversed so the iterations aggregate in order.
    def loop(iteration: Int, accum: List[Option[BATTestResult]]): Future[List[Option[BATTestResult]]] =
      // Either check alone stops the loop. The local clock deadline is measured from this VU's
      // start, while sliceDeadline fires for all VUs at once.
      if (clockNanos >= deadlineNanos || sliceDeadline.isCompleted) Future.successful(accum)
      else {
        val iterationStartNanos = clockNanos
        // In loop mode each iteration advances the index by k, so one VU cycles through the pool
        // rather than reusing one credential. With sliceIndex 1, concurrency 4, k 4, localVu 2 and
        // iteration 3, the index is 4 + 2 + 12 = 18.
        val global = slice.sliceIndex.toLong * slice.concurrency + localVu + iteration.toLong * k
        val credential = CredentialPool.select(pool, global)
        val vuSecrets = singles ++ credential
        val vuServiceManager = serviceManager.deriveWith(classOf[CSMSecretsProvider] -> perfSecretsProvider(vuSecrets))
        // The iteration runs on vuEc; its continuation resumes on orchEc.
        val iterationRun = Future {
          project.run(logger, vuServiceManager, List.empty, extraContext, (_: BatSpec) => Future.unit, Some(batSpec))(vuEc, implicitly)
        }(vuEc).flatMap(identity)(orchEc)
        val runSignal: Future[Either[Unit, Option[BATTestResult]]] = iterationRun.map(Right(_))(orchEc)
        // The loser of this race is not cancelled: an abandoned iteration keeps its VU thread
        // until the slice's andThen calls shutdownNow on the pool.
        Future.firstCompletedOf(runSignal :: deadlineSignal :: Nil)(orchEc).flatMap {
          case Right(result) =>
            val compacted = compactPerfIterationResult(result)
            // Fixed-rate pacing: sleep away whatever remains of the ~1s iteration window, but
            // only while the window is still open.
            val iterationElapsedMs = (clockNanos - iterationStartNanos) / 1000000L
            // An iteration that took 300 ms sleeps 700 ms. One that took 1200 ms gives a negative
            // value and goes straight to the next iteration.
            val sleepMs = targetIterationMs - iterationElapsedMs
            val pacing =
              if (sleepMs > 0 && clockNanos < deadlineNanos && !sliceDeadline.isCompleted)
                // The sleep blocks one of the k VU threads, not an orchestration thread.
                Future(Thread.sleep(sleepMs))(vuEc)
              else Future.unit
            pacing.flatMap { _ =>
              loop(iteration + 1, compacted :: accum)
            }(orchEc)
          case Left(_) =>
            // Window elapsed with the flow mid-iteration: keep the completed results.
            Future.successful(accum)
        }(orchEc)
      }
    // The results are reversed so they come out in iteration order.
    loop(0, Nil).map(_.reverse)(orchEc)
  }

  /**
    * Monotonic clock for the slice-window deadline; overridable.
    */
  protected def clockNanos: Long = System.nanoTime()

  /**
    * Schedules a future that completes once `durationSec` has elapsed, which stops
    * every looping virtual user at the slice window. Returns the future and a cancel
    * hook that releases the timer.
    */
  protected def scheduleSliceDeadline(durationSec: Int): (Future[Unit], () => Unit) = {
    val scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory("perf-slice-deadline"))
    val promise = Promise[Unit]()
    // trySuccess completes the promise at most once. If the cancel hook runs first, the future
    // stays pending, which is harmless once the slice is aggregated.
    scheduler.schedule(new Runnable { def run(): Unit = { promise.trySuccess(()); () } }, durationSec.toLong, TimeUnit.SECONDS)
    (promise.future, () => scheduler.shutdownNow())
  }

  private def daemonThreadFactory(namePrefix: String): ThreadFactory = new ThreadFactory {
    private val counter = new AtomicLong(0)
    def newThread(r: Runnable): Thread = {
      val t = new Thread(r, s"$namePrefix-${counter.getAndIncrement()}")
      // Daemon threads keep a leftover orchestration or timer thread from holding the JVM open.
      t.setDaemon(true)
      t
    }
  }

  private def aggregatePerformanceResults(results: Seq[Option[BATTestResult]]): Option[BATTestResult] = {
    // None entries are skipped. If every entry is None, the slice result is None rather than an
    // empty aggregate.
    val present = results.flatten
    if (present.isEmpty) None
    else {
      val aggregate = new BATTestResult()
      aggregate.setName("performance-slice")
      aggregate.setResult(new util.ArrayList[BATTestResult]())
      aggregate.setPass(true)
      present.foreach { r =>
        // The slice passes only if every present result passes. Child results are concatenated,
        // and a null child list is skipped.
        aggregate.setPass(aggregate.getPass && r.getPass)
        Option(r.getResult).foreach(aggregate.getResult.addAll)
      }
      Some(aggregate)
    }
  }

  def run(): Future[Option[BATTestResult]] = {
    logger.logDebug("*** Starting Pipeline ***")
    val result = for {
      // This must come first: serviceManager stays null until initializeRunner, and both run
      // branches depend on it.
      _ <- initializeRunner()
      _ = logger.logDebug("*** Building classpath ***")
      classpath <- getClassPath
      _ = logger.logDebug("*** Building artifactId ***")
      maybeArtifactId <- getArtifactId
      _ = logger.logDebug("*** Resolving start file ***")
      maybeStartFile <- getStartFile
      _ = logger.logDebug("*** Configuring project ***")
      project <- getExecutableProject(maybeStartFile, maybeArtifactId, classpath)
      _ = logger.logDebug("*** Looking for extra reporters ***")
      extraReporters <- getExtraReporters
      _ = logger.logDebug("*** Building extra context ***")
      extraContext <- getExtraContext
      _ = logger.logDebug("*** Running tests ***")
      maybeResult <- execution.perfSlice match {
        case Some(slice) => runPerformanceSlice(slice, project, extraReporters, extraContext)
        // Only this branch passes extraReporters and the beforeExecution hook to project.run. The
        // performance path calls beforeExecution once itself and gives each VU no reporters.
        case None => project.run(logger, serviceManager, extraReporters, extraContext, beforeExecution)
      }
      // This is read only after the run future completes, so it covers errors from the whole run.
      errors = project.runnerErrors
      _ <- if (errors.isEmpty) Future.unit else {
        logger.logDebug(s"*** Reporting ${errors.size} runner-internal error(s) ***")
        notifyRunnerErrors(errors)
      }
      _ = logger.logDebug("*** Sending Results ***")
      _ <- sendResults(maybeResult)
      _ = logger.logDebug("*** Finishing Pipeline ***")
      // A failure in any earlier step skips sendResults and finalizeRunner, and run() fails with
      // that error.
      _ <- finalizeRunner()
    } yield {
      maybeResult
    }
    // A failed run is notified before the failure reaches the caller.
    result.recoverWith { case e => notifyError(e).transformWith(_ => Future.failed(e)) }
  }
}
