// Stand-in for the script engine's resource lookup (the engine is the maker's and not served):
// a module `a::b::C` is the resource `a/b/C.dwl`, found through class loaders or other resolvers.
package org.mule.weave.v2.sdk

import java.net.URL
import java.util.ServiceLoader

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoader, ModuleLoaderManager, ModuleLoaderProvider, ModuleParserManager, ModuleParsingPhasesManager}

import scala.collection.JavaConverters._
import scala.io.Source

trait WeaveResource {
  def url(): String

  def content(): String
}

class DefaultWeaveResource(resourceUrl: String, text: String) extends WeaveResource {
  override def url(): String = resourceUrl

  override def content(): String = text
}

object WeaveResourceFactory {
  def fromUrl(url: URL): WeaveResource = {
    val source = Source.fromInputStream(url.openStream(), "UTF-8")
    try new DefaultWeaveResource(url.toExternalForm, source.mkString) finally source.close()
  }

  def fromContent(content: String): WeaveResource = new DefaultWeaveResource("anonymous", content)
}

trait WeaveResourceResolver {
  def resolve(name: NameIdentifier): Option[WeaveResource]
}

object NameIdentifierHelper {
  /** `bat/Reporters/JSON.dwl` gives `bat::Reporters::JSON`. */
  def fromWeaveFilePath(path: String): NameIdentifier =
    NameIdentifier(path.stripPrefix("/").stripSuffix(".dwl").replace("/", "::"))

  /** `bat::Reporters::JSON` gives `bat/Reporters/JSON.dwl`. */
  def toWeaveFilePath(name: NameIdentifier): String = name.name.replace("::", "/") + ".dwl"
}

class ClassLoaderWeaveResourceResolver(loaders: () => Seq[ClassLoader]) extends WeaveResourceResolver {
  override def resolve(name: NameIdentifier): Option[WeaveResource] = {
    val path = NameIdentifierHelper.toWeaveFilePath(name)
    loaders().toStream.flatMap(l => Option(l.getResource(path))).headOption.map(WeaveResourceFactory.fromUrl)
  }
}

object ClassLoaderWeaveResourceResolver {
  /** Looks in the thread's context class loader at lookup time, then in the engine's own. */
  def apply(): ClassLoaderWeaveResourceResolver =
    new ClassLoaderWeaveResourceResolver(() => Seq(Thread.currentThread().getContextClassLoader, getClass.getClassLoader).filter(_ != null))

  /** Looks only in the context class loader of the thread that creates it. */
  def contextClassloaderOnly(): ClassLoaderWeaveResourceResolver = {
    val loader = Thread.currentThread().getContextClassLoader
    new ClassLoaderWeaveResourceResolver(() => Seq(loader))
  }
}

class TwoLevelWeaveResourceResolver(parent: WeaveResourceResolver, child: () => WeaveResourceResolver) extends WeaveResourceResolver {
  override def resolve(name: NameIdentifier): Option[WeaveResource] = parent.resolve(name).orElse(child().resolve(name))
}

object SPIBasedModuleLoaderProvider extends ModuleLoaderProvider {
  override def moduleLoaders(): Seq[ModuleLoader] =
    ServiceLoader.load(classOf[ModuleLoaderProvider]).iterator().asScala.toList.flatMap(_.moduleLoaders())
}

object ParsingContextFactory {
  def createDefaultModuleParserManager(loaders: Seq[ModuleLoader]): ModuleParserManager =
    ModuleParsingPhasesManager(ModuleLoaderManager(loaders, SPIBasedModuleLoaderProvider))
}
