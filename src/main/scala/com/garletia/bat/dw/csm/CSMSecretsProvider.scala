/*
 * Resolves secrets by alias, loads them asynchronously, and masks every non-blank known secret
 * value in text with ****.
 */
package com.garletia.bat.dw.csm

import scala.concurrent.Future

trait CSMSecretsProvider {

  def resolveSecret(alias: String): Option[String]
  def loadSecrets(aliasSecretIdMap: Map[String, String]): Future[Boolean]
  def secrets: Map[String, String]
  def obfuscateSecrets(text: String): String = {
    if (hasSecrets) {
      secrets.values.foldLeft(text) {
        // Whitespace-only secrets are skipped so that ordinary spacing in the text is not masked.
        case (text, secret: String) if secret.trim.nonEmpty => Option(secret).map(text.replaceAllLiterally(_, "****")).getOrElse(text)
        case (text, _) => text
      }
    } else {
      text
    }
  }
  def hasSecrets: Boolean = secrets.nonEmpty
}
