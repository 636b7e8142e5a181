// Stand-in for the script engine's HTTP request (the engine is the maker's and not served): it
// really sends the request with java.net.
package org.mule.weave.v2.module.http.client

import java.net.{HttpURLConnection, URL}

import org.apache.commons.io.IOUtils
import org.mule.weave.v2.module.http.service.{HttpClientOptions, HttpClientResult}

import scala.collection.JavaConverters._

class HttpRequest(options: HttpClientOptions) {
  def doConnection(): HttpClientResult = {
    val connection = new URL(options.url).openConnection().asInstanceOf[HttpURLConnection]
    try {
      connection.setRequestMethod(options.method)
      connection.setConnectTimeout(options.connectionTimeout)
      connection.setReadTimeout(options.readTimeout)
      options.headers.foreach { case (k, v) => connection.setRequestProperty(k, v) }
      options.body.foreach { bytes =>
        connection.setDoOutput(true)
        val out = connection.getOutputStream
        try out.write(bytes) finally out.close()
      }
      val status = connection.getResponseCode
      val stream = Option(if (status >= 400) connection.getErrorStream else connection.getInputStream)
      val body = stream.map(s => try IOUtils.toByteArray(s) finally s.close()).getOrElse(Array.emptyByteArray)
      val headers = connection.getHeaderFields.asScala.collect { case (k, v) if k != null => k -> v.asScala.mkString(",") }.toMap
      HttpClientResult(status, headers, body)
    } finally connection.disconnect()
  }
}
