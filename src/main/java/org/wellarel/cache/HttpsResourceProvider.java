package org.wellarel.cache;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLHandshakeException;

/**
 * Loads https: URLs. A failed TLS handshake is reported as "older ssl version", on which
 * ResourceCache retries with LegacySslResourceProvider.
 */
public class HttpsResourceProvider extends HttpResourceProvider {

    protected byte[] readHttp(HttpURLConnection conn, String url) throws IOException {
        try {
            return super.readHttp(conn, url);
        } catch (SSLHandshakeException e) {
            throw new IOException("older ssl version", e);
        }
    }
}
