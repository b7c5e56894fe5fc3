package org.wellarel.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads "java:" URLs (java:/resources/icons/arrow-up.gif) from the class path: through the
 * context class loader first, then the loader of the given class, then this class's loader.
 */
public class JavaResourceProvider extends ResourceProvider {

    public byte[] getResourceAsBytes(String url, boolean logging) throws IOException {
        encoding = null;
        gzipped = false;
        if (logging) {
            System.out.println("loading " + url);
        }
        InputStream in = getResourceAsStream(url, JavaResourceProvider.class);
        if (in == null) {
            throw new FileNotFoundException(url);
        }
        return readAll(in);
    }

    /**
     * @param url "java:/a/b.txt", "/a/b.txt" or "a/b.txt"
     * @return the class loader resource name, "a/b.txt"
     */
    public static String toResourcePath(String url) {
        String path = url;
        if (path.regionMatches(true, 0, "java:", 0, 5)) {
            path = path.substring(5);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * @return the resource's stream, or null when no loader has it
     */
    public static InputStream getResourceAsStream(String path, Class owner) {
        String name = toResourcePath(path);
        InputStream in = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            in = cl.getResourceAsStream(name);
        }
        if (in == null && owner != null && owner.getClassLoader() != null) {
            in = owner.getClassLoader().getResourceAsStream(name);
        }
        if (in == null && JavaResourceProvider.class.getClassLoader() != null) {
            in = JavaResourceProvider.class.getClassLoader().getResourceAsStream(name);
        }
        return in;
    }
}
