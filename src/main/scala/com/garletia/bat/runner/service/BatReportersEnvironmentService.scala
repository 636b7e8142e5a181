/*
 * Widens the environment-variable allow-list by appending reporter-specific names to the base
 * names.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants

object BatReportersEnvironmentService extends BaseEnvironmentService {
  override val allowedVars: Seq[String] = Constants.ALLOWED_VARS ++ Constants.REPORTERS_ALLOWED_VARS
}
