package org.wellarel.cache;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Loads https: URLs. A failed TLS handshake is reported as "older ssl version", on which
 * ResourceCache retries with LegacySslResourceProvider.
 */
public class HttpsResourceProvider extends HttpResourceProvider {

    public byte[] getResourceAsBytes(String url, boolean logging) throws IOException {
        try {
            return super.getResourceAsBytes(url, logging);
        } catch (SSLHandshakeException e) {
            throw new IOException("older ssl version", e);
        }
    }
}
