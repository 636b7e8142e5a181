/*
 * Returns the worker API endpoint, wrapped as an optional mail endpoint.
 */
package com.garletia.bat.worker.email

import com.garletia.bat.APIs.WorkerAPI

object EmailProviderHolder {
  def getEndpointMail: Option[String] = {
    // Always Some, so this never returns None.
    Some(WorkerAPI.workerAPIEndpoint)
  }

}
