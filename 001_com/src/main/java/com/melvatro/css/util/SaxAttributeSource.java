/*
 * Adapts a SAX Attributes object to AttributeSource, reading through to it on each call rather
 * than copying. The iterator walks indices from 0 up to getLength and exposes each entry's local
 * name, URI and value.
 */
package com.melvatro.css.util;

import org.xml.sax.Attributes;

public class SaxAttributeSource implements AttributeSource {

	private Attributes attributes;

	public SaxAttributeSource(Attributes attributes) {
		this.attributes = attributes;
	}

	@Override
    public Object getAttribute(String scheme, String name) {
		// The namespace argument is ignored; getValue(String) matches by qualified name.
		return attributes.getValue(name);
    }

	@Override
	public AttributeIterator iterator() {
		return new AttributeIterator() {
			int index=0;
			@Override
			public String getKey() {
				return attributes.getLocalName(index);
			}
			@Override
			public String getUri() {
				return attributes.getURI(index);
			}
			@Override
			public Object getValue() {
				return attributes.getValue(index);
			}
			@Override
			public boolean hasNext() {
				return index<attributes.getLength();
			}
			@Override
			public void advance() {
				index++;
			}
		};
    }

}
