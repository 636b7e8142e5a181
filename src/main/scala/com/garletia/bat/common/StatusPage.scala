/*
 * Builds an HTML status page for a service: a title, a database section read from the HikariCP
 * pool MBean over JMX, and a list of external services. Implementers supply the service name, the
 * service map and the DB settings. When detailed is set, each service URL is probed over HTTP
 * through status, and the response is appended to its line.
 */
package com.garletia.bat.common

import java.lang.management.ManagementFactory
import javax.management.{JMX, ObjectName}

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import com.zaxxer.hikari.HikariPoolMXBean
import scala.concurrent.Await
import scala.concurrent.duration._
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.model.StatusCodes

trait StatusPage {

  def externalServices: Map[String, String] // name -> url

  def serviceName: String

  def db: DBInfo

  /**
   * Each entry shows the name, the URL and, when detailed, the probe response's string form.
   * Entries are joined with newlines rather than HTML breaks.
   */
  def services(detailed: Boolean) =
    "<p><h2>Services</h2></p>" + externalServices
      .map(entry => {
        entry._1 + ": " + entry._2 + " " + {
          if (detailed) status(entry._2) else ()
        }
      })
      .mkString("\n")

  /**
   * Each of the three counts calls dbInfo, so a separate MXBean proxy is made for each reading.
   */
  def dbSummary() = {
    s""" <p><h2>Database</h2></p>
      URL: ${db.url}</br>
      User: ${db.user}</br>
      Connections: Active(${dbInfo.getActiveConnections}) Idle(${dbInfo.getIdleConnections}) Total(${dbInfo.getTotalConnections})</br>
    """
  }

  def html(detailed: Boolean) = {
    // The database section is skipped when db is null, and the services section is skipped when
    // the map is empty.
    s""" <p><b><h1>${serviceName}</h1></b></p>

        ${if (db != null) dbSummary() else ""}

        ${if (externalServices.nonEmpty) services(detailed) else ""}


      """
  }

  def dbInfo(): HikariPoolMXBean = {
    val mBeanServer = ManagementFactory.getPlatformMBeanServer
    // The pool is looked up by this fixed object name, so only the pool registered under it is
    // reported.
    val poolName    = new ObjectName("com.zaxxer.hikari:type=Pool ()")
    JMX.newMXBeanProxy(mBeanServer, poolName, classOf[HikariPoolMXBean])
  }

  /**
   * Waits at most 200 ms. Any failure, including a slow reply, is returned as a 408 response
   * instead of being thrown. The actor system made for the call is terminated before it returns.
   */
  def status(url: String) = {

    // A new actor system and materializer are created for every probe, so a detailed page builds
    // one per listed service.
    implicit val system       = ActorSystem()
    implicit val materializer = ActorMaterializer()

    var response: HttpResponse = null
    try {
      val responseFuture: scala.concurrent.Future[HttpResponse] =
        Http().singleRequest(HttpRequest(uri = Uri.apply(url)))
      response = Await.result(responseFuture, 200 milliseconds)
    } catch {
      case e: Throwable => {
        response = HttpResponse(StatusCodes.RequestTimeout)
      }
    } finally {
      system.terminate()
    }
    response

  }

  case class DBInfo(url: String, user: String)

}
