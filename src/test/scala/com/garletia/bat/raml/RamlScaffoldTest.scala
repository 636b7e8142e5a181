/*
 * Tests scaffolding a DataWeave BDD suite from RAML. A RAML file with nested resources, an
 * included JSON example and a resource without a body example is written to a temp dir. TestSuite
 * parses it into scenarios numbered from one, one for each method and response code. The tests
 * check printing, selection by number, variables, request bodies and the messages for missing
 * payloads. The CLI path feeds scenario numbers through stdin and reads out.dwl from the working
 * directory.
 */
package com.garletia.bat.raml

import java.io.StringReader
import java.nio.file.{Files, Path}

import com.garletia.bat.{EntryPoint, TestSupport}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class RamlScaffoldTest {

  private val dir: Path = Files.createTempDirectory("raml")
  private def write(name: String, text: String): String = Files.write(dir.resolve(name), text.getBytes).toString
  // item.json must exist before the RAML is parsed, so that its !include resolves.
  write("item.json", """{"sku": "A"}""")
  /**
   * This gives six scenarios in order: GET 200, POST 201, POST 400, DELETE 204, items POST 201 and
   * orders POST 201.
   */
  private val api = write("api.raml",
    """#%RAML 1.0
      |title: Users API
      |baseUri: http://h/v1
      |/users:
      |  get:
      |    description: List users
      |    queryParameters: {q: , limit: }
      |    responses: {200: }
      |  post:
      |    description: Create a user
      |    headers: {X-Token: }
      |    body: {application/json: {example: {"id": 1, "name": "Ann"}}}
      |    responses: {201: , 400: }
      |  /{id}:
      |    delete:
      |      description: Remove a user
      |      responses: {204: }
      |    /items:
      |      post:
      |        description: Add an item
      |        body: {application/json: {example: !include item.json}}
      |        responses: {201: }
      |/orders:
      |  post:
      |    description: Create an order
      |    responses: {201: }
      |""".stripMargin)

  /**
   * TestSuite yields a Future, and a parse failure surfaces here as the thrown exception.
   */
  private def suite(file: String) = Await.result(TestSuite(new java.io.File(file)), 10.seconds)

  @Test def generateFromRamlWritesTheSelectedScenarios(): Unit = {
    val userDir = System.getProperty("user.dir")
    // user.dir is pointed at the temp dir so "api.raml" and out.dwl resolve there, and it is
    // restored in finally.
    System.setProperty("user.dir", dir.toString)
    // Stdin "1 4" picks GET 200 and DELETE 204.
    val status = try Console.withIn(new StringReader("1 4\n")) { EntryPoint.run(Array("generate", "from_raml", "api.raml")) }
      finally System.setProperty("user.dir", userDir)
    assertEquals(0, status)
    val out = new String(Files.readAllBytes(dir.resolve("out.dwl")))
    assertTrue(out, out.startsWith("%dw 2.0\nimport * from bat::BDD\n"))
    assertTrue(out, out.contains("suite(\"Users API\") in [\n  it must 'List users' in [\n    GET `$(server)/v1/users?q=$(q)&limit=$(limit)` with {  } assert [\n      $.response.status mustEqual 200\n    ]\n  ],\n  it must 'Remove a user'"))
  }

  @Test def aGeneratedSuiteRunsAgainstItsServer(): Unit = {
    // Picks 2 and 4 (POST 201 and DELETE 204), and the first element of the pair is the exit
    // status.
    assertEquals(0, TestSupport.bat(dir.toFile, "generate", "from_raml", "api.raml")("2 4\n")._1)
    val out = dir.resolve("out.dwl")
    // The server placeholder is swapped for the test API's URL and id for "7", so both requests
    // reach a real endpoint.
    TestSupport.write(out.toFile, new String(Files.readAllBytes(out)).replace("\"http://localhost\"", "\"" + TestSupport.api + "\"").replace("var id = \"...\"", "var id = \"7\""))
    val (status, console) = TestSupport.bat(dir.toFile, "out.dwl")
    assertEquals(console, 0, status)
    assertTrue(console, console.contains("  Create a user") && console.contains("201 must equal 201") && console.contains("204 must equal 204"))
  }

  @Test def scenariosAreNumberedFromOneAndPickedByNumber(): Unit = {
    val s = suite(api)
    assertEquals(List(1, 2, 3, 4, 5, 6), s.scenariosMap.keys.toList.sorted)
    assertEquals("DELETE $(server)/v1/users/$(id) 204", s.scenariosMap(4).minimalPrint)
    assertTrue(s.printOptions.contains("\t3 - POST $(server)/v1/users 400\n"))
    // Picked scenarios keep the order given, so "3 1" puts the 400 check before the 200 one.
    val picked = s.toDataWeave("3 1").get
    assertTrue(picked.indexOf("mustEqual 400") < picked.indexOf("mustEqual 200"))
    assertEquals(2, "it must".r.findAllIn(picked).size)
    // An out-of-range number, an empty string and a non-number all give a Failure rather than an
    // empty suite.
    assertTrue(Seq("9", "", "x").forall(s.toDataWeave(_).isFailure))
  }

  @Test def uriAndQueryParametersBecomeVariables(): Unit = {
    val all = suite(api).toDataWeave().get
    // Each URI and query parameter is declared once, before "---", in the order first met.
    assertTrue(all, all.contains("var server = \"http://localhost\"\nvar q = \"...\"\nvar limit = \"...\"\nvar id = \"...\"\n---"))
    assertTrue(all.contains("POST `$(server)/v1/users/$(id)/items`"))
  }

  @Test def postBodyComesFromTheExampleElseAMessage(): Unit = {
    val s = suite(api)
    val all = s.toDataWeave().get
    // Declared headers get a '...' placeholder, and the JSON example is rendered as a DataWeave
    // object.
    assertTrue(all, all.contains("with { headers: {'Content-Type': 'application/json',\n'X-Token': '...'}, body: {id:1,name:\"Ann\"} }"))
    assertTrue(all, all.contains("with { headers: {'Content-Type': 'application/json'}, body: {sku: \"A\"} }"))
    // A POST without an example gets an empty "with", and a message for it is recorded.
    assertTrue(all, all.contains("POST `$(server)/v1/orders` with {  }"))
    assertEquals(Seq("Payload or examples are missing for POST /orders"), s.messages)
  }

  @Test def nonConformingRamlIsRefused(): Unit = {
    val e = Try(suite(write("bad.raml", "title: x\n/a:\n  get:\n"))).failed.get
    // A file whose first line is not the RAML 1.0 header is refused with that reason.
    assertTrue(e.getMessage, e.getMessage.startsWith("Parsing failed due to:\nthe first line must be '#%RAML 1.0'"))
  }
}
