package org.wellarel.cache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the bytes of one resource. ResourceCache picks a provider by the URL scheme and
 * configures it through the setters before it calls getResourceAsBytes; classes named in
 * "melvatro.extra.resource.loaders" extend this class and are configured the same way.
 */
public abstract class ResourceProvider {
    protected CookieManager cookies;
    /** The converted page's URL: cookies and basic authentication go to its host alone. */
    protected URL documentBase;
    protected String proxyHost;
    protected int proxyPort = 80;
    /** "user:password", sent as an HTTP basic authorization header. */
    protected String basicAuthentication;
    protected String sessionId;
    protected ServletContext servletContext;
    protected HttpServletRequest httpRequest;
    protected HttpServletResponse httpResponse;
    /** When set, the page of an HTTP error status (404...) is loaded; else the status fails the load. */
    protected boolean acceptHttpErrors = false;
    /** Charset the last load announced (Content-Type), or null. */
    protected String encoding;
    /** True when the last load came gzip-compressed. */
    protected boolean gzipped;

    /**
     * Loads the resource.
     *
     * @param url absolute URL
     * @param logging prints what is loaded
     * @return the bytes, or null when the provider has nothing for this URL
     * @throws IOException when the resource cannot be read
     */
    public abstract byte[] getResourceAsBytes(String url, boolean logging) throws IOException;

    public void enable404() {
        this.acceptHttpErrors = true;
    }

    public void setCookies(CookieManager cookies) {
        this.cookies = cookies;
    }

    public void setDocumentBase(URL documentBase) {
        this.documentBase = documentBase;
    }

    /**
     * @return whether url is on the host of the converted page, or the page has no host (a file)
     */
    static boolean onPageHost(URL documentBase, String url) {
        try {
            return documentBase == null || documentBase.getHost().length() == 0
                || documentBase.getHost().equalsIgnoreCase(new URL(url).getHost());
        } catch (MalformedURLException e) {
            return true;
        }
    }

    /**
     * @param proxy "host:port", "http://host:port/" or "host" (port 80); null or empty for a direct connection
     */
    public void setProxy(String proxy) {
        if (proxy == null || proxy.trim().length() == 0) {
            this.proxyHost = null;
            return;
        }
        proxy = proxy.trim();
        int scheme = proxy.indexOf("://");
        if (scheme >= 0) {
            proxy = proxy.substring(scheme + 3);
        }
        if (proxy.endsWith("/")) {
            proxy = proxy.substring(0, proxy.length() - 1);
        }
        int pos = proxy.lastIndexOf(':');
        if (pos > 0) {
            this.proxyHost = proxy.substring(0, pos);
            try {
                this.proxyPort = Integer.parseInt(proxy.substring(pos + 1).trim());
            } catch (NumberFormatException e) {
                this.proxyHost = proxy;
                this.proxyPort = 80;
            }
        } else {
            this.proxyHost = proxy;
            this.proxyPort = 80;
        }
    }

    /**
     * @param credentials "user:password"
     */
    public void setBasicAuthentication(String credentials) {
        this.basicAuthentication = credentials;
    }

    public void setSessionID(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void setHttpRequest(HttpServletRequest request, HttpServletResponse response) {
        this.httpRequest = request;
        this.httpResponse = response;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isGzipped() {
        return gzipped;
    }

    protected static byte[] readAll(java.io.InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
