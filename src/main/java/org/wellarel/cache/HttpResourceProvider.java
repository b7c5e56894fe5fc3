package org.wellarel.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Loads http:, file: and any other URL the JDK opens, with the cookies, proxy and basic
 * authentication set on it (the cookies and authentication only on the converted page's host). A
 * path without a scheme ("/img/a.png") is read from the servlet context when one is set.
 */
public class HttpResourceProvider extends ResourceProvider {

    public byte[] getResourceAsBytes(String url, boolean logging) throws IOException {
        encoding = null;
        gzipped = false;
        if (logging) {
            System.out.println("loading " + url);
        }
        if (url.startsWith("/") && servletContext != null) {
            InputStream in = servletContext.getResourceAsStream(url);
            if (in == null) {
                throw new FileNotFoundException(url);
            }
            return readAll(in);
        }
        URL u = new URL(url);
        // the JDK follows redirects only within one protocol: http -> https is followed here
        for (int redirects = 0;; redirects++) {
            URLConnection conn = openConnection(u);
            if (!(conn instanceof HttpURLConnection)) {
                return readAll(conn.getInputStream());
            }
            HttpURLConnection http = (HttpURLConnection) conn;
            setRequestHeaders(http);
            int status = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < 5) {
                URL next = new URL(u, location);
                if ("http".equalsIgnoreCase(u.getProtocol()) && "https".equalsIgnoreCase(next.getProtocol())) {
                    http.disconnect();
                    u = next;
                    continue;
                }
            }
            return readHttp(http, u.toString());
        }
    }

    protected URLConnection openConnection(URL u) throws IOException {
        if (proxyHost != null && !"file".equalsIgnoreCase(u.getProtocol())) {
            return u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }
        return u.openConnection();
    }

    protected void setRequestHeaders(HttpURLConnection conn) throws IOException {
        // cookies and credentials go to the converted page's host; a page without a host (a file)
        // sends them to all
        boolean pageHost = onPageHost(documentBase, conn.getURL().toString());
        if (cookies != null && pageHost) {
            String header = cookies.getCookieHeader();
            if (header != null) {
                conn.setRequestProperty("Cookie", header);
            }
        }
        if (pageHost && basicAuthentication != null && basicAuthentication.length() > 0) {
            conn.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(basicAuthentication.getBytes("UTF-8")));
        }
        conn.setRequestProperty("Accept-Encoding", "gzip");
    }

    protected byte[] readHttp(HttpURLConnection conn, String url) throws IOException {
        int status = conn.getResponseCode();
        InputStream in;
        if (status >= 400) {
            if (!acceptHttpErrors) {
                throw new FileNotFoundException("HTTP " + status + " " + url);
            }
            in = conn.getErrorStream();
            if (in == null) {
                throw new FileNotFoundException(url);
            }
        } else {
            in = conn.getInputStream();
        }
        encoding = charsetOf(conn.getContentType());
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            gzipped = true;
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    /**
     * @return the charset parameter of a content type ("text/html; charset=UTF-8" gives UTF-8)
     */
    static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int pos = contentType.toLowerCase().indexOf("charset=");
        if (pos < 0) {
            return null;
        }
        String cs = contentType.substring(pos + 8).trim();
        int end = cs.indexOf(';');
        if (end >= 0) {
            cs = cs.substring(0, end).trim();
        }
        if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\"")) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.length() == 0 ? null : cs;
    }
}
