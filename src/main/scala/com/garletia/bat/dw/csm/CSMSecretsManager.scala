/*
 * Resolves secret aliases through the first provider found by ServiceLoader, caches each found
 * value in one shared map, and masks cached values in text, so a secret is masked only after
 * resolveSecret has returned it.
 */
package com.garletia.bat.dw.csm

import scala.collection.JavaConverters._

object CSMSecretsManager {

  lazy val loader: java.util.ServiceLoader[CSMSecretsProvider] = java.util.ServiceLoader.load(classOf[CSMSecretsProvider], classOf[CSMSecretsProvider].getClassLoader)

  lazy val providers = loader.iterator().asScala.toSeq

  private var secrets = Map[String, String]()

  def resolveSecret(alias: String): Option[String] = {
    val maybeStoredSecret: Option[String] = secrets.get(alias)

    if (maybeStoredSecret.isDefined){
      maybeStoredSecret
    }else{
      // Only the first provider is asked, and misses aren't cached, so the same alias queries it
      // again.
      providers.headOption match {
        case Some(provider) =>
          val maybeSecret: Option[String] = provider.resolveSecret(alias)
          if(maybeSecret.isDefined)
            secrets += (alias -> maybeSecret.get)
          maybeSecret
        case None => None
      }
    }
  }

  def obfuscateSecrets(text: String): String = {
    if(hasSecrets()){
      // Replaces every literal occurrence of each cached value with four asterisks.
      secrets.values.foldLeft(text) { (acc, v) =>
        Option(v).map(acc.replaceAllLiterally(_, "****")).getOrElse(acc)
      }
    }else text
  }

  def hasSecrets(): Boolean = secrets.nonEmpty
}
