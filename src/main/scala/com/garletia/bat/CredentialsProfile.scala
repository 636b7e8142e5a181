/*
 * Models a named set of credentials (user, password, organization, environment, host, session
 * token), builds one from command-line arguments and keeps many in a JSON file under the user's
 * home directory. The file holds a map from profile name to profile; updateProfile reads that
 * whole map, replaces one entry and writes it all back. apply picks its source in order: an
 * explicit token, then a username with a password, then the stored profile named in the arguments.
 */
package com.garletia.bat

import java.io.File
import java.nio.file.{Files, Paths}

import com.fasterxml.jackson.annotation.{JsonIgnoreProperties, JsonProperty}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.experimental.ScalaObjectMapper
import com.garletia.bat.APIs.WorkerAPI

import scala.io.StdIn
/**
 * The name is left out of the JSON because the map key already holds it; readProfiles puts it back
 * from the key.
 */
@JsonIgnoreProperties(Array("valid", "name"))
case class CredentialsProfile(
                               @JsonProperty("name") var name: String,
                               @JsonProperty("username") var username: String,
                               @JsonProperty("password") var password: String,
                               @JsonProperty("organization") var organization: Option[String] = None,
                               @JsonProperty("environment") var environment: Option[String] = None,
                               @JsonProperty("host") var host: Option[String] = Some("https://anypoint.garletia.com"),
                               @JsonProperty("token") var token: Option[Token] = None
) {
  @JsonProperty("valid")
  def isValid: Boolean = token.isDefined && token.get.isValid

  def ensureOrganization(): String = {
    // Throws IllegalArgumentException when no organization is set.
    require(organization.nonEmpty, "organizationId is missing for this user.")
    organization.get
  }

  def updateProfile(): Unit = {
    val file = new File(CredentialsProfile.ANYPOINT_CREDENTIALS_PATH)
    Option(file.getParentFile).foreach(_.mkdirs())
    // Creating an empty file first lets readProfiles read it, since an empty file yields an empty
    // map.
    file.createNewFile()

    var profiles = CredentialsProfile.readProfiles(file)

    // A profile with a null name is stored under the key "default".
    if (name == null) { // a profile without name overwrites the default one
      profiles = profiles - "default" + ("default" -> this)
    } else {
      profiles = profiles - name + (name -> this)
    }

    CredentialsProfile.mapper.writeValue(file, profiles)
  }
}

@JsonIgnoreProperties(Array("valid"))
case class Token(
                  token: String,
                  timestamp: Long
) {
  @JsonProperty("valid")
  def isValid: Boolean = {
    // Timestamps are seconds since the epoch; with timestamp 1000, now 4600 is still valid (3600
    // <= 3600) but 4601 is not.
    val now = System.currentTimeMillis() / 1000
    now - timestamp <= 3600 // 1 hour
  }
}

object CredentialsProfile {
  /**
   * Setting the system property CI_TESTING to true selects the separate credentials_ci file.
   */
  val ANYPOINT_CREDENTIALS_PATH: String = {
    // set this property when running tests
    if (java.lang.Boolean.getBoolean("CI_TESTING"))
      s"""${System.getProperty("user.home")}${File.separator}.anypoint${File.separator}credentials_ci"""
    else
      s"""${System.getProperty("user.home")}${File.separator}.anypoint${File.separator}credentials"""
  }

  val mapper = new com.fasterxml.jackson.databind.ObjectMapper() with ScalaObjectMapper
  mapper.registerModule(DefaultScalaModule)

  def apply(cfg: CLIArguments): Option[CredentialsProfile] = {
    val cs = Some(WorkerAPI.coreServicesEndpoint)
    // A given token gets empty username and password and is stamped with the current time, so it
    // counts as valid for an hour.
    if (cfg.token.isDefined) {
      Some(
        CredentialsProfile(cfg.ANYPOINT_PROFILE,
                           "",
                           "",
                           cfg.ANYPOINT_ORG,
                           Some(cfg.ANYPOINT_ENV),
                           cs,
                           Some(Token(cfg.token.get, System.currentTimeMillis() / 1000)))
      )
    } else if (cfg.ANYPOINT_USERNAME.isDefined) {
      // Prompts on standard input only when no password was passed.
      val password: String = if (cfg.ANYPOINT_PASSWORD.isEmpty) {
        StdIn.readLine(s"password for user ${cfg.ANYPOINT_USERNAME.get}> ")
      } else {
        cfg.ANYPOINT_PASSWORD.get
      }
      Some(CredentialsProfile(cfg.ANYPOINT_PROFILE,
                              cfg.ANYPOINT_USERNAME.get,
                              password,
                              cfg.ANYPOINT_ORG,
                              Some(cfg.ANYPOINT_ENV),
                              cs))
    } else {
      val currentProfile = readProfile(cfg)
      if (currentProfile.isDefined) {
        // Points the CLI URLs at the stored profile's host before it is returned.
        ConfigureCLIUrls.configureWithCoreServices(currentProfile.get.host)
        return currentProfile
      }
      None
    }
  }

  def readProfiles(file: File): Map[String, CredentialsProfile] = {
    val bytes = Files.readAllBytes(Paths.get(file.toURI))
    if (bytes.isEmpty) {
      Map.empty[String, CredentialsProfile]
    } else {
      mapper.readValue[Map[String, CredentialsProfile]](bytes).map { case (k, v) => (k, v.copy(name = k)) }
    }
  }

  def readProfile(cfg: CLIArguments): Option[CredentialsProfile] = {
    val file = new File(ANYPOINT_CREDENTIALS_PATH)
    CLILogger.logDebug(s"Reading profile ｢${cfg.ANYPOINT_PROFILE}｣ from `$ANYPOINT_CREDENTIALS_PATH`")
    if (file.exists()) {
      val profiles = readProfiles(file)
      // Returns None when no profile has the requested name.
      profiles.get(cfg.ANYPOINT_PROFILE)
    } else {
      None
    }
  }

}
