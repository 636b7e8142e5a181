/*
 * Holds the base URI and path that authentication requests are sent to.
 */
package com.garletia.bat.common.security

object AnypointSchema {
  case class CoreServicesConfig(baseUri : String, path:String)
}
