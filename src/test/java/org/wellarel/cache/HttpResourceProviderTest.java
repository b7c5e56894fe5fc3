/*
 * Runs a local HTTP server with two handlers and points an HttpResourceProvider at it. /echo
 * answers with the Cookie and Authorization headers it received, gzip-compressed and labelled
 * ISO-8859-1. /missing answers 404 with a short page. The server is created before each test and
 * stopped after it, so every test gets a freshly bound port.
 */
package org.wellarel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP provider sends the cookies and basic authentication it is given, unpacks gzip and
 * reports the charset; an error status fails the load unless enable404 lets its page through.
 */
public class HttpResourceProviderTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A header the provider did not send shows up as "null" in the body.
                String body = ex.getRequestHeaders().getFirst("Cookie") + "|"
                    + ex.getRequestHeaders().getFirst("Authorization");
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write(body.getBytes("UTF-8"));
                gz.close();
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                // The declared length is that of the compressed bytes, since those are what is
                // written.
                ex.sendResponseHeaders(200, zipped.size());
                OutputStream out = ex.getResponseBody();
                out.write(zipped.toByteArray());
                out.close();
            }
        });
        server.createContext("/missing", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] page = "not here".getBytes("UTF-8");
                ex.sendResponseHeaders(404, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges, freeing the port
        // between tests.
        server.stop(0);
    }

    @Test
    public void sendsCookiesAndCredentials() throws IOException {
        CookieManager cookies = new CookieManager();
        // The cookies are expected in the header in the order they were added, joined by "; ".
        cookies.addCookie("a", "1");
        cookies.addCookie("b", "2");
        HttpResourceProvider p = new HttpResourceProvider();
        p.setCookies(cookies);
        // Expected on the wire as a Basic Authorization header carrying these credentials
        // Base64-encoded, which is the value checked below.
        p.setBasicAuthentication("user:pw");
        // The echoed body is ASCII, so reading it as UTF-8 gives the same text as the declared
        // ISO-8859-1.
        String body = new String(p.getResourceAsBytes(base + "/echo", false), "UTF-8");
        assertEquals("a=1; b=2|Basic dXNlcjpwdw==", body);
        assertTrue(p.isGzipped());
        assertEquals("ISO-8859-1", p.getEncoding());
    }

    @Test
    public void httpErrorPagesLoadOnlyWhenEnabled() throws IOException {
        HttpResourceProvider p = new HttpResourceProvider();
        try {
            p.getResourceAsBytes(base + "/missing", false);
            // Without enable404, a 404 status must end in an IOException.
            fail("404 accepted");
        } catch (IOException expected) {
        }
        // After enable404, the body of the error page is returned as the resource.
        p.enable404();
        assertEquals("not here", new String(p.getResourceAsBytes(base + "/missing", false), "UTF-8"));
    }
}
