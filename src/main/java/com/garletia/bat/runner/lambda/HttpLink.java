/*
 * Wraps Apache HttpClient for one-shot GET, POST, PUT and DELETE calls, file downloads and
 * multipart uploads. Every public call builds its own client with a lax redirect strategy and
 * applies the shared timeout config. It then adds a bearer Authorization header through addToken
 * and, in the overloads that take one, overlays a caller header map. The body is either streamed
 * to a file by FileDownloadResponseHandler or buffered into a Response by makeResponse. The client
 * is closed after each call, and failures surface as unchecked exceptions.
 */
package com.garletia.bat.runner.lambda;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class HttpLink {

    /**
     * Returns dstFile once the body has been written. A non-200 status or an empty body makes the
     * handler throw, and that exception is rethrown here wrapped in IllegalStateException.
     */
    public File download(URL url, File dstFile, String token) {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpGet request = new HttpGet(url.toURI());
            request.setConfig(config);

            addToken(request, token);

            // Passing a handler lets execute consume the entity inside the call, so the body is
            // fully written to disk before the client is closed in finally.
            return httpClient.execute(request, new FileDownloadResponseHandler(dstFile));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    public File downloadWithHeaders(URL url, File dstFile, String token, Map<String, String> headers) {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpGet request = new HttpGet(url.toURI());
            request.setConfig(config);

            addToken(request, token);

            // setHeader replaces an existing header of the same name, so a caller-supplied
            // Authorization entry overrides the one addToken just added; headers must be non-null.
            headers.forEach(request::setHeader);

            return httpClient.execute(request, new FileDownloadResponseHandler(dstFile));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    /**
     * Builds the multipart body before the try block, so a null files map fails with a raw
     * exception rather than an IllegalStateException.
     */
    public Response upload(URL url, Map<String, byte[]> files, String token) {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        // Each map entry becomes one binary part whose form-field name is the map key, with
        // content type application/octet-stream and part filename "file". An empty map produces a
        // multipart body with no parts.
        files.forEach((s, bytes) -> builder.addBinaryBody(s, bytes, ContentType.DEFAULT_BINARY, "file"));

        try {
            HttpPost request = new HttpPost(url.toURI());
            request.setConfig(config);

            addToken(request, token);

            HttpEntity entity = builder.build();
            request.setEntity(entity);

            // The whole response body is read into memory, so large replies cost heap space equal
            // to their size.
            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    public Response upload(URL url, Map<String, byte[]> files, String token, Map<String, String> headers) {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        files.forEach((s, bytes) -> builder.addBinaryBody(s, bytes, ContentType.DEFAULT_BINARY, "file"));

        try {
            HttpPost request = new HttpPost(url.toURI());
            request.setConfig(config);

            addToken(request, token);

            HttpEntity entity = builder.build();
            request.setEntity(entity);

            // Headers are applied after the entity is set, but like the other overloads they can
            // still replace the Authorization header.
            headers.forEach(request::setHeader);

            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    /**
     * try-with-resources closes the client here instead of closeClient. Any exception, including
     * checked ones, is still rethrown as IllegalStateException.
     */
    public Response putJson(URL url, String json, String token) throws IOException {
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build()) {
            HttpPut request = new HttpPut(url.toURI());
            request.setConfig(config);

            addToken(request, token);
            StringEntity requestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);

            request.setEntity(requestEntity);

            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Response putJson(URL url, String json, String token, Map<String, String> headers) {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();
        try {
            HttpPut request = new HttpPut(url.toURI());
            request.setConfig(config);

            addToken(request, token);
            headers.forEach(request::setHeader);

            StringEntity requestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            request.setEntity(requestEntity);

            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    public Response get(URL url, String token, Map<String, String> headers) {

        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();
        try {
            HttpGet request = new HttpGet(url.toURI());
            request.setConfig(config);

            // When token is null, no Authorization header is added. The two-argument overload
            // get(url, headers) relies on this.
            if (token != null) {
                addToken(request, token);
            }

            headers.forEach(request::setHeader);

            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    public Response get(URL url, Map<String, String> headers) {
        return get(url, null, headers);
    }

    public Response get(URL url, String token) {
        // An empty immutable map is safe here because headers are only read by forEach.
        return get(url, token, Collections.emptyMap());
    }

    public Response delete(URL url, String token) {
        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();
        try {
            HttpDelete request = new HttpDelete(url.toURI());
            request.setConfig(config);

            addToken(request, token);

            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    public Response postJson(URL url, String json, String token) {
        CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();
        try {
            HttpPost request = new HttpPost(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            StringEntity requestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            request.setEntity(requestEntity);

            return makeResponse(httpClient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeClient(httpClient);
        }
    }

    /**
     * Shared by every request from this instance. Values are in milliseconds: 10 s to open a
     * connection, 120 s of socket inactivity, and 60 s to obtain a connection from the client's
     * pool.
     */
    private RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(10000)
            .setSocketTimeout(120000)
            .setConnectionRequestTimeout(60000).build();

    /**
     * Copies the body bytes, status code and all headers into a new Response. A response with no
     * entity, such as a 204, yields an empty byte array instead of null.
     */
    private Response makeResponse(CloseableHttpResponse r) throws IOException {
        Response newResponse = new Response();
        HttpEntity ent = r.getEntity();
        newResponse.setContent(ent == null ? new byte[0] : IOUtils.toByteArray(ent.getContent()));
        newResponse.setStatus(r.getStatusLine().getStatusCode());
        newResponse.setHeaders(r.getAllHeaders());
        return newResponse;
    }

    /**
     * A token that already starts with "bearer " in any letter case is sent unchanged, so "Bearer
     * abc" stays "Bearer abc", while "abc" becomes "Bearer abc". Null or empty tokens add no
     * header.
     */
    private void addToken(HttpRequestBase request, String token) {
        if (token != null && token.length() > 0) {
            if (token.toLowerCase().startsWith("bearer ")) {
                request.addHeader("Authorization", token);
            } else {
                request.addHeader("Authorization", "Bearer " + token);
            }
        }
    }

    /**
     * Used only by the download methods. It writes the response body to a fixed target file and
     * returns that same File object.
     */
    static class FileDownloadResponseHandler implements ResponseHandler<File> {

        private final File target;

        FileDownloadResponseHandler(File target) {
            this.target = target;
        }

        @Override
        public File handleResponse(HttpResponse response) throws IOException {
            // Only an exact 200 is accepted, so redirects that are not followed, 204s and other
            // 2xx codes all fail with the same message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Not found");
            }

            InputStream source = response.getEntity().getContent();
            FileUtils.copyInputStreamToFile(source, target);
            // After copying, the file's length is checked, so a 200 with an empty body still
            // counts as a failure.
            if (target.length() == 0) {
                throw new IOException("Received file has no lenght");
            }
            return this.target;
        }
    }

    /**
     * Turns a close failure into a RuntimeException. Because it is called from finally blocks,
     * that exception would replace any exception already being thrown from the try.
     */
    private void closeClient(CloseableHttpClient client) {
        try {
            client.close();
        } catch (IOException e) {
            throw new RuntimeException("There was a problem closing the http client", e);
        }
    }

}
