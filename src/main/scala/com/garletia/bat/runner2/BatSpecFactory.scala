/*
 * Compiles DataWeave spec scripts found through a project classloader into BatExecutableSpec
 * objects, keeping them in a bounded cache keyed by artifact id. It also reads config scripts,
 * type-checks scripts against a config's inferred type and runs reporter scripts. Compilation goes
 * through WeaveHelper, so compilation errors surface as plain exceptions with a formatted message.
 * Spec compilation is serialized on this object's lock, but cache lookups are not.
 */
package com.garletia.bat.runner2

import java.io.{BufferedWriter, Writer}
import java.net.{URL, URLClassLoader}
import java.util.concurrent.ConcurrentMap

import com.google.common.cache.CacheBuilder
import com.garletia.bat.runner.ClassLoaderUtils
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{ObjectValue, Value}
import org.mule.weave.v2.runtime._

import scala.io.Source
import scala.reflect.io.File
import scala.util.Try

object BatSpecFactory {

  val scriptingEngine: DataWeaveScriptingEngine = DataWeaveScriptingEngine()
  val configFolder = "config"

  /**
   * The size comes from the bat.max.cache.size system property, or 10000 entries when it is unset.
   * Guava evicts entries beyond that size, and the asMap view supplies the atomic putIfAbsent used
   * below.
   */
  val specCache: ConcurrentMap[BatProjectArtifactId, BatExecutableSpec] = CacheBuilder.newBuilder()
    .maximumSize(java.lang.Long.getLong("bat.max.cache.size", 10000))
    .build[BatProjectArtifactId, BatExecutableSpec]().asMap()

  /**
   * On a cache miss the spec is compiled without holding any lock on the cache, so two callers may
   * both compile it. Both then return whichever spec reached the cache first.
   */
  def executableSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier : String, context : BatSpecExecutionContext, specProjectClassloader: URLClassLoader) : BatExecutableSpec = {
        maybeDefinition match {
          case Some(definition) =>
            val maybeSpec = Option(specCache.get(definition))
            maybeSpec match {
              case None =>
                val compiledSpec = syncCompileSpec(nameIdentifier,specProjectClassloader)
                // putIfAbsent yields the spec cached earlier by another caller, or null if none was
                Option(specCache.putIfAbsent(definition,compiledSpec)).getOrElse(compiledSpec)
              case Some(s) => s
            }
          // No artifact id: compile without caching
          case None =>
            syncCompileSpec(nameIdentifier,specProjectClassloader)
        }
  }

  /**
   * Only one spec compiles at a time across all callers of executableSpec and validateSpec.
   */
  private def syncCompileSpec(nameIdentifier : String, specProjectClassloader : URLClassLoader): BatExecutableSpec = synchronized {
    compileSpec(nameIdentifier,specProjectClassloader)
  }

  private def compileSpec(nameIdentifier: String,
                          specProjectClassloader: URLClassLoader) = {
    // The spec's classloader is the context classloader while the script compiles. The script is
    // resolved through that loader, and "config" is declared as its only input name.
    ClassLoaderUtils.runWithContextClassloader(specProjectClassloader) { classloader =>
      val url = specProjectClassloader.getResource(nameIdentifier)
      val dataWeaveScript = WeaveHelper.withCompilationErrorFormatter {
                        scriptingEngine.compile(url, Array("config"))
                      }
      new BatExecutableSpec(dataWeaveScript, classloader)
    }
  }

  /**
   * Executes config/<name>.dwl, or config/default.dwl when no name is given, with empty bindings.
   */
  def readConfiguration(serviceManager: ServiceManager, configName: Option[String], classLoader: URLClassLoader): Value[_] = {
    val mayBeConfigUrl: Option[URL] = Option(getConfiguration(configName, classLoader))
    mayBeConfigUrl match {
      case None =>
        // No config found, return empty
        serviceManager.loggingService.logWarn("*** No config file was found ***")
        ObjectValue(Seq())
      case Some(configUrl) =>
       WeaveHelper.withCompilationErrorFormatter {
          val configScript: DataWeaveScript =
            scriptingEngine.compile(configUrl, Array[String]())
          configScript.exec(new ScriptingBindings())
        }
    }
  }

  private def getConfiguration(configName: Option[String], classLoader: URLClassLoader): URL = {
    // findResource searches only this loader's own URLs, not its parents. It returns null when
    // nothing is found, and readConfiguration turns that null into None.
    classLoader.findResource(getConfigPath(configName))
  }

  private def getConfigPath(configName: Option[String]) = {
    // For example, Some("qa") gives config/qa.dwl.
    s"$configFolder/${configName.getOrElse("default")}.dwl"
  }

  /**
   * Any failure, such as a missing resource or a compilation error, comes back as a Left instead
   * of being thrown.
   */
  def validateScript(resourceName: String, maybeConfig: Option[String]): Either[Throwable, DataWeaveScript] = {
    Try {
      // The config's inferred type lets the spec be checked against the shape of its config input.
      // A config that cannot be read leaves it untyped.
      val weaveType: Option[Type] = Option(Source.fromResource(getConfigPath(maybeConfig))).flatMap(content => {
        Try(try content.mkString finally content.close()).toOption.flatMap(scriptingEngine.inferTypeOf)
      })
      val resourceUrl: URL = ClassLoaderUtils.getResource(resourceName)
      val inputType = new InputType("config", weaveType)
      val scriptFile: File = File(resourceUrl.toURI.getPath)
      scriptingEngine.compile(scriptFile.jfile, Array(inputType))
    }.toEither
  }

  def validateSpec(maybeDefinition: Option[BatProjectArtifactId],
                    nameIdentifier: String,
                    context: BatSpecExecutionContext,
                    specProjectClassloader: URLClassLoader): Either[Throwable, BatExecutableSpec] = {
    // A successful validation with an artifact id also fills the cache.
    Try(executableSpec(maybeDefinition, nameIdentifier, context, specProjectClassloader)).toEither
  }

  /**
   * All four inputs are bound as Java values. The rendered text goes only to target, and the
   * method itself returns Unit.
   */
  def runReporter(serviceManager: ServiceManager, reporterUrl: URL, payload: Any, stdOut: String, stdErr: String, target: Option[Writer], options: Map[String, Object]) = {
    val reporterDwScript = WeaveHelper.withCompilationErrorFormatter {
      scriptingEngine.compile(reporterUrl,
        Array("payload", "stdOut", "stdErr", "options"))
    }
    val bindings: ScriptingBindings = new ScriptingBindings()
    bindings.addBinding("payload", payload, "application/java")
    bindings.addBinding("stdOut", stdOut, "application/java")
    bindings.addBinding("stdErr", stdErr, "application/java")
    bindings.addBinding("options", options, "application/java")
    val result: DataWeaveResult = reporterDwScript.write(bindings, serviceManager)
    result.getContentAsString
    if (target.isDefined) {
        // Closing the BufferedWriter also closes target, even when writing fails.
        val bw = new BufferedWriter(target.get)
        try bw.write(result.getContentAsString) finally bw.close()
    }
  }

}
