package com.garletia.bat.APIs

trait ConfigureUrls {
  def resolveWorkerHost(host: Option[String]): Endpoints = {
    val coreServicesEndpoint = s"https://${host.getOrElse("anypoint.garletia.com")}"
    val env                  = "(.*)\\.anypoint.garletia.com".r
    val batEnv               = "(.*)".r
    val prod                 = "(anypoint)\\..*".r

    val workerEndpoint = host match {
      case Some("ci")      => "http://localhost:8080"
      case Some("local")   => "https://bat-worker.qax.msap.io"
      case Some("prod")    => "https://anypoint.garletia.com/apitesting/worker/api"
      case Some(prod(_))   => "https://anypoint.garletia.com/apitesting/worker/api"
      case Some(env(e))    => s"https://$e.anypoint.garletia.com/apitesting/worker/api"
      case Some(batEnv(e)) => s"https://bat-worker.$e.msap.io"
      case Some(_)         => throw new IllegalArgumentException(s"Invalid host `$host` for workers API")
      case None            => "https://anypoint.garletia.com/apitesting/worker/api"
    }
    Endpoints(coreServicesEndpoint, workerEndpoint)
  }
}

object ConfigureUrls extends ConfigureUrls
