/*
 * Compiles and runs DataWeave scripts, and loads and runs test specs from artifact jars. The trait
 * declares the operations, and the object implements them on the weave v2 engine. Each script is
 * first turned into a resource and parsing context by `initialize`, with its implicit inputs
 * declared. It is then compiled, and `printErrors` turns any phase errors into one exception
 * before execution. Script inputs are bound through `JavaReader`. `runArtifact` and
 * `validateArtifact` share `run`, which swaps the thread's context class loader, finds a start
 * file, builds a `BatSpec` and passes it with the read configuration to a callback.
 */
package com.garletia.bat.runner

import java.io._
import java.net.{URL, URLClassLoader}

import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import org.mule.weave.v2.interpreted.{InterpreterMappingCompilerPhase, ModuleNodeLoader}
import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model._
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.pojo.reader.JavaReader
import org.mule.weave.v2.module.pojo.writer.JavaWriter
import org.mule.weave.v2.module.reader.{AutoPersistedOutputStream, Reader}
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.{ParsingContext, PhaseResult, TypeCheckingResult}
import org.mule.weave.v2.runtime.{CompilationResult, ExecutableWeaveHelper, WeaveCompiler}
import org.mule.weave.v2.sdk.{NameIdentifierHelper, ParsingContextFactory, WeaveResourceFactory, WeaveResource}
import org.mule.weave.v2.ts.{WeaveType, _}
import org.mule.weave.v2.utils.WeaveTypeEmitter

import scala.collection.JavaConverters._

/**
 * Contract for compiling, executing, reporting and validating scripts and specs; the object below
 * is the implementation used at runtime.
 */
trait Runner {

  def configurations: Configurations

  /**
   * Exposes the runner as an implicit `Runner` value for calls in scope that take one.
   */
  implicit val self: Runner = this

  def compile(inputStream: InputStream, fileName: String, implicitInputs: Seq[(String, Option[WeaveType])] = Seq(), checkTypes: Boolean = true): (PhaseResult[CompilationResult[DocumentNode]], Option[WeaveType])

  def runTransformation(inputStream: InputStream, name: String, testResult: BATTestResult): Any

  def runReporter(inputStream: InputStream, reporterName: String, testResult: BATTestResult, stdOut: String, stdErr: String, target: Option[Writer], options: Map[String, Object]): Unit

  def runReporter(inputStream: InputStream, reporterName: String, payload: Any, stdOut: String, stdErr: String, target: Option[Writer], options: Map[String, Object]): Unit

  def executeDwl(weaveFile: InputStream, file: String, serviceManager: ServiceManager, inputs: Map[String, (Value[_], Option[WeaveType])] = Map(), secrets: Map[String, BatSecret] = Map[String, BatSecret]()): BATBaseElement[_]

  def validateDwl(weaveFile: InputStream, file: String, inputs: Seq[(String, Option[WeaveType])] = Seq()): Unit

  def runArtifact(file: Option[String], classLoaderUrls: Array[URL], serviceManager: ServiceManager, reporters: List[BatReporter], config: String): BATTestResult

  def validateArtifact(file: Option[String], classLoaderUrls: Array[URL], serviceManager: ServiceManager, reporters: List[BatReporter], config: String): Boolean

  def runWithArtifacts[T](artifacts: Array[URL], delegate: URLClassLoader => T): T

}

object Runner extends Runner {

  override val configurations: Configurations = Configurations

  /**
   * Start files tried in this order when `run` gets no explicit file; the first one found on the
   * class path wins, so `bat.yaml` shadows `main.dwl` when both exist.
   */
  val DEFAULT_FILES = Seq("bat.yaml", "bat.yml", "main.dwl", "test.dwl")

  /**
   * Parses up to the type-check phase and reads the inferred type of the root AST node from the
   * type graph. When `checkTypes` is set, that type must describe a BATTestResult object, or an
   * exception is thrown. It then runs the interpreter compiler phase, and returns that phase
   * result together with the inferred type.
   */
  def compile(inputStream: InputStream, fileName: String, implicitInputs: Seq[(String, Option[WeaveType])] = Seq(), checkTypes: Boolean = true): (PhaseResult[CompilationResult[DocumentNode]], Option[WeaveType]) = {
    val (source, parsingContext) = initialize(inputStream, fileName, implicitInputs)
    val typePhase = MappingParser.parse(MappingParser.typeCheckPhase, source, parsingContext)
    printErrors(typePhase)
    val typeCheckingResult: TypeCheckingResult = typePhase.getResult
    val dataGraph = typeCheckingResult.typeGraph
    // `.get` throws if the root node has no entry in the type graph.
    val resultType = dataGraph.findNode(typeCheckingResult.astNode).get.resultType
    if (checkTypes) {
      typeCheck(fileName, resultType)
    }
    val compiler = new InterpreterMappingCompilerPhase(ModuleNodeLoader())
    val compilationPhase = compiler.call(typeCheckingResult, parsingContext)
    printErrors(compilationPhase)
    (compilationPhase, resultType)
  }

  /**
   * Declares one untyped implicit input, `payload`, and binds the test result to it. It writes the
   * script output with the writer built for the script, and returns only the first element of the
   * write result, the written content, dropping the charset.
   */
  def runTransformation(inputStream: InputStream, name: String, testResult: BATTestResult): Any = {
    val (source, parsingContext) = initialize(inputStream, name, Seq(("payload", None)))
    val compilationPhase = WeaveCompiler.compile(source, parsingContext)
    printErrors(compilationPhase)
    val compilationResult = compilationPhase.getResult
    val engine = compilationResult.executable
    val serviceManager: ServiceManager = new ServiceManager
    implicit val evaluationContext: EvaluationContext = DefaultEvaluationContext(serviceManager = serviceManager)
    val readers: Map[String, Reader] = Map[String, Reader](("payload" -> JavaReader(testResult)))
    val transformationResult = engine.write(ExecutableWeaveHelper.buildWriter(engine, null), readers, Map[String, Value[_]]())
    transformationResult._1
  }

  /**
   * Widens the test result to `Any` so both overloads share one implementation.
   */
  def runReporter(inputStream: InputStream, reporterName: String, testResult: BATTestResult, stdOut: String, stdErr: String, target: Option[Writer], options: Map[String, Object]): Unit =
    runReporter(inputStream, reporterName, testResult: Any, stdOut, stdErr, target, options)

  def runReporter(inputStream: InputStream, reporterName: String, payload: Any, stdOut: String, stdErr: String, target: Option[Writer], options: Map[String, Object]): Unit = {
    // The input names declared here must match the reader keys below, or the script would
    // reference undeclared inputs.
    val (source, parsingContext) = initialize(inputStream, reporterName, Seq(("payload", None), ("options", None), ("stdOut", None), ("stdErr", None)))
    val compilationPhase = WeaveCompiler.compile(source, parsingContext)
    printErrors(compilationPhase)
    val compilationResult = compilationPhase.getResult
    val engine = compilationResult.executable
    val serviceManager: ServiceManager = new ServiceManager
    implicit val evaluationContext: EvaluationContext = DefaultEvaluationContext(serviceManager = serviceManager)
    // `options` is converted to a Java map so `JavaReader` can expose it to the script as an
    // object.
    val readers: Map[String, Reader] = Map[String, Reader](("payload" -> JavaReader(payload)), ("stdOut" -> JavaReader(stdOut)), ("stdErr" -> JavaReader(stdErr)), ("options" -> JavaReader(options.asJava)))
    val transformationResult = engine.write(ExecutableWeaveHelper.buildWriter(engine, null), readers, Map[String, Value[_]]())
    // Without a target the output is produced and then discarded.
    if (target.isDefined) {
      val bw = new BufferedWriter(target.get)
      // Turns the output into text using the charset in the second tuple element.
      // `AutoPersistedOutputStream` and `SeekableStream` are matched before the generic
      // `InputStream` case; anything else falls back to `toString`.
      val s: String = transformationResult._1 match {
        case o: ByteArrayOutputStream =>
          new String(o.toByteArray, transformationResult._2)
        case streamPersistentStream: AutoPersistedOutputStream =>
          scala.io.Source.fromInputStream(streamPersistentStream.getInputStream, transformationResult._2.toString).mkString
        case is: SeekableStream =>
          scala.io.Source.fromInputStream(is, transformationResult._2.toString).mkString
        case is: InputStream =>
          scala.io.Source.fromInputStream(is, transformationResult._2.toString).mkString
        case a =>
          a.toString
      }
      bw.write(s)
      // Closing the `BufferedWriter` also closes the caller's target writer.
      bw.close()
    }
  }

  /**
   * Throws a single exception that joins every error message of the phase. Each message names its
   * file with `::` turned into `/`, for example `a::b` becomes `a/b`. The location string is
   * appended only when the message does not already contain it. It returns normally when there are
   * no errors.
   */
  private def printErrors(phaseResult: PhaseResult[_]): Unit = {
    val errors = phaseResult.errorMessages()
    if (errors.nonEmpty) {
      throw new Exception(errors.map { message =>
        val text = if (message._2.message.contains(message._1.locationString)) message._2.message else s"${message._2.message}\n\n${message._1.locationString}"
        s"""
               |File `${message._1.resourceName.name.replaceAllLiterally("::", "/")}`:
               |$text
             """.stripMargin
      }.mkString("\n"))
    }
  }

  /**
   * Wraps the stream as a resource named `fileName` and derives the module name identifier from
   * the same path. It registers each implicit input, with an optional type, on a fresh parsing
   * context.
   */
  private def initialize(inputStream: InputStream, fileName: String, implicitInputs: Seq[(String, Option[WeaveType])]): (WeaveResource, ParsingContext) = {
    val source = WeaveResourceFactory.fromInputStream(fileName, inputStream)
    val nameIdentifier = NameIdentifierHelper.fromWeaveFilePath(fileName)
    val mappingParsingContext: ParsingContext = ParsingContextFactory.createParsingContext(nameIdentifier)
    implicitInputs.foreach(x => mappingParsingContext.addImplicitInput(x._1, x._2))
    (source, mappingParsingContext)
  }

  /**
   * Only the input types go to `compile`, so type checking sees them, while the values are handed
   * to the engine at execution. Secrets reach the script through a `secrets` reader.
   */
  override def executeDwl(weaveFile: InputStream, file: String, serviceManager: ServiceManager, inputs: Map[String, (Value[_], Option[WeaveType])] = Map(), secrets: Map[String, BatSecret] = Map[String, BatSecret]()): BATBaseElement[_] = {
    val inputsWithTypes = inputs.map(x => (x._1, x._2._2)).toSeq
    val (compilationPhase, _) = compile(weaveFile, file, inputsWithTypes)
    // The writer uses the class loader that loads BATTestResult, so the objects it builds come
    // from that loader.
    val writer = new JavaWriter()(Class.forName("com.garletia.bat.dw.dao.BATTestResult").getClassLoader)
    val engine = compilationPhase.getResult.executable
    val evaluationContext: EvaluationContext = DefaultEvaluationContext(serviceManager = serviceManager)
    // The context is closed explicitly after `write` as well.
    evaluationContext.closeAfterExecution(true)
    val result = engine.write(writer, Map[String, Reader]("secrets" -> JavaReader(secrets.asJava)), inputs.map(x => (x._1, x._2._1)))(evaluationContext)
    // Closing the context
    evaluationContext.close()
    // Casting to the class I require
    result._1 match {
      case testResult: BATBaseElement[_] => testResult
      case o@_ =>
        val res = new BATTestResult()
        res.setPass(false)
        val errorStep: com.garletia.bat.dw.dao.BATBaseElement[java.lang.Object] = new BATBaseElement()
        errorStep.setKind("InvalidResultFormat")
        errorStep.setResult(o.asInstanceOf[java.lang.Object])
        res.setResult(new java.util.ArrayList[BATBaseElement[java.lang.Object]]())
        res.getResult.asInstanceOf[java.util.ArrayList[com.garletia.bat.dw.dao.BATBaseElement[java.lang.Object]]].add(errorStep)
        res
    }
  }

  /**
   * Validation is compilation with type checking on; any parse, type or compile error surfaces as
   * an exception.
   */
  def validateDwl(weaveFile: InputStream, file: String, inputs: Seq[(String, Option[WeaveType])] = Seq()): Unit = {
    compile(weaveFile, file, inputs)
  }

  /**
   * Appends the caller's reporters to those of the spec, runs the spec with this runner, and
   * stores the configuration name under `config` in the suite parameters.
   */
  override def runArtifact(file: Option[String], classLoaderUrls: Array[URL], serviceManager: ServiceManager, reporters: List[BatReporter], config: String): BATTestResult = {
    run[BATTestResult](file, classLoaderUrls, serviceManager, reporters, config, (batSpec, configValue) => {
      batSpec.reporters ++= reporters
      val suite = batSpec.run(serviceManager, configValue)(this)
      val params = suite.getParameters
      params.put("config", config)
      suite
    })
  }

  /**
   * Reads the configuration inside the artifact class loader, picks the start file, builds a spec
   * and passes it with the configuration value to `f`.
   */
  private def run[T](file: Option[String], classLoaderUrls: Array[URL], serviceManager: ServiceManager, reporters: List[BatReporter], config: String, f: (BatSpec, (Value[_], Option[WeaveType])) => T): T = {
    runWithArtifacts(classLoaderUrls, (classLoader) => {
      val configValue = configurations.readConfigurations(serviceManager, config)(this)

      def processFile(fileName: String, weaveFile: InputStream): T = {
        if (weaveFile == null) {
          throw new Error(s"File '$fileName' not found.")
        }
        // A bare `.dwl` becomes a one-file spec. YAML files are parsed as a full spec, and any
        // other extension is rejected. The start file's stream is closed in every case.
        val spec = try if (fileName.endsWith(".dwl")) {
          val spec = new BatSpec()
          spec.files = List(BatSpecFile(fileName))
          spec
        } else if (fileName.endsWith(".yml") || fileName.endsWith(".yaml")) {
          YAMLSpecParser.parseFile(weaveFile)
        } else {
          throw new Exception(s"Can't handle file $fileName");
        } finally weaveFile.close()
        f(spec, configValue)
      }

      file match {
        case Some(fileName) =>
          // The lookup goes through the artifact loader, which also delegates to the previous
          // context loader.
          val weaveFile: InputStream = classLoader.getResourceAsStream(fileName)
          if (weaveFile == null) {
            throw new FileNotFoundException(s"File '$fileName' not found.")
          }
          processFile(fileName, weaveFile)
        case None =>
          // `toStream` keeps the lookup lazy, so resources are requested only until the first
          // existing start file is found.
          val weaveMainFile: (String, InputStream) = DEFAULT_FILES.toStream.map((name) => {
            (name, classLoader.getResourceAsStream(name))
          }).find(_._2 != null).getOrElse(throw new FileNotFoundException("Cannot find any start file." + DEFAULT_FILES.mkString(",")))
          processFile(weaveMainFile._1, weaveMainFile._2)
      }
    })
  }

  /**
   * Installs a `URLClassLoader` over the artifacts, parented to the current context loader, for
   * the duration of `delegate`. The previous loader is restored in `finally`, even when `delegate`
   * throws.
   */
  override def runWithArtifacts[T](artifacts: Array[URL], delegate: URLClassLoader => T): T = {
    val oldClassloader = Thread.currentThread().getContextClassLoader
    try {
      val classLoader = new URLClassLoader(artifacts, oldClassloader)
      Thread.currentThread().setContextClassLoader(classLoader)
      // The loader is closed once the delegate is done, releasing the artifact jars it opened.
      try delegate(classLoader) finally classLoader.close()
    } catch {
      case t: Throwable =>
        throw t
    } finally {
      Thread.currentThread().setContextClassLoader(oldClassloader)
    }
  }

  override def validateArtifact(file: Option[String], classLoaderUrls: Array[URL], serviceManager: ServiceManager, reporters: List[BatReporter], config: String): Boolean = {
    // Validates using only the type part of the configuration value.
    run[Boolean](file, classLoaderUrls, serviceManager, reporters, config, (batSpec, configValue) => {
      batSpec.validate(configValue._2)
    })
  }

  /**
   * A missing inferred type is an error. The emitted type text and the message are lazy, so they
   * are built only when the check fails.
   */
  private def typeCheck(fileName: String, resultType: Option[WeaveType]): Unit = {
    resultType match {
      case Some(t) => {
        lazy val inferredType: String = WeaveTypeEmitter.toString(t, true).trim()
        lazy val invalidClassIdMessage: String = s"The file `${fileName}` does not output a valid type. Expecting: `bat::Types::BATTest` got: \n${inferredType}"
        if (!typeCheckResult(t)) {
          throw new Exception(invalidClassIdMessage);
        }
      }
      case None =>
        throw new Exception("No type was inferred.")
    }
  }

  /**
   * Recurses through the type structure: a reference is resolved, and an intersection is merged
   * and rechecked. Any type that is not a union, object, reference or intersection fails. For
   * example, `String | {class: BATTestResult}` passes through its object member.
   */
  private def typeCheckResult(infer: WeaveType): Boolean = {
    infer match {
      // A union is valid when any of its members is.
      case union: UnionType =>
        union.of.exists(x => typeCheckResult(x))
      case objectType: ObjectType => checkObjectType(objectType)
      case ref: ReferenceType => typeCheckResult(ref.resolveType())
      case intersection: IntersectionType => {
        val unionType = TypeHelper.resolveIntersection(intersection.of)
        typeCheckResult(unionType)
      }
      case _ => false
    }
  }

  /**
   * Exact string equality on the annotation value, so a subclass name or a different package does
   * not match.
   */
  private def checkObjectType(ot: ObjectType): Boolean = {
    val maybeClassId = ot.getAnnotation("class")
    // The object type matches when its `class` annotation names BATTestResult
    maybeClassId match {
      case Some(classId) =>
        val className = "com.garletia.bat.dw.dao.BATTestResult"
        classId.value() == className
      case _ => false
    }
  }
}
