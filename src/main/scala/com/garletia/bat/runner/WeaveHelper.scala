/*
 * Turns DataWeave compilation failures into plain exceptions whose message names the file of the
 * first error and then gives the full error text.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.parser.phase.CompilationException

object WeaveHelper {

  def withCompilationErrorFormatter[T](function: => T): T = {
    try {
      function
    } catch {
      case compilationException: CompilationException => {
        throw new Exception(formatError(compilationException))
      }
    }
  }

  def formatError[T](e: CompilationException): String = {
    val messages = e.messages
    // head throws if there are no error messages; a resource name such as a::b is shown as a/b.
    val head = messages.errorMessages.head
    s"""
       |File `${head._1.resourceName.name.replaceAllLiterally("::", "/")}`:
       |${messages.errorMessageString}
                   """.stripMargin
  }

}
