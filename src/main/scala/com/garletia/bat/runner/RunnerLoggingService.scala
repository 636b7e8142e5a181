/*
 * Appends each log message, prefixed by severity except info, to an in-memory buffer and passes
 * the same string to an optional callback.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.model.service.LoggingService

import scala.collection.mutable.ArrayBuffer

/**
 * A caller-supplied buffer lets them read messages afterwards; a null callback turns forwarding
 * off.
 */
class RunnerLoggingService(val logs: ArrayBuffer[String] = ArrayBuffer[String](), logCb: (String) => Unit = null) extends LoggingService{
  override def isInfoEnabled(): Boolean = true

  override def logInfo(msg: String): Unit = {
    logs += msg
    if(logCb != null) {
      logCb(msg)
    }
  }

  override def logError(msg: String): Unit = {
    logs +=  "ERROR: " + msg
    if(logCb != null) {
      logCb("ERROR: " + msg)
    }
  }

  override def logWarn(msg: String): Unit = {
    // Unlike errors, there is no space after the prefix, so "x" becomes "WARN:x".
    logs += "WARN:" + msg
    if(logCb != null) {
      logCb("WARN:" + msg)
    }
  }
}
