/*
 * Wraps the HTTP API behind the command-line tool: login and logout, environments, secret grants,
 * locations, schedules, executions, suites, asset upload and usage metrics. Most methods get the
 * token from the credentials profile, build a URL from the mutable host, call Http, log the
 * request and response at debug level and check the status. Failed statuses usually go to
 * handleError, which always throws. login must already have stored a token in the profile, because
 * most calls read it with profile.token.get. The login helpers change the profile they are given
 * and save it with updateProfile.
 */
package com.garletia.bat

import java.net.URL
import java.nio.file.Files
import java.util.UUID

import com.fasterxml.jackson.core.`type`.TypeReference
import com.garletia.bat.APIs.{Http, WorkerAPI}
import com.garletia.bat.commands.{BatPackageCommands, BatWorkerCommands}
import com.garletia.bat.dw.service.BatLoggingService
import com.garletia.bat.exceptions.MissingCredentialsException
import com.garletia.bat.lambda.Response
import com.garletia.bat.runner.BatSecret
import com.garletia.bat.types._

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Implements the logger that BatWorkerCommands requires by returning CLILogger. The implicit
 * global execution context imported below runs the Future that sendToAmplitude creates.
 */
object CliXapi extends BatWorkerCommands {
  import scala.collection.JavaConverters._

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * These three classes are the error body shapes that handleError tries in turn: ErrorMessage
   * nests a Message under text, Message holds only text, and NodeError carries a list of Messages.
   */
  case class Message(message:String)
  case class NodeError(stack:String, errors:Array[Message])
  case class ErrorMessage(original:String, text:Message)

  /**
   * Base URL for almost every endpoint; the grants POST in grant uses WorkerAPI.workerAPIEndpoint
   * instead. Each method concatenates the URL at call time, so reassigning this var affects the
   * next request.
   */
  var host = "https://anypoint.garletia.com/apitesting/cli/api"

  /**
   * Makes three calls in order: list the environment's secret groups, list the shared secrets of
   * the group whose name matches, then POST grants for the requested secrets to the worker
   * endpoint. secretNames maps an alias to a secret name, and the result maps each alias to a
   * BatSecret whose only non-empty field is the grant id. forceUpdate is passed through as a query
   * parameter.
   */
  def grant(cfg:CLIArguments, secretGroupName:String, secretNames:Map[String, String], forceUpdate:Boolean = false): Map[String, BatSecret] = {
    val profile = cfg.ensureCredentialsProfile

    // A missing environment fails with IllegalArgumentException. A missing organization id or
    // token fails with NoSuchElementException from .get below.
    require(profile.environment.isDefined, "Environment is missing for profile: " + profile.name)

    val environmentId = profile.environment.get
    val organizationId = profile.organizationId.get
    val token = profile.token.get.token
    val groupsUrl = host+"/v1/organizations/" + organizationId + "/environments/" + environmentId + "/secretGroups"
    logger.logDebug("GET "+groupsUrl)
    val groupsResponse = Http.get(groupsUrl, token)
    logger.logDebug(groupsResponse.toString)

    // Only 200 counts as success here, and the error body is not parsed, unlike the handleError
    // paths.
    if(groupsResponse.getStatus != 200)
      throw new Exception("Error getting secret groups for environment: " + environmentId)

    val groups = Http.parseResponseJson(groupsResponse, new TypeReference[Seq[SecretGroup]]() {})
    // Names must match exactly; if several groups share the name, the first one in the response is
    // used.
    val group  = groups.find(_.secretGroupName == secretGroupName)

    require(group.isDefined, "Cannot find any secret group for name: " + secretGroupName)

    val secretsUrl = host+"/v1/organizations/" + organizationId + "/environments/" + environmentId + "/secretGroups/" + group.get.secretGroupId + "/sharedSecrets"
    logger.logDebug("GET "+secretsUrl)
    val secretsResponse = Http.get(secretsUrl, token)
    logger.logDebug(secretsResponse.toString)

    if(secretsResponse.getStatus != 200)
      throw new Exception("Error getting secrets for group: " + secretGroupName)

    val secrets = Http.parseResponseJson(secretsResponse, new TypeReference[Seq[Secret]]() {})

    // Matches on the map's values (the secret names), not its keys (the aliases).
    val filteredSecrets = secrets.filter({ x => secretNames.values.exists(_ == x.secretName) })
    // The matched count must equal the number of aliases. Example:
    // Map("db"->"dbPass","api"->"apiKey") with only dbPass on the server gives 1 against 2, and
    // the message lists " -apiKey". Two aliases naming the same secret also fail the count,
    // because the secret is matched only once.
    require( filteredSecrets.nonEmpty && filteredSecrets.lengthCompare(secretNames.size) == 0,
      "Missing secrets for names: "+secretNames.filterNot { t => filteredSecrets.exists(_.secretName == t._2) }.values.map(" -"+_).toString().replace("List(", "").replace(")", ""))

    val paths = filteredSecrets.map { x => x.secretPath }
    val grantsUrl = WorkerAPI.workerAPIEndpoint + "/v1/organizations/" + organizationId + "/environments/" + environmentId + "/secretGroups/" + group.get.secretGroupId + "/grants?forceUpdate="+forceUpdate
    logger.logDebug("POST "+grantsUrl)
    // One persistence record per matched secret, carrying environment, organization, name, path,
    // secret id and group id; the first and last fields are sent empty.
    val secretsToPersist = filteredSecrets.map{
      secret =>
        SecretPersisted("",environmentId, organizationId,secret.secretName,secret.secretPath,secret.secretId,group.get.secretGroupId,"")
    }

    val grantsResponse = Http.postJson(grantsUrl, secretsToPersist, token)

    // 200 and 201 are both accepted, since the grant POST may create records.
    if(grantsResponse.getStatus != 200 && grantsResponse.getStatus != 201)
      throw new Exception("Error getting grants for secrets: "+paths)

    val secretsWithId = Http.parseResponseJson(grantsResponse, new TypeReference[Seq[SecretPersisted]](){})
    // An empty grant list is rejected even when the status was 2xx.
    require(secretsWithId.nonEmpty, "No grants found")

    // Each alias is resolved to its secret by name, then to its grant by secret path. If the grant
    // response lacks that path, .get throws NoSuchElementException.
    secretNames.map{
      case(alias, name) =>
        val s = secrets.find(_.secretName == name).get
        val secretPersisted = secretsWithId.find(_.path == s.secretPath).get
        alias -> BatSecret("","","","",secretPersisted.id.toString,"","")
    }
  }

  /**
   * Returns true for 200 or 201 and false for any other status, without throwing. The suite value
   * is placed directly in the path.
   */
  def removeSchedule(cfg:CLIArguments, organizationId:String, suite:String, scheduleId:String ):Boolean ={

    val profile = cfg.ensureCredentialsProfile
    val url = host + "/v1/organizations/"+organizationId+"/tests/"+suite+"/schedules/"+scheduleId
    logger.logDebug("DELETE "+url)
    val response = Http.delete(url, profile.token.get.token)
    logger.logDebug(response.toString)

    response.getStatus == 200 || response.getStatus == 201

  }

  /**
   * Sends the whole schedule back along with the new active flag. Only 200 yields true; any other
   * status yields false, without throwing.
   */
  def updateSchedule(cfg:CLIArguments, organizationId:String, schedule:Schedule, active:Boolean )={

    val profile = cfg.ensureCredentialsProfile
    val url = host + "/v1/organizations/" + organizationId + "/tests/" + schedule.suite + "/schedules/" + schedule.id

    val body = Map(
      "organizationId"    -> organizationId.toString,
      "groupId"           -> schedule.groupId,
      "assetId"           -> schedule.assetId,
      "version"           -> schedule.version,
      "targetId"          -> schedule.targetId,
      "scheduledInterval" -> schedule.cron,
      "cron"              -> schedule.cron,
      "active"            -> active
    )

    logger.logDebug("PUT "+url)
    val response = Http.putJson(url, body, profile.token.get.token)
    logger.logDebug(response.toString)

    response.getStatus match {
      case 200 =>
        true
      case _ =>
        false
    }

  }

  /**
   * On 200 the body is parsed as Option[Schedule]. Any other status throws through handleError,
   * whose result type is Nothing, so the match still types as Option[Schedule].
   */
  def getSchedule(cfg:CLIArguments, organizationId:String, scheduleId:String ):Option[Schedule] ={

    val profile = cfg.ensureCredentialsProfile
    val url = host + "/v1/organizations/"+organizationId+"/schedules/" + scheduleId
    logger.logDebug("GET "+url)
    val response = Http.get(url, profile.token.get.token)
    logger.logDebug(response.toString)

    response.getStatus match {
      case 200 =>
        Http.parseResponseJson(response, new TypeReference[Option[Schedule]]() {})
      case _ =>
        handleError(response, "Error getting schedule for id: "+scheduleId)
    }

  }

  /**
   * With a suite the list is scoped to that test; without one the whole organization's schedules
   * are returned.
   */
  def getSchedules(cfg:CLIArguments, organizationId:String, suite:Option[String]=None ):Seq[Schedule] ={

    val profile = cfg.ensureCredentialsProfile
    val url = if(suite.isDefined)
                host + "/v1/organizations/"+organizationId+"/tests/"+suite.get+"/schedules"
              else
                host + "/v1/organizations/"+organizationId+"/schedules"
    logger.logDebug("GET "+url)
    val response = Http.get(url, profile.token.get.token)
    logger.logDebug(response.toString)

    response.getStatus match {
      case 200 =>
        Http.parseResponseJson(response, new TypeReference[Seq[Schedule]]() {})
      case _ =>
        handleError(response, "Error getting schedules")
    }

  }

  /**
   * Registers a location with transport DUMB and returns the id the server assigns.
   */
  def createDumbLocation(cfg:CLIArguments, organizationId:String, name:String, machineId:String):String ={

    val profile = cfg.ensureCredentialsProfile

    val url = host + "/v1/organizations/"+organizationId+"/targets"
    logger.logDebug("POST "+url)
    val response = Http.postJson(url, Map(
      "name"          -> name,
      "machineId"     -> machineId,
      "transport"     -> "DUMB"
    ), profile.token.get.token)
    logger.logDebug(response.toString)

    // handleError always throws, so parsing below runs only on 200 or 201.
    if(response.getStatus != 200 && response.getStatus != 201)
      handleError(response, "Error registering location")

    // Try turns a parse failure into the "Invalid response" exception below, which carries the raw
    // response text.
    val entity = Try(Http.mapper.readValue(response.getContent, classOf[Target]))

    entity match {
      case Success(loc) =>
        loc.id
      case Failure(_) =>
        throw new Exception("Invalid response: "+response.toString)
    }

  }

  /**
   * Issues an unauthenticated GET and turns each element of the body into a Char, joining them
   * into one string.
   */
  private def getPublicIp:String ={
    Http.get("http://checkip.amazonaws.com").getContent.map(_.asInstanceOf[Char]).mkString
  }

  /**
   * Reports the command in the background: the work runs in a Future on the global context, and
   * exceptions are swallowed so a metrics failure never affects the command. The post carries no
   * token.
   */
  def sendToAmplitude(cfg:CLIArguments, anyCommand:Array[String]):Future[Unit] =
    Future{
      try {
        val user = cfg.credentialsProfile.map(p => p.username).getOrElse("")
        val organizationId = cfg.credentialsProfile.flatMap(p => p.organizationId).getOrElse("")
        val options = cfg.options.mkString(" ")
        // With no command given, the event records "runTests", or an empty string when help was
        // requested.
        val command = cfg.command.getOrElse(if(cfg.help) "" else "runTests")
        val subCommand = cfg.subCommand.getOrElse("")
        val commandArgs = anyCommand.mkString(" ")
        // The device id is created once, as "<cfg.name>-<random UUID>", and saved in Settings.
        // Later runs read the saved value.
        val deviceId = Settings.read("device.id").getOrElse{
          val newDeviceId = cfg.name+"-" + UUID.randomUUID().toString
          Settings.write("device.id", newDeviceId)
          newDeviceId
        }

        // The JSON is built as a text template with values interpolated unescaped. It is sent as a
        // string under "event", not as a nested object.
        val event =
           s"""
           |[
           |
           |  {
           |    "device_id": "$deviceId",
           |    "event_type": "API Functional Monitoring - CLI",
           |    "user_properties":
           |      {
           |        "command": "$command",
           |        "subCommand": "$subCommand",
           |        "commandArgs": "$commandArgs",
           |        "userName": "$user",
           |        "organizationId":"$organizationId",
           |        "options": "$options"
           |      },
           |    "user_id": "$user",
           |    "ip": "ReplaceForIP",
           |    "time":"${System.currentTimeMillis}"
           |   }
           |]""".stripMargin

        Http.postJson(host+"/v1/metrics", Map("event" -> event))
        ()
      } catch {
        // Only Exception subclasses are caught; anything else that is non-fatal fails the returned
        // Future instead.
        case _: Exception =>
        // Eat all the errors
      }
    }

  /**
   * Same flow as createDumbLocation, but with transport MULE and the environment and optional
   * region included in the body.
   */
  def createMuleLocation(cfg:CLIArguments, organizationId:String, environmentId:String, name:String, region:Option[String], machineId:String):String ={

    val profile = cfg.ensureCredentialsProfile

    val url = host + "/v1/organizations/" + organizationId + "/targets"
    logger.logDebug("POST "+url)
    val response = Http.postJson(url, Map(
      "name" -> name,
      "machineId" -> machineId,
      "environmentId" -> environmentId,
      "region" -> region,
      "transport" -> "MULE"
    ), profile.token.get.token)
    logger.logDebug(response.toString)

    if (response.getStatus != 200 && response.getStatus != 201)
        handleError(response, "Error registering location")

    val entity = Try(Http.mapper.readValue(response.getContent, classOf[Target]))

    entity match {
      case Success(loc) =>
        loc.id
      case Failure(_) =>
        throw new Exception("Invalid response: "+response.toString)
    }

  }

  /**
   * Returns true on 200 or 201. A 409 only logs and returns false. Any other status throws through
   * handleError.
   */
  def deleteMuleLocation(cfg:CLIArguments, organizationId:String, locationId:String):Boolean ={
    val profile = cfg.ensureCredentialsProfile

    var deleted = false

    val url = host + "/v1/organizations/" + organizationId + "/targets/" + locationId
    logger.logDebug("DELETE "+url)
    val response = Http.delete(url, profile.token.get.token)
    logger.logDebug(response.toString)

    if (response.getStatus != 200 && response.getStatus != 201) {
      if(response.getStatus == 409){
        logger.logError("The location has active schedules.")
      } else {
        handleError(response, "Error deleting location")
      }
    } else {
      deleted = true
    }

    deleted

  }

  /**
   * PUTs the location with updateVersion=true and accepts 200, 201 or 204. Returns the server's
   * workerVersion only if it differs from the one sent. Example: sending Some("1.0") and getting
   * back Some("1.1") yields Some("1.1"); an identical version yields None.
   */
  def updateMuleLocation(cfg:CLIArguments, organizationId:String, location:Target):Option[String] ={

    val profile = cfg.ensureCredentialsProfile
    val url = host + "/v1/organizations/"+organizationId+"/targets/" + location.id + "?updateVersion=true"

    // Absent optional fields are sent as null through orNull.
    val body = Map(
      "name"              -> location.name,
      "id"                -> location.id,
      "organizationId"    -> organizationId.toString,
      "transport"         -> location.transport,
      "region"            -> location.region,
      "transportEndpoint" -> location.transportEndpoint.orNull,
      "environmentId"     -> location.environmentId.orNull,
      "workerVersion"     -> location.workerVersion.orNull
    )

    logger.logDebug("PUT "+url)
    val response = Http.putJson(url, body, profile.token.get.token)
    logger.logDebug(response.toString)

    if(response.getStatus != 200 && response.getStatus != 201 && response.getStatus != 204)
      handleError(response, "Worker version could not updated for location: "+location.id)

    val updatedLocation = Http.parseResponseJson(response, new TypeReference[Target]() {} )

    if(updatedLocation.workerVersion != location.workerVersion)
      updatedLocation.workerVersion
    else
      None

  }

  /**
   * Uploads the zip as a multipart "file" part. The whole file is read into memory first. On
   * success the zip is returned with group, asset and version replaced by the values the server
   * reports.
   */
  def uploadZip(cfg:CLIArguments,zip:ZipFile):ZipFile={

    val profile = cfg.ensureCredentialsProfile

    logger.logInfo("# Uploading "+zip.descriptor.groupId+":"+zip.descriptor.assetId+":"+zip.descriptor.version)
    // The profile's organization wins. The descriptor's groupUUID is used only when the profile
    // has none, and a null result fails the require.
    val organizationId = profile.organizationId.getOrElse(zip.descriptor.groupUUID.map(_.toString).orNull)
    require( organizationId != null, "Cannot resolve organizationId for the current folder/profile")

    // When both are known they must match. Example: profile org A and groupUUID B fail here; with
    // no profile org, groupUUID was copied above, so the check passes.
    if(zip.descriptor.groupUUID.isDefined){
      require(zip.descriptor.groupUUID.get.toString == organizationId, ExchangeDescriptor.fileName+"::groupId contains a different organizationId than the current worker profile. ("+zip.descriptor.groupUUID.get+" vs "+organizationId+")")
    }

    val url = host+"/v1/organizations/"+organizationId + "/assets/"+ zip.descriptor.groupId + "/"+ zip.descriptor.assetId+"/"+zip.descriptor.version
    logger.logDebug("POST "+url)
    val response = Http.httpLink.upload(new URL(url), Map("file" -> Files.readAllBytes(zip.file.toPath)).asJava, profile.token.get.token)
    logger.logDebug(response.toString)

    response.getStatus match {
      case 200 | 201 =>
        val assetDescriptor = Http.parseJson(response.getContent, classOf[AssetDescriptor])
        require(assetDescriptor.isDefined, "Cannot resolve the current asset information")
        val descriptor = zip.descriptor.copy(
          groupId = assetDescriptor.get.groupId,
          assetId = assetDescriptor.get.assetId,
          version = assetDescriptor.get.version
        )
        logger.logInfo("# Version "+descriptor.version+" published")
        zip.copy(descriptor = descriptor)
      case 400 =>
        throw new Exception("Invalid request (missing zip file, file is not zip, malformed or missing `"+ExchangeDescriptor.fileName+"` file, etc.)")
      case 401 =>
        throw new Exception("Unauthorized")
      case 409 =>
        throw new Exception("An asset with that group:asset:version already exists")
      case n =>
        // The response body is added to the message only in debug mode.
        val entity = if(cfg.debug) response.getContent.map(_.asInstanceOf[Char]).mkString else ""
        throw new Exception("Zip asset could not be uploaded, status: " + n + ". "+entity)
    }

  }

  /**
   * Returns all targets for the organization. A non-2xx status throws through handleError.
   */
  def getLocations(cfg:CLIArguments, organizationId:String):Seq[Target]={

    val profile = cfg.ensureCredentialsProfile

    val url = host + "/v1/organizations/" + organizationId + "/targets"
    logger.logDebug("GET "+url)
    val response = Http.httpLink.get(new URL(url), profile.token.get.token)
    logger.logDebug(response.toString)

    if(response.getStatus != 200 && response.getStatus != 201)
      handleError(response, "Error getting locations list")

    Http.parseResponseJson(response, new TypeReference[Seq[Target]]() {})

  }

  def getLocation(cfg:CLIArguments, organizationId:String, locationId:String):Option[Target]={

    val profile = cfg.ensureCredentialsProfile
    val url = host + "/v1/organizations/" + organizationId + "/targets/" + locationId
    logger.logDebug("GET "+url)
    val response = Http.httpLink.get(new URL(url), profile.token.get.token)
    logger.logDebug(response.toString)
    // The inner else belongs to the 404 check, so 200 and 201 skip both branches and reach the
    // parse. A 404 gets its own message, and other statuses go to handleError.
    if(response.getStatus != 200 && response.getStatus != 201 )
      if(response.getStatus == 404)
        throw new Exception("Location " + locationId + " does not exist.")
      else
        handleError(response, "Error getting location for id: " + locationId)

    Http.parseResponseJson(response, new TypeReference[Option[Target]]() {})

  }

  /**
   * qty is passed as a query parameter, 10 when omitted.
   */
  def getExecutions(cfg:CLIArguments, organizationId:String, qty:Int = 10):Seq[Execution]={

    val profile = cfg.ensureCredentialsProfile
    val url = host + "/v1/organizations/" + organizationId + "/executions?qty=" + qty
    logger.logDebug("GET "+url)
    val response = Http.httpLink.get(new URL(url), profile.token.get.token)
    logger.logDebug(response.toString)

    if(response.getStatus != 200 && response.getStatus != 201)
      handleError(response, "Error getting execution list")

    Http.parseResponseJson(response, new TypeReference[Seq[Execution]]() {})

  }

  /**
   * Resolves a non-DUMB location, then POSTs a schedule for descriptor's group:asset test and
   * returns the parsed CreatedSchedule.
   */
  def scheduleTest(cfg:CLIArguments,descriptor:ExchangeDescriptor,organizationId:String, cron:String, scheduledInterval:String):CreatedSchedule ={

    val profile = cfg.ensureCredentialsProfile

    // DUMB locations are dropped, so they can never be chosen, even by explicit name.
    val locations = getLocations(cfg, organizationId).filterNot(_.isDumb)

    // If location set, then try to use it.
    // Otherwise use a public location.
    // Otherwise use the first location we have available.
    val location = cfg.location match {
      // Lookup failures throw Error, not Exception, so callers that catch only Exception will not
      // intercept them.
      case Some(desiredLocation) =>
        locations.find(x => x.name == desiredLocation || x.id == desiredLocation)
          .getOrElse(throw new Error(s"Could not find a location that matches '$desiredLocation'"))
      case None =>
        locations.find(x => x.organizationId.isEmpty || x.organizationId == Some("public"))
          .getOrElse(locations.headOption.getOrElse(throw new Error(s"Could not find a suitable location")))
    }
    logger.logDebug("# "+location.name +" ("+location.transport+")")
    logger.logDebug("location: "+location.id)

    // cron is sent under both "value" and "cron".
    val body = Map(
      "organizationId"    -> organizationId.toString,
      "configuration"     -> cfg.conf,
      "groupId"           -> descriptor.groupId,
      "assetId"           -> descriptor.assetId,
      "version"           -> descriptor.version,
      "targetId"          -> location.id,
      "scheduledInterval" -> scheduledInterval,
      "value"             -> cron,
      "cron"              -> cron
    )

    // The test is addressed as groupId:assetId, joined by a colon.
    val url = host + "/v1/organizations/"+organizationId.toString+"/tests/"+descriptor.groupId + ":" + descriptor.assetId+"/schedules"
    logger.logDebug("POST "+url)
    val response = Http.postJson(url, body, profile.token.get.token)
    logger.logDebug(response.toString)

    if(response.getStatus != 200 && response.getStatus != 201)
      handleError(response, "Error scheduling the test")

    Http.parseResponseJson(response, classOf[CreatedSchedule] )

  }

  /**
   * Always throws, so its result type is Nothing. All three parses run eagerly, and the first that
   * succeeds wins, in the order ErrorMessage, Message, NodeError. With NodeError the entries are
   * numbered from 1 and joined by ";", e.g. errors "a" and "b" give "1 - a;2 - b".
   */
  private def handleError(response:Response, messagePrefix:String) ={
    val parsedMessage = (
      Try(Http.parseResponseJson(response, classOf[ErrorMessage]).text.message),
      Try(Http.parseResponseJson(response, classOf[Message]).message),
      Try(Http.parseResponseJson(response, classOf[NodeError]))
    )

    val e = parsedMessage match {
      case (Success(errorMessage), _, _) =>
        new Exception(messagePrefix +". "+ errorMessage)
      case (_, Success(message), _) =>
        new Exception(messagePrefix +". "+ message)
      case (_, _, Success(message)) =>
        val msg = message.errors.zipWithIndex.map{
          case(error, index) =>
            (index+1)+" - "+error.message
        }.mkString(";")
        new Exception(messagePrefix +". Errors"+ msg)
      // In this fallback the body is parsed as a JSON string, or replaced by "Unknown error";
      // messagePrefix is not used.
      case _ =>
        // Try to recover the issue from the response
        new Exception(Try(Http.parseResponseJson(response, classOf[String])).getOrElse("Unknown error"))
    }
    throw e
  }

  /**
   * Registers an execution for the local package: the descriptor's GAV is validated first, then
   * the current worker gives the organization and target. The result is Option, from parseJson.
   */
  def createLocalExecution(cfg:CLIArguments):Option[DumbExecution]={

    val descriptor = BatPackageCommands.getExchangeDescriptor(cfg)
    descriptor.ensureValidGAV

    val profile = cfg.ensureCredentialsProfile
    val currentWorker = ensureCurrentWorker(cfg)
    // A groupUUID in the descriptor must equal the worker's organization; without one, no check is
    // made.
    if(descriptor.groupUUID.isDefined)
      require(descriptor.groupUUID.get.toString == currentWorker.organizationId, ExchangeDescriptor.fileName+"::groupId contains a different organizationId than the current worker profile. ("+descriptor.groupUUID.get+" vs "+currentWorker.organizationId+")")

    val body = Map(
      "groupId"       -> descriptor.groupId,
      "assetId"       -> descriptor.assetId,
      "version"       -> descriptor.version,
      "configuration" -> cfg.conf,
      "targetId"      -> currentWorker.targetId,
      "scheduleId"    -> "",
      "artifactId"    -> ""
    )

    val url = host + "/v1/organizations/"+currentWorker.organizationId+"/executions"
    logger.logDebug("POST "+url)
    val response = Http.postJson(url, body, profile.token.get.token)
    logger.logDebug(response.toString)

    if(response.getStatus != 200 && response.getStatus != 201)
      handleError(response, "Error registering execution")

    Http.parseJson(response.getContent, classOf[DumbExecution] )
  }

  /**
   * Revokes the token by putting it in the path and also sending it as the credential. On 200 a
   * copy of the profile with an empty password and no token is saved; the object passed in keeps
   * its fields.
   */
  def logout(profile:CredentialsProfile):Unit ={
    val token = profile.token.get.token
    logger.logDebug("Trying to logout")
    val url = host+"/v1/auth/logout/"+token
    logger.logDebug("DELETE "+url)
    // Option guards against Http.delete returning null, turning it into an explicit failure.
    val r = Option(Http.delete(url, token)) match {
      case None =>
        throw new Exception("Logout with credentials failed.")
      case Some(r) =>
        logger.logDebug(r.toString)
        r
    }

    r.getStatus match {
      case 200 =>
        profile.copy(password="", token=None).updateProfile
        logger.logInfo("Logout successfully.")
      case 401 =>
        throw new Exception("401 Unauthorized")
      case n =>
        throw new Exception("Logout failed. Status " + n)
    }
  }

  /**
   * Sentinel stored as the password after a token login. login checks for it to choose the token
   * path on later runs.
   */
  val ACCESS_TOKEN = "~~~ACESSS_TOKEN~~~"

  /**
   * A valid profile returns its token at once. Otherwise login runs on either path, the token is
   * checked, and an environment is chosen. The helpers mutate this same profile object, which is
   * why the profile.token checks after the branch see the new values.
   */
  def login(cfg:CLIArguments, profile:CredentialsProfile):Token={
    if(profile.isValid) {
      profile.token.get
    } else {
      // && binds tighter than ||, so either username plus password or a token is enough. require's
      // message is by-name, so the throw runs only on failure and yields
      // MissingCredentialsException instead of IllegalArgumentException.
      require(profile.username.nonEmpty && profile.password.nonEmpty || profile.token.nonEmpty,
        throw new MissingCredentialsException("Missing credentials. Please login first")
      )

      ConfigureCLIUrls.configureWithHost(profile.host)

      logger.logDebug("Trying to login")

      // Example: password "x" with no token takes the username/password path. Password "x" with a
      // token, or the sentinel password, takes the token path.
      if ((profile.password != ACCESS_TOKEN) && (profile.password.isEmpty || !profile.token.nonEmpty)) {
        loginWithUserAndPass(profile)
      } else {
        loginWithToken(profile)
      }

      if (profile.token.isEmpty)
        throw new Exception("Invalid token")

      // An environment is chosen only when an organization is known. A named ANYPOINT_ENV
      // overrides the default choice.
      if (profile.organizationId.nonEmpty) {
        if (cfg.ANYPOINT_ENV.nonEmpty) {
          setEnvironment(profile, cfg.ANYPOINT_ENV.get)
        } else {
          setDefaultEnvironment(profile)
        }
      }

      profile.token.get
    }
  }

  /**
   * Exchanges the stored token for the server's access token and fills in the organization and
   * username. The password is set to the sentinel so later logins stay on this path.
   */
  def loginWithToken(profile:CredentialsProfile): Unit = {
    var url = host+"/v1/auth/me"
    logger.logDebug("GET "+url)
    val r = Option(Http.get(url, profile.token.get.token)) match {
      case None =>
        throw new Exception("Login with credentials failed.")
      case Some(r) =>
        logger.logDebug(r.toString)
        r
    }

    r.getStatus match {
      case 200 =>
        val x=Http.parseResponseJson(r, classOf[ProfileResponse])
        // The second Token field is epoch seconds from integer division, e.g. 5,999 ms becomes 5.
        profile.token = Some(Token(x.access_token.access_token, System.currentTimeMillis()/1000))
        profile.organizationId = Some(x.user.organization.id)
        profile.organization = Some(x.user.organization.name)
        profile.username = x.user.username
        profile.password = ACCESS_TOKEN
        profile.updateProfile
      case 401 =>
        throw new Exception("401 Unauthorized")
      case n =>
        throw new Exception("Login failed.  Status " + n)
    }
  }

  /**
   * Reads the same profile endpoint as loginWithToken. Member and contributor organizations are
   * concatenated, and distinct drops repeated entries.
   */
  def getOrganizations(profile:CredentialsProfile): Array[LoginResponseOrganization] = {
    var url = host+"/v1/auth/me"
    logger.logDebug("GET "+url)
    val r = Option(Http.get(url, profile.token.get.token)) match {
      case None =>
        throw new Exception("Login with credentials failed.")
      case Some(r) =>
        logger.logDebug(r.toString)
        r
    }

    r.getStatus match {
      case 200 =>
        val x=Http.parseResponseJson(r, classOf[ProfileUser])
        (x.memberOfOrganizations ++ x.contributorOfOrganizations).distinct
      case 401 =>
        throw new Exception("401 Unauthorized")
      case n =>
        throw new Exception("Login failed.  Status " + n)
    }
  }

  /**
   * POSTs the credentials without a token and accepts 200 or 201. An existing organization id is
   * kept. Otherwise the response's own organizationId is preferred, then the first entry of its
   * organizations list.
   */
  def loginWithUserAndPass(profile:CredentialsProfile): Unit = {
    var url = host+"/v1/auth/login"
    logger.logDebug("POST "+url)
    val r = Option(Http.postJson(url, Map("username"->profile.username,"password"->profile.password))) match {
      case None =>
        throw new Exception("Login with credentials failed.")
      case Some(r) =>
        logger.logDebug(r.toString)
        r
    }

    r.getStatus match {
      case 200 | 201 =>
        val x=Http.parseResponseJson(r, classOf[LoginResponse])
        profile.token = Some(Token(x.token, System.currentTimeMillis()/1000))
        if(profile.organizationId.isEmpty && x.organizationId.nonEmpty){
          profile.organizationId = x.organizationId
          profile.organization = x.organizationName
        } else if (profile.organizationId.isEmpty && x.organizations.nonEmpty){
          profile.organizationId = Some(x.organizations.head.id)
          profile.organization   = Some(x.organizations.head.name)
        }
        profile.updateProfile
      case 401 =>
        throw new Exception("401 Unauthorized")
      case n =>
        throw new Exception("Login failed. Status " + n)
    }
  }

  /**
   * Does nothing when an environment is already set. Picks the first production environment,
   * otherwise the first sandbox. Example: [sandbox S, production P] selects P. If neither exists
   * the profile is left unchanged, with no error.
   */
  def setDefaultEnvironment(profile:CredentialsProfile): Unit =  {
    if(profile.environment.isEmpty) {
      var url = host+"/v1/organizations/"+profile.organizationId.getOrElse("")+"/environments"
      val r = Option(Http.get(url, profile.token.get.token)) match {
        case None =>
          throw new Exception("Get Environments failed.")
        case Some(r) =>
          r
      }

      r.getStatus match {
        case 200 =>
          val environments = Http.parseResponseJson(r, classOf[EnvironmentResponse]).data
          val headEnvironmentProduction = environments.find(p => p.`type` == "production").orNull
          val headEnvironmentSandbox = environments.find(p => p.`type` == "sandbox").orNull
          val environmentSelected = if (headEnvironmentProduction!=null)
            headEnvironmentProduction.id.toString else if (headEnvironmentSandbox!=null) headEnvironmentSandbox.id.toString else null
          if (environmentSelected!=null) {
            profile.environment = Option(environmentSelected)
            profile.updateProfile
          }
        case 401 =>
          throw new Exception("401 Unauthorized")
        case n =>
          throw new Exception("Get Environments failed.  Status " + n)
      }
    }
  }

  /**
   * Always fetches the environment list and matches the name case-insensitively, so "dev" matches
   * "DEV". The id is stored and saved; no match throws.
   */
  def setEnvironment(profile:CredentialsProfile, environmentName:String): Unit =  {
    var url = host+"/v1/organizations/"+profile.organizationId.getOrElse("")+"/environments"
    val r = Option(Http.get(url, profile.token.get.token)) match {
      case None =>
        throw new Exception("Login with credentials failed.")
      case Some(r) =>
        r
    }

    r.getStatus match {
      case 200 =>
        val environments = Http.parseResponseJson(r, classOf[EnvironmentResponse]).data
        val environmentSelected = environments.find(p => p.name.toUpperCase == environmentName.toString.toUpperCase).orNull
        if (environmentSelected!=null) {
          profile.environment = Option(environmentSelected.id)
          profile.updateProfile
        }  else {
          throw new Exception("Environment "+environmentName+" not found. Use 'environment list' to list environments.")
        }
      case 401 =>
        throw new Exception("401 Unauthorized")
      case n =>
        throw new Exception("Get Environments failed.  Status " + n)
    }
  }

  /**
   * Returns the parsed list unchanged. The token comes from ensureCredentialsProfile, not from a
   * profile argument.
   */
  def getEnvironments(cfg:CLIArguments, organizationId:String): EnvironmentResponse =  {
    var url = host+"/v1/organizations/"+organizationId+"/environments"
    val r = Option(Http.get(url, cfg.ensureCredentialsProfile.token.get.token)) match {
      case None =>
        throw new Exception("Login with credentials failed.")
      case Some(r) =>
        r
    }

    r.getStatus match {
      case 200 =>
        Http.parseResponseJson(r, classOf[EnvironmentResponse])
      case 401 =>
        throw new Exception("401 Unauthorized")
      case n =>
        throw new Exception("Get Environments failed.  Status " + n)
    }
  }

  /**
   * Never returns false: any status other than 200 or 201 throws through handleError.
   */
  def createSuite(cfg:CLIArguments, organizationId:String, groupId:String, suiteName:String,
                  assetId:String,version:String):Boolean ={

    val profile = cfg.ensureCredentialsProfile

    val url = host + "/v1/organizations/"+organizationId+"/suites"
    logger.logDebug("POST "+url)
    val response=Http.postJson(url, Map(
      "organizationId"->organizationId,
      "groupId"->groupId,
      "assetId"->assetId,
      "lastExecuted"->"",
      "name"->suiteName,
      "version"->version
    ),profile.token.get.token)
    logger.logDebug(response.toString)

    if(response.getStatus != 200 && response.getStatus != 201)
      handleError(response, "Error creating suite")
    true
  }

  /**
   * Every debug, info and error line in this object goes through CLILogger.
   */
  override def logger: BatLoggingService = CLILogger
}
