/*
 * Runs a test project and gathers its outcome into one BATTestResult. A spec is resolved from the
 * start file or the first default file found, and can be a single .dwl test or a parsed YAML spec.
 * Each spec file is compiled and executed in turn, with the time left from the overall timeout.
 * The outcomes are folded into one result, and then every reporter runs over it. Any exception
 * turned into an error element is also recorded in a shared concurrent queue, which runnerErrors
 * exposes. validate follows the same resolution path but only checks each script and executes
 * nothing.
 */
package com.garletia.bat.runner.pipeline

import com.garletia.bat.dw.csm.CSMSecretsProvider
import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import com.garletia.bat.dw.service.BatLoggingService
import com.garletia.bat.runner.compiler.{BatCompiler, ContextRunner}
import com.garletia.bat.runner.model.DistributionType.DistributionType
import com.garletia.bat.runner.model._
import com.garletia.bat.runner.service.{DynamicServiceManager, ServicesSwitcher}
import com.garletia.bat.runner.utils.YAMLSpecParser
import org.mule.weave.v2.model.ServiceManager

import java.io.{File, FileNotFoundException, PrintWriter, StringWriter}
import java.net.URL
import java.util
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.Date
import org.mule.weave.v2.sdk.NameIdentifierHelper

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

class BatExecutableProject(
                            execution: Execution,
                            projectId: Option[BatProjectArtifactId],
                            maybeStartFile: Option[String],
                            contextRunner: ContextRunner,
                            weaveDebug: Boolean = false,
                            executionTimeout: Duration,
                            distributionType : DistributionType = DistributionType.Cli) {

  /**
   * A trimmed configuration name, with a missing or blank value falling back to "default"; for
   * example " qa " gives "qa" and "  " gives "default". The same name is passed to spec execution
   * and script validation, and it is put into the run context under "config".
   */
  val configFileName = execution.configuration.map(_.trim).filter(_.nonEmpty).getOrElse("default")

  // Thread-safe queue of the errors captured while running this project.
  private val capturedErrors = new ConcurrentLinkedQueue[RunnerError]()

  /**
   * Returns a list copied from the queue, so callers can read errors while another thread is still
   * adding to it.
   */
  def runnerErrors: Seq[RunnerError] = capturedErrors.iterator().asScala.toList

  /**
   * The secrets provider is checked before the Future is built, so a missing provider throws at
   * the call and does not come back as a failed Future. Files run only after the beforeExecution
   * Future completes, and the returned Future fails if resolution, the file checks or that hook
   * fails.
   */
  def run(logger: BatLoggingService,
          serviceManager: DynamicServiceManager,
          extraReporters: List[BatReporter],
          extraContext: Option[Map[String, Object]] = None,
          beforeExecution:BatSpec => Future[Unit],
          preResolvedSpec: Option[BatSpec] = None)
         (implicit ec: ExecutionContext, compiler: BatCompiler): Future[Option[BATTestResult]] = {

    logger.logDebug(s"*** Starting tests with timeout ${executionTimeout}***")
    val secretsProvider = serviceManager.lookupCustomService(classOf[CSMSecretsProvider])
    require(secretsProvider.isDefined, "Missing Secrets provider")

    contextRunner.execute {
      // A spec resolved earlier, for example through resolveSpec, skips a second lookup of the
      // start file.
      val batSpec = preResolvedSpec.getOrElse(
        getSpecDefinition(maybeStartFile, contextRunner, compiler.DEFAULT_FILES)
      )
      if (batSpec.files == null || batSpec.files.isEmpty) {
        val e = new Exception("You didn't specify any test file.")
        logger.logError(e.getMessage)
        throw e
      } else {
        // Every test file and reporter is checked for existence up front, so a missing one stops
        // the run before any test executes.
        batSpec.files.foreach(_.ensureExists(contextRunner))
        batSpec.reporters.foreach(_.ensureExists(contextRunner))
        // With no extra context an empty map is used, so "config" is always present; it replaces
        // any "config" entry the caller supplied.
        val maybeContext: Option[Map[String, Object]] = extraContext
          .orElse(Some(Map.empty[String, Object]))
          .map( map => map + ("config" -> configFileName) )

        val context = new BatSpecExecutionContext(contextRunner, weaveDebug = weaveDebug, extraContext = maybeContext)
        val startTime = System.currentTimeMillis()
        beforeExecution(batSpec).map(_ => {
          batSpec.reporters.foreach(_.resolveSecretOptions(secretsProvider.get))
          // The fold starts from null so that processElement can adopt a suite result from the
          // first file. Each file gets the budget left at that moment: with a 60 s timeout and 15
          // s already used, it receives 45000 ms, and the value can go negative once the time is
          // used up.
          val result = batSpec.files.foldLeft(null: BATTestResult)((a: BATTestResult, b: BatSpecFile) => {
            val diffTime = System.currentTimeMillis() - startTime
            val remainingTime = executionTimeout.toMillis - diffTime
            logger.logDebug(s"*** Processing element with {remainingTime = ${remainingTime} }, { diffTime = ${diffTime} }, { timeout = ${executionTimeout} } ***")
            processElement(serviceManager, batSpec, context, a, b, remainingTime)
          })
          batSpec.updateMetadata(execution, result)
          // The spec's own reporters run first, then the extra ones.
          runReporters(batSpec.reporters ::: extraReporters, serviceManager, result, context)
          logger.logDebug("*** Finalizing ***")
          Some(result)
        })

      }
    }

  }

  def resolveSpec(implicit compiler: BatCompiler): BatSpec =  {
    contextRunner.execute(getSpecDefinition(maybeStartFile, contextRunner, compiler.DEFAULT_FILES))
  }

  /**
   * Uses a fresh ServiceManager rather than the dynamic one used by run. Because forall stops at
   * the first invalid file, later files are not checked, and true means every file checked was
   * valid.
   */
  def validate(logger: BatLoggingService)(implicit ec: ExecutionContext, compiler: BatCompiler): Future[Boolean] = Future {
    logger.logDebug("*** Starting validation ***")

    val serviceManager = new ServiceManager(logger)
    contextRunner.execute {
      val batSpec = getSpecDefinition(maybeStartFile, contextRunner, compiler.DEFAULT_FILES)
      if (batSpec.files.isEmpty) {
        val e = new IllegalArgumentException("You didn't specify any test file.")
        logger.logError(e.getMessage)
        throw e
      }
      batSpec.files.foreach(_.ensureExists(contextRunner))
      batSpec.reporters.foreach(_.ensureExists(contextRunner))

      val context = new BatSpecExecutionContext(contextRunner, weaveDebug = weaveDebug)
      batSpec.files.forall(validateTests(serviceManager, context, _))
    }
  }

  /**
   * Reporters run in order, and a failure in one does not stop the rest because runReporter
   * catches it.
   */
  def runReporters(reporters: Seq[BatReporter], serviceManager: DynamicServiceManager, testResult: BATTestResult, context: BatSpecExecutionContext)
                          (implicit compiler: BatCompiler): Unit =
    reporters.foreach(runReporter(_, serviceManager, testResult, context))

  private def runReporter(reporter: BatReporter, serviceManager: DynamicServiceManager, testResult: BATTestResult, context: BatSpecExecutionContext)
                         (implicit compiler: BatCompiler): Unit = {
    try {
      serviceManager.loggingService.logInfo(s"#  Reporter: ${reporter.name} >> ${reporter.outFile.getOrElse("<nowhere>")}")
      // Built-in reporters and custom reporters without a transformation get the raw result under
      // reporter services. A custom reporter with a transformation first transforms the result
      // under default services and is then fed the transformed output. The services set here
      // remain configured for the reporters that follow.
      if (!reporter.isCustom || !reporter.hasTransformation) {
        ServicesSwitcher.configureReporterServices(serviceManager, distributionType)
        doRunReporter(reporter, serviceManager, testResult, context, compiler)
      } else {
        ServicesSwitcher.configureDefaultServices(serviceManager, distributionType)
        runTransformationReporter(reporter, serviceManager, testResult, context, compiler)
      }
    } catch {
      // Only Exception is caught; the output path is logged when one was set, so a failed report
      // can be traced to its file.
      case e: Exception =>
        if (reporter.outFile.isDefined) {
          val path = new File(reporter.outFile.get)
          serviceManager.loggingService.logError(s"Error creating report file `${path.getAbsolutePath}`")
        }
        serviceManager.loggingService.logError(e.getMessage)
        printError(e, Option(reporter.file))
    }
  }

  /**
   * The raw result object is passed as "application/java" by default, and a transformed payload
   * passes its own mime type instead.
   */
  private def doRunReporter(reporter: BatReporter, serviceManager: ServiceManager, testResult: Any, context: BatSpecExecutionContext, compiler: BatCompiler, payloadMimeType: String = "application/java") =
    compiler.runReporter(
      serviceManager,
      NameIdentifierHelper.fromWeaveFilePath(reporter.name), reporter.reporterUrl(contextRunner), testResult,
      "", "",
      reporter.getWriter, reporter.options,
      context.extraContext.getOrElse(Map()), contextRunner, payloadMimeType
    )

  private def runTransformationReporter(reporter: BatReporter, serviceManager: ServiceManager, testResult: BATTestResult, context: BatSpecExecutionContext, compiler: BatCompiler) = {
    serviceManager.loggingService.logInfo(s"#  Transformation: ${reporter.transformationName}")
    val transformationResult = compiler.runTransformation(
      serviceManager,
      NameIdentifierHelper.fromWeaveFilePath(reporter.name), reporter.transformationUrl(contextRunner), testResult,
      "", "",
      None, reporter.options,
      context.extraContext.getOrElse(Map()), contextRunner
    )
    // The transformation output is handed on as a string together with its mime type, so the
    // reporter can parse it.
    doRunReporter(reporter, serviceManager, transformationResult.getContentAsString, context, compiler, transformationResult.getMimeType)
  }

  /**
   * Merges one file's outcome into the accumulated result. If the first file yields a SUITE
   * element, that element itself becomes the run result, stamped with the file name. Otherwise, on
   * the first file, a default result named after the suite is created. Every later element is
   * appended, and pass becomes the AND of all of them. With file A returning a SUITE and file B
   * after it, B's element is appended to A's list.
   */
  def processElement(serviceManager: ServiceManager, batSpec: BatSpec, context: BatSpecExecutionContext, result: BATTestResult, batSpecFile: BatSpecFile, executionTimeout: Long)
                            (implicit compiler: BatCompiler): BATTestResult = {
    var testResult = result
    try {
      val baseElement = runTests(serviceManager, context, batSpecFile, executionTimeout)
      if (baseElement.getPrefix != "SUITE" || testResult != null) {
        if (testResult == null) testResult = getDefaultResult(batSpec.suite.name)
        baseElement.setSoftFail(batSpecFile.softFail)
        testResult.setPass(testResult.getPass && baseElement.getPass)
        val resultArray = testResult.getResult
        resultArray.add(baseElement)
        testResult.setResult(resultArray)
        testResult
      } else {
        baseElement.asInstanceOf[BATTestResult].setFileName(batSpecFile.file)
        baseElement.asInstanceOf[BATTestResult]
      }
    } catch {
      // The failure is kept as an exception element, and the whole run is marked failed whatever
      // passed before.
      case e: Exception =>
        printError(e, Some(batSpecFile.file))
        testResult = if (result == null) getDefaultResult(batSpec.suite.name) else result
        // The failure joins the results gathered so far, which stay the result of the run.
        failedTest(testResult, batSpecFile, e)
        testResult.setPass(false)
        testResult
    }
  }

  /**
   * Adds the exception element to the aggregate result. It returns a separate per-file result that
   * holds the same element and is marked failed.
   */
  def failedTest(testResult: BATTestResult, runnableFile: BatSpecFile, e: Throwable): BATTestResult = {
    printError(e, Some(runnableFile.file))
    val r = new BATTestResult
    r.setFileName(runnableFile.file)
    r.setPass(false)
    val resultArray = testResult.getResult
    val list = new util.ArrayList[Object]()
    val x: BATBaseElement[String] = createBATException(e)
    list.add(x)
    r.setResult(list)
    resultArray.add(x)
    testResult.setResult(resultArray)
    r
  }

  /**
   * Besides building the failed element, this records a RunnerError tagged with the phase. A null
   * message yields a null result and an empty errorMessage.
   */
  private def createBATException(e: Throwable, phase: String = RunnerError.MainPhase): BATBaseElement[String] = {
    val element = new BATBaseElement[String]()
    element.setKind("BATException")
    element.setResult(e.getMessage)
    element.setPass(false)
    element.setSoftFail(false)
    element.setSkip(false)
    element.setName(e.getClass.getSimpleName)
    capturedErrors.add(RunnerError(errorType = e.getClass.getName, errorMessage = Option(e.getMessage), stackTrace = boundedStackTrace(e), phase = phase))
    element
  }

  /**
   * A 12000-character trace keeps its first 8000 characters followed by "\n... [truncated]".
   */
  private def boundedStackTrace(e: Throwable, maxChars: Int = 8000): String = {
    val sw = new StringWriter(); e.printStackTrace(new PrintWriter(sw)); val full = sw.toString
    if (full.length <= maxChars) full else full.substring(0, maxChars) + "\n... [truncated]"
  }

  /**
   * A compile failure is reported as a SetupPhase error element and returned early, while an
   * execution failure is reported as MainPhase. Throwable is caught in both cases, so errors as
   * well as exceptions come back as elements instead of propagating.
   */
  private[pipeline] def runTests(serviceManager: ServiceManager, context: BatSpecExecutionContext, file: BatSpecFile, executionTimeout: Long)
                                (implicit compiler: BatCompiler): BATBaseElement[_] = {
    serviceManager.loggingService.logInfo(s"#  File: ${file.file}")

    val spec = try {
      compiler.compileExecutableSpec(projectId, file.file, context)
    } catch {
      case e: Throwable =>
        printError(e, Some(file.file))
        return createBATException(e, RunnerError.SetupPhase)
    }

    try {
      spec.execute(serviceManager, configFileName, context.weaveDebug, executionTimeout, execution.rowIndex)(compiler, contextRunner)
    } catch {
      case e: Throwable =>
        printError(e, Some(file.file))
        createBATException(e, RunnerError.MainPhase)
    }
  }

  private def validateTests(serviceManager: ServiceManager, context: BatSpecExecutionContext, file: BatSpecFile)
                           (implicit compiler: BatCompiler): Boolean = {
    serviceManager.loggingService.logInfo(s"#  Validating File: ${file.file}")

    // A Left carries the validation error, whose message is logged as an error below.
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
   * Pass starts as true so that the AND accumulation in processElement can only lower it. The
   * start date is the moment this result is created.
   */
  def getDefaultResult(name: String): BATTestResult = {
    val testResult = new BATTestResult
    testResult.setResult(new util.ArrayList[Object]())
    testResult.setStartDate(new Date)
    testResult.setPass(true)
    testResult.setName(name)
    testResult
  }

  /**
   * The file extension picks the kind of spec. For example, "main.dwl" becomes a spec with that
   * single file, a .yml or .yaml file is parsed from its resource stream, and anything else
   * throws.
   */
  def getSpecDefinition(startFile: Option[String], contextRunner: ContextRunner, defaultFiles: Seq[String]): BatSpec = {
    val (file: String, url: URL) = this.resolveStartFile(startFile, contextRunner, defaultFiles)
    assert(url != null, "There was a problem resolving start file resource")

    if (file.endsWith(".dwl")) {
      val spec = new BatSpec
      spec.files = List(BatSpecFile(file))
      spec
    } else if (file.endsWith(".yml") || file.endsWith(".yaml")) {
      YAMLSpecParser.parseFile(url.openStream())
    } else {
      throw new Exception(s"Can't handle file $file")
    }
  }

  /**
   * An explicit path must resolve or FileNotFoundException is thrown. Without one, defaults are
   * tried in order and the first that resolves wins, and if none resolves the error lists all
   * candidates.
   */
  private def resolveStartFile(startFile: Option[String], contextRunner: ContextRunner, defaultFiles: Seq[String]): (String, URL) = {
    startFile match {
      case Some(filePath) =>
        val resourceUrl = contextRunner.findResource(filePath)
        if (resourceUrl != null) {
          (filePath, resourceUrl)
        } else {
          throw new FileNotFoundException(s"Cannot find file $filePath.")
        }
      case None =>
        val file = defaultFiles.map(fl => {
          (fl, contextRunner.findResource(fl))
        }).find(fl => {
          fl._2 != null
        })
        if (file.isDefined) {
          file.get
        } else {
          throw new FileNotFoundException(s"Cannot find any start file: ${defaultFiles.mkString(", ")}")
        }
    }
  }

  /**
   * Prints a red box to stdout using ANSI colour codes. The header rule is 78 minus the label
   * length, so a 20-character name gets 58 dashes, and a label over 78 characters gets none. Each
   * newline in the message gets the red bar prefix, and a null message prints only the top and
   * bottom lines.
   */
  def printError(e: Throwable, file: Option[String] = None) = {
    val verticalRed = "\u001b[31m│  \u001b[0m"
    val line = file.getOrElse("")
    println(s"\u001b[31m┌\u001b[0m $line \u001b[31m${"─" * (78 - line.length)}\u001b[0m")

    Option(e.getMessage).foreach(message => {
      println(verticalRed + message.replaceAll("\n", s"\n$verticalRed"))
    })
    println(s"\u001b[31m└${"─" * 80} \u001b[0m")
  }

}
