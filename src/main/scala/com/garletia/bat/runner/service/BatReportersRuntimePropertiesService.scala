/*
 * Widens the JVM system-property allow-list the same way: base names plus reporter names.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants

object BatReportersRuntimePropertiesService extends BaseRuntimePropertiesService {
  override val allowedProps: Seq[String] = Constants.ALLOWED_VARS ++ Constants.REPORTERS_ALLOWED_VARS
}
