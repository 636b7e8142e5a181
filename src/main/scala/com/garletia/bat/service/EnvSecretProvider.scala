/*
 * Resolves secret aliases from process environment variables and caches each value found in a
 * mutable map.
 */
package com.garletia.bat.service

import com.garletia.bat.dw.csm.CSMSecretsProvider

import scala.concurrent.Future

class EnvSecretProvider extends CSMSecretsProvider {
  var secrets: Map[String, String] = Map()

  override def resolveSecret(alias: String): Option[String] = {
    val maybeSecret: Option[String] = sys.env.get(alias)
    maybeSecret.foreach(secret => secrets += (alias -> secret))
    maybeSecret
  }

  override def loadSecrets(secretMap: Map[String, String]): Future[Boolean] = {
    // Replaces the whole cache and discards entries that resolveSecret added; the returned Future
    // is already completed.
    secrets = secretMap
    Future.successful(true)
  }
}
