/*
 * Tests the authenticated directive against an in-process PlatformServer seeded from a temp JSON
 * file with one user. The test logs in over HTTP to get a real token, then runs the route in
 * memory via Route.toFunction with a good token, a bad one, none, and an unknown check path. A
 * separate echo server shows that requestAuthentication asks for session extension. The digest
 * test pins the lowercase hex output of the SHA-1, SHA-256 and MD5 helpers.
 */
package com.garletia.bat.common.security

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{HttpMethods, HttpRequest, HttpEntity}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{ExceptionHandler, Route}
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.garletia.bat.common.security.AccessDirectives.authenticated
import com.garletia.bat.common.security.AnypointSchema.CoreServicesConfig
import org.junit.Assert._
import org.junit.Test
import platform.PlatformServer
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration._

class SecurityTest {

  @Test def authenticatedRoute(): Unit = {
    implicit val system: ActorSystem  = ActorSystem("auth-test")
    implicit val ec: ExecutionContext = system.dispatcher
    val data = File.createTempFile("platform", ".json")
    Files.write(data.toPath, """{"users":[{"username":"u","password":"p","organizationId":"o","organizationName":"O"}],
      "targets":[],"secrets":[],"oauthClients":[]}""".getBytes)
    // A free port is picked by opening and closing a socket, and the same port is given to both
    // the CLI and the worker.
    val port     = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val platform = PlatformServer.start(data, cliPort = port, workerPort = port)
    def call(path: String, token: Option[String]): String = {
      // Each call builds its own config: the platform's base URL plus the path the directive calls
      // to check the token.
      implicit val csc: CoreServicesConfig = CoreServicesConfig(s"http://localhost:$port", path)
      // Every exception completes with its simple class name, so the assertions can compare names.
      val route = handleExceptions(ExceptionHandler { case e => complete(e.getClass.getSimpleName) }) {
        authenticated(complete("in"))
      }
      // authenticated takes the whole header value as the token: no scheme before it
      val request = HttpRequest(headers = token.map(RawHeader("Authorization", _)).toList)
      Await.result(Route.toFunction(route).apply(request).flatMap(r => Unmarshal(r.entity).to[String]), 10.seconds)
    }
    try {
      val login = HttpRequest(HttpMethods.POST, s"http://localhost:$port/v1/auth/login",
        entity = HttpEntity("""{"username":"u","password":"p"}"""))
      val token = Await.result(akka.http.scaladsl.Http().singleRequest(login).flatMap(r => Unmarshal(r.entity).to[String]),
        10.seconds).parseJson.asJsObject.fields("token").convertTo[String]
      assertEquals("in", call("/accounts/api/me", Some(token)))
      // A token the platform does not know is refused the same way as a missing header.
      assertEquals("UnauthorizedException", call("/accounts/api/me", Some("YmFkOnRva2Vu")))
      assertEquals("UnauthorizedException", call("/accounts/api/me", None))
      assertEquals("Exception", call("/no/such/check", Some(token))) // 404: neither 2xx nor 401
      // The check asks core services to extend the session
      val echo = Await.result(Http().newServerAt("localhost", 0).bind(optionalHeaderValueByName(AnypointSessionExtend.name)(h => complete(h.toString))), 10.seconds)
      // Points the config at the echo server, so the response body shows what the check request
      // carried.
      implicit val csc: CoreServicesConfig = CoreServicesConfig(s"http://localhost:${echo.localAddress.getPort}", "/")
      // The echo answers with the Option's toString, so "Some(true)" means the header was sent
      // with value true.
      assertEquals("Some(true)", Await.result(AccessDirectives.requestAuthentication(token).flatMap(r => Unmarshal(r.entity).to[String]), 10.seconds))
    } finally { platform.stop(); system.terminate() }
  }

  @Test def digests(): Unit = {
    // The helpers return lowercase hex: 40 characters for SHA-1, 64 for SHA-256 and 32 for MD5.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncodingDirectives.sha("abc"))
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncodingDirectives.sha256("abc"))
    assertEquals("900150983cd24fb0d6963f7d28e17f72", EncodingDirectives.md5("abc"))
  }
}
