// Stand-in for the script engine's runtime error (the engine is the maker's and not served).
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.parser.WeaveLocation

class UserException(val location: WeaveLocation, message: String)
  extends RuntimeException(if (location.line > 0) s"$message\n${location.locationString}" else message)
