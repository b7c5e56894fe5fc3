package org.wellarel.html.parser.tokens;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The tokens of a document in input order.
 */
public class TokenList extends ArrayList {

    public TokenList() {
        super();
    }

    public TokenList(int capacity) {
        super(capacity);
    }

    public Token removeAt(int index) {
        return (Token) remove(index);
    }

    /** inserts the tokens of list at index, in their order */
    public void insertAll(int index, TokenList list) {
        addAll(index, list);
    }

    /**
     * The text of the tokens: character data as it is, each line end as a newline, tags as they
     * would be written.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = iterator(); i.hasNext();) {
            Object t = i.next();
            if (t instanceof EndOfInputToken) {
                sb.append('\n');
            } else if (t != null) {
                sb.append(t.toString());
            }
        }
        return sb.toString();
    }
}
