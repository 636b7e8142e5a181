/*
 * Restricts environment and property access for the Cloud distribution; for any other type,
 * including the default Cli, each method does nothing. configureVariableServices must run first,
 * because it registers the filtering services. The other two methods then switch those same
 * instances between the default allow-list and the reporter allow-list.
 */
package com.garletia.bat.runner.service

import com.garletia.bat.runner.model.DistributionType
import com.garletia.bat.runner.model.DistributionType.{DistributionType, Cloud}
import org.mule.weave.v2.model.service.{EnvironmentService, RuntimePropertiesService}

object ServicesSwitcher {
  def configureVariableServices(serviceManager: DynamicServiceManager,
                                distributionType: DistributionType = DistributionType.Cli): Unit = {
    if (distributionType == Cloud) {
      // Registering under the interface class is what makes the provider's envService and
      // propsService return these filtering instances.
      serviceManager.registerService(classOf[EnvironmentService], new BatEnvironmentService())
      serviceManager.registerService(classOf[RuntimePropertiesService], new BatRuntimePropertiesService())
    }
  }

  def configureDefaultServices(serviceManager: DynamicServiceManager,
                               distributionType: DistributionType = DistributionType.Cli): Unit = {
    if (distributionType == Cloud) {
      // The services found are changed in place, so the new list applies to every manager holding
      // these instances, including ones made by deriveWith.
      serviceManager.lookupCustomService(classOf[EnvironmentService]).foreach {
        case service: BatEnvironmentService => service.configureDefaultVars()
      }
      serviceManager.lookupCustomService(classOf[RuntimePropertiesService]).foreach {
        case service: BatRuntimePropertiesService => service.configureDefaultVars()
      }
    }
  }

  def configureReporterServices(serviceManager: DynamicServiceManager,
                                distributionType: DistributionType = DistributionType.Cli): Unit = {
    if (distributionType == Cloud) {
      serviceManager.lookupCustomService(classOf[EnvironmentService]).foreach {
        // Reporter mode widens the list to the reporter names plus the default names, rather than
        // replacing the defaults.
        case service: BatEnvironmentService => service.configureReporterVars()
      }

      serviceManager.lookupCustomService(classOf[RuntimePropertiesService]).foreach {
        case service: BatRuntimePropertiesService => service.configureReporterVars()
      }
    }
  }
}
