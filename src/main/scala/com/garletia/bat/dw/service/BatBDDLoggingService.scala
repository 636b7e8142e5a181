/*
 * Wraps another BatLoggingService: info messages starting with "[BAT] - " are parsed as DataWeave
 * data into Java maps and printed as indented, ANSI-coloured BDD-style lines, while every other
 * message goes straight to the delegate. The mutable indent is shared across calls and changed by
 * PUSH and POP actions, so the nesting depends on the order of calls.
 */
package com.garletia.bat.dw.service

import org.mule.weave.v2.interpreted.module.WeaveDataFormat
import org.mule.weave.v2.interpreted.module.reader.WeaveReaderSettings
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.pojo.JavaDataFormat
import org.mule.weave.v2.module.reader.SourceProvider

class BatBDDLoggingService(val delegate: BatLoggingService) extends BatLoggingService {

  /**
   * True when the BAT_DEBUG environment variable is exactly "true" or the JVM system property
   * BAT_DEBUG is true.
   */
  var DEBUG:Boolean = (System.getenv("BAT_DEBUG") != null && System.getenv("BAT_DEBUG").equals("true")) || java.lang.Boolean.getBoolean("BAT_DEBUG")
  var prefix = "[BAT] - "

  override def isInfoEnabled(): Boolean = true

  override def logError(msg: String): Unit = delegate.logError(msg)

  override def logWarn(msg: String): Unit = if (!msg.startsWith("Using Weave Reader at Runtime May Cause Performance Issues")) {
    delegate.logWarn(msg)
  }

  override def logError(e: Throwable): Unit = delegate.logError(e)

  override def logDebug(msg: String): Unit = delegate.logDebug(msg)

  /**
   * Current nesting depth, with two spaces of padding per level; nothing here resets it, so an
   * unmatched PUSH shifts all later lines.
   */
  var indent:Int = 0
  var ansiReset = "\u001b[0m"

  override def logInfo(msg: String): Unit = if (msg.startsWith(prefix)) {
    val message = msg.substring(prefix.length, msg.length)

    val decodedMessage = dwToJava(message)

    decodedMessage match {
      // A decoded value that is not a map produces no output.
      case decodedMessageMap: java.util.Map[String, Any] =>
        val action = decodedMessageMap.get("action")
        var m = decodedMessageMap.get("message")
        val message = if(m != null) m.toString else ""
        val pass = decodedMessageMap.get("pass")

        // Indent changes before padding is computed, so a PUSH line is already one level deeper
        // and a POP line prints at the outer level; from depth 0, PUSH gives two spaces.
        action match {
          case "PUSH" => indent = indent + 1
          case "POP" => indent = indent - 1
          case _ =>
        }
        val padding = "  " * indent
        // Booleans, null or a missing pass, and the listed strings pick a style; DEBUG lines print
        // only when DEBUG is set, and any other value prints uncoloured.
        pass match {
          case true => delegate.logInfo(s"${ansiReset}${prepareMessage(padding + green("✓ ") + faint(s"${message}") + s"${ansiReset}", padding + "   ")}")
          case false => delegate.logInfo(red(prepareMessage(padding + "✗ " + message, padding + "   ")))
          case null => delegate.logInfo(s"\u001b[0;1m${prepareMessage(s"${padding}${message}", padding)}\u001b[0m")//Bold
          case "DEBUG" => if(DEBUG) delegate.logInfo(s"\u001b[30;1m${prepareMessage(s"${padding}${message}", padding)}\u001b[0m")//Dark Gray
          case "ERROR" => delegate.logInfo(superRed(prepareMessage(padding + message, padding + "   ")))
          case "INFO" => delegate.logInfo(yellow(prepareMessage(padding + message, padding)))
          case "SKIP" => delegate.logInfo(cyan(prepareMessage(padding + message, padding)))
          case "NORMAL" => delegate.logInfo(faint(prepareMessage(padding + message, padding)))
          case x => delegate.logInfo(s"\u001b[0m${prepareMessage(s"${padding}${message}", padding)}\u001b[0m")//Normal
        }
      case _ =>
    }

  } else {
    delegate.logInfo(msg)
  }

  /**
   * Reads the text as data-only DataWeave and writes it out as Java objects; the context is closed
   * even when parsing throws, and the exception then reaches logInfo's caller.
   */
  private def dwToJava(message: String): Any = {
    val context = EvaluationContext()
    try {
      val reader = new WeaveDataFormat().reader(SourceProvider(message), context)
      reader.settings.set(WeaveReaderSettings.dataOnlyProp, true)
      val value = reader.read("")
      val javaWriter = new JavaDataFormat().writer(None)(context)
      javaWriter.writeValue(value)(context)
      javaWriter.result
    } finally {
      context.close()
    }
  }

  /**
   * Adds padding after each newline so continuation lines line up, e.g. "a\nb" with padding "  "
   * becomes "a\n  b".
   */
  def prepareMessage(msg:String, padding:String):String = {
    val nl = '\n'
    msg.replaceAll("\n", nl+padding)
  }
  def green(txt: String) = "\u001b[32m" + txt + "\u001b[0m"
  def red(txt: String) = "\u001b[31m" + txt + "\u001b[0m"
  def yellow(txt: String) = "\u001b[33m" + txt + "\u001b[0m"
  def white(txt: String) = "\u001b[37m" + txt + "\u001b[0m"
  def cyan(txt: String) = "\u001b[36;1m" + txt + "\u001b[0m"
  def faint(txt: String) = "\u001b[2m" + txt + "\u001b[22m"
  def superWhite(txt: String) = "\u001b[37;1m" + txt + "\u001b[0m"
  def superGreen(txt: String) = "\u001b[92m" + txt + "\u001b[0m"
  def superRed(txt: String) = "\u001b[91m" + txt + "\u001b[0m"


}
