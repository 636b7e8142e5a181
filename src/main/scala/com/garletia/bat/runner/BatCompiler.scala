package com.garletia.bat.runner

import java.io.BufferedWriter
import java.net.URL

import com.github.blemale.scaffeine.Scaffeine
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.BATTestResult
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.values.{ObjectValue, Value}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime._
import org.mule.weave.v2.sdk.WeaveResourceFactory
import org.mule.weave.v2.ts.ObjectType

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.io.Source
import scala.util.Try

/**
  * A helper that compile DW scripts
  */
trait BatCompiler {

  def scriptingEngine: DataWeaveScriptingEngine

  /**
   * These names must match the bindings supplied when tests run.
   */
  val testsImplicitInputs = Array("config", "secrets")
  /**
   * These names must match the bindings set in addBindings.
   */
  val reportersImplicitInputs = Array("payload", "stdOut", "stdErr", "options", "context")
  val DEFAULT_FILES = Seq("bat.yaml", "bat.yml", "main.dwl", "test.dwl")
  val configFolder = "config"

  /**
    * Provides an URL to the specific config from a given context
    * @param configName : name of the config
    * @param contextRunner : the context to find the configs
    */
  def getConfigurationUrl(configName: String, contextRunner: ContextRunner): URL = {
    contextRunner.findResource(getConfigPath(configName))
  }

  /**
    * Get the specific config path by name
    * @param configName : name of the config
    */
  def getConfigPath(configName: String): String = {
    // For example, "dev" gives "config/dev.dwl".
    s"${configFolder}/${configName}.dwl"
  }

  /**
    * Compiles a spec for the given artifact definition
    *
    * @param maybeDefinition : the ID of the artifact the spec belongs to
    * @param nameIdentifier   : the execution path
    * @param context : context where the spec will run
    * @return the compiled spec
    */
  def compileExecutableSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, context: BatSpecExecutionContext): BatExecutableSpec = {
    // The base trait ignores maybeDefinition. Only BatCachingCompiler uses it, as part of its
    // cache key.
    compileExecutableSpec(nameIdentifier, context)
  }

  /**
    * Compiles a spec
    *
    * @param nameIdentifier : the execution path
    * @param context : context where the spec will run
    * @return the compiled spec
    */
  def compileExecutableSpec(nameIdentifier: String, context: BatSpecExecutionContext): BatExecutableSpec = {
    syncCompileSpec(nameIdentifier, context.contextRunner)
  }

  /**
    * Compiles a reporter
    *
    * @param reporterUrl : the execution path
    * @param payload
    * @param stdOut
    * @param stdErr
    * @param contextRunner : context where the reporter will run
    * @return the compiled script and the configured bindings
    */
  def compileReporter(reporterUrl: URL, payload: Any, stdOut: String, stdErr: String, options: Map[String, Object], context: Map[String, Object], contextRunner: ContextRunner): (DataWeaveScript, ScriptingBindings) = {
    val script = compileScript(reporterUrl, reportersImplicitInputs, contextRunner)
    val bindings: ScriptingBindings = new ScriptingBindings()
    addBindings(payload, stdOut, stdErr, options, context, bindings)
    (script, bindings)
  }

  /**
    * Compiles a reporter
    *
    * @param nameIdentifier : identifier for the reporter
    * @param reporterUrl : the execution path
    * @param payload
    * @param stdOut
    * @param stdErr
    * @param contextRunner : context where the reporter will run
    * @return the compiled script and the configured bindings
    */
  def compileReporter(nameIdentifier: NameIdentifier, reporterUrl: URL, payload: Any, stdOut: String, stdErr: String, options: Map[String, Object], context: Map[String, Object], contextRunner: ContextRunner): (DataWeaveScript, ScriptingBindings) = {
    val script = compileScript(nameIdentifier, reporterUrl, reportersImplicitInputs, contextRunner)
    val bindings: ScriptingBindings = new ScriptingBindings()
    addBindings(payload, stdOut, stdErr, options, context, bindings)
    (script, bindings)
  }

  private def addBindings(payload: Any, stdOut: String, stdErr: String, options: Map[String, AnyRef], context: Map[String, AnyRef], bindings: ScriptingBindings): ScriptingBindings = {
    // Every input is bound as application/java. options and context are converted to Java maps so
    // the script sees them as Java objects.
    bindings.addBinding("payload", payload, "application/java")
    bindings.addBinding("stdOut", stdOut, "application/java")
    bindings.addBinding("stdErr", stdErr, "application/java")
    bindings.addBinding("options", options.asJava, "application/java")
    bindings.addBinding("context", context.asJava, "application/java")
  }

  /**
    * Synchronous compilation of the Spec
    *
    * @param nameIdentifier : the execution path
    * @param contextRunner : context where the spec will run
    * @return the compiled spec
    */
  def syncCompileSpec(nameIdentifier: String, contextRunner: ContextRunner): BatExecutableSpec = {
    // Locks on this compiler instance, so all spec compilations through one instance run one at a
    // time. The cache lookup in BatCachingCompiler happens outside this lock.
    this.synchronized {
      compileSpec(nameIdentifier, contextRunner)
    }
  }

  /**
    * Compiles a Spec in a nameIdentifier, in a given location
    *
    * @param nameIdentifier : identifier for the spec to be compiled
    * @param contextRunner : the context where all the specs will run
    * @return The compiled scripts
    */
  def compileSpec(nameIdentifier: String, contextRunner: ContextRunner): BatExecutableSpec = {
    val dataWeaveScript = compileScript(nameIdentifier, testsImplicitInputs, contextRunner)
    new BatExecutableSpec(dataWeaveScript)
  }

  /**
    * Compiles a Script in a given location
    *
    * @param nameIdentifier     : identifier for the script to be compiled
    * @param implicitInputs   : input that are expected to receive when executed
    * @param contextRunner : the context where all the specs will run
    * @return The compiled scripts
    */
  def compileScript(nameIdentifier: String, implicitInputs: Array[String], contextRunner: ContextRunner): DataWeaveScript = {
    contextRunner.execute(() => {
      WeaveHelper.withCompilationErrorFormatter {
        scriptingEngine.compile(
          contextRunner.findResource(nameIdentifier),
          implicitInputs
        )
      }
    })
  }

  /**
    * Compiles a Script in the given URL with typed implicit inputs
    *
    * @param scriptUrl        : location of the script to be compiled
    * @param implicitInputTypes   : typed inputs that are expected to receive when executed
    * @param contextRunner : the context where all the specs will run
    * @return The compiled scripts
    */
  def compileScript(scriptUrl: URL, implicitInputTypes: Array[InputType], contextRunner: ContextRunner): DataWeaveScript = {
    contextRunner.execute(() => {
      // scriptUrl must point to a local file; its path is decoded, so spaces in it are kept.
      val scriptFile = new java.io.File(scriptUrl.toURI)
      WeaveHelper.withCompilationErrorFormatter {
        scriptingEngine.compile(scriptFile, implicitInputTypes)
      }
    })
  }

  /**
    * Compiles a Script in the given URL and a kind of implicit input
    *
    * @param scriptUrl        : name of the script to be compiled
    * @param implicitInputTypes   : input that are expected to receive when executed
    * @param contextRunner : the context where all the specs will run
    * @return The compiled scripts
    */
  def compileScript(scriptUrl: URL, implicitInputTypes: Array[String], contextRunner: ContextRunner): DataWeaveScript = {
    contextRunner.execute(() => {
      WeaveHelper.withCompilationErrorFormatter {
          scriptingEngine.compile(scriptUrl, implicitInputTypes)
      }
    })
  }

  /**
    * Compiles a Script in the given URL, a name and a kind of implicit input
    *
    * @param nameIdentifier   : identifier for the script to be compiled
    * @param scriptUrl        : name of the script to be compiled
    * @param implicitInputTypes   : input that are expected to receive when executed
    * @param contextRunner : the context where all the specs will run
    * @return The compiled scripts
    */
  def compileScript(nameIdentifier: NameIdentifier, scriptUrl: URL, implicitInputTypes: Array[String], contextRunner: ContextRunner): DataWeaveScript = {
    contextRunner.execute(() => {
      WeaveHelper.withCompilationErrorFormatter {
        val value = WeaveResourceFactory.fromUrl(scriptUrl)
        // The content is compiled under nameIdentifier rather than the URL, and the implicit
        // inputs get no declared type.
        scriptingEngine.compile(value.content, nameIdentifier, implicitInputTypes.map(InputType(_, None)))
      }
    })
  }

  /**
    * reads and Get the configuration for the given location
    *
    * @param serviceManager
    * @param configName : name of the config to be read
    * @param contextRunner : the context where all the specs will run
    * @return returns the value of configuration or empty Object if not found
    */
  def readConfiguration(serviceManager: ServiceManager, configName: String, contextRunner: ContextRunner): Value[_] = {
    // findResource may give null when the config is missing. Option turns that into None, and an
    // empty object is returned instead of failing.
    val mayBeConfigUrl = Option(getConfigurationUrl(configName, contextRunner))
    mayBeConfigUrl match {
      case None =>
        serviceManager.loggingService.logWarn("*** No config file was found ***")
        ObjectValue(Seq())
      case Some(configUrl) =>
        val result = compileScript(configUrl, Array[String](), contextRunner).exec(new ScriptingBindings())
        // The result is materialized before close so the returned value does not depend on the
        // closed result; close runs even when materializing fails.
        try result.getResultMaterialized finally result.close()
    }
  }

  /**
    * Validates script
    *
    * @param resourceName : the Identifier for the resource to be validated
    * @param config : config where the resource will run
    * @param contextRunner : the context where all the specs will run
    * @return returns Either Right(spec) or Left(exception)
    */
  def validateScript(resourceName: String, config: String, contextRunner: ContextRunner): Either[Throwable, DataWeaveScript] = {
    // Any failure, including a missing resource or a compile error, is returned as Left rather
    // than thrown.
    Try {
      // The config type comes from the classpath via Source.fromResource, not from contextRunner.
      // When the config cannot be read or no type can be inferred, "config" stays untyped.
      val weaveType = Option(Source.fromResource(getConfigPath(config)))
        .flatMap(content => Try(try content.mkString finally content.close()).toOption.flatMap(scriptingEngine.inferTypeOf))

      val resourceUrl = contextRunner.findResource(resourceName)

      val inputType = InputType("config", weaveType)
      // Secrets are only known to be an object, so they get a bare ObjectType.
      val secretsType = InputType("secrets", Some(ObjectType()))

      val types = Array(inputType, secretsType)

      compileScript(resourceUrl, types, contextRunner)

    }.toEither
  }

  /**
    * Validates spec
    *
    * @param maybeDefinition
    * @param nameIdentifier : the Identifier for the spec to be validated
    * @param executionContext : context where the spec will run
    * @return returns Either Right(spec) or Left(exception)
    */
  def validateSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, executionContext: BatSpecExecutionContext): Either[Throwable, BatExecutableSpec] = {
    Try {
      compileExecutableSpec(maybeDefinition, nameIdentifier, executionContext)
    }.toEither
  }

  /**
    * Runs a Reporter Script
    *
    * @param serviceManager
    * @param nameIdentifier : identifier for the reporter
    * @param reporterUrl : the execution path
    * @param payload
    * @param stdOut
    * @param stdErr
    * @param writer
    * @param contextRunner : context where reporter is to be executed
    */
  def runReporter(serviceManager: ServiceManager, nameIdentifier: NameIdentifier, reporterUrl: URL, payload: Any, stdOut: String, stdErr: String, writer: Option[java.io.Writer], options: Map[String, Object], context: Map[String, Object], contextRunner: ContextRunner): Unit = {
    val (script: DataWeaveScript, bindings: ScriptingBindings) = compileReporter(nameIdentifier, reporterUrl, payload, stdOut, stdErr, options, context, contextRunner)
    // The script always runs, even when writer is None, in which case the output is discarded.
    val result = contextRunner.execute(() => {script.write(bindings, serviceManager).getContentAsString()})
    if (writer.isDefined) {
      // Closing bw also closes the caller's writer, so the writer cannot be reused after this
      // call.
      val bw = new BufferedWriter(writer.get)
      // When a CSMSecretsProvider is registered, the output goes through it before being written.
      // Otherwise it is written unchanged. The writer is closed even when writing fails.
      try serviceManager.lookupCustomService(classOf[CSMSecretsProvider]) match {
        case Some(secretsProvider) => bw.write(secretsProvider.obfuscateSecrets(result))
        case _ => bw.write(result)
      } finally bw.close()
    }
  }

  /**
    * Runs a Transformation
    *
    * @param serviceManager
    * @param nameIdentifier : identifier for the spec
    * @param transformationUrl : the execution path
    * @param payload
    * @param stdOut
    * @param stdErr
    * @param writer
    * @param contextRunner : context where the transformation will execute
    */
  def runTransformation(serviceManager: ServiceManager, nameIdentifier: NameIdentifier, transformationUrl: URL, payload: BATTestResult, stdOut: String, stdErr: String, writer: Option[java.io.Writer], options: Map[String, Object], context: Map[String, Object], contextRunner: ContextRunner): String = {
    // Compiled and bound exactly like a reporter, but the rendered string is returned instead of
    // written.
    val (script: DataWeaveScript, bindings: ScriptingBindings) = compileReporter(nameIdentifier, transformationUrl, payload, stdOut, stdErr, options, context, contextRunner)
    contextRunner.execute(() => {script.write(bindings, serviceManager).getContentAsString()})
  }
}

object BatCompiler {
  def apply(): BatCompiler = new BatCompiler {
    // lazy val delays building the engine until the first compile, not construction.
    override lazy val scriptingEngine: DataWeaveScriptingEngine = createDwEngine()
  }

  def apply(componentsFactory: ModuleComponentsFactory): BatCompiler = new BatCompiler {
    override lazy val scriptingEngine: DataWeaveScriptingEngine = createDwEngine(componentsFactory)
  }

  def apply(componentsFactory: ModuleComponentsFactory, parsingConfiguration: ParserConfiguration): BatCompiler = new BatCompiler {
    override lazy val scriptingEngine: DataWeaveScriptingEngine = createDwEngine(componentsFactory, parsingConfiguration)
  }

  def apply(compilerType: BatCompilerType.BatCompilerType): BatCompiler = compilerType match {
    case BatCompilerType.DefaultCompiler => apply()
    // The engine is passed as a factory so BatCachingCompiler builds it lazily, on first use.
    case BatCompilerType.CachingCompiler => new BatCachingCompiler(() => createDwEngine())
  }

  def apply(compilerType: BatCompilerType.BatCompilerType, componentsFactory: ModuleComponentsFactory): BatCompiler = compilerType match {
    case BatCompilerType.DefaultCompiler => apply(componentsFactory)
    case BatCompilerType.CachingCompiler => new BatCachingCompiler(() => createDwEngine(componentsFactory))
  }

  def apply(compilerType: BatCompilerType.BatCompilerType, componentsFactory: ModuleComponentsFactory, parsingConfiguration: ParserConfiguration): BatCompiler = compilerType match {
    case BatCompilerType.DefaultCompiler => apply(componentsFactory, parsingConfiguration)
    case BatCompilerType.CachingCompiler => new BatCachingCompiler(() => createDwEngine(componentsFactory, parsingConfiguration))
  }

  class BatCachingCompiler(createEngine: () => DataWeaveScriptingEngine) extends BatCompiler {

    override lazy val scriptingEngine: DataWeaveScriptingEngine = createEngine()

    /**
     * Cache keyed by (artifact id, spec name). Soft values let the GC drop specs under memory
     * pressure, entries expire after 2 hours without access, and size is capped at
     * Constants.MAX_ELEMENTS, so any entry may vanish and be recompiled.
     */
    val specCache: scala.collection.concurrent.Map[(BatProjectArtifactId, String), BatExecutableSpec] = Scaffeine().recordStats().softValues().expireAfterAccess(2 hour).maximumSize(Constants.MAX_ELEMENTS).build().asMap()

    override def compileExecutableSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, context: BatSpecExecutionContext): BatExecutableSpec = {
      maybeDefinition match {
        case Some(definition) =>
          // The lookup and the insert are two separate steps, so concurrent callers can each miss
          // and compile the same spec. putIfAbsent keeps whichever entry landed first, and each
          // caller still returns the spec it compiled itself.
          specCache.get((definition, nameIdentifier)) match {
            case Some(s) => s
            case _ =>
              val spec = compileExecutableSpec(nameIdentifier, context)
              specCache.putIfAbsent((definition, nameIdentifier), spec)
              spec
          }
        // Without an artifact id there is no cache key, so the spec is compiled on every call.
        case _ => compileExecutableSpec(nameIdentifier, context)
      }
    }
  }

  object BatCompilerType extends scala.Enumeration {
    type BatCompilerType = Value
    val DefaultCompiler, CachingCompiler = Value
  }

  /**
   * Unlike the other two builders, this one leaves common subexpression elimination enabled.
   */
  private def createDwEngine(): DataWeaveScriptingEngine = {
    val factory = BatModuleComponentsFactory()
    DataWeaveScriptingEngine(factory)
  }

  private def createDwEngine(componentsFactory: ModuleComponentsFactory): DataWeaveScriptingEngine = {
    val engine = DataWeaveScriptingEngine(componentsFactory)
    // Engines built from a given components factory always run with common subexpression
    // elimination off.
    engine.disableCommonSubExpressionElimination()
    engine
  }

  private def createDwEngine(componentsFactory: ModuleComponentsFactory, parsingConfiguration: ParserConfiguration): DataWeaveScriptingEngine = {
    val engine = DataWeaveScriptingEngine(componentsFactory, parsingConfiguration)
    engine.disableCommonSubExpressionElimination()
    engine
  }

}
