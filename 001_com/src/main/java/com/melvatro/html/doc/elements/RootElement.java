/*
 * Top node of the document tree, built with the ROOT tag and a null attribute, which points its
 * style's owner at itself instead of at a parent.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.HtmlTagType;

public final class RootElement extends GenericContainerElement {
  public RootElement(final ContainerElement parent, final StyleUtil style, final DocumentState context) {
    super(parent, style, HtmlTagType.ROOT, null, context);
  }

  @Override
  public StyleUtil getDocument() {
    document.setOwner(this);
    return document;
  }
}
