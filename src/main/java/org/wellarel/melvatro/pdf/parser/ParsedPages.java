package org.wellarel.melvatro.pdf.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads an existing PDF document to be merged into the output (MELVATRO.merge()): every object
 * of the file, through PdfTokenManager, then the page tree and the outlines from the trailer's
 * /Root. Objects in compressed object streams are read too. Objects of the file are kept by
 * number; PD4OutputStream gives them new numbers and writes them with the converted pages.
 * Encrypted documents are refused.
 */
public class ParsedPages implements PdfConstants {

    // token kinds of PdfTokenManager
    static final int NULL = 12, TRUE = 13, FALSE = 14, INTEGER = 15, REAL = 16, LITERAL_STRING = 31,
            HEX_STRING = 34, NAME = 36, ARRAY_BEGIN = 39, ARRAY_END = 40, DICT_BEGIN = 41, DICT_END = 42,
            REF = 43, OBJ = 44, ENDOBJ = 45, STREAM = 47, STARTXREF = 53;

    private Reader reader;
    private Map objects = new HashMap();
    private PdfDictionary trailer = new PdfDictionary();
    private List pages = new ArrayList();
    private Vector outlines = new Vector();
    private HashMap referenceMap = new HashMap();

    public ParsedPages(InputStream in) throws IOException {
        this(new InputStreamReader(in, "ISO-8859-1"));
    }

    public ParsedPages(Reader in) {
        this.reader = in;
    }

    /** Reads the whole document; throws on a broken or encrypted file. */
    public void parse() throws IOException {
        try {
            scan(new PdfTokenManager(new PdfCharStream(reader)), true);
        } catch (PdfLexerError e) {
            throw new IOException(e.getMessage());
        }
        // objects packed in object streams
        Object[] numbers = objects.keySet().toArray();
        for (int i = 0; i < numbers.length; i++) {
            Object o = objects.get(numbers[i]);
            if (o instanceof PdfStream && "/ObjStm".equals(((PdfStream) o).dictionary.getEntry("/Type"))) {
                readObjectStream((PdfStream) o);
            }
        }
        if (trailer.getEntry("/Encrypt") != null) {
            throw new IOException("encrypted documents are not supported");
        }
        PdfDictionary root = (PdfDictionary) resolve(trailer.getEntry("/Root"));
        if (root == null) {
            throw new IOException("no document catalog (/Root) found");
        }
        Object tree = resolve(root.getEntry("/Pages"));
        if (!(tree instanceof PdfDictionary)) {
            throw new IOException("no page tree found");
        }
        // the catalog, the page tree and the outline root are replaced by the output's own
        root.suppressed = true;
        collectPages((PdfDictionary) tree, new HashMap());
        Object names = resolve(root.getEntry("/Names"));
        if (names instanceof PdfDictionary) {
            collectNames(resolve(((PdfDictionary) names).getEntry("/Dests")), new ArrayList());
        }
        Object outlineRoot = resolve(root.getEntry("/Outlines"));
        if (outlineRoot instanceof PdfDictionary) {
            ((PdfDictionary) outlineRoot).suppressed = true;
            for (Object item = resolve(((PdfDictionary) outlineRoot).getEntry("/First")); item instanceof PdfDictionary;
                    item = resolve(((PdfDictionary) item).getEntry("/Next"))) {
                if (outlines.contains(item)) {
                    break;
                }
                outlines.add(item);
            }
        }
    }

    /**
     * Reads "N G obj ... endobj" definitions (a later one replaces an earlier one, as incremental
     * updates do) and the trailer dictionaries, or in an object stream the objects in order.
     */
    private void scan(PdfTokenManager lexer, boolean file) throws IOException {
        ArrayList stack = new ArrayList();
        for (PdfToken t = lexer.getNextToken(); t.kind != EOF; t = lexer.getNextToken()) {
            switch (t.kind) {
                case OBJ: {
                    // "N G obj": the value follows the number and generation
                    Object number = stack.size() >= 2 ? stack.get(stack.size() - 2) : "0";
                    stack.clear();
                    stack.add(number);
                    stack.add(t.image);
                    break;
                }
                case ENDOBJ:
                    if (stack.size() >= 3) {
                        int number = Integer.parseInt((String) stack.get(0));
                        if (file || !objects.containsKey(Integer.valueOf(number))) {
                            objects.put(Integer.valueOf(number), toObject(stack.get(2)));
                        }
                    }
                    stack.clear();
                    break;
                case STREAM: {
                    PdfStream s = new PdfStream();
                    s.dictionary = (PdfDictionary) stack.remove(stack.size() - 1);
                    s.data = t.image.getBytes("ISO-8859-1");
                    Object length = s.dictionary.getEntry("/Length");
                    if (length instanceof String && Integer.parseInt((String) length) < s.data.length) {
                        byte[] cut = new byte[Integer.parseInt((String) length)];
                        System.arraycopy(s.data, 0, cut, 0, cut.length);
                        s.data = cut;
                    }
                    stack.add(s);
                    break;
                }
                case DICT_END: {
                    PdfDictionary d = new PdfDictionary();
                    int begin = lastIndexOf(stack, DICT_BEGIN_MARK);
                    for (int i = begin + 1; i + 1 < stack.size(); i += 2) {
                        d.entries.put(stack.get(i), stack.get(i + 1));
                    }
                    cut(stack, begin);
                    if (file && isTrailer(d)) {
                        trailer.entries.putAll(d.entries);
                    }
                    stack.add(d);
                    break;
                }
                case ARRAY_END: {
                    PdfArray a = new PdfArray();
                    int begin = lastIndexOf(stack, ARRAY_BEGIN_MARK);
                    a.items.addAll(stack.subList(begin + 1, stack.size()));
                    cut(stack, begin);
                    stack.add(a);
                    break;
                }
                case DICT_BEGIN:
                    stack.add(DICT_BEGIN_MARK);
                    break;
                case ARRAY_BEGIN:
                    stack.add(ARRAY_BEGIN_MARK);
                    break;
                case REF: {
                    PdfReference r = new PdfReference();
                    stack.remove(stack.size() - 1);
                    r.sourceNumber = Integer.parseInt((String) stack.remove(stack.size() - 1));
                    stack.add(r);
                    break;
                }
                case LITERAL_STRING:
                case HEX_STRING: {
                    PdfString s = new PdfString();
                    s.value = t.image.getBytes("ISO-8859-1");
                    stack.add(s);
                    break;
                }
                case NAME:
                    stack.add("/" + t.image);
                    break;
                case NULL:
                case TRUE:
                case FALSE:
                case INTEGER:
                case REAL:
                    stack.add(t.image);
                    break;
                default:
                    // comments, cross-reference lines, keywords such as "trailer"
                    break;
            }
        }
        if (!file) {
            return;
        }
        if (objects.isEmpty()) {
            throw new IOException("no PDF objects found");
        }
    }

    private static final Object DICT_BEGIN_MARK = new Object();
    private static final Object ARRAY_BEGIN_MARK = new Object();

    private static int lastIndexOf(ArrayList stack, Object mark) throws IOException {
        int i = stack.lastIndexOf(mark);
        if (i < 0) {
            throw new IOException("unbalanced dictionary or array");
        }
        return i;
    }

    private static void cut(ArrayList stack, int from) {
        while (stack.size() > from) {
            stack.remove(stack.size() - 1);
        }
    }

    /** A trailer, or the dictionary of a cross-reference stream, names the catalog. */
    private static boolean isTrailer(PdfDictionary d) {
        return d.getEntry("/Root") != null && (d.getEntry("/Size") != null || d.getEntry("/Prev") != null);
    }

    private static PdfObject toObject(Object value) {
        if (value instanceof PdfObject) {
            return (PdfObject) value;
        }
        PdfRawObject raw = new PdfRawObject();
        raw.content = value.toString();
        return raw;
    }

    private void readObjectStream(PdfStream s) throws IOException {
        byte[] data = s.data;
        if ("/FlateDecode".equals(s.dictionary.getEntry("/Filter"))) {
            data = org.wellarel.melvatro.npdf.parser.ObjectParser.inflate(data);
        }
        if (s.dictionary.getEntry("/DecodeParms") != null) {
            throw new IOException("object streams with predictors are not supported");
        }
        int first = Integer.parseInt((String) s.dictionary.getEntry("/First"));
        int n = Integer.parseInt((String) s.dictionary.getEntry("/N"));
        String text = new String(data, "ISO-8859-1");
        String[] header = text.substring(0, first).trim().split("\\s+");
        for (int i = 0; i < n; i++) {
            int number = Integer.parseInt(header[2 * i]);
            int start = first + Integer.parseInt(header[2 * i + 1]);
            int end = i + 1 < n ? first + Integer.parseInt(header[2 * i + 3]) : text.length();
            String body = number + " 0 obj " + text.substring(start, end) + " endobj";
            try {
                scan(new PdfTokenManager(new PdfCharStream(new StringReader(body))), false);
            } catch (PdfLexerError e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Walks the page tree in order. Attributes a page inherits from its parents (/Resources,
     * /MediaBox, /CropBox, /Rotate) are copied into the page, whose /Parent is later written as
     * the new page tree.
     */
    private void collectPages(PdfDictionary node, Map inherited) {
        Object kids = resolve(node.getEntry("/Kids"));
        if (!"/Page".equals(node.getEntry("/Type")) && kids instanceof PdfArray) {
            node.suppressed = true;
            Map passOn = new HashMap(inherited);
            String[] keys = {"/Resources", "/MediaBox", "/CropBox", "/Rotate"};
            for (int i = 0; i < keys.length; i++) {
                if (node.getEntry(keys[i]) != null) {
                    passOn.put(keys[i], node.getEntry(keys[i]));
                }
            }
            for (Iterator it = ((PdfArray) kids).items.iterator(); it.hasNext();) {
                Object kid = resolve(it.next());
                if (kid instanceof PdfDictionary && !pages.contains(kid)) {
                    collectPages((PdfDictionary) kid, passOn);
                }
            }
            return;
        }
        for (Iterator it = inherited.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            if (node.getEntry((String) key) == null) {
                node.entries.put(key, inherited.get(key));
            }
        }
        pages.add(node);
    }

    /** Walks a name tree: /Kids down to the leaves, whose /Names hold name, value pairs. */
    private void collectNames(Object node, List seen) {
        if (!(node instanceof PdfDictionary) || seen.contains(node)) {
            return;
        }
        seen.add(node);
        Object kids = resolve(((PdfDictionary) node).getEntry("/Kids"));
        if (kids instanceof PdfArray) {
            for (Iterator it = ((PdfArray) kids).items.iterator(); it.hasNext();) {
                collectNames(resolve(it.next()), seen);
            }
        }
        Object pairs = resolve(((PdfDictionary) node).getEntry("/Names"));
        if (pairs instanceof PdfArray) {
            List items = ((PdfArray) pairs).items;
            for (int i = 0; i + 1 < items.size(); i += 2) {
                if (items.get(i) instanceof PdfString && items.get(i + 1) instanceof PdfReference) {
                    referenceMap.put(items.get(i), items.get(i + 1));
                }
            }
        }
    }

    /** The named destinations of the document: name (PdfString) to PdfReference. */
    public HashMap getReferenceMap() {
        return referenceMap;
    }

    /** The object a reference points to; any other value as it is. */
    public Object resolve(Object value) {
        if (value instanceof PdfReference) {
            return getObject(((PdfReference) value).sourceNumber);
        }
        return value;
    }

    public PdfObject getObject(int number) {
        return (PdfObject) objects.get(Integer.valueOf(number));
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The page dictionaries in document order. */
    public List getPages() {
        return pages;
    }

    /** The top-level outline items, first to last. */
    public Vector getOutlines() {
        return outlines;
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
        }
    }

    /** An object of the document that can be given a number in the output. */
    public abstract static class PdfObject {
    }

    /**
     * A dictionary: keys are names with their slash ("/Type"), values are Strings (numbers,
     * names, booleans, null), PdfReference, PdfString (strings), PdfArray or PdfDictionary.
     */
    public static class PdfDictionary extends PdfObject {
        public LinkedHashMap entries = new LinkedHashMap();
        /** Number in the output; 0 while the dictionary is written inline. */
        public int objectNumber;
        public boolean written;
        public boolean suppressed;

        public Object getEntry(String key) {
            return entries.get(key.startsWith("/") ? key : "/" + key);
        }

        /**
         * The dictionary as PDF text. A page is given the page tree parentNumber as its /Parent
         * (parentNumber -1 keeps the parent as it is).
         */
        public String format(int parentNumber) {
            StringBuffer buf = new StringBuffer("<<");
            for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
                Object key = it.next();
                Object value = entries.get(key);
                if (parentNumber >= 0 && "/Parent".equals(key)) {
                    value = parentNumber + " 0 R";
                }
                buf.append(key).append(' ').append(value).append('\n');
            }
            return buf.append(">>").toString();
        }

        public String toString() {
            return format(-1);
        }
    }

    public static class PdfArray extends PdfObject {
        public ArrayList items = new ArrayList();
        public int objectNumber;
        public boolean written;

        public String toString() {
            StringBuffer buf = new StringBuffer("[");
            for (Iterator it = items.iterator(); it.hasNext();) {
                buf.append(it.next()).append(it.hasNext() ? " " : "");
            }
            return buf.append(']').toString();
        }
    }

    public static class PdfStream extends PdfObject {
        public PdfDictionary dictionary;
        public byte[] data;
    }

    /** An object that is a plain value (a number, name or string) of its own. */
    public static class PdfRawObject extends PdfObject {
        public int objectNumber;
        public String content;
        public boolean written;
    }

    /** "N 0 R": sourceNumber in the document read, targetNumber in the output. */
    public static class PdfReference {
        public int sourceNumber;
        public int targetNumber;

        public String toString() {
            return targetNumber + " 0 R";
        }
    }

    /** A string value; written as hex, so it can be encrypted in place for the output. */
    public static class PdfString {
        public byte[] value;
        public boolean encrypted;

        public String getValue() {
            try {
                return new String(value, "ISO-8859-1");
            } catch (java.io.UnsupportedEncodingException e) {
                return new String(value);
            }
        }

        public String toString() {
            StringBuffer buf = new StringBuffer("<");
            for (int i = 0; i < value.length; i++) {
                buf.append(Character.forDigit((value[i] >> 4) & 15, 16)).append(Character.forDigit(value[i] & 15, 16));
            }
            return buf.append('>').toString();
        }
    }
}
