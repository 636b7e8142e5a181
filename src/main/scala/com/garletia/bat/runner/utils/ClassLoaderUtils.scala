/*
 * Runs a block with a URLClassLoader over the given artifact URLs set as the thread's context
 * class loader, then puts the previous loader back. It also looks up resources through the current
 * context loader by default.
 */
package com.garletia.bat.runner.utils

import java.io.InputStream
import java.net.{URL, URLClassLoader}


object ClassLoaderUtils {

  def runWithURLS[T](artifacts : Array[URL], delegate : => T ): T = {
    val oldClassloader = getCurrentClassloader
    // The new loader's parent is the current context loader, so classes not found in artifacts
    // still resolve as before.
    val classLoader = new URLClassLoader(artifacts, oldClassloader)
    // Closed once delegate is done, releasing the artifact jars it opened.
    try runWithContextClassloader(classLoader, delegate) finally classLoader.close()
  }

  def getCurrentClassloader : ClassLoader = {
    Thread.currentThread().getContextClassLoader
  }

  def getResource(name: String, classloader: ClassLoader = getCurrentClassloader) : URL = {
    classloader.getResource(name)
  }

  def getResourceAsStream(name: String, classloader: ClassLoader = getCurrentClassloader) : InputStream = {
    classloader.getResourceAsStream(name)
  }

  /**
   * The old loader is captured before the swap and reinstated in finally, so it is restored
   * whether callback returns or throws.
   */
  def runWithContextClassloader[T](classloader : URLClassLoader, callback : => T ): T = {
    val oldClassloader = getCurrentClassloader
    try {
      Thread.currentThread().setContextClassLoader(classloader)
      callback
    } catch {
      case t : Throwable => throw t
    } finally {
      Thread.currentThread().setContextClassLoader(oldClassloader)
    }
  }

}
