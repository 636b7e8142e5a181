/*
 * Service contract that the loader discovers; each implementation may supply a mail endpoint.
 */
package com.garletia.bat.dw.email

trait EmailProvider {
  def getEndpointMail(): Option[String]
}
