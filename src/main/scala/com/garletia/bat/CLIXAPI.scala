/*
 * Wraps the remote service's REST calls that the CLI needs: logging in, registering targets and
 * executions, uploading asset zips, and creating, reading, updating and deleting test schedules.
 * Each call builds its URL from the mutable `host` plus an organization path and logs the request
 * and the response at debug level. Non-success statuses become exceptions, or `false` for the
 * schedule update and delete calls. Apart from `login`, every method authenticates with
 * `profile.token.get` from `cfg.ensureCredentialsProfile()`, so it relies on that profile already
 * holding a token. `login` writes the token and organization back into the profile and saves it.
 */
package com.garletia.bat

import java.net.URL
import java.nio.file.Files
import java.util.UUID

import com.fasterxml.jackson.core.`type`.TypeReference
import com.garletia.bat.runner.apis.Http
import com.garletia.bat.runner.apis.Http.mapper
import com.garletia.bat.CLILogger.{logDebug, logInfo}
import com.garletia.bat.commands.BatPackageCommands.getExchangeDescriptor
import com.garletia.bat.commands.BatWorkerCommands.ensureCurrentWorker
import com.garletia.bat.types.LoginResponse

import scala.collection.JavaConverters._
import scala.util.Try

object CLIXAPI {

  /**
   * Read at call time by every method, so reassigning it redirects all later requests.
   */
  var host: String = "https://service.example"

  /**
   * Registers a target with the given name and machineId under the organization and returns the id
   * string the service answers with.
   */
  def createDumbTarget(cfg: CLIArguments, organizationId: String, name: String, machineId: String): String = {
    val profile = cfg.ensureCredentialsProfile()

    val url = host + s"/v1/organizations/$organizationId/targets"
    logDebug(s"POST $url")
    val response = Http.postJson(url,
                                 Map("name"      -> name,
                                     "machineId" -> machineId),
                                 profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200 || response.getStatus == 201) {
      // The body is read as a JSON string value, so it is the decoded text, not the raw JSON, that
      // goes through the UUID check.
      val entity = mapper.readValue(response.getContent(), classOf[String])
      // the service answers with the id of the new target, which must be a UUID
      val result = Try({
        UUID.fromString(entity)
      })
      // The text is returned as received; the parsed UUID is used only as a format check.
      if (result.isSuccess) entity
      else throw new Exception(s"Invalid response: " + response.toString)
    } else {
      // Any status other than 200 or 201 ends up here, and the response body is not included in
      // the message.
      throw new Exception(s"Error registering target")
    }
  }

  def uploadZip(cfg: CLIArguments, zip: types.ZipFile): Unit = {
    val profile = cfg.ensureCredentialsProfile()

    logInfo(s"# Uploading ${zip.descriptor.groupId}:${zip.descriptor.assetId}:${zip.descriptor.version}")

    // The profile's organization wins. Otherwise the descriptor's groupUUID is used, and `orNull`
    // yields null when neither exists, which the next `require` rejects.
    val organizationId = profile.organization.getOrElse(zip.descriptor.groupUUID.map(_.toString).orNull)

    require(organizationId != null, s"Cannot resolve organizationId for the current folder/profile")

    // Only matters when the profile supplied the organization; if it came from groupUUID, the two
    // are equal by construction.
    if (zip.descriptor.groupUUID.isDefined)
      require(zip.descriptor.groupUUID.get.toString == organizationId,
              s"exchange.json::groupId contains a different organizationId than the current worker profile. (${zip.descriptor.groupUUID.get} vs $organizationId)")

    val url = host + s"/v1/organizations/$organizationId/assets/${zip.descriptor.groupId}/${zip.descriptor.assetId}/${zip.descriptor.version}"
    logDebug(s"POST $url")
    val response =
      // Multipart upload whose single part, "file", holds the whole zip read into memory.
      Http.httpLink.upload(
        new URL(url),
        Map[String, Array[Byte]]("file" -> Files.readAllBytes(zip.file.toPath)).asJava,
        profile.token.get.token
      )

    logDebug(response)
    // The body is decoded only in debug mode, mapping each byte to one char, and is used only in
    // the fallback error message below.
    val entity = if (cfg.debug) { response.getContent().map(_.toChar).mkString } else { "" }

    // A 200 or 201 status just logs success; each other status throws, with specific messages for
    // 400, 401 and 409.
    response.getStatus match {
      case 200 | 201 => logInfo(s"# Version ${zip.descriptor.version} published")
      case 400       => throw new Exception(s"Invalid request (missing zip file, file is not zip, malformed or missing `exchange.json` file, etc.)")
      case 401       => throw new Exception(s"Unauthorized")
      case 409       => throw new Exception(s"An asset with that group:asset:version already exists")
      case x         => throw new Exception(s"Zip asset could not be uploaded, status: $x. $entity")
    }
  }

  def getTargets(cfg: CLIArguments, organizationId: String): Seq[types.Target] = {
    val profile = cfg.ensureCredentialsProfile()

    val url = host + s"/v1/organizations/$organizationId/targets"
    logDebug(s"GET $url")
    val response =
      Http.httpLink
        .get(new URL(url), profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200 || response.getStatus == 201) {
      // Decodes the body as a sequence of targets; any status other than 200 or 201 throws
      // instead.
      Http.parseResponseJson(response, new TypeReference[Seq[types.Target]] {})
    } else {
      throw new Exception(s"Error getting target list")
    }
  }

  def scheduleTest(cfg: CLIArguments,
                   descriptor: types.ExchangeDescriptor,
                   organizationId: String,
                   cron: String): types.CreatedSchedule = {
    val profile = cfg.ensureCredentialsProfile()

    // Targets whose transport is "DUMB" are never candidates for scheduling.
    val targets = getTargets(cfg, organizationId).filter(_.transport != "DUMB")
    // Chooses the target in this order: a `cfg.target` match by name or id (throwing if none
    // matches), else the first target with no organization or the "public" one, else the first
    // remaining target. An empty list throws `Error`, not `Exception`.
    val target  = cfg.target.map(desiredTarget => {
      targets.find(x => x.name == desiredTarget || x.id == desiredTarget).getOrElse(throw new Error(s"Could not find a target that matches '$desiredTarget'"))
    }) getOrElse {
      targets.find(x => x.organizationId.isEmpty || x.organizationId == Some("public")).getOrElse {
        targets.headOption.getOrElse {
          throw new Error(s"Could not find a suitable target")
        }
      }
    }

    logDebug(s"# ${target.name} (${target.transport})")
    logDebug(s"target: ${target.id}")

    // The cron expression is sent under both "value" and "cron", and the configuration comes from
    // `cfg.env`.
    val body = Map(
      "organizationId"  -> organizationId.toString,
      "configurationId" -> cfg.env,
      "groupId"         -> descriptor.groupId,
      "assetId"         -> descriptor.assetId,
      "version"         -> descriptor.version,
      "targetId"        -> target.id,
      "type"            -> "CRON_EXPRESSION",
      "value"           -> cron,
      "cron"            -> cron
    )

    // The suite segment is `groupId:assetId` taken from the descriptor.
    val url = host + s"/v1/organizations/$organizationId/tests/${descriptor.groupId}:${descriptor.assetId}/schedules"
    logDebug(s"POST $url")
    val response = Http.postJson(url, body, profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200 || response.getStatus == 201) {
      Http.parseResponseJson(response, classOf[types.CreatedSchedule])
    } else {
      throw new Exception(s"Error scheduling the test")
    }
  }

  def createLocalExecution(cfg: CLIArguments): Option[types.DumbExecution] = {
    val descriptor = getExchangeDescriptor(cfg)
    descriptor.ensureValidGAV()

    val profile = cfg.ensureCredentialsProfile()

    // The worker target supplies both the organization the execution is posted to and the
    // targetId, so the profile's organization is not used here.
    val target = ensureCurrentWorker(cfg)

    if (descriptor.groupUUID.isDefined)
      require(
        descriptor.groupUUID.get.toString == target.organizationId,
        s"exchange.json::groupId contains a different organizationId than the current worker profile. (${descriptor.groupUUID.get} vs ${target.organizationId})"
      )

    // Configuration, schedule and artifact are sent as explicit nulls for a local execution.
    val body = Map(
      "groupId"         -> descriptor.groupId,
      "assetId"         -> descriptor.assetId,
      "version"         -> descriptor.version,
      "configurationId" -> null,
      "targetId"        -> target.targetId,
      "scheduleId"      -> null,
      "artifactId"      -> null
    )

    val url = host + s"/v1/organizations/${target.organizationId}/executions"
    logDebug(s"POST $url")
    val response = Http.postJson(url, body, profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200 || response.getStatus == 201) {
      // Unlike the other calls, this parses the raw content bytes with `parseJson`.
      Http.parseJson(response.getContent(), classOf[types.DumbExecution])
    } else {
      throw new Exception(s"Error registering execution")
    }
  }

  def login(cfg: CLIArguments, profile: CredentialsProfile): Token = {
    // A profile that reports itself valid returns its cached token without any network call.
    if (profile.isValid) { profile.token.get }
    else {
      require(profile.username.nonEmpty, "Username is empty")
      require(profile.password.nonEmpty, "Password is empty")

      // Called before `host` is read below, so the login URL is built from whatever `host` holds
      // after this call.
      ConfigureCLIUrls.configureWithCoreServices(profile.host)

      val url = host + s"/v1/auth/login"

      logDebug(s"Trying to login")
      logDebug(s"POST $url")
      // Sent without a token. Wrapping in `Option` turns a null response into the `None` branch,
      // which fails the login.
      val response = Option(
        Http.postJson(url,
                      Map(
                        "username" -> profile.username,
                        "password" -> profile.password
                      )))

      response match {
        case None =>
          throw new Exception(s"Login with credentials failed.")
        case Some(r) if r.getStatus == 200 || r.getStatus == 201 =>
          logDebug(r)
          val x = Http.parseResponseJson(r, classOf[LoginResponse])
          // The token is stamped with the current time in whole seconds.
          profile.token = Some(Token(x.token, System.currentTimeMillis() / 1000L))
          // An organization already in the profile is kept. Otherwise the response's
          // organizationId is used, and failing that the first entry of its organizations list.
          if (profile.organization.isEmpty && x.organizationId.nonEmpty) {
            profile.organization = x.organizationId
          } else {
            if (profile.organization.isEmpty && x.organizations.nonEmpty) {
              profile.organization = Some(x.organizations.head.id)
            }
          }
          // The profile, with its new token, is saved before the token is returned.
          profile.updateProfile()
          if (profile.token.isEmpty) {
            throw new Exception(s"Invalid token")
          }
          profile.token.get
        case Some(r) if r.getStatus == 401 =>
          logDebug(r)
          throw new Exception(s"401 Unauthorized")
        case Some(r) =>
          logDebug(r)
          throw new Exception(s"Login failed. Status ${r.getStatus}")
      }
    }
  }

  // Suites methods
  /**
    * Removes a schedule based on its ID
    *
    * @param suite Suite Id (groupId:assetId)
    */
  def removeSchedule(cfg: CLIArguments, organizationId: String, suite: String, scheduleId: String): Boolean = {
    // Returns true only for 200 or 201; any other status gives false rather than an exception.
    val profile = cfg.ensureCredentialsProfile()

    val url = host + s"/v1/organizations/$organizationId/tests/$suite/schedules/$scheduleId"
    logDebug(s"DELETE $url")
    val response = Http.delete(url, profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200 || response.getStatus == 201) {
      true
    }
    else false
  }

  /**
    * Updates a schedule based on its ID.
    * Useful for deactivating a schedule or changing the cron expression
    */
  def updateSchedule(cfg: CLIArguments, organizationId: String, schedule: types.Schedule, active: Boolean): Boolean = {
    val profile = cfg.ensureCredentialsProfile()

    // `schedule.suite` fills the suite path segment, as in `removeSchedule`.
    val url = host + s"/v1/organizations/$organizationId/tests/${schedule.suite}/schedules/${schedule.id}"

    // Resends the schedule's own fields with the new `active` flag; unlike `scheduleTest`, there
    // is no "value" key.
    val body = Map(
      "organizationId"    -> organizationId.toString,
      "groupId" -> schedule.groupId,
      "assetId" -> schedule.assetId,
      "version" -> schedule.version,
      "targetId"   -> schedule.targetId,
      "type"       -> "CRON_EXPRESSION",
      "cron"       -> schedule.cron,
      "active"     -> active
    )

    logDebug(s"PUT $url")
    val response = Http.putJson(url, body, profile.token.get.token)

    logDebug(response)
    // Only 200 counts as success, so a 201 from the PUT returns false.
    response.getStatus == 200
  }

  /**
    * Gets a schedule based on it's id
    */
  def getSchedule(cfg: CLIArguments, organizationId: String, scheduleId: String): Option[types.Schedule] = {
    val profile = cfg.ensureCredentialsProfile()

    val url = host + s"/v1/organizations/$organizationId/schedules/$scheduleId"
    logDebug(s"GET $url")
    val response = Http.get(url, profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200) {
      // The body is decoded as an optional schedule; any status other than 200 throws.
      Http.parseResponseJson(response, new TypeReference[Option[types.Schedule]] {})
    } else {
      throw new Exception(s"Error getting schedule for id: $scheduleId")
    }
  }

  /** Retrieves all schedules or filtering by suite id
    *
    * @param suite Optional Suite Id (groupId:assetId)
    */
  def getSchedules(cfg: CLIArguments, organizationId: String, suite: Option[String] = None): Seq[types.Schedule] = {
    val profile = cfg.ensureCredentialsProfile()

    // With a suite, only that suite's schedules are requested; otherwise the organization-wide
    // list is.
    val url = if(suite.isDefined) {
      host + s"/v1/organizations/$organizationId/tests/${suite.get}/schedules"
    } else {
      host + s"/v1/organizations/$organizationId/schedules"
    }

    logDebug(s"GET $url")
    val response = Http.get(url, profile.token.get.token)

    logDebug(response)
    if (response.getStatus == 200) {
      Http.parseResponseJson(response, new TypeReference[Seq[types.Schedule]] {})
    } else {
      throw new Exception(s"Error getting schedules")
    }
  }

}
