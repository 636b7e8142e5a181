package com.garletia.bat.runner.service

import com.garletia.bat.runner.utils.Constants
import org.mule.weave.v2.model.service.{JVMSystemPropertiesService, RuntimePropertiesService}

/**
 * Serves JVM system properties to the DataWeave runtime, keeping only keys named in the allow-list
 * shared with the environment-variable filter.
 */
trait BaseRuntimePropertiesService extends RuntimePropertiesService {

  val allowedProps: Seq[String] = Constants.ALLOWED_VARS

  override def props(): Map[String, String] =
    JVMSystemPropertiesService.props().filter(t => allowedProps.contains(t._1))
}
