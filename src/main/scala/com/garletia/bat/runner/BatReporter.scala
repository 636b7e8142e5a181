/*
 * Describes one configured reporter and finds its resources through a ContextRunner. Every
 * resource lookup goes through name: a Local or null type uses file as given, and any other type
 * maps to a bundled .dwl script under bat/Reporters. ensureExists fails early when that resource
 * cannot be opened. resolveSecretOptions replaces options in place with resolved values. getWriter
 * recreates the output file.
 */
package com.garletia.bat.runner

import java.io.{File => JFile, _}
import java.net.URL

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.runner.compiler.ContextRunner

// Reporters

case class BatReporter(@JsonScalaEnumeration(classOf[ReportType]) var `type`: ReportType.ReportType, var file: String, var outFile: Option[String] = None, var options: Map[String, Object] = Map()) {

  @JsonIgnore
  lazy val name: String = {
    // A null type also falls back to file. For example, type Local with file "r.dwl" gives
    // "r.dwl", while type X gives "bat/Reporters/X.dwl".
    if (`type` == null) file
    else if (`type` == ReportType.Local) file
    else s"bat/Reporters/${`type`}.dwl"
  }

  @JsonIgnore
  def reporterUrl(contextRunner: ContextRunner): URL = contextRunner.findResource(name)

  @JsonIgnore
  def inputStream(contextRunner: ContextRunner): InputStream = contextRunner.getResourceAsStream(name)

  @JsonIgnore
  def isCustom: Boolean = {
    (`type` != null && `type` == ReportType.Custom) || name == s"bat/Reporters/${ReportType.Custom}.dwl"
  }

  def hasTransformation: Boolean = options != null && options.contains("TRANSFORMATION")

  def ensureExists(contextRunner: ContextRunner): Unit = {
    val stream = inputStream(contextRunner)
    if (stream == null) throw new Exception(s"Reporter type `${`type`}` unknown or `$file` not found.")
    // The stream is only probed for presence and closed at once, so nothing is read here.
    stream.close()
  }

  @JsonIgnore
  lazy val transformationName: String = options("TRANSFORMATION").toString

  @JsonIgnore
  def transformationUrl(contextRunner: ContextRunner): URL = contextRunner.findResource(transformationName)

  // Option values written as "<alias>" are replaced by the secret resolved for that alias
  def resolveSecretOptions(secretsProvider: CSMSecretsProvider): Unit = {
    if (options != null) options = options.map {
      case (key, opt) =>
        // Values that are not secret references are stored back as their string form. For example,
        // "<db>" looks up the alias "db".
        val s = opt.toString
        if (s.startsWith("<") && s.endsWith(">")) {
          val alias = s.drop(1).dropRight(1)
          secretsProvider.resolveSecret(alias) match {
            case Some(secret) => key -> secret
            // An unknown alias aborts the rewrite, and options keeps its previous value because
            // the assignment happens only after the map completes.
            case None => throw new Exception(s"Secret alias $alias does not exist")
          }
        } else key -> s
    }

  }

  @JsonIgnore
  def getWriter: Option[Writer] = {
    if (outFile.isEmpty) return None

    // Custom reporters accept only paths ending in "json": "out.json" passes and "out.xml" throws.
    if (isCustom && !outFile.get.endsWith("json")) {
      throw new Exception("Only json is supported for reporting output file.")
    }

    val fileToDelete: JFile = new JFile(outFile.get)
    // Deleting and recreating the file means output starts empty. The caller owns the returned
    // writer.
    if (fileToDelete.exists()) fileToDelete.delete()

    val file = new JFile(outFile.get)
    file.createNewFile()

    Some(new FileWriter(file))
  }
}
