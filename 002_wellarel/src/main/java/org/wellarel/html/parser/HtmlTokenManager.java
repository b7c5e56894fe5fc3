/*
 * Turns characters read from a CharStream into Token objects for an HTML-like grammar, one real
 * token per getNextToken call, using eight lexical states that lexicalStateNames labels from
 * Comment to DEFAULT. Each state has a start method that either walks a short chain of methods for
 * fixed spellings (such as "<!--", "</script>" or a tag name beginning with 's') or hands over to
 * that state's NFA loop. Every path records the best match so far in the shared fields tokenKind
 * and position and returns how many characters it read. getNextToken then backs the stream up to
 * the end of that match, builds the token, files it as real, special or skipped by tokenMask and
 * specialTokenMask, lets adjustTagToken split some '<' forms into two linked tokens, and moves to
 * the state listed in nextLexicalState. All NFA loops share one state stack, one visit-mark array
 * and a generation counter, which are set up again for every match.
 */
package org.wellarel.html.parser;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Keeps the scan of one match in fields rather than locals: tokenKind and position carry the best
 * match between the start, chain and NFA methods, and curChar holds the character the scanning
 * methods read last.
 */
public class HtmlTokenManager implements TokenManager
{
    public PrintStream debugStream = System.out;

    /**
     * Only stores the stream; nothing is read until getNextToken, and scanning begins in lexical
     * state 7 (DEFAULT) from the field initialiser.
     */
    public HtmlTokenManager(CharStream stream)
    {
        input = stream;
    }

    /**
     * Called when the DEFAULT-state literal chain stops early: at depth 0 with kind 12 or 15 still
     * possible, the '<' already read counts as kind 11 and the NFA resumes in state 4, the state
     * that follows a '<'; every other case returns -1, which no NFA case matches.
     */
    private final int stopDfaDefault(int state, long active1)
    {
        switch(state)
        {
        case 0: 
            // 4096L is the bit tested elsewhere for kind 12 and 32768L the one for kind 15, so
            // 0x9000L is exactly those two bits.
            if((active1 & 0x9000L) != 0L)
            {
                tokenKind = 11;
                return 4;
            } else
            {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Hands over from the literal chain to the NFA: the returned state (or -1) starts
     * moveNfaDefault at index state + 1, the index of curChar, which was already read. With -1 the
     * NFA adds no state and just returns state + 2, the count of characters consumed.
     */
    private final int nextDfaDefault(int state, long active1)
    {
        return moveNfaDefault(stopDfaDefault(state, active1), state + 1);
    }

    /**
     * Records a finished literal: lastPosition is the zero-based index of its last character and
     * the return value is the number of characters consumed, so getNextToken backs up nothing. For
     * example "<!--" ends at index 3 and returns 4.
     */
    private int recordMatch(int lastPosition, int matchKind)
    {
        tokenKind = matchKind;
        position = lastPosition;
        return lastPosition + 1;
    }

    /**
     * A '<' goes first through the literal chain for "<!" and "<!--"; any other first character
     * goes to NFA state 5, where text runs, line breaks and blanks begin.
     */
    private int startDefaultState()
    {
        switch(curChar)
        {
        case 60: // '<'
            return afterLessThan(0x9000L);
        }
        return moveNfaDefault(5, 0);
    }

    /**
     * Reads the character after '<'. At end of input the result of stopDfaDefault is dropped but
     * its side effect stays: tokenKind becomes 11 at position 0 and one character is reported
     * consumed, so a trailing '<' is returned as kind 11.
     */
    private int afterLessThan(long candidates)
    {
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDefault(0, candidates);
            return 1;
        }
        switch(curChar)
        {
        case 33: // '!'
            // A '!' already completes "<!" (kind 15, last index 1), which is kept as the fallback
            // while the chain tries for "<!--".
            if((candidates & 32768L) != 0L)
            {
                tokenKind = 15;
                position = 1;
            }
            return afterBangDash(candidates, 4096L);
        }
        // Any other character, e.g. 'a' in "<a", makes stopDfaDefault record kind 11 for the '<'
        // and continues the NFA in state 4 at index 1; state 4 takes no letter, so the call
        // returns 2 and getNextToken backs up one character, leaving "<" as kind 11.
        return nextDfaDefault(0, candidates);
    }

    /**
     * Second step of the "<!--" chain: required holds the kind-12 bit, and only while it is still
     * among the candidates is another character read.
     */
    private int afterBangDash(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDefault(0, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // End of input after "<!": depth 1 has no stop handling, so the kind 15 recorded in
            // afterLessThan stands and two characters are reported consumed.
            stopDfaDefault(1, active);
            return 2;
        }
        switch(curChar)
        {
        case 45: // '-'
            return afterBangDashDash(active, 4096L);
        }
        // A character other than '-' is consumed by an NFA with no state, which returns 3;
        // getNextToken then backs up one character, keeping "<!" as kind 15.
        return nextDfaDefault(1, active);
    }

    /**
     * Last step of the "<!--" chain. Example "<!-x": the 'x' reaches nextDfaDefault(2, ...), which
     * returns 4, and with kind 15 still at position 1 getNextToken backs up two characters, so the
     * token is "<!" and "-x" is scanned again in the Declaration state.
     */
    private int afterBangDashDash(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDefault(1, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDefault(2, active);
            return 3;
        }
        switch(curChar)
        {
        case 45: // '-'
            // A second '-' completes "<!--" as kind 12 ending at index 3; that kind moves the
            // scanner into lexical state 0 (Comment).
            if((active & 4096L) != 0L)
                return recordMatch(3, 12);
            break;
        }
        return nextDfaDefault(2, active);
    }

    /**
     * Runs the DEFAULT-state NFA from startState, with curChar already read at index curPos, and
     * returns the number of characters consumed. stateStack is split into two halves of 14 slots:
     * the states for the current character are read from one half while states for the next
     * character are pushed into the other, then the halves swap. After each character the lowest
     * kind reached becomes the match, and since each later character overwrites tokenKind and
     * position, the longest match wins.
     */
    private int moveNfaDefault(int startState, int curPos)
    {
        // startsAt is the first slot of the half being read; nextStatesAdded is its end, read
        // downward until it meets startsAt.
        int startsAt = 0;
        // Writing starts in the upper half, because the lower half holds the single start state
        // placed in slot 0.
        stackTop = 14;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        // Integer.MAX_VALUE means no kind reached on this character; each case keeps the smaller
        // kind, so lower kind numbers win between matches of the same length.
        int kind = 0x7fffffff;
        do
        {
            // A new generation per character makes all earlier marks stale without clearing the
            // array, so pushNfaState adds a state at most once per character; the counter is reset
            // before it could wrap.
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            // Characters below 64 are tested against 64-bit masks in which bit c stands for
            // character c; 64 to 127 use bit c & 63 of a second set of masks, and anything higher
            // goes through isInUnicodeClass.
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        // 0x100000200L has bits 9 and 32, tab and space: more blanks keep states
                        // 0, 2 and 3 alive so that blanks followed by a line break can become one
                        // kind 9 match.
                        if((0x100000200L & active) != 0L)
                            pushSequenceMarked(5, 7);
                        break;

                    // Reached after '\r', so a following '\n' extends the line break to "\r\n",
                    // still kind 9.
                    case 1: // '\001'
                        if(curChar == '\n' && kind > 9)
                            kind = 9;
                        break;

                    // After blanks, a '\r' moves to state 1 so that "\r\n" can still complete
                    // there.
                    case 2: // '\002'
                        if(curChar == '\r')
                            stateStack[stackTop++] = 1;
                        break;

                    // 0x2400L has bits 10 and 13, '\n' and '\r', so either one closes a
                    // blanks-plus-line-break match as kind 9.
                    case 3: // '\003'
                        if((0x2400L & active) != 0L && kind > 9)
                            kind = 9;
                        break;

                    // State after a single '<'. Another '<' gives kind 10 and arms the run-of-'<'
                    // states; '/' gives kind 14 ("</") and '?' gives kind 11.
                    case 4: // '\004'
                        if(curChar == '<')
                        {
                            if(kind > 10)
                                kind = 10;
                            pushNfaState(13);
                        } else
                        if(curChar == '/')
                        {
                            if(kind > 14)
                                kind = 14;
                        } else
                        if(curChar == '?' && kind > 11)
                            kind = 11;
                        // These pushes arm states 8 to 12: 8 and 11 repeat on '<', 10 feeds state
                        // 9 on the next '<', and 9 and 12 turn a following '/' into kinds 13 and
                        // 14, so a '/' after any run of '<' is seen.
                        if(curChar == '<')
                            pushStatePair(11, 12);
                        if(curChar == '<')
                            stateStack[stackTop++] = 9;
                        if(curChar == '<')
                            pushStatePair(8, 10);
                        break;

                    // Start state for text. 0xefffffffffffdbffL has every bit below 64 except
                    // those of '\n', '\r' and '<', so any such character starts a text run of kind
                    // 16 continued in state 6, while '\n' or '\r' alone is kind 9.
                    case 5: // '\005'
                        if((0xefffffffffffdbffL & active) != 0L)
                        {
                            if(kind > 16)
                                kind = 16;
                            pushNfaState(6);
                        } else
                        if((0x2400L & active) != 0L)
                        {
                            if(kind > 9)
                                kind = 9;
                        } else
                        if(curChar == '<')
                        {
                            if(kind > 11)
                                kind = 11;
                            pushSequenceMarked(0, 4);
                        }
                        // Tab and space are also text, yet they additionally arm states 0, 2 and
                        // 3, so blanks ending in a line break become one longer kind 9 match.
                        // Example "  \n": kind 16 at indexes 0 and 1, then state 3 gives kind 9 at
                        // index 2, which wins as the longer match.
                        if((0x100000200L & active) != 0L)
                        {
                            pushSequenceMarked(5, 7);
                            break;
                        }
                        // A '<' here also arms state 4, and a '\r' arms state 1 for a following
                        // '\n'.
                        if(curChar == '<')
                        {
                            stateStack[stackTop++] = 4;
                        } else
                        if(curChar == '\r')
                            stateStack[stackTop++] = 1;
                        break;

                    // Continues a text run on the same characters as state 5; every character from
                    // 64 up, handled in the branches below, also continues it.
                    case 6: // '\006'
                        if((0xefffffffffffdbffL & active) == 0L)
                            break;
                        if(kind > 16)
                            kind = 16;
                        pushNfaState(6);
                        break;

                    case 7: // '\007'
                        if(curChar != '<')
                            break;
                        if(kind > 11)
                            kind = 11;
                        pushSequenceMarked(0, 4);
                        break;

                    // State 8 loops on '<' and keeps state 10 one step behind, so however long the
                    // run of '<' gets, state 9 is armed for the character after it.
                    case 8: // '\b'
                        if(curChar == '<')
                            pushStatePair(8, 10);
                        break;

                    // A '/' after two or more '<' gives kind 13, which adjustTagToken later splits
                    // into text and "</".
                    case 9: // '\t'
                        if(curChar == '/' && kind > 13)
                            kind = 13;
                        break;

                    case 10: // '\n'
                        if(curChar == '<')
                            stateStack[stackTop++] = 9;
                        break;

                    // State 11 also loops on '<' and keeps state 12 armed, so a '/' after a run of
                    // '<' offers kind 14 as well; kind 13 wins there because it is lower.
                    case 11: // '\013'
                        if(curChar == '<')
                            pushStatePair(11, 12);
                        break;

                    case 12: // '\f'
                        if(curChar == '/' && kind > 14)
                            kind = 14;
                        break;

                    // Each further '<' extends a run of '<' as kind 10, which adjustTagToken
                    // splits into text plus one final '<'. Example "<<<": kind 10 recorded at
                    // index 2.
                    case 13: // '\r'
                        if(curChar != '<')
                            break;
                        if(kind > 10)
                            kind = 10;
                        pushNfaState(13);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                // Characters 64 to 127: only the text states react, and each of them continues the
                // text run as kind 16.
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 5: // '\005'
                    case 6: // '\006'
                        kind = 16;
                        pushNfaState(6);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                // For characters from 128 up, the high byte selects a word (hiWord) and bit
                // (hiMask) and the low byte does the same (loWord, loMask), as isInUnicodeClass
                // expects.
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 5: // '\005'
                    case 6: // '\006'
                        if(!isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            break;
                        if(kind > 16)
                            kind = 16;
                        pushNfaState(6);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            }
            // Commits the best kind found on this character as the current match, ending at index
            // curPos.
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            // Swap halves: the slots just written become the ones to read and the old read half
            // becomes the write area. Example: reading half 0 and writing from slot 14, three
            // pushes leave nextStatesAdded at 17, then startsAt becomes 14 and stackTop 0.
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 14 - startsAt;
            // No live states left: the return value counts every character read, which may run
            // past the match; getNextToken backs up the difference.
            if(nextStatesAdded == startsAt)
                return curPos;
            // End of input while states are still live also ends the scan with what has been
            // matched so far.
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * Used by the Style chain; with no stop cases it always returns -1, so the NFA continues with
     * no state.
     */
    private final int stopDfaDeclaration(int state, long active1)
    {
        switch(state)
        {
        }
        return -1;
    }

    /**
     * Like nextDfaDefault but for moveNfaStyle; since the stop state is always -1, this only
     * consumes curChar and returns state + 2.
     */
    private final int nextDfaDeclaration(int state, long active1)
    {
        return moveNfaStyle(stopDfaDeclaration(state, active1), state + 1);
    }

    /**
     * A '<' is first recorded as kind 36 at index 0 and then tried as the start of "</style>" in
     * any letter case; any other first character enters the Style NFA at state 1.
     */
    private int startStyleState()
    {
        switch(curChar)
        {
        case 60: // '<'
            // Recorded before reading on, so whenever the chain fails the token shrinks back to
            // the single '<'.
            tokenKind = 36;
            return afterStyleLessThan(0x400000000L);
        }
        return moveNfaStyle(1, 0);
    }

    /**
     * Reads the character after '<'; only '/' continues toward "</style>".
     */
    private int afterStyleLessThan(long candidates)
    {
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // End of input after '<' leaves kind 36 for the '<' with one character reported
            // consumed.
            stopDfaDeclaration(0, candidates);
            return 1;
        }
        switch(curChar)
        {
        case 47: // '/'
            return afterStyleSlash(candidates, 0x400000000L);
        }
        // Example "<a": the NFA with no state consumes 'a' and returns 2, and getNextToken backs
        // up one character, so the token is "<" (kind 36) and 'a' is scanned again.
        return nextDfaDeclaration(0, candidates);
    }

    /**
     * Each step of the "</style>" chain requires the kind-34 bit 0x400000000L, reads one
     * character, and passes on when it is the next letter in either case.
     */
    private int afterStyleSlash(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDeclaration(0, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // At end of input the stop call records nothing, so kind 36 for '<' stands and the
            // return value counts the characters read, here 2.
            stopDfaDeclaration(1, active);
            return 2;
        }
        switch(curChar)
        {
        case 83: // 'S'
        case 115: // 's'
            return afterStyleSlashT(active, 0x400000000L);
        }
        return nextDfaDeclaration(1, active);
    }

    /**
     * Same step for the letter after "</s"; a mismatch again leaves just the '<' once getNextToken
     * backs up.
     */
    private int afterStyleSlashT(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDeclaration(1, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDeclaration(2, active);
            return 3;
        }
        switch(curChar)
        {
        case 84: // 'T'
        case 116: // 't'
            return afterStyleSlashSt(active, 0x400000000L);
        }
        return nextDfaDeclaration(2, active);
    }

    /**
     * Example "</sty" followed by end of input: the step after this one returns 5, and since kind
     * 36 sits at position 0, getNextToken backs up four characters.
     */
    private int afterStyleSlashSt(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDeclaration(2, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDeclaration(3, active);
            return 4;
        }
        switch(curChar)
        {
        case 89: // 'Y'
        case 121: // 'y'
            return afterStyleSlashSty(active, 0x400000000L);
        }
        return nextDfaDeclaration(3, active);
    }

    private int afterStyleSlashSty(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDeclaration(3, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDeclaration(4, active);
            return 5;
        }
        switch(curChar)
        {
        case 76: // 'L'
        case 108: // 'l'
            return afterStyleSlashStyl(active, 0x400000000L);
        }
        return nextDfaDeclaration(4, active);
    }

    /**
     * Step for the final 'e'; any other character hands the text read so far back to the stream,
     * leaving only the '<'.
     */
    private int afterStyleSlashStyl(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDeclaration(4, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDeclaration(5, active);
            return 6;
        }
        switch(curChar)
        {
        case 69: // 'E'
        case 101: // 'e'
            return afterStyleEnd(active, 0x400000000L);
        }
        return nextDfaDeclaration(5, active);
    }

    /**
     * Final step: '>' after "</style" completes kind 34 ending at index 7, eight characters
     * consumed; nextLexicalState sends kind 34 back to DEFAULT.
     */
    private int afterStyleEnd(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaDeclaration(5, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaDeclaration(6, active);
            return 7;
        }
        switch(curChar)
        {
        case 62: // '>'
            if((active & 0x400000000L) != 0L)
                return recordMatch(7, 34);
            break;
        }
        return nextDfaDeclaration(6, active);
    }

    /**
     * NFA for the Style state, with halves of 11 slots and the same swap, marking and
     * longest-match rules as moveNfaDefault. State 1 starts either a text run (kind 37), a quoted
     * string, or a line break (kind 35). Quoted strings are scanned whole, so their content, '<'
     * included, stays inside one kind 37 match.
     */
    private int moveNfaStyle(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 11;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        // Reached after '\r' so that "\r\n" is a single kind 35 line break.
                        if(curChar == '\n' && kind > 35)
                            kind = 35;
                        break;

                    case 1: // '\001'
                        // 0xefffff7bffffdbffL leaves out '\n', '\r', '"', '\'' and '<' from the
                        // characters below 64; the rest start or extend a kind 37 text run in
                        // state 3.
                        if((0xefffff7bffffdbffL & active) != 0L)
                        {
                            if(kind > 37)
                                kind = 37;
                            pushNfaState(3);
                        } else
                        if((0x8400000000L & active) != 0L)
                        {
                            if(kind > 37)
                                kind = 37;
                        } else
                        if((0x2400L & active) != 0L && kind > 35)
                            kind = 35;
                        // A quote also arms the quoted-string states: 8 and 9 for '\'', 5 and 6
                        // for '"'.
                        if(curChar == '\'')
                            pushStatePair(8, 9);
                        else
                        if(curChar == '"')
                            pushStatePair(5, 6);
                        else
                        if(curChar == '\r')
                            stateStack[stackTop++] = 0;
                        break;

                    case 2: // '\002'
                        if((0x2400L & active) != 0L && kind > 35)
                            kind = 35;
                        break;

                    case 3: // '\003'
                        if((0xefffff7bffffdbffL & active) == 0L)
                            break;
                        if(kind > 37)
                            kind = 37;
                        pushNfaState(3);
                        break;

                    case 4: // '\004'
                        if(curChar == '"')
                            pushStatePair(5, 6);
                        break;

                    case 5: // '\005'
                        // Inside a double-quoted string every character except '"', '\r' and '\n'
                        // keeps it open, so a string cannot span lines.
                        if((~0x400002400L & active) != 0L)
                            pushStatePair(5, 6);
                        break;

                    case 6: // '\006'
                        // The closing '"' completes the string as kind 37. Example "\"a<b\"": kind
                        // 37 is first recorded at index 0 for the quote alone, then at index 4 for
                        // the whole string.
                        if(curChar == '"' && kind > 37)
                            kind = 37;
                        break;

                    case 7: // '\007'
                        if(curChar == '\'')
                            pushStatePair(8, 9);
                        break;

                    case 8: // '\b'
                        // Single-quoted strings work like state 5, ending at '\'' in state 9.
                        if((~0x8000002400L & active) != 0L)
                            pushStatePair(8, 9);
                        break;

                    case 9: // '\t'
                        if(curChar == '\'' && kind > 37)
                            kind = 37;
                        break;

                    case 10: // '\n'
                        if((0x8400000000L & active) != 0L && kind > 37)
                            kind = 37;
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                        if(kind > 37)
                            kind = 37;
                        pushNfaState(3);
                        break;

                    case 5: // '\005'
                        // pushSequence(8, 9) pushes states 5 and 6 from stateSequence, and (10,
                        // 11) below pushes 8 and 9, so letters keep either kind of string open.
                        pushSequence(8, 9);
                        break;

                    case 8: // '\b'
                        pushSequence(10, 11);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                        if(!isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            break;
                        if(kind > 37)
                            kind = 37;
                        pushNfaState(3);
                        break;

                    case 5: // '\005'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(8, 9);
                        break;

                    case 8: // '\b'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(10, 11);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 11 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * In the Declaration state a '>' alone ends the declaration as kind 33 and returns to DEFAULT;
     * anything else starts the content NFA.
     */
    private int startDeclarationState()
    {
        switch(curChar)
        {
        case 62: // '>'
            return recordMatch(0, 33);
        }
        return moveNfaDeclaration(0, 0);
    }

    /**
     * Single-state NFA with halves of 1 slot: state 0 keeps accepting every character except '>'
     * (bit 62, the one bit missing from 0xbfffffffffffffffL), so the declaration body, line breaks
     * included, is one kind 32 match ending just before '>'.
     */
    private int moveNfaDeclaration(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 1;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        if((0xbfffffffffffffffL & active) != 0L)
                        {
                            kind = 32;
                            stateStack[stackTop++] = 0;
                        }
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        kind = 32;
                        stateStack[stackTop++] = 0;
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        if(!isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            break;
                        if(kind > 32)
                            kind = 32;
                        stateStack[stackTop++] = 0;
                        break;
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 1 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * Same shape as stopDfaDeclaration: no stop cases, always -1.
     */
    private final int stopDfaScript(int state, long active1)
    {
        switch(state)
        {
        }
        return -1;
    }

    private final int nextDfaScript(int state, long active1)
    {
        return moveNfaScript(stopDfaScript(state, active1), state + 1);
    }

    /**
     * Same scheme as startStyleState, but the chain looks for "</script>" in any letter case,
     * carrying the kind-42 bit 0x40000000000L.
     */
    private int startScriptState()
    {
        switch(curChar)
        {
        case 60: // '<'
            tokenKind = 36;
            return afterScriptLessThan(0x40000000000L);
        }
        return moveNfaScript(1, 0);
    }

    /**
     * Only '/' after '<' continues toward "</script>"; at end of input the '<' alone remains as
     * kind 36.
     */
    private int afterScriptLessThan(long candidates)
    {
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(0, candidates);
            return 1;
        }
        switch(curChar)
        {
        case 47: // '/'
            return afterScriptSlash(candidates, 0x40000000000L);
        }
        // Any other character is consumed by an NFA with no state and handed back by getNextToken,
        // leaving the '<' as kind 36.
        return nextDfaScript(0, candidates);
    }

    /**
     * Each of these steps keeps only the kind-42 bit and accepts the next letter of "script" in
     * either case.
     */
    private int afterScriptSlash(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(0, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // End of input here returns 2, the characters read; nothing new is recorded, so the
            // '<' alone is the token.
            stopDfaScript(1, active);
            return 2;
        }
        switch(curChar)
        {
        case 83: // 'S'
        case 115: // 's'
            return afterScriptSlashS(active, 0x40000000000L);
        }
        return nextDfaScript(1, active);
    }

    private int afterScriptSlashS(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(1, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(2, active);
            return 3;
        }
        switch(curChar)
        {
        case 67: // 'C'
        case 99: // 'c'
            return afterScriptSlashSc(active, 0x40000000000L);
        }
        return nextDfaScript(2, active);
    }

    /**
     * Step for 'r' after "</sc"; a mismatch at depth 3 consumes one more character and returns 5.
     */
    private int afterScriptSlashSc(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(2, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(3, active);
            return 4;
        }
        switch(curChar)
        {
        case 82: // 'R'
        case 114: // 'r'
            return afterScriptSlashScr(active, 0x40000000000L);
        }
        return nextDfaScript(3, active);
    }

    private int afterScriptSlashScr(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(3, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(4, active);
            return 5;
        }
        switch(curChar)
        {
        case 73: // 'I'
        case 105: // 'i'
            return afterScriptSlashScri(active, 0x40000000000L);
        }
        return nextDfaScript(4, active);
    }

    private int afterScriptSlashScri(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(4, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(5, active);
            return 6;
        }
        switch(curChar)
        {
        case 80: // 'P'
        case 112: // 'p'
            return afterScriptSlashScrip(active, 0x40000000000L);
        }
        return nextDfaScript(5, active);
    }

    /**
     * Example "</scrip" followed by end of input: the next step returns 8 and getNextToken backs
     * up seven characters.
     */
    private int afterScriptSlashScrip(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(5, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(6, active);
            return 7;
        }
        switch(curChar)
        {
        case 84: // 'T'
        case 116: // 't'
            return afterScriptEnd(active, 0x40000000000L);
        }
        return nextDfaScript(6, active);
    }

    /**
     * A '>' after "</script" gives kind 42 ending at index 8, nine characters consumed, and
     * nextLexicalState returns to DEFAULT.
     */
    private int afterScriptEnd(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaScript(6, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaScript(7, active);
            return 8;
        }
        switch(curChar)
        {
        case 62: // '>'
            if((active & 0x40000000000L) != 0L)
                return recordMatch(8, 42);
            break;
        }
        return nextDfaScript(7, active);
    }

    /**
     * Same automaton as moveNfaStyle, state for state: text runs of kind 37, line breaks of kind
     * 35, quoted strings scanned whole.
     */
    private int moveNfaScript(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 11;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        if(curChar == '\n' && kind > 35)
                            kind = 35;
                        break;

                    case 1: // '\001'
                        if((0xefffff7bffffdbffL & active) != 0L)
                        {
                            if(kind > 37)
                                kind = 37;
                            pushNfaState(3);
                        } else
                        if((0x8400000000L & active) != 0L)
                        {
                            if(kind > 37)
                                kind = 37;
                        } else
                        if((0x2400L & active) != 0L && kind > 35)
                            kind = 35;
                        if(curChar == '\'')
                            pushStatePair(8, 9);
                        else
                        if(curChar == '"')
                            pushStatePair(5, 6);
                        else
                        if(curChar == '\r')
                            stateStack[stackTop++] = 0;
                        break;

                    case 2: // '\002'
                        if((0x2400L & active) != 0L && kind > 35)
                            kind = 35;
                        break;

                    case 3: // '\003'
                        if((0xefffff7bffffdbffL & active) == 0L)
                            break;
                        if(kind > 37)
                            kind = 37;
                        pushNfaState(3);
                        break;

                    case 4: // '\004'
                        if(curChar == '"')
                            pushStatePair(5, 6);
                        break;

                    case 5: // '\005'
                        if((~0x400002400L & active) != 0L)
                            pushStatePair(5, 6);
                        break;

                    case 6: // '\006'
                        if(curChar == '"' && kind > 37)
                            kind = 37;
                        break;

                    case 7: // '\007'
                        if(curChar == '\'')
                            pushStatePair(8, 9);
                        break;

                    case 8: // '\b'
                        if((~0x8000002400L & active) != 0L)
                            pushStatePair(8, 9);
                        break;

                    case 9: // '\t'
                        if(curChar == '\'' && kind > 37)
                            kind = 37;
                        break;

                    case 10: // '\n'
                        if((0x8400000000L & active) != 0L && kind > 37)
                            kind = 37;
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                        if(kind > 37)
                            kind = 37;
                        pushNfaState(3);
                        break;

                    case 5: // '\005'
                        pushSequence(8, 9);
                        break;

                    case 8: // '\b'
                        pushSequence(10, 11);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                        if(!isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            break;
                        if(kind > 37)
                            kind = 37;
                        pushNfaState(3);
                        break;

                    case 5: // '\005'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(8, 9);
                        break;

                    case 8: // '\b'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(10, 11);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 11 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * Stop handling for the tag-name chain in startTagState, where bits 17 and 18 stand for kinds
     * 17 and 18. At depth 0 kind 19 is taken for the first letter at index 0; at depths 1 to 3 the
     * prefix read so far, ending at index state, becomes kind 19. NFA state 1 then goes on with
     * any further name characters.
     */
    private final int stopDfaAttributeValue(int state, long active1)
    {
        switch(state)
        {
        case 0: // '\0'
            if((active1 & 393216L) != 0L)
            {
                tokenKind = 19;
                return 1;
            } else
            {
                return -1;
            }

        case 1: // '\001'
            if((active1 & 393216L) != 0L)
            {
                tokenKind = 19;
                position = 1;
                return 1;
            } else
            {
                return -1;
            }

        case 2: // '\002'
            if((active1 & 393216L) != 0L)
            {
                tokenKind = 19;
                position = 2;
                return 1;
            } else
            {
                return -1;
            }

        case 3: // '\003'
            if((active1 & 393216L) != 0L)
            {
                tokenKind = 19;
                position = 3;
                return 1;
            } else
            {
                return -1;
            }

        case 4: // '\004'
            // Depth 4 with the kind-17 bit: "scrip" is kept as a kind 19 name ending at index 4.
            if((active1 & 131072L) != 0L)
            {
                tokenKind = 19;
                position = 4;
                return 1;
            }
            if((active1 & 262144L) != 0L)
                return 1;
            else
                return -1;
        }
        return -1;
    }

    /**
     * Continues the StartTag NFA from the stop state at the index of curChar.
     */
    private final int nextDfaAttributeValue(int state, long active1)
    {
        return moveNfaStartTag(stopDfaAttributeValue(state, active1), state + 1);
    }

    /**
     * Tag names beginning with 's' or 'S' go through the chain that recognises "script" (kind 17)
     * and "style" (kind 18) in any letter case; every other first character goes to NFA state 0,
     * which accepts only a letter or '_'.
     */
    private int startTagState()
    {
        switch(curChar)
        {
        case 83: // 'S'
        case 115: // 's'
            return afterStartTagS(393216L);
        }
        return moveNfaStartTag(0, 0);
    }

    /**
     * Both kinds are candidates after 's'; the next letter picks one: 'c' keeps only kind 17, 't'
     * only kind 18.
     */
    private int afterStartTagS(long candidates)
    {
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // At end of input after 's' the stop call records kind 19 at index 0, so "s" is a
            // one-letter name.
            stopDfaAttributeValue(0, candidates);
            return 1;
        }
        switch(curChar)
        {
        case 67: // 'C'
        case 99: // 'c'
            return afterStartTagSc(candidates, 0x20000L);

        case 84: // 'T'
        case 116: // 't'
            return afterStartTagSc(candidates, 0x40000L);
        }
        // Any other character hands "s" to the NFA as kind 19, which then goes on over name
        // characters; e.g. "span" becomes one kind 19 name.
        return nextDfaAttributeValue(0, candidates);
    }

    /**
     * Serves both names: required names the candidate the chosen letter belongs to, and the next
     * letter picks the branch, 'r' for "scr" or 'y' for "sty".
     */
    private int afterStartTagSc(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaAttributeValue(0, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaAttributeValue(1, active);
            return 2;
        }
        switch(curChar)
        {
        case 82: // 'R'
        case 114: // 'r'
            return afterStartTagScr(active, 0x20000L);

        case 89: // 'Y'
        case 121: // 'y'
            return afterStartTagScr(active, 0x40000L);
        }
        return nextDfaAttributeValue(1, active);
    }

    private int afterStartTagScr(long candidates, long required)
    {
        long active = required & candidates;
        // Zero when the letters mix the two names, e.g. "scy": then "sc" is kept as kind 19 at
        // index 1 and the NFA reads 'y' on as part of the same name.
        if(active == 0L)
            return nextDfaAttributeValue(1, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaAttributeValue(2, active);
            return 3;
        }
        switch(curChar)
        {
        case 73: // 'I'
        case 105: // 'i'
            return afterStartTagScri(active, 0x20000L);

        case 76: // 'L'
        case 108: // 'l'
            return afterStartTagScri(active, 0x40000L);
        }
        return nextDfaAttributeValue(2, active);
    }

    /**
     * 'e' completes "style" and 'p' continues toward "script"; each is taken only for the name
     * still alive in active.
     */
    private int afterStartTagScri(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaAttributeValue(2, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // End of input after "scri" or "styl" keeps the prefix as a kind 19 name ending at
            // index 3 and returns 4.
            stopDfaAttributeValue(3, active);
            return 4;
        }
        switch(curChar)
        {
        case 69: // 'E'
        case 101: // 'e'
            // switchToTagNfa records "style" as kind 18 ending at index 4 but keeps scanning, so a
            // longer name such as "styles" replaces it with kind 19.
            if((active & 0x40000L) != 0L)
                return switchToTagNfa(4, 18, 1);
            break;

        case 80: // 'P'
        case 112: // 'p'
            return afterStartTagT(active, 0x20000L);
        }
        return nextDfaAttributeValue(3, active);
    }

    /**
     * Last letter of "script"; this step is only entered with 0x20000L required, so only the
     * kind-17 bit can be alive.
     */
    private int afterStartTagT(long candidates, long required)
    {
        long active = required & candidates;
        if(active == 0L)
            return nextDfaAttributeValue(3, candidates);
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            stopDfaAttributeValue(4, active);
            return 5;
        }
        switch(curChar)
        {
        case 84: // 'T'
        case 116: // 't'
            // 't' completes "script" as kind 17 ending at index 5, again with the NFA free to
            // extend the name.
            if((active & 0x20000L) != 0L)
                return switchToTagNfa(5, 17, 1);
            break;
        }
        return nextDfaAttributeValue(4, active);
    }

    /**
     * Records a finished keyword, then reads one more character into NFA state 1: if it continues
     * a name, the later kind 19 match replaces the keyword. At end of input the keyword stands
     * with pos + 1 characters consumed. Example "scripts": kind 17 at index 5, then 's' gives kind
     * 19 at index 6, so the whole word is one kind 19 token.
     */
    private int switchToTagNfa(int pos, int matched, int state)
    {
        tokenKind = matched;
        position = pos;
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            return pos + 1;
        }
        return moveNfaStartTag(state, pos + 1);
    }

    /**
     * StartTag NFA with halves of 2 slots. State 0 accepts only a letter or '_' as the first name
     * character; state 1 then accepts letters, '_', digits, '-', '.' and ':' as kind 19. No
     * character from 128 up is accepted by either state, so such a character ends the name.
     */
    private int moveNfaStartTag(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 2;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                        // 0x7ff600000000000L has bits 45, 46 and 48 to 58: '-', '.', the digits
                        // and ':'.
                        if((0x7ff600000000000L & active) != 0L)
                        {
                            kind = 19;
                            stateStack[stackTop++] = 1;
                        }
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                        // 0x7fffffe87fffffeL selects 'A' to 'Z', '_' and 'a' to 'z' within 64 to
                        // 127.
                        if((0x7fffffe87fffffeL & active) != 0L)
                        {
                            if(kind > 19)
                                kind = 19;
                            pushNfaState(1);
                        }
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 2 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * Used by the chain in startAttributeState; with no stop cases it always returns -1.
     */
    private final int stopDfaProcessTag(int state, long active1)
    {
        switch(state)
        {
        }
        return -1;
    }

    private final int nextDfaProcessTag(int state, long active1)
    {
        return moveNfaProcessTag(stopDfaProcessTag(state, active1), state + 1);
    }

    /**
     * Single-character tokens inside a tag: '=' is kind 25 and '>' kind 23, decided without
     * reading further. '/' and '<' read one more character to catch "/>" (kind 24) or "</" (kind
     * 26); everything else starts NFA state 1.
     */
    private int startAttributeState()
    {
        switch(curChar)
        {
        case 47: // '/'
            return afterProcessTagSlash(0x1000000L);

        case 60: // '<'
            // '<' is recorded as kind 27 before looking ahead, so it stands alone unless '/'
            // follows; adjustTagToken later turns it into ">" followed by "<".
            tokenKind = 27;
            return afterProcessTagSlash(0x4000000L);

        case 61: // '='
            return recordMatch(0, 25);

        case 62: // '>'
            return recordMatch(0, 23);
        }
        return moveNfaProcessTag(1, 0);
    }

    /**
     * Serves both '/' and '<': candidates carries the bit of the two-character literal that may
     * follow, 0x1000000L for kind 24 ("/>") or 0x4000000L for kind 26 ("</").
     */
    private int afterProcessTagSlash(long candidates)
    {
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            // At end of input a lone '/' has no kind, so getNextToken's fallback makes it kind 28;
            // a lone '<' keeps kind 27.
            stopDfaProcessTag(0, candidates);
            return 1;
        }
        switch(curChar)
        {
        case 62: // '>'
            if((candidates & 0x1000000L) != 0L)
                return recordMatch(1, 24);
            break;

        case 47: // '/'
            if((candidates & 0x4000000L) != 0L)
                return recordMatch(1, 26);
            break;
        }
        // Example "/x": the NFA with no state consumes 'x' and returns 2; tokenKind is still unset
        // at index 0, so getNextToken makes the '/' kind 28 and backs up one character.
        return nextDfaProcessTag(0, candidates);
    }

    /**
     * NFA for names and blanks inside a tag, halves of 3 slots. State 1 starts either a run of
     * blanks (kind 21, continued in state 0) or a name (kind 22, continued in state 2) that begins
     * with a letter or '_' and goes on with letters, '_', digits, '-', '.' and ':'.
     */
    private int moveNfaProcessTag(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 3;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                        // 0x100002600L has bits 9, 10, 13 and 32: tab, '\n', '\r' and space.
                        if((0x100002600L & active) != 0L)
                        {
                            kind = 21;
                            pushNfaState(0);
                        }
                        break;

                    case 2: // '\002'
                        if((0x7ff600000000000L & active) != 0L)
                        {
                            kind = 22;
                            stateStack[stackTop++] = 2;
                        }
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 2: // '\002'
                        if((0x7fffffe87fffffeL & active) != 0L)
                        {
                            if(kind > 22)
                                kind = 22;
                            pushNfaState(2);
                        }
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                // No state here takes characters from 128 up, so such a character ends any name or
                // blank run.
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 3 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * The AttributeValue state has no literal chain; every value starts in NFA state 0.
     */
    private int startAttributeValueState()
    {
        return moveNfaAttributeValue(0, 0);
    }

    /**
     * NFA for an attribute value, halves of 9 slots. State 0 chooses between an unquoted value
     * (kind 30, continued in state 8), a single blank (kind 29) or a value quoted by '"' (states 6
     * and 7) or '\'' (states 2 and 3). A quoted value may hold anything but its own quote, line
     * breaks included, and its closing quote gives kind 30.
     */
    private int moveNfaAttributeValue(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 9;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        // 0xbfffff7affffd9ffL leaves out '>', '\'', '"', space, tab, '\n' and
                        // '\r', so an unquoted value stops before any of them.
                        if((0xbfffff7affffd9ffL & active) != 0L)
                        {
                            if(kind > 30)
                                kind = 30;
                            pushNfaState(8);
                        } else
                        if((0x100002600L & active) != 0L)
                        {
                            if(kind > 29)
                                kind = 29;
                        } else
                        if(curChar == '"')
                            pushStatePair(6, 7);
                        else
                        if(curChar == '\'')
                            pushStatePair(2, 3);
                        break;

                    case 1: // '\001'
                        if(curChar == '\'')
                            pushStatePair(2, 3);
                        break;

                    case 2: // '\002'
                        // Inside single quotes every character except '\'' (bit 39) keeps the
                        // value open.
                        if((~0x8000000000L & active) != 0L)
                            pushStatePair(2, 3);
                        break;

                    // The closing '\'' completes the value as kind 30 ending here and moves to
                    // state 4.
                    case 3: // '\003'
                        if(curChar != '\'')
                            break;
                        if(kind > 30)
                            kind = 30;
                        pushNfaState(4);
                        break;

                    // After a closing quote, state 4 extends the match over further '"' or '\''
                    // characters (0x8400000000L), still as kind 30.
                    case 4: // '\004'
                        if((0x8400000000L & active) == 0L)
                            break;
                        if(kind > 30)
                            kind = 30;
                        pushNfaState(4);
                        break;

                    case 5: // '\005'
                        if(curChar == '"')
                            pushStatePair(6, 7);
                        break;

                    case 6: // '\006'
                        // Inside double quotes every character except '"' (bit 34) keeps the value
                        // open. Example "\"a b\"": kind 30 at index 4, with the blank inside the
                        // value.
                        if((~0x400000000L & active) != 0L)
                            pushStatePair(6, 7);
                        break;

                    case 7: // '\007'
                        if(curChar != '"')
                            break;
                        if(kind > 30)
                            kind = 30;
                        pushNfaState(4);
                        break;

                    case 8: // '\b'
                        if((0xbfffff7affffd9ffL & active) == 0L)
                            break;
                        if(kind > 30)
                            kind = 30;
                        pushNfaState(8);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                    case 8: // '\b'
                        if(kind > 30)
                            kind = 30;
                        pushNfaState(8);
                        break;

                    // pushSequence(12, 13) takes states 2 and 3 from stateSequence and (14, 15)
                    // takes 6 and 7, so letters keep a quoted value open; these pushes bypass the
                    // visit marks.
                    case 2: // '\002'
                        pushSequence(12, 13);
                        break;

                    case 6: // '\006'
                        pushSequence(14, 15);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                    case 8: // '\b'
                        if(!isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            break;
                        if(kind > 30)
                            kind = 30;
                        pushNfaState(8);
                        break;

                    case 2: // '\002'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(12, 13);
                        break;

                    case 6: // '\006'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(14, 15);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 9 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * In the Comment state a '-' is first taken as kind 39 and then tried, through NFA state 12,
     * as the start of a comment end such as "-->" or "->"; other characters start NFA state 1.
     */
    private int startCommentState()
    {
        switch(curChar)
        {
        case 45: // '-'
            return switchToCommentNfa(0, 39, 12);
        }
        return moveNfaComment(1, 0);
    }

    /**
     * The single '-' is the fallback match at index pos, and the NFA started in state with the
     * next character may replace it with a longer one; at end of input only the '-' is returned.
     */
    private int switchToCommentNfa(int pos, int matched, int state)
    {
        tokenKind = matched;
        position = pos;
        try
        {
            curChar = input.readChar();
        }
        catch(IOException e)
        {
            return pos + 1;
        }
        return moveNfaComment(state, pos + 1);
    }

    /**
     * Comment NFA with halves of 16 slots, the largest, so its two halves fill stateStack. Content
     * is text runs of kind 41 that stop at '-', quotes, '\n' and '\r', whole quoted strings (also
     * kind 41) and line breaks (kind 40). From state 12, '>' gives kind 38 and '-' arms states 13
     * and 14, where spaces may come before the final '>'.
     */
    private int moveNfaComment(int startState, int curPos)
    {
        int startsAt = 0;
        stackTop = 16;
        int nextStatesAdded = 1;
        stateStack[0] = startState;
        int kind = 0x7fffffff;
        do
        {
            if(++markGeneration == 0x7fffffff)
                resetMarkGeneration();
            if(curChar < '@')
            {
                long active = 1L << curChar;
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 0: // '\0'
                        if(curChar == '\n' && kind > 40)
                            kind = 40;
                        break;

                    case 1: // '\001'
                        // ~0x208400002400L is every character below 64 except '-', '\'', '"', '\n'
                        // and '\r', so '<' and '>' count as text here.
                        if((~0x208400002400L & active) != 0L)
                        {
                            if(kind > 41)
                                kind = 41;
                            pushNfaState(3);
                        } else
                        if((0x8400000000L & active) != 0L)
                        {
                            if(kind > 41)
                                kind = 41;
                        } else
                        if((0x2400L & active) != 0L)
                        {
                            if(kind > 40)
                                kind = 40;
                        } else
                        if(curChar == '-')
                            pushSequence(16, 17);
                        if(curChar == '\'')
                            pushStatePair(8, 9);
                        else
                        if(curChar == '"')
                            pushStatePair(5, 6);
                        else
                        if(curChar == '\r')
                            stateStack[stackTop++] = 0;
                        break;

                    case 2: // '\002'
                        if((0x2400L & active) != 0L && kind > 40)
                            kind = 40;
                        break;

                    case 3: // '\003'
                        if((~0x208400002400L & active) == 0L)
                            break;
                        if(kind > 41)
                            kind = 41;
                        pushNfaState(3);
                        break;

                    case 4: // '\004'
                        if(curChar == '"')
                            pushStatePair(5, 6);
                        break;

                    case 5: // '\005'
                        if((~0x400002400L & active) != 0L)
                            pushStatePair(5, 6);
                        break;

                    case 6: // '\006'
                        if(curChar == '"' && kind > 41)
                            kind = 41;
                        break;

                    case 7: // '\007'
                        if(curChar == '\'')
                            pushStatePair(8, 9);
                        break;

                    case 8: // '\b'
                        if((~0x8000002400L & active) != 0L)
                            pushStatePair(8, 9);
                        break;

                    case 9: // '\t'
                        if(curChar == '\'' && kind > 41)
                            kind = 41;
                        break;

                    case 10: // '\n'
                        if((0x8400000000L & active) != 0L && kind > 41)
                            kind = 41;
                        break;

                    case 11: // '\013'
                        if(curChar == '-')
                            pushSequence(16, 17);
                        break;

                    // State 12 is reached from the leading '-' of startCommentState or, through
                    // stateSequence entries 16 and 17 (states 12 and 15), from a '-' met in state
                    // 1. Example "-->": kind 39 at index 0, the second '-' arms 13 and 14, and '>'
                    // in state 14 gives kind 38 at index 2.
                    case 12: // '\f'
                        if(curChar == '>')
                        {
                            if(kind > 38)
                                kind = 38;
                        } else
                        if(curChar == '-')
                            pushStatePair(13, 14);
                        break;

                    // Spaces after "--" keep both 13 and 14 alive, so "--  >" also ends the
                    // comment.
                    case 13: // '\r'
                        if(curChar == ' ')
                            pushStatePair(13, 14);
                        break;

                    case 14: // '\016'
                        if(curChar == '>' && kind > 38)
                            kind = 38;
                        break;

                    case 15: // '\017'
                        if(curChar == '>' && kind > 38)
                            kind = 38;
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            if(curChar < '\200')
            {
                long active = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                        if(kind > 41)
                            kind = 41;
                        pushNfaState(3);
                        break;

                    case 5: // '\005'
                        pushSequence(8, 9);
                        break;

                    case 8: // '\b'
                        pushSequence(10, 11);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            } else
            {
                int hiByte = curChar >> 8;
                int hiWord = hiByte >> 6;
                long hiMask = 1L << (hiByte & 0x3f);
                int loWord = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 0x3f);
                do
                    switch(stateStack[--nextStatesAdded])
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                        if(!isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            break;
                        if(kind > 41)
                            kind = 41;
                        pushNfaState(3);
                        break;

                    case 5: // '\005'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(8, 9);
                        break;

                    case 8: // '\b'
                        if(isInUnicodeClass(hiByte, hiWord, loWord, hiMask, loMask))
                            pushSequence(10, 11);
                        break;
                    }
                while(nextStatesAdded != startsAt);
            }
            if(kind != 0x7fffffff)
            {
                tokenKind = kind;
                position = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            nextStatesAdded = stackTop;
            stackTop = startsAt;
            startsAt = 16 - startsAt;
            if(nextStatesAdded == startsAt)
                return curPos;
            try
            {
                curChar = input.readChar();
            }
            catch(IOException e)
            {
                return curPos;
            }
        } while(true);
    }

    /**
     * Character class test for characters from 128 up. For high byte 0 (128 to 255), loWord is 2
     * or 3, both all-ones words in letterBitsB; for any other high byte, letterBitsA has every bit
     * set except bit 0 of word 0, which is high byte 0 and handled first. So the result is true
     * for every such character: e.g. 0x20AC has hiByte 32, hiWord 0 and hiMask bit 32, which is
     * set in -2L.
     */
    private static final boolean isInUnicodeClass(int hiByte, int hiWord, int loWord, long hiMask, long loMask)
    {
        switch(hiByte)
        {
        case 0: // '\0'
            return (letterBitsB[loWord] & loMask) != 0L;
        }
        if((letterBitsA[hiWord] & hiMask) != 0L)
            return true;
        return false;
    }

    /**
     * Called when the generation counter reaches Integer.MAX_VALUE: it restarts at
     * Integer.MIN_VALUE + 1 and every mark becomes Integer.MIN_VALUE, so no old mark can equal any
     * generation used before the next reset.
     */
    private void resetMarkGeneration()
    {
        markGeneration = 0x80000001;
        int index = 16;
        do
        {
            // The post-decrement makes the loop fill indexes 15 down to 0 and stop before writing
            // index -1.
            if(index-- <= 0)
                break;
            visitedMarks[index] = 0x80000000;
        } while(true);
    }

    /**
     * Accepts only 0 to 7, the indexes of lexicalStateNames; any other value throws ParseException
     * with code 2 and leaves lexicalState unchanged.
     */
    public void setLexicalState(int newState)
    {
        if(newState >= 8 || newState < 0)
            throw new ParseException(new StringBuffer().append("Error: Ignoring invalid lexical state : ").append(newState).append(". State unchanged.").toString(), 2);
        else
            lexicalState = newState;
    }

    /**
     * Builds a token of the kind in tokenKind: a kind with a fixed spelling in literalImages uses
     * that string, any other takes its text from input.getImage(), and the line and column bounds
     * come from the stream's current token.
     */
    protected Token newToken()
    {
        String curTokenImage = literalImages[tokenKind];
        curTokenImage = curTokenImage != null ? curTokenImage : input.getImage();
        int beginLine = input.getBeginLine();
        int beginColumn = input.getBeginColumn();
        int endLine = input.getEndLine();
        int endColumn = input.getEndColumn();
        Token t = Token.create(tokenKind);
        t.kind = tokenKind;
        t.image = curTokenImage;
        t.beginLine = beginLine;
        t.beginColumn = beginColumn;
        t.endLine = endLine;
        t.endColumn = endColumn;
        return t;
    }

    /**
     * Returns the next real token with any special tokens met before it chained on its
     * specialToken field. Each pass of the loop scans one match in the current lexical state;
     * special matches are collected and the loop goes on, matches in neither mask are dropped, and
     * only a real token or end of input ends the loop. A first character that no rule of the
     * current state accepts throws ParseException.
     */
    public Token getNextToken()
    {
        Token specialToken = null;
        int curPos = 0;
        while(true)
        {
            try
            {
                // Marks the start of a new match in the stream; end of input here yields a kind 0
                // token with the pending special tokens still attached.
                curChar = input.beginToken();
            }
            catch(IOException e)
            {
                tokenKind = 0;
                Token t = newToken();
                t.specialToken = specialToken;
                return t;
            }
            // currentImage is emptied for each match; adjustTagToken appends to it, with
            // beginOffset as its base.
            currentImage = imageBuffer;
            currentImage.setLength(0);
            beginOffset = 0;
            // Each case clears the match (tokenKind Integer.MAX_VALUE, position 0) and calls that
            // state's start method, whose return value is the count of characters read.
            switch(lexicalState)
            {
            case 0: // '\0'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startCommentState();
                break;

            case 1: // '\001'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startScriptState();
                break;

            case 2: // '\002'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startStyleState();
                break;

            case 3: // '\003'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startDeclarationState();
                break;

            case 4: // '\004'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startAttributeValueState();
                // If nothing with a lower kind matched, the first character becomes kind 31, so an
                // unaccepted character still yields a one-character token; the same rule gives
                // kind 28 in state 5 and kind 20 in state 6 below.
                if(position == 0 && tokenKind > 31)
                    tokenKind = 31;
                break;

            case 5: // '\005'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startAttributeState();
                if(position == 0 && tokenKind > 28)
                    tokenKind = 28;
                break;

            case 6: // '\006'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startTagState();
                // Kind 20 also sends the scanner back to DEFAULT through nextLexicalState.
                if(position == 0 && tokenKind > 20)
                    tokenKind = 20;
                break;

            case 7: // '\007'
                tokenKind = 0x7fffffff;
                position = 0;
                curPos = startDefaultState();
                break;
            }
            // Still unset only if no rule accepted even the first character; the loop is left for
            // the error report below.
            if(tokenKind == 0x7fffffff)
                break;
            // The start methods read past the match while trying longer ones; curPos - position -
            // 1 characters go back to the stream. Example: "<a" reads 2 characters, matches kind
            // 11 at index 0, and backs up 1.
            if(position + 1 < curPos)
                input.backup(curPos - position - 1);
            // Bit tokenKind & 63 of word tokenKind >> 6 says whether the kind is a real token;
            // every kind assigned here is at most 42, so only word 0 is read.
            if((tokenMask[tokenKind >> 6] & 1L << (tokenKind & 0x3f)) != 0L)
            {
                Token matchedToken = newToken();
                matchedToken.specialToken = specialToken;
                // adjustTagToken runs after the special tokens are attached, so they stay in front
                // of both parts of a split token.
                adjustTagToken(matchedToken);
                // The switch uses the field tokenKind, which adjustTagToken leaves alone, so a
                // split token still follows the transition of the kind that was matched.
                if(nextLexicalState[tokenKind] != -1)
                    lexicalState = nextLexicalState[tokenKind];
                return matchedToken;
            }
            if((specialTokenMask[tokenKind >> 6] & 1L << (tokenKind & 0x3f)) != 0L)
            {
                Token specialTokenTmp = newToken();
                // Special tokens form a list: each new one points back to the previous through
                // specialToken and the previous points forward through next, while specialToken
                // keeps the newest for the real token to reference.
                if(specialToken == null)
                    specialToken = specialTokenTmp;
                else
                {
                    specialTokenTmp.specialToken = specialToken;
                    specialToken.next = specialTokenTmp;
                    specialToken = specialTokenTmp;
                }
            }
            // Kinds in neither mask are skipped but can still change the lexical state.
            if(nextLexicalState[tokenKind] != -1)
                lexicalState = nextLexicalState[tokenKind];
        }
        // Error report: the position is the end of the last character read; the try block peeks
        // one character to learn whether the error is at end of input, in which case the column,
        // or the line after a line break, is moved past it.
        int curLine = input.getEndLine();
        int curColumn = input.getEndColumn();
        String errorAfter = null;
        boolean eofSeen = false;
        try
        {
            input.readChar();
            input.backup(1);
        }
        catch(IOException e1)
        {
            eofSeen = true;
            // errorAfter is the text read for this match, empty when at most one character was
            // read.
            errorAfter = curPos <= 1 ? "" : input.getImage();
            if(curChar == '\n' || curChar == '\r')
            {
                curLine++;
                curColumn = 0;
            } else
            {
                curColumn++;
            }
        }
        if(!eofSeen)
        {
            input.backup(1);
            errorAfter = curPos <= 1 ? "" : input.getImage();
        }
        // The exception carries whether end of input was seen, the lexical state, the position,
        // the text read and the character that failed.
        throw new ParseException(eofSeen, lexicalState, curLine, curColumn, errorAfter, curChar, 0);
    }

    // Splits a matched token in two, linking a new tag-opening token right after it.
    void adjustTagToken(Token token)
    {
        switch(tokenKind)
        {
        // A '<' met inside a tag (kind 27) becomes ">" as kind 23 followed by "<" as kind 11, so
        // the open tag is closed before the next one opens; both parts keep the full position
        // range of the match.
        case 27: // '\033'
        {
            // Appends the literal text to currentImage and records its length, 1 for "<".
            currentImage.append(literalImages[27]);
            matchLength = literalImages[27].length();
            Token t = new Token();
            t.image = "<";
            token.image = ">";
            t.kind = 11;
            token.kind = 23;
            // t is linked in after token and takes over whatever token.next already pointed to, so
            // a chain built earlier is not cut.
            t.next = token.next;
            token.next = t;
            t.beginLine = token.beginLine;
            t.beginColumn = token.beginColumn;
            t.endLine = token.endLine;
            t.endColumn = token.endColumn;
            break;
        }

        // "</" met inside a tag (kind 26) becomes ">" as kind 23 followed by "</" as kind 14, with
        // the same position data on both.
        case 26: // '\032'
        {
            currentImage.append(literalImages[26]);
            matchLength = literalImages[26].length();
            Token t = new Token();
            t.image = "</";
            token.image = ">";
            t.next = token.next;
            token.next = t;
            t.kind = 14;
            token.kind = 23;
            t.beginLine = token.beginLine;
            t.beginColumn = token.beginColumn;
            t.endLine = token.endLine;
            t.endColumn = token.endColumn;
            break;
        }

        // A run of '<' ending in '/' (kind 13) keeps all but the last '<' as kind 16 text and adds
        // "</" as kind 14; matchLength is position + 1, the matched length. Example "<<</":
        // matchLength 4, the loop builds "<<", and "</" begins two columns after the start of the
        // match.
        case 13: // '\r'
        {
            currentImage.append(input.getSuffix(beginOffset + (matchLength = position + 1)));
            Token t = new Token();
            String s = "";
            for(int i = 0; i < matchLength - 2; i++)
                s = new StringBuffer().append(s).append("<").toString();

            t.image = "</";
            token.image = s;
            t.next = token.next;
            token.next = t;
            t.kind = 14;
            token.kind = 16;
            t.beginLine = token.beginLine;
            t.beginColumn = token.beginColumn + s.length();
            t.endLine = token.endLine;
            t.endColumn = token.endColumn;
            break;
        }

        // A run of '<' (kind 10) keeps all but the last '<' as kind 16 text and adds "<" as kind
        // 11. Example "<<<": matchLength 3, the loop builds "<<", and the final "<" begins two
        // columns further on.
        case 10: // '\n'
        {
            currentImage.append(input.getSuffix(beginOffset + (matchLength = position + 1)));
            Token t = new Token();
            String s = "";
            for(int i = 0; i < matchLength - 1; i++)
                s = new StringBuffer().append(s).append("<").toString();

            t.image = "<";
            token.image = s;
            t.next = token.next;
            token.next = t;
            t.kind = 11;
            token.kind = 16;
            t.beginLine = token.beginLine;
            t.beginColumn = token.beginColumn + s.length();
            t.endLine = token.endLine;
            t.endColumn = token.endColumn;
            break;
        }
        }
    }

    /**
     * Adds a state to the list for the next character unless its mark already equals
     * markGeneration, so through this method each state is added at most once per character.
     */
    private void pushNfaState(int state)
    {
        if(visitedMarks[state] != markGeneration)
        {
            stateStack[stackTop++] = state;
            visitedMarks[state] = markGeneration;
        }
    }

    /**
     * Pushes stateSequence[startStateIdx] through stateSequence[endStateIdx], both ends included,
     * without visit marks. Example: (8, 9) pushes states 5 and 6.
     */
    private void pushSequence(int startStateIdx, int endStateIdx)
    {
        do
            stateStack[stackTop++] = stateSequence[startStateIdx];
        while(startStateIdx++ != endStateIdx);
    }

    /**
     * The two arguments are state numbers, not stateSequence indexes; both pass through the visit
     * marks.
     */
    private void pushStatePair(int firstStateIdx, int secondStateIdx)
    {
        pushNfaState(firstStateIdx);
        pushNfaState(secondStateIdx);
    }

    /**
     * Like pushSequence but through pushNfaState; (0, 4) adds states 8, 10, 11, 12 and 13, and (5,
     * 7) adds states 0, 2 and 3.
     */
    private void pushSequenceMarked(int startStateIdx, int endStateIdx)
    {
        do
        {
            pushNfaState(stateSequence[startStateIdx]);
        } while(startStateIdx++ != endStateIdx);
    }

    /**
     * Bit sets for isInUnicodeClass: letterBitsA is indexed by high byte (word hiByte >> 6, bit
     * hiByte & 63); -2L has every bit but bit 0 and -1L every bit.
     */
    static final long letterBitsA[] = {
        -2L, -1L, -1L, -1L
    };
    /**
     * Indexed by the low byte when the high byte is 0; words 2 and 3 cover 128 to 255 and are all
     * ones, while characters below 128 take the other branches and never reach this table.
     */
    static final long letterBitsB[] = {
        0L, 0L, -1L, -1L
    };
    /**
     * State lists used by pushSequence and pushSequenceMarked, addressed by index ranges; state
     * numbers are local to each NFA, so each range belongs to the method that uses it.
     */
    static final int stateSequence[] = {
        8, 10, 11, 12, 13, 0, 2, 3, 5, 6, 
        8, 9, 2, 3, 6, 7, 12, 15
    };
    /**
     * Fixed spelling per kind, indexed by kind; null means the token text comes from the stream,
     * and kind 0 is the end-of-input token.
     */
    public static final String literalImages[] = {
        "", null, null, null, null, null, null, null, null, null, 
        null, null, "<!--", null, null, "<!", null, null, null, null, 
        null, null, null, ">", "/>", "=", "</", "<", null, null, 
        null, null, null, ">", null, null, "<", null, null, "-", 
        null, null, null
    };
    /**
     * Names of the lexical states, indexed by the value of lexicalState.
     */
    public static final String lexicalStateNames[] = {
        "Comment", "Script", "Style", "Declaration", "AttributeValue", "ProcessTag", "StartTag", "DEFAULT"
    };
    /**
     * Lexical state to switch to after each kind, indexed by kind; -1 keeps the current state.
     */
    public static final int nextLexicalState[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        6, 6, 0, 6, 6, 3, -1, 5, 5, 5, 
        7, -1, -1, 7, 7, 4, 6, 6, -1, -1, 
        5, -1, -1, 7, 7, -1, -1, -1, 7, -1, 
        -1, -1, 7
    };
    /**
     * Bit k set means kind k is returned as a real token, read as word k >> 6, bit k & 63.
     */
    static final long tokenMask[] = {
        8795554053633L
    };
    static final long classMask[] = {
        538968064L
    };
    /**
     * Bit k set means kind k is kept as a special token and attached to the next real token.
     */
    static final long specialTokenMask[] = {
        538968064L
    };
    /**
     * Stream every character is read from; beginToken, readChar and backup on it bracket each
     * match.
     */
    protected CharStream input;
    /**
     * Per-state mark used by pushNfaState, one slot for each NFA state number 0 to 15.
     */
    private final int visitedMarks[] = new int[16];
    /**
     * Two halves swapped per character; each NFA sets the half size through its initial stackTop
     * (14, 11, 1, 2, 3, 9 or 16).
     */
    private final int stateStack[] = new int[32];
    /**
     * Text buffer reused for every match; currentImage points at it and adjustTagToken appends to
     * it.
     */
    private final StringBuffer imageBuffer = new StringBuffer();
    private StringBuffer currentImage = imageBuffer;
    /**
     * Base offset passed to input.getSuffix in adjustTagToken, reset to 0 for each match.
     */
    private int beginOffset;
    /**
     * Length of the text adjustTagToken appended for the current split.
     */
    private int matchLength;
    protected char curChar;
    /**
     * Index into lexicalStateNames of the state used for the next match; scanning starts in
     * DEFAULT.
     */
    int lexicalState = 7;
    int defaultLexicalState = 7;
    /**
     * Next free slot in the half of stateStack being written.
     */
    int stackTop;
    /**
     * Current generation for the visit marks, advanced once per character.
     */
    int markGeneration;
    /**
     * Zero-based index of the last character of the best match so far.
     */
    int position;
    /**
     * Kind of the best match so far; Integer.MAX_VALUE means none yet.
     */
    int tokenKind;
}
