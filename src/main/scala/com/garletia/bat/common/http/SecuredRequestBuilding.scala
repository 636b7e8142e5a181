/*
 * Builds akka-http requests for common HTTP methods, each carrying an AnypointSessionExtend header
 * set to "true" plus a Basic Authorization header made from the caller's token. Every apply
 * overload funnels into the final Uri-and-entity apply, turning strings into Uri and marshalling
 * any typed content first. The builders live in the trait and are also reachable through its
 * companion object.
 */
package com.garletia.bat.common.http

import akka.http.scaladsl.client.RequestBuilding
import akka.http.scaladsl.marshalling.{Marshal, ToEntityMarshaller}
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpEntity, HttpMethod, HttpMethods, HttpRequest, RequestEntity, Uri}
import akka.util.Timeout
import com.garletia.bat.common.security.AnypointSessionExtend

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

trait SecuredRequestBuilding extends RequestBuilding{

  class SecureRequestBuilder(val method: HttpMethod) {

    /**
     * Passes HttpEntity.Empty as a RequestEntity, so this resolves to the String-and-entity
     * overload rather than the generic content one.
     */
    def apply(uri: String, token:String): HttpRequest = apply(uri, HttpEntity.Empty,token)

    def apply[T](uri: String, content: T, token:String)(implicit m: ToEntityMarshaller[T], ec: ExecutionContext): HttpRequest =
      apply(uri, Some(content),token)

    def apply[T](uri: String, content: Option[T], token:String)(implicit m: ToEntityMarshaller[T], ec: ExecutionContext): HttpRequest =
      apply(Uri(uri), content, token)

    def apply(uri: String, entity: RequestEntity, token:String): HttpRequest = apply(Uri(uri), entity, token)

    def apply[T](uri: Uri, content: Option[T], token:String)(implicit m: ToEntityMarshaller[T], timeout: Timeout = 1.second,
                                            ec: ExecutionContext): HttpRequest =
      content match {
        // No content gives the same bodiless request as the token-only overload.
        case None                 ⇒ apply(uri, HttpEntity.Empty, token)
        case Some(value) ⇒
          // Blocks the calling thread up to the timeout, one second by default; slower marshalling
          // throws instead of returning a request.
          val entity = Await.result(Marshal(value).to[RequestEntity], timeout.duration)
          apply(uri, entity,token)
      }

    def apply(uri: Uri, entity: RequestEntity, token:String): HttpRequest ={
      // The token goes to BasicHttpCredentials as a single string, so it must already be in
      // encoded Basic credential form.
      val authHeaders = List(AnypointSessionExtend("true"),Authorization(BasicHttpCredentials(token)))
      HttpRequest(method, uri, authHeaders, entity)}

  }

  val SGet = new SecureRequestBuilder(HttpMethods.GET)
  val SPost = new SecureRequestBuilder(HttpMethods.POST)
  val SPut = new SecureRequestBuilder(HttpMethods.PUT)
  val SPatch = new SecureRequestBuilder(HttpMethods.PATCH)
  val SDelete = new SecureRequestBuilder(HttpMethods.DELETE)
  val SOptions = new SecureRequestBuilder(HttpMethods.OPTIONS)
  val SHead = new SecureRequestBuilder(HttpMethods.HEAD)
}

object SecuredRequestBuilding extends SecuredRequestBuilding
