/*
 * Opens https: connections with every protocol version the JDK supports enabled on their sockets,
 * so servers that accept only older TLS versions can still be read. openConnection wraps a fresh
 * TLS socket factory in AllProtocolsFactory. Headers, redirects and gzip handling are inherited
 * from HttpResourceProvider.
 */
package org.wellarel.cache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Loads https: URLs from servers that only speak older TLS versions: every protocol version the
 * JDK supports is enabled on the connection's sockets.
 */
public class LegacySslResourceProvider extends HttpResourceProvider {

    protected URLConnection openConnection(URL u) throws IOException {
        URLConnection conn = super.openConnection(u);
        // Only HTTPS connections get the factory, and http: and file: connections are returned as
        // the parent opened them.
        if (conn instanceof HttpsURLConnection) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                // Null arguments take the JDK's default key managers, trust managers and random
                // source, so only the protocol list differs from a default connection.
                ctx.init(null, null, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(new AllProtocolsFactory(ctx.getSocketFactory()));
            } catch (GeneralSecurityException e) {
                // Setup failures surface as IOException, the checked type this method declares.
                throw new IOException(e.toString());
            }
        }
        return conn;
    }

    private static class AllProtocolsFactory extends SSLSocketFactory {
        private final SSLSocketFactory base;

        AllProtocolsFactory(SSLSocketFactory base) {
            this.base = base;
        }

        /**
         * Each createSocket variant passes its socket through here, so every socket the connection
         * makes has the full protocol list enabled, while a non-SSL socket is returned untouched.
         */
        private Socket enable(Socket s) {
            if (s instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) s;
                ssl.setEnabledProtocols(ssl.getSupportedProtocols());
            }
            return s;
        }

        public String[] getDefaultCipherSuites() {
            return base.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enable(base.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException {
            return enable(base.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enable(base.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(base.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enable(base.createSocket(address, port, localAddress, localPort));
        }
    }
}
