/*
 * Holds a spec's mutable settings (suite, files, libraries, reporters, metadata and secrets) and
 * helpers used around an execution. Secrets come from a supplied resolver only when the spec
 * defines none. The resolver receives the targetId and organizationId metadata and the
 * targetSecret environment variable. updateMetadata mirrors an execution's identifiers into a
 * result's metadata map. printError prints a red framed error to standard output.
 */
package com.garletia.bat.runner

import java.net.URL

import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.runner.model.{BatSpecFile, BatSuite}

class BatSpec() {

  var suite: BatSuite = BatSuite("Unnamed test suite")
  var files: List[BatSpecFile] = Nil
  var libs: List[String] = Nil
  var reporters: List[BatReporter] = Nil
  var metadata: Map[String, Any] = Map()
  var secrets: Map[String, BatSecret] = Map()

  def resolveSecrets(f: (Map[String, BatSecret], Option[String], Option[String], Option[String]) => Map[String, BatSecret]): Map[String, BatSecret] = {
    // Non-empty spec secrets are returned unchanged, and in that case f is never called.
    if (secrets.isEmpty) {
      val targetId = metadata.get("targetId").map(_.toString)
      val orgId = metadata.get("organizationId").map(_.toString)
      val targetSecret = Option(System.getenv("targetSecret"))
      f(this.secrets, targetId, orgId, targetSecret)
    } else this.secrets
  }

  def updateMetadata(execution: Execution, result: BATTestResult): Unit = {
    ensureProperty("testId", execution.testId, result)
    ensureProperty("scheduleId", execution.scheduleId, result)
    ensureProperty("targetId", execution.targetId, result)
    ensureProperty("organizationId", execution.organizationId, result)
    ensureProperty("executionNumber", execution.executionNumber.map(_.toString), result)
    ensureProperty("executionId", execution.executionId, result)
    ensureProperty("configuration", execution.configuration, result)
    ensureProperty("artifactId", execution.artifactId, result)
    ensureProperty("token", execution.token, result)
  }

  private def ensureProperty(name: String, maybeValue: Option[String], result: BATTestResult) : Unit = {
    // An absent value removes the key so no earlier value survives. For example, executionNumber
    // Some(3) stores "3", while None deletes it.
    if(maybeValue.isDefined) result.getMetadata.put(name, maybeValue.get)
    else result.getMetadata.remove(name)
  }

  def printError(e: Throwable, file: Option[String] = None): Unit = {
    val verticalRed = Console.RED + "│  " + Console.RESET
    val line = file.getOrElse("")
    // The top rule is padded to 78 minus the label length. For labels longer than 78 characters,
    // "─" * n yields an empty string.
    println(Console.RED + "┌" + Console.RESET + " " + line + " " + Console.RED + ("─" * (78 - line.length)) + Console.RESET)
    // Prefixes every message line with the red bar. An exception without a message prints only
    // the frame.
    Option(e.getMessage).foreach(message => println(verticalRed + message.replaceAll("\n", "\n" + verticalRed)))
    println(Console.RED + "└" + ("─" * 80) + " " + Console.RESET)
  }
}

object BatSpec {

  import scala.reflect.io.File
  import scala.reflect.io.Path._

  def getUrl(path: String): URL = {
    // Converts a filesystem path string into a URL through scala.reflect.io.File.
    File(path).toURL
  }
}
