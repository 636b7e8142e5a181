package com.garletia.bat.runner.httpCommon;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpProxyProvider {

  private static final String HTTP = "http";
  private static final String HTTPS = "https";

  private HttpProxyProvider() {}

  /**
   * Invokes the setProxy method for HTTP and HTTPS protocols
   *
   * @param clientBuilder a configurable builder for an Http Client instance
   */
  public static void setProxy(HttpClientBuilder clientBuilder) {
    // The HTTP settings are applied first, then HTTPS. When both proxies are configured, the HTTPS
    // call replaces the route planner and credentials provider set for HTTP.
    setProxy(clientBuilder, HTTP);
    setProxy(clientBuilder, HTTPS);
  }

  /**
   * Set the proxy to the Http Client if proxy host and proxy port parameters are not null or empty
   *
   * @param clientBuilder a configurable builder for an Http Client instance
   */
  private static void setProxy(HttpClientBuilder clientBuilder, String protocol) {

    // These read the standard JVM proxy properties, for example "https.proxyHost" and
    // "https.proxyPort".
    final String proxyHost = System.getProperty(protocol + ".proxyHost");
    // getInteger yields null for a missing or non-numeric value, so a malformed port leaves this
    // protocol without a proxy.
    final Integer proxyPort = Integer.getInteger(protocol + ".proxyPort");

    if (!isNullOrEmpty(proxyHost) && proxyPort != null) {
      setProxyConfiguration(clientBuilder, proxyHost, proxyPort, protocol);
    }

  }

  /**
   * Set proxy configuration for an http client builder.
   * This method creates an http host from the proxy host, port and protocol,
   * and sets it as the proxy of the client's route planner.
   *
   * @param clientBuilder a configurable builder for an Http Client instance
   * @param proxyHost     the proxy host
   * @param proxyPort     the proxy port
   * @param protocol      http protocol. The proxy supports http and https protocols.
   */
  private static void setProxyConfiguration(HttpClientBuilder clientBuilder, String proxyHost,
                                            Integer proxyPort, String protocol) {
    // The proxy is reached with the same scheme as the protocol, so the HTTPS proxy itself is
    // contacted over TLS.
    HttpHost proxy = getHttpHost(proxyHost, proxyPort, protocol);

    clientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(proxy));

    setAuthentication(clientBuilder, proxyHost, proxyPort, protocol);

    setHttpsExtraConfigurations(clientBuilder, protocol);
  }

  /**
   * Set proxy authentication for the Http Client. Credentials are only set when both a username
   * and a password are given as system properties for the protocol.
   *
   * @param clientBuilder a configurable builder for an Http Client instance
   * @param proxyHost     the proxy host
   * @param proxyPort     the proxy port
   * @param protocol      http protocol. The proxy supports http and https protocols.
   */
  private static void setAuthentication(HttpClientBuilder clientBuilder, String proxyHost,
                                        Integer proxyPort, String protocol) {

    final String proxyUser = System.getProperty(protocol + ".proxyUser");
    final String proxyPassword = System.getProperty(protocol + ".proxyPassword");

    // Both values must be non-empty. AuthScope limits the credentials to this proxy host and port.
    if (!isNullOrEmpty(proxyUser) && !isNullOrEmpty(proxyPassword)) {
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
          new UsernamePasswordCredentials(proxyUser, proxyPassword));

      clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
    }

  }

  /**
   * Set Https configuration to the Http Client
   * @param clientBuilder a configurable builder for an Http Client instance
   * @param protocol      http protocol. The proxy supports http and https protocols.
   */
  private static void setHttpsExtraConfigurations(HttpClientBuilder clientBuilder, String protocol) {
    if (protocol.equals(HTTPS)) {
      setSSLConfiguration(clientBuilder);
    }
  }

  /**
   * Creates a SSL Context Builder. Creates an SSL configuration to build the BasicHttpClientConnection
   * Manager.
   *
   * @param clientBuilder a configurable builder for an Http Client instance
   */
  private static void setSSLConfiguration(HttpClientBuilder clientBuilder) {

    SSLContext sslContext;
    try {
      // No key or trust material is added, so the context uses the JVM's default trust managers.
      sslContext = SSLContextBuilder.create().build();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      throw new RuntimeException(e);
    }

    // DefaultHostnameVerifier checks the server name against the certificate.
    SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier());
    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
        .<ConnectionSocketFactory>create().register(HTTPS, factory).register(HTTP, factory)
        .build();

    // The basic manager holds a single connection, which matches the one-client-per-request use in
    // HttpLink.
    final BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
    clientBuilder.setConnectionManager(connManager);

  }

  private static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * The int parameter unboxes the Integer port; callers pass it only after checking it is
   * non-null.
   */
  private static HttpHost getHttpHost(String proxyHost, int proxyPort, String protocol) {
    return  new HttpHost(proxyHost, proxyPort, protocol);
  }


}
