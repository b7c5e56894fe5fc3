/*
 * Turns a stream of PDF syntax into tokens, one per getNextToken call, with a separate matcher for
 * each of seven lexical states. DEFAULT first switches on fixed words and punctuation and
 * otherwise runs a table-driven state machine; the name, literal-string, hex-string, stream, xref
 * and startxref states each run their own smaller machine. All machines share curChar,
 * matchedKind, matchedPos and the stateSet and stateRounds arrays: a later accepting position
 * replaces an earlier one, and at one position the smallest kind wins. getNextToken then tests the
 * kind against bit masks to return a token, restart, or append the fragment and continue, and
 * applyTokenAction and setTokenImage build the final text in textBuffer.
 */
package org.wellarel.melvatro.pdf.parser;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Holds all scanning state in instance fields, so one instance scans one stream and builds one
 * token at a time; token kinds are plain ints that index tokenImages and newLexStates.
 */
public class PdfTokenManager implements PdfConstants {
    /**
     * Depth of parentheses inside a literal string: set to 1 by enterLiteral for kind 17, raised
     * by kind 28, lowered by kind 29 until the last one, then checked and cleared by kind 31 in
     * setTokenImage. It is kept across getNextToken calls.
     */
    private int         parenDepth;
    public  PrintStream debugStream  = System.out;

    /**
     * Only clears the nesting depth; lexicalState, textBuffer and pendingLength are left as they
     * are.
     */
    public void resetNesting() {
        parenDepth = 0;
    }

    /**
     * Returns the last len characters of textBuffer; len must lie between 0 and the buffer length
     * or substring throws. Example: buffer "ab\101" with len 3 gives "101".
     */
    private String tailOf(int len) {
        return textBuffer.substring(textBuffer.length()-len);
    }

    /**
     * matchedText is the current fragment of matchLength characters at the end of textBuffer, and
     * truncateMatch removes exactly that fragment; both assume the fragment was just appended.
     */
    private String matchedText()      { return tailOf(matchLength); }
    private void appendChar(char c)   { textBuffer.append(c); }
    /**
     * Drops n characters from the end; an n larger than the length makes setLength throw.
     */
    private void truncateBuffer(int n) { textBuffer.setLength(textBuffer.length()-n); }
    private void truncateMatch()      { truncateBuffer(matchLength); }

    /**
     * Cuts the trailing run of CR and LF characters by scanning back to the last other character
     * and setting the length just after it. Used for comment lines (kind 11) and xref lines (kind
     * 51), whose match includes the line end. Example: "0 1 f\r\n" becomes "0 1 f".
     */
    private void trimTrailingNewlines() {
        for (int i = textBuffer.length(); i > 0; ) {
            switch (textBuffer.charAt(i - 1)) {
                case '\n': case '\r': i--; break;
                default: textBuffer.setLength(i); return;
            }
        }
    }

    /**
     * Replaces the escape sequence just appended with the one character it stands for. Example:
     * the buffer "ab" plus a backslash and 'n' (matchLength 2) becomes "ab" followed by a newline
     * character.
     */
    private void replaceMatchWith(char c) {
        truncateMatch();
        appendChar(c);
    }

    /**
     * Bit tables read by inUnicodeSet for characters at or above 128: unicodeSetA is indexed by
     * the high byte and unicodeSetB by the low byte when the high byte is zero. Each long covers
     * 64 values, so four words span one byte.
     */
    static final long[] unicodeSetA = {0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL};
    static final long[] unicodeSetB = {0x0L,                0x0L,                0xffffffffffffffffL, 0xffffffffffffffffL};

    /**
     * Successor states for the NFA routines: addStateRange and addStateRangeFromTable take an
     * inclusive index range into this table and queue the listed states. Example: a '%' in DEFAULT
     * state 8 queues indexes 8 to 13, that is states 21, 22, 24, 25, 26 and 29.
     */
    static final int[] nextStates = {
       31, 33,  9, 34, 35, 31,  9, 32, 21, 22, 24, 25, 26, 29, 21, 22,
       24, 25, 26, 29, 33,  9, 34, 35, 45, 56,  2,  4, 14, 16, 39, 41,
       47, 49,  2,  4,  5, 10, 11, 13,  1,  3,  2,  8
    };

   /**
    * Fixed image for each token kind, indexed by kind from 0 to 54; null means the text varies,
    * and makeToken then takes it from the char stream. Index 0 is the empty image of the
    * end-of-input token.
    */
   public static final String[] tokenImages = {
        "",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "null",
        "true",
        "false",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        ")",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "[",
        "]",
        null,
        ">>",
        "R",
        "obj",
        "endobj",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };
    /**
     * Display names for lexicalState values 0 to 6 in index order; switchLexicalState rejects any
     * value outside that range.
     */
    public static final String[] lexStateNames = {
        "STARTXREF_BODY",
        "XREF_BODY",
        "STREAM_BODY",
        "NAME_BODY",
        "HSTRING_BODY",
        "LSTRING_BODY",
        "DEFAULT"
    };
    /**
     * State to enter after a token of each kind, or -1 to stay. Examples read from the table: kind
     * 35 moves to 3 (NAME_BODY), kind 32 to 4 (HSTRING_BODY), kind 17 to 5 (LSTRING_BODY), kind 46
     * to 2, kind 49 to 1 and kind 52 to 0. Kinds 34, 36, 47, 50 and 53 go back to 6 (DEFAULT).
     */
    public static final int[] newLexStates = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        4, -1, 6, 3, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 6,
        -1, 1, 6, -1, 0, 6, -1
    };
    // token kinds handed back to the caller as tokens
    static final long[] returnKinds = {
        30046992055008257L
    };
    // token kinds after which scanning restarts with a new token
    static final long[] skipKinds = {
        5699906933228032L
    };
    static final long[] moreKinds = {
        281898030727168L
    };
    /**
     * Character source; every readChar call in this class treats an IOException as the end of
     * input rather than passing it on.
     */
    protected PdfCharStream charStream;
    /**
     * Round in which each state was last queued, so that addState queues a state at most once per
     * input character. Its 57 entries cover state numbers 0 to 56, the largest any machine here
     * uses.
     */
    private final int   stateRounds[] = new int[57];
    /**
     * Two halves used as a double buffer: the states for the current character are read from one
     * half while the states for the next character are written into the other, and the halves swap
     * after each step. The smaller machines use the same array with their own half size (8, 14, 2,
     * 1, 5 or 19).
     */
    private final int   stateSet[] = new int[114];
    /**
     * The single buffer reused for every token; textBuffer points at it and is emptied at the
     * start of each token in getNextToken, so text from one token does not carry into the next.
     */
    private final StringBuffer baseBuffer = new StringBuffer();
    private       StringBuffer textBuffer = baseBuffer;
    private int    pendingLength; // length here plus matchLength indicate where we stands in buffer
    private int    matchLength; // length of current fragment
    /**
     * The last character read; every matcher switches on it, and it is the character after the
     * match once the matcher returns.
     */
    protected char curChar;
    /**
     * Index into lexStateNames; starts at 6 (DEFAULT) and changes through newLexStates or
     * switchLexicalState.
     */
    int lexicalState = 6;
    int defaultLexState = lexicalState;
    /**
     * Write position in stateSet for the states reached on the next character.
     */
    int newStateCount;
    /**
     * Advanced once per character processed and compared with stateRounds for the duplicate check
     * in addState.
     */
    int round;
    /**
     * Zero-based position of the last character of the best match so far, and its kind; a
     * matchedKind of Integer.MAX_VALUE means nothing has matched yet.
     */
    int matchedPos;
    int matchedKind;

    /**
     * Chooses the NFA state in which to go on when a fixed word fails at the given depth. Only
     * depth 0 with kind 32 still active yields state 11; every other case yields -1, which no NFA
     * case handles, so nfaMoveDefault finds no transitions and returns without a new match.
     */
    private final int stopStringLiteralDfa(int pos, long activeMask) {
        switch(pos) {
            case 0:
                if ((activeMask & 0x100000000L) != 0L) return 11;
                return -1;
            default :
                return -1;
        }
    }
    /**
     * Fallback from a failed fixed-word prefix into the DEFAULT NFA. pos + 1 characters are
     * already consumed, so positions the NFA records continue from there. Example: "fa" followed
     * by a letter other than 'l' calls startNfa(1, ...), and the NFA treats that letter as
     * position 2.
     */
    private final int startNfa(int pos, long activeMask) {
        return nfaMoveDefault(stopStringLiteralDfa(pos, activeMask), pos + 1);
    }
    /**
     * Records a match that ends at zero-based position pos and returns pos + 1, the number of
     * characters consumed, which getNextToken keeps as curPos.
     */
    private int recordMatch(int pos, int kind) {
        matchedKind = kind;
        matchedPos = pos;
        return pos + 1;
    }
    /**
     * Entry for DEFAULT: dispatches on the first character to one-character tokens or to the
     * stringLiteralDfaN chain that spells null, true, false, obj, endobj and ">>". Each step of
     * the chain carries a bit mask of the kinds still possible (bit k stands for kind k), which
     * the next character narrows. Any other first character, '%' included, goes to state 8 of
     * nfaMoveDefault.
     */
    private int stringLiteralDfa0() {
        switch(curChar) {
            case 40: return recordMatch(0, 17);
            case 41: return recordMatch(0, 31);
            case 47: return recordMatch(0, 35);
            // A '<' is kind 32 by itself but may begin "<<", so matching goes on in NFA state 11
            // with the single '<' already recorded.
            case 60: return recordMatchAndRun(0, 32, 11);
            // A '>' is not a token by itself here; only ">>" (kind 42, the only bit in this mask)
            // is, and anything else falls back to the NFA.
            case 62: return stringLiteralDfa1(0x40000000000L);
            case 82: return recordMatch(0, 43);
            case 91: return recordMatch(0, 39);
            case 93: return recordMatch(0, 40);
            case 101: return stringLiteralDfa1(0x200000000000L);
            case 102: return stringLiteralDfa1(0x4000L);
            case 110: return stringLiteralDfa1(0x1000L);
            case 111: return stringLiteralDfa1(0x100000000000L);
            case 116: return stringLiteralDfa1(0x2000L);
            default : return nfaMoveDefault(8, 0);
        }
    }
    /**
     * Second character of a fixed word. Cases that continue no active word fall through to
     * startNfa(0, active0).
     */
    private int stringLiteralDfa1(long active0) {
        try { curChar = charStream.readChar(); }
        catch(IOException e) {
            // End of input after one character: whatever was recorded stands, and 1 character
            // counts as consumed.
            stopStringLiteralDfa(0, active0);
            return 1;
        }
        switch(curChar) {
            case 62:
                // Completes ">>" only if the chain began with '>'; after any other first letter
                // the bit is clear and control falls through to the NFA.
                if ((active0 & 0x40000000000L) != 0L) return recordMatch(1, 42);
                break;
            case 97:
                return stringLiteralDfa2(active0, 0x4000L);
            case 98:
                return stringLiteralDfa2(active0, 0x100000000000L);
            case 110:
                return stringLiteralDfa2(active0, 0x200000000000L);
            case 114:
                return stringLiteralDfa2(active0, 0x2000L);
            case 117:
                return stringLiteralDfa2(active0, 0x1000L);
            default : break;
        }
        return startNfa(0, active0);
    }
    /**
     * Third character: the kinds requested by the second character are intersected with those
     * still active. An empty result means the second character belonged to no remaining word, so
     * the NFA takes over from the previous depth. Example: after "n" (bit 12 active), an 'a'
     * requests bit 14, the intersection is empty, and startNfa(0, 0x1000L) runs.
     */
    private int stringLiteralDfa2(long old0, long active0) {
        if ((active0 &= old0) == 0L) return startNfa(0, old0);
        try { curChar = charStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(1, active0);
            return 2;
        }
        switch(curChar) {
            case 100:
                return stringLiteralDfa3(active0, 0x200000000000L);
            case 106:
                // A 'j' after "ob" completes "obj" (kind 44) at position 2.
                if ((active0 & 0x100000000000L) != 0L) return recordMatch(2, 44);
                break;
            case 108:
                // An 'l' can continue both "null" and "false", so both bits are requested and the
                // intersection keeps whichever one is active.
                return stringLiteralDfa3(active0, 0x5000L);
            case 117:
                return stringLiteralDfa3(active0, 0x2000L);
            default : break;
        }
        return startNfa(1, active0);
    }
    /**
     * Fourth character: "true" and "null" end here as kinds 13 and 12 and return at once, so a
     * following letter is left for the next token instead of lengthening the word; "endo" and
     * "fals" go on.
     */
    private int stringLiteralDfa3(long old0, long active0) {
        if ((active0 &= old0) == 0L) return startNfa(1, old0);
        try { curChar = charStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(2, active0);
            return 3;
        }
        switch(curChar) {
            case 101:
                if ((active0 & 0x2000L) != 0L) return recordMatch(3, 13);
                break;
            case 108:
                if ((active0 & 0x1000L) != 0L) return recordMatch(3, 12);
                break;
            case 111:
                return stringLiteralDfa4(active0, 0x200000000000L);
            case 115:
                return stringLiteralDfa4(active0, 0x4000L);
            default : break;
        }
        return startNfa(2, active0);
    }
    /**
     * Fifth character: an 'e' completes "false" (kind 14), and a 'b' continues "endob".
     */
    private int stringLiteralDfa4(long old0, long active0) {
        if ((active0 &= old0) == 0L) return startNfa(2, old0);
        try { curChar = charStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(3, active0);
            return 4;
        }
        switch(curChar) {
            case 98:
                return stringLiteralDfa5(active0, 0x200000000000L);
            case 101:
                if ((active0 & 0x4000L) != 0L) return recordMatch(4, 14);
                break;
            default : break;
        }
        return startNfa(3, active0);
    }
    /**
     * Sixth character: a 'j' completes "endobj" (kind 45); any other character falls back through
     * startNfa(4, ...), counting from position 5.
     */
    private int stringLiteralDfa5(long old0, long active0) {
        if ((active0 &= old0) == 0L) return startNfa(3, old0);
        try { curChar = charStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(4, active0);
            return 5;
        }
        switch(curChar) {
            case 106:
                if ((active0 & 0x200000000000L) != 0L) return recordMatch(5, 45);
                break;
            default : break;
        }
        return startNfa(4, active0);
    }
    /**
     * Records a shorter match and then keeps going in the NFA from the given state so that a
     * longer token can replace it. Example: "<<" records kind 32 at 0, reads the second '<', and
     * state 11 records kind 41 at 1. With "<a" nothing new matches, nfaMoveDefault returns 2, and
     * getNextToken backs up one character, leaving kind 32.
     */
    private int recordMatchAndRun(int pos, int kind, int state) {
        matchedKind = kind;
        matchedPos = pos;
        try { curChar = charStream.readChar(); }
        catch(IOException e) { return pos + 1; }
        return nfaMoveDefault(state, pos + 1);
    }
    /**
     * Runs the DEFAULT NFA from startState, with curChar already read and curPos counting the
     * characters consumed before it. Each pass applies curChar to every queued state, queues the
     * states reachable on the next character, and lowers kind to the smallest kind completed at
     * this position. It returns the number of characters read once no state survives or the input
     * ends.
     */
    private int nfaMoveDefault(int startState, int curPos) {
        int startsAt = 0;
        // The next-state list is written into the upper half first, starting at index 57, while
        // the current list is the single start state at index 0 (i = 1, startsAt = 0).
        newStateCount = 57;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            // A new round per character voids the addState marks of the previous step; at
            // Integer.MAX_VALUE the counter and marks are reset instead of wrapping.
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            // Characters fall into three ranges: below 64 the class test uses bit curChar of a
            // long mask, 64 to 127 uses bit curChar - 64, and from 128 up inUnicodeSet is asked.
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    // States are taken from the end of the current list down to startsAt; their
                    // order does not change the result, since a step only adds states and lowers
                    // kind.
                    switch(stateSet[--i]) {
                        // State 0 loops over the characters of its class, and each completes kind
                        // 9.
                        case 0:
                            if ((0x100003601L & l) == 0L)
                                break;
                            if (kind > 9)
                                kind = 9;
                            addState(0);
                            break;
                        // States 2, 4 and 3 finish kind 10 at a line end: state 2 accepts one
                        // character of its class, and state 4 then state 3 accept a carriage
                        // return (13) followed by a line feed (10).
                        case 2:
                            if ((0x2400L & l) != 0L && kind > 10)
                                kind = 10;
                            break;
                        case 3:
                            if (curChar == 10 && kind > 10)
                                kind = 10;
                            break;
                        case 4:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 3;
                            break;
                        // State 7 is queued by a '%' (37) seen in state 8; a second '%' leads to
                        // state 6 and through the E, O, F chain of states 6, 5 and 1, which
                        // completes kind 10.
                        case 7:
                            if (curChar == 37)
                                stateSet[newStateCount++] = 6;
                            break;
                        // Start state for whatever the fixed-word switch did not handle. Among the
                        // mask tests only the first one that fits applies; for example a character
                        // of the first class completes kind 15 and queues states 31, 33, 9, 34 and
                        // 35 (table indexes 0 to 4).
                        case 8:
                            if ((0x3ff000000000000L & l) != 0L) {
                                if (kind > 15)
                                    kind = 15;
                                addStateRangeFromTable(0, 4);
                            } else if ((0x100003601L & l) != 0L) {
                                if (kind > 9)
                                    kind = 9;
                                addState(0);
                            } else if ((0x280000000000L & l) != 0L)
                                addStateRangeFromTable(5, 7);
                            else if (curChar == 37)
                                addStateRangeFromTable(8, 13);
                            else if (curChar == 60)
                                stateSet[newStateCount++] = 11;
                            else if (curChar == 46)
                                addState(10);
                            // Tested outside the else-if chain so that a '%' queues state 7 in
                            // addition to the comment states queued above. For "%%EOF" followed by
                            // a line end, both the comment (kind 11) and the marker (kind 10) end
                            // at the same position, and the smaller kind 10 wins.
                            if (curChar == 37)
                                stateSet[newStateCount++] = 7;
                            break;
                        // State 9 waits for a '.' (46) and then hands over to state 10.
                        case 9:
                            if (curChar == 46)
                                addState(10);
                            break;
                        // State 10 loops over its class, and each character completes kind 16.
                        case 10:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 16)
                                kind = 16;
                            addState(10);
                            break;
                        // States 12 and 11 accept two '<' in a row; state 11 alone continues from
                        // the '<' the fixed-word switch already consumed, which turns "<<" into
                        // kind 41 instead of kind 32.
                        case 11:
                            if (curChar == 60 && kind > 41)
                                kind = 41;
                            break;
                        case 12:
                            if (curChar == 60)
                                stateSet[newStateCount++] = 11;
                            break;
                        // States 14, 16 and 15 mirror 2, 4 and 3 but complete kind 49 at the line
                        // end after the x, r, e, f chain (states 18, 17, 13) that begins in state
                        // 8.
                        case 14:
                            if ((0x2400L & l) != 0L && kind > 49)
                                kind = 49;
                            break;
                        case 15:
                            if (curChar == 10 && kind > 49)
                                kind = 49;
                            break;
                        case 16:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 15;
                            break;
                        case 20:
                            if (curChar == 37)
                                addStateRangeFromTable(8, 13);
                            break;
                        // State 21 continues a comment: each character of its class queues 21, 22
                        // and 24 again, and 22, or 24 then 23 for CR LF, complete kind 11 at the
                        // line end.
                        case 21:
                            if ((0xffffffffffffdbffL & l) != 0L)
                                addStateRangeFromTable(14, 16);
                            break;
                        case 22:
                            if ((0x2400L & l) != 0L && kind > 11)
                                kind = 11;
                            break;
                        case 23:
                            if (curChar == 10 && kind > 11)
                                kind = 11;
                            break;
                        case 24:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 23;
                            break;
                        // States 25 to 29 track a comment that does not end the token: after its
                        // line end (26, or 29 then 28) state 27 allows another '%' line and state
                        // 12 a following "<<". Comment lines right before "<<" thus fold into one
                        // kind 41 match.
                        case 25:
                            if ((0xffffffffffffdbffL & l) != 0L)
                                addStateRangeFromTable(17, 19);
                            break;
                        case 26:
                            if ((0x2400L & l) != 0L)
                                addStatePair(27, 12);
                            break;
                        case 27:
                            if (curChar == 37)
                                addStateRangeFromTable(17, 19);
                            break;
                        case 28:
                            if (curChar == 10)
                                addStatePair(27, 12);
                            break;
                        case 29:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 28;
                            break;
                        case 30:
                            if ((0x280000000000L & l) != 0L)
                                addStateRangeFromTable(5, 7);
                            break;
                        // State 31 loops over its class, and each step completes kind 15.
                        case 31:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 15)
                                kind = 15;
                            addState(31);
                            break;
                        // State 32 needs one character of its class before states 33, 9, 34 and 35
                        // (table indexes 20 to 23) apply.
                        case 32:
                            if ((0x3ff000000000000L & l) != 0L)
                                addStateRangeFromTable(20, 23);
                            break;
                        // State 33 loops and keeps 9 queued, so a '.' may follow any length of
                        // run; state 34 loops with 35, where a '.' directly after the run
                        // completes kind 16 with no further characters.
                        case 33:
                            if ((0x3ff000000000000L & l) != 0L)
                                addStatePair(33, 9);
                            break;
                        case 34:
                            if ((0x3ff000000000000L & l) != 0L)
                                addStatePair(34, 35);
                            break;
                        case 35:
                            if (curChar == 46 && kind > 16)
                                kind = 16;
                            break;
                        case 36:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 15)
                                kind = 15;
                            addStateRangeFromTable(0, 4);
                            break;
                        // States 39, 41 and 40 let the stream keyword take a line end: state 38
                        // already completes kind 46 on its last letter, and 39 (a line feed) or 41
                        // then 40 (CR LF) stretch the same kind over the line end.
                        case 39: case 40:
                            if (curChar == 10 && kind > 46)
                                kind = 46;
                            break;
                        case 41:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 40;
                            break;
                        // States 47, 49 and 48 do the same for kind 52 after the startxref chain,
                        // but kind 52 is set only by the line end, not by the word alone.
                        case 47:
                            if ((0x2400L & l) != 0L && kind > 52)
                                kind = 52;
                            break;
                        case 48:
                            if (curChar == 10 && kind > 52)
                                kind = 52;
                            break;
                        case 49:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 48;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                // For 64 to 127 only bit curChar - 64 of each mask matters; the states here are
                // mostly keyword chains, each accepting one fixed letter and queuing the next
                // state.
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        // State 1 takes the final 'F' (70) of "%%EOF", completing kind 10 and
                        // queuing states 2 and 4 for an optional line end.
                        case 1:
                            if (curChar != 70)
                                break;
                            if (kind > 10)
                                kind = 10;
                            addStateRange(26, 27);
                            break;
                        case 5:
                            if (curChar == 79)
                                stateSet[newStateCount++] = 1;
                            break;
                        case 6:
                            if (curChar == 69)
                                stateSet[newStateCount++] = 5;
                            break;
                        // In state 8 an 's' (115) starts both chains at once (states 45 and 56,
                        // table indexes 24 and 25), and an 'x' (120) starts the xref chain at
                        // state 18.
                        case 8:
                            if (curChar == 115) {
                                addStateRange(24, 25);
                                break;
                            }
                            if (curChar == 120)
                                stateSet[newStateCount++] = 18;
                            break;
                        case 13:
                            if (curChar == 102)
                                addStateRange(28, 29);
                            break;
                        case 17:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 13;
                            break;
                        case 18:
                            if (curChar == 114)
                                stateSet[newStateCount++] = 17;
                            break;
                        case 19:
                            if (curChar == 120)
                                stateSet[newStateCount++] = 18;
                            break;
                        // Any character from 64 to 127 continues a comment in states 21 and 25,
                        // with no class test.
                        case 21:
                            addStateRange(14, 16);
                            break;
                        case 25:
                            addStateRange(17, 19);
                            break;
                        case 37:
                            if (curChar == 115)
                                addStateRange(24, 25);
                            break;
                        // An 'm' (109) in state 38 completes kind 46 before any line end, so the
                        // word followed directly by other bytes still matches.
                        case 38:
                            if (curChar != 109)
                                break;
                            if (kind > 46)
                                kind = 46;
                            addStateRange(30, 31);
                            break;
                        case 42:
                            if (curChar == 97)
                                stateSet[newStateCount++] = 38;
                            break;
                        case 43:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 42;
                            break;
                        case 44:
                            if (curChar == 114)
                                stateSet[newStateCount++] = 43;
                            break;
                        case 45:
                            if (curChar == 116)
                                stateSet[newStateCount++] = 44;
                            break;
                        case 46:
                            if (curChar == 102)
                                addStateRange(32, 33);
                            break;
                        case 50:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 46;
                            break;
                        case 51:
                            if (curChar == 114)
                                stateSet[newStateCount++] = 50;
                            break;
                        case 52:
                            if (curChar == 120)
                                stateSet[newStateCount++] = 51;
                            break;
                        case 53:
                            if (curChar == 116)
                                stateSet[newStateCount++] = 52;
                            break;
                        case 54:
                            if (curChar == 114)
                                stateSet[newStateCount++] = 53;
                            break;
                        case 55:
                            if (curChar == 97)
                                stateSet[newStateCount++] = 54;
                            break;
                        case 56:
                            if (curChar == 116)
                                stateSet[newStateCount++] = 55;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                // From 128 up the character is split into high and low bytes; i1/l1 and i2/l2 are
                // the word index and bit for each, as inUnicodeSet expects. Only the comment
                // states 21 and 25 accept such characters in this machine.
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 21:
                            if (inUnicodeSet(hiByte, i1, i2, l1, l2))
                                addStateRange(14, 16);
                            break;
                        case 25:
                            if (inUnicodeSet(hiByte, i1, i2, l1, l2))
                                addStateRange(17, 19);
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            }
            // A kind lowered during this step means a token ends at curPos; storing it lets a
            // longer match override a shorter one, and kind is reset for the next step.
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            // curPos now includes curChar in the count of consumed characters.
            ++curPos;
            // Swaps the halves: the list just written becomes current, writing restarts at the old
            // startsAt, and the new startsAt is the base of the other half (57 minus the write
            // start). An empty list ends the loop. Example: first step writes from 57; with
            // nothing queued, i = 57 and startsAt = 57 - 0 = 57, so the count is returned.
            if ((i = newStateCount) == (startsAt = 57 - (newStateCount = startsAt)))
                return curPos;
            // End of input also ends the match; matchedKind and matchedPos keep the best result
            // found so far.
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * For the literal-string state: after a backslash that is not one of the listed escapes,
     * returns state 2, which reads the digit escapes and a backslash before a line end.
     * matchCharClass always passes a mask that contains escape kinds, so from there it yields 2.
     */
    private final int stopFloatDfa(int pos, long activeMask) {
        switch(pos) {
            case 0:
                if ((activeMask & 0x7f80000L) != 0L) return 2;
                return -1;
            default :
                return -1;
        }
    }
    /**
     * pos + 1 characters, the backslash included, are already consumed when the NFA starts.
     */
    private final int startFloatNfa(int pos, long activeMask) {
        return nfaMoveLiteral(stopFloatDfa(pos, activeMask), pos + 1);
    }
    /**
     * Entry for LSTRING_BODY, inside a literal string: '(' is kind 28 and ')' kind 29, each one
     * character long; a backslash (92) goes to matchCharClass; any other character starts the NFA
     * in state 1, which collects a run of ordinary characters as kind 30.
     */
    private int matchSpecialChar() {
        switch(curChar) {
            case 40: return recordMatch(0, 28);
            case 41: return recordMatch(0, 29);
            case 92: return matchCharClass(0x7f80000L);
            default : return nfaMoveLiteral(1, 0);
        }
    }
    /**
     * Escape after a backslash: the listed letters and the characters '(', ')' and backslash map
     * to kinds 19 to 26, each a two-character match that applyTokenAction turns into one
     * character. End of input returns 1; any other character falls to state 2 of nfaMoveLiteral
     * with the backslash counted.
     */
    private int matchCharClass(long active0) {
        try { curChar = charStream.readChar(); }
        catch(IOException e) {
            stopFloatDfa(0, active0);
            return 1;
        }
        switch(curChar) {
            case 40:
                if ((active0 & 0x1000000L) != 0L) return recordMatch(1, 24);
                break;
            case 41:
                if ((active0 & 0x2000000L) != 0L) return recordMatch(1, 25);
                break;
            case 92:
                if ((active0 & 0x4000000L) != 0L) return recordMatch(1, 26);
                break;
            case 98:
                if ((active0 & 0x400000L) != 0L) return recordMatch(1, 22);
                break;
            case 102:
                if ((active0 & 0x800000L) != 0L) return recordMatch(1, 23);
                break;
            case 110:
                if ((active0 & 0x80000L) != 0L) return recordMatch(1, 19);
                break;
            case 114:
                if ((active0 & 0x100000L) != 0L) return recordMatch(1, 20);
                break;
            case 116:
                if ((active0 & 0x200000L) != 0L) return recordMatch(1, 21);
                break;
            default : break;
        }
        // Example: for a backslash followed by "101", '1' is no listed escape, so
        // nfaMoveLiteral(2, 1) reads the three digits and records kind 27 at position 3.
        return startFloatNfa(0, active0);
    }
    /**
     * Runs the literal-string NFA; the loop follows the same double-buffer scheme as
     * nfaMoveDefault with a half size of 8.
     */
    private int nfaMoveLiteral(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 8;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(stateSet[--i]) {
                        // States 0 and 1 collect a run of characters of their class as kind 30,
                        // queuing state 0 so that the run continues.
                        case 0: case 1:
                            if ((0xfffffcffffffffffL & l) == 0L)
                                break;
                            if (kind > 30)
                                kind = 30;
                            addState(0);
                            break;
                        // State 2 follows a backslash: a digit of its first class completes kind
                        // 27 and queues state 6, so up to three digits form one escape; a line end
                        // instead completes kind 18.
                        case 2:
                            if ((0xff000000000000L & l) != 0L) {
                                if (kind > 27)
                                    kind = 27;
                                stateSet[newStateCount++] = 6;
                            } else if ((0x2400L & l) != 0L && kind > 18)
                                kind = 18;
                            // Tested apart from the branches above so that a carriage return can
                            // go on through state 3 and take a following line feed into the same
                            // kind 18 match.
                            if (curChar == 13)
                                stateSet[newStateCount++] = 3;
                            break;
                        case 3:
                            if (curChar == 10 && kind > 18)
                                kind = 18;
                            break;
                        case 4:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 3;
                            break;
                        // States 5, 6 and 7 cap the escape at three digits: state 7 queues
                        // nothing, so a fourth digit is left for the next fragment.
                        case 5:
                            if ((0xff000000000000L & l) != 0L) {
                                if (kind > 27)
                                    kind = 27;
                                stateSet[newStateCount++] = 6;
                            }
                            break;
                        case 6:
                            if ((0xff000000000000L & l) != 0L) {
                                if (kind > 27)
                                    kind = 27;
                                stateSet[newStateCount++] = 7;
                            }
                            break;
                        case 7:
                            if ((0xff000000000000L & l) != 0L && kind > 27)
                                kind = 27;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 0:
                            if ((0xffffffffefffffffL & l) != 0L) {
                                kind = 30;
                                addState(0);
                            }
                            break;
                        case 1:
                            if ((0xffffffffefffffffL & l) != 0L) {
                                if (kind > 30)
                                    kind = 30;
                                addState(0);
                            } else if (curChar == 92)
                                addStateRange(34, 36);
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                // Characters from 128 up pass through inUnicodeSet to continue the kind 30 run.
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 1: case 0:
                            if (inUnicodeSet(hiByte, i1, i2, l1, l2)) {
                                if (kind > 30)
                                    kind = 30;
                                addState(0);
                            }
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            if ((i = newStateCount) == (startsAt = 8 - (newStateCount = startsAt)))
                return curPos;
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * Entry for XREF_BODY, starting at state 9 with position 0.
     */
    private int startNameNfa() {
        return nfaMoveTrailer(9, 0);
    }
    /**
     * Runs the XREF_BODY NFA with a half size of 14. Every line becomes kind 51, line end
     * included, except a line that is just the trailer word followed by a line end: both readings
     * end at the same position, and the smaller kind 50 wins and returns to DEFAULT.
     */
    private int nfaMoveTrailer(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 14;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(stateSet[--i]) {
                        // State 1 accepts one line-end character of its class and states 3 then 2
                        // accept CR LF, all completing kind 50 after the trailer word.
                        case 1:
                            if ((0x2400L & l) != 0L && kind > 50)
                                kind = 50;
                            break;
                        case 2:
                            if (curChar == 10 && kind > 50)
                                kind = 50;
                            break;
                        case 3:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 2;
                            break;
                        // States 9 and 10 consume line content and queue 10, 11 and 13 (table
                        // indexes 37 to 39); 11, or 13 then 12, complete kind 51 at the line end.
                        case 10: case 9:
                            if ((0xffffffffffffdbffL & l) != 0L)
                                addStateRangeFromTable(37, 39);
                            break;
                        case 11:
                            if ((0x2400L & l) != 0L && kind > 51)
                                kind = 51;
                            break;
                        case 12:
                            if (curChar == 10 && kind > 51)
                                kind = 51;
                            break;
                        case 13:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 12;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        // State 0 takes the last 'r' of the trailer word, after states 8 down to 4
                        // have taken 'r', 'a', 'i', 'l' and 'e' following the 't' seen in state 9.
                        case 0:
                            if (curChar == 114)
                                addStateRange(40, 41);
                            break;
                        case 4:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 0;
                            break;
                        case 5:
                            if (curChar == 108)
                                stateSet[newStateCount++] = 4;
                            break;
                        case 6:
                            if (curChar == 105)
                                stateSet[newStateCount++] = 5;
                            break;
                        case 7:
                            if (curChar == 97)
                                stateSet[newStateCount++] = 6;
                            break;
                        case 8:
                            if (curChar == 114)
                                stateSet[newStateCount++] = 7;
                            break;
                        // State 9 both continues the ordinary line through the table and, on a 't'
                        // (116), starts the trailer word, so the two readings run side by side.
                        case 9:
                            addStateRangeFromTable(37, 39);
                            if (curChar == 116)
                                stateSet[newStateCount++] = 8;
                            break;
                        case 10:
                            addStateRangeFromTable(37, 39);
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 10: case 9:
                            if (inUnicodeSet(hiByte, i1, i2, l1, l2))
                                addStateRangeFromTable(37, 39);
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            if ((i = newStateCount) == (startsAt = 14 - (newStateCount = startsAt)))
                return curPos;
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * Entry for HSTRING_BODY: a '>' ends the hex string as kind 34; anything else goes to the NFA,
     * which reads a pair of characters.
     */
    private int matchDictClose() {
        switch(curChar) {
            case 62: return recordMatch(0, 34);
            default : return nfaMoveHexString(0, 0);
        }
    }
    /**
     * Runs the hex-string NFA with a half size of 2: state 0 takes one character of its class and
     * state 1 a second, completing kind 33, so each fragment covers exactly two characters.
     * applyTokenAction parses the pair in base 16, e.g. "4A" becomes 74, the character 'J'.
     */
    private int nfaMoveHexString(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 2;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(stateSet[--i]) {
                        case 0:
                            if ((0x3ff000000000000L & l) != 0L)
                                stateSet[newStateCount++] = 1;
                            break;
                        case 1:
                            if ((0x3ff000000000000L & l) != 0L && kind > 33)
                                kind = 33;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 0:
                            if ((0x7e0000007eL & l) != 0L)
                                stateSet[newStateCount++] = 1;
                            break;
                        case 1:
                            if ((0x7e0000007eL & l) != 0L && kind > 33)
                                kind = 33;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                // No character from 128 up leads to a new state here.
                do {
                    switch(stateSet[--i]) {
                        default : break;
                    }
                } while(i != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            if ((i = newStateCount) == (startsAt = 2 - (newStateCount = startsAt)))
                return curPos;
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * Entry for STARTXREF_BODY, starting at state 0.
     */
    private int startDigitNfa() {
        return nfaMoveNumber(0, 0);
    }
    /**
     * A half size of 1 suffices because the only state, 0, queues itself again: a run of
     * characters of its class completes kind 53 at each step, and the first other character ends
     * the match.
     */
    private int nfaMoveNumber(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 1;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(stateSet[--i]) {
                        case 0:
                            if ((0x3ff000000000000L & l) != 0L) {
                                kind = 53;
                                stateSet[newStateCount++] = 0;
                            }
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        default : break;
                    }
                } while(i != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            if ((i = newStateCount) == (startsAt = 1 - (newStateCount = startsAt)))
                return curPos;
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * Entry for NAME_BODY, starting at state 0.
     */
    private int startIdentifierNfa() {
        return nfaMoveIdentifier(0, 0);
    }
    /**
     * Runs the name NFA with a half size of 5. Characters of the first class complete kind 38 and
     * loop through state 4; a character of the second class completes kind 36 as a one-character
     * match, which setTokenImage pushes back so DEFAULT reads it again. Example: for "abc" and
     * then such a character, kind 38 leaves "abc" pending, MoreLoop restarts at state 0, and kind
     * 36 ends the name with image "abc".
     */
    private int nfaMoveIdentifier(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 5;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(stateSet[--i]) {
                        case 0:
                            if ((0xafff7cd6ffffc9feL & l) != 0L) {
                                if (kind > 38)
                                    kind = 38;
                                addState(4);
                            } else if ((0x5000832100003601L & l) != 0L) {
                                if (kind > 36)
                                    kind = 36;
                            } else if (curChar == 35)
                                stateSet[newStateCount++] = 2;
                            break;
                        // A '#' (35) in state 0 queues state 2; states 2 and 3 then need one
                        // character each, and kind 37 is set only after the second, so the escape
                        // is always three characters long.
                        case 2:
                            if ((0x3ff000000000000L & l) != 0L)
                                stateSet[newStateCount++] = 3;
                            break;
                        case 4:
                            if ((0xafff7cd6ffffc9feL & l) != 0L) {
                                if (kind > 38)
                                    kind = 38;
                                addState(4);
                            }
                            break;
                        case 3:
                            if ((0x3ff000000000000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 1:
                            if (curChar == 35)
                                stateSet[newStateCount++] = 2;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 0:
                            if ((0xd7ffffffd7ffffffL & l) != 0L) {
                                if (kind > 38)
                                    kind = 38;
                                addState(4);
                            } else if ((0x2800000028000000L & l) != 0L) {
                                if (kind > 36)
                                    kind = 36;
                            }
                            break;
                        case 4:
                            if ((0xd7ffffffd7ffffffL & l) != 0L) {
                                if (kind > 38)
                                    kind = 38;
                                addState(4);
                            }
                            break;
                        case 2:
                            if ((0x7e0000007eL & l) != 0L)
                                stateSet[newStateCount++] = 3;
                            break;
                        case 3:
                            if ((0x7e0000007eL & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 4: case 0:
                            if (inUnicodeSet(hiByte, i1, i2, l1, l2)) {
                                if (kind > 38)
                                    kind = 38;
                                addState(4);
                            }
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            if ((i = newStateCount) == (startsAt = 5 - (newStateCount = startsAt)))
                return curPos;
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * Entry for STREAM_BODY, starting at state 0.
     */
    private int startKeywordNfa() {
        return nfaMoveKeyword(0, 0);
    }
    /**
     * Runs the stream NFA with a half size of 19, looking for the end marker: an optional line end
     * (states 0, 17, 16), the letters of "endstream" (0 or 16, then 15 down to 1), one or more
     * characters of state 2's class, and "endobj" (8 down to 3), completing kind 47 on the 'j'.
     * When nothing longer matches, getNextToken makes the first character kind 48.
     */
    private int nfaMoveKeyword(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 19;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;
        for (;;) {
            if (++round == Integer.MAX_VALUE)
                resetRounds();
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(stateSet[--i]) {
                        // State 0 also lets the marker follow a line end: one character of the
                        // class, or CR then LF through state 17, leads to state 16, which looks
                        // for the 'e' just as state 0 does.
                        case 0:
                            if ((0x2400L & l) != 0L)
                                addState(16);
                            if (curChar == 13)
                                stateSet[newStateCount++] = 17;
                            break;
                        case 2:
                            // At least one character of this class must separate the two words;
                            // state 2 loops over more of them while state 8 waits for the 'e' of
                            // endobj.
                            if ((0x100003601L & l) != 0L)
                                addStateRange(42, 43);
                            break;
                        case 17:
                            if (curChar == 10)
                                addState(16);
                            break;
                        case 18:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 17;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        case 0: case 16:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 15;
                            break;
                        case 1:
                            if (curChar == 109)
                                stateSet[newStateCount++] = 2;
                            break;
                        // A 'j' completes kind 47 by plain assignment; it is the only kind this
                        // machine sets.
                        case 3:
                            if (curChar == 106)
                                kind = 47;
                            break;
                        case 4:
                            if (curChar == 98)
                                stateSet[newStateCount++] = 3;
                            break;
                        case 5:
                            if (curChar == 111)
                                stateSet[newStateCount++] = 4;
                            break;
                        case 6:
                            if (curChar == 100)
                                stateSet[newStateCount++] = 5;
                            break;
                        case 7:
                            if (curChar == 110)
                                stateSet[newStateCount++] = 6;
                            break;
                        case 8:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 7;
                            break;
                        case 9:
                            if (curChar == 97)
                                stateSet[newStateCount++] = 1;
                            break;
                        case 10:
                            if (curChar == 101)
                                stateSet[newStateCount++] = 9;
                            break;
                        case 11:
                            if (curChar == 114)
                                stateSet[newStateCount++] = 10;
                            break;
                        case 12:
                            if (curChar == 116)
                                stateSet[newStateCount++] = 11;
                            break;
                        case 13:
                            if (curChar == 115)
                                stateSet[newStateCount++] = 12;
                            break;
                        case 14:
                            if (curChar == 100)
                                stateSet[newStateCount++] = 13;
                            break;
                        case 15:
                            if (curChar == 110)
                                stateSet[newStateCount++] = 14;
                            break;
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                int hiByte = curChar >> 8;
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(stateSet[--i]) {
                        default : break;
                    }
                } while(i != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            if ((i = newStateCount) == (startsAt = 19 - (newStateCount = startsAt)))
                return curPos;
            try { curChar = charStream.readChar(); } catch(IOException e) { return curPos; }
        }
    }
    /**
     * Tests a character from 128 up against the bit tables: for high byte 0 the low byte picks
     * word i2 and bit l2 of unicodeSetB; for any other high byte, word i1 and bit l1 of
     * unicodeSetA decide, and the low byte is not consulted.
     */
    private static final boolean inUnicodeSet(int hiByte, int i1, int i2, long l1, long l2) {
        switch(hiByte) {
            case 0:
                return (unicodeSetB[i2] & l2) != 0L;
            default : return ((unicodeSetA[i1] & l1) != 0L);
        }
    }
    /**
     * Scanning starts in DEFAULT (6) with parenDepth and round at 0 and the shared buffer empty.
     */
    public PdfTokenManager(PdfCharStream inStream) {
        charStream = inStream;
    }
    /**
     * Sets round to one above Integer.MIN_VALUE and marks every state with Integer.MIN_VALUE, so
     * no mark equals the new round and addState treats each state as not yet queued.
     */
    private void resetRounds() {
        int i;
        round = -2147483647;
        i = 57;
        while(i-- > 0)
            stateRounds[i] = Integer.MIN_VALUE;
    }
    /**
     * Accepts 0 to 6, the indexes of lexStateNames; any other value throws PdfLexerError with code
     * 2 and leaves lexicalState as it was.
     */
    public void switchLexicalState(int lexState) {
        if (lexState >= 7 || lexState < 0)
            throw new PdfLexerError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        else
            lexicalState = lexState;
    }
    /**
     * Builds the token for matchedKind with the fixed image from tokenImages or, where that is
     * null, the stream's current image; setTokenImage may replace the image afterwards for kinds
     * 11, 31, 34, 36, 47 and 51.
     */
    protected PdfToken makeToken() {
        PdfToken t;
        String curTokenImage = tokenImages[matchedKind];
        if (curTokenImage == null) curTokenImage = charStream.getImage();
        t = PdfToken.newToken(matchedKind, curTokenImage);
        return t;
    }
    /**
     * Each pass starts a token at the stream, runs the current state's matcher, backs the stream
     * up to the end of the best match, and acts on the kind: return kinds leave with a token, skip
     * kinds start a fresh token, and any other kind joins its text and keeps matching in MoreLoop,
     * so several fragments form one token. Kind 0 with image "" is returned at end of input; a
     * position with no match throws PdfLexerError.
     */
    public PdfToken getNextToken() {
        PdfToken matchedToken;
        int curPos = 0;
        for (;;) {
            // An IOException from beginToken means no more input, so the end-of-input token, kind
            // 0, is returned.
            try { curChar = charStream.beginToken(); }
            catch(IOException e) {
                matchedKind = 0;
                return makeToken();
            }
            // Each new token starts with an empty buffer and no pending characters; this repeats
            // after a skip kind but not between fragments within MoreLoop.
            textBuffer = baseBuffer;
            textBuffer.setLength(0);
            pendingLength = 0;
            // Breaking out of this labeled block, as skip kinds do, restarts the outer loop; any
            // other exit is a return or the throw at its end.
            jjIgnoring: {
            MoreLoop:
                for(;;) {
                // Each lexical state clears the match and calls its own entry point; curPos
                // receives the count of characters read.
                switch(lexicalState) {
                    case 0:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startDigitNfa();
                        break;
                    case 1:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startNameNfa();
                        break;
                    case 2:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startKeywordNfa();
                        // In STREAM_BODY a start position where nothing matched, or only a kind
                        // above 48 did, becomes kind 48 covering one character (matchedPos 0), so
                        // any single byte of stream data is accepted.
                        if (matchedPos == 0 && matchedKind > 48)
                            matchedKind = 48;
                        break;
                    case 3:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startIdentifierNfa();
                        break;
                    case 4:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = matchDictClose();
                        break;
                    case 5:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = matchSpecialChar();
                        break;
                    case 6:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = stringLiteralDfa0();
                        // DEFAULT does the same with kind 54, which has no fixed image and no
                        // state change.
                        if (matchedPos == 0 && matchedKind > 54)
                            matchedKind = 54;
                        break;
                    default :
                        break;
                }
                // A matchedKind still at Integer.MAX_VALUE means nothing matched, and control
                // falls to the error report below.
                if (matchedKind != Integer.MAX_VALUE) {
                    // The matcher may have read past its last accepting position; e.g. curPos 2
                    // with matchedPos 0 gives backup(1), so only the matched character stays
                    // consumed.
                    if (matchedPos + 1 < curPos)
                        charStream.backup(curPos - matchedPos - 1);
                    // Kind k is looked up as bit k & 63 of word k >> 6 of each mask; every mask
                    // has a single word, so only kinds up to 63 fit.
                    if ((returnKinds[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L) {
                        matchedToken = makeToken();
                        // setTokenImage runs before the state change, while textBuffer,
                        // pendingLength and matchedKind still describe this token.
                        setTokenImage(matchedToken);
                        if (newLexStates[matchedKind] != -1)
                            lexicalState = newLexStates[matchedKind];
                        return matchedToken;
                    } else if ((skipKinds[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L) {
                        enterLiteral(null);
                        if (newLexStates[matchedKind] != -1)
                            lexicalState = newLexStates[matchedKind];
                        // Leaves both MoreLoop and the labeled block, so the outer loop calls
                        // beginToken for a new token.
                        break jjIgnoring;
                    } else {
                        // A fragment kind: applyTokenAction moves or rewrites its text in
                        // textBuffer, and matching restarts at position 0 on the next character,
                        // possibly in a new state, with every fragment joining one token.
                        applyTokenAction();
                        if (newLexStates[matchedKind] != -1)
                            lexicalState = newLexStates[matchedKind];
                        curPos = 0;
                        matchedKind = Integer.MAX_VALUE;
                        // If reading the next character fails, the empty catch falls into the
                        // error report with matchedKind already reset.
                        try {
                            curChar = charStream.readChar();
                            continue MoreLoop;
                        }
                        catch(IOException e1) { }
                    }
                }
                // The error position starts at the end of the last character read; a trial read
                // then probes for the end of input.
                int error_line = charStream.getEndLine();
                int error_column = charStream.getEndColumn();
                String error_after = null;
                boolean EOFSeen = false;
                try { charStream.readChar(); charStream.backup(1); }
                catch(IOException e1) {
                    EOFSeen = true;
                    // error_after holds the text read for this token, or "" when at most one
                    // character was consumed.
                    error_after = curPos <= 1 ? "" : charStream.getImage();
                    // At end of input the error points just past the last character: to the start
                    // of the next line after a CR or LF, otherwise one column further.
                    if (curChar == 10 || curChar == 13) {
                        error_line++;
                        error_column = 0;
                    }
                    else
                        error_column++;
                }
                if (!EOFSeen) {
                    charStream.backup(1);
                    error_after = curPos <= 1 ? "" : charStream.getImage();
                }
                // Carries the end-of-input flag, lexical state, position, text read and offending
                // character.
                throw new PdfLexerError(EOFSeen, lexicalState, error_line, error_column, error_after, curChar, 0);
            }
            }
        }
    }
    /**
     * For kind 17 only: copies the matched text plus any pending fragments into textBuffer and
     * opens literal-string nesting at depth 1; every other kind is ignored.
     */
    void enterLiteral(PdfToken t) {
        switch(matchedKind) {
            case 17:
                matchLength = matchedPos + 1;
                textBuffer.append(charStream.getSuffix(pendingLength + matchLength));
                parenDepth = 1;
                break;
            default : break;
        }
    }
    /**
     * Handles a fragment kind: its length is added to pendingLength, and each kind with a case
     * first flushes all pending characters into textBuffer and zeroes pendingLength, then edits
     * the tail. Kinds without a case, such as 30 and 38, only add to pendingLength, so the next
     * flush copies them together with the later fragment.
     */
    void applyTokenAction() {
        matchLength = matchedPos + 1;
        // pendingLength counts characters read for this token but not yet copied into textBuffer.
        pendingLength += matchLength;
        switch(matchedKind) {
            // Name escape: the match minus its first character is parsed in base 16, so "#41"
            // becomes 0x41, the character 'A'.
            case 37:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith((char)Integer.parseInt(tailOf(matchLength-1), 16));
                break;
            // Kind 18 leaves nothing behind: the whole match, a backslash and its line end, is cut
            // from the buffer.
            case 18:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                truncateMatch();
                break;
            // Escaped backslash: the two-character match loses its last character, leaving one
            // backslash in the text.
            case 26:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                truncateBuffer(1);
                break;
            // A nested '(' stays in the text and deepens the nesting by one.
            case 28:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                parenDepth++;
                break;
            // Kinds 19 to 25 replace the two-character escape with the character it names; e.g. a
            // backslash followed by 't' becomes a single tab.
            case 24:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith('(');
                break;
            case 19:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith('\n');
                break;
            case 22:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith('\b');
                break;
            case 23:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith('\f');
                break;
            case 21:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith('\t');
                break;
            case 25:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith(')');
                break;
            case 20:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith('\r');
                break;
            // Octal escape: the characters after the backslash are parsed in base 8 and cast to
            // char, e.g. "101" gives 65, the character 'A'.
            case 27:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith((char)Integer.parseInt(tailOf(matchLength-1), 8));
                break;
            // A ')' deeper than depth 1 only closes a nested pair and stays in the text. At depth
            // 1 it ends the string: the character is pushed back to the stream, cut from the
            // buffer, and the state becomes DEFAULT, where MoreLoop reads the same ')' again as
            // kind 31 and completes the token.
            case 29:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                if (parenDepth > 1)
                    parenDepth--;
                else {
                    charStream.backup(1);
                    truncateMatch();
                    switchLexicalState(6);
                }
                break;
            // Hex pair: the two matched characters are parsed in base 16, e.g. "4A" becomes 74,
            // the character 'J'.
            case 33:
                textBuffer.append(charStream.getSuffix(pendingLength));
                pendingLength = 0;
                replaceMatchWith((char)Integer.parseInt(matchedText(), 16));
                break;
            default : break;
        }
    }
    /**
     * Finalises the image of return kinds whose text was built in textBuffer; other kinds keep the
     * image from makeToken. Each case first appends the last match, plus any pending characters,
     * to the buffer.
     */
    void setTokenImage(PdfToken t) {
     switch(matchedKind) {
        // Comment line: the line end is trimmed and the first character, the '%', is dropped.
        case 11:
            matchLength = matchedPos + 1;
            textBuffer.append(charStream.getSuffix(pendingLength + matchLength));
            trimTrailingNewlines();
            t.image = textBuffer.substring(1);
            break;
        // End of hex string: the '>' is cut, leaving the decoded characters.
        case 34:
            matchLength = matchedPos + 1;
            textBuffer.append(charStream.getSuffix(pendingLength + matchLength));
            truncateMatch();
            t.image = textBuffer.toString();
            break;
        // End of stream data: six characters are pushed back, which with a match ending on
        // "endobj" returns exactly those letters to the stream; the whole marker is then cut, so
        // the image holds only the stream bytes gathered as kind 48 fragments.
        case 47:
            matchLength = matchedPos + 1;
            textBuffer.append(charStream.getSuffix(pendingLength + matchLength));
            charStream.backup(6);
            truncateMatch();
            t.image = textBuffer.toString();
            break;
        // End of name: the terminating character is pushed back for DEFAULT to read and cut from
        // the image, which keeps only the name characters gathered before it.
        case 36:
            matchLength = matchedPos + 1;
            textBuffer.append(charStream.getSuffix(pendingLength + matchLength));
            charStream.backup(1);
            truncateMatch();
            t.image = textBuffer.toString();
            break;
        // An xref line: its line end is trimmed and the rest becomes the image.
        case 51:
            matchLength = matchedPos + 1;
            textBuffer.append(charStream.getSuffix(pendingLength + matchLength));
            trimTrailingNewlines();
            t.image = textBuffer.toString();
            break;
        // A ')' closing a literal string: it is appended and cut again as the current match. A
        // parenDepth below 1 means no literal string is open and is reported as a lexer error in
        // state 6; otherwise the depth is cleared and the collected text becomes the image.
        case 31:
            textBuffer.append(tokenImages[31]);
            matchLength = tokenImages[31].length();
            if (1 > parenDepth) {
                throw new PdfLexerError(false, 6, charStream.getEndLine(), charStream.getEndColumn(), null, curChar, 0);
            }
            parenDepth = 0;
            truncateMatch();
            t.image = textBuffer.toString();
            break;
        default : break;
     }
    }
    /**
     * Queues state sx for the next character unless it was already queued in this round, so
     * looping states are not added twice in one step.
     */
    private void addState(int sx) {
        if (stateRounds[sx] != round) {
            stateSet[newStateCount++] = sx;
            stateRounds[sx] = round;
        }
    }
    /**
     * Queues nextStates[sx1] through nextStates[sx2] inclusive, with no duplicate check; sx1 must
     * not exceed sx2, since the loop stops only when sx1 reaches sx2.
     */
    private void addStateRange(int sx1, int sx2) {
        do {
            stateSet[newStateCount++] = nextStates[sx1];
        } while (sx1++ != sx2) ;
    }
    /**
     * Queues two states, each through the duplicate check.
     */
    private void addStatePair(int sx1, int sx2) {
        addState(sx1);
        addState(sx2);
    }
    /**
     * Covers the same inclusive range as addStateRange, but each state goes through addState and
     * is skipped if it was already queued this round.
     */
    private void addStateRangeFromTable(int sx1, int sx2) {
        do {
            addState(nextStates[sx1]);
        } while (sx1++ != sx2) ;
    }
}
