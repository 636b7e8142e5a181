/*
 * Wraps a compiled DataWeave script so it can be run or checked with a given class loader set as
 * the thread's context loader. Both execute and validate read a configuration through
 * BatSpecFactory and bind it as "config" before running the script. execute asks for Java output
 * and always hands back a BAT element. validate runs the script with empty stdOut and stdErr
 * bindings and turns a CompilationException into a Left. isValid only reports whether validate
 * returned a Right.
 */
package com.garletia.bat.runner2

import java.net.URLClassLoader

import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import com.garletia.bat.runner.ClassLoaderUtils
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.phase.CompilationException
import org.mule.weave.v2.runtime.{DataWeaveScript, ScriptingBindings}

class BatExecutableSpec(script: DataWeaveScript, classloader: URLClassLoader) {

  def isValid(serviceManager: ServiceManager, configFileName: Option[String]): Boolean = {
    validate(serviceManager, configFileName).isRight
  }

  def execute(serviceManager: ServiceManager, configFileName: Option[String]): BATBaseElement[_] = {
    ClassLoaderUtils.runWithContextClassloader(classloader) {
      cl => {
        val config = BatSpecFactory.readConfiguration(serviceManager, configFileName, cl);
        val bindings = new ScriptingBindings()
        bindings.addBinding("config", config)
        val result = script.write(bindings, serviceManager, "application/java")
        var contentResult = result.getContent
        contentResult match {
          // Content that is already a BAT element is returned unchanged.
          case base: BATBaseElement[_] => base
          case _ =>
            // Anything that is not a BAT element is reported as a failed result
            val res = new BATTestResult()
            res.setPass(false)
            val errorStep = new BATBaseElement()
            errorStep.setKind("InvalidResultFormat")
            errorStep.setResult(contentResult)
            res.setResult(new java.util.ArrayList());
            // The cast holds because the line above set a fresh ArrayList; the error step keeps
            // the raw content under the kind "InvalidResultFormat".
            res.getResult.asInstanceOf[java.util.ArrayList[BATBaseElement[_]]].add(errorStep)
            res
        }
      }
    }
  }

  def validate(serviceManager: ServiceManager, configFileName: Option[String]): Either[CompilationException, Value[_]] = {
    try {
      val value = ClassLoaderUtils.runWithContextClassloader(classloader) {
        cl => {
          val config = BatSpecFactory.readConfiguration(serviceManager, configFileName, cl);
          val bindings = new ScriptingBindings()
          bindings.addBinding("config", config)
          bindings.addBinding("stdOut", "", "application/java")
          bindings.addBinding("stdErr", "", "application/java")
          script.exec(bindings, serviceManager)
        }
      }
      Right(value)
    } catch {
      // Only compilation errors become a Left; any other exception from reading the configuration
      // or running the script propagates, including out of isValid.
      case compilationException: CompilationException =>
        Left(compilationException)
    }
  }

}
