package org.wellarel.melvatro.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.wellarel.html.doc.Document;

/**
 * Writes a laid out document as a PNG picture of its first page: "png24" in true colours,
 * "png8" with an indexed palette of 256 colours. The pages come from DocumentPaginator.
 */
public class PngRenderer extends DocumentPaginator {

    public void render(Document doc, String format, int width, int height, OutputStream out) throws IOException {
        Vector pages = paginate(doc, width, height, true);
        BufferedImage page = (BufferedImage) pages.elementAt(0);
        if ("png8".equalsIgnoreCase(format)) {
            BufferedImage indexed = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
            indexed.getGraphics().drawImage(page, 0, 0, null);
            page = indexed;
        }
        ImageIO.write(page, "png", out);
        out.flush();
    }
}
