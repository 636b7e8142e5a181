// Stand-in for the script engine's module parsing phases (the engine is the maker's and not
// served): modules are found by name through a resource resolver, parsed once and cached.
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.interpreted.ScriptParser
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.collection.concurrent.TrieMap

class CompilationException(val messages: MessageCollector) extends RuntimeException(messages.errorMessageString)

class PhaseResult[T](result: T, val messages: MessageCollector) {
  def getResult(): T = result

  def errorMessages = messages.errorMessages

  def hasErrors: Boolean = messages.hasErrors
}

case class ParsingResult[T](astNode: T)

case class ScopeGraphResult[T](astNode: T)

case class TypeCheckingResult[T](astNode: T, typeGraph: TypeGraph)

case class ParsingContext(nameIdentifier: NameIdentifier, messageHandler: MessageCollector, moduleParserManager: ModuleParserManager)

trait ModuleParserManager

trait ModuleParsingPhasesManager extends ModuleParserManager {
  def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]]

  def scopeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ScopeGraphResult[ModuleNode]]] =
    parseModule(nameIdentifier, parentContext).map(r => new PhaseResult(ScopeGraphResult(r.getResult().astNode), r.messages))

  def typeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[TypeCheckingResult[ModuleNode]]] =
    // This stub does no type checking: the module is only parsed and given an empty type graph,
    // unlike the engine's phase, which checks the module's types.
    parseModule(nameIdentifier, parentContext).map(r => new PhaseResult(TypeCheckingResult(r.getResult().astNode, TypeGraph(Map())), r.messages))

  def invalidateModule(nameIdentifier: NameIdentifier): Unit

  def invalidateAll(): Unit
}

object ModuleParsingPhasesManager {
  def apply(loaderManager: ModuleLoaderManager): ModuleParsingPhasesManager = new ModuleParsingPhasesManager {
    private val cache = TrieMap[NameIdentifier, Option[PhaseResult[ParsingResult[ModuleNode]]]]()

    override def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] =
      cache.getOrElseUpdate(nameIdentifier, loaderManager.loaders.toStream.flatMap(_.loadModule(nameIdentifier)).headOption)

    override def invalidateModule(nameIdentifier: NameIdentifier): Unit = cache.remove(nameIdentifier)

    override def invalidateAll(): Unit = cache.clear()
  }
}

class ModuleLoader(resolver: WeaveResourceResolver) {
  def loadModule(nameIdentifier: NameIdentifier): Option[PhaseResult[ParsingResult[ModuleNode]]] =
    resolver.resolve(nameIdentifier).map { resource =>
      val messages = new MessageCollector
      val module = ScriptParser.parseModule(nameIdentifier, resource.content(), messages)
      new PhaseResult(ParsingResult(module), messages)
    }
}

object ModuleLoader {
  def apply(resolver: WeaveResourceResolver): ModuleLoader = new ModuleLoader(resolver)
}

/** Gives extra module loaders; implementations are found with java.util.ServiceLoader. */
trait ModuleLoaderProvider {
  def moduleLoaders(): Seq[ModuleLoader]
}

class ModuleLoaderManager(val loaders: Seq[ModuleLoader])

object ModuleLoaderManager {
  def apply(loaders: Seq[ModuleLoader], provider: ModuleLoaderProvider): ModuleLoaderManager = new ModuleLoaderManager(loaders ++ provider.moduleLoaders())

  def apply(loader: ModuleLoader): ModuleLoaderManager = new ModuleLoaderManager(Seq(loader))
}

case class TypeNode(resultType: Option[org.mule.weave.v2.ts.WeaveType])

case class TypeGraph(nodes: Map[AnyRef, TypeNode]) {
  def findNode(node: AnyRef): Option[TypeNode] = nodes.get(node)
}
