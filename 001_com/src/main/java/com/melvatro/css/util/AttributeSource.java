/*
 * Read access to an element's attributes: look up one value by namespace URI and name, or walk
 * them all with an AttributeIterator.
 */
package com.melvatro.css.util;

public interface AttributeSource {

	Object getAttribute(String uri, String name);

	AttributeIterator iterator();

}
