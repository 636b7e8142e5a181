package com.garletia.bat.worker

import com.garletia.bat.runner.model.BatSecret

import java.util.concurrent.{Executors, ThreadFactory, TimeUnit}
import scala.util.{Failure, Success, Try}

/**
  * In-memory cache for resolved secrets used by worker-initiated test suite runs.
  *
  * Repeated test suites for the same (target, orgId, config) reuse already-resolved secrets
  * for a short TTL window. Entries are immutable; callers never see a half-resolved value.
  *
  * Behavior notes:
  *   - Keys are derived from the request data (`targetId`, `orgId`, `config`) plus the sorted
  *     names and `secretId`s of the requested secrets.
  *   - Successful resolutions are cached for the TTL. Failed resolutions are cached for the
  *     shorter negative TTL, during which the same failure is rethrown to callers.
  *   - A lock per cache key ensures that concurrent callers for the same key collapse into one
  *     resolution; the rest reuse the populated entry. Distinct keys never contend.
  *   - A background sweeper periodically evicts expired entries and their key locks. The sweeper
  *     is a single daemon thread per JVM; setting TTL to 0 disables both caching and sweeper.
  *
  * Configuration:
  *   - `worker.secrets.cache.ttlSeconds` sets the TTL for successful resolutions. Default is
  *     60 seconds. Set to 0 or less to disable the cache entirely.
  *   - `worker.secrets.cache.negativeTtlMillis` sets how long a failed resolution is reused.
  *     Default is 1 second; it is capped at the TTL.
  *   - `worker.secrets.cache.sweepIntervalMillis` controls how often the background sweeper scans
  *     for expired entries. Default is the default TTL (60 seconds).
  */
object WorkerSecretsCache {

  val DefaultTtlSeconds: Int = 60
  val DefaultNegativeTtlMillis: Long = 1000L

  /**
   * An unparseable value falls back to 60; zero or a negative value disables the cache.
   */
  private val ttlSeconds: Int =
    Option(System.getProperty("worker.secrets.cache.ttlSeconds"))
      .flatMap(value => Try(value.trim.toInt).toOption)
      .getOrElse(DefaultTtlSeconds)

  private val enabled: Boolean = ttlSeconds > 0
  /**
   * Widening to Long before multiplying keeps large second counts from overflowing Int.
   */
  private val ttlMillis: Long = ttlSeconds.toLong * 1000L
  /**
   * The override is capped at the TTL. With ttlSeconds=1 and a property of 5000, the negative TTL
   * becomes 1000 ms.
   */
  private val negativeTtlMillis: Long =
    math.min(
      Option(System.getProperty("worker.secrets.cache.negativeTtlMillis"))
        .flatMap(value => Try(value.trim.toLong).toOption)
        .filter(_ > 0)
        .getOrElse(DefaultNegativeTtlMillis),
      ttlMillis
    )

  // Sweep at the cadence of the default TTL unless overridden by the property below.
  val DefaultSweepIntervalMillis: Long = DefaultTtlSeconds * 1000L
  /**
   * An unparseable or non-positive value falls back to the default interval.
   */
  private val sweepIntervalMillis: Long =
    Option(System.getProperty("worker.secrets.cache.sweepIntervalMillis"))
      .flatMap(value => Try(value.trim.toLong).toOption)
      .filter(_ > 0)
      .getOrElse(DefaultSweepIntervalMillis)

  final private case class Entry(result: Try[Map[String, BatSecret]], expiresAtMillis: Long)

  private val cache = new java.util.concurrent.ConcurrentHashMap[String, Entry]()
  private val keyLocks = new java.util.concurrent.ConcurrentHashMap[String, AnyRef]()

  private def lockFor(key: String): AnyRef = keyLocks.computeIfAbsent(key, _ => new Object)

  // Removes entries whose TTL has elapsed, together with their key locks, and returns how many
  // entries were removed.
  private[worker] def sweepExpired(): Int = {
    val now = System.currentTimeMillis()
    var removed = 0
    val iterator = cache.entrySet().iterator()
    while (iterator.hasNext) {
      val mapEntry = iterator.next()
      val entry = mapEntry.getValue
      if (entry != null && entry.expiresAtMillis <= now) {
        // Conditional remove: if another thread replaced the expired entry after it was read, the
        // new entry and its lock stay.
        if (cache.remove(mapEntry.getKey, entry)) {
          keyLocks.remove(mapEntry.getKey)
          removed += 1
        }
      }
    }
    removed
  }

  private val sweeper: Option[java.util.concurrent.ScheduledExecutorService] =
    if (enabled) {
      val factory: ThreadFactory = new ThreadFactory {
        override def newThread(runnable: Runnable): Thread = {
          val thread = new Thread(runnable, "worker-secrets-cache-sweeper")
          // Daemon thread, so the sweeper never keeps the JVM alive on shutdown.
          thread.setDaemon(true)
          thread
        }
      }
      val executor = Executors.newSingleThreadScheduledExecutor(factory)
      executor.scheduleWithFixedDelay(
        new Runnable {
          // Exceptions are swallowed because a scheduled task that throws gets no further runs,
          // which would stop the sweeper for good.
          override def run(): Unit = Try(sweepExpired())
        },
        sweepIntervalMillis,
        sweepIntervalMillis,
        TimeUnit.MILLISECONDS
      )
      Some(executor)
    } else None

  /** Build the cache key from the request data.
    *
    * The key is composed of the target id, the organization id, the config name (or "default"),
    * plus the sorted list of `name=secretId` pairs present in `secretsInfo`. The secret values
    * are not part of the key.
    */
  private[worker] def keyFor(
    targetId: Option[String],
    orgId: Option[String],
    config: Option[String],
    secretsInfo: Map[String, BatSecret]
  ): String = {
    // Pairs are sorted so map order doesn't change the key. Target "t1", no org, no config and
    // names "y","x" with ids "b","a" give "t1||default|x=a,y=b".
    val secretIds = secretsInfo.toSeq.map { case (name, secret) => s"$name=${secret.getSecretId}" }.sorted.mkString(",")
    s"${targetId.getOrElse("")}|${orgId.getOrElse("")}|${config.getOrElse("default")}|$secretIds"
  }

  /** Resolve secrets via the cache.
    *
    * @param targetId   target id
    * @param orgId      organization id
    * @param config     environment/config name
    * @param secretsInfo the secrets to resolve, keyed by name
    * @param resolve    a thunk returning a fully resolved secrets map
    * @return the cached secrets map, or a freshly-resolved one if no fresh cache entry exists.
    */
  def getOrResolve(
    targetId: Option[String],
    orgId: Option[String],
    config: Option[String],
    secretsInfo: Map[String, BatSecret]
  )(resolve: => Map[String, BatSecret]): Map[String, BatSecret] = {
    // Empty input yields an empty map without resolving; a disabled cache always resolves.
    if (secretsInfo.isEmpty) Map.empty
    else if (!enabled) resolve
    else {
      val key = keyFor(targetId, orgId, config, secretsInfo)

      // Optimistic lock-free read.
      val fresh = lookup(key)
      // Try.get rethrows the cached exception, so within the negative TTL every caller sees the
      // same failure without resolving again.
      if (fresh != null) fresh.result.get
      else {
        // Only one caller per key runs the resolution.
        lockFor(key).synchronized {
          // Re-check after acquiring the lock; another caller may have populated the entry.
          val recheck = lookup(key)
          if (recheck != null) recheck.result.get
          else {
            // Only non-fatal exceptions are captured; a fatal error escapes the lock without
            // caching anything, so the next caller resolves again.
            val outcome = Try(resolve)
            val ttl = outcome match {
              case Success(_) => ttlMillis
              case Failure(_) => negativeTtlMillis
            }
            // A failure is kept for negativeTtlMillis, which is never longer than the success TTL.
            cache.put(key, Entry(outcome, System.currentTimeMillis() + ttl))
            // Caching happens before this rethrow, so the failing caller and later callers within
            // the window get the same exception.
            outcome.get
          }
        }
      }
    }
  }

  /** Lookup helper that removes the cache entry (and its lock) when it is found but expired.
    *
    * Returns null both for cache misses and for expired entries.
    */
  private def lookup(key: String): Entry = {
    val existing = cache.get(key)
    if (existing == null) null
    else if (existing.expiresAtMillis > System.currentTimeMillis()) existing
    else {
      // The conditional remove guards against removing an entry that was freshly populated
      // concurrently between our get and our remove.
      if (cache.remove(key, existing)) keyLocks.remove(key)
      null
    }
  }

  /** Remove all cache entries. Exposed for tests. */
  private[worker] def invalidateAll(): Unit = {
    // The two maps are cleared one after the other, not atomically.
    cache.clear()
    keyLocks.clear()
  }

  /** Number of entries currently held by the cache. Exposed for tests. */
  private[worker] def cacheSize: Int = cache.size()

  /** Number of distinct keys currently held in the lock map. Exposed for tests. */
  private[worker] def lockCount: Int = keyLocks.size()

  /** Insert a pre-built entry. Exposed for tests. */
  private[worker] def seedForTest(key: String, value: Map[String, BatSecret], expiresAtMillis: Long): Unit = {
    cache.put(key, Entry(Success(value), expiresAtMillis))
    // A lock is created as well, so lockCount matches what a real resolution leaves behind.
    lockFor(key)
    ()
  }

  /** Look up an entry directly. Exposed for tests. */
  private[worker] def lookupForTest(key: String): Option[Map[String, BatSecret]] =
    // Failed entries read back as None, the same as a miss.
    Option(lookup(key)).flatMap(_.result.toOption)
}
