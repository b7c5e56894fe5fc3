package org.wellarel.melvatro.npdf;

/** String helpers of the PDF document writer. */
public class StringUtil {

    /** Replaces every occurrence of from in s by to (literally, no patterns). */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int i = s.indexOf(from); i >= 0; i = s.indexOf(from, start)) {
            sb.append(s, start, i).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }
}
