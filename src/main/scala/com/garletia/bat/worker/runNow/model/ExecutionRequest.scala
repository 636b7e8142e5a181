/*
 * Holds the zip bytes of a playground execution and turns them into a PlaygroundPipeline, using
 * the execution timeout, which defaults to 15 seconds.
 */
package com.garletia.bat.worker.runNow.model

import akka.util.ByteString
import com.garletia.bat.worker.runNow.pipeline.PlaygroundPipeline

import scala.concurrent.duration._

trait ExecutionRequest {
  def zipBytes: ByteString
  def pipeline: PlaygroundPipeline
}

case class ZipExecutionRequest(
  override val zipBytes: ByteString,
  executionTimeout: FiniteDuration = 15 seconds
) extends ExecutionRequest {

  override def pipeline: PlaygroundPipeline =
    PlaygroundPipeline(zip = zipBytes, timeout = executionTimeout)

}
