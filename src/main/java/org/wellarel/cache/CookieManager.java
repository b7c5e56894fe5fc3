package org.wellarel.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cookies sent with the HTTP requests of one conversion to the converted page's host
 * (MELVATRO.addCookie, Pd4Cmd -cookie).
 */
public class CookieManager {
    private Map cookies = new LinkedHashMap();

    public synchronized void addCookie(String name, String value) {
        if (name == null) {
            return;
        }
        cookies.put(name, value == null ? "" : value);
    }

    public synchronized String getCookie(String name) {
        return (String) cookies.get(name);
    }

    public synchronized boolean isEmpty() {
        return cookies.isEmpty();
    }

    /**
     * @return the value of a "Cookie" request header ("a=1; b=2"), or null without cookies
     */
    public synchronized String getCookieHeader() {
        if (cookies.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = cookies.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
