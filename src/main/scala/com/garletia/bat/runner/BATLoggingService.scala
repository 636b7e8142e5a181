/*
 * Formats log messages by level, wrapping some in ANSI color codes, and sends all of them through
 * print, which masks secrets with CSMSecretsManager and passes the result to a replaceable
 * appender. Mutable flags gate output: info controls logInfo, debug controls warnings and debug
 * text, and silent suppresses everything.
 */
package com.garletia.bat.runner

import com.garletia.bat.dw.csm.CSMSecretsManager
import com.garletia.bat.dw.service.BatLoggingService
import com.garletia.bat.runner.httpCommon.Response

/*
 * Logging service that writes messages, with secrets obfuscated,
 * to the appender (standard output by default)
 */
class BATLoggingService(silent: Boolean = false) extends BatLoggingService {

  var info: Boolean = true

  /**
   * Boolean.getBoolean reads a JVM system property, not an environment variable, and is true only
   * for "true" in any case.
   */
  var debug: Boolean = java.lang.Boolean.getBoolean("CI_TESTING")

  var appender: (String) => Unit = (t) => {
    System.out.println(t)
  }

  var colors: Boolean = true

  override def isInfoEnabled(): Boolean = info

  def isSilent(): Boolean = silent

  override def logInfo(msg: String): Unit = {
    if(info){
      if (msg.startsWith("\u001b") && msg.endsWith(" - \"\"")) {
        print(msg.substring(0, msg.length() - 5))
      } else if (msg.trim.startsWith("#") && colors){
        print(s"\u001b[2m${msg}\u001b[22m") //gray
      } else {
        print(msg)
      }
    }
  }

  override def logError(msg: String): Unit = {
    if (colors) {
      print(s"\u001b[31m${msg}\u001b[0m") //red
    } else {
      print(msg)
    }
  }

  def logError(e: Throwable): Unit = {
    logError(e.getMessage)
  }

  override def logWarn(msg: String): Unit = {
    if (debug) {
      if (colors) {
        print(s"\u001b[33m${msg}\u001b[0m") //yellow
      } else {
        print(msg)
      }
    }
  }

  def logDebug(msg: String): Unit = {
    if (debug) {
      if (colors) {
        print(s"\u001b[2m${msg}\u001b[22m") //gray
      } else {
        print(msg)
      }
    }
  }

  def logDebug(response: Response): Unit = {
    // Prefixes each line of the response with a bar inside a box frame.
    logDebug("┌\n│" + response.toString.replaceAll("\n", "\n│") + "\n└" )
  }

  def print(t : String) : Unit = {
    if(!silent) {
      // Option drops null messages, so the appender is never called with null.
      Option(t)
        .foreach(t => {
          val str = CSMSecretsManager.obfuscateSecrets(t)
          appender(str)
        })
    }
  }
}

object BATLoggingService extends BATLoggingService(false)
