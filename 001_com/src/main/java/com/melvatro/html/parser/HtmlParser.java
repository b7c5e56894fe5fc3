/*
 * Turns a character stream of HTML into a series of calls on an HtmlDocument (tag, attribute,
 * flagAttribute, text, element, style, rawHtml, finishTag), which builds the document from them.
 * openStream picks an encoding and wraps the bytes in a BufferedReader; parse binds the document
 * and runs parseDocument, whose loop looks at the next character and hands off to the reader
 * methods below. Every reader moves through the one shared reader with mark, read, peek and reset,
 * and these also save and restore the line counter. Calling openStream again while parsing pushes
 * the current reader, and read resumes it once the newer stream ends.
 */
package com.melvatro.html.parser;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.parser.tokens.TokenSource;
import com.melvatro.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * The parse state lives in instance fields (reader, buffers, flags, stacks), so one instance
 * carries one parse at a time.
 */
public class HtmlParser {

  public static final String FILE_ENCODING_PROPERTY = "file.encoding";
  public static final String ENCODING_CHANGE_PREFIX = "ENCODING_CHANGE: ";
  public static final String IN_BODY_STYLE_PREFIX = "IN_BODY_STYLE: ";

  public static final String CHARSET_PARAM = "charset=";

  private static final Character SINGLE_QUOTE = new Character('\'');

  private static final Character DOUBLE_QUOTE = new Character('"');

  private HtmlDocument htmlDocument;
  private boolean xmlMode;
  /**
   * Set once any non-blank text has been seen. Until then, the page header, footer, background and
   * watermark tags listed in parseDocument are captured whole as raw HTML instead of being parsed.
   */
  public boolean hasContent;

  /**
   * True from "<![CDATA[" until a text run containing "]]>" is read; it only controls removal of
   * that marker from text.
   */
  public boolean inCdata;
  String encoding;

  /**
   * The stream being read now; read swaps in the top of readerStack when it runs out.
   */
  Reader reader;
  /**
   * Readers suspended by nested openStream calls, resumed last-in first-out by read. sourceStack
   * is pushed only when a TokenSource is given, and a popped source is handed to
   * htmlDocument.restoreSource.
   */
  Stack<Reader> readerStack = new Stack<>();
  Stack<TokenSource> sourceStack = new Stack<>();
  /**
   * Scratch buffer shared by the tag-name, text, comment, style and raw-element readers. Each
   * clears it first and returns a new String, so reusing it leaves earlier results intact.
   * entityBuffer is separate because readEntity runs while readText or readQuotedValue are still
   * filling their buffers.
   */
  private StringBuilder buffer = new StringBuilder();
  private StringBuilder valueBuffer = new StringBuilder();
  private StringBuilder entityBuffer = new StringBuilder();
  /**
   * Kept by read: a CR counts a line, and an LF counts one only when it does not follow a CR, so
   * CRLF counts once.
   */
  int lineNumber;
  boolean lastWasCarriageReturn;

  /**
   * Snapshots taken by mark and restored by reset, so characters re-read after a reset don't
   * advance lineNumber twice.
   */
  int markedLineNumber;
  boolean markedLastWasCarriageReturn;
  /**
   * Created on the first addError; it stays null when nothing was recorded.
   */
  Vector errors;
  Stack openQuotes = new Stack();
  String charsetName;
  Hashtable attributeTable = new Hashtable();

  /**
   * Byte patterns that openStream compares with the start of a stream when no encoding is given.
   */
  private static byte[] UTF8_BOM = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};

  private static byte[] UTF16_BE_BOM = new byte[]{(byte) 0xfe, (byte) 0xff};

  private static byte[] UTF16_LE_BOM = new byte[]{(byte) 0xff, (byte) 0xfe};

  /**
   * Copied from the document at the start of parse; setFloatNesting overrides it.
   */
  private int floatNesting = 0;

  public void setFloatNesting(int value) {
    floatNesting = value;
  }

  /**
   * Counts the readers suspended under the current one; 0 while only the top-level stream is open.
   */
  public int getReaderDepth() {
    return readerStack.size();
  }

  /**
   * openStream has to run first because every read goes through this.reader. The document is bound
   * to this parser and given the XML flag before any event reaches it.
   */
  public void parse(HtmlDocument doc, InputStream stream, String encoding, boolean xmlMode, Properties props) throws IOException {
    openStream(stream, encoding, null);
    this.htmlDocument = doc;
    htmlDocument.setParser(this);
    htmlDocument.xmlMode = xmlMode;
    floatNesting = doc.floatNesting;

    this.xmlMode = xmlMode;
    parseDocument(doc, props);
    reader.close();
  }

  /**
   * A prelude looks at the first one or two decoded characters, each split into a low byte and
   * higher bits, and skips 1 or 2 characters when they match fixed byte patterns. The main loop
   * then carries flags across passes: afterTagName while the attributes of the tag just named are
   * pending, and afterStyle while a style body comes next.
   */
  private void parseDocument(HtmlDocument htmlDocument, Map props) throws IOException {

    mark(4);

    int skip = 0;

    // valb[0] and valb[2] hold the low bytes of the first and second characters, and valb[1] and
    // valb[3] the bits above them. The second character is read only when the first is above 0xFF.
    // Example: 0x1234 gives valb[0]=0x34 and valb[1]=0x12; at end of input valb[0] is -1.
    int[] valb = new int[4];
    valb[0] = read();
    if (valb[0] > 0) {
      valb[1] = valb[0] >> 8;
      valb[0] &= 0xff;
    }
    if (valb[1] > 0) {
      valb[2] = read();
    }
    if (valb[2] > 0) {
      valb[3] = valb[2] >> 8;
      valb[2] &= 0xff;
    }

    if ((0xff & valb[0]) == 254 && (0xff & valb[1]) == 255) skip = 1;
    if ((0xff & valb[0]) == 255 && (0xff & valb[1]) == 254) skip = 1;
    if ((0xff & valb[0]) == 239 && (0xff & valb[1]) == 187 && (0xff & valb[2]) == 191) skip = 2;
    if ((0xff & valb[0]) == 0 && (0xff & valb[1]) == 0 && (0xff & valb[2]) == 254 && (0xff & valb[3]) == 255)
      skip = 2;
    if ((0xff & valb[0]) == 255 && (0xff & valb[1]) == 254 && (0xff & valb[2]) == 0 && (0xff & valb[3]) == 0)
      skip = 2;

    // The mark is rewound only when neither read hit end of input. skip then consumes the 0, 1 or
    // 2 characters found to match.
    if (valb[0] >= 0 && valb[1] >= 0 && valb[2] >= 0 && valb[3] >= 0) reset();
    skip(skip);

    boolean afterTagName = false;
    boolean afterStyle = false;
    boolean afterScript = false;

    this.htmlDocument = htmlDocument;

    // Each pass handles one unit (a tag ending, an attribute run, a comment, a declaration or a
    // text run) until the input is exhausted.
    for (;;) {
      int ch = -1;
      // Exceptions from peek count as end of input, except those whose message starts with
      // IN_BODY_STYLE_PREFIX, which abort the parse.
      try {
        ch = peek();
      } catch (Exception e) {
        String m = e.getMessage();
        if (m != null && m.startsWith(IN_BODY_STYLE_PREFIX)) throw e;
      }

      // At end of input with an element still pending, an EOF_CLOSE end tag is sent and the loop
      // goes round again. Otherwise unclosed content is closed with closeAll; if there is none,
      // the loop peeks once more and stops only if still at the end.
      if (ch < 0) {
        if (htmlDocument.pendingElement == null || htmlDocument.pendingParent == null) {
          if (htmlDocument.hasUnclosedContent()) {
            htmlDocument.closeAll();
            break;
          }
          ch = peek();
          if (ch < 0) break;
        } else {
          htmlDocument.tag(HtmlTagType.EOF_CLOSE.toString(), true);
          htmlDocument.finishTag();
          continue;
        }
      }
      // While afterTagName is set, the next character decides how the tag ends: "/>" closes it as
      // empty, '<' ends it without a '>', '>' is consumed, and anything else starts an attribute
      // run.
      if (afterTagName) {
        mark(1);
        switch (ch) {
        // Both '/' and the character after it are consumed. Only when that character is '>' is the
        // tag finished and a same-name end tag sent at once.
        case '/': {
          read();
          int c = read();
          if (c == '>') {
            String tag = htmlDocument.currentTag;
            htmlDocument.finishTag();
            htmlDocument.tag(tag, true);
            htmlDocument.finishTag();
            afterTagName = false;
          }
          continue;
        }
        case '<':
          break;
        case '>':
          read();
          break;
        default:
          // readAttributes returns false when it stops before "<!--", so the tag is finished here
          // and the comment is left for the next pass.
          if (!readAttributes()) {
            htmlDocument.finishTag();
            afterTagName = false;
          }
          continue;
        }
        String tagName = htmlDocument.currentTag;
        // Before any non-blank text, these page-level tags are not parsed. The start tag is
        // rebuilt from attributeText, and everything up to its end tag goes to rawHtml as one
        // string.
        if (!hasContent && ("melvatro:page.header".equals(tagName) || "melvatro:page.footer".equals(tagName)
            || "melvatro:page.background".equals(tagName) || "melvatro:watermark".equals(tagName)
            || "melvatro-page-header".equals(tagName) || "melvatro-page-footer".equals(tagName)
            || "melvatro-page-background".equals(tagName) || "melvatro-watermark".equals(tagName))) {
          String html = "<" + tagName + (htmlDocument.attributeText == null ? "" : htmlDocument.attributeText.toString()) + ">"
              + readUntilEndTag(tagName);
          htmlDocument.attributeText = null;
          htmlDocument.rawHtml(html);
        } else {
          htmlDocument.finishTag();
          // Elements the document reports as empty get their end tag immediately. A document that
          // wants an implied end gets one IMPLIED_CLOSE end tag, unless impliedEndDone is already
          // set.
          if (htmlDocument.isEmptyElement()) {
            htmlDocument.tag(tagName, true);
            htmlDocument.finishTag();
          }
          if (htmlDocument.needsImpliedEnd() && !htmlDocument.impliedEndDone) {
            htmlDocument.tag(HtmlTagType.IMPLIED_CLOSE.toString(), true);
            htmlDocument.finishTag();
          }
        }
        afterTagName = false;
        continue;
      }
      boolean peek = true;
      // readStyleContent returns after consuming the '<' of "</style", so peek is cleared to keep
      // the '<' branch from reading one character too many. The next pass then reads "/style" as
      // an end tag.
      if (afterStyle) {
        htmlDocument.style(readStyleContent());
        afterStyle = false;
        peek = false;
        ch = '<';
      } else if (afterScript) {
        htmlDocument.element(htmlDocument.currentTag, readRawElement(htmlDocument.currentTag, htmlDocument.attributeText != null ? htmlDocument.attributeText.toString() : null));
        afterScript = false;
        peek = false;
        ch = '<';
      }
      if (ch == '<') {
        if (peek) read();
        int c2 = -1;
        try {
          c2 = peek();
        } catch (Exception e) {
        }
        if (c2 < 0) {
          if (htmlDocument.hasUnclosedContent()) {
            htmlDocument.closeAll();
            break;
          }
          c2 = peek();
          if (c2 < 0) break;
        }
        // Markup starting "<?" or "<%" is skipped through its closing '>'.
        if (c2 == '?' || c2 == '%') {
          c2 = read();
          skipDeclaration();
          continue;
        }
        // After "<!", "<![CDATA[" only sets inCdata, and its content then flows through readText.
        // "<!--" becomes a comment element, and any other "<![" or "<!" form is skipped as a
        // declaration.
        if (c2 == '!') {
          read();
          mark(2);
          int c4 = read();
          if (c4 == '[') {
            if (read() == 'C' && read() == 'D' && read() == 'A' && read() == 'T' && read() == 'A' && read() == '[') {
              inCdata = true;
              continue;
            }
            skipDeclaration();
            continue;
          }
          if (c4 == '-' && read() == '-') {
            htmlDocument.element("comment", readComment());
          } else skipDeclaration();
          continue;
        }
        boolean endTag = false;
        if (c2 == '/') {
          read();
          endTag = true;
        }
        String tagName = readTagName(true);

        // A null name (for example from "<3") means no tag starts here. The consumed '<' or "</"
        // goes back out as text, and the following characters are read as text on the next pass.
        if (tagName == null) {
          htmlDocument.text("<" + (endTag ? "/" : ""));
        } else {
          if (tagName.length() == 0) {
            skipDeclaration();
          } else {
            // Start tags registered in customTags are read whole, attributes and body, as one raw
            // string. script uses readScriptElement, which ends at the first matching end tag; the
            // others use readRawElement, which counts nested tags of the same name.
            if (!endTag && htmlDocument.customTags.get(tagName.toLowerCase()) != null) {
              tagName = tagName.toLowerCase();
              readAttributes();
              if ("script".equalsIgnoreCase(tagName)) {
                htmlDocument.element(tagName, readScriptElement(tagName, htmlDocument.attributeText != null ? htmlDocument.attributeText.toString() : null));
              } else {
                htmlDocument.element(tagName, readRawElement(tagName, htmlDocument.attributeText != null ? htmlDocument.attributeText.toString() : null));
              }
            } else if (!endTag && "xmp".equalsIgnoreCase(tagName)) {
              tagName = tagName.toLowerCase();
              readAttributes();
              htmlDocument.tag(tagName, false);
              htmlDocument.finishTag();
              String html = readRawElement(tagName, htmlDocument.attributeText != null ? htmlDocument.attributeText.toString() : null);
              int first = html.indexOf('>');
              int last = html.lastIndexOf("</");
              if (first >= 0 && last > 0) htmlDocument.text(html.substring(first + 1, last));
              htmlDocument.tag(tagName, true);
              htmlDocument.finishTag();
            } else if (tagName.charAt(0) == 0) {
              htmlDocument.text("<" + (endTag ? "/" : "") + tagName.substring(1));
            } else {
              // Ordinary tags are lower-cased and opened or closed. Attributes follow on the next
              // pass through afterTagName, and a style start tag also sets afterStyle for its
              // body.
              if ("style".equalsIgnoreCase(tagName)) {
                afterStyle = !endTag;
              }
              tagName = tagName.toLowerCase();
              afterTagName = true;
              htmlDocument.tag(tagName, endTag);
            }
          }
        }
      } else {
        // A text run stops before the next '<'. Inside CDATA, a run containing "]]>" has every
        // such marker removed and ends CDATA mode.
        String text = readText();
        if (text == null) continue;
        if (inCdata) {
          if (text.indexOf("]]>") >= 0) {
            text = text.replaceAll("\\]\\]\\>", "");
            inCdata = false;
          }
        }
        if (!hasContent && text.trim().length() > 0) hasContent = true;
        htmlDocument.text(text);
      }
    }
  }

  /**
   * Copies characters until the lower-cased input has matched "</tagName>" byte by byte, and
   * returns everything read, end tag included. If the stream ends first, it returns what was read.
   * A mismatch restarts the match at position 0.
   */
  private String readUntilEndTag(String tagName) throws IOException {
    byte[] eTag = ("</" + tagName + ">").getBytes();
    int i = 0;
    buffer.setLength(0);
    while (i < eTag.length) {
      int ch = read();
      if (ch < 0) break;
      buffer.append((char) ch);
      if (Character.toLowerCase(ch) == eTag[i])
        i++;
      else
        i = 0;
    }
    return buffer.toString();
  }

  /**
   * Reads name/value pairs until '>', '/' or end of input, which it leaves unread, and reports
   * each pair to the document. A name without '=', or whose value reads as null, goes to
   * flagAttribute with null. Stray quotes and other junk are consumed as unquoted values and
   * dropped. Returns false only when it meets "<!--"; end of input records UNEXPECTED_EOF and
   * still returns true.
   */
  private boolean readAttributes() throws IOException {

    int ch;
    while (true) {
      ch = readNonSpace();
      if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '_' || ch == ':' || (ch >= 0xC0)) {
        String name = readTagName(false).toLowerCase();
        ch = readNonSpace();
        if (ch != '=') {
          htmlDocument.flagAttribute(name, null);
        } else {
          ch = read();
          String value = readAttributeValue();
          if (value == null) {
            htmlDocument.flagAttribute(name, null);
          } else {
            // The third argument is true only for a type attribute on li or ol.
            boolean orderedList = "li".equals(htmlDocument.currentTag) || "ol".equals(htmlDocument.currentTag);
            htmlDocument.attribute(name, value, orderedList && "type".equals(name));
          }
        }
      } else if (ch == '>' || ch == '/' || ch < 0) {
        break;
      } else if (ch == '"' || ch == '\'') {
        readUnquotedValue();
      } else if (ch == '<') {
        // mark(4) covers the '<' plus three lookahead characters; the stream is rewound before
        // deciding either way.
        mark(4);
        read();
        if (read() == '!' && read() == '-' && read() == '-') {
          reset();
          return false;
        }
        reset();
        readUnquotedValue();
      } else {
        readUnquotedValue();
      }
    }
    if (ch < 0)
      addError("UNEXPECTED_EOF");
    return true;
  }

  /**
   * readNonSpace leaves the opening quote unread; readQuotedValue consumes it itself, and any
   * other start is read as an unquoted value.
   */
  private String readAttributeValue() throws IOException {
    switch (readNonSpace()) {
    case '"':
      return readQuotedValue(DOUBLE_QUOTE);
    case '\'':
      return readQuotedValue(SINGLE_QUOTE);
    }
    return readUnquotedValue();
  }

  /**
   * Called after "<!--". Collects characters until "-->", which is consumed but not kept. Example:
   * "a--->" yields "a-", because the first '-' is followed by "--" rather than "->". At end of
   * input the partial text is returned, or null if there is none.
   */
  private String readComment() throws IOException {
    buffer.setLength(0);
    for (;;) {
      int ch = read();
      if (ch < 0) {
        if (buffer.length() > 0) return buffer.toString();
        return null;
      }
      mark(2);
      if (ch == '-' && read() == '-' && read() == '>') return buffer.toString();
      reset();
      buffer.append((char) ch);
    }
  }

  /**
   * Collects an svg element after its "<svg" has been read, counting nested "<svg" openings and
   * "</svg" closings. When the count returns to 0, it appends "</svg>", skips the rest of that end
   * tag and returns. Lookahead after each '<' is rewound, so only the '<' itself is consumed
   * there.
   */
  private String readSvg() throws IOException {
    buffer.setLength(0);
    buffer.append("<svg");

    int elemCount = 1;
    for (;;) {
      int ch = read();
      if (ch < 0) {
        if (buffer.length() > 0) return buffer.toString();
        return null;
      }
      if (ch == '<') {
        mark(4);
        int ch1 = read();
        int ch2 = read();
        int ch3 = read();
        int ch4 = read();
        if ((ch1 == 's' || ch1 == 'S') && (ch2 == 'v' || ch2 == 'V') && (ch3 == 'g' || ch3 == 'G')) {
          elemCount++;
        } else if (ch1 == '/' && (ch2 == 's' || ch2 == 'S') && (ch3 == 'v' || ch3 == 'V') && (ch4 == 'g' || ch4 == 'G')) {
          elemCount--;
          if (elemCount == 0) {
            buffer.append("</svg>");
            skipDeclaration();
            return buffer.toString();
          }
        }
        reset();
      }
      buffer.append((char) ch);
    }
  }

  /**
   * Rebuilds a custom element as text, starting from "<name attrs" and continuing where
   * readAttributes stopped. A "/>" before the first '>' closes it at once as "<name ...></name>",
   * and a CustomTag marked empty ends at its first '>'. Otherwise elemCount tracks nested "<name"
   * and "</name" case-insensitively. Example, name box: ">a<box>b</box></box>" raises the count to
   * 2, drops it to 0 at the second end tag, and the result is "<box>a<box>b</box></box>".
   */
  private String readRawElement(String name, String attrs) throws IOException {
    CustomTag tag = htmlDocument.customTags.get(name);
    boolean emptyTag = tag != null && tag.isEmptyTag();

    buffer.setLength(0);
    buffer.append("<").append(name);
    if (attrs != null && attrs.trim().length() > 0) {
      buffer.append(" ").append(attrs);
    }

    int elemCount = 1;
    // The first '>' clears acceptSlash, so a later "/>" inside the body does not end the element.
    boolean acceptSlash = true;
    for (;;) {
      int ch = read();
      if (ch < 0) {
        if (buffer.length() > 0) return buffer.toString();
        return null;
      }

      if (ch == '/' && acceptSlash) {
        mark(1);
        int c2 = read();
        reset();
        if (c2 == '>') {
          read();
          buffer.append("></").append(name).append(">");
          return buffer.toString();
        }
      }
      if (ch == '>') {
        if (emptyTag) {
          buffer.append((char) ch);
          buffer.append("</").append(name).append(">");
          return buffer.toString();
        }
        acceptSlash = false;
      }

      if (ch == '<') {
        // Looks ahead name.length()+1 characters after '<' and rewinds, so only the '<' is
        // consumed before the match is judged.
        mark(name.length() + 1);
        int[] charStr = new int[name.length() + 1];
        for (int i = 0; i <= name.length(); i++) {
          charStr[i] = read();
        }
        reset();
        if (charStr[0] == '/') {
          for (int i = 1; i <= name.length(); i++) {
            if (Character.toLowerCase(charStr[i]) == Character.toLowerCase(name.charAt(i - 1))) {
              if (i == name.length()) {
                elemCount--;
                if (elemCount == 0) {
                  buffer.append("</").append(name).append(">");
                  // The reader still stands just after '<', and skipDeclaration consumes "/name"
                  // through its '>'. The '<' was never appended, so the literal "</" stands in for
                  // it.
                  skipDeclaration();
                  return buffer.toString();
                }
              }
            } else {
              break;
            }
          }
        } else {
          for (int i = 0; i < name.length(); i++) {
            if (Character.toLowerCase(charStr[i]) == Character.toLowerCase(name.charAt(i))) {
              if (i == name.length() - 1) {
                elemCount++;
              }
            } else {
              break;
            }
          }
        }
      }
      buffer.append((char) ch);
    }
  }

  /**
   * Works like readRawElement but doesn't count nesting: the first "</name" closes the element, so
   * a "<name" inside the script body doesn't keep it open.
   */
  private String readScriptElement(String name, String attrs) throws IOException {
    CustomTag tag = htmlDocument.customTags.get(name);
    boolean emptyTag = tag != null && tag.isEmptyTag();

    buffer.setLength(0);
    buffer.append("<").append(name);
    if (attrs != null && attrs.trim().length() > 0) {
      buffer.append(" ").append(attrs);
    }

    boolean acceptSlash = true;
    for (;;) {
      int ch = read();
      if (ch < 0) {
        if (buffer.length() > 0) return buffer.toString();
        return null;
      }

      if (ch == '/' && acceptSlash) {
        mark(1);
        int c2 = read();
        reset();
        if (c2 == '>') {
          read();
          buffer.append("></").append(name).append(">");
          return buffer.toString();
        }
      }
      if (ch == '>') {
        if (emptyTag) {
          buffer.append((char) ch);
          buffer.append("</").append(name).append(">");
          return buffer.toString();
        }
        acceptSlash = false;
      }

      if (ch == '<') {
        mark(name.length() + 1);
        int[] charStr = new int[name.length() + 1];
        for (int i = 0; i <= name.length(); i++) {
          charStr[i] = read();
        }
        reset();
        if (charStr[0] == '/') {
          for (int i = 1; i <= name.length(); i++) {
            if (Character.toLowerCase(charStr[i]) == Character.toLowerCase(name.charAt(i - 1))) {
              if (i == name.length()) {
                buffer.append("</").append(name).append(">");
                skipDeclaration();
                return buffer.toString();
              }
            } else {
              break;
            }
          }
        } else {
          for (int i = 0; i < name.length(); i++) {
            if (Character.toLowerCase(charStr[i]) != Character.toLowerCase(name.charAt(i))) {
              break;
            }
          }
        }
      }
      buffer.append((char) ch);
    }
  }

  /**
   * Returns the style body up to "</style" (any case), with that '<' consumed and the rest left
   * for the tag reader. At end of input it returns what was collected, or null.
   */
  private String readStyleContent() throws IOException {
    buffer.setLength(0);
    for (;;) {
      int ch = read();
      if (ch < 0) {
        if (buffer.length() > 0) return buffer.toString();
        return null;
      }
      if (ch == '<') {
        mark(6);
        int c1 = read();
        int c2 = read();
        int c3 = read();
        int c4 = read();
        int c5 = read();
        int c6 = read();
        reset();
        if (c1 == '/' && (c2 == 's' || c2 == 'S') && (c3 == 't' || c3 == 'T') && (c4 == 'y' || c4 == 'Y')
            && (c5 == 'l' || c5 == 'L') && (c6 == 'e' || c6 == 'E')) return buffer.toString();
      }
      buffer.append((char) ch);
    }
  }

  /**
   * Skips spaces, tabs, CR, LF and form feeds, then returns the next character without consuming
   * it, or a negative value at end of input.
   */
  private int readNonSpace() throws IOException {
    for (;;) {
      mark(1);
      int ch = read();
      if (ch < 0) return ch;
      switch (ch) {
      case ' ':
      case '\n':
      case '\r':
      case '\t':
      case '\f':
        break;
      default:
        reset();
        return ch;
      }
    }
  }

  /**
   * Sets its own mark, so any earlier mark is replaced.
   */
  private int peek() throws IOException {
    mark(1);
    int ch = read();
    reset();
    return ch;
  }

  /**
   * Consumes characters through the '>' that ends a declaration, ignoring any '>' inside quotes or
   * brackets. endTag holds the closing quote or ']' being waited for, and inside such a region
   * braceLevel counts '<' and '>' pairs; a '<' while braceLevel > 0 is left unread and ends the
   * skip. Example: for !DOCTYPE x "a>b"> the quoted '>' is ignored and the last one ends it.
   */
  private void skipDeclaration() throws IOException {
    char endTag = '\0';
    int braceLevel = 0;
    for (;;) {
      mark(1);
      int ch = read();
      if (ch < 0) break;
      switch (ch) {
      case '<':
        if (braceLevel > 0) {
          reset();
          return;
        }

        if (endTag != 0) {
          braceLevel++;
        }
        break;

      // '>' falls through into the quote cases, which change nothing for it because endTag never
      // holds '>'.
      case '>':
        if (braceLevel > 0) {
          braceLevel--;
        } else if (endTag == 0) {
          return;
        }

      case '\'':
      case '"':
      case ']':
      case '[':
        if (endTag == ch) {
          // ending quote
          endTag = '\0';
          braceLevel = 0;
        } else if (endTag == '\0') {
          // new quote
          if (ch == '[') ch = ']';
          endTag = (char) ch;
        }
        break;
      }
    }
  }

  /**
   * Called with '&' already consumed. Returns the decoded value, or returns '&' with the reader
   * put back right after the '&' so the following characters are read as plain text. Gathers up to
   * MAX_ENTITY_LENGTH+1 letters, digits (not first), '#', '-' and '_'. ';' ends a reference and is
   * consumed; any other character ends one without a semicolon and is left unread. Numeric values
   * may be replaced through FileUtil.ENTITIES keyed by Integer, while names are looked up there
   * directly.
   */
  private int readEntity() throws IOException {
    mark(1);
    int ch = read();
    // An '&' right before a line break is never taken as a reference.
    if (ch == '\n' || ch == '\r') {
      reset();
      return '&';
    }
    reset();

    /* perform limited pattern match on entity */
    mark(FileUtil.MAX_ENTITY_LENGTH + 1);
    entityBuffer.setLength(0);
    for (int i = 0; i <= FileUtil.MAX_ENTITY_LENGTH; i++) {
      ch = read();
      if (ch == ';') {
        String entity = entityBuffer.toString();
        // Example: "&#x41;" collects "#x41", parses hex 41 as 65, and returns 65 unless ENTITIES
        // maps 65 to another value.
        if (entity.startsWith("#")) {
          try {
            if (entity.startsWith("#x")) {
              ch = Integer.parseInt(entity.substring(2), 16);
            } else {
              ch = Integer.parseInt(entity.substring(1));
            }
            Integer replace = (Integer) FileUtil.ENTITIES.get(new Integer(ch));
            if (replace != null) ch = replace.intValue();
            return ch;
          } catch (NumberFormatException e) {
            reset();
            return '&';
          }
        }

        Integer cp = (Integer) FileUtil.ENTITIES.get(entity);

        if (cp == null) {
          reset();
          return '&';
        } else {
          return cp.intValue();
        }
      }
      if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || (i > 0 && '0' <= ch && ch <= '9') || ch == '#'
          || ch == '-' || ch == '_') {
        entityBuffer.append((char) ch);
        continue;
      }

      String entity = entityBuffer.toString();
      // Example: "&#65 " stops at the space holding "#65". The reader is rewound, 65 is parsed,
      // and the three characters "#65" are skipped, leaving the space for the caller.
      if (entity.startsWith("#")) {
        reset();
        try {
          if (entity.startsWith("#x")) {
            ch = Integer.parseInt(entity.substring(2), 16);
            skip(entity.length());
          } else {
            ch = Integer.parseInt(entity.substring(1));
            skip(entity.length());
          }

          Integer replace = (Integer) FileUtil.ENTITIES.get(new Integer(ch));
          if (replace != null) ch = replace.intValue();

          return ch;
        } catch (NumberFormatException e) {
          return '&';
        }
      }

      Integer cp = (Integer) FileUtil.ENTITIES.get(entity);
      reset();

      if (cp == null) {
        return '&';
      }

      skip(entity.length());
      return cp.intValue();
    }

    reset();
    return '&';
  }

  /**
   * Collects characters up to, but not including, the next '<' or end of input, decoding entity
   * references along the way; returns null when nothing was collected. An entity giving 0 adds
   * nothing, and a negative result ends the run with null.
   */
  private String readText() throws IOException {
    buffer.setLength(0);
    for (;;) {
      mark(1);
      int ch = -1;
      try {
        ch = peek();
      } catch (Exception e) {
      }
      if (ch < 0) {
        if (buffer.length() > 0) {
          return buffer.toString();
        }
        return null;
      }
      read();
      if (ch == '&') {
        ch = readEntity();
        if (ch == 0) continue;
        if (ch < 0) return null;
      } else if (ch == '<') {
        // reset goes back to the mark set before this character, leaving '<' for the main loop.
        reset();
        if (buffer.length() == 0) return null;
        return buffer.toString();
      }
      String app = codePointToString(ch);
      buffer.append(app);
    }
  }

  /**
   * Values 127 to 159 first go through FileUtil.fixCp1252. Values below 65536 become one char, and
   * larger ones a UTF-16 surrogate pair. Example: 0x1F600 minus 65536 is 62976 = 61*1024 + 512,
   * giving 0xD83D and 0xDE00.
   */
  public static String codePointToString(int i) {
    if (i > 126 && i < 160) i = FileUtil.fixCp1252(i);
    if (i < 65536) return Character.toString((char) i);
    i -= 65536;
    return new String(new char[]{(char) (i / 1024 + 0xD800), (char) (i % 1024 + 0xDC00)});
  }

  /**
   * A tag name must start with an ASCII letter or a character of at least 0xC0; attribute names
   * may also start with ':' or '_'. Later characters may be anything above space except '>' and,
   * for attributes, '='. A '/' followed by '>' stops the name and stays unread; any other '/' is
   * kept together with the character after it. A name ended by whitespace, '>' or '=' is returned
   * as it is. A name ended by another control character gives "\0"+name for tags and an empty
   * string for attributes, and no name at all gives null.
   */
  private String readTagName(boolean startTag) throws IOException {
    buffer.setLength(0);
    int ch = -1;
    for (int i = 0;; i++) {
      mark(1);
      ch = read();
      if (ch < 0) {
        if (buffer.length() > 0) return buffer.toString();
        return null;
      }
      if ((i == 0
          && ((97 <= ch && ch <= 122) || (65 <= ch && ch <= 90) || (!startTag && (ch == ':' || ch == '_')) || ch >= 0xC0))
          || (i > 0 && (ch > 32 && ch != '>' && (startTag || ch != '=')))) {
        if (ch == '/') {
          reset();
          mark(2);
          read();
          ch = read();
          if (ch == '>') {
            reset();
            if (buffer.length() == 0) return null;
            return buffer.toString();
          }
          buffer.append('/');
        }
        buffer.append((char) ch);
      } else {
        break;
      }
    }
    reset();
    if (buffer.length() == 0) {
      return null;
    }
    if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f' || ch == '/' || ch == '>' || (!startTag && ch == '=')) {
      return buffer.toString();
    }
    return startTag ? "\0" + buffer.toString() : "";
  }

  /**
   * Reads up to whitespace, '>' or end of input, leaving the terminator unread. "/>" also ends the
   * value and stays unread, while a lone '/' is kept. Entity references stay undecoded, and an
   * empty value gives null.
   */
  private String readUnquotedValue() throws IOException {
    buffer.setLength(0);
    for (;;) {
      mark(2);
      int ch = read();
      if (ch < 0 || ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f' || ch == '>') break;
      if (ch == '/' && read() == '>') {
        reset();
        if (buffer.length() > 0) return buffer.toString();
        return null;
      } else if (ch == '/') {
        // mark(2) covered the '/' and the character read after it; rewinding and reading once more
        // leaves only the '/' consumed.
        reset();
        read();
      }

      buffer.append((char) ch);
    }
    reset();
    if (buffer.length() > 0) return buffer.toString();
    return null;
  }

  /**
   * Consumes the opening quote itself and reads to the matching closing quote, which is consumed,
   * or to end of input; the closing quote counts only while openQuotes is empty. Entities are
   * decoded, a 0 result is dropped, and a negative one makes the whole value null. Unlike
   * readText, values below 65536 are appended without fixCp1252.
   */
  private String readQuotedValue(Character valueDelimiter) throws IOException {
    int valueDelimiter1 = read();
    valueBuffer.setLength(0);
    for (;;) {
      mark(1);
      int ch = read();
      if (ch < 0 || (ch == valueDelimiter1 && openQuotes.isEmpty())) break;
      if (ch == '&') {
        ch = readEntity();
        if (ch == 0) continue;
        if (ch < 0) {
          return null;
        }
      }
      valueBuffer.append(ch < 65536 ? String.valueOf((char) ch) : codePointToString(ch));
    }

    return valueBuffer.toString();
  }

  /**
   * Returns null, not an empty iterator, when no error was recorded.
   */
  public Iterator getErrors() {
    if (errors == null) return null;
    return errors.iterator();
  }

  private void addError(String type) {
    addError(lineNumber, type);
  }

  private void addError(int line, String type) {
    if (errors == null) errors = new Vector();
    errors.add(new ParseError(line, type));
  }

  /**
   * Compares only the first prefix.length bytes, so var must be at least that long, as the 64-byte
   * sample is.
   */
  private boolean startsWith(byte[] var, byte[] prefix) {
    for (int i = 0; i < prefix.length; i++) {
      if (prefix[i] != var[i]) {
        return false;
      }
    }
    return true;
  }

  public String getEncoding() {
    return encoding;
  }

  /**
   * With no encoding given, the first 64 bytes are sampled under a mark and the stream is reset,
   * so the sample consumes nothing; a BufferedInputStream is added when the stream can't mark.
   * Either two-byte pattern selects UTF-16 and the three-byte one keeps UTF8; otherwise a zero in
   * the first or second byte selects the unmarked big- or little-endian form. The current reader
   * and the given source are pushed so read can return to them.
   */
  public void openStream(InputStream inputStream, String encoding, TokenSource source) throws IOException {

    // The line counter restarts at 1 for every stream opened.
    lineNumber = 1;

    if (encoding == null) {
      this.encoding = "UTF8";
      if (!inputStream.markSupported()) {
        inputStream = new BufferedInputStream(inputStream);
      }
      byte[] sample = new byte[64];
      inputStream.mark(sample.length);
      int count = inputStream.read(sample);
      inputStream.reset();

      if (startsWith(sample, UTF8_BOM)) {} else if (startsWith(sample, UTF16_BE_BOM) || startsWith(sample, UTF16_LE_BOM)) {
        this.encoding = "UTF-16";
      } else if (sample[0] == 0 && sample[1] != 0) {
        this.encoding = "UnicodeBigUnmarked";
      } else if (count > 1 && sample[0] != 0 && sample[1] == 0) {
        this.encoding = "UnicodeLittleUnmarked";
      }
    } else {
      this.encoding = encoding;
    }

    if (reader != null) {
      readerStack.push(reader);
    }
    if (source != null) {
      sourceStack.push(source);
    }

    this.reader = new BufferedReader(new InputStreamReader(inputStream, this.encoding));
  }

  /**
   * BufferedReader keeps only amount characters for reset; reading past that before reset may make
   * reset fail.
   */
  private void mark(int amount) throws IOException {
    reader.mark(amount);
    markedLineNumber = lineNumber;
    markedLastWasCarriageReturn = lastWasCarriageReturn;
  }

  private void skip(int length) throws IOException {
    for (int i = 0; i < length; i++) {
      read();
    }
  }

  /**
   * When a nested stream ends, its reader is closed, the top TokenSource (if any) is restored on
   * the document, and the suspended reader resumes with the read retried there. Callers therefore
   * see end of input only after every stream is exhausted.
   */
  private int read() throws IOException {
    int ch = reader.read();
    if (ch < 0) {
      if (!readerStack.isEmpty()) {
        reader.close();
        if (!sourceStack.isEmpty()) {
          TokenSource source = sourceStack.pop();
          htmlDocument.restoreSource(source);
        }
        reader = readerStack.pop();
        mark(1);
        return read();
      }
    } else if (ch == '\r') {
      lineNumber += 1;
      lastWasCarriageReturn = true;
    } else if (ch == '\n') {
      if (!lastWasCarriageReturn) {
        lineNumber += 1;
      }
      lastWasCarriageReturn = false;
    } else {
      lastWasCarriageReturn = false;
    }

    return ch;
  }

  /**
   * Restores the line counter and CR flag saved by mark along with the reader position.
   */
  private void reset() throws IOException {
    reader.reset();
    lineNumber = markedLineNumber;
    lastWasCarriageReturn = markedLastWasCarriageReturn;
  }

}// end HtmlParser
