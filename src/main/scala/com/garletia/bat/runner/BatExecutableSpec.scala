/*
 * Wraps one DataWeave script and runs it inside the ContextRunner, with the configuration read by
 * the implicit BatCompiler bound as `config`. execute applies debug mode and a time limit, writes
 * the output as Java objects and always returns a BAT element. validate also executes the script,
 * but only tells whether compilation failed, and isValid reduces that to a Boolean.
 */
package com.garletia.bat.runner

import com.garletia.bat.dw.dao.{BATBaseElement, BATTestResult}
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.phase.CompilationException
import org.mule.weave.v2.runtime.{DataWeaveScript, ScriptingBindings}

import java.util

class BatExecutableSpec(script: DataWeaveScript) {

  /**
   * This runs the script through validate rather than only parsing it, and any exception other
   * than CompilationException propagates instead of giving false.
   */
  def isValid(serviceManager: ServiceManager, configFileName: String)(implicit compiler: BatCompiler, contextRunner: ContextRunner): Boolean = {
    validate(serviceManager, configFileName).isRight
  }

  def execute(serviceManager: ServiceManager, configFileName: String, weaveDebug: Boolean, executionTimeout: Long)(implicit compiler: BatCompiler, contextRunner: ContextRunner): BATBaseElement[_] = {
    contextRunner.execute(() => {

      val bindings: ScriptingBindings = new ScriptingBindings()
      bindings.addBinding("config", compiler.readConfiguration(serviceManager, configFileName, contextRunner))
      if (weaveDebug) {
        script.enableDebug()
      } else {
        script.disableDebug()
      }
      serviceManager.loggingService.logInfo(s"*** Setting script timeout ($executionTimeout ms) ***")
      script.maxTime(executionTimeout)
      val result = script.write(bindings, serviceManager, "application/java")

      // Any content that is not a BAT element is reported as a failed result
      result.getContent match {
        case res: BATBaseElement[_] => res
        // For example, a script that returns a plain string yields a failed result whose single
        // step has kind InvalidResultFormat and carries that string.
        case error: Any => {
          val res =  new BATTestResult()
          res.setPass(false)
          val errorStep = new BATBaseElement[Any]()
          errorStep.setKind("InvalidResultFormat")
          errorStep.setResult(error)
          res.setResult(new util.ArrayList())
          res.getResult.add(errorStep)
          res
        }
      }
    })
  }

  def validate(serviceManager: ServiceManager, configFileName: String)(implicit compiler: BatCompiler, contextRunner: ContextRunner): Either[CompilationException, Value[_]] = {
    var value: org.mule.weave.v2.runtime.ExecuteResult = null
    try {
      value = contextRunner.execute(() => {
        val bindings = new ScriptingBindings()
        bindings.addBinding("config", compiler.readConfiguration(serviceManager, configFileName, contextRunner))
        // Unlike execute, validation also binds stdOut and stdErr.
        bindings.addBinding("stdOut", "", "application/java")
        bindings.addBinding("stdErr", "", "application/java")
        script.exec(bindings, serviceManager)
      })
      // The value is materialized here, before the finally block closes the result.
      Right(value.getResultMaterialized)
    } catch {
      case ce: CompilationException => {
        Left(ce)
      }
    } finally {
      // value stays null when execute throws, so close runs only on a result that was actually
      // produced.
      if (value != null) {
        value.close()
      }
    }
  }
}
