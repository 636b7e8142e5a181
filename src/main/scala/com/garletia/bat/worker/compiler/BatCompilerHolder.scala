/*
 * Exposes one implicit default-type BatCompiler, so code that imports it gets it as its implicit
 * compiler.
 */
package com.garletia.bat.worker.compiler

import com.garletia.bat.runner.compiler.BatCompiler
import com.garletia.bat.runner.compiler.BatCompiler.BatCompilerType

object BatCompilerHolder {
  implicit val batCompiler: BatCompiler = BatCompiler(BatCompilerType.DefaultCompiler)
}
