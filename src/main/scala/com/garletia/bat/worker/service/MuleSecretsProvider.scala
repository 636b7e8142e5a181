/*
 * Keeps secrets in a mutable in-memory map; resolveSecret looks aliases up in whichever map
 * loadSecrets stored last.
 */
package com.garletia.bat.worker.service

import com.garletia.bat.dw.csm.CSMSecretsProvider

import scala.concurrent.Future

class MuleSecretsProvider(targetId: String, organizationId: String, targetSecret: String)
    extends CSMSecretsProvider {
  var secrets: Map[String, String] = Map()

  override def resolveSecret(alias: String): Option[String] = {
    secrets.get(alias) match {
      case Some(x) => Option(x)
      case None => None
    }
  }

  /**
   * Replaces the previous map rather than merging into it, and returns an already-completed true.
   */
  override def loadSecrets(secretMap: Map[String, String]): Future[Boolean] = {
    this.secrets = secretMap
    Future.successful(true)
  }
}
