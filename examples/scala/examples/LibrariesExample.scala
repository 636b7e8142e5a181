/*
 * Runs each service library call once, in sequence, and prints what it gives. The order is JSON
 * round-trips of an entity, transaction wrappers, hash helpers, an authenticated route on a
 * locally bound service, secured request builders, multipart upload entities and a database-backed
 * status page. One actor system and its dispatcher serve every HTTP call, and each future is
 * awaited on the main thread. The login token from the platform server is reused by the later
 * sections, so login has to come first. Resources are closed at the end and the process exits
 * explicitly.
 */
package examples

import java.io.File
import java.net.ServerSocket

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{HttpEntity, HttpMethods, HttpRequest, HttpResponse, RequestEntity, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.ExceptionHandler
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.scaladsl.Source
import akka.util.ByteString
import com.garletia.bat.common.exception.{InvalidFieldException, UnauthorizedException}
import com.garletia.bat.common.http.SecuredRequestBuilding._
import com.garletia.bat.common.http.UploadRequestEntity
import com.garletia.bat.common.security.AnypointSchema.CoreServicesConfig
import com.garletia.bat.common.security.{AccessDirectives, EncodingDirectives}
import com.garletia.bat.common.{EntityTableProtocol, StatusPage, TransactionHelper, transaction}
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import mulesoft.persistence.{EntityInstance, EntityTable}
import mulesoft.`type`.annotation.Optional
import platform.PlatformServer
import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Uses each public call of the service libraries com.garletia.bat.common and common.http and prints what it gives.
 * Run from the repository root (it reads stubs/platform-data.json); needs H2 on the classpath.
 */
object LibrariesExample {

  // The fields sit on the superclass, where EntityTableProtocol looks for the required ones.
  class PersonFields {
    var id: Int = 0
    var name: String = _
    var age: Long = 0
    /**
     * Unlike the three fields above, nickname is marked optional, so a null here is the case the
     * read-back line shows.
     */
    @Optional var nickname: String = _
  }
  /**
   * Person adds no members; its Integer key type matches the table built below.
   */
  class Person extends PersonFields with EntityInstance[Person, Integer]

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem  = ActorSystem("libraries-example")
    implicit val ec: ExecutionContext = system.dispatcher
    // Blocks the main thread for at most 10 seconds; a slower call throws a TimeoutException and
    // ends the run.
    def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
    // Renders a response as its status followed by its body text.
    def text(r: HttpResponse): String = s"${r.status} ${await(Unmarshal(r.entity).to[String])}"
    // Binding port 0 lets the OS choose a port, and the socket is closed straight away; the port
    // is only likely to be free when it is reused.
    def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

    println("== EntityTableProtocol")
    val table = new EntityTable[Person, Integer](classOf[Person], "id")
    val ada   = new Person; ada.id = 1; ada.name = "Ada"; ada.age = 36
    val json  = EntityTableProtocol.write(table, ada)
    println(s"write: ${json.compactPrint}")
    val back = EntityTableProtocol.read(table, json)
    println(s"read back: id=${back.id} name=${back.name} age=${back.age} nickname=${back.nickname}")
    // Bob's JSON carries the empty key and leaves out age, to show how read handles that key.
    val bob = EntityTableProtocol.read(table, s"""{"id":${EntityTable.DEFAULT_EMPTY_KEY},"name":"Bob"}""".parseJson.asJsObject)
    println(s"read with the empty key ${EntityTable.DEFAULT_EMPTY_KEY}: key left as created, id=${bob.id} name=${bob.name}")
    // Only InvalidFieldException is caught; name is not optional, so a null for it is rejected,
    // and any other exception ends the run.
    try EntityTableProtocol.read(table, """{"name":null}""".parseJson.asJsObject)
    catch { case e: InvalidFieldException => println(s"read with a null required field: ${e.getMessage}") }

    println("== transaction / TransactionHelper")
    transaction { println("transaction: body ran") }
    println(s"TransactionHelper.runInTransaction(6 * 7): ${TransactionHelper.runInTransaction(6 * 7)}")

    println("== EncodingDirectives")
    println(s"sha(abc):    ${EncodingDirectives.sha("abc")}")
    println(s"sha256(abc): ${EncodingDirectives.sha256("abc")}")
    println(s"md5(abc):    ${EncodingDirectives.md5("abc")}")

    println("== AccessDirectives.authenticated, against the platform stand-in")
    // One port is passed as both cliPort and workerPort, so a single listener serves both.
    val platformPort = freePort()
    val platform = PlatformServer.start(new File("stubs/platform-data.json"), cliPort = platformPort, workerPort = platformPort)
    val login = HttpRequest(HttpMethods.POST, s"http://localhost:$platformPort/v1/auth/login",
      entity = HttpEntity("""{"username":"bat-user","password":"bat-password"}"""))
    // A response without a "token" field throws NoSuchElementException here.
    val token = await(Http().singleRequest(login).flatMap(r => Unmarshal(r.entity).to[String]))
      .parseJson.asJsObject.fields("token").convertTo[String]
    // The implicit config is what AccessDirectives.authenticated picks up for the check against
    // /accounts/api/me.
    implicit val csc: CoreServicesConfig = CoreServicesConfig(s"http://localhost:$platformPort", "/accounts/api/me")
    // Turns UnauthorizedException into a 401 carrying its message; other exceptions keep the
    // default handling.
    val unauthorized = ExceptionHandler { case e: UnauthorizedException => complete(StatusCodes.Unauthorized, e.getMessage) }
    val service = handleExceptions(unauthorized) {
      concat(
        path("hello") { AccessDirectives.authenticated(complete("hello, authenticated caller")) },
        path("health") { complete("up") })
    }
    // Port 0 again; the real port is read back from the bound address.
    val servicePort = await(Http().newServerAt("localhost", 0).bind(service)).localAddress.getPort
    // The whole Authorization value is the token, with no scheme before it.
    for ((label, header) <- Seq("valid token" -> Some(token), "bad token" -> Some("YmFkOnRva2Vu"), "no token" -> None)) {
      // None gives an empty header list, so that request has no Authorization header at all.
      val request = HttpRequest(uri = s"http://localhost:$servicePort/hello", headers = header.map(RawHeader("Authorization", _)).toList)
      println(s"GET /hello with $label: ${text(await(Http().singleRequest(request)))}")
    }

    println("== SecuredRequestBuilding")
    val me = SGet(s"http://localhost:$platformPort/accounts/api/me", token)
    println(s"SGet: ${me.method.value} ${me.uri} headers ${me.headers.map(h => s"${h.name}: ${h.value}").mkString(", ")}")
    println(s"  sent to the platform: ${text(await(Http().singleRequest(me)))}")
    val post = SPost(s"http://localhost:$platformPort/anything", "some text", token)
    // The POST is only built and printed, never sent.
    println(s"SPost: ${post.method.value} ${post.uri} entity ${post.entity}")

    println("== UploadRequestEntity.build")
    // Prints -1 when the length is unknown, then the first Content-Disposition line of the strict
    // body.
    def show(e: RequestEntity) = s"${e.contentType.mediaType} ${e.contentLengthOption.getOrElse(-1L)} bytes, " +
      await(e.toStrict(5.seconds)).data.utf8String.linesIterator.find(_.startsWith("Content-Disposition")).getOrElse("")
    println(s"from bytes:  ${show(await(UploadRequestEntity.build(ByteString("PK zip bytes"), "suite")))}")
    // 12 is the byte length of "PK zip bytes", given because a Source carries no length of its
    // own.
    println(s"from source: ${show(await(UploadRequestEntity.build(Source.single(ByteString("PK zip bytes")), 12, "suite")))}")

    println("== StatusPage.html(true)")
    val config = new HikariConfig()
    config.setJdbcUrl("jdbc:h2:mem:example")
    config.setUsername("sa")
    // StatusPage reads the MBean "com.zaxxer.hikari:type=Pool ()": an empty pool name, MBeans on.
    config.setPoolName("")
    config.setRegisterMbeans(true)
    val pool = new HikariDataSource(config)
    val page = new StatusPage {
      // Nothing in this program listens on the fresh port behind "down".
      val externalServices = Map("health" -> s"http://localhost:$servicePort/health", "down" -> s"http://localhost:${freePort()}/")
      val serviceName      = "libraries-example"
      val db               = DBInfo(config.getJdbcUrl, config.getUsername)
    }
    // The HTML is trimmed line by line and blank lines are dropped before printing.
    page.html(true).linesIterator.map(_.trim).filter(_.nonEmpty).foreach(println)

    pool.close()
    platform.stop()
    await(system.terminate())
    // StatusPage.status starts an actor system per call and never stops it, so exit explicitly.
    sys.exit(0)
  }
}
