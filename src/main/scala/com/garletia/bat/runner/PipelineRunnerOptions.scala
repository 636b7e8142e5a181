package com.garletia.bat.runner

import org.mule.weave.v2.model.ServiceManager

/**
 * Options to customize the behavior of the BAT Runner
 *
 * @param execution      Information of the current execution of the BAT test suite
 * @param serviceManager ServiceManager to be used in the execution
 * @param logger         Logger utility
 */
case class PipelineRunnerOptions(var execution: Execution,
                                 var serviceManager: Option[ServiceManager] = None,
                                 var logger: BATLoggingService = BATLoggingService)
