/*
 * Turns an HTML character stream into a flat TokenList of start tags, text, doctype, directives,
 * style, script and svg elements and character data, using recursive descent over the Lexer. The
 * parse methods take tokens by kind through consume(), which moves tokenHead along a linked
 * Token buffer. They peek at the next kind through nextKind(), which caches it in currentKind.
 * The peek methods look two tokens ahead with a separate cursor over the same buffer, without
 * consuming anything. A malformed tag, element or doctype is caught: the lexer is switched to
 * state 8 and the tokens are returned as character data. Only an ENCODING_CHANGE exception leaves
 * a start tag, so the caller can reparse with a different charset.
 */
package org.wellarel.html.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.wellarel.css.util.AttributeMap;
import org.wellarel.css.util.Attribute;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.ElementKind;
import org.wellarel.html.parser.tokens.CharsToken;
import org.wellarel.html.parser.tokens.EndTagToken;
import org.wellarel.html.parser.tokens.EndOfInputToken;
import org.wellarel.html.parser.tokens.ScriptElementToken;
import org.wellarel.html.parser.tokens.StartTagToken;
import org.wellarel.html.parser.tokens.StyleElementToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.TokenList;

public class TokenParser implements ParserConstants {
	
	/**
	 * Matched with == in parseStartTag, so a start tag counts as meta only when its tag field is
	 * this very object.
	 */
	public static final ElementKind META = ElementKind.of("meta");
	
	/**
	 * The charset the input is decoded with; byte order marks and meta charsets that differ from
	 * it raise ENCODING_CHANGE.
	 */
	private String encoding = null;
	/**
	 * Stays true unless the three-argument constructor clears it; while true, meta tags are never
	 * checked for a charset, though byte order marks still are.
	 */
	private boolean charsetFixed = true;
	/**
	 * True while an svg body is parsed; every CharsToken built from ordinary content takes this
	 * flag.
	 */
	private boolean inForeignContent;
	/**
	 * Set after a malformed start tag is dropped; the next chars token that ends with ">" is then
	 * replaced by empty text and the flag is cleared.
	 */
	private boolean skipToTagEnd;

	public HtmlLexer lexer;
	CharStream charStream;
	/**
	 * Last consumed token; tokens read ahead but not yet consumed hang off its next chain. It
	 * starts as an empty sentinel node.
	 */
	public Token tokenHead;
	/**
	 * Set by nextKind to the buffered token after tokenHead.
	 */
	public Token previousToken;
	/**
	 * Kind of tokenHead.next, or -1 when not yet fetched; consume and advance reset it to -1.
	 */
	private int currentKind;
	/**
	 * Lookahead scan position; anchor is the furthest token the current scan has reached, and only
	 * steps there reduce lookaheadDepth.
	 */
	private Token cursor; 
	private Token anchor;
	/**
	 * Tokens the current lookahead may still read; reaching zero on a match ends the scan with the
	 * bailout.
	 */
	private int lookaheadDepth;
	/**
	 * Count of consumed tokens; it is the position used by choice points and lookahead records.
	 */
	private int tokenCount;
	/**
	 * For each of the 11 choice points, the tokenCount at which its default branch was last taken;
	 * generateParseError uses a point's first set only when this equals the current tokenCount.
	 */
	private final int[] choiceTokenIndex = new int[11];
	/**
	 * Per choice point, bit j of firstSetA marks kind j as expected, and bit j of firstSetB marks
	 * kind 32 + j.
	 */
	private static int[] firstSetA;
	private static int[] firstSetB;
	/**
	 * One record chain per peek method: 0 start tag, 1 style, 2 script, 3 svg, 4 end tag. The
	 * chains are replayed when an error report is built.
	 */
	private final Lookahead[] lookaheads = new Lookahead[5];
	/**
	 * True only inside replayLookaheads, where it makes scanToken record the kinds it tests.
	 */
	private boolean recording = false;
	/**
	 * Counts successful consumes; after every 101 the lookahead records are pruned.
	 */
	private int lookaheadCount = 0;
	/**
	 * One shared instance, thrown whenever a lookahead succeeds.
	 */
	private final ParseBailout bailout = new ParseBailout();
	private List expansions = new ArrayList();
	private int[] scratchSeq;

	static {
		initFirstSetA();
		initFirstSetB();
	}

	/**
	 * The sentinel tokenHead's next becomes the first real token. Choice points start at -1, so
	 * none matches tokenCount 0.
	 */
	public TokenParser(Reader reader) {
		charStream = new CharStream(reader, 1, 1);
		lexer = new HtmlLexer(charStream);
		tokenHead = new Token();
		currentKind = -1;
		tokenCount = 0;
		for (int i = 0; i < 11; i++) choiceTokenIndex[i] = -1;
		for (int i = 0; i < lookaheads.length; i++) lookaheads[i] = new Lookahead();
	}
	
	/**
	 * Passing charsetFixed false turns on the meta charset check in parseStartTag.
	 */
	public TokenParser(Reader reader, String encoding, boolean charsetFixed) {
		this(reader);
		this.encoding = encoding;
		this.charsetFixed = charsetFixed;
	}
	
	private static String collectText(Token start, Token end) {
		// concatenates the text of the tokens from start through end,
		// each preceded by the text of its child token chain

		StringBuffer sb = new StringBuffer();
		Token node = start;
		// The loop stops after end, so end is included; end must be reachable from start by next
		// links, or node becomes null and node.specialToken throws.
		while (node != end.next) {
			if (node.specialToken != null) {
				Token child = node.specialToken;
				while (child.specialToken != null) child = child.specialToken;
				while (child != null) {
					sb.append(child.image);
					child = child.next;
				}
			}
			sb.append(node.image);
			node = node.next;
		}
		return sb.toString();
	}

	/**
	 * <p><code><i>document</i></code>: <math><br/>
	 * <br/>
	 * <i> : [ token ]<sup>*</sup> &lt;0&gt;</i><br/>
	 * <br/>
	 * </math></p>
	 *
	 * @throws ParseException
	 */
	public final TextUtil parseDocument() throws ParseException {
		// parseTokens stops at the first kind outside its set; consume(0) then requires kind 0
		// there, or throws.
		TokenList list = parseTokens();
		
		consume(0);
		return new TextUtil(list);
	}

	/**
	 * <p><code><i>tokens</i></code>: <math> <br/>
	 * <br/>
	 * <i> : [ token ]<sup>*</sup></i><br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final TokenList parseTokens() throws ParseException {
		int n;
		TokenList list = new TokenList(4000);
		label_1:
				while (true) {
					// Reuses the cached kind if nextKind already fetched it and no consume has
					// happened since.
					n = (currentKind == -1) ? nextKind() : currentKind;
					switch (n) {
						case 9:
						case 11:
						case 12:
						case 14:
						case 15:
						case 16:
							list.add(parseToken());
							break;
						default:
							break label_1;
					}
				}
		// Marks choice point 0 at this position, so a failing consume(0) reports its first set as
		// expected.
		choiceTokenIndex[0] = tokenCount;
		return list;
	}

	/**
	 * <p><code><i>token</i></code>: <math> <br/>
	 * <br/>
	 * <i> : startTag | text | doctype | directive | styleElement | scriptElement | svgElement | endTag | chars</i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final org.wellarel.html.parser.tokens.Token parseToken() throws ParseException {
		int n;
		org.wellarel.html.parser.tokens.Token p;
		// True only when the next two tokens are kinds 11 then 20; otherwise the single next kind
		// chooses the branch.
		if (peekPlain(2)) {
			p = parseStartTag();
		} else {
			n = (currentKind == -1) ? nextKind() : currentKind;
			switch (n) {
				case 12:
					p = parseText();
					break;
				case 14:
					p = parseDoctype();
					break;
				case 15:
					p = parseDirective();
					break;
				default:
					// Each peek below tests a two-token opening: 11 followed by 17, 18, 19 or 21.
					choiceTokenIndex[1] = tokenCount;
					if (peekStyle(2)) { // style element
						p = parseStyleElement();
					} else if (peekScript(2)) { // script element
						p = parseScriptElement();
					} else if (peekSvg(2)) { // svg element
						p = parseSvgElement();
					} else if (peekEndTag(2)) {
						// The text of the kind 11 token is dropped and a literal "<" is put before
						// the kind 21 text.
						consume(11);
						// end tag, passed on as character data
						Token id = consume(21);
						p = new CharsToken("<" + id.image, inForeignContent);
					} else {
						n = (currentKind == -1) ? nextKind() : currentKind;
						switch (n) {
							case 16:
								Token token = consume(16);
								if (token.beginLine == 1 && token.beginColumn == 1) {
									// check for byte order mark (read as ISO-8859-1 characters, whatever the platform charset)
									byte[] bytes = token.image.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
									// Bytes ff fe: if the encoding is not UTF-16LE, the parse
									// aborts so the caller can switch. Otherwise the first two
									// characters are removed, and this CharsToken is always built
									// with true.
									if (bytes.length > 1 && ((0xff & bytes[0]) == 0xff) && ((0xff & bytes[1]) == 0xfe)) {
										// little endian encoding fffe
										if (!Document.charsetsEqual("UTF-16LE", encoding))
											throw new ParseException("ENCODING_CHANGE: " + 
													Document.getEncodingName("UTF-16LE"));
										if (token.image.length() > 2)
											p = new CharsToken(token.image.substring(2), true);
										else
											p = new CharsToken("", true);
										break;
									} 
									// Bytes fe ff are handled the same way for UTF-16BE.
									if (bytes.length > 1 && ((0xff & bytes[1]) == 0xff) && ((0xff & bytes[0]) == 0xfe)) {
										// big endian encoding feff
										if (!Document.charsetsEqual("UTF-16BE", encoding))
											throw new ParseException("ENCODING_CHANGE: " + 
													Document.getEncodingName("UTF-16BE"));
										if (token.image.length() > 2)
											p =  new CharsToken(token.image.substring(2), true);
										else
											p = new CharsToken("", true);
										break; 
									} 
									// Only the first two bytes, ef bb, are tested; if the encoding
									// is not UTF-8 the parse aborts, otherwise the first three
									// characters are removed.
									if (bytes.length > 2 && (0xff & bytes[0]) == 0xef && (0xff & bytes[1]) == 0xbb) {
										// utf-8 encoding efbb bf
										if (!Document.charsetsEqual("UTF-8", encoding))
											throw new ParseException("ENCODING_CHANGE: " + 
													Document.getEncodingName("UTF-8"));
										if (token.image.length() > 3)
											p = new CharsToken(token.image.substring(3), true);
										else
											p = new CharsToken("", true);
										break;
									}
								}
								// A token that does not end with ">" keeps its text, and the flag
								// stays set for the next token.
								if (skipToTagEnd && token.image.endsWith(">")) {
									skipToTagEnd = false;
									p = new CharsToken("", inForeignContent);
									break;
								}
								p = new CharsToken(token.image, inForeignContent);
								break;
							case 9:
								// Kind 9 becomes an EndOfInputToken, but parseTokens keeps
								// looping, because 9 is in its set.
								consume(9);
								p = new EndOfInputToken();
								break;
							default:
								choiceTokenIndex[2] = tokenCount;
								// consume(-1) fails unless the token's kind is -1, and throws the
								// error built by generateParseError with choice point 2's first
								// set as expected.
								consume(-1);
								throw new ParseException();
						}
					}
			}
		}
		return p;
	}

	/**
	 * <p><code><i>attributes</i></code>: <math> <br/>
	 * <br/>
	 * <i> : [attribute]<sup>*</sup></i><br/>
	 * <br/>
	 * </math></p>
	 *
	 * @throws ParseException
	 */
	public final AttributeMap parseAttributes() throws ParseException {
		int n;
		AttributeMap map = new AttributeMap();
		String name;

		label_2:
		while (true) {
			// The loop continues while the next kind is 23, the start of an attribute.
			n = (currentKind == -1) ? nextKind() : currentKind;
			switch (n) {
				case 23:
					Attribute attribute = parseAttribute();
					name = attribute.name;
					// An id or class without a value is not stored at all.
					if ("id".equals(name) || "class".equals(name)) {
						// id and class values are stored in lower case
						if (attribute.value != null) 
							map.put(name, TextUtil.normalize(attribute.value.toLowerCase()));
					} else {
						map.put(name, TextUtil.normalize(attribute.value));
					}
					break;
				default:
					choiceTokenIndex[4] = tokenCount;
					break label_2;
			}
		}
		return map;
	}

	/**
	 * <p><code><i>startTag</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;11&gt; &lt;20&gt; attributes ( &lt;24&gt; | &lt;25&gt; ) </i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final org.wellarel.html.parser.tokens.Token parseStartTag() throws ParseException {
		int n;
		AttributeMap attrs;
		// The tag's first token, kept so the recovery path can start from it.
		Token id, tail, start = peekToken(1);
		StartTagToken tag;
		try {
			consume(11);
			id = consume(20);
			attrs = parseAttributes();
			n = (currentKind == -1) ? nextKind() : currentKind;
			switch (n) {
				case 24:
					tail = consume(24);
					break;
				case 25:
					tail = consume(25);
					break;
				default:
					choiceTokenIndex[5] = tokenCount;
					consume(-1);
					throw new ParseException();
			}
			tag = new StartTagToken(id.image, attrs);
			// Kind 25 closes the tag as self-closing, and kind 24 closes it normally.
			if (tail.kind == 25) tag.setSelfClosing(true);
			if (!charsetFixed) {
				 if (tag.tagType == META) {
					String httpEquiv = attrs.getValue("http-equiv");
					if (httpEquiv != null && httpEquiv.equalsIgnoreCase("Content-Type")) {
						String content = attrs.getValue("content");
						int ix = -1;
						// Example: content "text/html; charset=ISO-8859-1" gives ix 19 and charset
						// "ISO-8859-1". The search is case-sensitive, and a match at index 0 is
						// not used.
						if (content != null && (ix = content.indexOf("charset=")) > 0) {
							String charset = content.substring(ix + "charset=".length()).trim(); 
							if (charset != null && charset.length() > 0 && !Document.charsetsEqual(charset, encoding))
								throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName(charset));
						}
					}
				}
			}
		} catch (ParseException parseExc) {
			// An encoding change must reach the caller so it can restart decoding; every other
			// failure is recovered here.
			if (parseExc.getMessage().startsWith("ENCODING_CHANGE: ")) throw parseExc;
			// switch the lexer to state 8, drop the malformed tag and
			// skip the following character data up to the tag end
			lexer.setLexicalState(8);
			// advance() consumes one more token. The text from start through it is gathered and
			// then discarded, so the tag produces no output.
			collectText(start, advance());
			skipToTagEnd = true;
			return new CharsToken("", inForeignContent);
		}
		return tag;
	}


	/**
	 * <p><code><i>svgElement</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;11&gt; &lt;19&gt; attributes &lt;24&gt; body &lt;36&gt; </i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final org.wellarel.html.parser.tokens.Token parseSvgElement() throws ParseException {
		
		AttributeMap attrs;
		// Start token for the recovery path; collectText rebuilds the raw text from here.
		Token start = peekToken(1);
		org.wellarel.html.parser.tokens.Token tag;
		TokenList list;
		
		try {
			consume(11);
			consume(19);
			attrs = parseAttributes();
			consume(24);
			
			// The body is read in lexer state 2 and must be followed by kind 36.
			lexer.setLexicalState(2);
			inForeignContent = true;
			list = parseSvgBody();
			consume(36);
			inForeignContent = false;
		
			// The body tokens are flattened to a string and attached as an attribute, so the svg
			// element leaves as a single self-closing start tag.
			attrs.put("_svgbody", list.toString());
			tag = new StartTagToken("svg", attrs); // the body is passed as a special attribute

			((StartTagToken) tag).setSelfClosing(true);
		} catch (ParseException parseExc) {
			// switch the lexer to state 8 and return the consumed tokens as character data
			inForeignContent = false;
			lexer.setLexicalState(8);
			String text = collectText(start, advance());
			tag = new CharsToken(text, inForeignContent);
		}
		
		return tag;
	}
	
	/**
	 * <p><code><i>body</i></code>: <math> <br/>
	 * <br/>
	 * <i> : ( &lt;37&gt; | &lt;38&gt; | &lt;39&gt; )<sup>*</sup></i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final TokenList parseSvgBody() throws ParseException {
		Token n;
		int n2;
		// Runs of kinds 38 and 39 are joined into sb. Kind 37 flushes sb and adds an
		// EndOfInputToken. Example: 38 "a", 39 "b", 37, 38 "c", then another kind gives [chars
		// "ab", end, chars "c", end].
		StringBuffer sb = new StringBuffer();
		TokenList list = new TokenList(4000);
		
		label_3:
		while (true) {
			// Style, script and svg all use this body loop; the closing kind after it is consumed
			// by the caller.
			n2 = (currentKind == -1) ? nextKind() : currentKind;
			switch (n2) {
				case 37:
				case 38:
				case 39:
					// collect most of the body in one token
					n2 = (currentKind == -1) ? nextKind() : currentKind;
					switch (n2) {
						case 37:
							consume(37);
							if (sb.length() > 0) {
								list.add(new CharsToken(sb.toString(), inForeignContent));
								sb = new StringBuffer();
							}
							list.add(new EndOfInputToken());
							break;
						case 38:
							n = consume(38);
							sb.append(n.image);
							break;
						case 39:
							n = consume(39);
							sb.append(n.image);
							break;
						default:
							choiceTokenIndex[7] = tokenCount;
							consume(-1);
							throw new ParseException();
					}
					break;
				default:
					choiceTokenIndex[6] = tokenCount;
					// Any other kind ends the body: pending text is flushed and a final
					// EndOfInputToken always ends the list.
					if (sb.length() > 0) list.add(new CharsToken(sb.toString(), inForeignContent));
					list.add(new EndOfInputToken());
					break label_3;
			}
		}
		return list;
	}
	
	/**
	 * <p><code><i>styleElement</i></code>: <math> <br/>
	 * <i> : &lt;11&gt; &lt;17&gt; attributes &lt;24&gt; body &lt;44&gt;</i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final org.wellarel.html.parser.tokens.Token parseStyleElement() throws ParseException {
		TokenList list;
		AttributeMap attrs;
		org.wellarel.html.parser.tokens.Token tag;
		Token start = peekToken(1);
		
		try {
			consume(11);
			consume(17);
			attrs = parseAttributes();
			consume(24);
			// Style bodies are read in lexer state 1 and end with kind 44.
			lexer.setLexicalState(1);
			list = parseSvgBody();
			consume(44);
			tag = new StyleElementToken(attrs, list);
		} catch (ParseException parseExc) {
			// switch the lexer to state 8 and return the consumed tokens as character data
			lexer.setLexicalState(8);
			String text = collectText(start, advance());
			tag = new CharsToken(text, inForeignContent);
		}

		return tag;
	}
	
	/**
	 * <p><code><i>scriptElement</i></code>: <math> <br/>
	 * <i> : &lt;11&gt; &lt;18&gt; attributes &lt;24&gt; body &lt;35&gt;</i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final org.wellarel.html.parser.tokens.Token parseScriptElement() throws ParseException {
		TokenList list;
		AttributeMap attrs;
		Token start = peekToken(1);
		org.wellarel.html.parser.tokens.Token tag;
		
		try {
			consume(11);
			consume(18);
			attrs = parseAttributes();
			consume(24);
			// Script bodies are read in lexer state 3 and end with kind 35.
			lexer.setLexicalState(3);
			list = parseSvgBody();

			consume(35);
			tag = new ScriptElementToken(attrs, list);
		} catch (ParseException parseExc) {
			// switch the lexer to state 8 and return the consumed tokens as character data
			lexer.setLexicalState(8);
			String text = collectText(start, advance());
			tag = new CharsToken(text, inForeignContent);
		}

		return tag;
	}
	
	/**
	 * <p><code><i>doctype</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;14&gt; &lt;20&gt; &lt;24&gt;</i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final org.wellarel.html.parser.tokens.Token parseDoctype() throws ParseException {
		Token id, start = peekToken(1);
		org.wellarel.html.parser.tokens.Token doctype;
		try {
			consume(14);
			id = consume(20);
			consume(24);
			// The doctype keeps only the text of its kind 20 token.
			doctype = new EndTagToken(id.image);
		} catch (ParseException parseExc) {
			// switch the lexer to state 8 and return the consumed tokens as character data
			lexer.setLexicalState(8);
			String text = collectText(start, advance());
			doctype = new CharsToken(text, inForeignContent);
		}
		return doctype;
	}
	
	/**
	 * <p><code><i>directive</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;15&gt; &lt;33&gt; &lt;34&gt;</i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final TextToken parseDirective() throws ParseException {
		Token id;
		// Unlike the other constructs, a directive has no recovery; a failure here leaves
		// parseToken and parseTokens.
		consume(15);
		id = consume(33);
		consume(34);
		return new TextToken(id.image);
	}
	
	/**
	 * <p><code><i>text</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;12&gt; ( &lt;41&gt; | &lt;42&gt; | &lt;43&gt; )<sup>*</sup> ( &lt;0&gt; | &lt;40&gt; )</i><br/>
	 * <br/>
	 * </math></p>
	 * @throws ParseException
	 */
	public final TextToken parseText() throws ParseException {
		int n;
		Token n2;
		StringBuffer sb = new StringBuffer();

		consume(12);
		label_4:
		while (true) {
			// The first switch only decides whether to continue; the second takes the token.
			n = (currentKind == -1) ? nextKind() : currentKind;
			switch (n) {
				case 41:
				case 42:
				case 43:
					break;
				default:
					choiceTokenIndex[8] = tokenCount;
					break label_4;
			}
			n = (currentKind == -1) ? nextKind() : currentKind;
			switch (n) {
				case 41:
					n2 = consume(41);
					sb.append(n2.image);
					break;
				case 42:
					consume(42);
					// Each kind 42 token adds TextUtil.replacementText instead of its own text.
					sb.append(TextUtil.replacementText);
					break;
				case 43:
					n2 = consume(43);
					sb.append(n2.image);
					break;
				default:
					choiceTokenIndex[9] = tokenCount;
					consume(-1);
					throw new ParseException();
			}
		}
		n = (currentKind == -1) ? nextKind() : currentKind;
		switch (n) {
			// Text ends at kind 0 or 40; any other kind raises the error for choice point 10.
			case 0:
				consume(0);
				break;
			case 40:
				consume(40);
				break;
			default:
				choiceTokenIndex[10] = tokenCount;
				consume(-1);
				throw new ParseException();
		}
		return new TextToken(sb.toString());
	}

	/**
	 * <p><code><i>attribute</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;23&gt; [ &lt;26&gt; &lt;31&gt; ]</i><br/>
	 * <br/>
	 * </math></p>
	 *
	 * @throws ParseException
	 */
	public final Attribute parseAttribute() throws ParseException {
		int n;
		Token id = null, value = null, temp;
		Attribute attribute;

		// Name token; a value follows only when kind 26 comes next.
		id = consume(23);

		n = (currentKind == -1) ? nextKind() : currentKind;
		switch (n) {
			case 26:
				consume(26);
				value = consume(31);
				break;
			default:
				choiceTokenIndex[3] = tokenCount;
				break;
		}

		if (value == null) {
			attribute = new Attribute(id.image);
		} else {
			// Example: the value token "'a>" has swallowed the tag end. A synthetic kind 24 node
			// is linked right after tokenHead, so parseStartTag's next nextKind sees it as the tag
			// end.
			if (value.image.endsWith(">") && (value.image.startsWith("'") || value.image.startsWith("\"")) ) {
				// the quoted value swallowed the tag end: insert a tag end token
				temp = new Token();
				temp.image = ">";
				temp.kind = 24;
				temp.next = tokenHead.next;
				tokenHead.next = temp;
				
				// The position fields come from the value token, which is tokenHead at this point.
				temp.beginColumn = tokenHead.endColumn;
				temp.beginLine = tokenHead.endLine;
				temp.endLine = tokenHead.endLine;
				temp.endColumn = tokenHead.endColumn;
				
				// The lexer leaves its attribute state, since the tag end has already been read.
				lexer.setLexicalState(8);
				
			}
			attribute = new Attribute(id.image, value.image);
		}
		return attribute;
	}

	/***********************************
	 * LOOKAHEAD ROUTINES
	 ***********************************/

	/**
	 * <p><code><i>lookahead</i></code>: <math> <br/>
	 * <br/>
	 * <i> : startTag</i><br/>
	 * <br/>
	 * </math></p>
	 */
	private boolean peekPlain(int n) {
		// Depth 2 with cursor at tokenHead. A match of both tokens ends with the bailout and gives
		// true; a mismatch at either token makes the helper return true, which gives false. The
		// finally block records every attempt for error reports.
		lookaheadDepth = n;
		cursor = anchor = tokenHead;
		try {
			return !peekStartTagOpen();
		} catch (ParseBailout eb) {
			return true;
		} finally {
			addLookahead(0, n);
		}
	}

	/**
	 * <p><code><i>lookahead</i></code>: <math> <br/>
	 * <br/>
	 * <i> : styleElement</i><br/>
	 * <br/>
	 * </math></p>
	 */
	private boolean peekStyle(int n) {
		// Same scheme as peekPlain, for kinds 11 then 17.
		lookaheadDepth = n;
		cursor = anchor = tokenHead;
		try {
			return !peekStyleBlock();
		} catch (ParseBailout eb) {
			return true;
		} finally {
			addLookahead(1, n);
		}
	}

	/**
	 * <p><code><i>lookahead</i></code>: <math> <br/>
	 * <br/>
	 * <i> : scriptElement</i><br/>
	 * <br/>
	 * </math></p>
	 */
	private boolean peekScript(int n) {
		// Same scheme, for kinds 11 then 18.
		lookaheadDepth = n;
		cursor = anchor = tokenHead;
		try {
			return !peekScriptBlock();
		} catch (ParseBailout eb) {
			return true;
		} finally {
			addLookahead(2, n);
		}
	}

	/**
	 * <p><code><i>lookahead</i></code>: <math> <br/>
	 * <br/>
	 * <i> : svgElement</i><br/>
	 * <br/>
	 * </math></p>
	 */
	private boolean peekSvg(int n) {
		// Same scheme, for kinds 11 then 19.
		lookaheadDepth = n;
		cursor = anchor = tokenHead;
		try {
			return !peekSvgBlock();
		} catch (ParseBailout eb) {
			return true;
		} finally {
			addLookahead(3, n);
		}
	}

	/**
	 * <p><code><i>lookahead</i></code>: <math> <br/>
	 * <br/>
	 * <i> : &lt;11&gt; &lt;21&gt;</i><br/>
	 * <br/>
	 * </math></p>
	 */
	private boolean peekEndTag(int n) {
		// Same scheme, for kinds 11 then 21.
		lookaheadDepth = n;
		cursor = anchor = tokenHead;
		try {
			return !peekEndTagOpen();
		} catch (ParseBailout eb) {
			return true;
		} finally {
			addLookahead(4, n);
		}
	}

	private boolean peekScriptOpen() {
		// The scan helpers return true on a mismatch; a full match never returns, because
		// scanToken throws the bailout on the last token.
		if (scanToken(11)) return true;
		if (scanToken(18)) return true;
		return false;
	}

	private boolean peekStyleOpen() {
		if (scanToken(11)) return true;
		if (scanToken(17)) return true;
		return false;
	}

	private boolean peekScriptBlock() {
		if (peekScriptOpen()) return true;
		return false;
	}

	private boolean peekStartTagOpen() {
		if (peekStartTag()) return true;
		return false;
	}

	private boolean peekStyleBlock() {
		if (peekStyleOpen()) return true;
		return false;
	}

	private boolean peekStartTag() {
		if (scanToken(11)) return true;
		if (scanToken(20)) return true;
		return false;
	}

	private boolean peekEndTagOpen() {
		if (scanToken(11)) return true;
		if (scanToken(21)) return true;
		return false;
	}

	private boolean peekSvgOpen() {
		if (scanToken(11)) return true;
		if (scanToken(19)) return true;
		return false;
	}

	private boolean peekSvgBlock() {
		if (peekSvgOpen()) return true;
		return false;
	}

	private static void initFirstSetA() {
		// Indexed like choiceTokenIndex; each entry is a bit mask over kinds 0 to 31.
		firstSetA = new int[] { 0x1da00, 0x0d000, 0x10200, 0x4000000, 0x800000, 0x3000000, 0, 0, 0, 0, 0x1, };
	}

	private static void initFirstSetB() {
		// Same layout as firstSetA for kinds 32 and up; generateParseError tracks kinds below 45.
		firstSetB = new int[] { 0, 0, 0, 0, 0, 0, 0xe0, 0xe0, 0xe00, 0xe00, 0x100, };
	}

	/**
	 * Consume a token of the given kind.
	 * @param kind
	 * @throws ParseException
	 */
	private Token consume(int kind) throws ParseException {
		Token oldToken;
		// Takes a buffered token if there is one, and reads from the lexer only when the buffer is
		// empty.
		if ((oldToken = tokenHead).next != null)
			tokenHead = tokenHead.next;
		else
			tokenHead = tokenHead.next = lexer.getNextToken();
		currentKind = -1;
		if (tokenHead.kind == kind) {
			tokenCount++;
			// Records whose position is already behind tokenCount drop their token reference;
			// replayLookaheads never uses such records.
			if (++lookaheadCount > 100) {
				// drop outdated token references from the lookahead records
				lookaheadCount = 0;
				for (int i = 0; i < lookaheads.length; i++) {
					Lookahead k = lookaheads[i];
					while (k != null) {
						if (k.position < tokenCount) k.token = null;
						k = k.next;
					}
				}
			}
			return tokenHead;
		}
		// On a mismatch, tokenHead goes back, so the wrong token stays unconsumed. The error then
		// reports tokenHead as the last good token.
		tokenHead = oldToken;
		expectedKind = kind;
		throw generateParseError();
	}

	/**
	 * Advances the lookahead cursor by one token and tests its kind.
	 * @param kind
	 * @return true if the token does not match
	 */
	private boolean scanToken(int kind) {
		// At the frontier, each step uses up one unit of depth and may read a new token from the
		// lexer; behind the frontier the cursor only follows links.
		if (cursor == anchor) {
			lookaheadDepth--;
			if (cursor.next == null) {
				Token current = cursor;
				Token next = lexer.getNextToken();
				current.next = next;
				cursor = next;
				anchor = next;
			} else {
				anchor = cursor = cursor.next;
			}
		} else {
			cursor = cursor.next;
		}
		if (recording) {
			int i = 0;
			Token t;
			// i is the cursor's distance from tokenHead, used as the position in the expected
			// sequence.
			for (t = tokenHead; t != null && t != cursor; t = t.next) {
				i++;
			}
			if (t != null) {
				recordSequence(kind, i);
			}
		}
		if (cursor.kind != kind) return true;
		// Depth used up on a matching token means the whole pattern matched; the bailout unwinds
		// every helper at once.
		if (lookaheadDepth == 0 && cursor == anchor) throw bailout;
		return false;
	}

	/**
	 * Consume the next token without testing its kind.
	 */
	public final Token advance() {
		// Moves one token forward like consume, but does no kind check and no lookahead pruning.
		if (tokenHead.next != null)
			tokenHead = tokenHead.next;
		else
			tokenHead = tokenHead.next = lexer.getNextToken();
		currentKind = -1;
		tokenCount++;
		return tokenHead;
	}
	
	/**
	 * Peek ahead at a token without consuming it.
	 * @param index
	 */
	public final Token peekToken(int index) {
		// peekToken(0) is tokenHead itself, the last consumed token, and peekToken(1) is the next
		// one. Missing tokens are read from the lexer and buffered.
		Token t = tokenHead;
		for (int i = 0; i < index; i++) {
			if (t.next != null)
				t = t.next;
			else
				t = t.next = lexer.getNextToken();
		}
		return t;
	}

	/**
	 * Fetch the kind of the next token without consuming it,
	 * reading it from the lexer if it is not buffered yet.
	 */
	private int nextKind() {
		// Buffers the next token without consuming it, so a later consume or advance takes this
		// same node.
		if ((previousToken = tokenHead.next) == null) {
			return currentKind = (tokenHead.next = lexer.getNextToken()).kind;
		} else {
			return currentKind = previousToken.kind;
		}
	}

	// sequence of tokens currently being expanded
	private int[] currentSeq = new int[100];
	/**
	 * Length of the prefix of currentSeq in use.
	 */
	private int seqLength;
	
	/**
	 * Record an expected token sequence for the error report.
	 * @param token
	 * @param pos
	 */
	private void recordSequence(int token, int pos) {
		// Positions of 100 or more do not fit currentSeq and are ignored.
		if (pos >= 100) return ;
		// A token one step past the current sequence extends it. Any other position copies the
		// sequence to scratchSeq and matches it against the collected expansions, then restarts
		// the sequence at pos; pos 0 stops there.
		if (pos == seqLength + 1) {
			currentSeq[seqLength++] = token;
		} else if (seqLength == 0) {
			return ;
		} else {
			scratchSeq = new int[seqLength];
			for (int i = 0; i < seqLength; i++) scratchSeq[i] = currentSeq[i];
			merge: for (Iterator i = expansions.iterator(); i.hasNext();) {
				int[] es = (int[])i.next();
				if (es.length != scratchSeq.length) continue;
				for (int k = 0; k < scratchSeq.length; k++) if (es[k] != scratchSeq[k]) continue merge;
				expansions.add(scratchSeq);
				break;
			}
			if (pos != 0) {
				seqLength = pos;
				currentSeq[pos - 1] = token;
			} else {
				return ;
			}
		}
	}
	
	/**
	 * Kind that the last failing consume wanted, or -1; it is cleared once used.
	 */
	private int expectedKind = -1;

	public ParseException generateParseError() {
		expansions.clear();
		// One slot per token kind below 45.
		boolean[] initTokens = new boolean[45];
		if (expectedKind >= 0) {
			initTokens[expectedKind] = true;
			expectedKind = -1;
		}
		for (int i = 0; i < 11; i++) {
			// A choice point whose default branch was taken at the current position adds every
			// kind in its first set.
			if (choiceTokenIndex[i] == tokenCount) {
				for (int j = 0; j < 32; j++) {
					if ((firstSetA[i] & (1 << j)) != 0) initTokens[j] = true;
					if ((firstSetB[i] & (1 << j)) != 0) initTokens[32 + j] = true;
				}
			}
		}
		// Each expected kind becomes its own one-token sequence.
		for (int i = 0; i < 45; i++) {
			if (initTokens[i]) {
				scratchSeq = new int[1];
				scratchSeq[0] = i;
				expansions.add(scratchSeq);
			}
		}
		seqLength = 0;
		// Lookaheads that read past the current position add their longer sequences.
		replayLookaheads();
		recordSequence(0, 0); // flush the pending sequence
		int[][] sequences = new int[expansions.size()][];
		// convert to a plain array for the exception
		for (int i = 0; i < expansions.size(); i++) sequences[i] = (int[])expansions.get(i);
		// tokenHead is the last good token; the offending token is its next.
		return new ParseException(tokenHead, sequences, ParserConstants.TOKEN_IMAGE);
	}

	/**
	 * Re-runs the recorded lookaheads that reach past the current token
	 * to collect the expected token sequences.
	 */
	private void replayLookaheads() {
		recording = true;
		// Only records whose scan reached past tokenCount are re-run, starting from their saved
		// token and depth. A bailout skips the rest of that method's chain.
		for (int i1 = 0; i1 < 5; i1++) {
			try {
				Lookahead l1 = lookaheads[i1];
				do {
					if (!(l1.position > tokenCount)) continue;
					lookaheadDepth = l1.depth;
					cursor = anchor = l1.token;
					switch (i1) {
						case 0:
							peekStartTagOpen();
							break;
						case 1:
							peekStyleBlock();
							break;
						case 2:
							peekScriptBlock();
							break;
						case 3:
							peekSvgBlock();
							break;
						case 4:
							peekEndTagOpen();
							break;
					}
				} while ((l1 = l1.next) != null);
			} catch (ParseBailout eb) {
				;
			}
		}
		recording = false;
	}

	private void addLookahead(int method, int depth) {
		Lookahead l = lookaheads[method];
		// Reuses the first record at or behind tokenCount, or appends a new one if every record
		// still reaches ahead.
		while (l.position > tokenCount) {
			if (l.next == null) {
				l = l.next = new Lookahead();
				break;
			}
			l = l.next;
		}
		// Example: depth 2 with both tokens read leaves lookaheadDepth 0, giving tokenCount + 2. A
		// mismatch on the first token leaves 1, giving tokenCount + 1.
		l.position = depth - lookaheadDepth + tokenCount;
		l.token = tokenHead;
		l.depth = depth;
	}

	final static class Lookahead {
		/**
		 * Token count the recorded scan reached; token is tokenHead when the scan began, and depth
		 * is its lookahead depth.
		 */
		int position;
		Token token;
		int depth;
		Lookahead next;
	}

	/**
	 * Failure exception for the lookahead routines.
	 */
	private static final class ParseBailout extends Error {
	}
}
