package com.garletia.bat.worker

import java.util.concurrent.{ArrayBlockingQueue, ThreadFactory, ThreadPoolExecutor, TimeUnit}
import java.util.concurrent.atomic.AtomicLong

import scala.concurrent.ExecutionContext
import scala.util.Try

/**
 * Dedicated ExecutionContext for execution work, backed by a bounded, daemon ThreadPoolExecutor.
 *
 * Pool size and queue capacity can be overridden through the system properties
 * "worker.execution.concurrency" and "worker.execution.queueCapacity".
 */
object WorkerExecutionContext {

  /**
   * Default number of concurrent execution "drivers" executing on the worker.
   */
  val DefaultConcurrency: Int = 128

  /**
   * Default queue depth. Requests will be queued up to this depth.
   */
  val DefaultQueueCapacity: Int = DefaultConcurrency * 4

  // Unparsable or non-positive values fall back to the default.
  private[worker] def resolveIntProperty(raw: Option[String], default: Int): Int =
    // Input is trimmed, so " 64 " gives 64, while "0", "-3" or "2147483648" (too large for Int)
    // give the default.
    raw.flatMap(value => Try(value.trim.toInt).toOption).filter(_ > 0).getOrElse(default)

  val concurrency: Int =
    resolveIntProperty(Option(System.getProperty("worker.execution.concurrency")), DefaultConcurrency)

  /**
   * The defaults allow 128 threads and 512 queued tasks before callers start running tasks
   * themselves.
   */
  val queueCapacity: Int =
    resolveIntProperty(Option(System.getProperty("worker.execution.queueCapacity")), DefaultQueueCapacity)

  private val threadFactory: ThreadFactory = new ThreadFactory {
    private val counter = new AtomicLong(0)

    override def newThread(runnable: Runnable): Thread = {
      val thread = new Thread(runnable, s"bat-worker-exec-${counter.incrementAndGet()}")
      // Daemon threads do not keep the JVM alive, so queued or running tasks can be lost at exit.
      thread.setDaemon(true)
      thread
    }
  }

  // When the queue is full, the submitting thread runs the task itself.
  private[worker] def newExecutor(poolSize: Int, queueCapacity: Int, factory: ThreadFactory): ThreadPoolExecutor =
    // Core and maximum sizes are equal, so the pool never grows past poolSize and the zero
    // keep-alive never applies.
    new ThreadPoolExecutor(
      poolSize,
      poolSize,
      0L,
      TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue[Runnable](queueCapacity),
      factory,
      new ThreadPoolExecutor.CallerRunsPolicy
    )

  private val executor: ThreadPoolExecutor = newExecutor(concurrency, queueCapacity, threadFactory)

  implicit val workerExecutionContext: ExecutionContext = ExecutionContext.fromExecutorService(executor)

  /** Pool statistics. */
  def queueDepth: Int   = executor.getQueue.size()
  def activeCount: Int  = executor.getActiveCount
  def maxPoolSize: Int  = executor.getMaximumPoolSize
}
