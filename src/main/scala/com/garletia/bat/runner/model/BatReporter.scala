/*
 * Describes one reporter: a report type or a local file, free-form options and an optional output
 * path. The resource name is derived from the type and looked up through a ContextRunner, both to
 * check that it exists and to read it. Options may name a TRANSFORMATION resource and may carry
 * `<alias>` placeholders, which resolveSecretOptions replaces in place. getWriter opens the output
 * file when one is set.
 */
package com.garletia.bat.runner.model

import java.io.{File, FileWriter, InputStream, Writer}
import java.net.URL

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.runner.compiler.ContextRunner

case class BatReporter(
                        @JsonScalaEnumeration(classOf[ReportType]) var `type`: ReportType.ReportType,
                        var file: String,
                        var outFile: Option[String] = None,
                        var options: Map[String, Object] = Map()) {

  @JsonIgnore
  lazy val name: String = {
    if(`type` == null){
      file
    }
    else `type` match {
      case ReportType.Local => file
      case _ => s"bat/Reporters/${`type`}.dwl"
    }
  }

  @JsonIgnore
  def reporterUrl(contextRunner: ContextRunner): URL = contextRunner.findResource(name)
  @JsonIgnore
  def inputStream(contextRunner: ContextRunner): InputStream = contextRunner.getResourceAsStream(name)

  @JsonIgnore
  def isCustom : Boolean = {
    // Local counts as custom because it is not listed, and a null type is custom unless file
    // spells out a built-in path.
    val builtInReporters =       Seq(ReportType.NewRelic,ReportType.Slack,ReportType.SumoLogic,ReportType.PagerDuty,ReportType.JUnit,ReportType.JSON,ReportType.HTML,ReportType.Email)
    val builtInReportersNames =   builtInReporters.map(n => s"bat/Reporters/$n.dwl")
    (`type` != null && !builtInReporters.contains(`type`)) || (!builtInReportersNames.contains(name))
  }

  def hasTransformation: Boolean = {
    options != null && options.contains("TRANSFORMATION")
  }

  def ensureExists(contextRunner: ContextRunner): Unit = {
    // A null stream means the reporter resource wasn't found; a found one is closed again.
    val stream = inputStream(contextRunner)
    if(stream == null) {
      throw new Exception(
        s"Reporter type `${`type`}` unknown or `$file` not found."
      )
    }
    stream.close()
  }

  @JsonIgnore
  lazy val transformationName: String = options("TRANSFORMATION").toString
  @JsonIgnore
  def transformationUrl(contextRunner: ContextRunner): URL =
    contextRunner.findResource(transformationName)

  // Option values written as `<alias>` are replaced by the secret resolved for that alias
  def resolveSecretOptions(secretsProvider: CSMSecretsProvider): Unit = {
    if (options != null) {
      // Non-alias values become strings. A missing alias throws before the reassignment, leaving
      // options unchanged.
      options = options.map {
        case (key, opt) => {
          val as = opt.toString
          if (as.startsWith("<") && as.endsWith(">")) {
            val alias = as.drop(1).dropRight(1)
            val secret = secretsProvider.resolveSecret(alias)
            if (!secret.isDefined) {
              throw new Exception(s"Secret alias $alias does not exist")
            }
            key -> secret.get
          }
          else (key -> as)
        }
      }
    }
  }

  @JsonIgnore
  def getWriter: Option[Writer] = {
    if(outFile.isEmpty)
      None
    else {
      // Any existing file is deleted and recreated empty, so each writer overwrites earlier
      // output.
      val fileToDelete = new File(outFile.get)
      if (fileToDelete.exists)
        fileToDelete.delete

      var file = new File(outFile.get)
      file.createNewFile

      Some(new FileWriter(file))
    }
  }
}
