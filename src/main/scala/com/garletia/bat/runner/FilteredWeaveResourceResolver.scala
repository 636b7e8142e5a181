/*
 * Wraps another resolver and passes it only the names the predicate accepts; any rejected name
 * resolves to None without the delegate being asked.
 */
package com.garletia.bat.runner

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.{WeaveResource, WeaveResourceResolver}

class FilteredWeaveResourceResolver(delegate:WeaveResourceResolver, filter: NameIdentifier => Boolean) extends WeaveResourceResolver {
  override def resolve(name: NameIdentifier): Option[WeaveResource] = {
    if (filter.apply(name)) {
      delegate.resolve(name)
    } else {
      None
    }
  }
}
