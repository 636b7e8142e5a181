/*
 * Loads a DataWeave configuration script from the classpath and evaluates it, returning its value
 * and the type reported by compilation. It tries config/<config>.dwl first and falls back to
 * config/default.dwl. The first resource found is compiled with the supplied Runner and executed
 * with empty inputs in a fresh evaluation context. If neither resource exists, it returns
 * NullValue with no type.
 */
package com.garletia.bat.runner

import java.io.InputStream

import org.mule.weave.v2.model.values.{NullValue, Value}
import org.mule.weave.v2.model.{DefaultEvaluationContext, ServiceManager}
import org.mule.weave.v2.ts.WeaveType

trait Configurations {

  def readConfigurations(serviceManager: ServiceManager, config: String)(runner: Runner): (Value[_], Option[WeaveType]) = {
    val configFolder = "config/"

    def processFile(fileName: String, weaveFile: InputStream) = {
      serviceManager.loggingService.logInfo(s"# Loading configurations from ${fileName}")
      try {
        // Type checking is turned off, and the second element of the compile result is returned as
        // the config's optional type.
        val compiled = runner.compile(weaveFile, fileName, Seq(), checkTypes = false)
        val engine = compiled._1.getResult().executable
        val evaluationContext = new DefaultEvaluationContext(serviceManager = serviceManager)
        (engine.execute(Map(), Map())(evaluationContext), compiled._2)
      } catch {
        case t: Throwable =>
          serviceManager.loggingService.logError(t.getMessage)
          // The error is logged, then rethrown so the caller sees the failure rather than a null
          // config.
          throw t
      }

    }

    // With config "qa", config/qa.dwl is tried before config/default.dwl, and the Stream keeps
    // default.dwl from being opened once qa.dwl is found.
    Seq(s"$configFolder${config}.dwl", s"${configFolder}default.dwl")
      // Lazy evaluation until the file is found
      .toStream
      .map(x => (x, Thread.currentThread().getContextClassLoader.getResourceAsStream(x)))
      // Find the first defined file
      .find(x => x._2 != null) match {
      case None =>
        //Do not raise warning about not finding the default.dwl file
        if (config != "default") {
          serviceManager.loggingService.logInfo(s"# No configuration file found for config=${config} `${configFolder}${config}.dwl`")
        }
        (NullValue, None) //Return a null value if there is no config file
      case Some((fileName, weaveFile)) =>
        processFile(fileName, weaveFile)
    }
  }

}

object Configurations extends Configurations {
  /**
   * This overload binds the shared Runner object, so callers pass only the service manager and
   * config name.
   */
  def readConfigurations(serviceManager: ServiceManager, config: String): (Value[_], Option[WeaveType]) = {
    super.readConfigurations(serviceManager, config)(Runner)
  }
}
