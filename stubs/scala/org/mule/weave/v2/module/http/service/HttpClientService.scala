// Stand-in for the script engine's HTTP client service (the engine is the maker's and not
// served): the engine's `dw::io::http::Client::request` sends through the HttpClientService
// registered with the service manager, by default DefaultHttpClientService.
package org.mule.weave.v2.module.http.service

import org.mule.weave.v2.module.http.client.HttpRequest

case class HttpClientOptions(url: String,
                             method: String = "GET",
                             headers: Map[String, String] = Map(),
                             body: Option[Array[Byte]] = None,
                             connectionTimeout: Int = 10000,
                             readTimeout: Int = 60000)

case class HttpClientResult(status: Int, headers: Map[String, String], body: Array[Byte]) {
  def contentType: Option[String] = headers.collectFirst { case (k, v) if k.equalsIgnoreCase("Content-Type") => v }
}

trait HttpClientService {
  def request(config: HttpClientOptions): HttpClientResult
}

object DefaultHttpClientService extends HttpClientService {
  override def request(config: HttpClientOptions): HttpClientResult = new HttpRequest(config).doConnection()
}
