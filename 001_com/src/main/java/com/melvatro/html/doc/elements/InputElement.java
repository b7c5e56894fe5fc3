/*
 * Form input container built with no display type; it reads its type and checked state directly
 * from its style attributes.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.ElementDefinition;

public class InputElement extends ContainerElement {

    public InputElement(ContainerElement parent, StyleUtil document, ElementDefinition tagType, DocumentState context) {
        super(parent, document, tagType, null, context);
    }

    /**
     * Reads the field directly rather than through getDocument, so the style owner is not reset
     * here.
     */
    public CssPropertyValue getTypeAttribute() {
        return document.getAttribute("type");
    }

    /**
     * Presence alone counts, so any "checked" value, even an empty one, means checked.
     */
    public boolean isChecked() {
        return document.getAttribute("checked") != null;
    }
}
