/*
 * Refuses requests to denied or internal hosts before connecting; otherwise it hands the options
 * to HttpRequest. A host is refused when its name matches a deniedHosts entry (ignoring case),
 * when it resolves to an internal address, or when it shares a resolved address with a denied
 * host.
 */
package com.garletia.bat.worker.runNow.http

import org.mule.weave.v2.module.http.service.{HttpClientOptions, HttpClientResult, HttpClientService}

import java.net.{Inet6Address, InetAddress, URL, UnknownHostException}
import java.util.Locale

class PlaygroundHttpClient(deniedHosts: Seq[String]) extends HttpClientService {
  import org.mule.weave.v2.module.http.client.HttpRequest

  override def request(config: HttpClientOptions): HttpClientResult = {
    // reject denied hosts before any connection is made
    validateUrl(config.url)
    new HttpRequest(config).doConnection()
  }

  def validateUrl(testUrl: String): Unit = {
    // A malformed URL throws here, so the request fails before any connection.
    val effectiveUrl = new URL(testUrl)
    val host = Option(effectiveUrl.getHost).getOrElse("")

    val deniedByName = deniedHosts.exists(_.toLowerCase(Locale.ROOT) == host.toLowerCase(Locale.ROOT))
    // Lazy, so DNS lookups run only when the name check passes, because the || below
    // short-circuits.
    lazy val deniedByAddress = host.nonEmpty && {
      val targetAddresses = addressesOf(host)
      targetAddresses.nonEmpty && (targetAddresses.exists(internal) ||
        deniedHosts.exists(denied => addressesOf(denied).exists(targetAddresses.contains)))
    }

    if (deniedByName || deniedByAddress) {
      throw new IllegalArgumentException("Specified host is invalid")
    }
  }

  // Loopback, unspecified, link-local and private (site-local, IPv6 unique local) addresses
  private def internal(address: InetAddress): Boolean =
    address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress || address.isSiteLocalAddress ||
      (address.isInstanceOf[Inet6Address] && (address.getAddress()(0) & 0xfe) == 0xfc)

  private def addressesOf(host: String): Set[InetAddress] =
    if (host.isEmpty) Set.empty
    else
      // An unknown host yields an empty set instead of an exception.
      try InetAddress.getAllByName(host).toSet
      catch { case _: UnknownHostException => Set.empty }
}
