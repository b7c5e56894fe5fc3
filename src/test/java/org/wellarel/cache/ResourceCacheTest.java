/*
 * Loads resources through ResourceCache from file URLs, data URLs and a local HTTP server, and
 * checks which files a configured allowed location lets through. Most tests build the cache with
 * the cache(Properties) helper. The session test instead builds its own cache with the session id
 * "s1" and sets a document base before any request.
 */
package org.wellarel.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wellarel.html.doc.view.CachedImage;

public class ResourceCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the cookie manager and the properties are given; every other constructor argument is
     * null or false.
     */
    private static ResourceCache cache(Properties props) {
        return new ResourceCache(null, null, null, null, new CookieManager(), null, null, null, null, props, false, false);
    }

    @Test
    public void loadsFileUrlWithDotSegments() throws Exception {
        File dir = tmp.newFolder("site");
        byte[] data = "body { color: red }".getBytes("UTF-8");
        Files.write(new File(dir, "main.css").toPath(), data);
        // "css" does not exist: the file only loads when the dot segments are resolved
        String url = dir.toURI().toString() + "css/../main.css";
        assertArrayEquals(data, cache(null).getObject(url));
        // A file that does not exist gives null rather than an exception.
        assertNull(cache(null).getObject(dir.toURI().toString() + "missing.css"));
    }

    @Test
    public void decodesDataUrls() throws Exception {
        ResourceCache rc = cache(null);
        // The line break inside the Base64 text must be ignored for the bytes to give "Hello". In
        // the second URL, %20 is a space and %C3%A9 are the two UTF-8 bytes of é.
        assertEquals("Hello", new String(rc.getObject("data:text/plain;base64,SGVs\nbG8="), "UTF-8"));
        assertEquals("a b\u00e9", new String(rc.getObject("data:text/plain;charset=UTF-8,a%20b%C3%A9"), "UTF-8"));
    }

    @Test
    public void loadsImageFromDataUrl() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 7 by 5 RGB image written as PNG, so the size read back can only come from
        // decoding the data URL.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", out);
        CachedImage ci = cache(null).getImage("data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()), false);
        assertNotNull(ci);
        assertEquals(3, ci.getImageType());
        assertEquals(7, ci.width);
        assertEquals(5, ci.height);
    }

    @Test
    public void theSessionIdGoesOnlyToThePageHost() throws Exception {
        final java.util.List<String> asked = new java.util.ArrayList<String>();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "") + ex.getRequestURI().getPath());
            // Every answer is a single byte, since only the recorded request matters.
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('x');
            ex.close();
        });
        server.start();
        try {
            String port = ":" + server.getAddress().getPort();
            // The third argument is the session id "s1"; no properties are given.
            ResourceCache rc = new ResourceCache(null, null, "s1", null, new CookieManager(), null, null, null, null, null, false, false);
            rc.setDocumentBase(new java.net.URL("http://127.0.0.1" + port + "/page.html"));
            rc.getObject("http://127.0.0.1" + port + "/a.png");
            // Same server, but named localhost: a different host, so the expected path has no
            // session id.
            rc.getObject("http://localhost" + port + "/b.png");
            assertEquals("[127.0.0.1/a.png;jsessionid=s1, localhost/b.png]", asked.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesFilesOutsideTheAllowedLocation() throws Exception {
        File allowed = tmp.newFolder("allowed");
        File other = tmp.newFile("secret.txt");
        Files.write(other.toPath(), "x".getBytes("UTF-8"));
        Files.write(new File(allowed, "ok.txt").toPath(), "y".getBytes("UTF-8"));
        Properties p = new Properties();
        // Only files under this folder may be read.
        p.setProperty("melvatro.allowed.resource.location", allowed.getPath());
        ResourceCache rc = cache(p);
        assertNull(rc.getObject(other.toURI().toString()));
        // The dot segments lead out of the allowed folder to secret.txt, so this request is
        // refused too.
        assertNull(rc.getObject(allowed.toURI().toString() + "../secret.txt"));
        // A plain file: URL built from the path rather than from toURI() still loads when it lies
        // inside the folder.
        assertEquals("y", new String(rc.getObject("file:" + allowed.getPath() + "/ok.txt"), "UTF-8"));
    }
}
