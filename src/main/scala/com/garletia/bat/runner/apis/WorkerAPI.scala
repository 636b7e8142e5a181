package com.garletia.bat.runner.apis

import java.io.File
import java.net.URL
import java.nio.file.{AtomicMoveNotSupportedException, Files, StandardCopyOption}
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import com.fasterxml.jackson.core.`type`.TypeReference
import com.github.benmanes.caffeine.cache.RemovalCause
import com.github.blemale.scaffeine.Scaffeine
import com.garletia.bat.dw.service.BatLoggingService
import com.garletia.bat.runner.apis.Http.parseResponseJson
import com.garletia.bat.runner.httpCommon.{HttpLink, Response}
import com.garletia.bat.runner.model.{BatSecret, RunnerError}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

trait WorkerAPI {

  var coreServicesEndpoint = "https://anypoint.garletia.com"
  var workerAPIEndpoint = "https://bat-worker.cloudhub.io"
  val http = new HttpLink

  def logger: BatLoggingService

  def setEndpoints(endpoints: Endpoints): Unit = {
    coreServicesEndpoint = endpoints.coreServicesEndpoint
    workerAPIEndpoint = endpoints.workerEndpoint
    // Timeouts are applied only here, so an overridden blockingCallTimeoutMillis has no effect
    // until endpoints are set.
    applyBlockingCallTimeouts()
  }

  /** Maximum time (ms) a single synchronous HTTP call to the worker is allowed
    * to block.
    *
    * Returning `Some(ms)` applies this single budget to the timeouts of the
    * shared HTTP client whenever the endpoints are set. When `None`, the
    * client's defaults are left untouched.
    */
  def blockingCallTimeoutMillis: Option[Long] = None

  private def applyBlockingCallTimeouts(): Unit =
    blockingCallTimeoutMillis.foreach { budgetMs =>
      // The budget is clamped into [1, Int.MaxValue] before toInt, so a zero or negative value
      // becomes 1 and a huge Long cannot wrap around. The first argument is capped at 10000 and
      // the third at 60000, while the second gets the whole budget. For example, 30000 gives
      // (10000, 30000, 30000) and 5000 gives (5000, 5000, 5000).
      val budget = math.max(1, math.min(budgetMs, Int.MaxValue)).toInt
      http.setTimeoutsMillis(
        math.min(HttpLink.DEFAULT_CONNECT_TIMEOUT_MS, budget),
        budget,
        math.min(HttpLink.DEFAULT_CONNECTION_REQUEST_TIMEOUT_MS, budget)
      )
    }

  def logDebug(response: Response): Unit =
    // Every line of the response is prefixed with │, so a multi-line body stays visibly grouped in
    // the log.
    logger.logInfo("┌\n│" + response.toString.replaceAll("\n", "\n│") + "\n└")

  def resultUploadQuery: String = ""

  def getSecrets(secretsInfo: Map[String, BatSecret],
                 targetId: Option[String],
                 orgId: Option[String],
                 targetSecret: Option[String],
                 token: Option[String] = None): Map[String, BatSecret] = {
    require(orgId.isDefined, "Error getting secrets, organizationId is required.")
    secretsInfo.map {
      case (alias, info) => {
        val url = workerAPIEndpoint + s"/v1/organizations/${orgId.get}/secrets/" + info.getSecretId
        logger.logDebug(s"GET ${url}")
        // The Bearer header is added only when a token is given. Its key never clashes with the
        // target headers.
        val finalHeaders: Map[String, String] = if(token.isDefined && token.nonEmpty) {
          (headers(targetId, targetSecret).toSeq ++ Map("Authorization" -> s"Bearer ${token.get}").toSeq).toMap
        }
        else {
          headers(targetId, targetSecret)
        }
        val response = http.get(new URL(url), finalHeaders.asJava)
        // Any non-200 status aborts the whole map, so no secrets are returned if one lookup fails.
        if (response.getStatus != 200)
          throw new Exception(s"Error getting secret for secretId: ${info.getSecretId}. Response status: ${response.getStatus}")
        val s: Secret = parseResponseJson[Secret](response, new TypeReference[Secret] {})
        // A key that is not valid Base64 is kept as the raw string. Decoded bytes are turned into
        // text with the platform default charset.
        val triedDecode = Try(Base64.getDecoder.decode(s.key))

        // Only the secret id and the value are filled in. All other fields are empty strings.
        alias -> new BatSecret(
          "",
          "",
          "",
          "",
          info.getSecretId,
          "",
          triedDecode.map(new String(_)).getOrElse(s.key)
        )
      }
    }
  }

  /**
   * Entries expire two hours after their last access. Any removal runs removeFile, which deletes
   * the artifact file from disk.
   */
  val artifactsCache: scala.collection.concurrent.Map[String, File] = Scaffeine()
    .recordStats()
    .expireAfterAccess(2 hour)
    .removalListener((key: String, value: File, removalCause: RemovalCause) => removeFile(key, value, removalCause))
    .build[String, File]()
    .asMap()

  /**
   * Delete failures are logged and never thrown back into the cache.
   */
  def removeFile(key: String, value: File, removalCause: RemovalCause): Unit = {
    logger.logInfo(s"Deleting file ${value.getAbsolutePath} of artifact $key. Cause: $removalCause")
    Try(value.delete()) match {
      case Success(true) =>
        logger.logDebug(s"Temp file ${value.getAbsolutePath} of artifact $key successfully deleted")
      case Success(false) =>
        logger.logWarn(s"Couldn't delete file ${value.getAbsolutePath} of artifact $key")
      case Failure(exception) =>
        logger.logError(s"There was an error deleting file ${value.getAbsolutePath} of artifact $key")
        logger.logError(exception)
    }
  }
  def getArtifact(
      organizationId: String,
      artifactId: String,
      executionId: String,
      testId: String,
      token: String,
      targetId: Option[String],
      targetSecret: Option[String],
      artifactsCache: scala.collection.concurrent.Map[String, File] = artifactsCache
  ): File = {
    val tempDir: File = new File(
      Try(System.getProperty("java.io.tmpdir")).toOption
        .orElse(
          Try(System.getProperty("user.dir")).toOption
        )
        .getOrElse("")
    )
    logger.logInfo("Looking for artifact")
    // The name depends only on artifactId, so every execution of the same artifact shares this
    // path.
    val localFile = new File(tempDir, s"bat-executable-$artifactId.zip")
    // The file is shared by all executions of the same artifact in this
    // process, so it is only removed when the JVM exits.
    localFile.deleteOnExit()

    try {
      // getArtifactNow downloads under a per-artifact lock and publishes the
      // file atomically, so concurrent executions of the same artifact
      // download it once and never read a partially written file.
      if (!artifactsCache.exists(entry => entry._1 == artifactId && entry._2.exists())) {
        logger.logInfo("Artifact doesn't exists locally. Downloading...")
        getArtifactNow(
          localFile,
          organizationId,
          artifactId,
          executionId,
          testId,
          token,
          targetId,
          targetSecret
        )
      }
      else {
        logger.logInfo("Artifact exists locally")
        setStatus(organizationId,
          executionId,
          testId,
          token,
          "RUNNING",
          targetId = targetId,
          targetSecret = targetSecret)

        // Throws NoSuchElementException if the entry has gone since the check above. The catch
        // below then reports ERROR and rethrows.
        artifactsCache.get(artifactId).toList.head
      }
    }
    catch {
      // Any Exception marks the execution as ERROR before it is rethrown to the caller.
      case e: Exception =>
        logger.logError(e)
        setStatus(organizationId,
          executionId,
          testId,
          token,
          "ERROR",
          targetId = targetId,
          targetSecret = targetSecret)
        throw e
    }
  }

  def getArtifactNow(
      localFile: File,
      organizationId: String,
      artifactId: String,
      executionId: String,
      testId: String,
      token: String,
      targetId: Option[String],
      targetSecret: Option[String]
  ): File = {
    // Download under a single per-artifact lock so concurrent executions of the
    // same artifact do not download it more than once and never read a file
    // that is still being written.
    WorkerAPI
      .artifactDownloadLock(artifactId)
      .synchronized {
        // A concurrent execution for this artifact already published the file.
        if (!(localFile.exists() && localFile.length() > 0)) {
          val url = workerAPIEndpoint + s"/v2/organizations/$organizationId/tests/$testId/executions/$executionId/artifacts/$artifactId"
          logger.logInfo("Starting artifact download.")
          // Download to a unique temp file in the SAME directory (same filesystem,
          // so the publish below can be an atomic rename). createTempFile
          // guarantees no two downloads ever collide on the same byte stream.
          val downloadTarget = File.createTempFile(s"bat-executable-$artifactId-", ".zip.tmp", localFile.getParentFile)
          downloadTarget.deleteOnExit()
          try {
            http.downloadWithHeaders(
              new URL(url),
              downloadTarget,
              token,
              headers(targetId, targetSecret).asJava
            )
            require(downloadTarget.length() > 0, "Downloaded artifact must have content")
            // Atomically publish the complete file. Anything observing `localFile`
            // now sees a whole artifact, never a partial download.
            publishAtomically(downloadTarget, localFile)
          } finally if (downloadTarget.exists()) { val _ = Try(downloadTarget.delete()) }
          logger.logInfo("Artifact successfully downloaded")
        }
        // Also covers the path where another execution had already published the file while this
        // one waited for the lock.
        require(localFile.length() > 0, "Downloaded artifact must have content")
        logger.logDebug("Adding artifact path to cache")
        // The cache is updated inside the lock, so it only ever points at a fully published file.
        // An entry already there is kept: replacing it would run removeFile on this same path.
        artifactsCache.putIfAbsent(artifactId, localFile)
      }
    // This runs outside the lock, and it runs whether this call downloaded the file or found it
    // already present.
    setStatus(organizationId,
      executionId,
      testId,
      token,
      "RUNNING",
      targetId = targetId,
      targetSecret = targetSecret)
    localFile
  }

  // Moves `source` to `target`, preferring an atomic rename so the target is
  // either fully old or fully new content. Falls back to a non-atomic
  // REPLACE_EXISTING move only if the filesystem cannot do an atomic one (the
  // temp file always lives in the target's directory, so this is unexpected).
  // REPLACE_EXISTING never throws when the target already exists.
  private def publishAtomically(source: File, target: File): Unit =
    try
      Files.move(
        source.toPath,
        target.toPath,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      )
    catch {
      case _: AtomicMoveNotSupportedException =>
        Files.move(source.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING)
    }

  def uploadResult(
      organizationId: String,
      executionId: String,
      testId: String,
      result: Array[Byte],
      analytics: Option[Array[Byte]],
      token: String,
      targetId: Option[String],
      targetSecret: Option[String]
  ): Boolean = {
    var map = Map(
      "result" -> result
    )
    // The analytics part is sent only when present. The result part is always sent.
    if (analytics.isDefined) {
      map = map + ("analytics" -> analytics.get)
    }

    // resultUploadQuery is empty by default and is appended verbatim after /result.
    val url = workerAPIEndpoint + s"/v2/organizations/$organizationId/tests/$testId/executions/$executionId/result${resultUploadQuery}"
    logger.logInfo("Will upload results")
    val res = http.upload(
      new URL(url),
      map.asJava,
      token,
      headers(targetId, targetSecret).asJava
    )
    val success = isSuccess(res)
    logDebug(res)
    success
  }

  def setStatus(organizationId: String,
                executionId: String,
                testId: String,
                token: String,
                status: String,
                targetId: Option[String],
                targetSecret: Option[String]
               ): Boolean = {
    val valueToSend =
      Map(
        "status" -> status
      )

    val url = workerAPIEndpoint + s"/v1/organizations/$organizationId/tests/$testId/executions/$executionId"
    logger.logInfo(s"Updating execution status to $status")
    val res = http.putJson(
      new URL(url),
      Http.writeAsString(valueToSend),
      token,
      headers(targetId, targetSecret).asJava
    )
    val success = isSuccess(res)
    logDebug(res)
    success
  }

  /** Posts a runner-internal error of the execution to the worker API.
    *
    * @param perfQuery query string appended to the errors URL.
    */
  def reportError(
      organizationId: String,
      executionId: String,
      testId: String,
      token: String,
      error: RunnerError,
      perfQuery: String,
      targetId: Option[String],
      targetSecret: Option[String]
  ): Boolean = {
    val url =
      workerAPIEndpoint +
        s"/v1/organizations/$organizationId/tests/$testId/executions/$executionId/errors" +
        perfQuery
    val body = Map(
      "errorType" -> error.errorType,
      "errorMessage" -> error.errorMessage.getOrElse(""),
      "stackTrace" -> error.stackTrace
    )
    logger.logInfo(s"Reporting runner-internal error ${error.errorType}")
    val res = http.postJson(
      new URL(url),
      Http.writeAsString(body),
      token,
      headers(targetId, targetSecret).asJava
    )
    val success = isSuccess(res)
    logDebug(res)
    success
  }

  /**
   * Only 200 and 201 count as success. Any other status, including other 2xx codes, returns false.
   */
  private def isSuccess(res: Response) = (res.getStatus == 200 || res.getStatus == 201)

  /**
   * Each header is sent only when its value is present. When both are None, no target headers are
   * sent.
   */
  private def headers(targetId: Option[String], targetSecret: Option[String]): Map[String, String] = {
    List(
      targetId.map(x => "X-TARGET-ID" -> x),
      targetSecret.map(x => "X-TARGET-SECRET" -> x)
    ).flatten.toMap
  }
}

object WorkerAPI {
  // One shared lock object per artifactId.
  private val artifactLocks = new ConcurrentHashMap[String, AnyRef]()
  def artifactDownloadLock(artifactId: String): AnyRef =
    // computeIfAbsent is atomic, so all callers get the same lock object for an id. Entries are
    // never removed, so the map grows by one object per distinct artifactId.
    artifactLocks.computeIfAbsent(artifactId, (_: String) => new Object)
}

case class Secret(`type`: String,
                  key: String)
