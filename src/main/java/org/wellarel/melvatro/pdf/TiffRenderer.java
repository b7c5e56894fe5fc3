/*
 * Renders the document to page images through PngRenderer and writes them, in page order, as one
 * multi-page TIFF on the caller's stream.
 */
package org.wellarel.melvatro.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.wellarel.html.doc.Document;

/**
 * Writes a laid out document as a multi-page TIFF, one image a page, Deflate-compressed when
 * asked. The pages come from PngRenderer.
 */
public class TiffRenderer {

    public void render(Document doc, int width, int height, boolean drawText, OutputStream out, boolean compress) throws IOException {
        Vector pages = new PngRenderer().render(doc, width, height, drawText);
        // Uses the first TIFF writer ImageIO lists; next() throws NoSuchElementException when none
        // is registered.
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (compress) {
                // Explicit mode must come first, since setCompressionType throws
                // IllegalStateException in any other mode.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("Deflate");
            }
            // Sequence writing puts each page into the same file as its own image; prepare, write
            // and end must run in this order.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < pages.size(); i++) {
                writer.writeToSequence(new IIOImage((BufferedImage) pages.elementAt(i), null, null), param);
            }
            writer.endWriteSequence();
            ios.flush();
        } finally {
            // Runs even when writing fails, so the writer and image stream are released either
            // way.
            writer.dispose();
            ios.close();
        }
        out.flush();
    }
}
