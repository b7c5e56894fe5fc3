package org.wellarel.melvatro.pdf;

import java.awt.Color;

import org.wellarel.font.FontFace;

/**
 * The document structure calls a device gets besides Graphics2D painting: blocks, paragraphs,
 * lists and table rows, as RtfGraphics2D writes them. Elements painting on a device of this type
 * hand on their structure instead of drawing boxes.
 */
public interface PdfGraphics {

    void setMargins(int left, int top, int right, int bottom);

    void setFontFromDescriptor(FontFace font);

    void setBackground(Color color);

    void setAlignment(String align);

    void setVerticalAlignment(String align);

    void ensureColor(Color color);

    void beginBlock(Color backgroundColor, boolean keepTogether, int topInset, int indentOffset, int widthTwips, int heightTwips, int spaceAfter);

    void endBlock();

    void beginParagraph(boolean noBlock, int leftIndent, int topIndent, int rightIndent, int bottomIndent, int nzLineHeight, Color backgroundColor);

    void endParagraph();

    void endParagraph(String align, boolean justCloseBlock);

    void beginList(boolean isOrdered, int listType, int listId);

    void beginListItem(int listType, boolean isOrdered, String bullet, int listId);

    void beginTable(TableCell[] cells, Color headerBackgroundColor, boolean keepNext, boolean keepTogether, boolean headerRow);

    void endTableCell(boolean justCursorFormat, int cellHeight);

    void closeBlockContent(boolean justFlush);

    void endTableRow();

    void endRow(boolean isLastRow);

    void newLine();

    void beginTextStyle(int style);

    void endTextStyle(int style);

    void beginLink(String url, boolean underline);

    void endLink(boolean underline);

    void beginBookmark(String anchor);

    void endBookmark(String anchor);

    void drawImageRtf(int width, int height, String align);

    boolean embedImage(byte imageData[], byte auxData[], String name, int x, int y, int width, int height, int originalWidth, int originalHeight, int format);
}
