/*
 * The system level exposes only classloader modules named dw:: or bat::, and the dynamic level
 * uses only the context classloader.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.ModuleComponentsFactory
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver

object BatModuleComponentsFactory {

  def apply(): ModuleComponentsFactory = {
    new BatModuleComponentFactory(
      new FilteredWeaveResourceResolver(ClassLoaderWeaveResourceResolver(), (name: NameIdentifier) => name.name.startsWith("dw::") || name.name.startsWith("bat::")),
      () => ClassLoaderWeaveResourceResolver.contextClassloaderOnly())

  }

}
