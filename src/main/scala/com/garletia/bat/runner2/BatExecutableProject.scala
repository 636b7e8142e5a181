/*
 * Runs or validates the test files of a spec project, with the project's class path set up as its
 * own class loader. Both entry points locate a start file: either the one given or the first
 * default name found. They turn it into a spec and check that its files and reporters exist before
 * running any of them. A run goes through the files in order, folding each file's outcome into one
 * result. It then hands that result to every reporter and copies execution ids onto it. Failures
 * in a single file or reporter are recorded or printed and do not stop the others.
 */
package com.garletia.bat.runner2

import java.io.FileNotFoundException
import java.net.{URL, URLClassLoader}
import java.util.Date

import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import com.garletia.bat.runner._
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.parser.exception.LocatableException

import scala.concurrent.{ExecutionContext, Future}

/**
 * Holds no mutable state, so the same instance can be run or validated repeatedly; each call
 * builds its own service manager, class loader scope and execution context.
 */
class BatExecutableProject(projectId: Option[BatProjectArtifactId], configFileName: Option[String], maybeStartFile: Option[String], classPath: Array[URL]) {

  /**
   * Order matters: when no start file is given, the first of these names that resolves on the
   * class path wins, so bat.yaml beats main.dwl.
   */
  val DEFAULT_FILES = Seq("bat.yaml", "bat.yml", "main.dwl", "test.dwl")

  /**
   * The returned future fails with the original exception, after it is logged, if spec loading,
   * the existence checks or the finalizing steps throw; per-file and per-reporter errors do not
   * fail it.
   */
  def run(logger: BATLoggingService, extraReporters: List[BatReporter])(implicit ec: ExecutionContext): Future[Option[BATTestResult]] = {
    Future {
      try {
        logger.logDebug("*** Starting tests ***")
        val serviceManager = new ServiceManager(logger)
        ClassLoaderUtils.runWithURLS(classPath) { classloader =>
          val batSpec = getSpecDefinition(maybeStartFile, classloader)
          if (batSpec.files.isEmpty) {
            val e = new Exception("You didn't specify any test file.")
            logger.logError(e.getMessage)
            throw e
          }
          batSpec.files.foreach(_.ensureExists())
          batSpec.reporters.foreach(_.ensureExists())
          val context = new BatSpecExecutionContext(classPath)
          // The fold starts from null, so processElement creates or adopts the aggregate on the
          // first file; the list is known to be non-empty here, so the result is never null.
          val result = batSpec.files.foldLeft[BATTestResult](null)((result, file) => processElement(serviceManager, classloader, batSpec, context, result, file))
          // Reporters declared in the spec run before the extra ones passed by the caller, all
          // against the same final result.
          runReporters(batSpec.reporters ::: extraReporters, serviceManager, result)

          logger.logDebug("*** Finalizing ***")
          batSpec.ensureId("BAT_EXECUTION_ID", result, "executionId")
          batSpec.ensureId("BAT_EXECUTION_NUMBER", result, "executionNumber")
          batSpec.ensureId("BAT_TEST_ID", result, "testId")
          batSpec.ensureId("BAT_ORGANIZATION_ID", result, "organizationId")
          batSpec.ensureId("BAT_SCHEDULE_ID", result, "scheduleId")
          batSpec.ensureId("BAT_CONFIGURATION", result, "configuration")
          batSpec.ensureId("BAT_TARGET_ID", result, "targetId")

          Some(result)
        }
      } catch {
        case e: Throwable =>
          logger.logError(e)
          throw e
      }
    }
  }

  def validate(logger: BATLoggingService)(implicit ec: ExecutionContext): Future[Boolean] = {
    Future {

      logger.logDebug("*** Starting validation ***")
      val serviceManager = new ServiceManager(logger);

      ClassLoaderUtils.runWithURLS(classPath) { classloader =>
        val batSpec = getSpecDefinition(maybeStartFile, classloader)
        if (batSpec.files.isEmpty) {
          val e = new Exception("You didn't specify any test file.")
          logger.logError(e.getMessage)
          throw e
        }
        batSpec.files.foreach(_.ensureExists())
        batSpec.reporters.foreach(_.ensureExists())
        val context = new BatSpecExecutionContext(classPath)
        // forall stops at the first invalid file, so later files are neither validated nor logged.
        batSpec.files.forall(file => validateTests(serviceManager, classloader, context, file))
      }
    }
  }

  /**
   * Each reporter has its own try, so a failing reporter is logged and boxed while the remaining
   * reporters still run.
   */
  private def runReporters(reporters: Seq[BatReporter], serviceManager: ServiceManager, testResult: BATTestResult) {
    reporters.foreach(r => {
      try {
        serviceManager.loggingService.logInfo(s"#  Reporter: ${r.name} >> ${r.outFile.getOrElse("<nowhere>")}")
        // A custom reporter with a transformation runs twice: first the transformation, with no
        // writer and no options, then the reporter on the transformation's output.
        if (r.isCustom && r.hasTransformation) {
          serviceManager.loggingService.logInfo(s"#  Transformation: ${r.transformationName}")
          val transformationResult = BatSpecFactory.runReporter(serviceManager, r.transformationUrl, testResult, "", "", None, Map[String, String]())
          BatSpecFactory.runReporter(serviceManager, r.reporterUrl, transformationResult, "", "", r.getWriter, r.options)
        } else {
          BatSpecFactory.runReporter(serviceManager, r.reporterUrl, testResult, "", "", r.getWriter, r.options)
        }
      } catch {
        case e : LocatableException =>
          if (r.outFile.isDefined) {
            val path = new java.io.File(r.outFile.get)
            serviceManager.loggingService.logError(s"Error creating report file `${path.getAbsolutePath}`")
          }
          serviceManager.loggingService.logError(e.getMessage)
          printError(e, Option(r.file))
        case e : Throwable =>
          if (r.outFile.isDefined) {
            val path = new java.io.File(r.outFile.get)
            serviceManager.loggingService.logError(s"Error creating report file `${path.getAbsolutePath}`")
          }
          serviceManager.loggingService.logError(e.getMessage)
          printError(e, Option(r.file))
      }
    })
  }

  /**
   * If the first file yields a SUITE, that suite becomes the aggregate itself. Otherwise, and for
   * every later file, the element is appended to the aggregate and the overall pass flag is ANDed.
   * For example, suite, then a failing test, gives the suite with the test appended and pass
   * false.
   */
  private def processElement(serviceManager: ServiceManager, specProjectClassloader: URLClassLoader, batSpec: BatSpec, context: BatSpecExecutionContext, result: BATTestResult, batSpecFile: BatSpecFile): BATTestResult = {
    try {
      val baseElement = runTests(serviceManager, specProjectClassloader, context, batSpecFile)
      if (baseElement.getPrefix == "SUITE" && result == null) {
        baseElement.asInstanceOf[BATTestResult].setFileName(batSpecFile.file)
        baseElement.asInstanceOf[BATTestResult]
      } else {
        // A fresh aggregate is named after the spec's suite and starts passing, so the AND below
        // reflects only the elements added.
        val testResult = if (result == null) getDefaultResult(batSpec.suite.name) else result
        baseElement.setSoftFail(batSpecFile.softFail)
        testResult.setPass(testResult.getPass && baseElement.getPass)
        val resultArray = testResult.getResult
        resultArray.add(baseElement)
        testResult.setResult(resultArray)
        testResult
      }
    } catch {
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
   * Appends one BATException element, carrying the exception's message and simple class name, to
   * the aggregate's list, so the failure shows up among the reported results.
   */
  private def failedTest(testResult: BATTestResult, runnableFile: BatSpecFile, e: Throwable): BATTestResult = {
    printError(e, Some(runnableFile.file))
    val r = new BATTestResult()
    r.setFileName(runnableFile.file)
    r.setPass(false)
    val resultArray = testResult.getResult
    val x = new BATBaseElement[Any]
    val list = new java.util.ArrayList[BATBaseElement[Any]]()
    x.setKind("BATException")
    x.setResult(e.getMessage)
    x.setPass(false)
    x.setSoftFail(false)
    x.setSkip(false)
    x.setName(e.getClass.getSimpleName)
    list.add(x)
    r.setResult(list)
    resultArray.add(x)
    testResult.setResult(resultArray)
    r
  }

  /**
   * Any throwable from building or executing the spec becomes a failing BATException element
   * instead of propagating, so one broken file does not abort the run.
   */
  private def runTests(serviceManager: ServiceManager, specProjectClassloader: URLClassLoader, context: BatSpecExecutionContext, file: BatSpecFile) = {
    serviceManager.loggingService.logInfo(s"#  File: ${file.file}")
    try {
      val spec = BatSpecFactory.executableSpec(projectId, file.file, context, specProjectClassloader)
      spec.execute(serviceManager, configFileName)
    } catch {
      case e: Throwable =>
        printError(e, Some(file.file))
        val r = new BATTestResult()
        r.setFileName(file.file)
        r.setPass(false)
        val x = new BATBaseElement[String]
        x.setKind("BATException")
        x.setResult(e.getMessage)
        x.setPass(false)
        x.setSoftFail(false)
        x.setSkip(false)
        x.setName(e.getClass.getSimpleName)
        x
    }
  }

  /**
   * The validation Either is read for both logging and the return value; a Left is logged as an
   * error and yields false.
   */
  private def validateTests(serviceManager: ServiceManager, specProjectClassloader: URLClassLoader, context: BatSpecExecutionContext, file: BatSpecFile): Boolean = {
    serviceManager.loggingService.logInfo(s"#  Validating File: ${file.file}")
    val specValidation = BatSpecFactory.validateScript(file.file, configFileName)
    val msg = if (specValidation.isRight) s"#  File: ${file.file} is valid" else s"#  File: ${file.file} is NOT valid."
    serviceManager.loggingService.logInfo(msg)
    if (specValidation.isLeft) {
      serviceManager.loggingService.logError(specValidation.left.get.getMessage)
    }
    specValidation.isRight
  }

  /**
   * The aggregate starts with an empty mutable list and pass true, which processElement and
   * failedTest then extend.
   */
  private def getDefaultResult(name: String) = {
    val testResult = new BATTestResult()
    testResult.setResult(new java.util.ArrayList[BATBaseElement[Any]]())
    testResult.setStartDate(new Date())
    testResult.setPass(true)
    testResult.setName(name)
    testResult
  }

  /**
   * The start file's extension picks the format: a .dwl file becomes a one-file spec, a .yml or
   * .yaml file is parsed from the resource stream, and anything else throws.
   */
  private def getSpecDefinition(startFile: Option[String], specProjectClassloader: URLClassLoader): BatSpec = {
    val fileTuple = resolveStartFile(startFile, specProjectClassloader)
    assert(fileTuple._2 != null, "There was a problem resolving start file resource")
    if (fileTuple._1.endsWith(".dwl")) {
      val spec = new BatSpec()
      spec.files = List(BatSpecFile(fileTuple._1))
      spec
    } else if (fileTuple._1.endsWith(".yml") || fileTuple._1.endsWith(".yaml")) {
      YAMLSpecParser.parseFile(fileTuple._2.openStream())
    } else {
      throw new Exception(s"Can't handle file ${fileTuple._1}")
    }
  }

  /**
   * Looks up names only through the project loader's own URLs via findResource. An explicit name
   * that does not resolve throws rather than falling back to the defaults.
   */
  private def resolveStartFile(startFile: Option[String], specProjectClassloader: URLClassLoader) = {
    startFile match {
      case Some(fileName) =>
        val resourceUrl = specProjectClassloader.findResource(fileName)
        if (resourceUrl == null) {
          throw new FileNotFoundException(s"Cannot find file $fileName.")
        }
        (fileName, resourceUrl)
      case None =>
        // All default names are looked up, because map on the Seq is strict, and then the first
        // hit in declared order is taken.
        val file = DEFAULT_FILES
          .map(x => (x, specProjectClassloader.findResource(x)))
          .find(x => x._2 != null)

        if (file.isDefined) file.get else throw new FileNotFoundException("Cannot find any start file." + DEFAULT_FILES.mkString(", "))
    }
  }

  /**
   * Prints a red box to standard output, labelled with the file name when one is given.
   */
  private def printError(e: Throwable, file: Option[String] = None) = {
    val verticalRed = Console.RED + "│  " + Console.RESET
    val line: String = file.getOrElse("")
    // The top border is padded to about 80 columns. A 5-character name such as a.dwl gets 73
    // dashes, and names longer than 78 characters get none, because repeating a string a negative
    // number of times yields an empty string.
    println(Console.RED + "┌" + Console.RESET + s" ${line} " + Console.RED + ("─" * (78 - line.length)) + Console.RESET)
    // Every continuation line of a multi-line message gets the red bar prefix so the box stays
    // aligned. An exception without a message prints only the frame.
    Option(e.getMessage).foreach(message => println(verticalRed + message.replaceAll("\n", "\n" + verticalRed)))
    println(Console.RED + "└" + ("─" * (80)) + " " + Console.RESET)
  }
}
