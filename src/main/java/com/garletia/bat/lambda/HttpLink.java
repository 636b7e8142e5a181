/*
 * Sends authenticated HTTP requests through Apache HttpClient: GET, DELETE, JSON POST and PUT,
 * multipart upload and file download. Each call builds its own redirect-following client, applies
 * the shared timeout config, adds a bearer Authorization header when a token is given, runs the
 * request and closes the client in its finally block. Bodies are either read fully into a Response
 * by makeResponse or streamed to disk by FileDownloadResponseHandler. Any failure, including
 * URL-to-URI conversion, reaches the caller as an IllegalStateException wrapping the cause.
 */
package com.garletia.bat.lambda;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class HttpLink {

    /**
     * Values are milliseconds: 10 s to connect, 120 s of socket inactivity, 60 s to obtain a
     * connection from the client's pool; every request method sets this same instance.
     */
    private RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(10000)
            .setSocketTimeout(120000)
            .setConnectionRequestTimeout(60000)
            .build();

    /**
     * Reads the whole entity into memory, so callers must call this before their finally closes
     * the client. A response without an entity gives an empty array rather than null, and the
     * status code and every header are copied unchanged.
     */
    public Response makeResponse(CloseableHttpResponse r) throws IOException {
        Response newResponse = new Response();
        HttpEntity ent = r.getEntity();
        newResponse.setContent(ent == null ? new byte[0] : IOUtils.toByteArray(ent.getContent()));
        newResponse.setStatus(r.getStatusLine().getStatusCode());
        newResponse.setHeaders(r.getAllHeaders());
        return newResponse;
    }


    /**
     * A null or empty token adds no header. The prefix check ignores case, so "Bearer abc" and
     * "bearer abc" are sent as given, while "abc" becomes "Bearer abc".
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
     * Returns dstFile once the handler has written it; a non-200 status or an empty body reaches
     * the caller as an IllegalStateException wrapping the handler's IOException.
     */
    public File download(URL url, File dstFile, String token) {
        // LaxRedirectStrategy also follows redirects for POST, which the default strategy does not
        // do.
        CloseableHttpClient httpclient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpGet request = new HttpGet(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            return httpclient.execute(request, new FileDownloadResponseHandler(dstFile));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }
    }

    public Response upload(URL url, Map<String, byte[]> files, String token) {
        CloseableHttpClient httpclient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();


        // STRICT mode writes standards-conformant multipart headers.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        // Each map entry becomes one binary part named by its key, with content type
        // application/octet-stream and the file name "file" for every part.
        files.forEach((s, bytes) -> {
            builder.addBinaryBody(s, bytes, ContentType.DEFAULT_BINARY, "file");
        });


        try {
            HttpPost request = new HttpPost(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            HttpEntity entity = builder.build();

            request.setEntity(entity);

            // makeResponse consumes the body here, before the finally block closes the client.
            return makeResponse(httpclient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }


    }

    public Response putJson(URL url, String json, String token) {
        CloseableHttpClient httpclient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpPut request = new HttpPut(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            // Sends the JSON with Content-Type application/json, which names UTF-8 as its charset.
            StringEntity requestEntity = new StringEntity(
                    json,
                    ContentType.APPLICATION_JSON);

            request.setEntity(requestEntity);

            return  makeResponse(httpclient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }
    }


    public Response get(URL url, String token) {
        CloseableHttpClient httpclient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpGet request = new HttpGet(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            return makeResponse(httpclient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }
    }

    public Response delete(URL url, String token) {
        CloseableHttpClient httpclient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpDelete request = new HttpDelete(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            return makeResponse(httpclient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }
    }

    public Response postJson(URL url, String json, String token) {
        CloseableHttpClient httpclient = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()).build();

        try {
            HttpPost request = new HttpPost(url.toURI());
            request.setConfig(config);
            addToken(request, token);

            StringEntity requestEntity = new StringEntity(
                    json,
                    ContentType.APPLICATION_JSON);

            request.setEntity(requestEntity);
            // As in the other methods, the body is read into the Response before the client is
            // closed.
            return makeResponse(httpclient.execute(request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }
    }

    /**
     * Used by download; it runs inside execute, so the body stream is read while the connection is
     * still open and is released when the handler returns.
     */
    static class FileDownloadResponseHandler implements ResponseHandler<File> {

        private final File target;

        public FileDownloadResponseHandler(File target) {
            this.target = target;
        }

        @Override
        public File handleResponse(
                HttpResponse response) throws ClientProtocolException, IOException {
            // Only exactly 200 passes, so 204 or any other 2xx also fails, and the message is "Not
            // found" whatever the code.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Not found");
            }

            InputStream source = response.getEntity().getContent();

            // Creates missing parent directories, replaces an existing file and closes the source
            // stream when done.
            FileUtils.copyInputStreamToFile(source, target);

            // The check runs after writing, so a rejected empty download still leaves a
            // zero-length file at target.
            if (target.length() == 0) {
                throw new IOException("Received file has no lenght");
            }
            return this.target;
        }

    }
}
