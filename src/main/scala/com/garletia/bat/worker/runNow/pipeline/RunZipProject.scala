/*
 * Runs a project sent as zip bytes and returns a JSON string: either the pipeline's own output or
 * an ExecutionError message. The timeout is read once from a system property when the class is
 * created. That same value sets the request's duration and the Await limit.
 */
package com.garletia.bat.worker.runNow.pipeline

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import akka.util.ByteString
import akka.util.Timeout
import com.garletia.bat.runner.compiler.BatCompiler
import com.garletia.bat.worker.runNow.model.ExecutionRequest
import com.garletia.bat.worker.runNow.model.ZipExecutionRequest
import com.garletia.bat.worker.runNow.utils.ExecutionError
import com.garletia.bat.worker.runNow.utils.ExecutionErrorJsonProtocol
import com.garletia.bat.worker.runNow.utils.PlaygroundBatCompiler

import scala.concurrent.Await
import scala.util.Try

class RunZipProject() {

  private val timeoutPropName   = "RUN_NOW_EXECUTION_TIMEOUT"
  private val defaultTimeout    = 59
  /**
   * For example, RUN_NOW_EXECUTION_TIMEOUT=30 gives 30 seconds, while a missing or non-integer
   * value such as "30s" falls back to 59.
   */
  private val executionTimeoutSeconds: Int = Option(System.getProperty(timeoutPropName))
    .flatMap(s => Try(s.toInt).toOption)
    .getOrElse(defaultTimeout)

  implicit def executionTimeout: Timeout = Timeout.apply(executionTimeoutSeconds, TimeUnit.SECONDS)

  implicit val batCompiler: BatCompiler = PlaygroundBatCompiler()

  private val defaultErrorMessage = "Error running test."

  private def run(executionRequest: ExecutionRequest): String = {
    import spray.json._
    import ExecutionErrorJsonProtocol._
    try {
      val result = Await.result(executionRequest.pipeline.run(), executionTimeout.duration)
      // A None from the pipeline becomes the generic error JSON, not an empty string.
      result.getOrElse(ExecutionError(defaultErrorMessage).toJson.prettyPrint)
    } catch {
      case e: TimeoutException => ExecutionError(s"Execution timeout after ${executionTimeoutSeconds} seconds.").toJson.prettyPrint
      case t: Throwable => ExecutionError(t.getMessage).toJson.prettyPrint
    }
  }

  def runZipProject(bytes: Array[Byte]): String = {
    val request = ZipExecutionRequest(ByteString(bytes), executionTimeout.duration)
    run(request)
  }
}
