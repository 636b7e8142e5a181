/*
 * Logging contract extending Weave's LoggingService with throwable-error and debug methods.
 */
package com.garletia.bat.dw.service

import org.mule.weave.v2.model.service.LoggingService

trait BatLoggingService extends LoggingService {
  def logError(e: Throwable): Unit
  def logDebug(msg: String): Unit
}
