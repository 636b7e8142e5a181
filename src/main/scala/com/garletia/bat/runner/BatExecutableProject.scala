/*
 * Runs a test specification and folds every test file's outcome into one `BATTestResult`, which is
 * then handed to reporters. A start file, either a single `.dwl` or a YAML spec listing files and
 * reporters, becomes a `BatSpec`. Its files run in order inside `contextRunner.execute`, and one
 * overall time budget shrinks as the run goes on. A failure in a file is recorded as a
 * `BATException` element rather than stopping the run, and a failing reporter is logged while the
 * next one still runs. `validate` takes the same path up to the point of execution but only
 * compiles each script.
 */
package com.garletia.bat.runner

import java.io.{File, FileNotFoundException}
import java.net.URL
import java.util.Date

import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import com.garletia.bat.dw.service.BatLoggingService
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.sdk.NameIdentifierHelper

import java.util
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

/**
 * `executionTimeout` is the budget for the whole run, not for each file; `processElement` receives
 * whatever part of it is left.
 */
class BatExecutableProject(execution: Execution,
                           projectId: Option[BatProjectArtifactId],
                           maybeStartFile: Option[String],
                           contextRunner: ContextRunner,
                           weaveDebug: Boolean = false, executionTimeout: Duration) {

  /**
   * This name is passed to spec execution and to validation, and it is put into the extra context
   * under the key "config".
   */
  val configFileName: String = execution.configuration.getOrElse("default")

  /**
   * The secrets provider is checked before the `Future` is built, so a missing provider makes
   * `run` throw `IllegalArgumentException` at once instead of returning a failed `Future`.
   */
  def run(logger: BatLoggingService,
          serviceManager: ServiceManager,
          extraReporters: List[BatReporter],
          extraContext: Option[Map[String, Object]] = None,
          beforeExecution: BatSpec => Future[Unit])(implicit ec: ExecutionContext, compiler: BatCompiler): Future[Option[BATTestResult]] = {
    logger.logDebug(s"*** Starting tests with timeout ${executionTimeout}***")
    val secretsProvider = serviceManager.lookupCustomService(classOf[CSMSecretsProvider])
    require(secretsProvider.isDefined, "Missing Secrets provider")

    contextRunner.execute(() => {
      val batSpec = getSpecDefinition(maybeStartFile, contextRunner, compiler.DEFAULT_FILES)

      if (batSpec.files.isEmpty) {
        val e = new Exception("You didn't specify any test file.")
        logger.logError(e.getMessage)
        throw e
      }

      // Every file and reporter is checked before `beforeExecution` runs, so a missing one stops
      // the run before any test starts.
      batSpec.files.foreach(_.ensureExists(contextRunner))
      batSpec.reporters.foreach(_.ensureExists(contextRunner))

      //create execution context with given extra context
      val maybeContext = extraContext.orElse(Some(Map[String, Object]())).map(_ + ("config" -> configFileName))
      val context = new BatSpecExecutionContext(contextRunner, weaveDebug = weaveDebug, extraContext = maybeContext)

      // The clock starts before `beforeExecution`, so time spent in that hook counts against the
      // budget.
      val startTime = System.currentTimeMillis()
      beforeExecution(batSpec) map { _ =>
        batSpec.reporters.foreach(_.resolveSecretOptions(secretsProvider.get))

        // The `null` seed means "no result yet" to `processElement`. With a 60 s timeout, if the
        // first file ends 45 s after the start, the second file gets 15000 ms. The value is not
        // clamped, so it can be negative.
        val result = batSpec.files.foldLeft[BATTestResult](null) { (previous, file) =>
          val diffTime = System.currentTimeMillis() - startTime
          val remainingTime = executionTimeout.toMillis - diffTime
          logger.logDebug(s"*** Processing element with {remainingTime = ${remainingTime} }, { diffTime = ${diffTime} }, { timeout = ${executionTimeout} } ***")
          processElement(serviceManager, batSpec, context, previous, file, remainingTime)
        }

        batSpec.updateMetadata(execution, result)
        // The spec's own reporters run first and `extraReporters` after them, all after the
        // metadata update so they see the final result.
        runReporters(batSpec.reporters ::: extraReporters, serviceManager, result, context)
        logger.logDebug("*** Finalizing ***")
        Some(result)
      }
    })
  }

  def validate(logger: BatLoggingService)(implicit ec: ExecutionContext, compiler: BatCompiler): Future[Boolean] = {
    Future {
      logger.logDebug("*** Starting validation ***")
      val serviceManager = new org.mule.weave.v2.model.ServiceManager(logger)
      contextRunner.execute(() => {
        val batSpec = getSpecDefinition(maybeStartFile, contextRunner, compiler.DEFAULT_FILES)
        if (batSpec.files.isEmpty) {
          val e = new IllegalArgumentException("You didn't specify any test file.")
          logger.logError(e.getMessage)
          throw e
        }

        batSpec.files.foreach(_.ensureExists(contextRunner))
        batSpec.reporters.foreach(_.ensureExists(contextRunner))

        //create execution context
        val context = new BatSpecExecutionContext(contextRunner, weaveDebug = weaveDebug)
        // `forall` stops at the first invalid file, so later files are neither validated nor
        // logged.
        batSpec.files.forall { file =>
          validateTests(serviceManager, context, file)
        }
      })
    }
  }

  /**
   * Each reporter has its own try, so one failure is logged and the loop goes on. For a custom
   * reporter with a transformation, the reporter gets the transformation's output instead of the
   * raw test result.
   */
  private def runReporters(reporters: Seq[BatReporter], serviceManager: ServiceManager, testResult: BATTestResult, context: BatSpecExecutionContext)(implicit compiler: BatCompiler): Unit = {
    reporters.foreach { r =>
      try {
        serviceManager.loggingService.logInfo(s"#  Reporter: ${r.name} >> ${r.outFile.getOrElse("<nowhere>")}")
        if (r.isCustom && r.hasTransformation) {
          serviceManager.loggingService.logInfo(s"#  Transformation: ${r.transformationName}")
          val transformationResult = compiler.runTransformation(serviceManager = serviceManager,
            nameIdentifier = NameIdentifierHelper.fromWeaveFilePath(r.name),
            transformationUrl = r.transformationUrl(contextRunner),
            testResult,
            stdOut = "",
            stdErr = "",
            writer = None,
            r.options,
            context.extraContext.getOrElse(Map()),
            contextRunner)
          compiler.runReporter(serviceManager,
            NameIdentifierHelper.fromWeaveFilePath(r.name),
            reporterUrl = r.reporterUrl(contextRunner),
            transformationResult,
            stdOut = "",
            stdErr = "",
            writer = r.getWriter,
            options = r.options,
            context.extraContext.getOrElse(Map()),
            contextRunner)
        }
        else {
          compiler.runReporter(serviceManager,
            NameIdentifierHelper.fromWeaveFilePath(r.name),
            reporterUrl = r.reporterUrl(contextRunner),
            testResult,
            stdOut = "",
            stdErr = "",
            writer = r.getWriter,
            options = r.options,
            context.extraContext.getOrElse(Map()),
            contextRunner)
        }
      } catch {
        case e: Exception =>
          if (r.outFile.isDefined) {
            val path = new File(r.outFile.get)
            serviceManager.loggingService.logError(s"Error creating report file `${path.getAbsolutePath}`")
          }
          serviceManager.loggingService.logError(e.getMessage)
          printError(e, Option(r.file))
      }
    }
  }

  /**
   * If the first file (`result` is `null`) yields a "SUITE" element, that element becomes the
   * accumulator itself. In every other case the element is appended to the accumulator, which is
   * created on demand, and the accumulator's pass flag is ANDed with the element's.
   */
  def processElement(serviceManager: ServiceManager, batSpec: BatSpec, context: BatSpecExecutionContext, result: BATTestResult, batSpecFile: BatSpecFile, executionTimeout: Long)(implicit compiler: BatCompiler): BATTestResult = {
    try {
      val baseElement = runTests(serviceManager, context, batSpecFile, executionTimeout)
      val prefix = baseElement.getPrefix
      if (prefix == "SUITE" && result == null) {
        // This cast sits inside the `try`, so a "SUITE" element of another class ends in the
        // `catch` below.
        val suiteResult = baseElement.asInstanceOf[BATTestResult]
        suiteResult.setFileName(batSpecFile.file)
        suiteResult
      } else {
        val testResult = if (result == null) getDefaultResult(batSpec.suite.name) else result
        baseElement.setSoftFail(batSpecFile.softFail)
        // The soft-fail flag is set on the element but is not consulted here. For example, true &&
        // false leaves the whole run failed from then on.
        testResult.setPass(testResult.getPass && baseElement.getPass)

        val resultArray = testResult.getResult
        resultArray.add(baseElement)
        testResult.setResult(resultArray)
        testResult
      }
    } catch {
      // Only `Exception` is caught here; other `Throwable`s raised in this method propagate out of
      // the fold.
      case e: Exception =>
        printError(e, Some(batSpecFile.file))
        val testResult = if (result == null) getDefaultResult(batSpec.suite.name) else result
        // The failure joins the results gathered so far, which stay the result of the run.
        failedTest(testResult, batSpecFile, e)
        testResult.setPass(false)
        testResult

    }
  }

  /**
   * `failedTest` returns a separate per-file result holding the exception element, and it also
   * appends that same element to `testResult`. `processElement` relies only on that append.
   */
  def failedTest(testResult: BATTestResult, runnableFile: BatSpecFile, e: Throwable): BATTestResult = {
    printError(e, Some(runnableFile.file))
    val r: BATTestResult = new BATTestResult
    r.setFileName(runnableFile.file)
    r.setPass(false)
    val resultArray = testResult.getResult
    val list = new util.ArrayList[BATBaseElement[_ <: Any]]()
    val x = createBATException(e)
    list.add(x)
    r.setResult(list)
    resultArray.add(x)
    testResult.setResult(resultArray)
    r
  }

  /**
   * `e.getMessage` may be `null`, and the name is the simple class name, for example
   * "FileNotFoundException".
   */
  private def createBATException(e: Throwable) = {
    val element = new BATBaseElement[String]()
    element.setKind("BATException")
    element.setResult(e.getMessage)
    element.setPass(false)
    element.setSoftFail(false)
    element.setSkip(false)
    element.setName(e.getClass.getSimpleName)
    element
  }

  /**
   * Any `Throwable` from compiling or running the spec becomes a failed `BATException` element, so
   * the caller always gets an element to merge.
   */
  private def runTests(serviceManager: ServiceManager, context: BatSpecExecutionContext, file: BatSpecFile, executionTimeout: Long)(implicit compiler: BatCompiler): BATBaseElement[_] = {
    serviceManager.loggingService.logInfo(s"#  File: ${file.file}")

    try {
      val spec: BatExecutableSpec = compiler.compileExecutableSpec(projectId, file.file, context)
      spec.execute(serviceManager, configFileName, context.weaveDebug, executionTimeout)(compiler, implicitly(contextRunner))
    } catch {
      case e: Throwable =>
        printError(e, Some(file.file))
        val r: BATTestResult = new BATTestResult
        r.setFileName(file.file)
        r.setPass(false)
        createBATException(e)

    }
  }

  /**
   * A `Left` carries the error whose message is logged; `isRight` alone decides the returned flag.
   */
  private def validateTests(serviceManager: ServiceManager, context: BatSpecExecutionContext, file: BatSpecFile)(implicit compiler: BatCompiler): Boolean = {
    serviceManager.loggingService.logInfo(s"#  Validating File: ${file.file}")
    val specValidation = compiler.validateScript(file.file, configFileName, context.contextRunner)
    val msg = if (specValidation.isRight) {
      s"#  File: ${file.file} is valid"
    } else {
      s"#  File: ${file.file} is NOT valid."
    }
    serviceManager.loggingService.logInfo(msg)
    if (specValidation.isLeft) {
      serviceManager.loggingService.logError(specValidation.left.get.getMessage)
    }
    specValidation.isRight
  }

  /**
   * The pass flag starts as `true` so that `processElement`'s AND only ever lowers it. The list
   * starts empty and mutable so that elements can be appended.
   */
  def getDefaultResult(name: String) = {
    val testResult: BATTestResult = new BATTestResult
    testResult.setResult(new util.ArrayList[BATBaseElement[_]]())
    testResult.setStartDate(new Date())
    testResult.setPass(true)
    testResult.setName(name)
    testResult
  }

  /**
   * The suffix match is case-sensitive. "suite.dwl" gives a one-file spec, "suite.yaml" is parsed
   * from the resource stream, and "suite.YML" throws.
   */
  def getSpecDefinition(startFile: Option[String],
                        contextRunner: ContextRunner,
                        defaultFiles: Seq[String]): BatSpec = {
    val fileTuple = resolveStartFile(startFile, contextRunner, defaultFiles)
    assert(fileTuple._2 != null, "There was a problem resolving start file resource");
    if (fileTuple._1.endsWith(".dwl")) {
      val spec = new BatSpec
      spec.files = List(BatSpecFile(fileTuple._1))
      spec
    } else if (fileTuple._1.endsWith(".yml") || fileTuple._1.endsWith(".yaml")) {
      YAMLSpecParser.parseFile(fileTuple._2.openStream())
    } else {
      throw new Exception(s"Can't handle file ${fileTuple._1}");
    }

  }

  /**
   * An explicit path must resolve or `FileNotFoundException` is thrown. Without one, the first
   * default that resolves wins: with defaults ["a", "b"] where only "b" is found, the result is
   * ("b", its URL).
   */
  private def resolveStartFile(startFile: Option[String],
                               contextRunner: ContextRunner,
                               defaultFiles: Seq[String]): (String, URL) = {
    startFile match {
      case Some(filePath) =>
        val resourceUrl = contextRunner.findResource(filePath)
        if (resourceUrl == null) {
          throw new FileNotFoundException(s"Cannot find file $filePath.")
        }
        (filePath, resourceUrl)
      case None =>
        val file = defaultFiles.map(x => (x, contextRunner.findResource(x))).find(x => x._2 != null)
        if (!file.isDefined) {
          throw new FileNotFoundException(s"Cannot find any start file: ${defaultFiles.mkString(", ")}")
        }
        file.get
    }
  }

  /**
   * Prints a red box to standard output, with the file name in the top border.
   */
  def printError(e: Throwable, file: Option[String] = None): Unit = {
    val verticalRed = "\u001b[31m│  \u001b[0m"
    val line = file.getOrElse("")
    // The dash count is 78 minus the name length, so a 20-character name gets 58 dashes. A name
    // longer than 78 characters gets none, since repeating a string a negative number of times
    // yields an empty string.
    println("\u001b[31m\u250c\u001b[0m " + line + " \u001b[31m" + ("\u2500" * (78 - line.length)) + "\u001b[0m")
    // A `null` message prints nothing. Each newline in a message is followed by the red bar so
    // every line stays inside the box.
    Option(e.getMessage) foreach { msg =>
      println(verticalRed + msg.replaceAll("\n", s"\n$verticalRed"))
    }
    println("\u001b[31m\u2514" + ("\u2500" * 80) + " \u001b[0m")
  }

}
