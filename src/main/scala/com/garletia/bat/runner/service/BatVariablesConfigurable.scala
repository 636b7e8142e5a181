/*
 * Holds a replaceable allow-list of names, with two setters that switch it between the default
 * names and the reporter-plus-default names.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants

trait BatVariablesConfigurable {

  var allowedVariables: Seq[String]

  def configureDefaultVars(): Unit = {
    allowedVariables = Constants.ALLOWED_VARS
  }

  def configureReporterVars(): Unit = {
    allowedVariables = Constants.REPORTERS_ALLOWED_VARS ++ Constants.ALLOWED_VARS
  }
}
