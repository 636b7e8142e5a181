/*
 * Carries a failure message that spray-json can read and write as JSON.
 */
package com.garletia.bat.worker.runNow.utils

import spray.json.{DefaultJsonProtocol, RootJsonFormat}

case class ExecutionError(message: String)

object ExecutionErrorJsonProtocol extends DefaultJsonProtocol {
  implicit val errorFormat: RootJsonFormat[ExecutionError] = 
    // Serializes as a one-key object, e.g. {"message": "timeout"}.
    jsonFormat1(ExecutionError)
}
