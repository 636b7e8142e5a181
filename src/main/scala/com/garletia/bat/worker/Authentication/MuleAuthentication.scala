/*
 * Obtains and caches an OAuth access token, choosing between a connected-app flow and a CH1 client
 * flow. checkCredentials returns the cached token unless it is empty or a refresh is forced;
 * otherwise authorizeLocation checks the mandatory properties and picks a flow. Both flows post
 * credentials through authorizeRequest, which replaces the cached token on success. Failure paths
 * log and return the previous token, which is empty if none was ever obtained.
 */
package com.garletia.bat.worker.Authentication

import java.util.logging.{Level, Logger}

import com.fasterxml.jackson.core.`type`.TypeReference
import com.garletia.bat.runner.apis.Http

object MuleAuthentication extends Utils {

  private val logger: Logger = Logger.getLogger("MuleAuthentication")
  /**
   * Shared cache read and written by every method here; the empty string means no token has been
   * obtained yet.
   */
  private var appToken: String = ""

  def checkCredentials(forceUpdate: Boolean = false): String = {
    logger.log(Level.FINE, s"Checking credentials forceUpdate: $forceUpdate")
    // A failed authorization leaves appToken empty, so the next call retries.
    if (forceUpdate || appToken.isEmpty){
      logger.log(Level.FINE, "Starting authorization")
      authorizeLocation()
    } else{
      appToken
    }
  }

  private def authorizeRequest(id: String, secret: String, authUrl: String): String ={
    val authResponse = Http.postJson( protocol + authUrl, generateAuthBody(id, secret))
    // Only status 200 is accepted; any other status returns the cached token.
    if (authResponse.getStatus == 200) {
      val token = Http.parseResponseJson(authResponse, new TypeReference[OauthAccessToken]() {})
      try {
        appToken = token.access_token
        appToken
      } catch {
        case ex: Throwable => {
          logger.log(Level.SEVERE, s"Error parsing token, returning previous token. Error: ${ex.getMessage}")
          appToken
        }
      }
    } else {
      logger.log(Level.SEVERE, s"Error getting token, returning previous token. Error: ${authResponse.getStatus}")
      appToken
    }
  }

  private def authorizeWithConnected(): String = {
    logger.log(Level.FINE, "Authorizing with connected app strategy")
    if(propertiesAreEmpty(List(connectedAppId, connectedAppSecret))) {
      logger.log(Level.SEVERE, "at least 1 of connected app properties are empty")
      appToken
    } else {
      authorizeRequest(connectedAppId.get, connectedAppSecret.get, baseUrl.get + pathV2)
    }
  }

  private def authorizeWithCHProperties(): String = {
    logger.log(Level.FINE, "Authorizing with CH1 strategy")
    if(propertiesAreEmpty(List(ch1ClientId, ch1ClientSecret))) {
      logger.log(Level.SEVERE, "at least 1 of CH1 properties are empty")
      appToken
    } else {
      authorizeRequest(ch1ClientId.get, ch1ClientSecret.get, baseUrl.get + pathV1)
    }
  }

  private def authorizeLocation(): String = {
    if(propertiesAreEmpty(List(baseUrl, orgId))) {
      logger.log(Level.SEVERE, "CRITICAL!!!! at least 1 of mandatory properties are empty")
      appToken
    } else {
      // Only the exact value "connectedApp" picks the pathV2 flow; None or any other value falls
      // back to CH1 with pathV1.
      strategy match{
        case Some("connectedApp") => authorizeWithConnected()
        case _ => authorizeWithCHProperties()
      }
    }
  }
}
