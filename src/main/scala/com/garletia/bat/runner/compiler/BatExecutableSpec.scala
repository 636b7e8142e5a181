/*
 * Runs a compiled DataWeave script inside the context runner's classloading context and turns its
 * output into a BATBaseElement. The bindings hold the configuration read by the compiler and, when
 * given, the row index, and the script's debug mode and time limit are set before it runs. If the
 * security manager supports both Java class loading and reflection, the script writes Java output
 * directly. Otherwise its materialized result goes through the compiler's metadata filter script.
 * A BATBaseElement is returned as it is, a LinkedHashMap is mapped to BATTestResult, and anything
 * else becomes a failed BATTestResult.
 */
package com.garletia.bat.runner.compiler

import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper, SerializationFeature}
import com.garletia.bat.dw.dao._
import org.mule.weave.v2.model.service.WeaveRuntimePrivilege
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.runtime.ScriptingBindings
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer}
import org.mule.weave.v2.runtime.DataWeaveScript

import java.time.{Instant, ZonedDateTime}
import java.util.Date

class BatExecutableSpec(script: DataWeaveScript) {

  def execute(serviceManager: ServiceManager,
              configFileName: String,
              weaveDebug: Boolean,
              executionTimeout: Long,
              rowIndex:Option[Int] = None)
             (implicit compiler: BatCompiler, contextRunner:ContextRunner): BATBaseElement[_] = {
    class ZonedDateTimeToDateDeserializer extends JsonDeserializer[Date] {

      override def deserialize(p: JsonParser, ctxt: DeserializationContext): Date = {
        val text = p.getText
        try {
          Date.from(ZonedDateTime.parse(text).toInstant)
        } catch {
          case _:Throwable =>
            val epochSeconds = text.split("\\.").head.toLong
            val nanoAdjustment = text.split("\\.").last.toLong
            Date.from(Instant.ofEpochSecond(epochSeconds, nanoAdjustment))
        }
      }
    }

    contextRunner.execute {
      val bindings = new ScriptingBindings
      bindings.addBinding("config",compiler.readConfiguration(serviceManager, configFileName, contextRunner))
      // The row index is bound only when present, as a Java value; without it the script has no
      // rowIndex binding at all.
      if(rowIndex.isDefined) bindings.addBinding("rowIndex", rowIndex.get, "application/java")
      if (weaveDebug) script.enableDebug() else script.disableDebug()
      serviceManager.loggingService.logInfo(s"*** Setting script timeout ($executionTimeout ms) ***")
      val javaLoadClass = serviceManager.securityManager.supports(WeaveRuntimePrivilege.JAVA_LOAD_CLASS, Array())
      val javaReflection = serviceManager.securityManager.supports(WeaveRuntimePrivilege.JAVA_REFLECTION, Array())
      // The limit is applied before exec or write runs, in the milliseconds reported by the log
      // line above.
      script.maxTime(executionTimeout)
      val content: AnyRef = if (javaLoadClass && javaReflection) {
        val dataWeaveResult = script.write(bindings, serviceManager, "application/java")
        dataWeaveResult.getContent
      } else {
        val result = script.exec(bindings, serviceManager)
        try {
          val metadataFilterBindings = new ScriptingBindings
          metadataFilterBindings.addBinding("payload", result.getResultMaterialized)
          compiler.metadataFilterScript.write(metadataFilterBindings).getContent
        }
        finally {
          // The execution result is closed even when the filter script throws, after its
          // materialized value has been passed to the filter.
          result.close()
        }
      }
      content match {
        case result: BATBaseElement[_] => result
        case lhm: java.util.LinkedHashMap[_, _] =>
          try {
            val objectMapper = new ObjectMapper()
            objectMapper.registerModule(new JavaTimeModule)
            // The settings below let extra map keys be ignored and a single value fill a list
            // field, so small shape differences don't fail the conversion.
            objectMapper.configure(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS, false)
            objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
            objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            // Map to BATTestResult directly; a result that doesn't fit ends up in the catch clause below
            objectMapper.convertValue(lhm, classOf[BATTestResult])
              
          } catch {
            // Any conversion failure becomes a failing result whose only step, of kind
            // InvalidResultFormat, carries the exception.
            case x: Exception =>
              val res = new BATTestResult()
              res.setPass(false)
              val errorStep = new BATBaseElement[String]
              errorStep.setKind("InvalidResultFormat")
              errorStep.setResult(x)
              res.setResult(new java.util.ArrayList())
              res.getResult.add(errorStep)
              res
          }
          
        // This also catches null and plain values: a script that returns the string "ok" yields a
        // failed result whose single step holds "ok".
        case x =>
          val res = new BATTestResult()
          res.setPass(false)
          val errorStep = new BATBaseElement[String]
          errorStep.setKind("InvalidResultFormat")
          errorStep.setResult(x)
          res.setResult(new java.util.ArrayList())
          res.getResult.add(errorStep)
          res
      }
    }
  }
}
