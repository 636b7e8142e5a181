package com.garletia.bat.runner.compiler

import com.garletia.bat.runner.utils.ClassLoaderUtils

import java.io.InputStream
import java.net.{URL, URLClassLoader}

/**
 * This interface helps running different tasks in different classloader contexts
 */
trait ContextRunner {
  /*
   * Executes a closure isolated in a classloading context
   */
  def execute[T](callback: => T): T

  /*
   * Finds a resource from the resources provided at the creation
   */
  def findResource(resource: String): URL

  /*
   * Finds a resource from the resources provided at the creation
   */
  def getResourceAsStream(resource: String): InputStream
}

trait ContextRunnerFactory {
  /**
   * Creates a [[ContextRunner]] with the given classloader resources
   * @param classpath URLs to resources the context will use to load classes
   * @return Context to run in isolation
   */
  def createContextRunner(classpath: Array[URL]): ContextRunner
}

/**
 * Context runner that accepts a set of resources that are used for building
 * a [[URLClassLoader]] and sets it as the thread context classloader
 */
class ClassLoaderContextRunnerFactory extends ContextRunnerFactory {
  override def createContextRunner(classpath: Array[URL]): ContextRunner = ClassLoaderContextRunner(classpath)
}

class ClassLoaderContextRunner(classLoader: URLClassLoader) extends ContextRunner {
  override def execute[T](callback: => T): T = {
    ClassLoaderUtils.runWithContextClassloader(classLoader, callback)
  }

  /**
   * URLClassLoader asks its parent first, so a parent resource with the same name shadows the
   * artifacts. This returns null when nothing matches.
   */
  override def findResource(resource: String): URL = classLoader.getResource(resource)

  override def getResourceAsStream(resource: String): InputStream = classLoader.getResourceAsStream(resource)
}

object ClassLoaderContextRunner {
  /**
   * The given loader is used as is; it is not copied or wrapped.
   */
  def apply(classLoader: URLClassLoader): ClassLoaderContextRunner = new ClassLoaderContextRunner(classLoader)

  def apply(artifacts: Array[URL]): ClassLoaderContextRunner = {
    // The parent is the loader of this class. Its classes are visible inside the runner and win
    // over same-named classes in the artifacts.
    val parentLoader = getClass.getClassLoader
    val classLoader = new URLClassLoader(artifacts, parentLoader)
    new ClassLoaderContextRunner(classLoader)
  }
}
