/*
 * Sends DataWeave log messages to the console: info goes to standard output only when enabled,
 * errors always go to standard error.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.model.service.LoggingService

class StdOutRunnerLoggingService(val enableInfo: Boolean = false) extends LoggingService {

  override def isInfoEnabled() = enableInfo

  override def logInfo(msg: String): Unit = {
    if (isInfoEnabled()) {
      Console.out.println(msg)
    }
  }

  override def logError(msg: String): Unit = {
    Console.err.println(msg)
  }
}
