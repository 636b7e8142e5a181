/*
 * Builds the core-services and worker endpoint URLs from an optional host, falling back to the
 * mutable default host and worker path.
 */
package com.garletia.bat.runner.apis

trait ConfigureUrls {
  var ANYPOINT_HOST = "anypoint.garletia.com"
  var WORKER_API = "/apitesting/worker/api"

  def resolveWorkerHost(host: Option[String]): Endpoints = {
    val coreServicesEndpoint = s"https://${host.getOrElse(ANYPOINT_HOST)}"
    val workerEndpoint = host match {
      case Some("ci") => "http://localhost:8080"
      case Some("local") => "https://bat-worker.qa.example"
      case Some(value) => s"https://$value$WORKER_API"
      case Some(_) => throw new IllegalArgumentException(s"Invalid host `$host` for workers API")
      case None => s"https://$ANYPOINT_HOST$WORKER_API"
    }
    Endpoints(coreServicesEndpoint, workerEndpoint)
  }
}

object ConfigureUrls extends ConfigureUrls
