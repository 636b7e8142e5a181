/*
 * Reports only the JVM system properties whose names are in allowedVariables, which starts as
 * Constants.ALLOWED_VARS and can be switched through the shared trait's setters.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants
import org.mule.weave.v2.model.service.{JVMSystemPropertiesService, RuntimePropertiesService}

class BatRuntimePropertiesService extends RuntimePropertiesService with BatVariablesConfigurable {

  override def props(): Map[String, String] = JVMSystemPropertiesService.props.filter(t => allowedVariables.contains(t._1))

  override var allowedVariables: Seq[String] = Constants.ALLOWED_VARS
}
