/*
 * Builds a new BatCompiler for zip runs, which finds modules through the class loader and the
 * memory: resolver.
 */
package com.garletia.bat.worker.runNow.utils

import com.garletia.bat.runner.compiler.BatCompiler
import org.mule.weave.v2.runtime.DynamicModuleComponentFactory
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver

object PlaygroundBatCompiler {
  def apply(): BatCompiler =
    // Each call of the lambda builds a new InMemoryResourceResolver.
    BatCompiler(
      DynamicModuleComponentFactory(ClassLoaderWeaveResourceResolver(), () => new InMemoryResourceResolver, true)
    )
}
