/*
 * Writes log messages to standard output through a small set of level flags, colouring them with
 * ANSI codes when colors is on. Every level method ends in print, which drops output when silent,
 * skips null, applies the mask and then hands the text to the replaceable appender. The companion
 * factory wraps a new logger in BatBDDLoggingService, with or without a mask.
 */
package com.garletia.bat.runner

import com.garletia.bat.dw.service.{BatBDDLoggingService, BatLoggingService}

import java.lang.Boolean.getBoolean

object InternalBatRunnerLoggingService {
  type Obfuscate = String => String
}

class InternalBatRunnerLoggingService(silent: Boolean = false, obfuscate: InternalBatRunnerLoggingService.Obfuscate = { text => text }) extends BatLoggingService {

  var info         = true
  /**
   * getBoolean reads the JVM system property, so debug and warning output are on only when
   * CI_TESTING is set to true.
   */
  var debug        = getBoolean("CI_TESTING")
  var appender     = { t: String => System.out.println(t) }
  var colors       = true
  def mask         = obfuscate
  override def isInfoEnabled(): Boolean = info
  def isSilent():Boolean = silent
  override def logInfo(msg: String): Unit = {
    if (this.info) {
      // Drop the trailing ` - ""` of escape-prefixed messages
      if (msg.startsWith("\u001B") && msg.endsWith(" - \"\"")) {
        // Five characters is exactly the length of the ` - ""` suffix.
        print(msg.substring(0, msg.length() - 5))
      } else if (msg.trim.startsWith("#") && this.colors) {
        // These codes turn dim on and then off without resetting other attributes.
        print("\u001B[2m" + msg + "\u001B[22m")
      } else {
        print(msg)
      }
    }

  }

  override def logError(msg: String): Unit = {
    if (this.colors) {
      print(Console.RED + msg + Console.RESET)
    } else {
      print(msg)
    }
  }

  def logError(e: Throwable): Unit = {
    logError(e.getMessage)
  }

  /**
   * Warnings are printed only when debug is on, not when info is.
   */
  override def logWarn(msg: String): Unit = {
    if (this.debug) {
      if (this.colors) {
        print(Console.YELLOW + msg + Console.RESET)
      } else {
        print(msg)
      }
    }
  }

  def logDebug(msg: String): Unit = {
    if (this.debug) {
      if (this.colors) {
        print("\u001B[2m" + msg + "\u001B[22m")
      } else {
        print(msg)
      }
    }
  }

  def print(t: String): Unit = {
    if (!silent) {
      // The mask also sees any colour codes added by the callers.
      Option(t).foreach((s) => this.appender.apply(mask.apply(s)))
    }
  }

}

object BatRunnerLoggingService {

  def apply(silent:Boolean = false): BatBDDLoggingService = new BatBDDLoggingService(new InternalBatRunnerLoggingService(silent))

  def apply(obfuscate: InternalBatRunnerLoggingService.Obfuscate, silent:Boolean): BatBDDLoggingService =
    new BatBDDLoggingService(new InternalBatRunnerLoggingService(silent,obfuscate))
}
