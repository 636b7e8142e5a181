/*
 * Resolves a Weave name by turning it into a file path, then reading that path with a memory:
 * prefix through the current class loader. Any exception inside the Try, including one from a
 * resource that cannot be opened, yields None instead of propagating.
 */
package com.garletia.bat.worker.runNow.utils

import com.garletia.bat.runner.utils.ClassLoaderUtils
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.NameIdentifierHelper.toWeaveFilePath
import org.mule.weave.v2.sdk.{DefaultWeaveResource, WeaveResource, WeaveResourceResolver}

import scala.io.Source
import scala.util.Try

class InMemoryResourceResolver extends WeaveResourceResolver {
  override def resolve(nameIdentifier: NameIdentifier): Option[WeaveResource] = {
    val resourceUrl: String = toWeaveFilePath(nameIdentifier)
    val maybeString: Option[String] = Try({
      val inputStream = ClassLoaderUtils.getResourceAsStream("memory:" + resourceUrl)
      val source: Source = Source.fromInputStream(inputStream)
      try source.mkString finally source.close()
    }).toOption
    maybeString.map(new DefaultWeaveResource(resourceUrl, _))
  }
}
