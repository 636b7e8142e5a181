/*
 * Holds a test suite specification in mutable fields, filled either one by one or through the
 * companion apply, which copies each argument into a new instance. validate checks that test files
 * exist and the suite is set, then has each file check itself. updateMetadata copies execution
 * identifiers into a result's metadata map.
 */
package com.garletia.bat.runner.model

import com.garletia.bat.dw.dao.BATTestResult

import java.net.URL
import scala.reflect.io.File

class BatSpec {

  var suite: BatSuite = BatSuite("Unnamed test suite")
  var files: List[BatSpecFile] = List()
  var libs: List[String] = List()
  var reporters: List[BatReporter] = List()
  var metadata: Map[String, Any] = Map()
  var secrets: Map[String, BatSecret] = Map()
  var secretsByConfig: Map[String, Map[String, BatSecret]] = Map()

  /**
   * A None config looks up the "default" entry, and an unknown config adds nothing, leaving only
   * the global secrets.
   */
  def effectiveSecrets(config: Option[String]): Map[String, BatSecret] = {
    // Config-specific secrets override the global ones
    secrets ++ secretsByConfig.getOrElse(config.getOrElse("default"), Map())
  }

  /**
   * Any value that is missing from the execution deletes its key, so the result's metadata never
   * keeps an older entry under that name. executionNumber is turned into its decimal string first.
   */
  def updateMetadata(execution: Execution, result: BATTestResult): Unit = {
    ensureProperty("testId", execution.testId, result)
    ensureProperty("scheduleId", execution.scheduleId, result)
    ensureProperty("targetId", execution.targetId, result)
    ensureProperty("organizationId", execution.organizationId, result)
    ensureProperty("executionNumber", execution.executionNumber.map(Integer.toString), result)
    ensureProperty("executionId", execution.executionId, result)
    ensureProperty("configuration", execution.configuration, result)
    ensureProperty("artifactId", execution.artifactId, result)
    ensureProperty("token", execution.token, result)
  }

  private def ensureProperty(name: String, maybeValue: Option[String], result: BATTestResult): Unit = {
    if (maybeValue.isDefined) {
      result.getMetadata.put(name, maybeValue.get)
    } else {
      result.getMetadata.remove(name)
    }
  }

  /**
   * Files are checked before the suite, so a spec with no files reports that error even when suite
   * is also null. An empty list fails just like null.
   */
  def validate(): Unit = {
    if (files == null || files.isEmpty) {
      throw new IllegalArgumentException("Invalid bat.yaml: you must define at least one test file.")
    } else {
      if (suite == null) {
        throw new IllegalArgumentException("Invalid bat.yaml: undefined suite attributes.")
      }

      files.foreach(f => f.validate())
    }
  }

}

object BatSpec {

  def apply(suite : BatSuite,
            files : List[BatSpecFile],
            libs: List[String],
            reporters : List[BatReporter],
            metadata : Map[String, Any],
            secrets: Map[String, BatSecret],
            secretsByConfig: Map[String, Map[String, BatSecret]] = Map() ): BatSpec = {
    val batSpec = new BatSpec()
    batSpec.suite = suite
    batSpec.files = files
    batSpec.libs = libs
    batSpec.reporters = reporters
    batSpec.metadata = metadata
    batSpec.secrets = secrets
    batSpec.secretsByConfig = secretsByConfig
    batSpec
  }

  def getUrl(path: String): URL = {
    File(path).toURL
  }
}
