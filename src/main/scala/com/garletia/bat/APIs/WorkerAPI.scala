/*
 * Talks to a remote worker service: it fetches secrets, downloads and caches artifact zips in a
 * temp directory, reports execution status and uploads results. Every URL is built from
 * `workerAPIEndpoint` at call time, so `setEndpoints` must run before requests that should reach
 * other hosts. `getArtifact` reuses a cached file or calls `getArtifactNow` to download one;
 * either path marks the execution RUNNING, and any failure marks it ERROR and rethrows. Cache
 * entries idle for two hours are evicted, and `removeFile` deletes their files.
 */
package com.garletia.bat.APIs

import java.io.File
import java.net.URL
import java.util.Base64

import com.fasterxml.jackson.core.`type`.TypeReference
import com.github.benmanes.caffeine.cache.RemovalCause
import com.github.blemale.scaffeine.Scaffeine
import com.garletia.bat.dw.service.BatLoggingService
import com.garletia.bat.runner.apis.Http
import com.garletia.bat.runner.httpCommon.{HttpLink, Response}
import com.garletia.bat.runner.model.BatSecret

import scala.collection.concurrent.{Map => ConcurrentMap}
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}
import scala.collection.JavaConverters._

trait WorkerAPI {

  def logger: BatLoggingService
  var coreServicesEndpoint = "https://anypoint.garletia.com"
  var workerAPIEndpoint = "https://bat-worker.cloudhub.io"

  /**
   * Replaces both endpoints together; requests already in flight keep the URL they were built
   * with.
   */
  def setEndpoints (endpoints: Endpoints): Unit = {
    coreServicesEndpoint = endpoints.coreServicesEndpoint
    workerAPIEndpoint = endpoints.workerEndpoint
  }

  val http = new HttpLink()

  def logDebug(response: Response): Unit = {
    // Frames the multi-line response with box-drawing characters so it reads as one block in debug
    // logs.
    logger.logDebug("┌\n│" + response.toString.replaceAll("\n","\n│") + "\n└")
  }

  /**
   * Makes one GET per entry and keeps each alias as the result key; a missing orgId fails
   * `require`, and any non-200 response throws, so the whole map fails together.
   */
  def getSecrets(secretsInfo: Map[String, BatSecret], targetId: Option[String], orgId: Option[String], targetSecret: Option[String], token: Option[String] = None): Map[String, BatSecret] = {
    require(orgId.isDefined, "Error getting secrets, organizationId is required.")
    secretsInfo.map({case (alias, info) =>
      val url = workerAPIEndpoint + s"/v1/organizations/${orgId.get}/secrets/${info.getSecretId}"
      logger.logDebug(s"GET $url")
      // With a bearer token, only X-TARGET-ID is sent alongside it; without one, both target
      // headers are sent.
      val authHeaders = if(token.isDefined && token.nonEmpty) headers(targetId,None) ++ Map("Authorization" -> ("Bearer " + token.get)) else headers(targetId,targetSecret)
      val response = http.get(new URL(url), authHeaders.asJava )
      if (response.getStatus != 200) throw new Exception(s"Error getting secret for secretId: ${info.getSecretId}. Response status: ${response.getStatus}")
      val s = Http.parseResponseJson(response, new TypeReference[Secret] {})
      // The key may be base64 encoded; fall back to the raw value when it isn't
      val triedDecode = Try(Base64.getDecoder.decode(s.key))
      // Only the secret id and key are filled; the other fields are empty strings. A key that
      // parses as base64 is decoded with the platform charset; one that fails decoding, such as
      // "a!b", is kept raw.
      alias -> new BatSecret("","","","", info.getSecretId(), "", triedDecode
                    .map{ suc => new String(suc)}
                    .getOrElse(s.key))
    })
  }

  /**
   * Entries expire two hours after their last access, and eviction calls `removeFile`; the map
   * view lets callers use concurrent-map operations.
   */
  val artifactsCache: ConcurrentMap[String, File] =Scaffeine()
    .recordStats()
    .expireAfterAccess(2 hour)
    .removalListener(removeFile)
    .build[String, File]().asMap()

  /**
   * Never throws: a false result from `delete` (for example, when the file is already gone) is
   * only warned about, and exceptions are logged.
   */
  def removeFile(key:String, value: File, removalCause: RemovalCause): Unit = {
    logger.logInfo(s"Deleting file ${value.getAbsolutePath} of artifact $key. Cause: ${removalCause.toString}")
    Try{
      value.delete()
    }match {
      case Success(true) => logger.logDebug(s"Temp file ${value.getAbsolutePath} of artifact $key successfully deleted")
      case Success(false) => logger.logWarn(s"Couldn't delete file ${value.getAbsolutePath} of artifact $key" )
      case Failure(exception) =>
        logger.logError(s"There was an error deleting file ${value.getAbsolutePath} of artifact $key")
        logger.logError(exception)
    }
  }

  /**
   * By default this uses the trait's cache, but `getArtifactNow` always stores into the trait's
   * own cache, not a map passed here.
   */
  def getArtifact(organizationId: String,
                  artifactId: String,
                  executionId:String,
                  testId:String,
                  token: String,
                  targetId: Option[String],
                  targetSecret: Option[String],
                  artifactsCache: ConcurrentMap[String, File] = artifactsCache): File = {

    // Falls back to user.dir only if reading java.io.tmpdir throws, and to an empty path if that
    // also throws.
    val tempDir= new File(Try{
      System.getProperty("java.io.tmpdir")
    } .toOption
      .orElse(Try{
        System.getProperty("user.dir")
      }.toOption)
      .getOrElse(""))
    logger.logInfo("Looking for artifact" )
    // The name depends only on artifactId, so artifact "abc" becomes bat-executable-abc.zip for
    // every execution and test.
    val localFile = new File(tempDir,s"bat-executable-$artifactId.zip")
    localFile.deleteOnExit()
    try {
      // A hit needs both the key and the file still on disk; a deleted file forces a fresh
      // download.
      if(artifactsCache.exists(t => t._1 == artifactId &&  t._2.exists())){
        logger.logInfo("Artifact exists locally")
        setStatus(organizationId = organizationId, executionId = executionId, testId = testId, token = token, status = "RUNNING", targetId = targetId, targetSecret = targetSecret)
        artifactsCache.get(artifactId).toSeq.head

      } else{
        logger.logInfo("Artifact doesn't exists locally. Downloading..." )
        getArtifactNow(localFile, organizationId, artifactId, executionId, testId, token, targetId, targetSecret)
      }
    }catch {
      // This also catches the `require` failure on an empty download, so the execution is marked
      // ERROR before rethrowing.
      case e: Exception =>
        logger.logError(e)
        setStatus(organizationId = organizationId, executionId = executionId, testId = testId, token = token, status = "ERROR", targetId = targetId, targetSecret = targetSecret)
        throw e
    }
  }

  def getArtifactNow(localFile: File,
                     organizationId: String,
                     artifactId: String,
                     executionId: String,
                     testId: String,
                     token: String,
                     targetId: Option[String],
                     targetSecret: Option[String]): File = {
    val url = workerAPIEndpoint + s"/v1/organizations/$organizationId/tests/$testId/executions/$executionId/artifacts/$artifactId"

    // create file
    logger.logInfo("Starting artifact download.")
    // Target headers are sent only when both id and secret are present; otherwise only the token
    // is used.
    if(targetId.isDefined && targetSecret.isDefined)
      http.downloadWithHeaders(new URL(url), localFile, token, headers(targetId, targetSecret).asJava)
    else
      http.download(new URL(url), localFile, token)

    // A missing file also has length zero, so a failed write ends here with an
    // IllegalArgumentException.
    require(localFile.length() > 0, "Downloaded artifact must have content")
    logger.logInfo("Artifact successfully downloaded")
    setStatus(organizationId = organizationId, executionId = executionId, testId = testId, token = token, status = "RUNNING", targetId = targetId, targetSecret = targetSecret)

    if(localFile.length()>0){
      logger.logDebug("Adding artifact path to cache")
      // If another thread cached this artifact first, its entry is kept; both point to the same
      // path anyway.
      artifactsCache.putIfAbsent(artifactId, localFile)
    }
    localFile
  }

  /**
   * Sends "result", plus "analytics" when present; returns true only for 200 or 201, logging the
   * response afterwards.
   */
  def uploadResult(organizationId: String, executionId:String, testId:String, result: Array[Byte], analytics: Option[Array[Byte]], token: String,  targetId: Option[String], targetSecret: Option[String]):Boolean = {
    val res = {
      var map = Map("result" -> result)
      if(analytics.isDefined){
        map += ("analytics" -> analytics.get)
      }
      val url = workerAPIEndpoint + s"/v1/organizations/$organizationId/tests/$testId/executions/$executionId/result"
      logger.logInfo("Will upload results")
      http.upload(new URL(url), map.asJava , token, headers(targetId, targetSecret).asJava)
    }
    val success = isSuccess(res)
    logDebug(res)
    success
  }

  def setStatus(organizationId: String, executionId:String, testId:String, token:String, status:String,targetId: Option[String], targetSecret: Option[String]): Boolean = {
    val valueToSend = Map("status" -> status)
    val res = {
      val url = workerAPIEndpoint + s"/v1/organizations/$organizationId/tests/$testId/executions/$executionId"
      logger.logDebug(s"Updating execution status to $status")
      // Sends the JSON body {"status": status}; a failed update is returned as false rather than
      // thrown here.
      Http.putJson(url, valueToSend, token, headers(targetId, targetSecret))
    }
    val success = isSuccess(res)
    logDebug(res)
    success
  }

  /**
   * Any other status, including 204, counts as failure.
   */
  private def isSuccess(res: Response) = {
    res.getStatus == 200 || res.getStatus == 201
  }

  /**
   * Only defined values become headers, so two Nones give an empty map.
   */
  private def headers(targetId: Option[String], targetSecret: Option[String]) = {
    Seq(
      targetId.map("X-TARGET-ID" -> _ ),
      targetSecret.map("X-TARGET-SECRET" -> _)
    ).flatten.toMap
  }
}
/**
 * `type` is backquoted because it is a Scala keyword; it matches the JSON field name.
 */
case class Secret(`type`: String, key: String)

object WorkerAPI extends WorkerAPI {
  /**
   * Declared as a var, so the logger can be reassigned at runtime.
   */
  var logger: BatLoggingService = com.garletia.bat.runner.BATLoggingService
}
