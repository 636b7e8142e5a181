/*
 * Checks the request helpers used to call platform services. SGet and SPost add a session-extend
 * header and Basic credentials built from a token, and SPost keeps its body as a strict entity.
 * UploadRequestEntity builds a multipart zip upload from either a ByteString or a Source of known
 * length. The upload test drains each entity to text and checks both builds give the same parts.
 */
package com.garletia.bat.common.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpMethods, RequestEntity}
import akka.stream.scaladsl.Source
import akka.util.ByteString
import com.garletia.bat.common.http.SecuredRequestBuilding._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration._

class HttpTest {
  private val token = "dTpzZWNyZXQ=" // u:secret

  @Test def securedBuilders(): Unit = {
    implicit val ec: ExecutionContext = ExecutionContext.global
    val get = SGet("http://localhost/x", token)
    assertEquals(HttpMethods.GET, get.method)
    assertEquals(Some("true"), get.headers.find(_.is("x-anypoint-session-extend")).map(_.value))
    // The token is not sent as-is: it becomes Basic credentials with separate user and password.
    assertEquals(Some(Authorization(BasicHttpCredentials("u", "secret"))), get.header[Authorization])
    val post = SPost("http://localhost/x", "body", token)
    assertEquals("body", post.entity.asInstanceOf[akka.http.scaladsl.model.HttpEntity.Strict].data.utf8String)
  }

  @Test def uploadEntities(): Unit = {
    implicit val system: ActorSystem = ActorSystem("upload-test")
    // toStrict collects the streamed multipart body within 5 s, so it can be compared as text.
    def text(e: RequestEntity) = Await.result(e.toStrict(5.seconds), 5.seconds).data.utf8String
    try {
      val fromBytes  = text(Await.result(UploadRequestEntity.build(ByteString("zip!"), "suite"), 5.seconds))
      // The 4 is the byte length of "zip!", which the Source variant needs up front.
      val fromSource = text(Await.result(UploadRequestEntity.build(Source.single(ByteString("zip!")), 4, "suite"), 5.seconds))
      for (body <- Seq(fromBytes, fromSource)) {
        // The name "suite" becomes filename suite.zip in a part named "file".
        assertTrue(body, body.contains("""Content-Disposition: form-data; filename="suite.zip"; name="file""""))
        assertTrue(body, body.contains("Content-Type: application/zip") && body.contains("zip!"))
      }
    } finally system.terminate()
  }
}
