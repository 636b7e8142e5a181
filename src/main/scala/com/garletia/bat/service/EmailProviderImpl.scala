/*
 * Email provider that never supplies an endpoint, since getEndpointMail always returns None.
 */
package com.garletia.bat.service

import com.garletia.bat.dw.email.EmailProvider

class EmailProviderImpl extends EmailProvider {


  override def getEndpointMail(): Option[String] = None
}
