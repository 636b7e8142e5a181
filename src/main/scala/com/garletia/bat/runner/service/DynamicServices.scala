/*
 * Looks up runtime services first in a mutable map keyed by interface class, and only then through
 * SPI discovery. DynamicServiceProvider answers every typed accessor with that one lookup.
 * DynamicServiceManager wraps the provider so services can be registered after construction.
 * deriveWith builds a sibling manager from a copy of the map plus overrides.
 */
package com.garletia.bat.runner.service

import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.model.{SPIWeaveServicesProvider, ServiceManager, WeaveServicesProvider}
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.module.reader.ResourceManager
import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.collection.mutable

class DynamicServiceProvider(customServices: mutable.Map[Class[_], Any] = mutable.Map.empty) extends WeaveServicesProvider {

  /**
   * The map passed in is used as is, not copied, so a caller who still holds customServices sees
   * every later registration.
   */
  val services: mutable.Map[Class[_], Any] = customServices
  val fallbackServices: SPIWeaveServicesProvider = new SPIWeaveServicesProvider

  // Registered services win; otherwise the SPI-discovered ones are used
  override def lookupCustomService[T](service: Class[T]): Option[T] = {
    // service.cast throws ClassCastException when an entry stored under a class does not implement
    // it. Such an entry can only come from deriveWith's untyped overrides.
    services.get(service).orElse(fallbackServices.lookupCustomService(service)).map(service.cast)
  }

  def registerService[T](serviceClass: Class[T], service: T): Unit = {
    // Registering again under the same class replaces the earlier entry.
    services.put(serviceClass, service)
  }

  /**
   * Each accessor looks up by its exact interface class, so a service registered under a subclass
   * key is not found here.
   */
  override def dataFormatService: Option[DataFormatExtensionsLoaderService] = lookupCustomService(classOf[DataFormatExtensionsLoaderService])

  override def settingsService: Option[SettingsService] = lookupCustomService(classOf[SettingsService])

  override def charsetProviderService: Option[CharsetProviderService] = lookupCustomService(classOf[CharsetProviderService])

  override def schedulerService: Option[TaskSchedulerService] = lookupCustomService(classOf[TaskSchedulerService])

  override def memoryService: Option[MemoryService] = lookupCustomService(classOf[MemoryService])

  override def patternService: Option[PatternService] = lookupCustomService(classOf[PatternService])

  override def cpuLimitService: Option[CpuLimitService] = lookupCustomService(classOf[CpuLimitService])

  override def propsService: Option[RuntimePropertiesService] = lookupCustomService(classOf[RuntimePropertiesService])

  override def envService: Option[EnvironmentService] = lookupCustomService(classOf[EnvironmentService])

  override def secManagerService: Option[SecurityManagerService] = lookupCustomService(classOf[SecurityManagerService])

  override def workingDirectoryService: Option[WorkingDirectoryService] = lookupCustomService(classOf[WorkingDirectoryService])

  override def weaveResourceResolver: Option[WeaveResourceResolver] = lookupCustomService(classOf[WeaveResourceResolver])

  override def resResolverService: Option[UrlSourceProviderResolverService] = lookupCustomService(classOf[UrlSourceProviderResolverService])

  override def languageLevelService: Option[LanguageLevelService] = lookupCustomService(classOf[LanguageLevelService])

  override def notificationService: Option[NotificationService] = lookupCustomService(classOf[NotificationService])
}

class DynamicServiceManager(override val logger: LoggingService = DefaultLoggingService,
                            override val resource: ResourceManager = ResourceManager(),
                            override val serviceProvider: DynamicServiceProvider = new DynamicServiceProvider()) extends ServiceManager {

  def registerService[T](serviceClass: Class[T], service: T): Unit = {
    serviceProvider.registerService(serviceClass, service)
  }

  def deriveWith(overrides: (Class[_], Any)*): DynamicServiceManager = {
    // The clone is shallow: the derived manager can add or replace entries without touching this
    // one, but both hold the same service objects, so state changed inside a service is seen by
    // both.
    val copiedServices = serviceProvider.services.clone()
    val derived = new DynamicServiceManager(logger, resource, new DynamicServiceProvider(copiedServices))
    // Overrides are applied after the copy, so they replace inherited entries for the same class,
    // and a later pair beats an earlier one.
    overrides.foreach { case (serviceClass, service) => derived.serviceProvider.services.put(serviceClass, service) }
    derived
  }
}
