/*
 * Reports only the process environment variables whose names are in the mutable allowedVariables
 * list, which starts as Constants.ALLOWED_VARS.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants
import org.mule.weave.v2.model.service.{DefaultEnvironmentService, EnvironmentService}

class BatEnvironmentService extends EnvironmentService with BatVariablesConfigurable {

  override def envVars(): Map[String, String] = DefaultEnvironmentService.envVars.filter(t => allowedVariables.contains(t._1))

  override var allowedVariables: Seq[String] = Constants.ALLOWED_VARS
}
