/*
 * Builds DataWeave module components from two resource levels. The system level's parser and
 * compiler are built once per factory, and the dynamic resolver is fetched afresh on every
 * createComponents call.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.interpreted.RuntimeModuleNodeCompiler
import org.mule.weave.v2.parser.phase.{ModuleLoader, ModuleLoaderManager, ModuleParsingPhasesManager}
import org.mule.weave.v2.runtime.{ModuleComponents, ModuleComponentsFactory}
import org.mule.weave.v2.sdk.{SPIBasedModuleLoaderProvider, TwoLevelWeaveResourceResolver, WeaveResourceResolver}

class BatModuleComponentFactory(systemLevel: WeaveResourceResolver, dynamicLevel: () => WeaveResourceResolver) extends ModuleComponentsFactory {

  private val systemModuleParser: ModuleParsingPhasesManager = {
    val moduleLoaderManager = ModuleLoaderManager(Seq(ModuleLoader(systemLevel)), SPIBasedModuleLoaderProvider)
    ModuleParsingPhasesManager(moduleLoaderManager)
  }


  private val systemModuleCompiler = RuntimeModuleNodeCompiler(systemModuleParser)

  override def createComponents(): ModuleComponents = {
    val dynamicModuleParser = ModuleParsingPhasesManager(ModuleLoaderManager(ModuleLoader(dynamicLevel())))
    // Parsing combines the shared system parser with this call's dynamic parser.
    val parser: ModuleParsingPhasesManager = new SystemCachingModuleParsingPhasesManager(systemModuleParser, dynamicModuleParser)
    // Dynamic modules are compiled fully here, and the compiler chains to the shared system
    // compiler.
    val compiler = RuntimeModuleNodeCompiler.chain(dynamicModuleParser, systemModuleCompiler, fullCompilation = true)
    new ModuleComponents(new TwoLevelWeaveResourceResolver(systemLevel, dynamicLevel), parser, compiler)
  }
}
