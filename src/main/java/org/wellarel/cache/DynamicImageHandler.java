package org.wellarel.cache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implemented by the user class PD4CanvasHandler (default package), which ResourceCache loads by
 * name to draw canvas elements.
 */
public interface DynamicImageHandler {
    /**
     * @param url element name or source
     * @param width width in pixels
     * @param height height in pixels
     * @param composite script or source of the drawing
     * @param properties element attributes
     * @param font default font
     * @param layers size layers
     * @return image bytes in a format CachedImage reads, or null for no image
     */
    byte[] getImage(String url, int width, int height, String composite, HashMap properties,
                    String font, Vector layers) throws IOException;
}
