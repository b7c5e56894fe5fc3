/*
 * Renders a document into a list of page-sized RGB images by repainting the whole document once
 * per page, shifted up by that page's offset, until the device reports that no further page is
 * needed.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.wellarel.html.doc.Document;

public class DocumentPaginator {

    public Vector paginate(Document doc, int width, int height, boolean drawText) {
        PD4ImageDevice device = new PD4ImageDevice(width, height, doc.getHeight(), BufferedImage.TYPE_INT_RGB);
        int pageNumber = 0;
        int lastPageOffset = 0;
        do {
            if (pageNumber > 0) {
                device.startNewPage();
                lastPageOffset = device.getCurrentOffset();
            }
            // Each page starts with a new Graphics and no pending break, so the colour is set and
            // the page is cleared to white before the document paints.
            device.setColor(Color.white);
            device.fillRect(0, 0, width, height);
            // Shifted up by the page offset; for example, offset 1000 and height 1000 give a clip
            // rectangle from y -1000 to 1000.
            doc.paint(0, -lastPageOffset, new Rectangle(0, -lastPageOffset, width, height + lastPageOffset), device);
            pageNumber++;
        } while (device.isNewPageNeeded());
        return device.getResult();
    }
}
