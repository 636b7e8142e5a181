package com.garletia.bat

import java.io.{ByteArrayOutputStream, File, PrintStream, StringReader}
import java.net.InetSocketAddress
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import platform.PlatformServer

/** Suites written to temp folders, the CLI run as a user runs it, and the platform stand-in. */
object TestSupport {

  /** The platform on the ports env `ci` points at, shared by the test classes of this JVM. */
  lazy val platform: PlatformServer = {
    val server = PlatformServer.start(new File("stubs/platform-data.json"))
    sys.addShutdownHook(server.stop())
    server
  }

  /** An API on this machine: GET `/health` or `…/7` gives 200, DELETE `…/7` 204, other paths 404;
    * POST gives 201 for a JSON body with a name, else 400. */
  lazy val api: String = {
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", exchange => {
      val (path, body) = (exchange.getRequestURI.getPath, scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
      val status = exchange.getRequestMethod match {
        case "POST" => if (exchange.getRequestHeaders.getFirst("Content-Type") == "application/json" && body.contains("\"name\"")) 201 else 400
        case "DELETE" => if (path.endsWith("/7")) 204 else 404
        case _ => if (path == "/health" || path.endsWith("/7")) 200 else 404
      }
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    })
    server.start()
    sys.addShutdownHook(server.stop(0))
    s"http://localhost:${server.getAddress.getPort}"
  }

  val organization = "1c191b45-87a3-4091-b681-6a6e6e019c06"

  def folder(files: (String, String)*): File = {
    val dir = Files.createTempDirectory("suite").toFile
    files.foreach { case (name, text) =>
      val file = new File(dir, name)
      file.getParentFile.mkdirs()
      write(file, text.stripMargin)
    }
    dir
  }

  def read(file: File): String = new String(Files.readAllBytes(file.toPath), "UTF-8")

  def write(file: File, text: String): Unit = Files.write(file.toPath, text.getBytes("UTF-8"))

  /** What `block` printed, and its result. */
  def captured[T](block: => T): (T, String) = {
    val buffer = new ByteArrayOutputStream()
    val out = System.out
    System.setOut(new PrintStream(buffer, true, "UTF-8"))
    val result = try block finally System.setOut(out)
    (result, buffer.toString("UTF-8"))
  }

  /** `bat args` started in `dir`, answering prompts with `input`: its exit status and output. */
  def bat(dir: File, args: String*)(implicit input: String = ""): (Int, String) = {
    val userDir = System.getProperty("user.dir")
    System.setProperty("user.dir", dir.getAbsolutePath)
    try captured(Console.withIn(new StringReader(input))(EntryPoint.run(args.toArray)))
    finally System.setProperty("user.dir", userDir)
  }

  /** A suite: a passing file, a soft-failing one, and two configurations. */
  def sampleSuite(extra: (String, String)*): File = folder(Seq(
    "bat.yaml" ->
      """suite:
        |  name: "Sample suite"
        |files:
        |  - file: tests/passing.dwl
        |  - file: tests/failing.dwl
        |    softFail: true
        |""",
    "config/default.dwl" -> "%dw 2.0\noutput application/json\n---\n{ label: \"default\" }",
    "config/qa.dwl" -> "%dw 2.0\noutput application/json\n---\n{ label: \"qa\" }",
    "tests/passing.dwl" ->
      """%dw 2.0
        |output application/json
        |---
        |{ kind: "TEST", name: "passing with " ++ config.label, pass: true }""",
    "tests/failing.dwl" ->
      """%dw 2.0
        |output application/json
        |---
        |{ kind: "TEST", name: "failing", pass: 1 == 2 }""") ++ extra: _*)
}
