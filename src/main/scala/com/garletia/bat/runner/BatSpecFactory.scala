/*
 * Compiles DataWeave scripts for test specs, configurations, reporters and transformations, all
 * through one shared scripting engine. Specs are compiled with the project's classloader as the
 * context loader. When an artifact id is given, each compiled spec is cached under that id in a
 * size-bounded cache; without one, the spec is compiled on every call. Configurations are read
 * from config/<name>.dwl resources, and a missing one yields an empty object. Reporters and
 * transformations are compiled against five named inputs that are bound as Java values.
 */
package com.garletia.bat.runner

import java.io.{BufferedWriter, Writer}
import java.net.{URL, URLClassLoader}
import java.util.concurrent.ConcurrentMap

import com.google.common.cache.CacheBuilder
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.values.{ObjectValue, Value}
import org.mule.weave.v2.runtime.{DataWeaveScriptingEngine, InputType, ScriptingBindings}
import org.mule.weave.v2.sdk.NameIdentifierHelper
import org.mule.weave.v2.ts.ObjectType

import scala.io.Source
import scala.reflect.io.File
import scala.util.Try

/**
 * Contains the methods to build the BatExecutableSpecs and configurations.
 * This class will cache the scripts using as a key the artifact coordinates
 */
object BatSpecFactory {

  val scriptingEngine = DataWeaveScriptingEngine()
  val configFolder = "config"
  val DEFAULT_FILES: Seq[String] = Seq("bat.yaml", "bat.yml", "main.dwl", "test.dwl")
  /**
   * The size limit comes from the system property bat.max.cache.size, defaulting to 10000, and the
   * cache evicts entries once that size is reached; asMap gives a concurrent map view.
   */
  val specCache: ConcurrentMap[BatProjectArtifactId, BatExecutableSpec] = CacheBuilder.newBuilder().maximumSize(java.lang.Long.getLong("bat.max.cache.size", 10000L)).build[BatProjectArtifactId, BatExecutableSpec]().asMap()

  def executableSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, context: BatSpecExecutionContext, specProjectClassloader: URLClassLoader): BatExecutableSpec = {
    maybeDefinition match {
      case Some(definition) => {
        // A miss returns null, which Option turns into None.
        Option(specCache.get(definition)) match {
          case None => {
            val spec = syncCompileSpec(nameIdentifier, specProjectClassloader)
            // Two threads that miss at the same time both compile; putIfAbsent keeps the first
            // entry, but each caller returns the spec it compiled itself.
            specCache.putIfAbsent(definition, spec)
            spec
          }
          case Some(s) => {
            s
          }
        }        
      }
      case None => syncCompileSpec(nameIdentifier, specProjectClassloader)
    }
  }
  

  private def syncCompileSpec(nameIdentifier: String, specProjectClassloader: URLClassLoader) = {
    // Locking on the object serialises every compile, across all classloaders.
    this.synchronized({
      compileSpec(nameIdentifier, specProjectClassloader)
    })
  }

  private def compileSpec(nameIdentifier: String, specProjectClassloader: URLClassLoader): BatExecutableSpec = {
    ClassLoaderUtils.runWithContextClassloader(specProjectClassloader)(classloader => {
      val dataWeaveScript = WeaveHelper.withCompilationErrorFormatter({
        // Both config and secrets are declared with no type.
        val inputTypes = Array[InputType](
          new InputType("config", None),
          new InputType("secrets", None)
        )
        scriptingEngine.compile(NameIdentifierHelper.fromWeaveFilePath(nameIdentifier), inputTypes)
      })
      // The spec keeps the classloader passed to the block for later execution.
      new BatExecutableSpec(dataWeaveScript, classloader)
    })
  }

  def readConfiguration(serviceManager: ServiceManager, configName: String, classLoader: URLClassLoader): Value[_] = {
    Option(getConfiguration(configName, classLoader)) match {
      case None => {
        serviceManager.loggingService.logWarn("*** No config file was found ***")
        // A missing config is logged as a warning and becomes an empty object rather than an
        // error.
        ObjectValue(Seq())
      }
      case Some(configUrl) =>
        WeaveHelper.withCompilationErrorFormatter({
          val result = scriptingEngine.compile(configUrl, Array[String]()).exec(new ScriptingBindings())
          // Materialize before close so the value does not depend on the closed result; close runs
          // even when materializing fails.
          try result.getResultMaterialized finally result.close()
        })
    }
  }

  private def getConfiguration(configName: String, classLoader: URLClassLoader) = {
    // findResource searches only this loader's own URLs, not its parent's.
    classLoader.findResource(getConfigPath(configName))
  }

  private def getConfigPath(configName: String) = {
    // For example, "dev" becomes "config/dev.dwl".
    s"${configFolder}/$configName.dwl"
  }

  def validateScript(resourceName: String, config: String): Either[Throwable, org.mule.weave.v2.runtime.DataWeaveScript] = {
    Try {
      // Infers the config's type from its script so the spec compiles against it; a config that
      // cannot be read, or None, leaves config untyped.
      val weaveType = Option(Source.fromResource(getConfigPath(config)))
        .flatMap(content => Try(try content.mkString finally content.close()).toOption.flatMap(scriptingEngine.inferTypeOf))
      val resourceUrl = ClassLoaderUtils.getResource(resourceName)
      val inputType = new InputType("config", weaveType)
      // Unlike in compileSpec, secrets is typed as an object here.
      val secretsType = new InputType("secrets", Some(ObjectType()))
      val scriptFile = File.apply(resourceUrl.toURI.getPath).jfile
      // Any failure in this block, including a compile error, becomes a Left.
      scriptingEngine.compile(scriptFile, Array(inputType, secretsType))
    }.toEither
  }

  def validateSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, context: BatSpecExecutionContext, specProjectClassloader: URLClassLoader): Either[Throwable, BatExecutableSpec] = {
    Try {
      // Goes through the same cache as executableSpec, so a spec that validates is also cached.
      executableSpec(maybeDefinition, nameIdentifier, context, specProjectClassloader)
    }.toEither
  }

  def runReporter(serviceManager: ServiceManager, reporterUrl: URL, payload: Any, stdOut: String, stdErr: String, writer: Option[Writer], options: Map[String, Object], context: Map[String, Object]): Unit = {
    val (reporterScript, bindings) = compile(reporterUrl, payload, stdOut, stdErr, options, context)
    // The whole output is rendered to a string before anything is written.
    val result = reporterScript.write(bindings, serviceManager).getContentAsString
    if(writer.isDefined){
      val bw = new BufferedWriter(writer.get)
      serviceManager.lookupCustomService(classOf[CSMSecretsProvider]) match {
        case Some(secretsProvider) => bw.write(secretsProvider.obfuscateSecrets(result))
        case None => bw.write(result)
      }
      // Closing the buffered writer flushes it and also closes the writer that was passed in.
      bw.close()
    }
  }

  def runTransformation(serviceManager: ServiceManager, transformationUrl: URL, payload: BATTestResult, stdOut: String, stdErr: String, writer: Option[Writer], options: Map[String, Object], context: Map[String, Object]): String = {
    val (transformationScript, bindings) = compile(transformationUrl, payload, stdOut, stdErr, options, context)
    // Returns the rendered output to the caller instead of writing it.
    transformationScript.write(bindings, serviceManager).getContentAsString
  }

  private def compile(reporterUrl: URL, payload: Any, stdOut: String, stdErr: String, options: Map[String, Object], context: Map[String, Object]) = {
    import scala.collection.JavaConverters._
    val script = WeaveHelper.withCompilationErrorFormatter({
      // These input names must match the binding names added below.
      scriptingEngine.compile(reporterUrl, Array[String]("payload", "stdOut", "stdErr", "options", "context"))
    })
    val bindings: ScriptingBindings = new ScriptingBindings()
    bindings.addBinding("payload", payload, "application/java")
    bindings.addBinding("stdOut", stdOut, "application/java")
    bindings.addBinding("stdErr", stdErr, "application/java")
    // The Scala maps are converted to Java maps so they can be bound as application/java values.
    bindings.addBinding("options", options.asJava, "application/java")
    bindings.addBinding("context", context.asJava, "application/java")
    (script, bindings)
  }

}
