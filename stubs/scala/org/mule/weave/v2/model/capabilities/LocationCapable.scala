// Stand-in for the script engine's source locations (the engine is the maker's and not served).
package org.mule.weave.v2.model.capabilities

import org.mule.weave.v2.parser.WeaveLocation

trait LocationCapable {
  def location(): WeaveLocation
}

object UnknownLocationCapable extends LocationCapable {
  override def location(): WeaveLocation = WeaveLocation.unknown
}
