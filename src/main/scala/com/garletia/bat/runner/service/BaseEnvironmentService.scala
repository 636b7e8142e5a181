/*
 * Exposes only those process environment variables whose names appear in an allow-list, dropping
 * every other entry before the DataWeave runtime sees them.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants.ALLOWED_VARS
import org.mule.weave.v2.model.service.{DefaultEnvironmentService, EnvironmentService}

trait BaseEnvironmentService extends EnvironmentService {

  val allowedVars: Seq[String] = ALLOWED_VARS

  override def envVars(): Map[String, String] =
    DefaultEnvironmentService.envVars().filter(t => allowedVars.contains(t._1))
}
