/*
 * Splits markup read from a CharStream into Token objects, one returned per getNextToken call,
 * with nine lexical states (the indexes of lexStateNames) that each have their own matcher.
 * getNextToken picks the entry method for the current lexState. Fixed prefixes such as "<!--" or
 * "</script>" are matched by chains of check methods that read one character each; everything else
 * is matched by a run method that simulates a set of numbered states over a two-half stack, with
 * duplicates filtered through stateSeen and generation. Every matcher leaves the best kind in
 * matchedKind and the offset of its last character in lookahead. getNextToken then backs the
 * stream up, builds the token, chains special tokens, splits a few kinds in fixupNestedTag and
 * moves lexState through nextLexState.
 */
package org.wellarel.html.parser;

import java.io.IOException;
import java.io.PrintStream;

/**
 * All scanning state lives in instance fields that persist between getNextToken calls, and none of
 * them is synchronized; setLexicalState can redirect the next scan from outside.
 */
public class HtmlLexer implements TokenSource {
    public PrintStream out = System.out;

    /**
     * Bit table for characters whose high byte is nonzero. matchesCharClass indexes it by the high
     * byte's 64-bit word (hiWord) and tests the high byte's bit, so every character that shares a
     * high byte gets the same answer.
     */
    static final long[] lowMasks = {0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL};
    /**
     * Bit table for characters 128 to 255. matchesCharClass indexes it by bits 6 and 7 of the
     * character (loWord) and tests bit (c & 63).
     */
    static final long[] highMasks = {0L, 0L, 0xffffffffffffffffL, 0xffffffffffffffffL};
    /**
     * Flat list of successor groups for the state machines. addStateSequence and addStateRange
     * push the entries of an inclusive index range, so (0, 7) pushes the eight values 24, 25, 27,
     * 28, 29, 31, 32, 33 and (46, 47) pushes 5 and 8.
     */
    static final int[] stateSequences = {24, 25, 27, 28, 29, 31, 32, 33, 7, 8, 10, 11, 12, 15, 16, 17, 7, 8, 10, 11, 12, 15, 17, 20, 21, 16, 17, 22, 20, 24, 25, 27, 28, 29, 31, 33, 36, 37, 32, 33, 38, 36, 18, 19, 34, 35, 5, 8, 9, 11, 12, 13, 14, 0, 2, 3, 6, 7};
    /**
     * Indexed by token kind. A non-null entry is the fixed image that createToken uses, such as
     * "<!--" for kind 12 or "/>" for kind 25; null means the image is read back from the stream.
     */
    public static final String[] tokenImages = {"", null, null, null, null, null, null, null, null, null, null, "<", "<!--", null, null, null, null, null, null, null, null, null, null, null, null, "/>", "=", "</", "<", null, null, null, null, null, ">", null, null, null, "<", null, null, "-", null, null, null};
    /**
     * Indexed by lexState value, with the same numbering as getNextToken's switch, so index 8,
     * DEFAULT, is the state a new lexer starts in.
     */
    public static final String[] lexStateNames = {"Comment", "Script", "Svg", "Style", "Declaration", "AttributeValue", "ProcessTag", "StartTag", "DEFAULT"};
    /**
     * Indexed by token kind: the lexState to enter after that kind is produced, or -1 to stay. For
     * example, kind 12 ("<!--") moves to 0 (Comment) and kind 26 ("=") moves to 5
     * (AttributeValue).
     */
    public static final int[] nextLexState = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 7, 7, 0, 7, 7, 4, -1, 6, 6, 6, 6, 8, -1, -1, 8, 8, 5, 7, 7, -1, -1, 6, -1, -1, 8, 8, 8, -1, -1, -1, 8, -1, -1, -1, 8};
    /**
     * Bit set over token kinds, one long per 64 kinds. Kind k is handed to the caller when bit (k
     * & 63) of word (k >> 6) is set; other kinds are consumed inside getNextToken.
     */
    static final long[] returnMask = {0x1fffbfbffe01L};
    static final long[] skipMask = {0x40400000L};
    /**
     * Bit set over token kinds with the same layout as returnMask. A matched kind whose bit is set
     * here becomes a special token attached to the next returned token instead of being returned
     * itself.
     */
    static final long[] specialMask = {0x40400000L};

    /**
     * Source of characters. beginToken, readChar and backup move its position, and getImage and
     * the line and column getters describe the text since the last beginToken.
     */
    protected CharStream charStream;

    /**
     * For each of the 39 state numbers, the generation in which that state was last pushed.
     * addNextState skips a state whose mark equals the current generation, so that path adds a
     * state to the next set at most once per character.
     */
    private final int[] stateSeen = new int[39];
    /**
     * Two halves of up to 39 slots each: one holds the states live for the current character and
     * the other collects the states for the next one. Each run method swaps the halves after every
     * character and uses its own half size: 39, 15, 9, 6, 4, 2 or 1.
     */
    private final int[] stateStack = new int[78];
    /**
     * Shared buffer that getNextToken resets to length zero before each scan; currentBuffer points
     * at it, and fixupNestedTag appends to it.
     */
    private final StringBuffer emptyBuffer = new StringBuffer();
    private StringBuffer currentBuffer = emptyBuffer;
    /**
     * Offset added to the match length when fixupNestedTag asks charStream.getSuffix for the
     * matched text; getNextToken resets it to 0 for each token.
     */
    private int tokenStart;
    /**
     * Length of the text that fixupNestedTag treats as matched. fixupNestedTag sets it from
     * lookahead + 1, or from the length of a fixed image.
     */
    private int matchLength;

    /**
     * Character most recently read from charStream. Each matcher inspects it before reading the
     * next one, and the error path reports it as the offending character.
     */
    protected char currentChar;
    /**
     * Current lexical state, an index into lexStateNames. It starts at 8 (DEFAULT) and changes
     * through nextLexState after a match or through setLexicalState.
     */
    int lexState = 8;
    int previousLexState = 8;
    int stackTop;
    /**
     * Per-character counter compared with the stateSeen marks. Every run method increments it once
     * per character and calls resetStates before it can pass Integer.MAX_VALUE.
     */
    int generation;
    /**
     * Zero-based offset, within the current token, of the last character of the best match so far;
     * the token's length is lookahead + 1.
     */
    int lookahead;
    /**
     * Kind of the best match so far; Integer.MAX_VALUE means nothing matched. When two kinds match
     * the same length, the smaller kind number wins.
     */
    int matchedKind;

    /**
     * Entry for lexState 5 (AttributeValue). The whole token is matched by the state machine
     * starting in state 0 at offset 0, with no fixed-prefix checks.
     */
    private int startStateZero() {
        return runAttributeValueStates(0, 0);
    }

    /**
     * Simulates the AttributeValue machine from startState, where curPos is the offset of
     * currentChar in the token. For each character it pops every live state, lets each state test
     * the character and push successors for the next character, and records the smallest accepted
     * kind. It stops when no state survives or the stream ends, and returns the number of
     * characters examined.
     */
    private int runAttributeValueStates(int startState, int curPos) {
        int termCount = 0;
        // Successors of the first character go into the upper half, starting at slot 39, while the
        // single start state sits in slot 0.
        stackTop = 39;
        int stateCount = 1;
        stateStack[0] = startState;
        // Smallest kind accepted at this character; Integer.MAX_VALUE means none. It is cleared
        // after being copied to matchedKind.
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            // A new generation makes every state addable again for this character without clearing
            // stateSeen.
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }

            // Characters are split into three ranges so that each can be tested against one 64-bit
            // mask: below 64 the bit is 1 << c, from 64 to 127 it is 1 << (c & 63), and above that
            // matchesCharClass decides.
            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    // Pops live states from the top down to termCount. The order does not change
                    // the result, because inputKind only ever keeps the minimum.
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if ((0xbfffff7affffd9ffL & charBit) != 0) {
                                // The comparison keeps the smallest kind, so a lower kind already
                                // accepted at this character by another live state is not
                                // overwritten.
                                if (inputKind > 31)
                                    inputKind = 31;
                                addNextState(1);
                            } else if ((0x100002600L & charBit) != 0) {
                                if (inputKind > 30)
                                    inputKind = 30;
                            } else if (currentChar == '\'') {
                                // An opening single quote seeds the states stored at
                                // stateSequences[0..7], and a double quote seeds those at [8..15];
                                // these carry the scan through the characters after the quote.
                                addStateSequence(0, 7);
                            } else if (currentChar == '"') {
                                addStateSequence(8, 15);
                            }
                            // Independently of the branch above, a quote also pushes state 4
                            // (double quote) or state 2 (single quote), which records kind 31 when
                            // the same quote comes next, so two adjacent quotes already form a
                            // complete token.
                            if (currentChar == '"') {
                                stateStack[stackTop++] = 4;
                            } else if (currentChar == '\'') {
                                stateStack[stackTop++] = 2;
                            }
                            break;
                        case 1:
                            if ((0xbfffff7affffd9ffL & charBit) != 0) {
                                if (inputKind > 31)
                                    inputKind = 31;
                                addNextState(1);
                            }
                            break;
                        case 2:
                        // States 2 and 27 accept a single quote, and states 4 and 10 a double
                        // quote, as the end of a kind 31 value.
                        case 27:
                            if (currentChar == '\'' && inputKind > 31)
                                inputKind = 31;
                            break;
                        case 3:
                            if (currentChar == '\'')
                                stateStack[stackTop++] = 2;
                            break;
                        case 4:
                        case 10:
                            if (currentChar == '"' && inputKind > 31)
                                inputKind = 31;
                            break;
                        case 5:
                            if (currentChar == '"')
                                stateStack[stackTop++] = 4;
                            break;
                        case 6:
                            if (currentChar == '"')
                                addStateSequence(8, 15);
                            break;
                        case 7:
                            if ((0xbffffffbffffffffL & charBit) != 0)
                                addStateSequence(16, 18);
                            break;
                        case 8:
                            if ((0xf7fffffbffffffffL & charBit) != 0)
                                stateStack[stackTop++] = 9;
                            break;
                        case 9:
                            if (currentChar == '>')
                                addStateSequence(16, 18);
                            break;
                        case 11:
                            if ((0xbffffffbffffffffL & charBit) != 0)
                                addStateSequence(19, 21);
                            break;
                        case 12:
                            if ((0xf7fffffbffffffffL & charBit) != 0)
                                stateStack[stackTop++] = 13;
                            break;
                        case 13:
                            if (currentChar == '>')
                                addStateSequence(19, 21);
                            break;
                        case 14:
                            // State 14 accepts '>' as kind 31; it is reached only through a ';'
                            // seen in state 15, 20, 31 or 36.
                            if (currentChar == '>' && inputKind > 31)
                                inputKind = 31;
                            break;
                        case 15:
                        case 20:
                        case 31:
                        case 36:
                            if (currentChar == ';')
                                addNextState(14);
                            break;
                        case 16:
                            if ((0xbfffff7bffffffffL & charBit) != 0)
                                addTwoStates(16, 17);
                            break;
                        case 17:
                            if (currentChar == '\'')
                                addTwoStates(18, 19);
                            break;
                        case 18:
                            if ((~0x8000000000L & charBit) != 0)
                                addTwoStates(18, 19);
                            break;
                        case 19:
                            if (currentChar == '\'')
                                addStateSequence(22, 24);
                            break;
                        case 21:
                            if ((0xbfffff7bffffffffL & charBit) != 0)
                                addStateSequence(25, 28);
                            break;
                        case 22:
                            if ((0xbfffff7bffffffffL & charBit) != 0)
                                addTwoStates(22, 20);
                            break;
                        case 23:
                            if (currentChar == '\'')
                                addStateSequence(0, 7);
                            break;
                        case 24:
                            if ((0xbfffff7fffffffffL & charBit) != 0)
                                addStateSequence(29, 31);
                            break;
                        case 25:
                            if ((0xf7ffff7fffffffffL & charBit) != 0)
                                stateStack[stackTop++] = 26;
                            break;
                        case 26:
                            if (currentChar == '>')
                                addStateSequence(29, 31);
                            break;
                        case 28:
                            if ((0xbfffff7fffffffffL & charBit) != 0)
                                addStateSequence(32, 34);
                            break;
                        case 29:
                            if ((0xf7ffff7fffffffffL & charBit) != 0)
                                stateStack[stackTop++] = 30;
                            break;
                        case 30:
                            if (currentChar == '>')
                                addStateSequence(32, 34);
                            break;
                        case 32:
                            if ((0xbfffff7bffffffffL & charBit) != 0)
                                addTwoStates(32, 33);
                            break;
                        case 33:
                            if (currentChar == '"')
                                addTwoStates(34, 35);
                            break;
                        case 34:
                            if ((~0x400000000L & charBit) != 0)
                                addTwoStates(34, 35);
                            break;
                        case 35:
                            if (currentChar == '"')
                                addStateSequence(35, 37);
                            break;
                        case 37:
                            if ((0xbfffff7bffffffffL & charBit) != 0)
                                addStateSequence(38, 41);
                            break;
                        case 38:
                            if ((0xbfffff7bffffffffL & charBit) != 0)
                                addTwoStates(38, 36);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                // Every state listed in this switch accepts any character from 64 to 127 without a
                // mask test; states missing from the switch reject the whole range.
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                        case 1:
                            if (inputKind > 31)
                                inputKind = 31;
                            addNextState(1);
                            break;
                        case 7:
                            addStateRange(16, 18);
                            break;
                        case 8:
                            stateStack[stackTop++] = 9;
                            break;
                        case 11:
                            addStateRange(19, 21);
                            break;
                        case 12:
                            stateStack[stackTop++] = 13;
                            break;
                        case 16:
                            addTwoStates(16, 17);
                            break;
                        case 18:
                            addStateRange(42, 43);
                            break;
                        case 21:
                            addStateSequence(25, 28);
                            break;
                        case 22:
                            addTwoStates(22, 20);
                            break;
                        case 24:
                            addStateRange(29, 31);
                            break;
                        case 25:
                            stateStack[stackTop++] = 26;
                            break;
                        case 28:
                            addStateRange(32, 34);
                            break;
                        case 29:
                            stateStack[stackTop++] = 30;
                            break;
                        case 32:
                            addTwoStates(32, 33);
                            break;
                        case 34:
                            addStateRange(44, 45);
                            break;
                        case 37:
                            addStateSequence(38, 41);
                            break;
                        case 38:
                            addTwoStates(38, 36);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                // Splits the character into its high byte and the 64-bit word and bit for both
                // bytes. For example, U+00E9 gives hiByte 0, loWord 3 and loBit 1 << 41, and
                // U+0101 gives hiByte 1, hiWord 0 and hiBit 1 << 1.
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                        case 1:
                            // Above 127, states 0 and 1 continue an unquoted value only for
                            // characters that matchesCharClass accepts.
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 31)
                                    inputKind = 31;
                                addNextState(1);
                            }
                            break;
                        case 7:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateRange(16, 18);
                            break;
                        case 8:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                stateStack[stackTop++] = 9;
                            break;
                        case 11:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateRange(19, 21);
                            break;
                        case 12:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                stateStack[stackTop++] = 13;
                            break;
                        case 16:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addTwoStates(16, 17);
                            break;
                        case 18:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateRange(42, 43);
                            break;
                        case 21:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateSequence(25, 28);
                            break;
                        case 22:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addTwoStates(22, 20);
                            break;
                        case 24:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateRange(29, 31);
                            break;
                        case 25:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                stateStack[stackTop++] = 26;
                            break;
                        case 28:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateRange(32, 34);
                            break;
                        case 29:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                stateStack[stackTop++] = 30;
                            break;
                        case 32:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addTwoStates(32, 33);
                            break;
                        case 34:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateRange(44, 45);
                            break;
                        case 37:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addStateSequence(38, 41);
                            break;
                        case 38:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                                addTwoStates(38, 36);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }

            // A match at this character is longer than any recorded before, so it replaces
            // matchedKind even if its kind number is larger; lookahead becomes this character's
            // offset.
            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            ++curPos;
            // swap the two halves of the state stack for the next character
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            // With a half size of 39: after the first character stackTop is 39 plus the number of
            // pushed states, so stateCount takes that value, stackTop returns to 0 and termCount
            // becomes 39. If nothing was pushed, stateCount equals 39 and the scan ends, with
            // curPos counting the characters examined.
            if (newCount == (termCount = 39 - termCount)) {
                return curPos;
            }
            try {
                // The next character is read only while some state survives. An IOException ends
                // the scan with the best match so far, and the returned count includes the last
                // character examined.
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Always returns -1, a start state that no case matches, so the run method it feeds examines
     * the current character with no live state and stops after it.
     */
    private final int stopAtStateZero(int state, long mask) {
        switch (state) {
            default:
                return -1;
        }
    }

    /**
     * Continues after a failed prefix at offset state: runInitialStates(-1, state + 1) counts
     * currentChar as the character at offset state + 1 and returns state + 2, leaving matchedKind
     * and lookahead as the prefix chain set them.
     */
    private final int advanceAndRun(int state, long mask) {
        return runInitialStates(stopAtStateZero(state, mask), state + 1);
    }

    /**
     * Records a fixed match ending at offset state without reading further, and returns state + 1,
     * the number of characters consumed. For "=" in lexState 6 this gives kind 26, lookahead 0 and
     * a result of 1.
     */
    private int acceptAndAdvance(int state, int kind) {
        matchedKind = kind;
        lookahead = state;
        return state + 1;
    }

    /**
     * Entry for lexState 6 (ProcessTag). A '/' or '<' starts a two-character check, with bit
     * 33554432 marking the "/>" candidate and bit 134217728 the "</" candidate. A '=' is kind 26
     * on its own, and any other character goes to the state machine in runInitialStates.
     */
    private int startTokenState() {
        switch (currentChar) {
            case 47:
                return checkTagEnd(33554432L);
            case 60:
                // A lone '<' is already kind 28, so when no '/' follows the token is just "<";
                // fixupNestedTag later turns it into a '>' token followed by a '<' token.
                matchedKind = 28;
                return checkTagEnd(134217728L);
            case 61:
                return acceptAndAdvance(0, 26);
            default:
                return runInitialStates(1, 0);
        }
    }

    /**
     * Reads the second character of "/>" or "</", with mask naming the surviving candidate. For
     * "/>" the result is kind 25, lookahead 1 and a return of 2. For "/x" nothing is recorded, 2
     * is returned, and getNextToken falls back to kind 29 for the single '/' after backing up one
     * character.
     */
    private int checkTagEnd(long mask) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            // At end of input after the first character the result is 1: for '<' the kind 28 set
            // by startTokenState stands, and a lone '/' is left to getNextToken's fallback.
            stopAtStateZero(0, mask);
            return 1;
        }

        switch (currentChar) {
            case 47:
                // An accepting second character counts only for the candidate that started the
                // check, so "//" and "<>" produce no two-character match.
                if ((mask & 134217728L) != 0) {
                    return acceptAndAdvance(1, 27);
                }
                break;
            case 62:
                if ((mask & 33554432L) != 0) {
                    return acceptAndAdvance(1, 25);
                }
            default:
                break;
        }

        return advanceAndRun(0, mask);
    }

    /**
     * Simulates the ProcessTag machine with a half size of 6. State 0 loops over one character set
     * as kind 22, and states 1 and 2 build kind 23 from name characters. A '>' ends as kind 24,
     * either directly from state 1 or after a ';' through state 4. No state accepts a character
     * above 127.
     */
    private int runInitialStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 6;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }

            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if ((0x100002600L & charBit) != 0) {
                                // An unconditional assignment is enough here, because 22 is the
                                // smallest kind this machine produces.
                                inputKind = 22;
                                addNextState(0);
                            }
                            break;
                        case 1:
                            if ((0x100002600L & charBit) != 0) {
                                if (inputKind > 22)
                                    inputKind = 22;
                                addNextState(0);
                            } else if (currentChar == ';') {
                                stateStack[stackTop++] = 4;
                            } else if (currentChar == '>' && inputKind > 24) {
                                inputKind = 24;
                            }
                            break;
                        case 2:
                            if ((0x7ff600000000000L & charBit) != 0) {
                                inputKind = 23;
                                stateStack[stackTop++] = 2;
                            }
                            break;
                        case 3:
                        case 4:
                            if (currentChar == '>' && inputKind > 24)
                                inputKind = 24;
                            break;
                        case 5:
                            if (currentChar == ';') {
                                stateStack[stackTop++] = 4;
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 2:
                            if ((0x7fffffe87fffffeL & charBit) != 0) {
                                if (inputKind > 23)
                                    inputKind = 23;
                                addNextState(2);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }

            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            curPos++;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            // 6 - termCount flips the start of the next set between slots 0 and 6.
            if (newCount == (termCount = 6 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }


    /**
     * Entry for lexState 0 (Comment). A leading '-' is kind 41 by itself, and runCommentStates
     * then looks for a longer match from state 5; any other character starts the machine in state
     * 1.
     */
    private int startDashState() {
        switch (currentChar) {
            case 45:
                return advanceDash(0, 41, 5);
            default:
                return runCommentStates(1, 0);
        }
    }

    /**
     * Records kind for the single character at offset state, reads one more character and
     * continues the machine from jumpTarget at offset state + 1. At end of input it returns state
     * + 1, so the one-character match stands.
     */
    private int advanceDash(int state, int kind, int jumpTarget) {
        matchedKind = kind;
        lookahead = state;
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            return state + 1;
        }
        return runCommentStates(jumpTarget, state + 1);
    }

    /**
     * Simulates the Comment machine with a half size of 9: kind 43 for runs of ordinary
     * characters, kind 42 for one character of a small set or for '\r' followed by '\n', and kind
     * 40 for a closing sequence. Example "-- >x": kind 41 at offset 0, state 5 takes the second
     * '-', state 6 the space, and state 7 records kind 40 at offset 3 on '>'. No state survives,
     * so 4 is returned and the token is "-- >" with nothing backed up.
     */
    private int runCommentStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 9;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }
            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if (currentChar == '\n' && inputKind > 42)
                                inputKind = 42;
                            break;
                        case 1:
                            if ((~0x200000002400L & charBit) != 0) {
                                if (inputKind > 43)
                                    inputKind = 43;
                                addNextState(3);
                            } else if ((0x2400L & charBit) != 0) {
                                if (inputKind > 42)
                                    inputKind = 42;
                            } else if (currentChar == '-') {
                                addStateRange(46, 47);
                            }
                            if (currentChar == '\r') {
                                stateStack[stackTop++] = 0;
                            }
                            break;
                        case 2:
                            if ((0x2400L & charBit) != 0) {
                                if (inputKind > 42)
                                    inputKind = 42;
                            }
                            break;
                        case 3:
                            if ((~0x200000002400L & charBit) != 0) {
                                if (inputKind > 43)
                                    inputKind = 43;
                                addNextState(3);
                            }
                            break;
                        case 4:
                            if (currentChar == '-')
                                addStateRange(46, 47);
                            break;
                        case 5:
                            // A '>' right after the leading '-' also ends as kind 40, so "->" is a
                            // two-character kind 40.
                            if (currentChar == '>') {
                                if (inputKind > 40)
                                    inputKind = 40;
                            } else if (currentChar == '-') {
                                addTwoStates(6, 7);
                            }
                            break;
                        case 6:
                            // Spaces between the dashes and '>' keep states 6 and 7 alive, so "--
                            // >" is one kind 40 token.
                            if (currentChar == ' ') {
                                addTwoStates(6, 7);
                            }
                            break;
                        case 7:
                            if (currentChar == '>' && inputKind > 40)
                                inputKind = 40;
                            break;
                        case 8:
                            if (currentChar == '>' && inputKind > 40)
                                inputKind = 40;
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            inputKind = 43;
                            addNextState(3);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 43)
                                    inputKind = 43;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }

            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            curPos++;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            if (newCount == (termCount = 9 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }


    /**
     * Entry for lexState 4 (Declaration). A '>' is kind 34 of length 1 and switches back to
     * DEFAULT; any other character starts runDeclarationStates, which collects a run as kind 33.
     */
    private int startDeclarationState() {
        switch (currentChar) {
            case 62:
                return acceptAndAdvance(0, 34);
            default:
                return runDeclarationStates(0, 0);
        }
    }

    /**
     * With a half size of 1, the two halves are slots 0 and 1 and termCount alternates between
     * them. State 0 is the only state and pushes itself again for every accepted character, so the
     * run stops at the first character it rejects.
     */
    private int runDeclarationStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 1;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }

            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if ((0xbfffffffffffffffL & charBit) != 0) {
                                inputKind = 33;
                                stateStack[stackTop++] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            inputKind = 33;
                            stateStack[stackTop++] = 0;
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 33)
                                    inputKind = 33;
                                stateStack[stackTop++] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }

            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            curPos++;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            if (newCount == (termCount = 1 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }


    /**
     * Settles a broken "<!--" prefix in DEFAULT. At offset 0 (only '<' seen) it returns 6, so
     * runTextStates continues from state 6 on the second character. At offsets 1 and 2 ("<!" or
     * "<!-" seen) it records kind 15 for the two characters "<!" and returns -1, so no further
     * state runs. 6144 is 4096 plus 2048; startMarkupState passes only 4096.
     */
    private final int stopAtDeclaration(int state, long mask) {
        switch (state) {
            case 0:
                if ((mask & 6144L) != 0) {
                    return 6;
                } else {
                    return -1;
                }
            case 1:
                if ((mask & 4096L) != 0) {
                    matchedKind = 15;
                    lookahead = 1;
                    return -1;
                } else {
                    return -1;
                }
            case 2:
                if ((mask & 4096L) != 0) {
                    // A match already recorded at offset 1 or beyond is kept rather than
                    // shortened.
                    if (lookahead < 1) {
                        matchedKind = 15;
                        lookahead = 1;
                    }
                    return -1;
                } else {
                    return -1;
                }
            default:
                return -1;
        }
    }

    /**
     * Hands the broken prefix to runTextStates at offset state + 1; with a start state of -1 that
     * call only counts the current character.
     */
    private final int moveDeclaration(int state, long mask) {
        return runTextStates(stopAtDeclaration(state, mask), state + 1);
    }


    /**
     * Entry for lexState 8 (DEFAULT). A '<' is kind 11 by itself and starts the "<!--" check with
     * candidate bit 4096; any other character starts the text machine in state 5.
     */
    private int startMarkupState() {
        switch (currentChar) {
            case 60:
                matchedKind = 11;
                return checkBangOpen(4096L);
            default:
                return runTextStates(5, 0);
        }
    }

    /**
     * Reads the character after '<'. Example "<!-x": '!' goes to checkCDataStart, '-' to
     * checkCDataEnd, and 'x' fails there. stopAtDeclaration(2) records kind 15 with lookahead 1,
     * and runTextStates(-1, 3) returns 4, so getNextToken backs up two characters and returns
     * "<!", entering lexState 4. For "<a" the text machine starts in state 6, 2 is returned, and
     * the token is "<" of kind 11.
     */
    private int checkBangOpen(long mask) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            // At end of input after '<' the result is 1, and the kind 11 recorded by
            // startMarkupState stands.
            stopAtDeclaration(0, mask);
            return 1;
        }
        switch (currentChar) {
            case 33:
                return checkCDataStart(mask, 4096L);
            default:
                return moveDeclaration(0, mask);
        }
    }


    private int checkCDataStart(long mask, long activeBit) {
        // activeBit &= mask keeps only the candidates still alive; when none is, the chain is
        // abandoned and the text machine continues from the previous offset.
        if ((activeBit &= mask) == 0) {
            return moveDeclaration(0, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            // At end of input after "<!", stopAtDeclaration(1) records kind 15 with lookahead 1
            // and the result 2 covers both characters.
            stopAtDeclaration(1, activeBit);
            return 2;
        }
        switch (currentChar) {
            case 45:
                return checkCDataEnd(activeBit, 4096L);
            default:
                return moveDeclaration(1, activeBit);
        }
    }


    private int checkCDataEnd(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveDeclaration(1, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            // At end of input after "<!-", kind 15 is recorded for "<!" and 3 is returned, so one
            // character is backed up and the '-' is scanned again in lexState 4.
            stopAtDeclaration(2, activeBit);
            return 3;
        }
        switch (currentChar) {
            case 45:
                if ((activeBit & 4096L) != 0) {
                    // The fourth character completes "<!--": kind 12 with lookahead 3 and a return
                    // of 4, which moves to lexState 0 (Comment).
                    return acceptAndAdvance(3, 12);
                }
                break;
            default:
                break;
        }
        return moveDeclaration(2, activeBit);
    }

    /**
     * Simulates the DEFAULT machine with a half size of 15. States 4 and 5 build kind 16 from
     * ordinary characters in all three ranges, and states 0 to 3 end as kind 9 on one character of
     * a small set or on '\r' followed by '\n'. States 6 to 14, entered after a '<', recognize two
     * or more '<' (kind 10), two or more '<' followed by '/' (kind 13), "</" (kind 14), and "<!"
     * or "<?" (kind 15).
     */
    private int runTextStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 15;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }

            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if ((0x100000200L & charBit) != 0) {
                                addStateSequence(53, 55);
                            }
                            break;
                        case 1:
                            if (currentChar == '\n' && inputKind > 9)
                                inputKind = 9;
                            break;
                        case 2:
                            if (currentChar == '\r') {
                                stateStack[stackTop++] = 1;
                            }
                            break;
                        case 3:
                            if ((0x2400L & charBit) != 0) {
                                if (inputKind > 9)
                                    inputKind = 9;
                            }
                            break;
                        case 4:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                if (inputKind > 16)
                                    inputKind = 16;
                                addNextState(4);
                            }
                            break;
                        case 5:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                if (inputKind > 16)
                                    inputKind = 16;
                                addNextState(4);
                            } else if ((0x2400L & charBit) != 0) {
                                if (inputKind > 9)
                                    inputKind = 9;
                            } else if (currentChar == '<') {
                                addStateSequence(48, 52);
                            }
                            if ((0x100000200L & charBit) != 0) {
                                addStateSequence(53, 55);
                            } else if (currentChar == '<') {
                                addStateRange(56, 57);
                            } else if (currentChar == '\r') {
                                stateStack[stackTop++] = 1;
                            }
                            break;
                        case 6:
                            // Example "<</": startMarkupState records kind 11. The second '<'
                            // records kind 10 at offset 1 and seeds states 9 to 14. The '/' at
                            // offset 2 is accepted by state 10 as kind 13 and by state 13 as kind
                            // 14, and the smaller 13 wins; fixupNestedTag later splits the three
                            // characters into "<" and "</".
                            if (currentChar == '<') {
                                if (inputKind > 10)
                                    inputKind = 10;
                                addNextState(14);
                            } else if (currentChar == '!') {
                                if (inputKind > 15)
                                    inputKind = 15;
                            } else if (currentChar == '/') {
                                if (inputKind > 14)
                                    inputKind = 14;
                            } else if (currentChar == '?') {
                                if (inputKind > 15)
                                    inputKind = 15;
                            }
                            if (currentChar == '<') {
                                addTwoStates(12, 13);
                            }
                            if (currentChar == '<') {
                                stateStack[stackTop++] = 10;
                            }
                            if (currentChar == '<') {
                                addTwoStates(9, 11);
                            }
                            break;
                        case 7:
                            if (currentChar == '!' && inputKind > 15)
                                inputKind = 15;
                            break;
                        case 8:
                            if (currentChar == '<')
                                addStateSequence(48, 52);
                            break;
                        case 9:
                            if (currentChar == '<') {
                                addTwoStates(9, 11);
                            }
                            break;
                        case 10:
                            if (currentChar == '/' && inputKind > 13)
                                inputKind = 13;
                            break;
                        case 11:
                            if (currentChar == '<') {
                                stateStack[stackTop++] = 10;
                            }
                            break;
                        case 12:
                            if (currentChar == '<') {
                                addTwoStates(12, 13);
                            }
                            break;
                        case 13:
                            if (currentChar == '/' && inputKind > 14)
                                inputKind = 14;
                            break;
                        case 14:
                            if (currentChar == '<') {
                                if (inputKind > 10)
                                    inputKind = 10;
                                addNextState(14);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        // From 64 to 127, states 4 and 5 accept every character, so a text run
                        // continues until it meets a character below 64 outside its mask, or a
                        // character above 127 that matchesCharClass rejects.
                        case 4:
                        case 5:
                            inputKind = 16;
                            addNextState(4);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 4:
                        case 5:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 16)
                                    inputKind = 16;
                                addNextState(4);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }
            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            curPos++;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            if (newCount == (termCount = 15 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }


    /**
     * Always returns -1. It serves the "</svg>" chain, whose partial matches keep the kind 38 set
     * for the leading '<'.
     */
    private final int stopAtText(int state, long mask) {
        switch (state) {
            default:
                return -1;
        }
    }

    private final int advanceText(int state, long mask) {
        return runSvgStates(stopAtText(state, mask), state + 1);
    }

    /**
     * Entry for lexState 2 (Svg). A '<' is kind 38 by itself and starts a check for "</svg>" with
     * its letters in either case; the full literal is kind 36 and returns to DEFAULT. Any other
     * character starts runSvgStates in state 1.
     */
    private int startSvgTag() {
        switch (currentChar) {
            case 60:
                matchedKind = 38;
                return checkSvgOpen(0x1000000000L);
            default:
                return runSvgStates(1, 0);
        }
    }

    /**
     * If the check fails, for example on "</sv>", advanceText(3, ...) returns 5 while lookahead is
     * still 0, so getNextToken backs up four characters and returns only the '<' as kind 38.
     */
    private int checkSvgOpen(long mask) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtText(0, mask);
            return 1;
        }
        switch (currentChar) {
            case 47:
                return checkSvgSecond(mask, 0x1000000000L);
            default:
                return advanceText(0, mask);
        }
    }

    private int checkSvgSecond(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceText(0, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtText(1, activeBit);
            return 2;
        }
        switch (currentChar) {
            case 83:
            case 115:
                return checkSvgThird(activeBit, 0x1000000000L);
            default:
                return advanceText(1, activeBit);
        }
    }

    private int checkSvgThird(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceText(1, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtText(2, activeBit);
            return 3;
        }
        switch (currentChar) {
            case 86:
            case 118:
                return checkSvgFourth(activeBit, 0x1000000000L);
            default:
                return advanceText(2, activeBit);
        }
    }

    private int checkSvgFourth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceText(2, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtText(3, activeBit);
            return 4;
        }
        switch (currentChar) {
            case 71:
            case 103:
                return checkSvgClose(activeBit, 0x1000000000L);
            default:
                return advanceText(3, activeBit);
        }
    }

    private int checkSvgClose(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceText(3, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtText(4, activeBit);
            return 5;
        }
        switch (currentChar) {
            case 62:
                if ((activeBit & 0x1000000000L) != 0) {
                    // Only the full six characters reach this point: kind 36 with lookahead 5 and
                    // a return of 6.
                    return acceptAndAdvance(5, 36);
                }
                break;
            default:
                break;
        }
        return advanceText(4, activeBit);
    }

    /**
     * Simulates the text machine of lexState 2 with a half size of 4. States 1 and 3 build kind 39
     * from ordinary characters, taking those from 64 to 127 without a test and higher ones that
     * pass matchesCharClass. Kind 37 covers one character of a small set, or '\r' followed by
     * '\n'. runEntityStates and runAttributeStates contain the same states and kinds.
     */
    private int runSvgStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 4;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }
            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if (currentChar == '\n' && inputKind > 37)
                                inputKind = 37;
                            break;
                        case 1:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                if (inputKind > 39)
                                    inputKind = 39;
                                addNextState(3);
                            } else if ((0x2400L & charBit) != 0) {
                                if (inputKind > 37)
                                    inputKind = 37;
                            }
                            if (currentChar == '\r') {
                                stateStack[stackTop++] = 0;
                            }
                            break;
                        case 2:
                            if ((0x2400L & charBit) != 0) {
                                if (inputKind > 37)
                                    inputKind = 37;
                            }
                            break;
                        case 3:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                inputKind = 39;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            inputKind = 39;
                            addNextState(3);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 39)
                                    inputKind = 39;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }
            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            ++curPos;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            if (newCount == (termCount = 4 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Settles a partial "script", "style" or "svg" match in lexState 7 when the next letter fails.
     * 917504 is the sum of the three candidate bits 131072, 262144 and 524288, and 393216 is the
     * sum of the first two. When it returns 1, runProcessStates keeps extending a name from its
     * state 1; in most cases it first records kind 20 ending at offset state. -1 means no name
     * continues.
     */
    private final int stopAtTagName(int state, long mask) {
        switch (state) {
            case 0:
                if ((mask & 917504L) != 0) {
                    matchedKind = 20;
                    return 1;
                } else {
                    return -1;
                }
            case 1:
                if ((mask & 917504L) != 0) {
                    matchedKind = 20;
                    lookahead = 1;
                    return 1;
                } else {
                    return -1;
                }
            case 2:
                if ((mask & 393216L) != 0) {
                    matchedKind = 20;
                    lookahead = 2;
                    return 1;
                } else if ((mask & 524288L) != 0) {
                    return 1;
                } else {
                    return -1;
                }
            case 3:
                if ((mask & 393216L) != 0) {
                    matchedKind = 20;
                    lookahead = 3;
                    return 1;
                } else {
                    return -1;
                }
            case 4:
                if ((mask & 131072L) != 0) {
                    matchedKind = 20;
                    lookahead = 4;
                    return 1;
                } else if ((mask & 262144L) != 0) {
                    return 1;
                } else {
                    return -1;
                }
            default:
                return -1;
        }
    }

    private final int moveOnTagName(int state, long mask) {
        return runProcessStates(stopAtTagName(state, mask), state + 1);
    }

    /**
     * Entry for lexState 7 (StartTag). An 's' or 'S' starts a case-insensitive check for "script"
     * (bit 131072, kind 17), "style" (262144, kind 18) and "svg" (524288, kind 19); any other
     * character starts runProcessStates in state 0, which matches a name as kind 20.
     */
    private int startStyleState() {
        switch (currentChar) {
            case 83:
            case 115:
                return checkStyleOpen(917504L);
            default:
                return runProcessStates(0, 0);
        }
    }

    private int checkStyleOpen(long mask) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtTagName(0, mask);
            return 1;
        }
        switch (currentChar) {
            case 84:
            case 116:
                return matchStyleSecond(mask, 262144L);
            case 67:
            case 99:
                return matchStyleSecond(mask, 131072L);
            case 86:
            case 118:
                return matchStyleSecond(mask, 524288L);
            default:
                return moveOnTagName(0, mask);
        }
    }

    private int matchStyleSecond(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnTagName(0, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtTagName(1, activeBit);
            return 2;
        }
        switch (currentChar) {
            case 89:
            case 121:
                return matchStyleThird(activeBit, 262144L);
            case 82:
            case 114:
                return matchStyleThird(activeBit, 131072L);
            case 71:
            case 103:
                if ((activeBit & 524288L) != 0) {
                    return advanceToState(2, 19, 1);
                }
                break;
            default:
                break;
        }
        return moveOnTagName(1, activeBit);
    }

    private int matchStyleThird(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnTagName(1, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtTagName(2, activeBit);
            return 3;
        }
        switch (currentChar) {
            case 76:
            case 108:
                return matchStyleFourth(activeBit, 262144L);
            case 73:
            case 105:
                return matchStyleFourth(activeBit, 131072L);
            default:
                return moveOnTagName(2, activeBit);
        }
    }

    private int matchStyleFourth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnTagName(2, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtTagName(3, activeBit);
            return 4;
        }
        switch (currentChar) {
            case 80:
            case 112:
                return matchStyleFifth(activeBit, 131072L);
            case 69:
            case 101:
                if ((activeBit & 262144L) != 0) {
                    return advanceToState(4, 18, 1);
                }
            default:
                break;
        }
        // Example "styl9": the '9' at offset 4 is neither 'p' nor 'e', so stopAtTagName(3) records
        // "styl" as kind 20 with lookahead 3, and runProcessStates(1, 4) decides whether the '9'
        // extends the name.
        return moveOnTagName(3, activeBit);
    }

    private int matchStyleFifth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnTagName(3, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtTagName(4, activeBit);
            return 5;
        }
        switch (currentChar) {
            case 84:
            case 116:
                if ((activeBit & 131072L) != 0) {
                    return advanceToState(5, 17, 1);
                }
            default:
                break;
        }
        return moveOnTagName(4, activeBit);
    }

    /**
     * Records a keyword of length state + 1, reads the next character and lets runProcessStates
     * continue from state jumpTarget. A longer kind 20 match found there replaces the keyword, so
     * the keyword stands only when the name ends right after it.
     */
    private int advanceToState(int state, int kind, int jumpTarget) {
        matchedKind = kind;
        lookahead = state;
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            return state + 1;
        }
        return runProcessStates(jumpTarget, state + 1);
    }

    /**
     * Simulates the tag-name machine with a half size of 2. State 0 accepts a first character only
     * from 64 to 127, state 1 repeats over characters below 128 that pass its masks, and each
     * accepted character records kind 20; nothing at or above 128 is accepted.
     */
    private int runProcessStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 2;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }

            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                            if ((0x7ff600000000000L & charBit) != 0) {
                                inputKind = 20;
                                stateStack[stackTop++] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                        case 1:
                            if ((0x7fffffe87fffffeL & charBit) != 0) {
                                if (inputKind > 20)
                                    inputKind = 20;
                                addNextState(1);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }

            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            curPos++;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            // 2 - termCount flips the start of the next set between slots 0 and 2.
            if (newCount == (termCount = 2 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Always returns -1, so a broken "</style>" prefix leaves only the kind 38 recorded for its
     * '<'.
     */
    private final int stopAtProcess(int state, long mask) {
        switch (state) {
            default:
                return -1;
        }
    }

    private final int advanceProcess(int state, long mask) {
        return runEntityStates(stopAtProcess(state, mask), state + 1);
    }

    /**
     * Entry for lexState 3 (Style). It has the same shape as startSvgTag, but the literal is
     * "</style>" in any letter case, as kind 35, and other text goes to runEntityStates.
     */
    private int startProcessState() {
        switch (currentChar) {
            case 60:
                matchedKind = 38;
                return checkCommentOpen(0x800000000L);
            default:
                return runEntityStates(1, 0);
        }
    }

    private int checkCommentOpen(long mask) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(0, mask);
            return 1;
        }
        switch (currentChar) {
            case 47:
                return checkCommentDash(mask, 0x800000000L);
            default:
                return advanceProcess(0, mask);
        }
    }

    private int checkCommentDash(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceProcess(0, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(1, activeBit);
            return 2;
        }
        switch (currentChar) {
            case 83:
            case 115:
                return checkCommentSecond(activeBit, 0x800000000L);
            default:
                return advanceProcess(1, activeBit);
        }
    }

    private int checkCommentSecond(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceProcess(1, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(2, activeBit);
            return 3;
        }
        switch (currentChar) {
            case 84:
            case 116:
                return checkCommentThird(activeBit, 0x800000000L);
            default:
                return advanceProcess(2, activeBit);
        }
    }

    private int checkCommentThird(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceProcess(2, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(3, activeBit);
            return 4;
        }
        switch (currentChar) {
            case 89:
            case 121:
                return checkCommentFourth(activeBit, 0x800000000L);
            default:
                return advanceProcess(3, activeBit);
        }
    }

    private int checkCommentFourth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceProcess(3, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(4, activeBit);
            return 5;
        }
        switch (currentChar) {
            case 76:
            case 108:
                return checkCommentFifth(activeBit, 0x800000000L);
            default:
                return advanceProcess(4, activeBit);
        }
    }

    private int checkCommentFifth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceProcess(4, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(5, activeBit);
            return 6;
        }
        switch (currentChar) {
            case 69:
            case 101:
                return checkCommentEnd(activeBit, 0x800000000L);
            default:
                return advanceProcess(5, activeBit);
        }
    }

    private int checkCommentEnd(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return advanceProcess(5, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtProcess(6, activeBit);
            return 7;
        }
        switch (currentChar) {
            case 62:
                if ((activeBit & 0x800000000L) != 0) {
                    // Kind 35 covers all eight characters: lookahead 7 and a return of 8.
                    return acceptAndAdvance(7, 35);
                }
                break;
            default:
                break;
        }
        return advanceProcess(6, activeBit);
    }

    /**
     * Text machine of lexState 3 with a half size of 4. Its states match those of runSvgStates,
     * giving kind 39 for runs and kind 37 for one character of the small set or for '\r' followed
     * by '\n'.
     */
    private int runEntityStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 4;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }
            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if (currentChar == '\n' && inputKind > 37) {
                                inputKind = 37;
                            }
                            break;
                        case 1:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                if (inputKind > 39)
                                    inputKind = 39;
                                addNextState(3);
                            } else if ((0x2400L & charBit) != 0) {
                                if (inputKind > 37)
                                    inputKind = 37;
                            }
                            if (currentChar == '\r') {
                                stateStack[stackTop++] = 0;
                            }
                            break;
                        case 2:
                            if ((0x2400L & charBit) != 0) {
                                if (inputKind > 37)
                                    inputKind = 37;
                            }
                            break;
                        case 3:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                inputKind = 39;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            inputKind = 39;
                            addNextState(3);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 39)
                                    inputKind = 39;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }
            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            ++curPos;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            if (newCount == (termCount = 4 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Always returns -1, so a broken "</script>" prefix leaves only the kind 38 recorded for its
     * '<'.
     */
    private final int stopAtEntity(int state, long mask) {
        switch (state) {
            default:
                return -1;
        }
    }

    private final int moveOnEntity(int state, long mask) {
        return runAttributeStates(stopAtEntity(state, mask), state + 1);
    }

    /**
     * Entry for lexState 1 (Script). A '<' is kind 38 by itself and starts a case-insensitive
     * check for "</script>", kind 44, which returns to DEFAULT; other characters go to
     * runAttributeStates.
     */
    private int startEntityState() {
        switch (currentChar) {
            case 60:
                matchedKind = 38;
                return checkEntityOpen(0x100000000000L);
            default:
                return runAttributeStates(1, 0);
        }
    }

    private int checkEntityOpen(long mask) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(0, mask);
            return 1;
        }
        switch (currentChar) {
            case 47:
                return checkEntitySecond(mask, 0x100000000000L);
            default:
                return moveOnEntity(0, mask);
        }
    }

    private int checkEntitySecond(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(0, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(1, activeBit);
            return 2;
        }
        switch (currentChar) {
            case 83:
            case 115:
                return checkEntityThird(activeBit, 0x100000000000L);
            default:
                return moveOnEntity(1, activeBit);
        }
    }

    private int checkEntityThird(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(1, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(2, activeBit);
            return 3;
        }
        switch (currentChar) {
            case 67:
            case 99:
                return checkEntityFourth(activeBit, 0x100000000000L);
            default:
                return moveOnEntity(2, activeBit);
        }
    }

    private int checkEntityFourth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(2, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(3, activeBit);
            return 4;
        }
        switch (currentChar) {
            case 82:
            case 114:
                return checkEntityFifth(activeBit, 0x100000000000L);
            default:
                return moveOnEntity(3, activeBit);
        }
    }

    private int checkEntityFifth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(3, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(4, activeBit);
            return 5;
        }
        switch (currentChar) {
            case 73:
            case 105:
                return checkEntitySixth(activeBit, 0x100000000000L);
            default:
                return moveOnEntity(4, activeBit);
        }
    }

    private int checkEntitySixth(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(4, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(5, activeBit);
            return 6;
        }
        switch (currentChar) {
            case 80:
            case 112:
                return checkEntitySeventh(activeBit, 0x100000000000L);
            default:
                return moveOnEntity(5, activeBit);
        }
    }

    private int checkEntitySeventh(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(5, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(6, activeBit);
            return 7;
        }
        switch (currentChar) {
            case 84:
            case 116:
                return checkEntityEnd(activeBit, 0x100000000000L);
            default:
                return moveOnEntity(6, activeBit);
        }
    }

    private int checkEntityEnd(long mask, long activeBit) {
        if ((activeBit &= mask) == 0) {
            return moveOnEntity(6, mask);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            stopAtEntity(7, activeBit);
            return 8;
        }
        switch (currentChar) {
            case 62:
                if ((activeBit & 0x100000000000L) != 0) {
                    // Kind 44 spans nine characters: lookahead 8 and a return of 9.
                    return acceptAndAdvance(8, 44);
                }
                break;
            default:
                break;
        }
        return moveOnEntity(7, activeBit);
    }

    /**
     * Text machine of lexState 1, with the same four states, half size and kinds as runSvgStates.
     */
    private int runAttributeStates(int startState, int curPos) {
        int termCount = 0;
        stackTop = 4;
        int stateCount = 1;
        stateStack[0] = startState;
        int inputKind = Integer.MAX_VALUE;

        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                resetStates();
            }
            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    switch (stateStack[--stateCount]) {
                        case 0:
                            if (currentChar == '\n' && inputKind > 37) {
                                inputKind = 37;
                            }
                            break;
                        case 1:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                if (inputKind > 39)
                                    inputKind = 39;
                                addNextState(3);
                            } else if ((0x2400L & charBit) != 0) {
                                if (inputKind > 37)
                                    inputKind = 37;
                            }
                            if (currentChar == '\r') {
                                stateStack[stackTop++] = 0;
                            }
                            break;
                        case 2:
                            if ((0x2400L & charBit) != 0) {
                                if (inputKind > 37)
                                    inputKind = 37;
                            }
                            break;
                        case 3:
                            if ((0xefffffffffffdbffL & charBit) != 0) {
                                inputKind = 39;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else if (currentChar < 128) {
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            inputKind = 39;
                            addNextState(3);
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            } else {
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                int loWord = (currentChar & 255) >> 6;
                long loBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stateCount]) {
                        case 1:
                        case 3:
                            if (matchesCharClass(hiByte, hiWord, loWord, hiBit, loBit)) {
                                if (inputKind > 39)
                                    inputKind = 39;
                                addNextState(3);
                            }
                            break;
                        default:
                            break;
                    }
                } while (stateCount != termCount);
            }
            if (inputKind != Integer.MAX_VALUE) {
                matchedKind = inputKind;
                lookahead = curPos;
                inputKind = Integer.MAX_VALUE;
            }
            ++curPos;
            int newCount = stateCount = stackTop;
            stackTop = termCount;
            if (newCount == (termCount = 4 - termCount)) {
                return curPos;
            }
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    // character class test for input at or above 128
    private static final boolean matchesCharClass(int hiByte, int hiWord, int loWord, long hiBit, long loBit) {
        // Characters 128 to 255 are looked up one by one in highMasks. Any other high byte is
        // decided by its bit in lowMasks, with the low byte ignored.
        switch (hiByte) {
            case 0:
                return (highMasks[loWord] & loBit) != 0L;
            default:
                if ((lowMasks[hiWord] & hiBit) != 0L)
                    return true;
                return false;
        }
    }

    /**
     * A new lexer starts in lexState 8 (DEFAULT) and reads from the given stream from its current
     * position.
     */
    public HtmlLexer(CharStream charStream) {
        this.charStream = charStream;
    }

    // clears the per-state generation marks once the counter wraps
    private void resetStates() {
        // Every mark becomes Integer.MIN_VALUE and the generation one above it, so no mark equals
        // the current generation and every state can be pushed again; the counter then grows until
        // the next wrap.
        generation = -2147483647;
        int i = 39;
        while (i-- > 0) {
            stateSeen[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * Accepts 0 to 8, the indexes of lexStateNames; any other value throws a LexerException and
     * leaves lexState unchanged. The new state takes effect on the next getNextToken call.
     */
    public void setLexicalState(int state) {
        if (state >= 9 || state < 0) {
            throw new LexerException("Error: Ignoring invalid lexical state : " + state + ". State unchanged.", 2);
        } else lexState = state;
    }

    /**
     * Called after the stream has been backed up to the end of the match, so getImage and the end
     * position cover exactly the matched text; a fixed image from tokenImages takes the place of
     * the stream's text.
     */
    protected Token createToken() {
        String image = tokenImages[matchedKind];
        if (image == null)
            image = charStream.getImage();
        int beginLine = charStream.getBeginLine();
        int beginColumn = charStream.getBeginColumn();
        int endLine = charStream.getEndLine();
        int endColumn = charStream.getEndColumn();
        Token t = Token.newToken(matchedKind, image);

        t.beginLine = beginLine;
        t.endLine = endLine;
        t.beginColumn = beginColumn;
        t.endColumn = endColumn;

        return t;
    }

    /**
     * Scans tokens until it finds one whose kind is set in returnMask, starting each scan at the
     * current stream position with the matcher of lexState. Special tokens met on the way are
     * chained and attached to the returned token. Other kinds that are not returned are dropped
     * but still change lexState. An unmatched character throws a LexerException.
     */
    public Token getNextToken() {
        Token specialToken = null;
        Token matchedToken;
        int curPos = 0;

        while (true) {
            try {
                // beginToken marks the start of the token and yields its first character. An
                // IOException here ends lexing with a kind 0 token that carries any pending
                // special tokens.
                currentChar = charStream.beginToken();
            } catch (IOException e) {
                matchedKind = 0;
                matchedToken = createToken();
                matchedToken.specialToken = specialToken;
                return matchedToken;
            }
            // Clears the shared buffer and offset that fixupNestedTag relies on, so text from the
            // previous token does not carry over.
            currentBuffer = emptyBuffer;
            currentBuffer.setLength(0);
            tokenStart = 0;
            switch (lexState) {
                case 0:
                    // Each case starts from matchedKind Integer.MAX_VALUE and lookahead 0, then
                    // calls the state's entry method, which returns the number of characters it
                    // examined.
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startDashState();
                    break;
                case 1:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startEntityState();
                    break;
                case 2:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startSvgTag();
                    break;
                case 3:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startProcessState();
                    break;
                case 4:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startDeclarationState();
                    break;
                case 5:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startStateZero();
                    // When nothing longer than the first character matched, AttributeValue falls
                    // back to kind 32 for that one character. lexStates 6 and 7 do the same with
                    // kinds 29 and 21, so these three states never reach the error branch.
                    if (lookahead == 0 && matchedKind > 32) {
                        matchedKind = 32;
                    }
                    break;
                case 6:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startTokenState();
                    if (lookahead == 0 && matchedKind > 29) {
                        matchedKind = 29;
                    }
                    break;
                case 7:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startStyleState();
                    if (lookahead == 0 && matchedKind > 21) {
                        matchedKind = 21;
                    }
                    break;
                case 8:
                    matchedKind = Integer.MAX_VALUE;
                    lookahead = 0;
                    curPos = startMarkupState();
                    break;
                default:
                    break;
            }
            // Integer.MAX_VALUE, set before every scan, means no match.
            if (matchedKind != Integer.MAX_VALUE) {
                // Characters examined beyond the match go back to the stream; for curPos 4 and
                // lookahead 1, two characters are backed up, leaving a token of length 2.
                if (lookahead + 1 < curPos) {
                    charStream.backup(curPos - lookahead - 1);
                }
                // For kind 12, for example, this tests bit 12 of returnMask[0].
                if ((returnMask[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L) {
                    matchedToken = createToken();
                    matchedToken.specialToken = specialToken;
                    // fixupNestedTag runs after specialToken is attached and before the lexState
                    // switch. It may rewrite the image and kind of matchedToken and link extra
                    // tokens after it, while nextLexState is still indexed by the unchanged
                    // matchedKind field.
                    fixupNestedTag(matchedToken);
                    if (nextLexState[matchedKind] != -1) {
                        lexState = nextLexState[matchedKind];
                    }
                    return matchedToken;
                }
                // The first special token starts the chain. Each later one points back to the
                // previous token through specialToken and is reached from it through next, and
                // specialToken always names the latest, which the returned token receives.
                if ((specialMask[matchedKind >> 6] & (1L << (matchedKind & 63))) != 0L) {
                    matchedToken = createToken();
                    if (specialToken == null) {
                        specialToken = matchedToken;
                    } else {
                        matchedToken.specialToken = specialToken;
                        specialToken.next = matchedToken;
                        specialToken = matchedToken;
                    }
                }
                if (nextLexState[matchedKind] != -1) {
                    lexState = nextLexState[matchedKind];
                }
            } else {
                // No kind matched, so the end position of the text read so far becomes the error
                // position. Reading one more character probes for end of input; at the end, the
                // column moves one past the last character, or to column 0 of the next line if
                // that character was '\n' or '\r'.
                int error_line = charStream.getEndLine();
                int error_column = charStream.getEndColumn();
                String error_after = null;
                boolean eofSeen = false;
                try {
                    charStream.readChar();
                    charStream.backup(1);
                } catch (IOException e1) {
                    eofSeen = true;
                    // A scan of at most one character reports no preceding text.
                    error_after = curPos <= 1 ? "" : charStream.getImage();
                    if (currentChar == '\n' || currentChar == '\r') {
                        error_line++;
                        error_column = 0;
                    } else {
                        error_column++;
                    }
                }
                if (!eofSeen) {
                    charStream.backup(1);
                    error_after = curPos <= 1 ? "" : charStream.getImage();
                }
                throw new LexerException(eofSeen, lexState, error_line, error_column, error_after, currentChar, 0);
            }
        }
    }

    /**
     * Splits tokens that stand for more than one unit. Kind 10 (a run of '<') becomes kind 16 text
     * holding all but the last '<', followed by a new kind 11 '<' token. Kind 13 (a run of '<'
     * then '/') becomes kind 16 text of all but the last two characters, followed by a kind 14
     * "</" token.
     */
    void fixupNestedTag(Token matchedToken) {
        switch (matchedKind) {
            case 10:
                // matchLength is the token's length. For "<<<" it is 3, giving the text "<<" and a
                // separate '<' whose begin column is two past the token's.
                currentBuffer.append(charStream.getSuffix(tokenStart + (matchLength = lookahead + 1)));
                Token next = new Token();
                String intendedImage = "";
                for (int i = 0; i < (matchLength - 1); i++) {
                    intendedImage = intendedImage + "<";
                }
                next.image = "<";
                matchedToken.image = intendedImage;
                next.next = matchedToken.next;
                matchedToken.next = next;
                next.kind = 11;
                matchedToken.kind = 16;
                next.beginLine = matchedToken.beginLine;
                next.beginColumn = matchedToken.beginColumn + intendedImage.length();
                next.endLine = matchedToken.endLine;
                next.endColumn = matchedToken.endColumn;
                break;
            case 13:
                currentBuffer.append(charStream.getSuffix(tokenStart + (matchLength = lookahead + 1)));
                Token next2 = new Token();
                String intendedImageEndTag = "";
                // For "<</" matchLength is 3, so one '<' stays as text and the "</" token begins
                // one column later.
                for (int i = 0; i < (matchLength - 2); i++) {
                    intendedImageEndTag = intendedImageEndTag + "<";
                }
                next2.image = "</";
                matchedToken.image = intendedImageEndTag;
                next2.next = matchedToken.next;
                matchedToken.next = next2;
                next2.kind = 14;
                matchedToken.kind = 16;
                next2.beginLine = matchedToken.beginLine;
                next2.beginColumn = matchedToken.beginColumn + intendedImageEndTag.length();
                next2.endLine = matchedToken.endLine;
                next2.endColumn = matchedToken.endColumn;
                break;
            // For a "</" met in lexState 6, the matched token becomes a kind 24 ">" and a new kind
            // 14 "</" token follows it with the same positions; matchLength is the 2 characters of
            // the fixed image.
            case 27:
                currentBuffer.append(tokenImages[27]);
                matchLength = tokenImages[27].length();
                Token next3 = new Token();
                next3.image = "</";
                matchedToken.image = ">";
                next3.kind = 14;
                matchedToken.kind = 24;
                next3.next = matchedToken.next;
                matchedToken.next = next3;
                next3.beginLine = matchedToken.beginLine;
                next3.beginColumn = matchedToken.beginColumn;
                next3.endLine = matchedToken.endLine;
                next3.endColumn = matchedToken.endColumn;
                break;
            // A '<' met in lexState 6 is handled the same way: a kind 24 ">" followed by a kind 11
            // "<" token with the same positions, and matchLength 1.
            case 28:
                currentBuffer.append(tokenImages[28]);
                matchLength = tokenImages[28].length();
                Token next4 = new Token();
                next4.image = "<";
                matchedToken.image = ">";
                next4.kind = 11;
                matchedToken.kind = 24;
                next4.next = matchedToken.next;
                matchedToken.next = next4;
                next4.beginLine = matchedToken.beginLine;
                next4.beginColumn = matchedToken.beginColumn;
                next4.endLine = matchedToken.endLine;
                next4.endColumn = matchedToken.endColumn;
                break;
            default:
                break;
        }
    }

    /**
     * Pushes state onto the next set unless it was already pushed in this generation.
     */
    private void addNextState(int state) {
        if (stateSeen[state] != generation) {
            stateStack[stackTop++] = state;
            stateSeen[state] = generation;
        }
    }

    /**
     * Pushes stateSequences[start] through stateSequences[end] inclusive without consulting
     * stateSeen, so a state may appear twice in the next set. start must not exceed end, because
     * the loop stops only when start equals end.
     */
    private void addStateRange(int start, int end) {
        do {
            stateStack[stackTop++] = stateSequences[start];
        } while (start++ != end);
    }

    /**
     * Two addNextState calls in order, each filtered by stateSeen.
     */
    private void addTwoStates(int first, int second) {
        addNextState(first);
        addNextState(second);
    }

    /**
     * Like addStateRange but filtered through addNextState; (53, 55) pushes states 0, 2 and 3, and
     * (48, 52) pushes 9, 11, 12, 13 and 14.
     */
    private void addStateSequence(int start, int end) {
        do {
            addNextState(stateSequences[start]);
        } while (start++ != end);
    }
}
