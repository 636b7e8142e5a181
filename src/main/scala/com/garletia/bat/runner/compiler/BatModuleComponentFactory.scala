package com.garletia.bat.runner.compiler

import org.mule.weave.v2.interpreted.RuntimeModuleNodeCompiler
import org.mule.weave.v2.parser.phase.{ModuleLoader, ModuleLoaderManager, ModuleParsingPhasesManager}
import org.mule.weave.v2.runtime.{ModuleComponents, ModuleComponentsFactory}
import org.mule.weave.v2.sdk.{SPIBasedModuleLoaderProvider, TwoLevelWeaveResourceResolver, WeaveResourceResolver}

/**
 * The system-level resolver is parsed and compiled once per factory and shared. The dynamic
 * resolver is rebuilt on every createComponents call.
 */
class BatModuleComponentFactory(systemLevel: WeaveResourceResolver, dynamicLevel: () => WeaveResourceResolver) extends ModuleComponentsFactory {

  private val systemModuleParser: ModuleParsingPhasesManager = ModuleParsingPhasesManager(ModuleLoaderManager(Seq(ModuleLoader(systemLevel)), SPIBasedModuleLoaderProvider))
  private val systemModuleCompiler = RuntimeModuleNodeCompiler(systemModuleParser)

  override def createComponents(): ModuleComponents = {
    // A fresh manager per call means user modules parsed for one set of components are not reused
    // by the next.
    val dynamicModuleParser = ModuleParsingPhasesManager(ModuleLoaderManager(ModuleLoader(dynamicLevel())))
    // We cache the system modules that were parsed and scoped, but not the user dynamic ones
    val parser = new SystemCachingModuleParsingPhasesManager(systemModuleParser, dynamicModuleParser)
    // Use a chain of compilers that will use the runtime compiler at system level when possible (assuming it was parsed)
    val compiler = RuntimeModuleNodeCompiler.chain(dynamicModuleParser, systemModuleCompiler, useRuntimePhasesForCompilation = true)

    // Resource lookup uses the same two levels as parsing and compilation.
    new ModuleComponents(new TwoLevelWeaveResourceResolver(systemLevel, dynamicLevel), parser, compiler)
  }

}
