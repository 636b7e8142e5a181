/*
 * Defines spray-json formats for PerfSlice and Execution, usable by mixing in the trait or
 * importing from the object.
 */
package com.garletia.bat.worker

import com.garletia.bat.runner.model.{Execution, PerfSlice}
import spray.json.DefaultJsonProtocol._

trait ExecutionJsonSupport {

  /**
   * Initialized before the Execution format, since trait vals initialize in declaration order.
   */
  implicit val perfSliceJsonSupport = jsonFormat5(PerfSlice)

  implicit val executionJsonSupport = {
    jsonFormat14(Execution)
  }

}

object ExecutionJsonSupport extends ExecutionJsonSupport
