// Stand-in for the script engine's scripting API (the engine is the maker's and not served):
// compile a document (checking its names and modules), bind inputs, execute it with a service
// manager and an optional time limit, and write its result in the output format.
package org.mule.weave.v2.runtime

import java.io.File
import java.net.URL
import java.nio.file.Files

import org.mule.weave.v2.interpreted.{Document, Interpreter, RunContext, RuntimeModuleNodeCompiler, ScopeCheck, ScriptParser}
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.Formats
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoader, ModuleLoaderManager, ModuleParsingPhasesManager}
import org.mule.weave.v2.sdk.{TwoLevelWeaveResourceResolver, WeaveResourceResolver}
import org.mule.weave.v2.ts.{ArrayType, ObjectType, SimpleType, WeaveType}

import scala.collection.mutable
import scala.util.Try

case class InputType(name: String, weaveType: Option[WeaveType])

case class ParserConfiguration()

class ModuleComponents(val resourceResolver: WeaveResourceResolver,
                       val parser: ModuleParsingPhasesManager,
                       val compiler: RuntimeModuleNodeCompiler)

trait ModuleComponentsFactory {
  def createComponents(): ModuleComponents
}

/**
 * Components over a fixed system-level resolver and a dynamic one created for each compilation;
 * with `systemFirst` the system level is asked first.
 */
class DynamicModuleComponentFactory(systemLevel: WeaveResourceResolver, dynamicLevel: () => WeaveResourceResolver, systemFirst: Boolean)
  extends ModuleComponentsFactory {
  override def createComponents(): ModuleComponents = {
    val dynamic = dynamicLevel()
    val resolver =
      if (systemFirst) new TwoLevelWeaveResourceResolver(systemLevel, () => dynamic)
      else new TwoLevelWeaveResourceResolver(dynamic, () => systemLevel)
    val parser = ModuleParsingPhasesManager(ModuleLoaderManager(ModuleLoader(resolver)))
    new ModuleComponents(resolver, parser, RuntimeModuleNodeCompiler(parser))
  }
}

object DynamicModuleComponentFactory {
  def apply(systemLevel: WeaveResourceResolver, dynamicLevel: () => WeaveResourceResolver, systemFirst: Boolean): DynamicModuleComponentFactory =
    new DynamicModuleComponentFactory(systemLevel, dynamicLevel, systemFirst)
}

class ScriptingBindings {
  private val bindings = mutable.LinkedHashMap[String, (Any, Option[String])]()

  def addBinding(name: String, value: Any): ScriptingBindings = {
    bindings(name) = (value, None)
    this
  }

  def addBinding(name: String, value: Any, mimeType: String): ScriptingBindings = {
    bindings(name) = (value, Some(mimeType))
    this
  }

  def values(declared: Map[String, String]): Map[String, Value[_]] =
    bindings.map { case (n, (v, mime)) => n -> Formats.read(v, mime.orElse(declared.get(n)).orNull) }.toMap
}

class ExecuteResult(value: Value[_]) {
  def getResultMaterialized: Value[_] = value

  /**
   * This is a no-op in the stub, while the engine's result releases the execution's resources when
   * closed.
   */
  def close(): Unit = ()
}

class DataWeaveResult(content: AnyRef, mimeType: String) {
  def getContent: AnyRef = content

  def getContentAsString(): String = String.valueOf(content)

  def getMimeType: String = mimeType
}

class DataWeaveScript(document: Document, inputs: Seq[String], components: ModuleComponents) {
  private var timeLimit: Option[Long] = None

  /** The stand-in has no debugger; debugging on or off runs the same. */
  def enableDebug(): Unit = ()

  def disableDebug(): Unit = ()

  /** Limits each execution to `ms` milliseconds; a limit of zero or less is already spent. */
  def maxTime(ms: Long): Unit = timeLimit = Some(scala.math.max(ms, 0L))

  def exec(bindings: ScriptingBindings, serviceManager: ServiceManager = new ServiceManager()): ExecuteResult = {
    val given = bindings.values(document.inputs.toMap)
    val values = (inputs ++ document.inputs.map(_._1)).map(n => n -> given.getOrElse(n, NullValue)).toMap
    new ExecuteResult(new Interpreter(components, new RunContext(serviceManager, timeLimit)).run(document, values))
  }

  def write(bindings: ScriptingBindings, serviceManager: ServiceManager = new ServiceManager(), outputMimeType: String = null): DataWeaveResult = {
    val mime = Option(outputMimeType).orElse(document.output).getOrElse("application/java")
    new DataWeaveResult(Formats.write(exec(bindings, serviceManager).getResultMaterialized, mime), mime)
  }
}

class DataWeaveScriptingEngine(factory: ModuleComponentsFactory, configuration: ParserConfiguration) {

  def disableCommonSubExpressionElimination(): Unit = ()

  def compile(script: String): DataWeaveScript = compile(script, NameIdentifier("anonymous"), Array.empty[InputType])

  def compile(url: URL, implicitInputs: Array[String]): DataWeaveScript = {
    require(url != null, "Cannot compile a script that was not found")
    val path = url.getPath
    val name = NameIdentifier(path.stripSuffix(".dwl").replace("/", "::"))
    val source = scala.io.Source.fromURL(url, "UTF-8")
    try compile(source.mkString, name, implicitInputs.map(InputType(_, None))) finally source.close()
  }

  def compile(file: File, implicitInputs: Array[InputType]): DataWeaveScript =
    compile(new String(Files.readAllBytes(file.toPath), "UTF-8"), NameIdentifier(file.getPath.stripSuffix(".dwl").replace("/", "::")), implicitInputs)

  def compile(content: String, nameIdentifier: NameIdentifier, implicitInputs: Array[InputType]): DataWeaveScript = {
    val document = ScriptParser.parseScript(nameIdentifier, content)
    val components = factory.createComponents()
    ScopeCheck.check(document, implicitInputs.map(_.name), components)
    new DataWeaveScript(document, implicitInputs.map(_.name), components)
  }

  /** The type of the value a script without inputs gives, if it gives one. */
  def inferTypeOf(content: String): Option[WeaveType] = {
    def typeOf(v: Value[_]): WeaveType = v match {
      case o: ObjectValue => ObjectType(o.pairs.map(p => p._1.name -> typeOf(p._2)))
      case a: ArrayValue => ArrayType(a.items.headOption.map(typeOf).getOrElse(SimpleType("Nothing")))
      case _: StringValue => SimpleType("String")
      case _: NumberValue => SimpleType("Number")
      case _: BooleanValue => SimpleType("Boolean")
      case NullValue => SimpleType("Null")
      case _ => SimpleType("Any")
    }
    // This stub runs the script and types its result, so a script that fails or needs inputs gives
    // None; the engine infers the type without running the script.
    Try(typeOf(compile(content).exec(new ScriptingBindings).getResultMaterialized)).toOption
  }
}

object DataWeaveScriptingEngine {
  def apply(factory: ModuleComponentsFactory): DataWeaveScriptingEngine = new DataWeaveScriptingEngine(factory, ParserConfiguration())

  def apply(factory: ModuleComponentsFactory, configuration: ParserConfiguration): DataWeaveScriptingEngine =
    new DataWeaveScriptingEngine(factory, configuration)
}
