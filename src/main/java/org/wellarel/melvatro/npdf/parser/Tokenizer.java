/*
 * Reads one token per nextToken() call from a ByteStream that ObjectParser also moves directly.
 * After skipping whitespace and comments, the first byte picks the kind of token: a delimiter
 * keyword, a hex or literal string, a name, a number, or a run of regular bytes that becomes true,
 * false, null or a keyword. Each reader consumes exactly the bytes of its token. This is why
 * ObjectParser.readStream can take raw data from the same position right after the stream keyword.
 */
package org.wellarel.melvatro.npdf.parser;

import java.io.ByteArrayOutputStream;

import org.wellarel.melvatro.npdf.parser.obj.PdfBoolean;
import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfKeyword;
import org.wellarel.melvatro.npdf.parser.obj.PdfName;
import org.wellarel.melvatro.npdf.parser.obj.PdfNull;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfReal;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;
import org.wellarel.melvatro.npdf.parser.stream.ByteStream;

/**
 * Splits PDF bytes into tokens: numbers, strings, names, true/false/null and keywords (obj, R,
 * delimiters such as "[" and "<<"). Comments are skipped. The stream position is always just
 * after the last token read, nothing is read ahead.
 */
public class Tokenizer {

    public ByteStream stream;

    public Tokenizer(ByteStream stream) {
        this.stream = stream;
    }

    /** The next token, {@link PdfKeyword#EOF} at the end of the data. */
    public PdfObject nextToken() throws PdfParseException {
        // The first byte is only peeked by skipSpace and is consumed here, before dispatch.
        int c = skipSpace();
        if (c < 0) {
            return PdfKeyword.EOF;
        }
        stream.position++;
        switch (c) {
            case '[':
            case ']':
            case '{':
            case '}':
                // Single-character delimiters, braces included, come back as keywords.
                return PdfKeyword.get(String.valueOf((char) c));
            case '<':
                if (stream.peekByte() == '<') {
                    stream.position++;
                    return PdfKeyword.get("<<");
                }
                return readHexString();
            case '>':
                if (stream.peekByte() == '>') {
                    stream.position++;
                    return PdfKeyword.get(">>");
                }
                // A lone '>' can only end a hex string, which readHexString consumes itself, so
                // here it is an error.
                throw new PdfParseException("unexpected '>' at offset " + (stream.position - 1));
            case '(':
                return readLiteralString();
            case '/':
                return readName();
            case ')':
                throw new PdfParseException("unbalanced ')' at offset " + (stream.position - 1));
            default:
                break;
        }
        // A sign or a dot starts a number, so a bare "+" or "." reads as 0.
        if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
            return readNumber(c);
        }
        // Any other first byte is taken even if it is not regular. It is then extended through
        // regular bytes, and unknown words such as obj, R or endstream become keywords.
        StringBuffer word = new StringBuffer().append((char) c);
        while (CharUtil.isRegular(stream.peekByte())) {
            word.append((char) stream.readByte());
        }
        String text = word.toString();
        if ("true".equals(text)) {
            return new PdfBoolean(true);
        } else if ("false".equals(text)) {
            return new PdfBoolean(false);
        } else if ("null".equals(text)) {
            return new PdfNull(null);
        }
        return PdfKeyword.get(text);
    }

    /** Skips whitespace and comments; returns the next byte without reading it, -1 at the end. */
    private int skipSpace() {
        while (true) {
            int c = stream.peekByte();
            if (c < 0) {
                return c;
            }
            if (c == '%') {
                // A comment runs up to the end-of-line byte, which the next pass then treats as
                // whitespace.
                while (c >= 0 && c != '\r' && c != '\n') {
                    stream.position++;
                    c = stream.peekByte();
                }
            } else if (CharUtil.isWhitespace(c)) {
                stream.position++;
            } else {
                return c;
            }
        }
    }

    /**
     * Digits and dots are gathered. A '-' after the first character is consumed but not kept, so
     * "1.-2" reads as 1.2.
     */
    private PdfObject readNumber(int first) throws PdfParseException {
        StringBuffer sb = new StringBuffer().append((char) first);
        boolean real = first == '.';
        while (true) {
            int c = stream.peekByte();
            if (c >= '0' && c <= '9') {
                sb.append((char) c);
            } else if (c == '.') {
                real = true;
                sb.append('.');
            } else if (c == '-' && sb.length() > 0) {
                // "1.-2" style garbage: the sign inside a number is dropped
            } else {
                break;
            }
            stream.position++;
        }
        String text = sb.toString();
        if ("-".equals(text) || "+".equals(text) || ".".equals(text) || "-.".equals(text) || "+.".equals(text)) {
            return new PdfInteger(0);
        }
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        try {
            if (!real) {
                // Whole numbers beyond int range, such as 3000000000, become reals. Digit strings
                // too long for a long fail Long.parseLong and become a PdfParseException.
                long v = Long.parseLong(text);
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                    return new PdfInteger((int) v);
                }
                return new PdfReal((float) v);
            }
            int dot = text.indexOf('.');
            // Text from a second dot on is dropped, so "1.2.3" reads as 1.2.
            if (text.indexOf('.', dot + 1) >= 0) {
                text = text.substring(0, text.indexOf('.', dot + 1));
            }
            return new PdfReal(Float.parseFloat(text));
        } catch (NumberFormatException e) {
            throw new PdfParseException("invalid number: " + text);
        }
    }

    private PdfObject readName() {
        StringBuffer sb = new StringBuffer();
        while (CharUtil.isRegular(stream.peekByte())) {
            int c = stream.readByte();
            // '#' with two hex digits gives one byte, so "/A#20B" reads as "A B"; otherwise the
            // '#' is kept literally.
            if (c == '#') {
                int h1 = Character.digit(stream.byteAt(stream.position), 16);
                int h2 = Character.digit(stream.byteAt(stream.position + 1), 16);
                if (h1 >= 0 && h2 >= 0) {
                    stream.position += 2;
                    c = h1 * 16 + h2;
                }
            }
            sb.append((char) c);
        }
        return new PdfName(sb.toString());
    }

    private PdfObject readHexString() throws PdfParseException {
        ByteArrayOutputStream digits = new ByteArrayOutputStream();
        int c;
        // Every byte up to '>' is collected; asciiHex then skips non-hex bytes and pads an odd
        // final digit.
        while ((c = stream.readByte()) != '>') {
            if (c < 0) {
                throw new PdfParseException("unterminated hex string");
            }
            digits.write(c);
        }
        return new PdfString(ObjectParser.asciiHex(digits.toByteArray()));
    }

    private PdfObject readLiteralString() throws PdfParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 1;
        while (true) {
            int c = stream.readByte();
            if (c < 0) {
                throw new PdfParseException("unterminated string");
            }
            // Unescaped parentheses nest and are kept in the text; only the one that brings depth
            // to 0 ends the string. An escaped parenthesis goes through the backslash branch, so
            // it never changes depth.
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth == 0) {
                    break;
                }
            } else if (c == '\\') {
                c = stream.readByte();
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    // A backslash before an end of line continues the string, and CR LF, CR or LF
                    // are all removed.
                    case '\r':
                        if (stream.peekByte() == '\n') {
                            stream.position++;
                        }
                        continue;
                    case '\n':
                        continue;
                    default:
                        // Up to three octal digits make one byte: "\101" gives 65, and "\777"
                        // (511) is cut to 255 by the mask. Other escaped bytes stand for
                        // themselves.
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int k = 0; k < 2 && stream.peekByte() >= '0' && stream.peekByte() <= '7'; k++) {
                                v = v * 8 + stream.readByte() - '0';
                            }
                            c = v & 0xff;
                        } else if (c < 0) {
                            throw new PdfParseException("unterminated string");
                        }
                        break;
                }
            }
            out.write(c);
        }
        return new PdfString(out.toByteArray());
    }
}
