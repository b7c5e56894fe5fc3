package org.wellarel.melvatro.pdf;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.wellarel.html.doc.Document;

/**
 * Paints a laid out document as page pictures of the given size, and writes the first one as a
 * PNG: "png24" in true colours, "png8" with an indexed palette of 256 colours. The pages are
 * painted by DocumentPaginator at the width the document was laid out at, then scaled to the
 * picture width.
 */
public class PngRenderer extends DocumentPaginator {

    public Vector render(Document doc, int width, int height, boolean drawText) {
        int layoutWidth = doc.getInitialUserSpaceWidth();
        if (layoutWidth <= 0 || layoutWidth == width) {
            return paginate(doc, width, height, drawText);
        }
        Vector pages = paginate(doc, layoutWidth, (int) ((long) height * layoutWidth / width), drawText);
        for (int i = 0; i < pages.size(); i++) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage((BufferedImage) pages.elementAt(i), 0, 0, width, height, null);
            g.dispose();
            pages.setElementAt(scaled, i);
        }
        return pages;
    }

    public void render(Document doc, String format, int width, int height, OutputStream out) throws IOException {
        Vector pages = render(doc, width, height, true);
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
