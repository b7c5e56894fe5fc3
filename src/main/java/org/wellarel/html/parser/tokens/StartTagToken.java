package org.wellarel.html.parser.tokens;

import java.util.Iterator;

import org.wellarel.css.util.Attribute;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.doc.ElementKind;

public class StartTagToken implements Token {
    public ElementKind tagType;
    /** never null: a tag without attributes has an empty list */
    public AttributeMap attributes;
    public boolean selfClosing = false;

    /**
     * The name is lowercased before lookup, so case does not matter; an unknown name gets an
     * inline kind of its own (ElementKind.of).
     */
    public StartTagToken(String name, AttributeMap attributes) {
        this(ElementKind.of(name.toLowerCase()), attributes);
    }

    /**
     * The attributes are used as they are, not copied, so a tag rebuilt from another keeps that
     * tag's attributes.
     */
    public StartTagToken(ElementKind tagType, AttributeMap attributes) {
        this.tagType = tagType;
        this.attributes = attributes == null ? new AttributeMap() : attributes;
    }

    public void setSelfClosing(boolean flag) {
        selfClosing = flag;
    }

    /**
     * The value of the attribute (repeated ones joined, see AttributeList.getValue); null when it
     * is missing or bare.
     */
    public String getAttribute(String name) {
        return attributes.getValue(name);
    }

    /** replaces the attribute's value, or adds the attribute */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean hasAttribute(String name) {
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            if (((Attribute) i.next()).name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(tagType.toString());
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            sb.append(' ').append(i.next().toString());
        }
        // The slash goes directly before ">", with no space.
        if (selfClosing)
            sb.append('/');
        sb.append('>');
        return sb.toString();
    }
}
