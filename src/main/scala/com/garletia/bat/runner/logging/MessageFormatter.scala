/*
 * Builds a tracing prefix from the optional executionId, testId and artifactId and puts it in
 * front of a log message; the Execution overload only unpacks those three ids.
 */
package com.garletia.bat.runner.logging

import com.garletia.bat.runner.model.Execution

trait MessageFormatter {
  def format
}

object MessageFormatter {
  def format(message: String, execution: Execution): String = {
    format(message, execution.executionId, execution.testId, execution.artifactId)
  }
  def format(message: String, executionId: Option[String] = None, testId: Option[String] = None, artifactId: Option[String] = None): String = {
    val executionMessage = executionId.map(e => s"[executionId = $e] ").getOrElse("")
    val testIdMessage    = testId.map(e => s"[testId = $e] ").getOrElse("")
    val artifactIdMessage    = artifactId.map(e => s"[artifactId = $e] ").getOrElse("")
    val tracingMessage   = executionMessage + testIdMessage + artifactIdMessage
    // Each tag ends in a space, so testId "t1" with artifactId "a2" gives "[testId = t1]
    // [artifactId = a2] - msg"; with all ids None the message comes back unchanged.
    if(tracingMessage.isEmpty) message
    else s"$tracingMessage- $message"
  }
}
