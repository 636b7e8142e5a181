package com.garletia.bat.worker

import com.garletia.bat.runner.model.{Execution, PerfSlice}
import spray.json.DefaultJsonProtocol
import spray.json.DefaultJsonProtocol._

trait ExecutionJsonSupport {

  import DefaultJsonProtocol.{jsonFormat14 => format}

  implicit val perfSliceJsonSupport = jsonFormat5(PerfSlice)

  implicit val summaryResultJsonSupport = {
    // Execution must be a case class with exactly 14 fields, or this jsonFormat14 call will not
    // compile.
    format(Execution)
  }

}

object ExecutionJsonSupport extends ExecutionJsonSupport
