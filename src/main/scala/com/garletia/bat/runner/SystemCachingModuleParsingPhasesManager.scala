/*
 * Chains module parsing managers so that each phase request goes to the system loader first and
 * then to the other loaders, in order, until one returns a result.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase._

class SystemCachingModuleParsingPhasesManager(systemLoader: ModuleParsingPhasesManager, loaders: ModuleParsingPhasesManager*) extends ModuleParsingPhasesManager {

  override def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    systemLoader.parseModule(nameIdentifier, parentContext).orElse {
      // toStream makes the flatMap lazy, so later loaders are not asked once an earlier one
      // returns Some; if there are no loaders or none match, the result is None.
      loaders.toStream.flatMap(_.parseModule(nameIdentifier, parentContext)).headOption
    }
  }

  override def scopeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ScopeGraphResult[ModuleNode]]] = {
    systemLoader.scopeCheckModule(nameIdentifier, parentContext).orElse {
      loaders.toStream.flatMap(_.scopeCheckModule(nameIdentifier, parentContext)).headOption
    }
  }

  override def typeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[TypeCheckingResult[ModuleNode]]] = {
    systemLoader.typeCheckModule(nameIdentifier, parentContext).orElse {
      loaders.toStream.flatMap(_.typeCheckModule(nameIdentifier, parentContext)).headOption
    }
  }

  /**
   * Invalidation goes to every manager, the system loader first, so that no manager in the chain
   * keeps a stale entry for this name.
   */
  override def invalidateModule(nameIdentifier: NameIdentifier): Unit = {
    systemLoader.invalidateModule(nameIdentifier)
    loaders.foreach(_.invalidateModule(nameIdentifier))
  }

  override def invalidateAll(): Unit = {
    systemLoader.invalidateAll()
    loaders.foreach(_.invalidateAll())
  }

}
