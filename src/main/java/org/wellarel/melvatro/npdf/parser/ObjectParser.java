/*
 * Turns a token stream into PDF values by recursive descent in next(): arrays and dictionaries
 * call next() for each element, and an integer pair followed by R becomes a reference. A
 * dictionary directly followed by the stream keyword becomes a stream. Its bytes are cut straight
 * from the tokenizer's ByteStream and run through the filter chain. The two buffered tokens mean
 * the tokenizer has always read two tokens past what next() has returned, so readStream, which
 * moves the byte position itself, must refill both afterwards. A cipher given to nextDecrypted
 * applies only during that one call, including every nested string and stream read by recursion.
 */
package org.wellarel.melvatro.npdf.parser;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.wellarel.melvatro.npdf.Page;
import org.wellarel.melvatro.npdf.parser.obj.PdfArray;
import org.wellarel.melvatro.npdf.parser.obj.PdfDict;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfKeyword;
import org.wellarel.melvatro.npdf.parser.obj.PdfName;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfReference;
import org.wellarel.melvatro.npdf.parser.obj.PdfStream;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;
import org.wellarel.melvatro.npdf.parser.stream.ByteStream;

/**
 * Builds PDF objects from the tokens of a Tokenizer: arrays, dictionaries (a /Type /Page one as
 * a Page), "n g R" references and, when streams are allowed, streams with their data decoded
 * (FlateDecode with PNG/TIFF predictors, ASCIIHexDecode, ASCII85Decode). It keeps the next two
 * tokens ({@code bufferedToken}, {@code lookaheadToken}) to see references coming; the xref
 * reader saves and restores them with the stream position.
 */
public class ObjectParser {

    /**
     * Shared with readStream, which reads raw bytes from tokenizer.stream without going through
     * tokens.
     */
    public Tokenizer tokenizer;
    public PdfObject bufferedToken;
    public PdfObject lookaheadToken;
    /** Parsing the objects of an object stream: running out of data there is an error. */
    public boolean objectStreamMode;
    /**
     * When false, a dictionary is returned on its own and a following stream keyword reaches the
     * caller as a plain keyword token.
     */
    private boolean allowStreams;
    /**
     * May be null; readStream and decode then use Length, Filter and DecodeParms as found, without
     * resolving references.
     */
    private XrefTable xref;
    /**
     * Non-null only while nextDecrypted runs.
     */
    private Encryption.Cipher cipher;

    public ObjectParser(Tokenizer tokenizer, boolean allowStreams, XrefTable xref) throws PdfParseException {
        this.tokenizer = tokenizer;
        this.allowStreams = allowStreams;
        this.xref = xref;
        // Both tokens are read up front so the reference test in next() can see two tokens ahead
        // from the first call.
        refill();
    }

    /**
     * Drops both buffered tokens and reads fresh ones from the current byte position; used after
     * readStream has moved that position past the stream data.
     */
    private void refill() throws PdfParseException {
        bufferedToken = tokenizer.nextToken();
        lookaheadToken = tokenizer.nextToken();
    }

    /**
     * Returns the buffered token and pulls one more from the tokenizer, keeping the two-token
     * window full.
     */
    private PdfObject shift() throws PdfParseException {
        PdfObject t = bufferedToken;
        bufferedToken = lookaheadToken;
        lookaheadToken = tokenizer.nextToken();
        return t;
    }

    /** The next object with its strings and stream data decrypted by the cipher. */
    public PdfObject nextDecrypted(Encryption.Cipher cipher) throws PdfParseException {
        // The finally block clears the cipher even when parsing throws, so a later plain next()
        // never decrypts.
        this.cipher = cipher;
        try {
            return next();
        } finally {
            this.cipher = null;
        }
    }

    public PdfObject next() throws PdfParseException {
        PdfObject t = shift();
        // Outside object-stream mode EOF is handed back as a value so callers can stop reading.
        if (t == PdfKeyword.EOF) {
            if (objectStreamMode) {
                throw new PdfParseException("unexpected end of object stream");
            }
            return t;
        }
        if (t == PdfKeyword.get("[")) {
            PdfArray array = new PdfArray(xref);
            // Each element is parsed by a recursive next(), so nested arrays, dictionaries and
            // references work; the closing "]" is consumed by the shift after the loop.
            while (bufferedToken != PdfKeyword.get("]")) {
                if (bufferedToken == PdfKeyword.EOF) {
                    throw new PdfParseException("end of data inside an array");
                }
                array.add(next());
            }
            shift();
            return array;
        }
        if (t == PdfKeyword.get("<<")) {
            return readDictionary();
        }
        // For "12 0 R", t is 12, the buffered token is 0 and the lookahead is R, so generation 0
        // is taken and two shifts drop "0" and "R". In "[1 2 3]" the lookahead is 3, not R, so 1
        // is returned as a plain integer.
        if (t.getType() == PdfObject.INTEGER && bufferedToken.getType() == PdfObject.INTEGER
                && lookaheadToken == PdfKeyword.get("R")) {
            int generation = ((PdfInteger) bufferedToken).value;
            shift();
            shift();
            return new PdfReference(xref.getReference(((PdfInteger) t).value, generation), xref);
        }
        // Literal and hex strings both arrive here as PdfString, so both are decrypted.
        if (t instanceof PdfString && cipher != null) {
            return new PdfString(cipher.decrypt(((PdfString) t).getBytes()));
        }
        return t;
    }

    private PdfObject readDictionary() throws PdfParseException {
        LinkedHashMap items = new LinkedHashMap();
        while (bufferedToken != PdfKeyword.get(">>")) {
            if (bufferedToken == PdfKeyword.EOF) {
                throw new PdfParseException("end of data inside a dictionary");
            }
            // The loop runs with the two-token window, so on exit bufferedToken is ">>" and
            // lookaheadToken is the token after it.
            PdfObject key = shift();
            if (!(key instanceof PdfName)) {
                // a stray token where a key belongs is skipped
                continue;
            }
            // A final key with no value is dropped. At end of data the partial dictionary is
            // returned rather than an error, since the shift below consumes the EOF.
            if (bufferedToken == PdfKeyword.get(">>") || bufferedToken == PdfKeyword.EOF) {
                break;
            }
            // A repeated key replaces the earlier value but keeps the first key's position in the
            // LinkedHashMap.
            items.put(((PdfName) key).getName(), next());
        }
        // Entries are collected first so the class, Page or PdfDict, can be chosen from /Type
        // before the object exists.
        Object type = items.get("Type");
        PdfDictionary dict = new PdfName("Page").equals(type) ? new Page(xref) : new PdfDict(xref);
        dict.items.putAll(items);
        // When the token after ">>" is "stream", the tokenizer already stands just past that
        // keyword; the unshifted ">>" is discarded by readStream's refill.
        if (allowStreams && lookaheadToken == PdfKeyword.get("stream")) {
            return readStream(dict);
        }
        shift();
        return dict;
    }

    /** The tokenizer stands just after the keyword "stream". */
    private PdfObject readStream(PdfDictionary dict) throws PdfParseException {
        ByteStream s = tokenizer.stream;
        // Skips the one end-of-line after the stream keyword, whether CR LF, LF or a lone CR.
        if (s.peekByte() == '\r') {
            s.position++;
        }
        if (s.peekByte() == '\n') {
            s.position++;
        }
        int start = s.position;
        int length = -1;
        PdfObject len = dict.get("Length");
        // A Length that cannot be resolved is treated as missing, which leads to the scan for
        // endstream.
        try {
            if (len instanceof PdfReference && xref != null) {
                len = xref.resolve(len);
            }
        } catch (PdfParseException e) {
            len = null;
        }
        // Length is used only if "endstream", after whitespace, sits at start+Length. With Length
        // 120 but 98 data bytes followed by "\r\nendstream", that test fails. The scan then finds
        // endstream at start+100, trims the CR LF, and gives length 98.
        if (len instanceof PdfInteger && ((PdfInteger) len).value >= 0 && endstreamAt(s, start + ((PdfInteger) len).value)) {
            length = ((PdfInteger) len).value;
        } else {
            length = findEndstream(s, start) - start;
            if (length < 0) {
                throw new PdfParseException("stream without endstream at offset " + start);
            }
        }
        byte[] raw = new byte[length];
        // Offsets are absolute indices into the shared data array, the same ones s.position and
        // s.end use.
        System.arraycopy(s.getData(), start, raw, 0, length);
        s.position = start + length;
        // Tokens are reread from just after the data, and endstream is consumed when present, so
        // the next token is what follows it, such as endobj.
        refill();
        if (bufferedToken == PdfKeyword.get("endstream")) {
            shift();
        }
        // Decryption comes before decoding because the filters were applied to the plaintext.
        if (cipher != null && !isXrefStream(dict)) {
            raw = cipher.decrypt(raw);
        }
        byte[] decoded = decode(dict, raw);
        // When the first filter is unsupported, decode gives null and the stream's data is the raw
        // bytes.
        return new PdfStream(dict, raw, decoded != null ? new ByteStream(decoded) : new ByteStream(raw), xref);
    }

    /** XRef streams are never encrypted. */
    private static boolean isXrefStream(PdfDictionary dict) {
        return new PdfName("XRef").equals(dict.get("Type"));
    }

    /**
     * Skips whitespace from pos and then checks for the keyword; a pos at or past s.end gives
     * false.
     */
    private static boolean endstreamAt(ByteStream s, int pos) {
        byte[] data = s.getData();
        while (pos < s.end && CharUtil.isWhitespace(data[pos] & 0xff)) {
            pos++;
        }
        return matches(data, pos, s.end, "endstream");
    }

    /**
     * Returns where the data ends before the first "endstream" at or after from, with one LF and
     * then one CR stripped before it; returns -1 if there is none.
     */
    private static int findEndstream(ByteStream s, int from) {
        byte[] data = s.getData();
        for (int i = from; i < s.end; i++) {
            if (matches(data, i, s.end, "endstream")) {
                int stop = i;
                if (stop > from && data[stop - 1] == '\n') {
                    stop--;
                }
                if (stop > from && data[stop - 1] == '\r') {
                    stop--;
                }
                return stop;
            }
        }
        return -1;
    }

    /**
     * Compares bytes with the characters of an ASCII word; false when the word would run past end.
     */
    private static boolean matches(byte[] data, int pos, int end, String word) {
        if (pos + word.length() > end) {
            return false;
        }
        for (int k = 0; k < word.length(); k++) {
            if (data[pos + k] != word.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /** The data with the stream's filters undone; null when a filter is not supported. */
    private byte[] decode(PdfDictionary dict, byte[] raw) throws PdfParseException {
        // Both entries are resolved first, so an indirect Filter or DecodeParms works.
        PdfObject filter = xref != null ? xref.resolve(dict.get("Filter")) : dict.get("Filter");
        PdfObject parms = xref != null ? xref.resolve(dict.get("DecodeParms")) : dict.get("DecodeParms");
        if (filter == null) {
            return raw;
        }
        PdfArray filters;
        PdfArray parmList = null;
        if (filter instanceof PdfArray) {
            filters = (PdfArray) filter;
            if (parms instanceof PdfArray) {
                parmList = (PdfArray) parms;
            }
        } else {
            // A single filter and its parameters are wrapped in one-element arrays so one loop
            // handles both shapes. With a filter array, non-array parameters are ignored.
            filters = new PdfArray(xref);
            filters.add(filter);
            if (parms != null) {
                parmList = new PdfArray(xref);
                parmList.add(parms);
            }
        }
        byte[] data = raw;
        for (int i = 0; i < filters.size(); i++) {
            // A filter entry that is not a name becomes "", which counts as unsupported.
            String name = filters.get(i) instanceof PdfName ? ((PdfName) filters.get(i)).getName() : "";
            PdfObject p = parmList != null && i < parmList.size() ? parmList.get(i) : null;
            if (p != null && xref != null) {
                p = xref.resolve(p);
            }
            if ("FlateDecode".equals(name) || "Fl".equals(name)) {
                data = unpredict(inflate(data), p instanceof PdfDictionary ? (PdfDictionary) p : null);
            } else if ("ASCIIHexDecode".equals(name) || "AHx".equals(name)) {
                data = asciiHex(data);
            } else if ("ASCII85Decode".equals(name) || "A85".equals(name)) {
                data = ascii85(data);
            } else {
                // For [/ASCII85Decode /DCTDecode], the bytes after ASCII85 decoding are returned,
                // still DCT-compressed; an unsupported first filter gives null.
                return i == 0 ? null : data;
            }
        }
        return data;
    }

    public static byte[] inflate(byte[] data) throws PdfParseException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // Three times the input plus 16 is only an initial capacity; the buffer grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 16);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Truncated input ends the loop with whatever has been inflated so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // Corrupt data is an error only if nothing came out; otherwise the partial output is
            // kept.
            if (out.size() == 0) {
                throw new PdfParseException("bad FlateDecode data: " + e.getMessage());
            }
        } finally {
            // end() releases the Inflater's native memory on every path.
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Undoes a PNG (10..15) or TIFF (2) predictor. */
    private static byte[] unpredict(byte[] data, PdfDictionary parms) {
        int predictor = intParam(parms, "Predictor", 1);
        if (predictor < 2) {
            return data;
        }
        int colors = intParam(parms, "Colors", 1);
        int bits = intParam(parms, "BitsPerComponent", 8);
        int columns = intParam(parms, "Columns", 1);
        // For Colors 3, BitsPerComponent 8 and Columns 10, bpp is 3 and rowLength is 30; a PNG row
        // then takes 31 bytes, the first being its filter type.
        int bpp = Math.max(1, (colors * bits + 7) / 8);
        int rowLength = (columns * colors * bits + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        // TIFF prediction is undone only for 8-bit components; other depths are copied unchanged,
        // and a trailing partial row is dropped.
        if (predictor == 2) {
            for (int row = 0; row + rowLength <= data.length; row += rowLength) {
                byte[] line = new byte[rowLength];
                System.arraycopy(data, row, line, 0, rowLength);
                if (bits == 8) {
                    for (int i = bpp; i < rowLength; i++) {
                        line[i] = (byte) (line[i] + line[i - bpp]);
                    }
                }
                out.write(line, 0, rowLength);
            }
            return out.toByteArray();
        }
        // Any predictor above 2 takes this PNG path. Each row's own type byte picks the filter,
        // and prior starts as zeros, so the first row's Up values are 0.
        byte[] prior = new byte[rowLength];
        for (int row = 0; row < data.length; row += rowLength + 1) {
            int type = data[row] & 0xff;
            byte[] line = new byte[rowLength];
            // A short last row is decoded with zeros in its missing bytes, but only its n real
            // bytes are written.
            int n = Math.min(rowLength, data.length - row - 1);
            if (n <= 0) {
                break;
            }
            System.arraycopy(data, row + 1, line, 0, n);
            for (int i = 0; i < rowLength; i++) {
                int left = i >= bpp ? line[i - bpp] & 0xff : 0;
                int up = prior[i] & 0xff;
                int upLeft = i >= bpp ? prior[i - bpp] & 0xff : 0;
                int x = line[i] & 0xff;
                // Type 0 and unknown types leave the row as is; type 3 uses the floored average;
                // type 4 is Paeth, preferring left, then up, on ties.
                switch (type) {
                    case 1: x += left; break;
                    case 2: x += up; break;
                    case 3: x += (left + up) / 2; break;
                    case 4: {
                        int p = left + up - upLeft;
                        int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
                        x += pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
                        break;
                    }
                    default: break;
                }
                // Sums wrap to one byte, and the decoded row becomes prior for the next row.
                line[i] = (byte) x;
            }
            out.write(line, 0, n);
            prior = line;
        }
        return out.toByteArray();
    }

    private static int intParam(PdfDictionary parms, String key, int def) {
        if (parms == null) {
            return def;
        }
        PdfObject v = parms.get(key);
        // Values that are not integers, including unresolved references, give the default.
        return v instanceof PdfInteger ? ((PdfInteger) v).value : def;
    }

    /**
     * Also decodes hex strings for the Tokenizer. Reading stops at '>' and non-hex bytes such as
     * spaces are skipped. "48 6>" gives 0x48 and then 0x60, because an odd final digit is padded
     * with 0.
     */
    static byte[] asciiHex(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 1);
        int high = -1;
        for (int i = 0; i < data.length && data[i] != '>'; i++) {
            int d = Character.digit(data[i], 16);
            if (d < 0) {
                continue;
            }
            if (high < 0) {
                high = d;
            } else {
                out.write(high * 16 + d);
                high = -1;
            }
        }
        if (high >= 0) {
            out.write(high * 16);
        }
        return out.toByteArray();
    }

    /**
     * '~' ends the data, and 'z' means four zero bytes only at the start of a group. Other bytes
     * outside '!'..'u' are skipped. Each five characters, valued 0 to 84, form a base-85 number
     * written as four big-endian bytes; a long holds it because 85^5 exceeds int.
     */
    private static byte[] ascii85(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        long tuple = 0;
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xff;
            if (c == '~') {
                break;
            }
            if (CharUtil.isWhitespace(c)) {
                continue;
            }
            if (c == 'z' && count == 0) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                continue;
            }
            if (c < '!' || c > 'u') {
                continue;
            }
            tuple = tuple * 85 + (c - '!');
            if (++count == 5) {
                for (int k = 3; k >= 0; k--) {
                    out.write((int) (tuple >> (8 * k)) & 0xff);
                }
                tuple = 0;
                count = 0;
            }
        }
        // A final group of 2 to 4 characters is padded with value 84 and yields count-1 bytes; for
        // example, 3 characters give 2 bytes. A single leftover character is dropped.
        if (count > 1) {
            for (int k = count; k < 5; k++) {
                tuple = tuple * 85 + 84;
            }
            for (int k = 3; k > 4 - count; k--) {
                out.write((int) (tuple >> (8 * k)) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
