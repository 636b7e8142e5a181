// Stand-in for the script engine's services (the engine is the maker's and not served): logging,
// security privileges, environment and runtime properties, and the service types the runner names.
package org.mule.weave.v2.model.service

import org.mule.weave.v2.model.values.Value

import scala.collection.JavaConverters._

trait LoggingService {
  def isInfoEnabled(): Boolean

  def logInfo(msg: String): Unit

  def logError(msg: String): Unit

  def logWarn(msg: String): Unit = logInfo(msg)
}

object DefaultLoggingService extends LoggingService {
  override def isInfoEnabled(): Boolean = true

  override def logInfo(msg: String): Unit = System.out.println(msg)

  override def logError(msg: String): Unit = System.err.println(msg)
}

case class WeaveRuntimePrivilege(name: String)

object WeaveRuntimePrivilege {
  val JAVA_LOAD_CLASS = WeaveRuntimePrivilege("java::loadClass")
  val JAVA_REFLECTION = WeaveRuntimePrivilege("java::reflection")
  val SYSTEM_PROPS = WeaveRuntimePrivilege("dw::System::props")
  val ENVIRONMENT = WeaveRuntimePrivilege("dw::System::envVars")
}

trait SecurityManagerService {
  def supports(privilege: WeaveRuntimePrivilege, args: Array[Value[_]]): Boolean
}

/**
 * Grants exactly the given privileges.
 */
class DefaultSecurityManagerService(privileges: Array[WeaveRuntimePrivilege]) extends SecurityManagerService {
  override def supports(privilege: WeaveRuntimePrivilege, args: Array[Value[_]]): Boolean = privileges.contains(privilege)
}

/**
 * The manager used when none is registered: it grants every privilege.
 */
object DefaultSecurityManagerService extends SecurityManagerService {
  override def supports(privilege: WeaveRuntimePrivilege, args: Array[Value[_]]): Boolean = true
}

trait EnvironmentService {
  def envVars(): Map[String, String]
}

object DefaultEnvironmentService extends EnvironmentService {
  override def envVars(): Map[String, String] = sys.env
}

trait RuntimePropertiesService {
  def props(): Map[String, String]
}

object JVMSystemPropertiesService extends RuntimePropertiesService {
  override def props(): Map[String, String] = System.getProperties.asScala.toMap
}

trait SettingsService

trait CharsetProviderService

trait TaskSchedulerService

trait PatternService

trait CpuLimitService

trait UrlSourceProviderResolverService

trait LanguageLevelService

trait NotificationService
