/*
 * Wraps a resolver so that a name reaches the delegate only when the filter accepts it. Every
 * rejected name resolves to None without consulting the delegate.
 */
package com.garletia.bat.runner.compiler

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.{WeaveResource, WeaveResourceResolver}

class FilteredWeaveResourceResolver(delegate: WeaveResourceResolver, filter: NameIdentifier => Boolean) extends WeaveResourceResolver {

  /**
   * Resolves a name to a given WeaveResource
   */
  override def resolve(name: NameIdentifier): Option[WeaveResource] = {
    if(filter(name)) {
      delegate.resolve(name)
    } else {
      None
    }
  }
}
