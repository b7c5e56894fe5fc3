/*
 * Turns a data: URL into its bytes. The part before the first comma sets the base64 flag and the
 * charset, and the part after it is percent-decoded, then base64-decoded when flagged. The charset
 * found is kept in encoding, and gzipped is always false here.
 */
package org.wellarel.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * Decodes "data:" URLs (RFC 2397): data:[media type][;charset=x][;base64],data
 */
public class DataUriResourceProvider extends ResourceProvider {

    public byte[] getResourceAsBytes(String url, boolean logging) throws IOException {
        // Resets the per-load state first, so a load without a charset never reports the previous
        // load's charset.
        encoding = null;
        gzipped = false;
        if (!url.regionMatches(true, 0, "data:", 0, 5)) {
            throw new IOException("not a data URL");
        }
        int comma = url.indexOf(',');
        if (comma < 0) {
            throw new IOException("data URL without ','");
        }
        String header = url.substring(5, comma);
        boolean base64 = false;
        String[] params = header.split(";");
        for (int i = 0; i < params.length; i++) {
            String p = params[i].trim();
            if ("base64".equalsIgnoreCase(p)) {
                base64 = true;
            } else if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                encoding = p.substring(8);
            }
        }
        // Percent-decoding runs before base64, so "%2B" in the data reaches the decoder as '+'.
        byte[] data = percentDecode(url.substring(comma + 1));
        if (base64) {
            try {
                // the MIME decoder skips line breaks and blanks that pages put in long data URLs
                return Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                throw new IOException("invalid base64 data: " + e.getMessage());
            }
        }
        return data;
    }

    /**
     * %XX escapes become bytes; other characters are written as UTF-8.
     */
    private static byte[] percentDecode(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Needs two hex digits after the '%', so "%41" gives byte 0x41, while "%4" or "%zz"
            // keeps the '%' as a literal byte.
            if (c == '%' && i + 2 < s.length()
                && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c < 0x80) {
                out.write(c);
            } else {
                // Reads the whole code point, so a surrogate pair becomes one 4-byte UTF-8
                // sequence, and the loop then skips its second char.
                int cp = s.codePointAt(i);
                out.write(new String(Character.toChars(cp)).getBytes("UTF-8"));
                i += Character.charCount(cp) - 1;
            }
        }
        return out.toByteArray();
    }
}
