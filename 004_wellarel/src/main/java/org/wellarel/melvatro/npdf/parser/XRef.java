/*
 * Builds and queries the cross-reference index of a PDF file: a map from object number to Entry,
 * giving either a byte offset or, for compressed objects, an object-stream number and an index
 * within it. After offsets are queued with addOffset, load walks the chain of classic xref tables
 * and XRef streams from those offsets. If that walk fails or yields no trailer, load rescans the
 * whole file in recovery mode, and an Encrypt dictionary plus an ID array then set up a decryptor.
 * readObject resolves numbers through entries and memoizes results in objectCache, where addObject
 * also places new objects numbered downward from Integer.MAX_VALUE.
 */
package org.wellarel.melvatro.npdf.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.wellarel.melvatro.npdf.parser.obj.ObjectId;
import org.wellarel.melvatro.npdf.parser.obj.PdfArray;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfElement;
import org.wellarel.melvatro.npdf.parser.obj.PdfKeyword;
import org.wellarel.melvatro.npdf.parser.obj.PdfNull;
import org.wellarel.melvatro.npdf.parser.obj.PdfNumber;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfReference;
import org.wellarel.melvatro.npdf.parser.obj.PdfStream;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;
import org.wellarel.melvatro.npdf.parser.stream.PdfInputStream;

public class XRef {
	/**
	 * Trailer dictionary chosen by load: the chain's first section, or the trailer found by
	 * rebuildXref; it stays unset when neither yields one.
	 */
	public PdfDictionary trailer;
	/**
	 * Dictionary of the first section read by readXrefChain; sections reached later through Prev
	 * or XRefStm never replace it, so it is what the chain returns.
	 */
	private PdfDictionary firstTrailer;
	private PdfInputStream reader;
	/**
	 * Integer object number to Entry; every writer except rebuildXref's scan skips numbers already
	 * present, so the first entry seen for a number wins.
	 */
	private HashMap entries;
	/**
	 * Offsets already queued, checked before a Prev or XRefStm offset is added to pendingOffsets.
	 */
	private HashMap seenOffsets;
	/**
	 * Offsets of XRef stream objects found during the recovery scan, each read on its own
	 * afterwards.
	 */
	private Vector scannedObjects;
	/**
	 * Integer object number to parsed object; holds both objects read from the file and objects
	 * registered by addObject.
	 */
	private HashMap objectCache;
	/**
	 * Resume point inside a classic table; non-null only while a table is being read.
	 */
	private ParseState tableState;
	/**
	 * Resume point inside an XRef stream; reset to null once the stream is fully read.
	 */
	private StreamState streamState;
	/**
	 * Work list for readXrefChain, which appends to it while iterating, so the loop also visits
	 * offsets discovered along the way.
	 */
	private Vector pendingOffsets;
	/**
	 * Set by load when the trailer has an Encrypt dictionary and an ID array; readObject decrypts
	 * with it unless asked for raw data.
	 */
	public Crypto.Decryptor decryptor;
	public Crypto.Decryptor cipher;
	public int parseOffset;
	private String password;
	/**
	 * Decremented before each use, so the first object passed to addObject gets Integer.MAX_VALUE
	 * - 1.
	 */
	public int newObjectNumber = Integer.MAX_VALUE;
	/**
	 * Keys are "number:generation", so each pair maps to a single shared ObjectId.
	 */
	public HashMap objectsByKey = new HashMap();

	public XRef(PdfInputStream input, String password) {
		this.reader = input;
		this.entries = new HashMap();
		this.seenOffsets = new HashMap();
		this.scannedObjects = new Vector();
		this.pendingOffsets = new Vector();
		this.objectCache = new HashMap();
		this.password = password;
	}

	/**
	 * Interns ObjectIds: the pair 12, 0 builds key "12:0", and every later call with that pair
	 * returns the same instance.
	 */
	public ObjectId getReference(int number, int generation) {
		String key = new StringBuffer().append(number).append(":").append(generation).toString();
		ObjectId id = (ObjectId) this.objectsByKey.get(key);
		if (id == null) {
			id = new ObjectId(number, generation, this);
			this.objectsByKey.put(key, id);
		}

		return id;
	}

	/**
	 * Queues a starting offset for the chain walk; load without recovery reads only what has been
	 * queued here.
	 */
	public void addOffset(PdfNumber offset) {
		this.pendingOffsets.add(offset);
	}

	/**
	 * Tries the normal chain first; an exception or a null trailer triggers exactly one retry with
	 * recovery true. In recovery an exception is rethrown, and a null trailer is only logged,
	 * leaving trailer unchanged.
	 */
	public void load(int offset, boolean recovery) throws Exception {
		this.parseOffset = offset;
		PdfDictionary trailerDict = null;

		try {
			if (!recovery) {
				trailerDict = this.readXrefChain(false);
			} else {
				Log.info("Re-indexing all PDF objects");
				trailerDict = this.rebuildXref();
			}
		} catch (Exception e) {
			if (!recovery) {
				Log.warn("Attempt to re-parse in recovery mode");
				this.load(offset, true);
				return;
			}

			throw e;
		}

		if (trailerDict == null) {
			if (!recovery) {
				Log.warn("Attempt to re-parse PDF in recovery mode");
				this.load(offset, true);
				return;
			}

			Log.warn("Cannot read document XREF");
		} else {
			trailerDict.setXRef(this);
			this.trailer = trailerDict;
			PdfDictionary encryptDict = null;
			// The Encrypt entry is resolved before this call assigns decryptor, so the encryption
			// dictionary itself is parsed without decryption.
			PdfObject encryptRef = this.trailer.get("Encrypt");
			if (encryptRef != null) {
				encryptDict = (PdfDictionary) this.resolve((PdfObject) encryptRef);
			}

			if (encryptDict != null) {
				PdfObject id = trailerDict.get("ID");
				// Without an ID array no decryptor is created, even when Encrypt is present; an
				// empty array passes a null first ID.
				if (id != null && id.getType() == 9) {
					PdfArray idArray = (PdfArray) id;
					byte[] firstId = null;
					if (idArray.size() > 0) {
						firstId = ((PdfString) idArray.get(0)).getBytes();
					}

					this.decryptor = new Crypto.Decryptor(encryptDict, firstId, this.password);
				}
			}
		}

	}

	/**
	 * On the first call, records the lexer's current position and the parser's two lookaheads so
	 * readSubsections can start there. If an exception escapes, tableState keeps the last entry
	 * position for a later call. After the trailer keyword the next object must be a dictionary;
	 * tableState is cleared first, so the next table starts fresh.
	 */
	public PdfDictionary readTrailer(PdfParser parser) throws ParserException {
		if (this.tableState == null) {
			this.tableState = new ParseState(0, parser.lexer.stream.position, parser.lookahead1, parser.lookahead2);
		}

		if (this.readSubsections(parser) != PdfKeyword.of("trailer")) {
			throw new ParserException("invalid XRef table: could not find trailer dictionary");
		} else {
			PdfObject value = parser.next();
			this.tableState = null;
			if (value.getType() != 10) {
				throw new ParserException("invalid XRef table: could not parse trailer dictionary");
			} else {
				return (PdfDictionary) value;
			}
		}
	}

	// Reads the subsections of a classic XRef table up to the "trailer" keyword;
	// the position reached is kept in tableState so that parsing can resume.
	public PdfObject readSubsections(PdfParser parser) throws ParserException {
		// Restores the saved position and lookaheads, so a resumed call re-reads from the start of
		// the interrupted entry.
		PdfInputStream stream = parser.lexer.stream;
		stream.position = this.tableState.position;
		parser.lookahead1 = this.tableState.base;
		parser.lookahead2 = this.tableState.lexFlag;

		while (true) {
			// A subsection header is read only when none is pending; reaching the trailer keyword
			// instead ends the table.
			if (this.tableState.firstObject == null || this.tableState.count == null) {
				PdfObject token;
				if ((token = parser.next()) == PdfKeyword.of("trailer")) {
					// Any entry stored for object 0 at this point ends parsing with an error.
					Entry firstEntry = (Entry) this.entries.get(new Integer(0));
					if (firstEntry != null && !firstEntry.free) {
						throw new ParserException("invalid XRef table: unexpected first object");
					}

					return token;
				}

				this.tableState.firstObject = token;
				this.tableState.count = parser.next();
			}

			PdfObject firstObject = this.tableState.firstObject;
			PdfObject count = this.tableState.count;
			if (firstObject.getType() != 7 || count.getType() != 7) {
				throw new ParserException("invalid XRef table: wrong types in subsection header");
			}

			int end = ((PdfNumber) count).value;

			// Saves state before each entry is read, so a failure inside an entry resumes at that
			// entry rather than mid-triple.
			for (int index = this.tableState.index; index < end; ++index) {
				this.tableState.position = stream.position;
				this.tableState.index = index;
				this.tableState.base = parser.lookahead1;
				this.tableState.lexFlag = parser.lookahead2;
				PdfObject offsetToken = parser.next();
				PdfObject generationToken = parser.next();
				PdfObject typeToken = parser.next();
				Entry entry = new Entry();
				if (typeToken == PdfKeyword.of("f")) {
					entry.free = true;
				} else if (typeToken == PdfKeyword.of("n")) {
					entry.uncompressed = true;
				}

				// Each entry must be two numbers followed by the keyword f or n; anything else
				// fails the whole table.
				if (offsetToken.getType() == 7 && generationToken.getType() == 7 && (entry.free || entry.uncompressed)) {
					entry.offset = ((PdfNumber) offsetToken).value;
					entry.generation = ((PdfNumber) generationToken).value;
					// Object numbers count up from the subsection header: header "10 3" gives
					// objects 10, 11 and 12 at index 0, 1 and 2.
					entry.objectNumber = index + ((PdfNumber) firstObject).value;
					// Free entries and zero offsets are dropped, and an already-known number keeps
					// its earlier entry.
					if (!entry.free && entry.offset != 0 && !this.entries.containsKey(new Integer(entry.objectNumber))) {
						this.entries.put(new Integer(entry.objectNumber), entry);
					}
				} else {
					throw new ParserException(new StringBuffer().append("invalid entry in XRef subsection: ").append(firstObject).append(", ").append(count).toString());
				}
			}

			// Clears the header and index so the next loop pass reads a new subsection header.
			this.tableState.index = 0;
			this.tableState.position = stream.position;
			this.tableState.base = parser.lookahead1;
			this.tableState.lexFlag = parser.lookahead2;
			this.tableState.firstObject = null;
			this.tableState.count = null;
		}
	}

	/**
	 * Without Index, the whole stream covers one range starting at 0: Size 5 gives objects 0 to 4.
	 * The state is built only on the first call, and it is discarded after all entries are read.
	 */
	public PdfDictionary readXrefStream(PdfInputStream stream) throws ParserException {
		if (this.streamState == null) {
			PdfDictionary dict = stream.dictionary;
			PdfArray widths = (PdfArray) dict.get("W");
			PdfArray index = (PdfArray) dict.get("Index");
			if (index == null) {
				index = new PdfArray(this);
				index.add(new PdfNumber(0));
				index.add((PdfNumber) dict.get("Size"));
			}

			this.streamState = new StreamState(index, widths, 0, stream.position);
		}

		this.readStreamEntries(stream);
		this.streamState = null;
		return stream.dictionary;
	}

	/**
	 * Decodes fixed-width binary rows, one per object, for each (start, count) pair in the ranges
	 * array. Field widths come from W; with W [1 2 1], the bytes 01 00 1A 00 give type 1, offset
	 * 26 and generation 0.
	 */
	public void readStreamEntries(PdfInputStream stream) throws ParserException {
		StreamState state = this.streamState;
		stream.position = state.savedPos;
		PdfArray widths = state.widths;
		PdfNumber typeWidth = (PdfNumber) widths.get(0);
		PdfNumber offsetWidth = (PdfNumber) widths.get(1);
		PdfNumber generationWidth = (PdfNumber) widths.get(2);
		PdfArray ranges = state.ranges;

		// Each pass consumes one (start, count) pair; a trailing unpaired value is ignored.
		while (ranges.size() > 1) {
			PdfNumber start = (PdfNumber) ranges.get(0);
			PdfNumber count = (PdfNumber) ranges.get(1);
			if (start.getType() != 7 || count.getType() != 7) {
				throw new ParserException(new StringBuffer().append("invalid XRef range fields: ").append(start).append(", ").append(count).toString());
			}

			if (typeWidth.getType() != 7 || offsetWidth.getType() != 7 || generationWidth.getType() != 7) {
				throw new ParserException(new StringBuffer().append("invalid XRef entry fields length: ").append(start).append(", ").append(count).toString());
			}

			// Resumes inside the current range when a previous call stopped there.
			int index = state.rangeIndex;

			for (; index < count.value; ++index) {
				state.rangeIndex = index;
				state.savedPos = stream.position;
				int type = 0;
				int offset = 0;
				int generation = 0;

				int k;
				for (k = 0; k < typeWidth.value; ++k) {
					// Fields are big-endian: each byte is shifted in below the bits read so far.
					type = type << 8 | stream.read();
				}

				// a missing type field defaults to an uncompressed entry
				if (typeWidth.value == 0) {
					type = 1;
				}

				for (k = 0; k < offsetWidth.value; ++k) {
					offset = offset << 8 | stream.read();
				}

				for (k = 0; k < generationWidth.value; ++k) {
					generation = generation << 8 | stream.read();
				}

				Entry entry = new Entry();
				entry.offset = offset;
				entry.generation = generation;
				switch(type) {
				case 0:
					entry.free = true;
					break;
				case 1:
					entry.uncompressed = true;
					break;
				// Type 2 leaves both flags false, marking a compressed entry whose offset is an
				// object stream number and whose generation is an index into that stream.
				case 2:
					break;
				default:
					throw new ParserException(new StringBuffer().append("invalid XRef entry type: ").append(type).toString());
				}

				entry.objectNumber = index + start.value;
				if (!entry.free && entry.offset != 0 && !this.entries.containsKey(new Integer(entry.objectNumber))) {
					this.entries.put(new Integer(entry.objectNumber), entry);
				}
			}

			// The finished pair is removed, so the next pass reads the following pair from
			// positions 0 and 1.
			state.rangeIndex = 0;
			state.savedPos = stream.position;
			ranges.remove(0);
			ranges.remove(0);
		}

	}

	/**
	 * Returns the characters from pos up to the first CR, LF or '%' byte, or up to the end of the
	 * data, with each byte cast directly to a char.
	 */
	private String readLine(byte[] data, int pos) {
		String line = "";

		byte current;
		for (current = data[pos]; current != 13 && current != 10 && current != 37; current = data[pos]) {
			++pos;
			if (pos >= data.length) {
				break;
			}

			line = new StringBuffer().append(line).append((char) current).toString();
		}

		return line;
	}

	/**
	 * Returns the distance from pos to the first match of pattern, not an absolute index: "abxref"
	 * from 0 with "xref" gives 2. With no match it returns dataLength - pos, which callers add to
	 * pos to reach the end.
	 */
	private int indexOf(byte[] data, int pos, byte[] pattern) {
		int patternLength = pattern.length;
		int dataLength = data.length;

		int distance;
		int matched;
		for (distance = 0; pos < dataLength; ++distance) {
			for (matched = 0; matched < patternLength && data[pos + matched] == pattern[matched]; ++matched) {
				;
			}

			if (matched >= patternLength) {
				return distance;
			}

			++pos;
		}

		return distance;
	}

	// Recovery mode: scans the whole file for "N G obj" headers and xref sections.
	private PdfDictionary rebuildXref() throws Exception {
		byte[] trailerBytes = new byte[]{'t', 'r', 'a', 'i', 'l', 'e', 'r'};
		byte[] startxrefBytes = new byte[]{'s', 't', 'a', 'r', 't', 'x', 'r', 'e', 'f'};
		byte[] endobjBytes = new byte[]{'e', 'n', 'd', 'o', 'b', 'j'};
		byte[] xrefTypeBytes = new byte[]{'/', 'X', 'R', 'e', 'f'};
		this.reader.position = 0;
		byte[] data = this.reader.getBytes();
		int pos = this.reader.startOffset;
		int length = data.length;
		Vector trailerPositions = new Vector();

		while (pos < length) {
			byte current = data[pos];
			if (current != 32 && current != 9 && current != 13 && current != 10) {
				if (current == 37) {
					// skip a comment up to the end of the line
					++pos;

					while (pos < length) {
						current = data[pos];
						if (current == 13 || current == 10) {
							break;
						}

						++pos;
					}
					continue;
				}

				String line = this.readLine(data, pos);
				if ("xref".equals(line)) {
					int trailerPos = pos + this.indexOf(data, pos, trailerBytes);
					Integer trailerOffset = new Integer(trailerPos);
					trailerPositions.add(trailerOffset);
					pos = trailerPos + this.indexOf(data, trailerPos, startxrefBytes);
				} else {
					StringTokenizer tokenizer = new StringTokenizer(line, " ");
					if (tokenizer.countTokens() == 3) {
						String numberToken = tokenizer.nextToken();
						String generationToken = tokenizer.nextToken();
						String keywordToken = tokenizer.nextToken();

						try {
							int number = Integer.parseInt(numberToken);
							if ("obj".equals(keywordToken)) {
								Entry entry = new Entry();
								entry.offset = pos;
								entry.objectNumber = number;
								entry.generation = Integer.parseInt(generationToken);
								entry.uncompressed = true;
								this.entries.put(new Integer(number), entry);
							}

							int objectLength = this.indexOf(data, pos, endobjBytes);
							// Adds the length of "endobj" plus one byte, capped at the end of the
							// data.
							objectLength = Math.min(objectLength + 7, length - pos);
							byte[] objectBytes = new byte[objectLength];
							System.arraycopy(data, pos, objectBytes, 0, objectLength);
							int xrefTypePos = this.indexOf(objectBytes, 0, xrefTypeBytes);
							// "/XRef" not continued by a letter marks an XRef stream object
							if (xrefTypePos < objectLength && objectBytes[xrefTypePos + 5] < '@') {
								this.scannedObjects.add(new PdfNumber(pos));
								this.seenOffsets.put(new PdfNumber(pos), Boolean.TRUE);
							}

							pos += objectLength;
							continue;
						} catch (NumberFormatException e) {
							// A non-numeric first token means the line is not a header; the scan
							// moves one byte past it.
							pos += line.length() + 1;
							continue;
						}
					}

					pos += line.length() + 1;
				}
			} else {
				++pos;
			}
		}

		int count = this.scannedObjects.size();

		// Each XRef stream is walked as its own chain in lenient mode, so a broken stream yields
		// null instead of aborting; its entries only fill numbers the scan did not find.
		for (int k = 0; k < count; ++k) {
			this.pendingOffsets.clear();
			this.pendingOffsets.add(this.scannedObjects.get(k));
			this.readXrefChain(true);
		}

		PdfDictionary found = null;
		count = trailerPositions.size();

		// Trailers are tried in file order; the first dictionary with an ID is returned, otherwise
		// the last valid trailer dictionary seen.
		for (int k = 0; k < count; ++k) {
			this.reader.position = (Integer) trailerPositions.get(k);
			PdfParser parser = new PdfParser(new Lexer(this.reader), true, this);
			if (parser.next() == PdfKeyword.of("trailer")) {
				PdfObject value = parser.next();
				if (value.getType() == 10) {
					found = (PdfDictionary) value;
					if (found.containsKey("ID")) {
						return found;
					}
				}
			}
		}

		if (found != null) {
			return found;
		} else {
			throw new ParserException("invalid PDF structure");
		}
	}

	/**
	 * A keyword "xref" at an offset means a classic table; a number there means an "N G obj"
	 * stream holding an XRef stream. Every section's Prev, and a table's XRefStm, is queued unless
	 * already seen. Errors are logged; lenient mode then returns null, otherwise a generic
	 * exception is thrown, which makes load fall back to recovery.
	 */
	public PdfDictionary readXrefChain(boolean lenient) throws Exception {
		try {
			for (int k = 0; k < this.pendingOffsets.size(); ++k) {
				PdfNumber offset = (PdfNumber) this.pendingOffsets.get(k);
				this.reader.position = offset.value;
				PdfParser parser = new PdfParser(new Lexer(this.reader), true, this);
				PdfObject token = parser.next();
				PdfDictionary section = null;
				if (token == PdfKeyword.of("xref")) {
					section = this.readTrailer(parser);
					if (this.firstTrailer == null) {
						this.firstTrailer = section;
					}

					// A numeric XRefStm is queued as an extra section, so its stream entries fill
					// numbers the table left unset.
					PdfObject xrefStm = section.get("XRefStm");
					if (xrefStm != null && xrefStm.getType() == 7) {
						PdfNumber xrefStmOffset = (PdfNumber) xrefStm;
						if (!this.seenOffsets.containsKey(xrefStmOffset)) {
							this.seenOffsets.put(xrefStmOffset, Boolean.TRUE);
							this.pendingOffsets.add(xrefStmOffset);
						}
					}
				} else if (token.getType() == 7) {
					PdfObject streamObject;
					// The sequence must be number, number, the obj keyword, then a stream; each
					// read advances the parser, so the order matters.
					if (parser.next().getType() != 7 || parser.next() != PdfKeyword.of("obj")
							|| (streamObject = parser.next()).getType() != 11) {
						throw new ParserException("corrupted XRef stream");
					}

					section = this.readXrefStream(((PdfStream) streamObject).data);
					if (this.firstTrailer == null) {
						this.firstTrailer = section;
					}

					if (section == null) {
						throw new ParserException("failed to read XRef stream");
					}
				}

				if (section != null) {
					PdfObject prev = section.get("Prev");
					if (prev != null && prev.getType() == 7) {
						if (!this.seenOffsets.containsKey(prev)) {
							this.seenOffsets.put(prev, Boolean.TRUE);
							this.pendingOffsets.add(prev);
						}
					} else if (prev != null && prev.getType() == 2) {
						PdfNumber prevOffset = new PdfNumber(((PdfReference) prev).reference.number);
						if (!this.seenOffsets.containsKey(prevOffset)) {
							this.seenOffsets.put(prevOffset, Boolean.TRUE);
							this.pendingOffsets.add(prevOffset);
						}
					}
				}
			}

			return this.firstTrailer;
		} catch (Exception e) {
			Log.warn(new StringBuffer().append("(error while reading XRef): ").append(e).toString());
			if (lenient) {
				return null;
			}

			throw new Exception("xref parsing failed");
		}
	}

	/**
	 * Returns null for numbers with no entry, free entries, or a zero offset, so callers treat all
	 * three as missing.
	 */
	private Entry findEntry(int number) {
		Entry entry = (Entry) this.entries.get(new Integer(number));
		return entry == null ? null : (!entry.free && entry.offset != 0 ? entry : null);
	}

	/**
	 * Passes null and direct objects through unchanged; only references are read from the file.
	 */
	public PdfObject resolve(PdfObject object) throws ParserException {
		return object == null ? null : (object.getType() != 2 ? object : this.resolveIndirect((PdfReference) object));
	}

	/**
	 * Reads through the XRef that owns the id, which can differ from this one.
	 */
	public PdfObject resolveRef(ObjectId id, boolean raw) throws ParserException {
		return id.xref != this ? id.xref.readObject(id.number, id.generation, raw) : this.readObject(id.number, id.generation, raw);
	}

	public PdfObject resolveIndirect(PdfReference ref) throws ParserException {
		int number = ref.target.number;
		int generation = ref.target.generation;
		return this.readObject(number, generation, false);
	}

	/**
	 * The cache is keyed by number only, and a cached element gets its reference reset to the
	 * requested pair. An uncompressed entry is parsed at its offset after checking the "number
	 * generation obj" header. A compressed entry is read by unpacking its object stream, which
	 * also caches each sibling object whose entry points back to that stream and index.
	 */
	public PdfObject readObject(int number, int generation, boolean raw) throws ParserException {
		Integer key = new Integer(number);
		PdfObject cached = (PdfObject) this.objectCache.get(key);
		if (cached instanceof PdfElement) {
			PdfElement element = (PdfElement) cached;
			if (element != null) {
				if (element instanceof PdfElement) {
					element.reference = this.getReference(number, generation);
				}

				return element;
			}
		} else if (cached instanceof PdfObject) {
			System.out.println(new StringBuffer().append("Object: ").append(cached).toString());
			return new PdfNull(this);
		}

		Entry entry = this.findEntry(number);
		if (entry == null) {
			this.objectCache.remove(key);
			return null;
		} else {
			if (entry.uncompressed) {
				// The generation must match only for uncompressed entries; in compressed ones the
				// generation field holds the stream index instead.
				if (entry.generation != generation) {
					throw new ParserException(new StringBuffer().append("inconsistent generation in XRef (").append(number).append(" ").append(entry.generation).append(")").toString());
				} else {
					// The substream is opened without a decryptor; decryption happens per object
					// through the parser using the object's own key.
					PdfInputStream objectStream = this.reader.subStream(entry.offset, -1, (Crypto.Decryptor) null);
					PdfParser parser = new PdfParser(new Lexer(objectStream), true, this);
					PdfObject numberToken = parser.next();
					PdfObject generationToken = parser.next();
					PdfObject keyword = parser.next();
					if (numberToken.getType() == 7 && number == ((PdfNumber) numberToken).value && generationToken.getType() == 7 && ((PdfNumber) generationToken).value == generation && keyword.getType() == 13) {
						if (keyword != PdfKeyword.of("obj")) {
							// A keyword such as "obj5" is split, and its trailing digits are
							// returned as a number.
							if (((PdfKeyword) keyword).text.indexOf("obj") == 0) {
								try {
									return new PdfNumber(Integer.parseInt(((PdfKeyword) keyword).text.substring("obj".length()), 10));
								} catch (NumberFormatException e) {
									;
								}
							}

							throw new ParserException(new StringBuffer().append("bad XRef entry (").append(number).append(" ").append(entry.generation).append(")").toString());
						} else {
							PdfObject value;
							if (this.decryptor != null && !raw) {
								try {
									value = parser.nextDecrypted(this.decryptor.objectKey(number, generation));
								} catch (Exception e) {
									e.printStackTrace();
									// If decryption fails, the object is read again with raw set,
									// which skips decryption.
									value = this.readObject(number, generation, true);
								}
							} else {
								value = parser.next();
							}

							if (value instanceof PdfElement) {
								((PdfElement) value).reference = this.getReference(number, generation);
								((PdfElement) value).xref = this;
							}

							this.objectCache.put(key, value);
							return value;
						}
					} else {
						throw new ParserException(new StringBuffer().append("corrupted XRef entry (").append(number).append(" ").append(entry.generation).append(")").toString());
					}
				}
			} else {
				// compressed entry: offset is the object stream number, generation the index within it
				int streamNumber = entry.offset;
				// Object streams are always looked up with generation 0.
				PdfStream objStm = (PdfStream) this.resolveIndirect(new PdfReference(this.getReference(streamNumber, 0), this));
				if (objStm.getType() != 11) {
					throw new ParserException("bad ObjStm stream");
				} else {
					PdfElement first = objStm.get("First");
					PdfElement count = objStm.get("N");
					if (first.getType() == 7 && count.getType() == 7) {
						int objectCount = ((PdfNumber) count).value;
						PdfParser parser = new PdfParser(new Lexer(objStm.data), false, this);
						parser.inObjectStream = true;
						Vector objects = new Vector();
						Vector numbers = new Vector();

						// The header holds N pairs of object number and offset; offsets are only
						// type-checked, and objects are then parsed one after another in header
						// order.
						for (int k = 0; k < objectCount; ++k) {
							PdfObject numberToken = parser.next();
							if (numberToken.getType() != 7) {
								throw new ParserException(new StringBuffer().append("invalid object number in the ObjStm stream: ").append(numberToken).toString());
							}

							numbers.add((PdfNumber) numberToken);
							PdfObject offsetToken = parser.next();
							if (offsetToken.getType() != 7) {
								throw new ParserException(new StringBuffer().append("invalid object offset in the ObjStm stream: ").append(offsetToken).toString());
							}
						}

						for (int k = 0; k < objectCount; ++k) {
							objects.add(parser.next());
							PdfNumber objectNumber = (PdfNumber) numbers.get(k);
							Entry member = (Entry) this.entries.get(new Integer(objectNumber.value));
							// A sibling is cached only when its own entry names this stream and
							// this position, so stale or conflicting entries are not overwritten.
							if (member != null && member.offset == streamNumber && member.generation == k) {
								this.objectCache.put(new Integer(objectNumber.value), objects.get(k));
							}
						}

						if (entry.generation < 0 || entry.generation >= objects.size()) {
							throw new ParserException("bad XRef entry for compressed object");
						}

						PdfElement element = (PdfElement) objects.get(entry.generation);
						if (element == null) {
							throw new ParserException("bad XRef entry for compressed object");
						} else {
							if (element instanceof PdfElement) {
								element.reference = this.getReference(number, generation);
								element.xref = this;
							}

							return element;
						}
					} else {
						throw new ParserException("invalid first and n parameters for ObjStm stream");
					}
				}
			}
		}
	}

	/**
	 * Registers a new in-memory object under the next number below newObjectNumber and caches it,
	 * so readObject returns it directly. A null element returns -1 without consuming a number.
	 */
	public int addObject(PdfElement element) {
		if (element == null) {
			return -1;
		} else {
			element.reference = this.getReference(--this.newObjectNumber, 0);
			element.reference.isNew = true;
			this.objectCache.put(new Integer(this.newObjectNumber), element);
			return element.reference.number;
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("xref\n");
		// TreeMap orders the Integer keys, so lines come out sorted by object number.
		TreeMap sorted = new TreeMap(this.entries);
		Iterator iterator = sorted.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			Entry entry = (Entry) mapEntry.getValue();
			// Compressed entries print " c"; free entries additionally get " f".
			buffer.append(entry.objectNumber).append(' ').append(entry.generation).append(' ').append(entry.offset).append(entry.uncompressed ? " n" : " c").append(entry.free ? " f" : "").append('\n');
		}

		buffer.append("\n");
		return buffer.toString();
	}

	/**
	 * Resume point for decoding an XRef stream: the remaining range pairs, the field widths, the
	 * index within the current range and the byte position of the current row.
	 */
	public class StreamState {
		public PdfArray ranges;
		public PdfArray widths;
		public int rangeIndex;
		public int savedPos;

		public StreamState(PdfArray ranges, PdfArray widths, int rangeIndex, int savedPos) {
			this.ranges = ranges;
			this.widths = widths;
			this.rangeIndex = rangeIndex;
			this.savedPos = savedPos;
		}
	}

	/**
	 * The meaning of offset and generation depends on the flags: with both flags false the entry
	 * is compressed, and they hold the stream number and index.
	 */
	public class Entry {
		public int offset;
		public int objectNumber;
		public int generation;
		public boolean free;
		public boolean uncompressed;

		public String toString() {
			return new StringBuffer().append(this.objectNumber).append(":").append(this.generation).append(" ").append(this.free ? "free, " : "").append(this.uncompressed ? "uncomp, " : "").append(this.offset).toString();
		}
	}

	/**
	 * Resume point for a classic table: the entry index, byte position and two parser lookahead
	 * values, plus the pending subsection header, null until read.
	 */
	public class ParseState {
		public int index;
		public int position;
		public PdfObject base;
		public PdfObject lexFlag;
		public PdfObject firstObject;
		public PdfObject count;

		public ParseState(int index, int position, PdfObject base, PdfObject lexFlag) {
			this.index = index;
			this.position = position;
			this.base = base;
			this.lexFlag = lexFlag;
		}
	}
}
