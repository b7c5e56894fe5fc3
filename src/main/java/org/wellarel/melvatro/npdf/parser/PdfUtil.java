package org.wellarel.melvatro.npdf.parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Helpers of the document writer. */
public class PdfUtil {

    public static void warn(String message) {
        Log.warn(message);
    }

    /** Upper-case hex digits of the bytes ("" for null). */
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 15, 16)))
                        .append(Character.toUpperCase(Character.forDigit(bytes[i] & 15, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * The current time as a PDF date, "D:YYYYMMDDHHmmSS" followed by the offset from UTC
     * ("+01'00'"), or by "Z" in UTC when utc is set.
     */
    public static String formatDate(boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        TimeZone zone = utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        f.setTimeZone(zone);
        Date now = new Date();
        String s = "D:" + f.format(now);
        if (utc) {
            return s + "Z";
        }
        int minutes = zone.getOffset(now.getTime()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return s + sign + two(minutes / 60) + "'" + two(minutes % 60) + "'";
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
