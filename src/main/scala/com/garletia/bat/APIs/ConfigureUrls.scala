/*
 * Maps a host or env name to a core-services URL and a worker URL, and can install that pair into
 * WorkerAPI. It also maps a core-services URL back to its env name, so configureWithEnv and
 * getEnvForCoreServices round-trip.
 */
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

  /**
   * Points WorkerAPI at the platform of an env: "prod", "ci" (this machine) or a named one, e.g.
   * "qax" uses qax.anypoint.garletia.com.
   */
  def configureWithEnv(env: String): Unit = WorkerAPI.setEndpoints(env match {
    // "ci" skips resolveWorkerHost so that both endpoints, not only the worker, point at
    // localhost.
    case "ci" => Endpoints("http://localhost:8080", "http://localhost:8080")
    case "prod" => resolveWorkerHost(None)
    case e => resolveWorkerHost(Some(s"$e.anypoint.garletia.com"))
  })

  /**
   * The env whose core services live at host, e.g. "https://qax.anypoint.garletia.com" gives "qax".
   */
  def getEnvForCoreServices(host: String): String = host.replaceFirst("^https?://", "").stripSuffix("/") match {
    case "anypoint.garletia.com" => "prod"
    case "localhost:8080" => "ci"
    case e if e.endsWith(".anypoint.garletia.com") => e.stripSuffix(".anypoint.garletia.com")
    case _ => throw new IllegalArgumentException(s"Unknown core services host `$host`")
  }

  /**
   * An absent host is read as prod, like resolveWorkerHost(None).
   */
  def getEnvForCoreServices(host: Option[String]): String = host.map(getEnvForCoreServices).getOrElse("prod")
}

object ConfigureUrls extends ConfigureUrls
