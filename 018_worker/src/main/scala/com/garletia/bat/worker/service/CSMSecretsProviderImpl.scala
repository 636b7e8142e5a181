package com.garletia.bat.worker.service

import com.garletia.bat.dw.csm.CSMSecretsProvider

class CSMSecretsProviderImpl extends CSMSecretsProvider {

  override def resolveSecret(alias: String): Option[String] = CSMSecretsHolder.secrets.get(alias) match {
    // Option(...) turns a null secret into None rather than Some(null).
    case Some(x) => Option(x.getSecret)
    case None    => None
  }

}
