/*
 * Tests shared helpers: EntityTableProtocol turning Item entities into JSON and back,
 * AnyJsonFormat, the transaction helpers, and StatusPage's HTML report. The status test sets up
 * everything the page reads before rendering it. That is an H2 Hikari pool registered as an MBean,
 * a local server that answers "up", and a port with no listener. Afterwards it waits for the
 * per-call actor systems to stop. The pool and the test actor system are closed in finally, so a
 * failed assertion does not leak them.
 */
package com.garletia.bat.common

import java.net.ServerSocket

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives._
import com.garletia.bat.common.exception.InvalidFieldException
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import mulesoft.persistence.{EntityInstance, EntityTable}
import mulesoft.`type`.annotation.Optional
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

object CommonTest {
  class ItemFields {
    var id: Int = 7 // the key createInstance gives
    var name: String = _
    var size: Long = 0
    @Optional var note: String = _
  }
  /**
   * Item combines the mutable fields with EntityInstance, so the table can read and set its vars
   * by column.
   */
  class Item extends ItemFields with EntityInstance[Item, Integer]
}

class CommonTest {
  import CommonTest._

  /**
   * The table uses "id" as the key column, with an Integer key type.
   */
  private val table = new EntityTable[Item, Integer](classOf[Item], "id")

  @Test def entityWrittenAndReadBack(): Unit = {
    val item = new Item; item.id = 3; item.name = "box"; item.size = 5L
    val json = EntityTableProtocol.write(table, item)
    // Fields are sorted by name so the check does not depend on JsObject's map order. The Long
    // size comes out as the string "5", while the Int id stays a number, and the unset note is
    // written as null.
    assertEquals("""{"id":3,"name":"box","note":null,"size":"5"}""", JsObject(json.fields.toSeq.sortBy(_._1): _*).compactPrint)
    val back = EntityTableProtocol.read(table, json)
    assertEquals((3, "box", 5L, null), (back.id, back.name, back.size, back.note))
    // A JSON id of 0 reads back as 7, the ItemFields default, whereas id 3 above was kept.
    assertEquals(7, EntityTableProtocol.read(table, """{"id":0,"name":"box"}""".parseJson.asJsObject).id)
  }

  @Test def requiredFieldNullRefused(): Unit = {
    // Missing id and size are accepted here, and note may be null because it is @Optional.
    assertNull(EntityTableProtocol.read(table, """{"name":"a","note":null}""".parseJson.asJsObject).note)
    // name is not optional, so a JSON null for it raises InvalidFieldException, whose message
    // names the field in upper case.
    try { EntityTableProtocol.read(table, """{"name":null}""".parseJson.asJsObject); fail() }
    catch { case e: InvalidFieldException => assertEquals("Field NAME can't be null", e.getMessage) }
  }

  @Test def anyJsonFormat(): Unit = {
    import EntityTableProtocol.AnyJsonFormat
    // Long and Int are written differently, matching the "size" field above.
    assertEquals(JsString("5"), AnyJsonFormat.write(5L))
    assertEquals(JsNumber(5), AnyJsonFormat.write(5))
    // Reading gives back the value's JSON text, quotes included, not the bare string.
    assertEquals("\"a\"", AnyJsonFormat.read(JsString("a")))
  }

  @Test def transactionsRunTheirBody(): Unit = {
    var ran = false
    transaction { ran = true }
    assertTrue(ran)
    // runInTransaction returns whatever its body yields.
    assertEquals(42, TransactionHelper.runInTransaction(42))
  }

  @Test def statusPage(): Unit = {
    implicit val system: ActorSystem = ActorSystem("status-test")
    val config = new HikariConfig()
    config.setJdbcUrl("jdbc:h2:mem:status"); config.setUsername("sa")
    // Registering the MBean is what lets the page report the pool's Active and Idle counts.
    config.setPoolName(""); config.setRegisterMbeans(true) // registered as "Pool ()"
    val pool = new HikariDataSource(config)
    // Port 0 lets the OS choose a free port, and the route answers "up" on any path.
    val up   = Await.result(Http().newServerAt("localhost", 0).bind(complete("up")), 10.seconds).localAddress.getPort
    // The socket is closed straight away, so nothing listens on this port during the test.
    val down = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    try {
      val page = new StatusPage {
        def externalServices = Map("up" -> s"http://localhost:$up/", "down" -> s"http://localhost:$down/")
        def serviceName = "svc"
        def db = DBInfo("jdbc:h2:mem:status", "sa")
      }
      page.status(s"http://localhost:$up/") // warms up the client within the 200 ms
      val html = page.html(true)
      assertTrue(html, html.contains("Connections: Active(0) Idle(") && html.contains("<h1>svc</h1>"))
      assertTrue(html, html.contains(s"up: http://localhost:$up/ HttpResponse(200 OK"))
      // A probe of the port with no listener is reported as 408 rather than as an error.
      assertTrue(html, html.contains(s"down: http://localhost:$down/ HttpResponse(408 Request Timeout"))
      // The actor systems made for each status call ("default") are all terminated
      def running = Thread.getAllStackTraces.keySet.asScala.exists(_.getName.startsWith("default-"))
      // Polls every 50 ms for up to 10 s until no thread named "default-…" remains.
      val deadline = System.currentTimeMillis + 10000
      while (running && System.currentTimeMillis < deadline) Thread.sleep(50)
      assertFalse(running)
    } finally { pool.close(); system.terminate() }
  }
}
