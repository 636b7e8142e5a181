/*
 * Builds the module components factory. System modules resolve only for names starting with dw::
 * or bat::, and the dynamic level reads from the context classloader each time.
 */
package com.garletia.bat.runner.compiler

import org.mule.weave.v2.runtime.ModuleComponentsFactory
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver

object BatModuleComponentsFactory {
  
  def apply(): ModuleComponentsFactory = {
    new BatModuleComponentFactory(
      new FilteredWeaveResourceResolver(ClassLoaderWeaveResourceResolver(), name => name.name.startsWith("dw::") || name.name.startsWith("bat::")),
      () => ClassLoaderWeaveResourceResolver.contextClassloaderOnly()
    )
  }
}
