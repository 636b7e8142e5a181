/*
 * Compiles DataWeave scripts for BAT test specs, reporters, transformations and configuration
 * files with a scripting engine that each implementation supplies, running every compile inside
 * the caller's ContextRunner. Reporters and transformations compile a script, bind payload,
 * stdOut, stdErr, options and context, and render the result. Configuration files are compiled and
 * run with no inputs, while validation compiles a spec with typed inputs and returns failures as
 * values. The companion object picks either a plain compiler or one that caches compiled specs by
 * project artifact and spec name. Spec compilation through syncCompileSpec is serialized on the
 * compiler instance.
 */
package com.garletia.bat.runner.compiler

import java.io._
import java.net.URL

import com.github.blemale.scaffeine.Scaffeine
import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import com.garletia.bat.runner.compiler.BatCompiler.BatCompilerType.BatCompilerType
import com.garletia.bat.runner.model.{BatProjectArtifactId, BatSpecExecutionContext}
import com.garletia.bat.runner.utils.WeaveHelper._
import com.garletia.bat.runner.utils.Constants
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.values.{ObjectValue, Value}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.{DataWeaveResult, DataWeaveScript, DataWeaveScriptingEngine, InputType, ModuleComponentsFactory, ParserConfiguration, ScriptingBindings}
import org.mule.weave.v2.sdk.WeaveResourceFactory
import org.mule.weave.v2.ts.ObjectType

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.io.Source
import scala.util.Try

trait BatCompiler {
  def compilerType: BatCompilerType

  def scriptingEngine: DataWeaveScriptingEngine

  /**
   * Lazy, so the script is compiled once, on first access, by whatever engine the implementation
   * supplies. The allow-list is spliced into the script source as a DataWeave array literal.
   */
  lazy val metadataFilterScript: DataWeaveScript = {
    // Produces the quoted, comma-separated class names, e.g.
    // "com.garletia.bat.dw.dao.BATBaseElement","com.garletia.bat.dw.dao.BATTestResult".
    val allowList = List(classOf[BATBaseElement[_]], classOf[BATTestResult]).map(c => "\"" + c.getName + "\"").mkString(",")
    scriptingEngine.compile(
      s"""
        |input payload application/dw
        |output application/java
        |---
        |bat::core::Helpers::filterMetadata(payload, [$allowList])
        |""".stripMargin)
  }

  /**
   * Input names declared when compiling specs; validateScript declares these same three names, but
   * with types.
   */
  val testsImplicitInputs: Array[String] = Array("config", "secrets", "rowIndex")
  /**
   * These names must match the ones bound in addBindings, or the reporter script would reference
   * an undeclared input.
   */
  val reportersImplicitInputs: Array[String] = Array[String]("payload", "stdOut", "stdErr", "options", "context")
  val DEFAULT_FILES: Seq[String] = Seq("bat.yaml", "bat.yml", "main.dwl", "test.dwl")
  val configFolder: String = "config"

  /**
   * findResource may yield null when nothing matches; readConfiguration wraps this in Option and
   * treats null as "no config".
   */
  def getConfigurationUrl(configName: String, contextRunner: ContextRunner): URL = {
    contextRunner.findResource(getConfigPath(configName))
  }

  /**
   * For example, configName "dev" gives "config/dev.dwl".
   */
  def getConfigPath(configName: String): String = {
    s"${configFolder}/$configName.dwl"
  }

  /**
   * The definition is ignored here; BatCachingCompiler overrides this overload and uses it as part
   * of its cache key.
   */
  def compileExecutableSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, context: BatSpecExecutionContext): BatExecutableSpec = {
    compileExecutableSpec(nameIdentifier, context)
  }

  /**
   * Goes through syncCompileSpec, so calls on one compiler instance compile one spec at a time.
   */
  def compileExecutableSpec(nameIdentifier: String, context: BatSpecExecutionContext): BatExecutableSpec = {
    syncCompileSpec(nameIdentifier, context.contextRunner)
  }

  /**
   * The script is compiled from the URL with untyped inputs, then a fresh ScriptingBindings is
   * filled for that single run.
   */
  def compileReporter(reporterUrl: URL,
                      payload: Any,
                      stdOut: String,
                      stdErr: String,
                      options: Map[String, Object],
                      context: Map[String, Object],
                      contextRunner: ContextRunner,
                      payloadMimeType: String): (DataWeaveScript, ScriptingBindings) = {
    val script = compileScript(reporterUrl, reportersImplicitInputs, contextRunner)
    val bindings = new ScriptingBindings()
    addBindings(payload, stdOut, stdErr, options, context, bindings, payloadMimeType)
    (script, bindings)
  }

  /**
   * Same as the URL variant, but the script text is compiled under the given NameIdentifier.
   */
  def compileReporter(nameIdentifier: NameIdentifier,
                      reporterUrl: URL,
                      payload: Any,
                      stdOut: String,
                      stdErr: String,
                      options: Map[String, Object],
                      context: Map[String, Object],
                      contextRunner: ContextRunner,
                      payloadMimeType: String): (DataWeaveScript, ScriptingBindings) = {
    val script = compileScript(nameIdentifier, reporterUrl, reportersImplicitInputs, contextRunner)
    val bindings = new ScriptingBindings()
    addBindings(payload, stdOut, stdErr, options, context, bindings, payloadMimeType)
    (script, bindings)
  }

  /**
   * Only the payload uses the caller's MIME type; the other four are Java values, and the Scala
   * maps are converted to java.util.Map views for the engine.
   */
  private def addBindings(payload: Any, stdOut: String, stdErr: String, options: Map[String, AnyRef], context: Map[String, AnyRef], bindings: ScriptingBindings, payloadMimeType: String) = {
    bindings.addBinding("payload", payload, payloadMimeType)
    bindings.addBinding("stdOut", stdOut, "application/java")
    bindings.addBinding("stdErr", stdErr, "application/java")
    bindings.addBinding("options", options.asJava, "application/java")
    bindings.addBinding("context", context.asJava, "application/java")
  }

  /**
   * Locks on this compiler instance; compileScript and compileSpec called directly take no lock.
   */
  def syncCompileSpec(nameIdentifier: String, contextRunner: ContextRunner): BatExecutableSpec = {
    synchronized {
      compileSpec(nameIdentifier, contextRunner)
    }
  }

  def compileSpec(nameIdentifier: String, contextRunner: ContextRunner): BatExecutableSpec = {
    val dataWeaveScript = compileScript(nameIdentifier, testsImplicitInputs, contextRunner)
    new BatExecutableSpec(dataWeaveScript)
  }

  /**
   * The resource is looked up inside contextRunner.execute, so the lookup and the compile both run
   * in the runner's context.
   */
  def compileScript(nameIdentifier: String,
                    implicitInputs: Array[String],
                    contextRunner: ContextRunner): DataWeaveScript = contextRunner.execute {
    withCompilationErrorFormatter(scriptingEngine.compile(contextRunner.findResource(nameIdentifier), implicitInputs))
  }

  /**
   * File(URI) accepts only "file" URLs, so a URL pointing into a jar makes this overload throw
   * before compiling.
   */
  def compileScript(scriptUrl: URL,
                    implicitInputTypes: Array[InputType],
                    contextRunner: ContextRunner): DataWeaveScript =
    contextRunner.execute {
      val scriptFile = new File(scriptUrl.toURI)
      withCompilationErrorFormatter(scriptingEngine.compile(scriptFile, implicitInputTypes))
    }

  def compileScript(scriptUrl: URL,
                    implicitInputTypes: Array[String],
                    contextRunner: ContextRunner): DataWeaveScript = contextRunner.execute {
    withCompilationErrorFormatter(scriptingEngine.compile(scriptUrl, implicitInputTypes))
  }

  /**
   * The content is read through WeaveResourceFactory, and each input name becomes an InputType
   * with no declared type.
   */
  def compileScript(nameIdentifier: NameIdentifier,
                    scriptUrl: URL,
                    implicitInputTypes: Array[String],
                    contextRunner: ContextRunner): DataWeaveScript = contextRunner.execute {
    withCompilationErrorFormatter({
      val value = WeaveResourceFactory.fromUrl(scriptUrl)
      scriptingEngine.compile(value.content(), nameIdentifier, implicitInputTypes.map(InputType(_, None)))
    })
  }

  /**
   * Returns the materialized value of config/<configName>.dwl, or an empty object when no such
   * file is found.
   */
  def readConfiguration(serviceManager: ServiceManager, configName: String, contextRunner: ContextRunner): Value[_] = {
    val mayBeConfigUrl: Option[URL] = Option(getConfigurationUrl(configName, contextRunner))
    mayBeConfigUrl match {
      // A missing config is not an error: tests still run with an empty object as their config.
      case None => {
        // TODO Define strategy when a test does not define a configuration file
        serviceManager.loggingService().logWarn("*** No config file was found ***")
        ObjectValue.empty
      }
      case Some(configUrl) => {
        // The config script declares no inputs and is executed with empty bindings.
        val result = compileScript(configUrl, Array.empty[String], contextRunner).exec(new ScriptingBindings())
        // The value is materialized before close, because it is read from the result that close
        // releases; close runs even when materializing fails.
        try result.getResultMaterialized finally result.close()
      }
    }
  }

  /**
   * The config's type is inferred from a classpath resource; if it can't be read or inferred,
   * weaveType is None and "config" is declared untyped. Secrets are typed as an object and
   * rowIndex stays untyped. Any exception, including a compile error, comes back as Left.
   */
  def validateScript(resourceName: String, config: String, contextRunner: ContextRunner): Either[Throwable, DataWeaveScript] = Try({
    val weaveType = Option(Source.fromResource(getConfigPath(config)))
      .flatMap(content => Try(try content.mkString finally content.close()).toOption.flatMap(scriptingEngine.inferTypeOf))
    val resourceUrl: URL = contextRunner.findResource(resourceName)
    compileScript(resourceUrl, Array(InputType("config", weaveType), InputType("secrets", Some(ObjectType())), InputType("rowIndex", None)), contextRunner)
  }).toEither

  /**
   * Calls the overridable three-argument overload, so with BatCachingCompiler a successful
   * validation also fills the cache.
   */
  def validateSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, executionContext: BatSpecExecutionContext): Either[Throwable, BatExecutableSpec] = {
    Try(compileExecutableSpec(maybeDefinition, nameIdentifier, executionContext)).toEither
  }

  /**
   * Compiles the reporter, renders its output to a string and, if a writer is given, writes it
   * there. The writer is closed on return in every case.
   */
  def runReporter(serviceManager: ServiceManager,
                  nameIdentifier: NameIdentifier,
                  reporterUrl: URL,
                  payload: Any,
                  stdOut: String,
                  stdErr: String,
                  writer: Option[Writer],
                  options: Map[String, AnyRef],
                  context: Map[String, AnyRef],
                  contextRunner: ContextRunner,
                  payloadMimeType: String = "application/java"): Unit = {
    try {

      val (script, bindings) = compileReporter(nameIdentifier, reporterUrl, payload, stdOut, stdErr, options, context, contextRunner, payloadMimeType)

      // The full output is built as one string before anything is written.
      val result = contextRunner.execute {
        script.write(bindings, serviceManager).getContentAsString()
      }

      writer.foreach(writer => {
        val bw = new BufferedWriter(writer)

        serviceManager.lookupCustomService(classOf[CSMSecretsProvider]) match {
          case Some(secretsProvider) =>
            bw.write(secretsProvider.obfuscateSecrets(result))
          case _ =>
            bw.write(result)
        }

        // The BufferedWriter itself is never closed, so this flush is what pushes its buffer to
        // the underlying writer before that writer is closed below.
        bw.flush()
      })
    }
    finally {
      // Runs even when compiling or rendering throws; close errors are swallowed by Try, so they
      // cannot replace the original exception.
      writer.foreach(w => Try(w.close()))
    }
  }

  /**
   * Uses the same bindings as a reporter but returns the DataWeaveResult as-is, without converting
   * it to a string.
   */
  def runTransformation(serviceManager: ServiceManager,
                        nameIdentifier: NameIdentifier,
                        transformationUrl: URL,
                        payload: BATTestResult,
                        stdOut: String,
                        stdErr: String,
                        writer: Option[Writer],
                        options: Map[String, AnyRef],
                        context: Map[String, AnyRef],
                        contextRunner: ContextRunner,
                        payloadMimeType: String = "application/java"): DataWeaveResult = {
    val (script, bindings) =
      compileReporter(nameIdentifier, transformationUrl, payload, stdOut, stdErr, options, context, contextRunner, payloadMimeType)
    contextRunner.execute {
      script.write(bindings, serviceManager)
    }
  }
}

object BatCompiler {

  /**
   * Selects between the plain compiler and BatCachingCompiler in the apply overloads below.
   */
  object BatCompilerType extends Enumeration {
    type BatCompilerType = Value

    val DefaultCompiler, CachingCompiler = Value
  }

  /**
   * Unlike the two overloads below, this one leaves common subexpression elimination enabled on
   * the engine.
   */
  private def createDwEngine(): DataWeaveScriptingEngine = {
    val factory: ModuleComponentsFactory = BatModuleComponentsFactory()
    DataWeaveScriptingEngine(factory)
  }

  private def createDwEngine(componentsFactory: ModuleComponentsFactory): DataWeaveScriptingEngine = {
    val engine = DataWeaveScriptingEngine(componentsFactory)
    engine.disableCommonSubExpressionElimination()
    engine
  }

  private def createDwEngine(componentsFactory: ModuleComponentsFactory, parsingConfiguration: ParserConfiguration): DataWeaveScriptingEngine = {
    val engine = DataWeaveScriptingEngine(componentsFactory, parsingConfiguration)
    engine.disableCommonSubExpressionElimination()
    engine
  }

  /**
   * The engine is a lazy val, so it is created on first use, not when the compiler is constructed.
   */
  def apply(): BatCompiler = new BatCompiler {
    override val compilerType: BatCompilerType = BatCompilerType.DefaultCompiler
    override lazy val scriptingEngine: DataWeaveScriptingEngine = createDwEngine()
  }

  def apply(componentsFactory: ModuleComponentsFactory): BatCompiler = new BatCompiler {
    override val compilerType: BatCompilerType = BatCompilerType.DefaultCompiler
    override lazy val scriptingEngine: DataWeaveScriptingEngine = createDwEngine(componentsFactory)
  }

  def apply(componentsFactory: ModuleComponentsFactory, parsingConfiguration: ParserConfiguration): BatCompiler = new BatCompiler {
    override val compilerType: BatCompilerType = BatCompilerType.DefaultCompiler

    override lazy val scriptingEngine: DataWeaveScriptingEngine = createDwEngine(componentsFactory, parsingConfiguration)
  }

  /**
   * The caching compiler gets a function rather than an engine, so the engine is built only when
   * its lazy scriptingEngine is first read.
   */
  def apply(compilerType: BatCompilerType): BatCompiler = compilerType match {
    case BatCompilerType.DefaultCompiler => BatCompiler()
    case BatCompilerType.CachingCompiler => new BatCachingCompiler(() => createDwEngine())
  }

  def apply(compilerType: BatCompilerType, componentsFactory: ModuleComponentsFactory): BatCompiler = compilerType match {
    case BatCompilerType.DefaultCompiler => BatCompiler(componentsFactory)
    case BatCompilerType.CachingCompiler => new BatCachingCompiler(() => createDwEngine(componentsFactory))
  }

  def apply(compilerType: BatCompilerType, componentsFactory: ModuleComponentsFactory, parsingConfiguration: ParserConfiguration): BatCompiler = compilerType match {
    case BatCompilerType.DefaultCompiler => BatCompiler(componentsFactory, parsingConfiguration)
    case BatCompilerType.CachingCompiler => new BatCachingCompiler(() => createDwEngine(componentsFactory, parsingConfiguration))
  }

  /**
   * Adds a spec cache in front of compileExecutableSpec; the other compile methods behave as in
   * the trait.
   */
  class BatCachingCompiler(createEngine: () => DataWeaveScriptingEngine) extends BatCompiler {

    override lazy val scriptingEngine: DataWeaveScriptingEngine = createEngine()

    override val compilerType: BatCompilerType = BatCompiler.BatCompilerType.CachingCompiler

    /**
     * Values are soft references, so the garbage collector may drop entries under memory pressure.
     * Entries also expire 2 hours after their last access, and the number of entries is bounded by
     * Constants.MAX_ELEMENTS.
     */
    val specCache = Scaffeine()
      .recordStats()
      .softValues()
      .expireAfterAccess(2.hour)
      .maximumSize(Constants.MAX_ELEMENTS)
      .build[(BatProjectArtifactId, String), BatExecutableSpec]().asMap()

    /**
     * Check-then-compile: two threads that miss the same key both compile. putIfAbsent keeps the
     * first spec stored, but each caller returns its own. For example, (A, "test.dwl") compiles
     * and is stored on the first call, and later calls with that key return the stored spec. With
     * no definition, nothing is cached.
     */
    override def compileExecutableSpec(maybeDefinition: Option[BatProjectArtifactId], nameIdentifier: String, context: BatSpecExecutionContext): BatExecutableSpec = {
      maybeDefinition match {
        case Some(definition) =>
          specCache.get((definition, nameIdentifier)) match {
            case None => {
              // This is the two-argument overload, so the miss path still compiles through
              // syncCompileSpec's lock.
              val spec = compileExecutableSpec(nameIdentifier, context)
              specCache.putIfAbsent((definition, nameIdentifier), spec)
              spec
            }
            case Some(s) => s
          }
        case None =>
          compileExecutableSpec(nameIdentifier, context)
      }
    }
  }
}
