/*
 * Builds an index from PDF object numbers to their locations and loads objects from it on demand.
 * readXref runs readXrefChain over a queue of pending offsets. Each queued section is either a
 * classic "xref" table (readXrefTable and readSubsections) or a cross-reference stream
 * (readXrefStream and parseStreamEntries), and the Prev and XRefStm links they contain are queued
 * in turn. If that fails, recoverXref scans the raw bytes for "N G obj" headers and trailer
 * keywords. loadObject then parses an object at its byte offset or unpacks it from an object
 * stream, decrypting when the trailer names an Encrypt dictionary, and caches the result. An
 * offset must be queued with addPendingOffset before readXref, because readXrefChain reads only
 * queued offsets.
 */
package org.wellarel.melvatro.npdf.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.wellarel.melvatro.npdf.parser.obj.ObjectReference;
import org.wellarel.melvatro.npdf.parser.obj.PdfArray;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfKeyword;
import org.wellarel.melvatro.npdf.parser.obj.PdfNull;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfReference;
import org.wellarel.melvatro.npdf.parser.obj.PdfStreamObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;
import org.wellarel.melvatro.npdf.parser.obj.ReferencedObject;
import org.wellarel.melvatro.npdf.parser.stream.ByteStream;

/**
 * Holds the entry map, the resume states of partly read sections, the object and reference caches
 * and the decryptors, all shared by the reading and loading methods below.
 */
public class XrefTable {

    /**
     * One cross-reference record. For an in-use entry, offset is the byte position of the object's
     * "N G obj" header. For a compressed entry (neither flag set), loadObject reads offset as the
     * containing object stream's number and generation as the index inside that stream.
     */
    public class XrefEntry {

        public int objectNumber;
        public int offset;
        public int generation;
        public boolean free;
        public boolean inUse;

        @Override
        public String toString() {
            // Prints for example "5:0 uncomp, 1234" for object 5, generation 0, in use at byte
            // 1234; compressed entries print neither flag.
            return objectNumber + ":" + generation + " " +
                    (free ? "free, " : "") +
                    (inUse ? "uncomp, " : "") +
                    offset;
        }
    }

    /**
     * Resume point for parsing a classic table: the entry index within the current subsection, the
     * byte position and the parser's two token buffers before that entry, plus the subsection
     * header tokens once read. readSubsections restores it on entry and saves it before each
     * entry, so a repeated call restarts at the last saved entry.
     */
    public class XrefSubsectionState {
        public int entryIndex;
        public int streamPos;
        public PdfObject lexPos;
        public PdfObject lexState;
        public PdfObject sectionStart;
        public PdfObject sectionCount;

        public XrefSubsectionState(int entryIndex, int streamPos, PdfObject lexPos, PdfObject lexState) {
            this.entryIndex = entryIndex;
            this.streamPos = streamPos;
            this.lexPos = lexPos;
            this.lexState = lexState;
        }
    }

    /**
     * Resume point for parsing a cross-reference stream: the ranges still to read, consumed from
     * the front, the W field widths, the entry index in the current range and the byte position
     * before that entry.
     */
    public class XrefStreamState {
        public PdfArray indexArray;
        public PdfArray widthArray;
        public int entryIndex;
        public int streamPos;

        public XrefStreamState(PdfArray indexes, PdfArray widths, int entryIndex, int streamPos) {
            this.indexArray = indexes;
            this.widthArray = widths;
            this.entryIndex = entryIndex;
            this.streamPos = streamPos;
        }
    }
    /**
     * Whole-document bytes; every parse here moves its position directly, so reads do not nest
     * safely without resetting it.
     */
    private ByteStream stream;
    /**
     * Object number (Integer) to XrefEntry. Chain reading keeps the first entry stored for a
     * number, while recoverXref overwrites.
     */
    private HashMap entries;
    /**
     * Dictionary of the first table or stream read by readXrefChain; that is the newest section,
     * and it serves as the trailer.
     */
    private PdfDictionary firstXref;
    public PdfDictionary trailer;
    /**
     * Offsets already queued through Prev, XRefStm or recovery, checked with containsKey before
     * another offset is queued.
     */
    private HashMap seenXRefStreams;
    /**
     * Offsets of objects that recoverXref judged to be XRef streams.
     */
    private Vector foundObjectOffsets;
    /**
     * Object number to loaded object, keyed by number only and not by generation.
     */
    private HashMap objectCache;
    /**
     * Counts down to number the objects created through addObject.
     */
    public int nextObjectNumber = Integer.MAX_VALUE;
    private XrefSubsectionState subsectionState;
    private XrefStreamState streamState;
    /**
     * FIFO queue of section offsets that readXrefChain still has to read.
     */
    private Vector pendingOffsets;
    private String password;
    /**
     * Set by readXref only when the trailer has both an Encrypt dictionary and an ID array;
     * loadObject uses it for in-use objects.
     */
    public Crypto.Decryptor decryptor;
    public Crypto.Decryptor backupDecryptor;
    /**
     * Maps the key "num:gen" to one shared ObjectReference.
     */
    public HashMap referenceCache = new HashMap();
    /**
     * Offset passed to readXref, stored as given.
     */
    public int startXrefOffset;

    /**
     * Creates new XREF table over the given PDF stream.
     */
    public XrefTable(ByteStream stream, String password) {
        this.stream = stream;
        this.entries = new HashMap();
        this.seenXRefStreams = new HashMap();
        this.foundObjectOffsets = new Vector();
        this.pendingOffsets = new Vector();
        this.objectCache = new HashMap();
        this.password = password;
    }

    /**
     * Returns one ObjectReference per number and generation pair, creating it on first request;
     * getReference(7, 0) called twice returns the same instance under key "7:0".
     */
    public ObjectReference getReference(int objnum, int generation) {
        String key = objnum + ":" + generation;
        ObjectReference ref = (ObjectReference) referenceCache.get(key);
        if (ref == null) {
            ref = new ObjectReference(objnum, generation, this);
            referenceCache.put(key, ref);
        }
        return ref;
    }

    /**
     * Queues a section offset for the next readXrefChain call; readXref reads nothing unless some
     * offset has been queued.
     */
    public void addPendingOffset(PdfInteger offset) {
        pendingOffsets.add(offset);
    }

    //============================= Read-XREF ============================

    /**
     * Reads the document XREF data. When parsing fails, the whole document
     * is re-indexed in recovery mode.
     */
    public void readXref(int offset, boolean indexAllExceptions) throws Exception {
        // The offset argument is only stored here; the sections that are read come from
        // pendingOffsets.
        startXrefOffset = offset;

        PdfDictionary accumulatedTrailer = null;
        try {
            // The first pass follows the links from the queued offsets; the recursive call with
            // true switches to a byte scan of the whole file.
            if (!indexAllExceptions) {
                accumulatedTrailer = readXrefChain(false);
            } else {
                Log.info("Re-indexing all PDF objects");
                accumulatedTrailer = recoverXref();
            }
        } catch (Exception exception) {
            // first attempt to read incorrect XREF is parse it in recovery mode
            if (!indexAllExceptions) {
                Log.warn("Attempt to re-parse in recovery mode");
                // Any failure of the link-following pass retries once in recovery mode, and a
                // failure there propagates to the caller.
                readXref(offset, true);
            } else {
                throw exception;
            }
            return;
        }
        // A null trailer means no section yielded a dictionary. Recovery is tried once, and a
        // second null only logs a warning, leaving trailer and decryptor unset.
        if (accumulatedTrailer == null) {
            if (!indexAllExceptions) {
                Log.warn("Attempt to re-parse PDF in recovery mode");
                readXref(offset, true);
            } else {
                Log.warn("Cannot read document XREF");
            }
            return;
        }


        // Passes this table to the trailer before it is published in the trailer field.
        accumulatedTrailer.setXref(this);
        this.trailer = accumulatedTrailer;

        // Check document encyption
        PdfDictionary encyptionDict = null;
        PdfObject ref = trailer.get("Encrypt");
        if (ref != null) {
            // Encrypt may be an indirect reference, so it is resolved. At this point decryptor is
            // still unset, so the Encrypt dictionary itself is parsed without decryption.
            encyptionDict = (PdfDictionary) resolve(ref);
        }
        if (encyptionDict != null) {
            PdfObject identity = accumulatedTrailer.get("ID");
            if ((identity != null) && (identity.getType() == PdfObject.ARRAY)) {
                PdfArray idv = (PdfArray) identity;
                // The first ID string is passed to the decryptor together with the password, and
                // an empty ID array passes null; without an ID array no decryptor is created.
                byte[] fileid = idv.size() > 0 ? ((PdfString) idv.get(0)).getBytes() : null;
                decryptor = new Crypto.Decryptor(encyptionDict, fileid, password);
            }
        }
    }

    /**
     * Read next or continue reading of XREF with subsections
     */
    public PdfDictionary readXrefTable(ObjectParser stream) throws PdfParseException {
        // A null state means a fresh table: record the parser position and token buffers right
        // after the xref keyword, so readSubsections starts from there.
        if (subsectionState == null) {
            subsectionState = new XrefSubsectionState(
                    0,
                    stream.tokenizer.stream.position,
                    stream.bufferedToken,
                    stream.lookaheadToken);
        }
        // readSubsections returns only after reading the trailer keyword, otherwise it throws, so
        // this check guards that contract.
        if (readSubsections(stream) != PdfKeyword.get("trailer")) {
            throw new PdfParseException("invalid XRef table: could not find trailer dictionary");
        }
        // The state is cleared only after the trailer token is read, so a throw inside
        // readSubsections leaves the resume point behind; readXrefChain clears it on error.
        PdfObject trailer = stream.next();
        subsectionState = null;
        if (trailer.getType() != PdfObject.DICTIONARY) {
            throw new PdfParseException("invalid XRef table: could not parse trailer dictionary");
        }
        return (PdfDictionary) trailer;
    }

    public PdfObject readSubsections(ObjectParser stream) throws PdfParseException {
        PdfObject tok;

        // Rewinds the byte stream and the parser's buffered and lookahead tokens to the saved
        // point, so the next token read is the one that was current when the state was saved.
        ByteStream xstream = stream.tokenizer.stream;
        xstream.position = subsectionState.streamPos;
        stream.bufferedToken = subsectionState.lexPos;
        stream.lookaheadToken = subsectionState.lexState;
        while (true) {
            // A new subsection header is two integers, the first object number and the count,
            // unless the trailer keyword ends the table.
            if (subsectionState.sectionStart == null || subsectionState.sectionCount == null) {
                if ((tok = stream.next()) == PdfKeyword.get("trailer")) {
                    // Object 0 must be the head of the free list, so an in-use entry already
                    // stored for object 0 rejects the table.
                    XrefEntry i0entry = (XrefEntry) entries.get(new Integer(0));
                    if (i0entry == null || i0entry.free) {
                        return tok;
                    }
                    throw new PdfParseException("invalid XRef table: unexpected first object");
                }
                subsectionState.sectionStart = tok;
                // next read count
                subsectionState.sectionCount = stream.next();
            }
            PdfObject sectionStart, sectionCount;
            if ((sectionStart = subsectionState.sectionStart).getType() != PdfObject.INTEGER ||
                    (sectionCount = subsectionState.sectionCount).getType() != PdfObject.INTEGER) {
                throw new PdfParseException("invalid XRef table: wrong types in subsection header");
            }
            // The resume point is saved before each entry, so a restart rereads that entry whole.
            for (int i = subsectionState.entryIndex;
                    i < ((PdfInteger) sectionCount).value;
                    i++) {
                subsectionState.streamPos = xstream.position;
                subsectionState.entryIndex = i;
                subsectionState.lexPos = stream.bufferedToken;
                subsectionState.lexState = stream.lookaheadToken;
                // Each entry is three tokens: offset, generation and f or n. For example
                // "0000001234 00000 n" gives offset 1234, generation 0, in use.
                PdfObject num = stream.next();
                PdfObject num_ = stream.next();
                PdfObject op = stream.next();
                XrefEntry entry = new XrefEntry();
                if (op == PdfKeyword.get("f")) {
                    entry.free = true;
                } else if (op == PdfKeyword.get("n")) {
                    entry.inUse = true;
                }
                if (num.getType() != PdfObject.INTEGER ||
                        num_.getType() != PdfObject.INTEGER ||
                        !(entry.free || entry.inUse)) {
                    throw new PdfParseException("invalid entry in XRef subsection: " + sectionStart + ", " +
                            sectionCount);
                }
                entry.offset = ((PdfInteger) num).value;
                entry.generation = ((PdfInteger) num_).value;
                // The object number is the subsection start plus the index; the header "10 3"
                // makes the entries objects 10, 11 and 12.
                entry.objectNumber = i + ((PdfInteger) sectionStart).value;
                // sections are read newest first: an entry read before stays
                if (!entry.free && entry.offset != 0 && !entries.containsKey(new Integer(entry.objectNumber))) {
                    entries.put(new Integer(entry.objectNumber), entry);
                }
            }
            // Resets the state for the next header; the loop exits only by returning the trailer
            // keyword or by throwing.
            subsectionState.entryIndex = 0;
            subsectionState.streamPos = xstream.position;
            subsectionState.lexPos = stream.bufferedToken;
            subsectionState.lexState = stream.lookaheadToken;
            subsectionState.sectionStart = null;
            subsectionState.sectionCount = null;
        } // for each subsection (loop)
    }

    public PdfDictionary readXrefStream(ByteStream _xstm) throws PdfParseException {
        // On a fresh stream, builds the state from W and Index. Without Index the single range is
        // 0 to Size, so Size 20 gives [0 20].
        if (streamState == null) {
            PdfDictionary dict = _xstm.dictionary;
            // reset or setup state variables
            PdfArray w = (PdfArray) dict.get("W");
            PdfArray index = (PdfArray) dict.get("Index");
            PdfArray ind = new PdfArray(this);
            if (index == null) {
                ind.add(new PdfInteger(0));
                PdfInteger size = (PdfInteger) dict.get("Size");
                ind.add(size);
            } else {
                // ranges are consumed while reading: work on a copy
                for (int i = 0; i < index.size(); i++) {
                    ind.add((PdfInteger) index.get(i));
                }
            }
            // Parsing starts at the current position of the stream data.
            streamState = new XrefStreamState(ind, w, 0, _xstm.position);
        }
        parseStreamEntries(_xstm);
        // Cleared after success so the next stream starts fresh; the stream dictionary doubles as
        // this section's trailer.
        streamState = null;
        return _xstm.dictionary;
    }

    public void parseStreamEntries(ByteStream _xstm) throws PdfParseException {
        PdfInteger typeWidth, offsetWidth, generationWidth;
        XrefStreamState ss = streamState;
        _xstm.position = ss.streamPos;
        PdfArray w = ss.widthArray;
        // W gives the byte widths of the three fields. W [1 2 1] makes each entry 4 bytes: a type
        // byte, a 2-byte offset and a 1-byte third field.
        typeWidth = (PdfInteger) w.get(0);
        offsetWidth = (PdfInteger) w.get(1);
        generationWidth = (PdfInteger) w.get(2);
        PdfInteger dstart, dcount;
        PdfArray ind = ss.indexArray;
        // Index holds start/count pairs; each finished pair is removed from the front, so a
        // resumed call continues with the remaining ranges.
        while (ind.size() > 1) {
            dstart = (PdfInteger) ind.get(0);
            dcount = (PdfInteger) ind.get(1);
            if (dstart.getType() != PdfObject.INTEGER || dcount.getType() != PdfObject.INTEGER) {
                throw new PdfParseException("invalid XRef range fields: " + dstart + ", " + dcount);
            } else if (typeWidth.getType() != PdfObject.INTEGER ||
                    offsetWidth.getType() != PdfObject.INTEGER ||
                    generationWidth.getType() != PdfObject.INTEGER) {
                throw new PdfParseException("invalid XRef entry fields length: " + dstart + ", " +
                        dcount);
            }
            for (int j = ss.entryIndex; j < dcount.value; j++) {
                ss.entryIndex = j;
                ss.streamPos = _xstm.position;
                int type = 0;
                int offset = 0, distance = 0;
                // Each field is read big-endian, shifting the value left one byte for every byte
                // read.
                for (int k = 0; k < typeWidth.value; k++) {
                    type = (type << 8) | _xstm.readByte();
                }
                // A zero type width means the field is absent, so the type defaults to 1.
                if (typeWidth.value == 0) {
                    type = 1; // default for type is 1
                }
                for (int k = 0; k < offsetWidth.value; k++) {
                    offset = (offset << 8) | _xstm.readByte();
                }
                for (int k = 0; k < generationWidth.value; k++) {
                    distance = (distance << 8) | _xstm.readByte();
                }
                XrefEntry entry = new XrefEntry();
                entry.offset = offset;
                // For type 2 the second field is the object stream number and the third is the
                // index within it; they are stored in offset and generation, and loadObject reads
                // them back that way.
                entry.generation = distance;
                switch (type) {
                    case 0:
                        entry.free = true;
                        break;
                    case 1:
                        entry.inUse = true;
                        break;
                    case 2:
                        // compressed entry
                        break;
                    // Any type above 2 rejects the whole stream.
                    default:
                        throw new PdfParseException("invalid XRef entry type: " + type);
                }
                entry.objectNumber = j + dstart.value;
                // sections are read newest first: an entry read before stays
                if (!entry.free && entry.offset != 0 && !entries.containsKey(new Integer(entry.objectNumber))) {
                    entries.put(new Integer(entry.objectNumber), entry);
                }
            }
            // Resets the per-range cursor so the next range starts at its first entry.
            ss.entryIndex = 0;
            ss.streamPos = _xstm.position;
            // finished a range - remove from the index array
            ind.remove(0);
            ind.remove(0);
        } // for each range (loop)
    }

    /**
     * Collects bytes from pos as characters until a CR, LF or %, or until the buffer's end is
     * reached.
     */
    private String readLine(byte[] buff, int pos) {
        String line = "";
        byte b = buff[pos];
        while (b != '\r' && b != '\n' && b != '%') {
            pos++;
            if (pos >= buff.length) {
                break;
            }
            line = line + (char) b;
            b = buff[pos];
        }
        return line;
    }

    /**
     * Returns the distance from start to the first occurrence of tmp, not an absolute index.
     * Searching "ab" in "xxab" from 0 returns 2. With no match it returns the number of positions
     * left, so start plus the result is the buffer length.
     */
    private int indexOfBytes(byte[] soucre, int start, byte[] tmp) {
        int count = 0, L = tmp.length, LL = soucre.length;
        for (int i = start; i < LL; i++) {
            int j = 0;
            for (j = 0; j < L; j++) {
                if (i + j >= LL || soucre[i + j] != tmp[j]) {
                    break;
                }
            }
            if (j >= L) {
                break;
            }
            count++;
        }
        return count;
    }

    private PdfDictionary recoverXref() throws Exception {
        // trailer keyword
        byte[] trailer = {'t', 'r', 'a', 'i', 'l', 'e', 'r'};
        // XREF start section
        byte[] startXRef = {'s', 't', 'a', 'r', 't', 'x', 'r', 'e', 'f'};
        // PDF object end
        byte[] endObj = {'e', 'n', 'd', 'o', 'b', 'j'};
        // XRef stream type marker
        byte[] xref_Ref = {'/', 'X', 'R', 'e', 'f'};

        int index = 0;
        // Scans the raw bytes from the data offset, skipping whitespace and % comments, and
        // classifies each remaining line.
        stream.position = 0;
        byte[] data = stream.getData();
        index = stream.dataOffset;
        int L = data.length;
        Vector xrefTblPositions = new Vector();
        while (index < L) {
            byte b = data[index];
            switch (b) {
                case ' ':
                case '\t':
                case '\r':
                case '\n': {
                    index++;
                    break;
                }
                case '%': { // comment
                    index++;
                    while (index < L) {
                        b = data[index];
                        if (b == '\r' || b == '\n') {
                            break;
                        }
                        index++;
                    }
                    break;
                }
                default: {
                    String line = readLine(data, index);
                    // A line that is exactly "xref" starts a classic table. The scan jumps to its
                    // trailer keyword, records that spot, then jumps on to startxref.
                    if ("xref".equals(line)) {
                        // xref chapter
                        index += indexOfBytes(data, index, trailer);
                        xrefTblPositions.add(new Integer(index));
                        index += indexOfBytes(data, index, startXRef);
                    } else { // pdf object chapter
                        StringTokenizer st = new StringTokenizer(line, " ");
                        // Any other line of three space-separated tokens ending in obj, such as
                        // "12 0 obj", records an in-use entry at that line's offset. A later
                        // header for the same number overwrites an earlier one, so the last copy
                        // in the file wins.
                        if (st.countTokens() == 3) {
                            String id = st.nextToken();
                            String some = st.nextToken();
                            String command = st.nextToken();
                            try {
                                int obN = Integer.parseInt(id);
                                boolean isObj = "obj".equals(command);
                                if (isObj) {
                                    XrefEntry entry = new XrefEntry();
                                    entry.offset = index;
                                    entry.objectNumber = obN;
                                    entry.generation = Integer.parseInt(some);
                                    entry.inUse = true;
                                    entries.put(new Integer(obN), entry);
                                }
                                // The object's bytes run to the end of endobj. The distance to
                                // endobj plus 7 covers the six-letter keyword and one more byte,
                                // capped at the end of the data.
                                int objectBufffLen = Math.min(indexOfBytes(data, index, endObj) + 7, L - index);
                                byte[] buff = new byte[objectBufffLen];
                                System.arraycopy(data, index, buff, 0, objectBufffLen);
                                // Looks for /XRef inside the object; idx is relative to buff.
                                int idx = indexOfBytes(buff, 0, xref_Ref);
                                // When /XRef is absent, idx equals buff.length, so this test fails
                                // and nothing is recorded.
                                if (idx + 5 < buff.length) {
                                    // "/XRef" not followed by a letter marks an XRef stream object
                                    if (buff[idx + 5] < '@') {
                                        // Queues the object for chain reading and marks its offset
                                        // as seen, so a Prev link back to it is not queued again.
                                        foundObjectOffsets.add(new PdfInteger(index));
                                        seenXRefStreams.put(new PdfInteger(index), Boolean.TRUE);
                                    }
                                }
                                // Skips past the whole object so its contents are not scanned as
                                // lines.
                                index += objectBufffLen;
                            } catch (NumberFormatException nfe) {
                                // A first or second token that is not an integer advances by one
                                // line; the length plus one skips the terminator.
                                index += line.length() + 1;
                            }

                        } else {
                            index += line.length() + 1;
                        }
                    }
                }
            }
        }

        // Each XRef stream found is read through readXrefChain with errors tolerated. Entries
        // already stored by the byte scan stay, because chain reading only adds numbers not yet
        // present.
        int Lfo = foundObjectOffsets.size();
        for (int i = 0; i < Lfo; i++) {
            pendingOffsets.add(foundObjectOffsets.get(i));
            readXrefChain(true);
        }

        PdfDictionary outTrailer = null;
        L = xrefTblPositions.size();
        for (int i = 0; i < L; i++) {
            //re-set position to next xref table
            stream.position = ((Integer) xrefTblPositions.get(i)).intValue();
            // try to parse table chapter
            ObjectParser nstream = new ObjectParser(new Tokenizer(stream), true, this);
            if (nstream.next() == PdfKeyword.get("trailer")) {
                PdfObject q = nstream.next();
                if (q.getType() != PdfObject.DICTIONARY) {
                    continue;
                }
                outTrailer = (PdfDictionary) q;
                // A trailer with ID is returned at once; otherwise the last trailer parsed is kept
                // as the fallback.
                if (outTrailer.containsKey("ID")) {
                    return outTrailer;
                }
            }
        }

        if (outTrailer != null) {
            return outTrailer;
        }
        // a file with XRef streams only: the trailer is the dictionary of the first one read
        if (firstXref != null) {
            return firstXref;
        }
        throw new PdfParseException("invalid PDF structure");
    }

    /**
     * Reads all pending XREF tables and streams, following the Prev and XRefStm links.
     */
    public PdfDictionary readXrefChain(boolean indexAllExceptions) throws Exception {
        try {
            // Processes the queue in FIFO order; links found in a section are appended and read in
            // the same loop.
            while (pendingOffsets.size() > 0) {
                PdfInteger l;

                // each offset is read once, so one that fails is not read again in recovery mode
                l = (PdfInteger) pendingOffsets.remove(0);
                stream.position = l.value;
                ObjectParser stream1 = new ObjectParser(new Tokenizer(stream), true, this);
                PdfObject tok = stream1.next();
                // tok is the first token of something that should be an
                // xref section
                PdfDictionary trailer = null;
                // A classic table starts with the xref keyword; an XRef stream starts with "N G
                // obj" followed by a stream object.
                if (tok == PdfKeyword.get("xref")) {
                    trailer = readXrefTable(stream1);
                    // Only the first section read becomes firstXref, which is what the method
                    // returns.
                    if (firstXref == null) {
                        firstXref = trailer;
                    }
                    PdfObject xrefStm =
                            trailer.get("XRefStm");
                    // A hybrid file's XRefStm offset is queued after this table, so its entries
                    // fill only the numbers the table left unset.
                    if (xrefStm != null && xrefStm.getType() == PdfObject.INTEGER) {
                        PdfInteger off = (PdfInteger) xrefStm;
                        if (!seenXRefStreams.containsKey(off)) {
                            seenXRefStreams.put(off, Boolean.TRUE);
                            pendingOffsets.add(off);
                        }
                    }
                } else if (tok.getType() == PdfObject.INTEGER) {
                    // Xref stream!
                    if (stream1.next().getType() != PdfObject.INTEGER ||
                            stream1.next() !=
                            PdfKeyword.get("obj") ||
                            (tok = stream1.next()).getType() != PdfObject.STREAM) {
                        throw new PdfParseException("corrupted XRef stream");
                    }
                    ByteStream _xstm = ((PdfStreamObject) tok).stream;
                    trailer = readXrefStream(_xstm);
                    if (firstXref == null) {
                        firstXref = trailer;
                    }
                    if (trailer == null) {
                        throw new PdfParseException(
                                "failed to read XRef stream");
                    }
                }
                if (trailer != null) {
                    // Prev points to the older section. Queuing it keeps the newest-first order
                    // that lets earlier entries win.
                    PdfObject prev = trailer.get("Prev");
                    if (prev != null && prev.getType() == PdfObject.INTEGER) {
                        if (!seenXRefStreams.containsKey(prev)) {
                            seenXRefStreams.put(prev, Boolean.TRUE);
                            pendingOffsets.add(prev);
                        }
                    } else if (prev != null && prev.getType() == PdfObject.REFERENCE) {
                        pendingOffsets.add(new PdfInteger(((PdfReference) prev).ref.objectNumber));
                    }
                }
            } // while offsets are pending

            // Returns firstXref, which stays null if the queue was empty on the first call.
            return firstXref;
        } catch (Exception e) {
            // Clears both resume states so a later read does not continue from a half-parsed
            // section; in tolerant mode, null lets recovery go on with the next offset.
            subsectionState = null;
            streamState = null;
            Log.warn("(error while reading XRef): " + e);
            if (indexAllExceptions) {
                return null;
            } else {
                throw new Exception("xref parsing failed");
            }
        }
    }

    /**
     * Returns the entry only if it names a real location: missing, free and zero-offset entries
     * give null, while compressed entries pass.
     */
    private XrefEntry getActiveEntry(int objnum) {
        XrefEntry entry =
                (XrefEntry) entries.get(new Integer(objnum));
        if (entry == null) {
            return null;
        }
        if (entry.free || entry.offset == 0) {
            return null;
        }
        return entry;
    }

    //=========================== End Read-XREF ==========================

    public PdfObject resolve(PdfObject obj) throws PdfParseException {
        // Direct objects come back unchanged; only references are loaded.
        if (obj == null) {
            return null;
        }
        if (obj.getType() != PdfObject.REFERENCE) {
            return obj;
        }
        return resolveIndirect((PdfReference) obj);
    }

    public PdfObject resolveReference(ObjectReference ref, boolean fallback) throws PdfParseException {
        // A reference owned by another table is loaded from that table.
        if (ref.xref != this) {
            return ref.xref.loadObject(ref.objectNumber, ref.generation, fallback);
        }
        return loadObject(ref.objectNumber, ref.generation, fallback);
    }

    public PdfObject resolveIndirect(PdfReference ref) throws PdfParseException {
        // Loads the target's number and generation with decryption enabled.
        return loadObject(ref.target.objectNumber, ref.target.generation, false);
    }

    public PdfObject loadObject(int objnum, int generation, boolean fallback)
            throws PdfParseException {
        // First check the object cache for the object.
        Integer onum = new Integer(objnum);
        // The cache is keyed by object number only, so a cached object is returned for any
        // generation asked.
        PdfObject cachedObject = (PdfObject) objectCache.get(onum);

        if (cachedObject instanceof ReferencedObject) {
            ReferencedObject cachedReference = (ReferencedObject) cachedObject;
            if (cachedReference != null) {
                if (cachedReference instanceof ReferencedObject) {
                    // Attaches the reference for the requested number and generation to the cached
                    // object before returning it.
                    cachedReference.ref =
                            getReference(objnum, generation);
                }
                return cachedReference;
            }

        } else if (cachedObject instanceof PdfObject) {
            System.out.println("Object: " + cachedObject);
            return cachedObject;
        }

        // A number with no active entry gives null and drops any cache slot for it.
        XrefEntry entry = getActiveEntry(objnum);
        if (entry == null) {
            objectCache.remove(onum);
            return null;
        }

        Crypto.Decryptor decr = decryptor;
        if (entry.inUse) {
            // For an in-use entry, the requested generation must match the table's.
            if (entry.generation != generation) {
                throw new PdfParseException(
                        "inconsistent generation in XRef (" +
                        objnum + " " + entry.generation + ")");
            }
            // Parses from the entry's byte offset; the first three tokens must be the object
            // number, the generation and the obj keyword.
            ByteStream xstm = stream.subStream(entry.offset, -1, null);
            ObjectParser nstream = new ObjectParser(new Tokenizer(xstm), true, this);
            PdfObject num = nstream.next();
            PdfObject gen = nstream.next();
            PdfObject obj_ = nstream.next();
            if (num.getType() == PdfObject.INTEGER && objnum == ((PdfInteger) num).value &&
                    gen.getType() == PdfObject.INTEGER &&
                    ((PdfInteger) gen).value == generation &&
                    obj_.getType() == PdfObject.KEYWORD) {
                if (obj_ != PdfKeyword.get("obj")) {
                    // keyword glued to a number, e.g. "obj12"
                    if (((PdfKeyword) obj_).text.indexOf("obj") == 0) {
                        try {
                            // Returns the digits after obj as the object's value, without caching
                            // it; any other glued text is rejected.
                            return new
                                    PdfInteger(Integer.parseInt(((PdfKeyword) obj_).text.substring("obj".length()), 10));
                        } catch (NumberFormatException e) {
                        }
                    }
                    throw new PdfParseException("bad XRef entry (" + objnum + " " + entry.generation + ")");
                }
                PdfObject value;
                // With a decryptor, the value is parsed through the decryptor for this number and
                // generation. If that throws, the object is loaded again with fallback true, which
                // parses it without decryption.
                if (decr != null && !fallback) {
                    try {
                        value = nstream.nextDecrypted(decr.forObject(objnum, generation));
                    } catch (Exception e) {
                        e.printStackTrace();
                        value = loadObject(objnum, generation, true);
                    }
                } else {
                    value = nstream.next();
                }
                // Each parsed object receives its own reference and owning table before it is
                // cached.
                if (value instanceof ReferencedObject) {
                    ((ReferencedObject) value).ref = getReference(objnum, generation);
                    ((ReferencedObject) value).xref = this;
                }
                objectCache.put(onum, value);
                return value;
            } else {
                throw new PdfParseException("corrupted XRef entry (" + objnum + " " + entry.generation + ")");
            }
        } else {
            // compressed object: offset holds the object stream number, generation the index in it
            int stm = entry.offset;
            // The object stream is loaded through resolveIndirect as object stm, generation 0, so
            // it is cached and decrypted like any in-use object.
            PdfStreamObject objst = (PdfStreamObject) resolveIndirect(
                    new PdfReference(getReference(stm, 0), this));
            if (objst.getType() != PdfObject.STREAM) {
                throw new PdfParseException("bad ObjStm stream");
            }
            ReferencedObject first, n;
            first = objst.get("First");
            n = objst.get("N");
            // First and N come from the object stream's dictionary, and N is the count of
            // number/offset pairs at the start of its data.
            if (first.getType() != PdfObject.INTEGER || n.getType() != PdfObject.INTEGER) {
                throw new PdfParseException("invalid first and n parameters for ObjStm stream");
            }
            int N = ((PdfInteger) n).value;
            if (N < 0) {
                throw new PdfParseException("invalid first and n parameters for ObjStm stream");
            }
            ObjectParser nstream = new ObjectParser(new
                    Tokenizer(objst.stream), false, this);
            nstream.objectStreamMode = true;
            Vector v = new Vector();
            Vector objectNumbers = new Vector();
            // The header pairs are read in order. Their offsets are checked for type but not used,
            // because the objects are then read one after another.
            for (int i = 0; i < N; i++) {
                PdfObject num, off;
                if ((num = nstream.next()).getType() != PdfObject.INTEGER) {
                    throw new PdfParseException(
                            "invalid object number in the ObjStm stream: " + num);
                }
                objectNumbers.add((PdfInteger) num);
                if ((off = nstream.next()).getType() != PdfObject.INTEGER) {
                    throw new PdfParseException(
                            "invalid object offset in the ObjStm stream: " + off);
                }
            }
            // Every object in the stream is parsed. Each one the table places at this stream and
            // index is cached, so later lookups of its siblings skip reparsing.
            for (int i = 0; i < N; i++) {
                v.add(nstream.next());
                PdfInteger num = (PdfInteger) objectNumbers.get(i);
                XrefEntry ent = (XrefEntry) entries.get(new Integer(num.value));
                if (ent != null && ent.offset == stm && ent.generation == i) {
                    objectCache.put((new Integer(num.value)), v.get(i));
                }
            }
            ReferencedObject so_far = null;
            // The wanted object sits at position entry.generation; an entry with offset 40 and
            // generation 3 is the fourth object of stream 40.
            if (entry.generation < 0 || entry.generation >= v.size()) {
                throw new PdfParseException("bad XRef entry for compressed object");
            }
            if ((so_far = (ReferencedObject) v.get(entry.generation)) == null) {
                throw new PdfParseException("bad XRef entry for compressed object");
            }
            if (so_far instanceof ReferencedObject) {
                // The returned object is given the reference that was asked for.
                so_far.ref = getReference(objnum, generation);
                so_far.xref = this;
            }
            return so_far;
        }


    }

    /**
     * Registers a new object under the next number counting down from Integer.MAX_VALUE, with
     * generation 0, so the first call gives MAX_VALUE - 1. It marks the reference as created and
     * caches the object; null yields -1 and changes nothing.
     */
    public int addObject(ReferencedObject obj) {
        if (obj == null) {
            return -1;
        }
        obj.ref = getReference(--nextObjectNumber, 0);
        obj.ref.created = true;
        objectCache.put(new Integer(nextObjectNumber), obj);
        return obj.ref.objectNumber;
    }

    @Override
    public String toString() {
        // Lists the entries sorted by object number through a TreeMap copy, one "num gen offset"
        // line each, marked n for in use and c otherwise, plus f for free.
        StringBuffer sb = new StringBuffer();
        sb.append("xref\n");
        Iterator i = new TreeMap(entries).entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            XrefEntry xe = (XrefEntry) e.getValue();
            sb.append(xe.objectNumber).append(' ')
                    .append(xe.generation).append(' ')
                    .append(xe.offset).append((xe.inUse) ? " n" : " c")
                    .append((xe.free) ? " f" : "")
                    .append('\n');
        }
        sb.append("\n");
        return sb.toString();
    }
}
