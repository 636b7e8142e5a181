package com.garletia.bat.worker.email

import com.garletia.bat.dw.email.EmailProvider

/**
  * Provides the worker API endpoint as the endpoint mail.
  */
class EmailProviderImpl(workerAPIEndpoint: String) extends EmailProvider {

  /**
   * Always Some, whatever the endpoint string holds; never None.
   */
  override def getEndpointMail(): Option[String] = Some(workerAPIEndpoint)
}
