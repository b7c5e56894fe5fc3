/*
 * A start tag that holds its looked-up element definition, an optional attribute list and a
 * self-closing flag. The attribute list stays null until there is at least one attribute, so every
 * reader checks for null first. toString renders the tag back as markup.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.ElementDefinition;
import com.melvatro.html.parser.HtmlTagType;

public class StartTagToken implements Token {
    public ElementDefinition definition;
    public AttributeList attributes;
    public boolean selfClosing = false;

    public StartTagToken(String s, AttributeList attributeList, ElementDefinition elementDefinition) {
        // The definition passed in goes to the lookup as its second argument, along with the
        // lowercased name.
        definition = HtmlTagType.lookup(s.toLowerCase(), elementDefinition);
        // Only a non-empty list is copied, into a new list owned by this token. Otherwise the
        // field stays null.
        if (null != attributeList && !attributeList.isEmpty()) {
            attributes = new AttributeList();
            attributes.addAll(attributeList);
        }
    }

    /**
     * Creates the list on the first add.
     */
    public void addAttribute(Attribute attribute) {
        if (null == attributes)
            attributes = new AttributeList();
        attributes.add(attribute);
    }

    public void setSelfClosing(boolean flag) {
        selfClosing = flag;
    }

    /**
     * Returns the value of the first case-insensitive name match whose isBare() is false. It
     * returns null when nothing matches, and also when only bare matches exist.
     */
    public String getAttributeValue(String s) {
        if (null != attributes && !attributes.isEmpty()) {
            for (Attribute a : (Iterable<Attribute>) attributes) {
                if (a.name.equalsIgnoreCase(s) && !a.isBare()) {
                    return a.value;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getAttributeValue, this also counts attributes whose isBare() is true.
     */
    public boolean hasAttribute(String s) {
        if (null != attributes && !attributes.isEmpty()) {
            for (Attribute a : (Iterable<Attribute>) attributes) {
                if (a.name.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: name "br", no attributes and self-closing give "<br/>". Each attribute adds a
     * leading space before its own text.
     */
    public String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<");
        stringbuilder.append(definition.toString());
        if (null != attributes) {
            for (Attribute a : (Iterable<Attribute>) attributes) {
                Attribute attr = a;
                stringbuilder.append(' ').append(attr.toString());
            }
        }
        // The slash follows the last attribute with no space before it.
        if (selfClosing)
            stringbuilder.append("/");
        stringbuilder.append(">");
        return stringbuilder.toString();
    }

}
