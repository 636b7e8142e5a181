/*
 * Runs the test files of a compiled spec under a service manager that limits what scripts can
 * reach. It runs either every file or the one picked by index. The spec and its execution context
 * are built lazily on first use and reused by later calls. A fresh service manager is built on
 * every run.
 */
package com.garletia.bat.worker.runNow.pipeline

import com.garletia.bat.dw.dao.BATTestResult
import com.garletia.bat.dw.service.BatLoggingService
import com.garletia.bat.runner.compiler.{BatCompiler, ContextRunner}
import com.garletia.bat.runner.model._
import com.garletia.bat.runner.pipeline.BatExecutableProject
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.module.http.service.HttpClientService

import scala.concurrent.duration.Duration

class RunNowProject(execution: Execution, maybeStartFile: Option[String], contextRunner: ContextRunner, executionTimeout: Duration, weaveDebug: Boolean = false, httpClient: Option[HttpClientService] = None)(implicit val batCompiler: BatCompiler)
  extends BatExecutableProject(execution, None, maybeStartFile, contextRunner, weaveDebug, executionTimeout) {

  lazy val context: BatSpecExecutionContext = new BatSpecExecutionContext(contextRunner, Map(), weaveDebug, None)

  lazy val batSpec: BatSpec = getSpecDefinition(maybeStartFile, contextRunner, batCompiler.DEFAULT_FILES)

  /**
   * With index None every entry of batSpec.files is processed in order. With Some(i) only the i-th
   * runs, and an out-of-range index fails inside batSpec.files(i), which the catch below logs and
   * rethrows.
   */
  def runScript(logger: BatLoggingService, index: Option[Int] = None): List[BATTestResult] = try {
    logger.logDebug("*** Starting tests ***")
    val sm: ServiceManager = serviceManager(logger)
    val result = index match {
      case None    => batSpec.files.map(file => processElement(sm, batSpec, context, null, file, executionTimeout.toMillis))
      case Some(i) => List(processElement(sm, batSpec, context, null, batSpec.files(i), executionTimeout.toMillis))
    }
    logger.logDebug("*** Finalizing ***")
    result
  } catch {
    // Errors are logged and then rethrown unchanged, so callers still see the failure.
    case e: Throwable =>
      logger.logError(e)
      throw e
  }

  private def serviceManager(logger: BatLoggingService) = {
    // Only the proxy settings of the environment are exposed to the scripts
    val envService = new EnvironmentService {
      override def envVars(): Map[String, String] =
        DefaultEnvironmentService.envVars.filter(t => List("PROXY_MODE", "PROXY_URL", "PROXY_REFERER").contains(t._1))

    }
    val propsService = new RuntimePropertiesService {
      // Scripts see no runtime properties at all, only an empty map.
      override def props(): Map[String, String] = Map()
    }
    // The HTTP client service joins the map only when one was supplied; otherwise only the
    // security, environment and properties services are registered.
    ServiceManager(logger, Map(
      classOf[SecurityManagerService] -> new DefaultSecurityManagerService(Array(
        WeaveRuntimePrivilege.SYSTEM_PROPS,
        WeaveRuntimePrivilege.ENVIRONMENT
      )),
      classOf[EnvironmentService] -> envService,
      classOf[RuntimePropertiesService] -> propsService
    ) ++ httpClient.map(classOf[HttpClientService] -> _))
  }

}
