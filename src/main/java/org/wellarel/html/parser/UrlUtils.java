package org.wellarel.html.parser;

/**
 * URL helpers of the resource loader.
 */
public class UrlUtils {

    /**
     * Removes "." and "name/.." segments from the path of a URL and encodes blanks in http(s)
     * URLs: "http://h/a/./b/../c d.png" gives "http://h/a/c%20d.png". Query and fragment stay as
     * they are; ".." segments that would climb above the root stay too. Paths without a scheme
     * are returned as they are.
     */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        if (url.regionMatches(true, 0, "data:", 0, 5) || url.regionMatches(true, 0, "java:", 0, 5)) {
            return url;
        }
        int schemeEnd = url.indexOf(':');
        for (int i = 0; i < schemeEnd; i++) {
            char c = url.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                schemeEnd = -1;
                break;
            }
        }
        if (schemeEnd < 2) {
            // a plain path (a single letter before ':' is a drive letter): the caller makes it a file: URL
            return url;
        }
        String scheme = url.substring(0, schemeEnd + 1);
        String rest = url.substring(scheme.length());
        String authority = "";
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            if (slash < 0) {
                return url;
            }
            authority = rest.substring(0, slash);
            rest = rest.substring(slash);
        }
        int end = rest.length();
        int q = rest.indexOf('?');
        int h = rest.indexOf('#');
        if (q >= 0) {
            end = q;
        }
        if (h >= 0 && h < end) {
            end = h;
        }
        String path = rest.substring(0, end);
        String tail = rest.substring(end);
        path = removeDotSegments(path);
        if (scheme.equalsIgnoreCase("http:") || scheme.equalsIgnoreCase("https:")) {
            path = path.replace(" ", "%20");
        }
        return scheme + authority + path + tail;
    }

    private static String removeDotSegments(String path) {
        if (path.indexOf("./") < 0 && !path.endsWith("/.") && !path.endsWith("/..")) {
            return path;
        }
        boolean absolute = path.startsWith("/");
        boolean trailing = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..");
        String[] parts = path.split("/");
        java.util.ArrayList out = new java.util.ArrayList();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0 || p.equals(".")) {
                continue;
            }
            if (p.equals("..")) {
                if (!out.isEmpty() && !"..".equals(out.get(out.size() - 1))) {
                    out.remove(out.size() - 1);
                    continue;
                }
                if (absolute) {
                    // cannot climb above the root: keep the segment, so callers can refuse it
                    out.add(p);
                    continue;
                }
            }
            out.add(p);
        }
        StringBuffer sb = new StringBuffer();
        if (absolute) {
            sb.append('/');
        }
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(out.get(i));
        }
        if (trailing && out.size() > 0) {
            sb.append('/');
        }
        return sb.toString();
    }
}
