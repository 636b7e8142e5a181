/*
 * Turns DataWeave compilation errors raised by a block into plain exceptions whose message names
 * the failing file and lists the compiler's errors.
 */
package com.garletia.bat.runner.utils

import org.mule.weave.v2.parser.phase.CompilationException

object WeaveHelper {

  def withCompilationErrorFormatter[T](function : => T): T = {
    try {
      function
    } catch {
      case e: CompilationException =>
        throw new Exception(formatError(e))
      case t => throw t
    }
  }

  def formatError[T](e : CompilationException): String = {

    val messages = e.messages

    // The file name comes only from the first error's resource, with its :: separators turned into
    // slashes.
    val head = messages.errorMessages.head
    s"""
       |File `${head._1.resourceName.name.replaceAllLiterally("::", "/")}`:
       |${messages.errorMessageString}
                   """.stripMargin

  }

}
