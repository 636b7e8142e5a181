/*
 * Extends the shared URL configuration so that choosing an environment also sets the CLI API host.
 * For core services, the host is first mapped to an environment name by getEnvForCoreServices.
 */
package com.garletia.bat

import com.garletia.bat.APIs.ConfigureUrls

object ConfigureCLIUrls extends ConfigureUrls {

  override def configureWithEnv(env: String): Unit = {
    super.configureWithEnv(env)
    CLIXAPI.host = env match {
      case "local" => "http://localhost:9009"
      case "ci" => "http://localhost:9999"
      case "prod" => "https://cli-xapi.prod.example"
      case "stgxdr" => "https://cli-xapi.stgxdr.example"
      case "stgx" => "https://cli-xapi.stgx.example"
      case "qax" => "https://cli-xapi.qax.example"
      case "devx" => "https://cli-xapi.devx.example"
      // Any unlisted environment name fails here, after the parent configuration has already been
      // applied.
      case _ =>
        throw new IllegalArgumentException(s"Cannot get cli-xapi-host for env $env")
    }
  }

  def configureWithCoreServices(host: Option[String]): Unit = {
    configureWithEnv(getEnvForCoreServices(host))
  }

  def configureWithCoreServices(host: String): Unit = {
    configureWithEnv(getEnvForCoreServices(host))
  }
}
