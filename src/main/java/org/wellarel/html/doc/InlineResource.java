package org.wellarel.html.doc;

/**
 * A resource handed in with the document instead of being loaded by URL, such as a MIME part
 * referred to as "cid:name" (ResourceCache.addInlineResource).
 */
public class InlineResource {
    private byte[] bytes;
    private String contentType;

    public InlineResource(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getContentType() {
        return contentType;
    }
}
