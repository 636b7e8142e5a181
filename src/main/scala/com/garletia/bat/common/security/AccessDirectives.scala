/*
 * Wraps an Akka HTTP route so it runs only after the caller's Authorization header is checked
 * against a configured core-services endpoint. The outbound status decides whether the inner route
 * runs or the returned future fails.
 */
package com.garletia.bat.common.security

import AnypointSchema._

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpHeader, HttpRequest, StatusCodes, Uri}
import akka.http.scaladsl.server.{RequestContext, Route}
import akka.stream.Materializer
import com.garletia.bat.common.exception.UnauthorizedException

import scala.concurrent.{ExecutionContext, Future}

/**
 * Authenticates requests against the Anypoint core services
 */
trait AccessDirectives {

  /**
   * Matches on the lowercased header name, and when several Authorization headers exist the first
   * one wins.
   */
  private def getTokenHeader(ctx: RequestContext): HttpHeader = {
    val filteredHeaders = ctx.request.headers
      .filter(_.is(Authorization.name.toLowerCase))

    if (filteredHeaders.isEmpty) {
      throw new UnauthorizedException("Missing token Bearer")
    }
    filteredHeaders.head
  }

  def requestAuthentication(token: String)(implicit sys: ActorSystem, csc: CoreServicesConfig, fm: Materializer) = {
    val http = Http(sys)
    val uri = csc.baseUri + csc.path

    // The raw value of the incoming header is reused as the outbound credentials.
    val headers = Authorization(BasicHttpCredentials(token)) :: AnypointSessionExtend("true") :: Nil

    http.singleRequest(HttpRequest(uri = Uri(uri), headers = headers))
  }

  def authenticated(route: Route)
                   (implicit sys: ActorSystem, csc: CoreServicesConfig, fm: Materializer, ec: ExecutionContext) = { ctx: RequestContext =>
    // A missing header throws here, before any outbound call is made, rather than inside the
    // future.
    requestAuthentication(getTokenHeader(ctx).value()).flatMap {
      response =>
        // Draining the entity first keeps the connection reusable whichever branch follows.
        response.discardEntityBytes(fm)
        if (response.status.isSuccess()) {
          route(ctx) // authenticated
        } else if (response.status == StatusCodes.Unauthorized) {
          throw new UnauthorizedException("Acces denied") // unauthorized 401
        } else {
          throw new Exception("There was a problem checking your credentials. Details: " + response.entity)
        }

    }
  }

}

object AccessDirectives extends AccessDirectives
