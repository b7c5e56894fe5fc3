/*
 * Holds one element's style attributes and a link to its parent style, and answers typed lookups
 * that fall back to a default. The constructor reads the position attribute once into a mode. The
 * offset methods then add up relative left and top values along the parent chain.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.util.HashMap;

/**
 * Keeps or refers to the style of an element.
 *
 */
public class ElementStyle {

    /**
     * May be null, in which case every lookup returns its default.
     */
    protected HashMap attributes;
    protected ElementStyle parent;
    /**
     * Set to 1 for "absolute" and 2 for "relative", matched case-insensitively; any other position
     * value leaves it at 0.
     */
    protected short positionMode = 0; // default, values 0, 1 or 2
    protected short zIndex = -1;

    public ElementStyle(HashMap attributes, ElementStyle parentStyle) {
        this.attributes = attributes;
        this.parent = parentStyle;
        String position = getStyleString("position", null);
        if (position != null) {
            if ("absolute".equalsIgnoreCase(position)) {
                positionMode = 1;
            }
            if ("relative".equalsIgnoreCase(position)) {
                positionMode = 2;
            }
        }
    }

    /**
     * Adds this style's left value only in relative mode, then adds the parent's offset
     * recursively; e.g. relative left 10 under a relative parent with left 5 gives 15.
     */
    public int getLeftOffset() {
        int left = 0;
        if (positionMode == 2) {
            left += getStyleInt("left", 0);
        }
        return left + (parent == null ? 0 : parent.getLeftOffset());
    }

    public int getTopOffset() {
        int top = 0;
        if (positionMode == 2) {
            top += getStyleInt("top", 0);
        }
        return top + (parent == null ? 0 : parent.getTopOffset());
    }

    public String getStyleString(String key, String defaultValue) {
        if (attributes == null) {
            return defaultValue;
        }
        Object attrValue = attributes.get(key);
        if (attrValue == null) {
            return defaultValue;
        } else {
            return attrValue.toString();
        }
    }

    /**
     * Integer values pass through and Double values truncate toward zero (3.7 gives 3); any other
     * type, such as the String "12", yields the default.
     */
    public int getStyleInt(String key, int defaultValue) {
        if (attributes == null) {
            return defaultValue;
        }
        Object attrValue = attributes.get(key);
        if (attrValue == null) {
            return defaultValue;
        } else {
            if (attrValue instanceof Integer) {
                return ((Integer) attrValue).intValue();
            } else {
                if (attrValue instanceof Double) {
                    return (int) ((Double) attrValue).doubleValue();
                } else {
                    return defaultValue;
                }
            }
        }
    }

    /**
     * "transparent" and "inherit" return null rather than the default, because they are checked
     * before the type test; any other non-Color value yields the default.
     */
    public Color getStyleColor(String key, Color defaultValue) {
        if (attributes == null) {
            return defaultValue;
        }
        Object attrValue = attributes.get(key);
        if (attrValue == null) {
            return defaultValue;
        } else {
            if ("transparent".equalsIgnoreCase(attrValue.toString())) {
                return null;
            }
            if ("inherit".equalsIgnoreCase(attrValue.toString())) {
                return null;
            }
            if (attrValue instanceof Color) {
                return (Color) attrValue;
            } else {
                return defaultValue;
            }
        }
    }
}
