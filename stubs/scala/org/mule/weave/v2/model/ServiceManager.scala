// Stand-in for the script engine's service manager and evaluation context (the engine is the
// maker's and not served). Services are looked up by type: registered ones first, then the ones
// java.util.ServiceLoader finds.
package org.mule.weave.v2.model

import java.util.ServiceLoader

import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.module.reader.ResourceManager
import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap

trait WeaveServicesProvider {
  def lookupCustomService[T](service: Class[T]): Option[T]

  def dataFormatService: Option[DataFormatExtensionsLoaderService] = lookupCustomService(classOf[DataFormatExtensionsLoaderService])
  def settingsService: Option[SettingsService] = lookupCustomService(classOf[SettingsService])
  def charsetProviderService: Option[CharsetProviderService] = lookupCustomService(classOf[CharsetProviderService])
  def schedulerService: Option[TaskSchedulerService] = lookupCustomService(classOf[TaskSchedulerService])
  def memoryService: Option[MemoryService] = lookupCustomService(classOf[MemoryService])
  def patternService: Option[PatternService] = lookupCustomService(classOf[PatternService])
  def cpuLimitService: Option[CpuLimitService] = lookupCustomService(classOf[CpuLimitService])
  def propsService: Option[RuntimePropertiesService] = lookupCustomService(classOf[RuntimePropertiesService])
  def envService: Option[EnvironmentService] = lookupCustomService(classOf[EnvironmentService])
  def secManagerService: Option[SecurityManagerService] = lookupCustomService(classOf[SecurityManagerService])
  def workingDirectoryService: Option[WorkingDirectoryService] = lookupCustomService(classOf[WorkingDirectoryService])
  def weaveResourceResolver: Option[WeaveResourceResolver] = lookupCustomService(classOf[WeaveResourceResolver])
  def resResolverService: Option[UrlSourceProviderResolverService] = lookupCustomService(classOf[UrlSourceProviderResolverService])
  def languageLevelService: Option[LanguageLevelService] = lookupCustomService(classOf[LanguageLevelService])
  def notificationService: Option[NotificationService] = lookupCustomService(classOf[NotificationService])
}

class SPIWeaveServicesProvider extends WeaveServicesProvider {
  private val found = TrieMap[Class[_], Option[Any]]()

  override def lookupCustomService[T](service: Class[T]): Option[T] =
    found.getOrElseUpdate(service, ServiceLoader.load(service).iterator().asScala.toStream.headOption).map(service.cast)
}

class MapWeaveServicesProvider(services: Map[Class[_], Any]) extends SPIWeaveServicesProvider {
  override def lookupCustomService[T](service: Class[T]): Option[T] =
    services.get(service).map(service.cast).orElse(super.lookupCustomService(service))
}

class ServiceManager(val logger: LoggingService = DefaultLoggingService,
                     val resource: ResourceManager = ResourceManager(),
                     val serviceProvider: WeaveServicesProvider = new SPIWeaveServicesProvider) {

  def lookupCustomService[T](service: Class[T]): Option[T] = serviceProvider.lookupCustomService(service)

  def loggingService(): LoggingService = logger

  def securityManager: SecurityManagerService = serviceProvider.secManagerService.getOrElse(DefaultSecurityManagerService)
}

object ServiceManager {
  def apply(logger: LoggingService, services: Map[Class[_], Any]): ServiceManager =
    new ServiceManager(logger, ResourceManager(), new MapWeaveServicesProvider(services))
}

trait EvaluationContext {
  def serviceManager: ServiceManager

  def close(): Unit = ()
}

object EvaluationContext {
  def apply(manager: ServiceManager = new ServiceManager()): EvaluationContext = new EvaluationContext {
    override def serviceManager: ServiceManager = manager
  }
}
