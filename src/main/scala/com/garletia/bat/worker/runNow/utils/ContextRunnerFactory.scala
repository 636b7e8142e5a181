/*
 * Picks the class-loader context runner: the in-memory variant when inMemoryMode is true,
 * otherwise the plain one over the same URLs.
 */
package com.garletia.bat.worker.runNow.utils

import java.net.URL

import com.garletia.bat.runner.compiler.ClassLoaderContextRunner

object ContextRunnerFactory {

  def build(inMemoryMode: Boolean, urls: Array[URL]): ClassLoaderContextRunner = {
    inMemoryMode match {
      case true => InMemoryClassLoaderContextRunner(urls)
      case false => ClassLoaderContextRunner(urls)
    }
  }
}
