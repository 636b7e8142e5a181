/*
 * A console logger that filters messages by level, colours them with ANSI escape codes, and writes
 * them through a replaceable appender. Each public logInfo, logError, logWarn or logDebug that
 * takes only a message checks maybeExecution. If an execution is set, the call goes through the
 * overload that takes ids, which adds a tracing prefix built by MessageFormatter. Every level ends
 * in print, which applies the text transform and then calls appender. The flags info, debug and
 * colors are mutable vars, and the companion sets them after construction before wrapping the
 * service in BatBDDLoggingService.
 */
package com.garletia.bat.runner.logging

import java.lang.Boolean.getBoolean

import com.garletia.bat.dw.service.{BatBDDLoggingService, BatLoggingService}
import com.garletia.bat.runner.model.Execution

/* Log levels
   -----------
0	emergency	System is unusable
1	alert	    Action must be taken immediately
2	critical	Critical conditions
3	error     	Error conditions
4	warning	    Warning conditions
5	notice	    Normal but significant condition
6	info      	Informational messages
7	debug	      Debug-level messages
*/
class InternalBatRunnerLoggingService(silent: Boolean = false, var obfuscate: (String) => String = text => text, maybeExecution: Option[Execution] = None)
    extends BatLoggingService {

  /**
   * Gates only info messages: errors print whatever this flag is, and warnings and debug messages
   * depend on debug instead.
   */
  var info: Boolean                       = true
  var debug: Boolean                      = getBoolean("CI_TESTING") // read from the CI_TESTING system property
  /**
   * The default writes each print call as its own line on standard output, and it can be replaced
   * to capture output elsewhere.
   */
  var appender: (String => Unit)          = t => System.out.println(t)
  var colors: Boolean                     = true
  override def isInfoEnabled(): Boolean   = info
  def isSilent: Boolean                   = silent

  // Formatted logs - START
  def logInfo(message: String, execution: Execution): Unit = logInfo(message, execution.executionId, execution.testId, execution.artifactId)
  def logInfo(message: String, executionId: Option[String] = None, testId: Option[String] = None, artifactId: Option[String] = None): Unit = {
    _logInfo(MessageFormatter.format(message, executionId, testId, artifactId))
  }
  // Formatted logs - END

  override def logInfo(msg: String): Unit = {
    // With an execution whose only id is executionId "e1", logInfo("msg") prints "[executionId =
    // e1] - msg".
    maybeExecution match {
      case Some(execution) => logInfo(msg, execution)
      case None            => _logInfo(msg)
    }
  }

  private def _logInfo(msg: String): Unit = {
    if (info) {
      if(msg.startsWith("\u001b") && msg.endsWith(" - \"\"")) {
        print(msg.substring(0, msg.length - 5))
      } else if (msg.trim.startsWith("#") && colors) {
        // When colors is on, lines whose trimmed text starts with '#' are wrapped in the dim
        // attribute (SGR 2) and its reset (SGR 22).
        print(s"\u001b[2m${msg}\u001b[22m")
      } else {
        print(msg)
      }
    }
  }

  // Formatted logs - START
  def logError(message: String, execution: Execution): Unit = logError(message, execution.executionId, execution.testId, execution.artifactId)
  def logError(message: String, executionId: Option[String], testId: Option[String], artifactId: Option[String]): Unit = {
    _logError(MessageFormatter.format(message, executionId, testId, artifactId))
  }
  // Formatted logs - END

  override def logError(msg: String): Unit = {
    maybeExecution match {
      case Some(execution: Execution) => logError(msg, execution)
      case None                       => _logError(msg)
    }
  }

  def _logError(msg: String): Unit = {
    // Errors ignore the info and debug flags, so only silent suppresses them; code 31 turns the
    // text red and 0 resets all attributes.
    if (colors) print("\u001b[31m" + msg + "\u001b[0m") else print(msg)
  }

  // Formatted logs - START
  def logError(e: Throwable, execution: Execution): Unit =
    logError(e, execution.executionId, execution.testId, execution.artifactId)
  def logError(e: Throwable, executionId: Option[String], testId: Option[String], artifactId: Option[String]): Unit = {
    // Only the throwable's message text is logged, not its stack trace.
    _logError(MessageFormatter.format(e.getMessage, executionId, testId, artifactId))
  }
  // Formatted logs - END

  def logError(e: Throwable): Unit = logError(e.getMessage)

  // Formatted logs - START
  def logWarn(message: String, execution: Execution): Unit = logWarn(message, execution.executionId, execution.testId, execution.artifactId)
  def logWarn(message: String, executionId: Option[String], testId: Option[String], artifactId: Option[String]): Unit = {
    _logWarn(MessageFormatter.format(message, executionId, testId, artifactId))
  }
  // Formatted logs - END

  override def logWarn(msg: String): Unit = {
    maybeExecution match {
      case Some(execution) => logWarn(msg, execution)
      case None            => _logWarn(msg)
    }
  }

  def _logWarn(msg: String): Unit = {
    // Warnings appear only when debug is true, and are shown in yellow (code 33) when colors is
    // on.
    if (debug) if (colors) print("\u001b[33m" + msg + "\u001b[0m") else print(msg)
  }

  // Formatted logs - START
  def logDebug(message: String, execution: Execution): Unit = logDebug(message, execution.executionId, execution.testId, execution.artifactId)
  def logDebug(message: String, executionId: Option[String] = None, testId: Option[String] = None, artifactId: Option[String] = None): Unit = {
    _logDebug(MessageFormatter.format(message, executionId, testId, artifactId))
  }
  // Formatted logs - END

  override def logDebug(message: String): Unit = {
    maybeExecution match {
      case Some(execution) => logDebug(message, execution)
      case None            => _logDebug(message)
    }
  }

  def _logDebug(message: String): Unit = {
    if (debug) if (colors) print("\u001b[2m" + message + "\u001b[22m") else print(message)
  }

  def print(t: String): Unit = {
    // Every level ends here, so silent mutes all output, and null text is dropped before the
    // transform or the appender sees it.
    if (!silent && Option(t).isDefined) {
      appender(obfuscate(t))
    }
  }
}

object BatRunnerLoggingService {
  def apply(silent: Boolean = false): BatBDDLoggingService = new BatBDDLoggingService(new InternalBatRunnerLoggingService(silent))

  def apply(silent: Boolean, debug: Boolean, info: Boolean, colors: Boolean): BatBDDLoggingService = {
    val service = new InternalBatRunnerLoggingService(silent)
    // The flags are assigned before the service is wrapped, so the instance handed out already
    // carries them.
    service.debug = debug
    service.info = info
    service.colors = colors
    new BatBDDLoggingService(service)
  }

  def apply(obfuscate: String => String, silent: Boolean): BatBDDLoggingService =
    new BatBDDLoggingService(new InternalBatRunnerLoggingService(silent, obfuscate))
}
