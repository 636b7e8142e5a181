package com.garletia.bat.worker.runNow.utils

import java.net.{URL, URLClassLoader}

import com.garletia.bat.runner.compiler.ClassLoaderContextRunner
import com.garletia.bat.runner.utils.ClassLoaderUtils

// The loader searches the root of the memory: URLs (one that does not end in `/` would be read as a
// jar), so each zip entry is found by its path; other URLs (a zip file) are kept as they are.
class InMemoryClassLoaderContextRunner(urls: Array[URL]) extends ClassLoaderContextRunner(new URLClassLoader(
  urls.map(u => if (u.getProtocol == "memory") new URL(u, "/") else u).distinct, ClassLoaderUtils.getCurrentClassloader)) {
  override def findResource(resource: String): URL = {
    // The plain name is tried first, then the memory:/ form that InMemoryURLFactory gives its
    // URLs. Null is returned when neither matches.
    val maybeURL: Option[URL] = Option.apply(super.findResource(String.valueOf(resource))) orElse Option.apply(super.findResource("memory:" + "/" + resource))
    maybeURL.orNull
  }
}

object InMemoryClassLoaderContextRunner {
  def apply(urls: Array[URL]): InMemoryClassLoaderContextRunner = new InMemoryClassLoaderContextRunner(urls)
}
