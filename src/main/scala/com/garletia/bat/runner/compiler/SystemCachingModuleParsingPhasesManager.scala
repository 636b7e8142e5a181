/*
 * Puts a system-level parsing manager in front of fallback managers. For parsing, scope checking
 * and type checking, the system manager is asked first. When it returns None, the fallbacks are
 * tried in order and the first non-empty answer wins. Invalidation reaches the system manager and
 * then every fallback.
 */
package com.garletia.bat.runner.compiler

import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleParsingPhasesManager, ParsingContext, ParsingResult, PhaseResult, ScopeGraphResult, TypeCheckingResult}

/**
 * Asks the system level [[ModuleParsingPhasesManager]] first and falls back to the given loaders
 */
class SystemCachingModuleParsingPhasesManager(systemLoader: ModuleParsingPhasesManager, loaders: ModuleParsingPhasesManager*) extends ModuleParsingPhasesManager {

  override def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    // toStream makes the fallback search lazy, so no loader after the first one that answers is
    // called. With no loaders, an unknown name gives None.
    systemLoader.parseModule(nameIdentifier, parentContext).orElse(loaders.toStream.flatMap(loader => loader.parseModule(nameIdentifier, parentContext)).headOption)
  }

  override def scopeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ScopeGraphResult[ModuleNode]]] = {
    systemLoader.scopeCheckModule(nameIdentifier, parentContext).orElse(loaders.toStream.flatMap(loader => loader.scopeCheckModule(nameIdentifier, parentContext)).headOption)
  }

  override def typeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[TypeCheckingResult[ModuleNode]]] = {
    systemLoader.typeCheckModule(nameIdentifier, parentContext).orElse(loaders.toStream.flatMap(loader => loader.typeCheckModule(nameIdentifier, parentContext)).headOption)
  }

  override def invalidateModule(nameIdentifier: NameIdentifier): Unit = {
    systemLoader.invalidateModule(nameIdentifier)
    loaders.foreach { loader =>
      loader.invalidateModule(nameIdentifier)
    }
  }

  override def invalidateAll(): Unit = {
    systemLoader.invalidateAll()
    loaders.foreach { loader =>
      loader.invalidateAll()
    }
  }

}
