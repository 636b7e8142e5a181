package com.garletia.bat.runner.httpCommon;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class HttpClientProvider {

  private HttpClientProvider() {

  }

  /*
   * Creates and configures a new HTTP client
   *
   * @param redirectStrategy the redirect strategy to use
   * @return a CloseableHttpClient
   *
   * */
  public static CloseableHttpClient getHttpClient(LaxRedirectStrategy redirectStrategy) {
    // Each call builds a new client with its own connection manager, and the caller owns it and
    // must close it.
    HttpClientBuilder httpClientBuilder = setExtraConfigurations(HttpClients.custom().setRedirectStrategy(redirectStrategy));
    return httpClientBuilder.build();
  }


  /*
   * Configures and returns HTTP client builder
   *
   * @param client the http builder client
   * @return returns the same HTTP builder client but configured with some extra configuration
   * */
  private static HttpClientBuilder setExtraConfigurations(HttpClientBuilder client){
    // This reads a JVM system property, not an environment variable. Only the value "true", in any
    // case, turns the proxy on; an absent or other value leaves it off.
    boolean isProxyEnabled = Boolean.getBoolean("BAT_PROXY");
    if (isProxyEnabled) {
      HttpProxyProvider.setProxy(client);
    }
    return client;
  }

}
