package com.garletia.bat.runner.httpCommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * Http Client, based on the Apache HTTP Client library
 */
public class HttpLink {

  private static final Log log = LogFactory.getLog(HttpLink.class);

  /**
   * Downloads a file from a http resource to the client
   *
   * @param url      the resource to download
   * @param dstFile  the destination file path
   * @param userKey  the authorization token
   * @return an instance of file and its content
   */
  public File download(final URL url, final File dstFile, final String userKey) {
    // Each request gets a fresh client that is closed in the finally block, so no connections are
    // pooled or shared between calls.
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    try {
      HttpGet r = new HttpGet(url.toURI());
      r.setConfig(config);
      addToken(r, userKey);
      // The handler writes the file while the response is still open, before the client is closed
      // in the finally block.
      return httpClient.execute(r, new FileDownloadResponseHandler(dstFile));
    } catch (Exception e) {
      // Every failure is rethrown as an unchecked IllegalStateException wrapping the cause. This
      // covers a URL that is not a valid URI, I/O errors and non-200 downloads.
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }

  }

  /**
   * Downloads a file from an http resource to the client
   *
   * @param url      the resource to download
   * @param dstFile  the destination file path
   * @param userKey  the authorization token
   * @param headers  map with different headers
   * @return an instance of file and its content
   */
  public File downloadWithHeaders(final URL url, final File dstFile, final String userKey, final Map<String, String> headers) {
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    try {
      HttpGet request = new HttpGet(url.toURI());
      request.setConfig(config);
      addToken(request, userKey);
      // setHeader replaces same-named headers, and it runs after addToken. So an "Authorization"
      // entry in the map overrides the token.
      headers.forEach(request::setHeader);
      return httpClient.execute(request, new FileDownloadResponseHandler(dstFile));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }

  }

  /**
   * This method uploads a map of files into a certain http endpoint
   *
   * @param url      the resource to use for the upload
   * @param files    the files to be uploaded, keyed by part name
   * @param userKey  the authorization token
   * @return an instance of the response sent by the server
   */
  public Response upload(final URL url, final Map<String, byte[]> files, final String userKey) {
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    // STRICT mode writes the part headers in the standard multipart form.
    builder.setMode(HttpMultipartMode.STRICT);
    // The map key becomes the part name. Every part is sent as octet-stream with the file name
    // "file". An empty map sends a multipart body with no parts.
    files.forEach((s, bytes) -> builder.addBinaryBody(s, bytes, ContentType.DEFAULT_BINARY, "file"));

    try {
      HttpPost request = new HttpPost(url.toURI());
      request.setConfig(config);
      addToken(request, userKey);
      final HttpEntity entity = builder.build();
      request.setEntity(entity);
      return makeResponse(httpClient.execute(request));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }
  }

  public Response upload(final URL url, final Map<String, byte[]> files, final String userKey, final Map<String, String> headers) {
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.setMode(HttpMultipartMode.STRICT);
    files.forEach((s, bytes) -> builder.addBinaryBody(s, bytes, ContentType.DEFAULT_BINARY, "file"));

    try {
      HttpPost request = new HttpPost(url.toURI());
      request.setConfig(config);
      addToken(request, userKey);
      final HttpEntity entity = builder.build();
      request.setEntity(entity);
      // A "Content-Type" entry here is kept in place of the entity's multipart type, because the
      // client only adds the entity type when the request has none. The same applies to the JSON
      // methods.
      headers.forEach(request::setHeader);
      return makeResponse(httpClient.execute(request));

    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }
  }

  /**
   * This method is used for sending JSON data using PUT
   *
   * @param url 	   the endpoint to use
   * @param json     the json to send
   * @param userKey  the authorization token
   *
   * @return an instance of the response sent by the server
   *
   */
  public Response putJson(final URL url, final String json, final String userKey) throws IOException {

    // Here try-with-resources closes the client. Its catch also covers close(), so a close failure
    // surfaces as IllegalStateException rather than the RuntimeException thrown by closeClient.
    try (CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy())) {

      HttpPut request = new HttpPut(url.toURI());
      request.setConfig(config);
      addToken(request, userKey);
      StringEntity requestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
      request.setEntity(requestEntity);

      return makeResponse(httpClient.execute(request));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }

  }

  /**
   * This method is used for sending JSON data + Headers using PUT
   *
   * @param url 	  the endpoint to use
   * @param json    the json to send
   * @param userKey the authorization token
   * @param headers map with different headers
   *
   * @return an instance of the response sent by the server
   *
   */
  public Response putJson(final URL url, final String json, final String userKey, final Map<String, String> headers) {
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());
    try {
      HttpPut httpPut = new HttpPut(url.toURI());
      httpPut.setConfig(config);
      addToken(httpPut, userKey);
      // Headers are applied before the entity, but a "Content-Type" entry still takes precedence
      // over the JSON type.
      headers.forEach(httpPut::setHeader);

      StringEntity requestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
      httpPut.setEntity(requestEntity);

      return makeResponse(httpClient.execute(httpPut));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }
  }

  /**
   * This method is used for sending GET with the option to add headers.
   *
   * @param url 	      the endpoint to use
   * @param headers     map with different header
   * @param userKey     the authorization token
   *
   * @return an instance of the response sent by the server
   *
   */
  public Response get(final URL url, final String userKey, final Map<String, String> headers) {
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    try {
      HttpGet r = new HttpGet(url.toURI());
      r.setConfig(config);

      // A null userKey sends the request without an Authorization header.
      if (userKey != null) {
        addToken(r, userKey);
      }
      headers.forEach(r::setHeader);
      return makeResponse(httpClient.execute(r));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }
  }

  /**
   * This method is used for sending GET with the option to add headers.
   *
   * @param url 	    the endpoint to use
   * @param headers   map with different header
   *
   * @return an instance of the response sent by the server
   *
   */
  public Response get(final URL url, final Map<String, String> headers) {

    // A null userKey means no Authorization header is sent.
    return get(url, null, headers);

  }

  /**
   * This method is used for sending GET requests
   *
   * @param url 	    the endpoint to use
   * @param userKey   the authorization token
   *
   * @return an instance of the response sent by the server
   *
   */
  public Response get(final URL url, final String userKey) {
    // An empty map adds no extra headers.
    return get(url, userKey, Collections.<String, String>emptyMap());
  }

  /**
   * This method is used for sending DELETE requests
   *
   * @param url 	  the endpoint to use
   * @param userKey   the authorization token
   *
   * @return an instance of the response sent by the server
   *
   */
  public Response delete(final URL url, final String userKey) {

    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    try {
      HttpDelete r = new HttpDelete(url.toURI());
      r.setConfig(config);
      addToken(r, userKey);
      return makeResponse(httpClient.execute(r));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }

  }

  /**
   * This method is used for sending JSON data using POST
   *
   * @param url      the endpoint to use
   * @param json     the json to send
   * @param userKey  the authorization token
   * @return an instance of the response sent by the server
   *
   */
  public Response postJson(final URL url, final String json, final String userKey) {
    // An empty map adds no extra headers.
    return postJson(url, json, userKey, Collections.<String, String>emptyMap());
  }

  /**
   * This method is used for sending JSON data + Headers using POST
   *
   * @param url 		the endpoint to use
   * @param json 		the json to send
   * @param userKey 	the authorization token
   * @param headers   map with different headers
   * @return an instance of the response sent by the server
   *
   */
  public Response postJson(final URL url, final String json, final String userKey, final Map<String, String> headers) {
    CloseableHttpClient httpClient = HttpClientProvider.getHttpClient(new LaxRedirectStrategy());

    try {
      HttpPost request = new HttpPost(url.toURI());
      request.setConfig(config);
      addToken(request, userKey);
      headers.forEach(request::setHeader);
      final StringEntity requestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
      request.setEntity(requestEntity);
      return makeResponse(httpClient.execute(request));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      closeClient(httpClient);
    }
  }

  /**
   * Connect 10 s, socket inactivity 120 s, and waiting for a connection from the manager 60 s.
   */
  public static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
  public static final int DEFAULT_SOCKET_TIMEOUT_MS = 120000;
  public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT_MS = 60000;

  /**
   * One config is shared by all requests of this instance. setTimeoutsMillis replaces it as a
   * whole.
   */
  private RequestConfig config = RequestConfig.custom()
      .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS)
      .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT_MS)
      .setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT_MS).build();

  /**
   * Values are in milliseconds. In RequestConfig, 0 means no timeout and a negative value means
   * the system default. Only requests started after this call use the new values.
   */
  public void setTimeoutsMillis(int connectTimeoutMs, int socketTimeoutMs, int connectionRequestTimeoutMs) {
    this.config = RequestConfig.custom()
        .setConnectTimeout(connectTimeoutMs)
        .setSocketTimeout(socketTimeoutMs)
        .setConnectionRequestTimeout(connectionRequestTimeoutMs).build();
  }

  /**
   * This method allows creating a response object based on the status, headers and content of a server's response
   *
   * @param r the http object that contains the response information
   * @return the generated response object
   */
  private Response makeResponse(final CloseableHttpResponse r) throws IOException {
    final Response newResponse = new Response();
    HttpEntity ent = r.getEntity();
    // The whole body is read into memory; reading the stream to its end lets the connection be
    // released. An answer without a body, such as 204, gives empty content.
    newResponse.setContent(ent == null ? new byte[0] : IOUtils.toByteArray(ent.getContent()));
    newResponse.setStatus(r.getStatusLine().getStatusCode());
    // Headers keep their arrival order, and repeated names are kept.
    newResponse.setHeaders(r.getAllHeaders());

    return newResponse;
  }

  private void addToken(HttpRequestBase request, String userKey) {

    // A null or empty key adds no header. A key already starting with "bearer " in any case is
    // sent unchanged, for example "Bearer abc"; otherwise the prefix is added, so "abc" becomes
    // "Bearer abc".
    if (userKey != null && userKey.length() > 0) {
      if (userKey.toLowerCase().startsWith("bearer ")) {
        request.addHeader("Authorization", userKey);
      } else {
        request.addHeader("Authorization", "Bearer " + userKey);
      }
    }
  }

  /**
   * Used to download files over http
   */
  static class FileDownloadResponseHandler implements ResponseHandler<File> {

    private final File target;


    FileDownloadResponseHandler(final File target) {
      this.target = target;
    }

    @Override
    public File handleResponse(final HttpResponse response) throws IOException {
      // Only 200 counts as success. Any other 2xx, such as 204, and any status left after lax
      // redirect handling raise an exception.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        InputStream source = response.getEntity().getContent();

        // Creates missing parent directories and overwrites an existing target.
        FileUtils.copyInputStreamToFile(source, this.target);

        // An empty body is rejected, but the zero-length file remains on disk.
        if (this.target.length() == 0) {
          throw new IOException("Received file has no length");
        }
      } else {
        log.error("Failed to fetch the asset. Error code - " + response.getStatusLine().getStatusCode());
        // Only the reason phrase reaches the exception; the caller wraps it in
        // IllegalStateException.
        throw new ClientProtocolException("Failed to fetch asset: " + response.getStatusLine()
            .getReasonPhrase());
      }
      return this.target;
    }
  }

  /**
   * Called from finally blocks. A close failure thrown here replaces the method's return value or
   * any exception already in flight.
   */
  private void closeClient(CloseableHttpClient client) {
    try {
      client.close();
    } catch (IOException e) {
      throw new RuntimeException("There was a problem closing the http client", e);
    }
  }

}
