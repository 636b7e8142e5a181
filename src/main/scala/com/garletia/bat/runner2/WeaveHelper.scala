/*
 * Turns a DataWeave CompilationException raised by a block into a plain Exception. Its message
 * names the first error's file, with :: turned into /, and then lists all error messages.
 */
package com.garletia.bat.runner2

import org.mule.weave.v2.parser.phase.CompilationException

object WeaveHelper {
  def withCompilationErrorFormatter[T](function: => T):T = {
    try {
      function
    }
    catch {
      case ce:CompilationException => {
        throw new Exception(formatError(ce))
      }
    }
  }

  def formatError[T](e: CompilationException) = {
    val messages = e.messages
    val head = messages.errorMessages.head

    s"""
       |File `${head._1.resourceName.name.replaceAllLiterally("::", "/")}`:
       |${messages.errorMessageString()}
                   """.stripMargin
  }
}
