/*
 * Adapts the shared CSMSecretsHolder map to CSMSecretsProvider: loadSecrets replaces the whole
 * map, and resolveSecret and secrets read it, so lookups see only the latest load.
 */
package com.garletia.bat.worker.service

import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.runner.model.BatSecret

import scala.concurrent.Future

class CSMSecretsProviderImpl extends CSMSecretsProvider {

  override def resolveSecret(alias: String): Option[String] = CSMSecretsHolder.secrets.get(alias) match {
    // Option(...) turns a null secret into None rather than Some(null).
    case Some(x) => Option(x.getSecret)
    case None    => None
  }

  override def secrets: Map[String, String] = CSMSecretsHolder.secrets.map { case (alias, s) => alias -> s.getSecret }

  override def loadSecrets(secretMap: Map[String, String]): Future[Boolean] = {
    // Each value is wrapped in a BatSecret with the other fields empty; unlisted aliases disappear
    // because nothing is merged.
    CSMSecretsHolder.secrets = secretMap.map { case (alias, value) => alias -> BatSecret("", "", "", "", "", "", value) }
    // The assignment is synchronous, so the future is already complete.
    Future.successful(true)
  }

}
