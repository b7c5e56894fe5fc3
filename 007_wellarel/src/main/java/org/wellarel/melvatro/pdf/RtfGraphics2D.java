/*
 * Turns a laid-out document into RTF by standing in for a Graphics2D: layout code calls the
 * paragraph, table, link, font and color methods, and each appends RTF control words, while text
 * from drawString and drawChars is escaped and appended. appendRaw, appendControl and text writes
 * act only in render pass 2, registerColor only in pass 1, and startPass(2) prints the document
 * header and the font and color tables collected so far before content follows. Content goes to
 * the innermost open RtfBlock when a block is open, with its ancestors kept on groupStack, and
 * otherwise to outputBuffer, which flushBuffer writes to the stream. dispose closes the outer RTF
 * group and the stream; shape, line and transform methods only call the empty log method.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import org.wellarel.html.doc.view.ImageEncoder;

/**
 * <p>
 * Graphics2D implementation that writes the rendered document content as RTF.
 * Text, paragraphs, tables and embedded images are buffered and written to the
 * output stream on the second render pass.
 * </p>
 */
public class RtfGraphics2D extends Graphics2D implements ContentSink,
        PageDevice {

    /**
     * Stored only so create() can build a new instance with the same settings.
     */
    private int resolution;
    private Dimension pageSize;
    private Insets pageMargins;
    private int textWidth;
    /**
     * Twips per layout unit, fixed in the constructor; every size, indent, margin, padding and
     * border width that layout passes in is multiplied by it and rounded by adding 0.5 before the
     * int cast.
     */
    private double pixelToTwipScale;
    private String title;
    private String author;

    private int listIndex = -1;

    private int colorIndex = 0;

    /**
     * Top-level RTF waiting to be printed; flushBuffer writes and replaces it. Text inside an open
     * block goes to the RtfBlock tree instead and reaches this buffer only when endGroup closes
     * the root block.
     */
    private StringBuffer outputBuffer = new StringBuffer();
    private Color currentColor = null;
    private Color backgroundColor = null;
    /**
     * Last font emitted; setFont skips its control words when the new font equals this one.
     * Methods that close RTF groups reset it to null, because closing a group restores the
     * formatting in force before it, so the font has to be stated again.
     */
    private Font currentFont = null;

    /**
     * Stored and returned by the clip accessors only; no output depends on it.
     */
    private Rectangle clipBounds;

    /**
     * Entries in registration order; an entry's index in colorIndexes is its position plus one,
     * because startPass prints the table after a leading ';' that RTF reads as the automatic color
     * 0. Example: the first color registered is written as \cf1, \cb1 and so on.
     */
    private String colorTable = "";
    /**
     * Keyed by Color.toString(), which prints only red, green and blue, so colors that differ only
     * in alpha share one entry.
     */
    private HashMap colorIndexes = new HashMap();

    /**
     * Each entry is '{\fN name;}' with N from fontIndexes, counting from 1; the header selects
     * \f1, so the first family registered is the document's starting font.
     */
    private String fontTable = "";
    private HashMap fontIndexes = new HashMap();

    /**
     * Innermost open block; while it is non-null, appended text goes into its body instead of
     * outputBuffer. groupStack holds its ancestors only, so the stack is empty while just the root
     * block is open.
     */
    private RtfBlock currentGroup;
    private Stack groupStack = new Stack();

    private boolean enabled = true;
    /**
     * Set after control words are appended so the next text write puts one space first; RTF takes
     * a space after a control word as its delimiter and drops it. Without it, text such as 'Hello'
     * after \line would be read as an unknown word \lineHello.
     */
    private boolean pendingSpace = true;
    /**
     * True right after startParagraph or endCellBlock, before any text; together with
     * afterParagraph it makes writeMarkup drop whitespace-only text and leading spaces. It starts
     * true, so the document's first text is treated as the start of a paragraph.
     */
    private boolean paragraphOpen = true;
    /**
     * True after endParagraph or endGroup until text is written; startParagraph checks that
     * neither this nor paragraphOpen is set before writing a {\par} break.
     */
    private boolean afterParagraph = false;
    /**
     * Adds \titlepg to the header so readers use the \headerf and \footerf groups on the first
     * page.
     */
    private boolean titlePage;

    /**
     * Makes setExtraMargins accept its first call only.
     */
    private boolean marginsSet = false;
    private int extraLeft = 0, extraTop = 0, extraRight = 0, extraBottom = 0;

    private PrintStream out;
    /**
     * 0 until startPass is called.
     */
    private int renderPass;

    /**
     * Page size and margins are multiplied by 20, that is, read as points and turned into twips.
     * Example: width 612 with left and right margins of 72 gives textWidth (612 - 144) * 20 = 9360
     * twips, and dpi 96 gives a scale of 97.5 twips per layout unit. Math.max keeps a dpi of 0 or
     * less from being the divisor; 1 is used instead.
     */
    public RtfGraphics2D(OutputStream out, int dpi, Dimension pageSize,
            Insets pageMargins, boolean firstPageSeparate) {
        super();
        this.resolution = dpi;
        this.pageSize = pageSize;
        this.pageMargins = pageMargins;
        this.titlePage = firstPageSeparate;
        this.textWidth = (pageSize.width - pageMargins.left - pageMargins.right) * 20;
        this.pixelToTwipScale = ((double) this.textWidth) / Math.max(1, dpi);
        // create() passes this PrintStream to new instances, which wrap it again, so all of them
        // share one underlying stream; PrintStream.close also closes the stream it wraps.
        this.out = new PrintStream(out);
    }

    /**
     * Only pass 2 writes anything here: the RTF header, page setup and both tables go straight to
     * the stream. Title, author, extra margins and every font and color must therefore be set
     * before this call, because the tables are printed as the strings stand at this moment.
     */
    public void startPass(int passNo) {
        renderPass = passNo;
        if (passNo == 2) {
            String rtfPart = "{\\rtf1\n";
            // A null title or author leaves its element out, while setTitle(null) stores an empty
            // string and so still writes an empty {\title }.
            String infoPart = "{\\info"
                    + (this.title == null ? "" : "\n{\\title " + this.title + "}")
                    + (this.author == null ? "" : "\n{\\author " + this.author
                            + "}") + "\n}\n";
            // Paper size and header and footer distances are twips from page size and margins
            // times 20; each margin also adds the extra margin in layout units times
            // pixelToTwipScale, rounded. Example: left margin 72, extraLeft 10 and scale 97.5 give
            // (int)(1440 + 975 + 0.5) = 2415. The tail turns on widow control and starts with font
            // 1, neither italic nor bold, at \fs16, which is 8 points in half-point units.
            String docPart = rtfPart
                    + infoPart
                    + (this.titlePage ? "\\titlepg\\sbkpage" : "")
                    + "\\paperw"
                    + (int) (this.pageSize.getWidth() * 20)
                    + "\\paperh"
                    + (int) (this.pageSize.getHeight() * 20)
                    + "\\headery"
                    + this.pageMargins.top * 20
                    + "\\footery"
                    + this.pageMargins.bottom * 20
                    + "\\margl"
                    + (int) (this.pageMargins.left * 20 + this.extraLeft
                            * this.pixelToTwipScale + 0.5)
                    + "\\margr"
                    + (int) (this.pageMargins.right * 20 + this.extraRight
                            * this.pixelToTwipScale + 0.5)
                    + "\\margt"
                    + (int) (this.pageMargins.top * 20 + this.extraTop
                            * this.pixelToTwipScale + 0.5)
                    + "\\margb"
                    + (int) (this.pageMargins.bottom * 20 + this.extraBottom
                            * this.pixelToTwipScale + 0.5)
                    + "\\widowctrl" + "\\f1\\i0\\b0\\fs16";
            out.print(docPart);
            // Empty tables are skipped, so a document that never set a font or color has no
            // \fonttbl or \colortbl.
            if (!"".equals(this.fontTable)) {
                out.print("{\\fonttbl" + this.fontTable + "\n}\n");
            }
            // The leading ';' forms the empty entry 0, which is why registered colors count from
            // 1.
            if (!"".equals(this.colorTable)) {
                out.print("{\\colortbl;" + this.colorTable + "\n}\n");
            }
            // Writes any top-level content buffered so far after the header and tables.
            flushBuffer();
        }
    }

    /**
     * Sets additional page margins; only the first call takes effect.
     */
    public void setExtraMargins(int left, int top, int right, int bottom) {
        // The values are layout units converted in startPass, so they only reach the output if set
        // before startPass(2).
        if (!marginsSet) {
            this.extraLeft = left;
            this.extraTop = top;
            this.extraRight = right;
            this.extraBottom = bottom;
            marginsSet = true;
        }
    }

    /**
     * The group opened here stays open until endHeader appends its closing brace; \headerf is the
     * first-page header and takes effect only with \titlepg. \pard resets paragraph formatting
     * inside the header.
     */
    public void beginHeader(boolean firstPage) {
        if (firstPage) {
            appendRaw("\n{\\headerf\\pard");
        } else {
            appendRaw("\n{\\header\\pard");
        }
    }

    public void endHeader() {
        appendRaw("}");
    }

    /**
     * Mirrors beginHeader with \footerf or \footer; endFooter closes the group.
     */
    public void beginFooter(boolean firstPage) {
        if (firstPage) {
            appendRaw("\n{\\footerf\\pard");
        } else {
            appendRaw("\n{\\footer\\pard");
        }
    }

    public void endFooter() {
        appendRaw("}");
    }

    /**
     * Writes and empties only outputBuffer; text held in open blocks is not included.
     */
    public void flushBuffer() {
        out.print(outputBuffer.toString());
        out.flush();
        outputBuffer = new StringBuffer();
    }

    /**
     * Escapes the text for RTF and hands it to writeMarkup; outside pass 2, or for null or empty
     * text, nothing is written.
     */
    public void writeText(String text) {
        if (renderPass != 2 || !enabled || text == null || text.equals("")) {
            return;
        }
        writeMarkup(escapeRtf(text));
    }

    /**
     * Appends already escaped RTF. At a paragraph start or right after a paragraph,
     * whitespace-only text is dropped and leading spaces are cut. A pending space is put first,
     * then the text goes to the current block or to outputBuffer, and the three state flags are
     * cleared.
     */
    private void writeMarkup(String text) {
        if (renderPass != 2 || !enabled || text == null || text.equals("")) {
            return;
        }
        String resultText = text;
        boolean whitespaceOnly = (resultText.trim().equals(""));
        // Example: with paragraphOpen true, '  Hello' becomes 'Hello'. Text that is all spaces is
        // not trimmed here but dropped below.
        if (!whitespaceOnly && (paragraphOpen || afterParagraph)
                && resultText.startsWith(" ")) {
            for (int i = 0; i < resultText.length(); i++) {
                if (resultText.charAt(i) != ' ') {
                    resultText = resultText.substring(i);
                    break;
                }
            }
        }
        // Example: after setColor appended \cf2, 'Hello' goes out as ' Hello', so the stream reads
        // '\cf2 Hello' and the reader drops the space as the delimiter.
        if (pendingSpace) {
            resultText = " " + resultText;
        }
        // The space was only added to the local copy, so on this return no flag changes and
        // pendingSpace stays set for the next text.
        if (paragraphOpen || afterParagraph) {
            if (whitespaceOnly) {
                return;
            }
        }
        if (this.currentGroup != null) {
            this.currentGroup.appendText(resultText);
        } else {
            outputBuffer.append(resultText);
        }
        // Visible text ends the paragraph-start state, so later text keeps its leading spaces and
        // the next startParagraph writes a {\par} break first.
        paragraphOpen = false;
        afterParagraph = false;
        pendingSpace = false;
    }

    private String escapeRtf(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c <= 31 | c >= 128) && c != 10) {
                buf.append("\\u").append((short) c).append("?");
            } else if (c == '\\' || c == '{' || c == '}') {
                buf.append('\\').append(c);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Appends RTF without escaping or trimming and marks a pending space, so following text is
     * kept apart from the control word. Inside a block it goes through appendText, which also
     * counts as text for that block.
     */
    public void appendRaw(String text) {
        if (renderPass != 2 || !enabled) {
            return;
        }
        if (this.currentGroup != null) {
            this.currentGroup.appendText(text);
        } else {
            outputBuffer.append(text);
        }
        pendingSpace = true;
    }

    /**
     * Like appendRaw, but inside a block the text is also recorded by appendTrackedText and does
     * not count as text for the block, so these controls can be repeated after a nested block
     * begins. Color, font and alignment controls go through here.
     */
    public void appendControl(String text) {
        if (renderPass != 2 || !enabled) {
            return;
        }
        if (this.currentGroup != null) {
            this.currentGroup.appendTrackedText(text);
        } else {
            outputBuffer.append(text);
        }
        pendingSpace = true;
    }

    private boolean isInParagraph() {
        return paragraphOpen;
    }

    /**
     * True only inside a block whose textWritten flag is false, that is, when nothing has gone in
     * through appendText since the last endCell or since the block was created; outside any block
     * it is false.
     */
    public boolean hasPendingText() {
        if (this.currentGroup != null) {
            return !currentGroup.hasText();
        }
        return false;
    }

    /**
     * Removes controlCode and anything after it from the end of the current block's body or of
     * outputBuffer, but only if only whitespace follows it there; returns whether it cut anything.
     * A null or empty code, an empty buffer or a code not found give false.
     */
    public boolean trimTrailing(String controlCode) {
        if (controlCode == null || controlCode.equals("")) {
            return false;
        }
        StringBuffer buf;
        if (this.currentGroup != null) {
            buf = this.currentGroup.body;
        } else {
            buf = this.outputBuffer;
        }
        if (buf.length() == 0) {
            return false;
        }
        // Only the last occurrence counts. Example: for 'a\par}' plus a newline and the code
        // '\par}', the cut is made at the code's index and the newline goes with it; for 'a\par}b'
        // the 'b' makes the method return false.
        int ccIndex = buf.lastIndexOf(controlCode);
        if (ccIndex < 0) {
            return false;
        }
        for (int i = ccIndex + controlCode.length(); i < buf.length(); i++) {
            if (!Character.isWhitespace(buf.charAt(i))) {
                return false;
            }
        }
        if (this.currentGroup != null) {
            this.currentGroup.body.setLength(ccIndex);
        } else {
            outputBuffer.setLength(ccIndex);
        }
        return true;
    }

    /**
     * Emits a fixed picture sized width by height layout units as its own paragraph with the given
     * alignment. The hex picture data is constant; only the size goals and the alignment depend on
     * the arguments.
     */
    public void insertPlaceholder(int width, int height, String align) {
        // Example: 20 layout units at scale 97.5 give (int)(1950 + 0.5) = 1950 twips.
        int w = (int) (width * this.pixelToTwipScale + 0.5), h = (int) (height * this.pixelToTwipScale + 0.5);
        String alignControl = "";
        if ("left".equals(align)) {
            alignControl = "\\ql";
        } else if ("right".equals(align)) {
            alignControl = "\\qr";
        } else if ("center".equals(align)) {
            alignControl = "\\qc";
        }
        // The \*\shppict group holds the picture for readers that support it and \nonshppict the
        // alternative RTF defines for other readers; \picw and \pich are the picture's own size
        // and the goal values its display size in twips. The trailing \par\pard} and \pard end the
        // paragraph and reset paragraph formatting.
        String text = "{"
                + "{\\line"
                + alignControl
                + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal"
                + h
                + "\\pichgoal"
                + w
                + "\\jpegblip\n"
                + "ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n"
                + "01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n"
                + "01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n"
                + "11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n"
                + "00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n"
                + "{\\pict\\picw26\\pich26\\picwgoal" + h + "\\pichgoal" + w
                + "\\wmetafile8\\blipupi-96\n"
                + "0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n"
                + "00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n"
                + "00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n"
                + "0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n"
                + "01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n"
                + "0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n"
                + "c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n"
                + "03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n"
                + "0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n"
                + "000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n"
                + "010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n"
                + "803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n"
                + "00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n"
                + "0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n"
                + "ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n"
                + "0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n"
                + "0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n"
                + "0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n"
                + "010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n"
                + "00002701ffff030000000000}}" + "\\par\\pard}" + "}\\pard";
        // The alignment control goes through appendControl and sets pendingSpace, so writeMarkup
        // puts a space between it and the picture group. A null or unknown alignment adds nothing.
        setAlignment(align);
        writeMarkup(text);
    }

    /**
     * Writes the remaining top-level content, then the brace closing '{\rtf1', and closes the
     * stream. Text still held in an open block is not written.
     */
    public void dispose() {
        flushBuffer();
        out.print("}\n");
        out.flush();
        out.close();
    }

    /**
     * Escaped when set and inserted by startPass(2); calls after that do not change the output.
     */
    public void setTitle(String title) {
        this.title = escapeRtf(title);
    }

    public void setAuthor(String author) {
        this.author = escapeRtf(author);
    }

    /**
     * Bookmark start and end destinations, marked with \* so readers that don't know them skip
     * them; both use the same escaped name.
     */
    public void beginBookmark(String name) {
        appendRaw("{\\*\\bkmkstart " + escapeRtf(name) + "}");
    }

    public void endBookmark(String name) {
        appendRaw("{\\*\\bkmkend " + escapeRtf(name) + "}");
    }

    public void beginLink(String href, boolean hasUnderline) {
        if (hasUnderline) {
            appendRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(href)
                    + "\"}}{\\fldrslt{\\ul\n");
        } else {
            appendRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(href)
                    + "\"}}{\\fldrslt{\n");
        }
    }

    /**
     * Closes the three groups beginLink left open, turning underline off first when it was on;
     * hasUnderline must match the beginLink call. The font is reset because the closed groups
     * restore the formatting from before the link.
     */
    public void endLink(boolean hasUnderline) {
        if (hasUnderline) {
            appendRaw("\\ul0}}} ");
        } else {
            appendRaw("}}} ");
        }
        this.currentFont = null;
    }

    /**
     * Opens a block: the first becomes the root RtfBlock at depth 0, and each later one is nested
     * in the current block, which is pushed. Margins go from layout units to twips, and every call
     * must be matched by endGroup.
     */
    public void beginBlock(Color blockColor, boolean atomic, int leftMargin,
            int topMargin, int rightMargin, int bottomMargin) {
        if (!enabled) {
            return;
        }
        if (this.currentGroup == null) {
            this.currentGroup = new RtfBlock(null, this,
                    (int) (leftMargin * this.pixelToTwipScale + 0.5),
                    (int) (topMargin * this.pixelToTwipScale + 0.5),
                    (int) (rightMargin * this.pixelToTwipScale + 0.5),
                    (int) (bottomMargin * this.pixelToTwipScale + 0.5));
        } else {
            groupStack.push(this.currentGroup);
            this.currentGroup = this.currentGroup.beginNested(atomic,
                    (int) (leftMargin * this.pixelToTwipScale + 0.5),
                    (int) (topMargin * this.pixelToTwipScale + 0.5),
                    (int) (rightMargin * this.pixelToTwipScale + 0.5),
                    (int) (bottomMargin * this.pixelToTwipScale + 0.5));
        }
        // Writes the block's opening braces and, in pass 1, registers the block color.
        this.currentGroup.openBlock(blockColor, atomic);
        this.pendingSpace = true;
    }

    /**
     * Converts each cell's edge, row height, padding and border widths from layout units to twips
     * in place and passes the row to the current block. The TableCell objects themselves are
     * changed, so passing the same cells again would scale them twice. Outside any block the call
     * does nothing and the cells stay unconverted.
     */
    public void writeTableRows(TableCell[] cells, Color blockColor,
            boolean keepNext, boolean keepLines) {
        if (!enabled) {
            return;
        }
        if (this.currentGroup != null) {
            this.pendingSpace = true;
            for (int i = 0; i < cells.length; i++) {
                // Example: a cellEdge of 100 at scale 97.5 becomes (int)(9750 + 0.5) = 9750 twips.
                cells[i].cellEdge = (int) (this.pixelToTwipScale * cells[i].cellEdge + 0.5);
                cells[i].rowHeight = (int) (this.pixelToTwipScale
                        * cells[i].rowHeight + 0.5);
                cells[i].padding.left = (int) (this.pixelToTwipScale
                        * cells[i].padding.left + 0.5);
                cells[i].padding.right = (int) (this.pixelToTwipScale
                        * cells[i].padding.right + 0.5);
                cells[i].padding.top = (int) (this.pixelToTwipScale
                        * cells[i].padding.top + 0.5);
                cells[i].padding.bottom = (int) (this.pixelToTwipScale
                        * cells[i].padding.bottom + 0.5);

                cells[i].border.left = (int) (this.pixelToTwipScale
                        * cells[i].border.left + 0.5);
                cells[i].border.right = (int) (this.pixelToTwipScale
                        * cells[i].border.right + 0.5);
                cells[i].border.top = (int) (this.pixelToTwipScale
                        * cells[i].border.top + 0.5);
                cells[i].border.bottom = (int) (this.pixelToTwipScale
                        * cells[i].border.bottom + 0.5);
            }
            this.currentGroup.writeRows(cells, blockColor, keepNext, keepLines);
        }
    }

    /**
     * Ends a cell in the current block. paragraphOpen is then set, so the next text drops leading
     * spaces and the next startParagraph writes no {\par} break.
     */
    public void endCellBlock(boolean lastCell) {
        if (!enabled) {
            return;
        }
        if (this.currentGroup != null) {
            this.currentGroup.endCell(lastCell);
            paragraphOpen = true;
        }
    }

    /**
     * \line is a line break inside the current paragraph.
     */
    public void lineBreak() {
        appendRaw("\\line");
    }

    /**
     * Opens a paragraph group that endParagraph closes. Spacing and indents are in layout units
     * and converted to twips, and a negative value leaves its control out. The two branches differ
     * only in the {\par} break the second may write first.
     */
    public void startParagraph(boolean sameBlock, boolean rtl, int indentLeft,
            int spaceBefore, int indentRight, int spaceAfter, Color background) {
        if (!enabled) {
            return;
        }
        boolean pendingText = this.hasPendingText();
        // sameBlock, an open paragraph or hasPendingText select the branch without a break.
        if (sameBlock || pendingText || isInParagraph()) {
            if (spaceAfter >= 0) {
                appendRaw("\\sa"
                        + (int) (spaceAfter * this.pixelToTwipScale + 0.5));
            }
            if (spaceBefore >= 0) {
                appendRaw("\\sb"
                        + (int) (spaceBefore * this.pixelToTwipScale + 0.5));
            }
            if (indentLeft >= 0) {
                appendRaw("\\li"
                        + (int) (indentLeft * this.pixelToTwipScale + 0.5));
            }
            if (indentRight >= 0) {
                appendRaw("\\ri"
                        + (int) (indentRight * this.pixelToTwipScale + 0.5));
            }
            appendRaw("{");
        } else {
            // The break is written only when text has been written since the last paragraph start
            // or end. After endParagraph or endGroup, or right after startParagraph or
            // endCellBlock, none is needed.
            if (!paragraphOpen && !afterParagraph) {
                appendRaw("{\\par}");
            }
            // Example: spaceAfter 4 at scale 97.5 appends \sa390, and spaceBefore -1 appends
            // nothing.
            if (spaceAfter >= 0) {
                appendRaw("\\sa"
                        + (int) (spaceAfter * this.pixelToTwipScale + 0.5));
            }
            if (spaceBefore >= 0) {
                appendRaw("\\sb"
                        + (int) (spaceBefore * this.pixelToTwipScale + 0.5));
            }
            if (indentLeft >= 0) {
                appendRaw("\\li"
                        + (int) (indentLeft * this.pixelToTwipScale + 0.5));
            }
            if (indentRight >= 0) {
                appendRaw("\\ri"
                        + (int) (indentRight * this.pixelToTwipScale + 0.5));
            }
            appendRaw("{");
        }
        // Registers the background color if it is new, in any pass, and shades the paragraph with
        // \cbpat and its table index.
        if (background != null) {
            Integer idx = (Integer) this.colorIndexes
                    .get(background.toString());
            if (idx == null) {
                idx = new Integer(this.colorIndexes.size() + 1);
                this.colorIndexes.put(background.toString(), idx);
                int red = background.getRed();
                int green = background.getGreen();
                int blue = background.getBlue();
                this.colorTable += "\\red" + red + "\\green" + green + "\\blue"
                        + blue + ";";
            }
            appendControl("\\cbpat" + idx.intValue());
            pendingSpace = true;
        }
        // Widow and orphan control for this paragraph; right-to-left text also gets \rtlpar and
        // \rtlch.
        appendRaw("\\widctlpar");
        if (rtl) {
            appendRaw("\\rtlpar\\rtlch");
        }
        // Marks the paragraph start, so whitespace-only text is dropped until real text arrives.
        paragraphOpen = true;
        afterParagraph = false;
    }

    /**
     * Closes the group startParagraph opened, with \par.
     */
    public void endParagraph() {
        if (!enabled) {
            return;
        }
        // If the buffer already ends with a paragraph end, that end becomes a plain group close,
        // so nested paragraphs that end together give one \par. Example: '...text' then newline
        // and '\par}' becomes '...text', newline, '}', newline, '\par}'.
        if (trimTrailing("\n\\par}")) {
            appendRaw("\n}");
        }
        appendRaw("\n\\par}");
        pendingSpace = true;
        paragraphOpen = false;
        afterParagraph = true;
        this.currentFont = null;
    }

    /**
     * Finishes a block's content unless partial: tidies the trailing RTF, then closes the current
     * cell. A partial call does nothing.
     */
    public void endContent(boolean partial) {
        if (!enabled) {
            return;
        }
        if (!partial) {
            // Cutting and re-appending '\par}' leaves it in place but removes whitespace after it.
            if (trimTrailing("\\par}")) {
                appendRaw("\\par}");
            }
            // Replaces a trailing pair of line breaks before a closing brace with the brace alone.
            // Example: 'x\line\line', a newline and '}' become 'x}'.
            if (trimTrailing("\\line\\line\n}")) {
                appendRaw("}");
            }
            if (this.currentGroup != null) {
                this.currentGroup.closeCell();
            }
            pendingSpace = true;
            this.currentFont = null;
        }
    }

    /**
     * Ends the table row in the current block; outside any block only pendingSpace changes.
     */
    public void endRow() {
        if (!enabled) {
            return;
        }
        pendingSpace = true;
        if (this.currentGroup != null) {
            this.currentGroup.endRow();
        }
    }

    /**
     * Closes the current block. A nested block has already appended its text to its parent in
     * closeBlock, so the parent becomes current again. The root's text, plus the '}' that closes
     * the first of the two braces its openBlock wrote, is copied to outputBuffer in pass 2 and
     * dropped in other passes.
     */
    public void endGroup() {
        if (!enabled) {
            return;
        }
        pendingSpace = true;
        if (this.currentGroup != null) {
            this.currentGroup.closeBlock();
            if (groupStack.size() > 0) {
                this.currentGroup = (RtfBlock) groupStack.pop();
            } else {
                if (renderPass == 2) {
                    outputBuffer.append(this.currentGroup.toString() + "}\n");
                }
                this.currentGroup = null;
            }
        }
        // Treated as right after a paragraph, so the next startParagraph adds no break and leading
        // spaces are dropped.
        paragraphOpen = false;
        afterParagraph = true;
        this.currentFont = null;
    }

    /**
     * Paragraph alignment control; values other than left, right, center and justify add nothing.
     */
    public void setAlignment(String align) {
        if (!enabled || align == null) {
            return;
        }
        if (align.equals("left")) {
            appendControl("\\ql");
        } else if (align.equals("right")) {
            appendControl("\\qr");
        } else if (align.equals("center")) {
            appendControl("\\qc");
        } else if (align.equals("justify")) {
            appendControl("\\qj");
        }
    }

    /**
     * Table-style vertical alignment; 'middle' is taken as center, and other values add nothing.
     */
    public void setVerticalAlignment(String align) {
        if (!enabled || align == null) {
            return;
        }
        if (align.equals("center") || align.equals("middle")) {
            appendControl("\\tsvertalc");
        } else if (align.equals("top")) {
            appendControl("\\tsvertalt");
        } else if (align.equals("bottom")) {
            appendControl("\\tsvertalb");
        }
    }

    /**
     * Starts a new RTF section with \sect.
     */
    public void pageBreak(int usedHeight) {
        if (!enabled) {
            return;
        }
        pendingSpace = false;
        appendRaw("\\sect\n");
    }

    /**
     * Empty, so every diagnostic call in this class produces no output, though its string
     * arguments are still built.
     */
    protected static void log(String action) {
    }

    /**
     * The new instance shares the stream and page settings, but has its own empty buffers, tables
     * and state, and a render pass of 0, so it writes nothing until startPass is called on it.
     */
    public Graphics create() {
        log("create graphics clone");
        return new RtfGraphics2D(out, resolution, pageSize, pageMargins,
                titlePage);
    }

    /**
     * translate does nothing here, so only the stored clip rectangle differs from create().
     */
    public Graphics create(int x, int y, int width, int height) {
        log("create graphics clone (clipped) " + x + " " + y);
        Graphics g = create();
        g.clipRect(x, y, width, height);
        g.translate(x, y);
        return g;
    }

    public Color getColor() {
        return currentColor;
    }

    /**
     * Character background via \cb with the color's table index; the color is registered if it is
     * new, in any pass.
     */
    public void setHighlight(Color c) {
        if (!enabled || c == null) {
            return;
        }
        int idx = 0;
        Integer id = (Integer) this.colorIndexes.get(c.toString());
        if (id == null) {
            id = new Integer(this.colorIndexes.size() + 1);
            this.colorIndexes.put(c.toString(), id);
            int red = c.getRed();
            int green = c.getGreen();
            int blue = c.getBlue();
            this.colorTable += "\\red" + red + "\\green" + green + "\\blue"
                    + blue + ";";
        }
        idx = id.intValue();
        appendControl("\\cb" + idx);
        pendingSpace = true;
    }

    /**
     * Text color via \cf; the color is registered if it is new and kept for getColor.
     */
    public void setColor(Color c) {
        if (!enabled || c == null) {
            return;
        }
        int idx = 0;
        Integer id = (Integer) this.colorIndexes.get(c.toString());
        if (id == null) {
            id = new Integer(this.colorIndexes.size() + 1);
            this.colorIndexes.put(c.toString(), id);
            int red = c.getRed();
            int green = c.getGreen();
            int blue = c.getBlue();
            this.colorTable += "\\red" + red + "\\green" + green + "\\blue"
                    + blue + ";";
        }
        idx = id.intValue();
        appendControl("\\cf" + idx);
        pendingSpace = true;
        this.currentColor = c;
    }

    /**
     * Character shading via \chcbpat. Null while a background is set writes white and clears the
     * stored background; null with none set does nothing.
     */
    public void setBackground(Color c) {
        if (!enabled) {
            return;
        }

        boolean clear = false;
        if (c == null && this.backgroundColor != null) {
            c = Color.white;
            clear = true;
        }
        if (c == null) {
            return;
        }

        Integer id = (Integer) this.colorIndexes.get(c.toString());
        if (id == null) {
            id = new Integer(this.colorIndexes.size() + 1);
            this.colorIndexes.put(c.toString(), id);
            int red = c.getRed();
            int green = c.getGreen();
            int blue = c.getBlue();
            this.colorTable += "\\red" + red + "\\green" + green + "\\blue"
                    + blue + ";";
        }
        appendControl("\\chcbpat" + id.intValue());
        pendingSpace = true;
        if (clear) {
            this.backgroundColor = null;
        } else {
            this.backgroundColor = c;
        }
    }

    /**
     * Adds the color to the table in pass 1 only, without writing anything; block and row colors
     * reach the table this way before startPass(2) prints it.
     */
    public void registerColor(Color c) {
        if (renderPass != 1 || !enabled || c == null) {
            return;
        }
        Integer id = (Integer) this.colorIndexes.get(c.toString());
        if (id == null) {
            id = new Integer(this.colorIndexes.size() + 1);
            this.colorIndexes.put(c.toString(), id);
            int red = c.getRed();
            int green = c.getGreen();
            int blue = c.getBlue();
            this.colorTable += "\\red" + red + "\\green" + green + "\\blue"
                    + blue + ";";
        }
    }

    public void setPaintMode() {
        log("NOT IMPLEMENTED: set default paint mode");
    }

    public void setXORMode(Color c) {
        log("NOT IMPLEMENTED: attempt to set XOR mode");
    }

    public Font getFont() {
        log("font request");
        return this.currentFont;
    }

    /**
     * Registers the family in the font table if it is new, then writes font, bold/italic and size
     * controls only when the font differs from the last one set.
     */
    public void setFont(Font f) {
        if (!enabled || f == null) {
            return;
        }
        // The family name is taken in English so it does not depend on the default locale; Java's
        // logical serif and sansserif families map to Times New Roman and Arial, and other names
        // go into the table unchanged.
        String fontName = f.getFamily(Locale.ENGLISH);
        if (fontName.equalsIgnoreCase("serif")) {
            fontName = "Times New Roman";
        } else if (fontName.equalsIgnoreCase("sansserif")) {
            fontName = "Arial";
        }

        if (f != null) {
            int idx = 0;
            // Example: the first family seen gets index 1 and adds '{\f1 Arial;}', and later
            // lookups reuse that index.
            Integer id = (Integer) this.fontIndexes.get(fontName);
            if (id == null) {
                id = new Integer(this.fontIndexes.size() + 1);
                this.fontIndexes.put(fontName, id);
                this.fontTable += "{\\f" + id.intValue() + " " + fontName
                        + ";}";
            }
            idx = id.intValue();

            // After a group close currentFont is null, so the controls are written again.
            if (this.currentFont == null || !this.currentFont.equals(f)) {
                appendControl("\\f" + idx);
                switch (f.getStyle()) {
                case Font.PLAIN:
                    appendControl("\\i0\\b0");
                    break;
                case Font.BOLD:
                    appendControl("\\b\\i0");
                    break;
                case Font.ITALIC:
                    appendControl("\\i\\b0");
                    break;
                case (Font.BOLD | Font.ITALIC):
                    appendControl("\\b\\i");
                    break;
                default:
                    /* not supported */
                }
                // Size times scale is twips; dividing by 20 and truncating gives whole points, and
                // doubling gives the half-points \fs expects. Example: size 12 at scale 20 gives
                // 240 / 20 = 12 and \fs24; at scale 97.5 it gives (int)58.5 = 58 and \fs116.
                appendControl("\\fs"
                        + (int) ((f.getSize() * this.pixelToTwipScale) / 20) * 2);
            }
            this.currentFont = f;
            pendingSpace = true;
        }
    }

    /**
     * Metrics come from the default Toolkit and do not depend on this object's state.
     */
    public FontMetrics getFontMetrics(Font f) {
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        log("clip bounds request 2");
        if (this.clipBounds == null) {
            log("clip rectangle is null");
        } else {
            log("return " + clipBounds.toString());
        }
        return this.clipBounds;
    }

    /**
     * Stores the rectangle as the clip.
     */
    public void setClip(int x, int y, int width, int height) {
        if (!enabled) {
            return;
        }
        log("set clip " + x + " " + y + " " + width + " " + height);
        this.clipBounds = new Rectangle(x, y, width, height);
    }

    /**
     * Keeps only the bounding rectangle of the shape; null clears the clip.
     */
    public void setClip(Shape clip) {
        if (!enabled) {
            return;
        }
        if (clip == null) {
            this.clipBounds = null;
        } else {
            this.clipBounds = clip.getBounds();
        }
    }

    public Shape getClip() {
        log("get clip shape");
        return this.clipBounds;
    }

    /**
     * Replaces the stored clip with this rectangle.
     */
    public void clipRect(int x, int y, int width, int height) {
        if (!enabled) {
            return;
        }
        this.clipBounds = new Rectangle(x, y, width, height);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        log("NOT IMPLEMENTED: draw polyline");
    }

    /**
     * @return true, if the object was successfully painted
     */
    public boolean embedEncodedImage(byte encodedImage[], byte[] softMask,
            String name, int x, int y, int width, int height, int dpi,
            int dpiY, int colorModelIndex) {
        // Writes already encoded image bytes as a hex picture in pass 2 and returns true,
        // otherwise returns false. \picw and \pich take the given width and height unchanged; the
        // goals are those sizes in twips.
        log("embed PNG/JPG image " + width + " " + height);
        if (renderPass != 2 || !enabled) {
            return false;
        }
        // colorModelIndex 2 selects jpeg, 1, 3 and 4 select png, and any other value keeps gif;
        // the name is written as the prefix of the blip control word.
        String imageType = "gif";
        switch (colorModelIndex) {
        case 1:
            imageType = "png";
            break;
        case 2:
            imageType = "jpeg";
            break;
        case 3:
            imageType = "png";
            break;
        case 4:
            imageType = "png";
            break;
        }
        StringBuffer s = new StringBuffer();
        // Integer.toHexString of a negative byte gives eight digits, so the last two are kept, and
        // a single digit is padded. Example: -1 gives 'ffffffff' and then 'ff'; 10 gives 'a' and
        // then '0a'. A newline follows every 64 bytes, so each line holds 128 hex digits.
        for (int i = 0; i < encodedImage.length; i++) {
            String ch = Integer.toHexString(encodedImage[i]);
            if (ch.length() == 1) {
                ch = "0" + ch;
            }
            if (ch.length() > 2) {
                ch = ch.substring(ch.length() - 2);
            }
            s.append(ch);
            if ((i % 64) == 63) {
                s.append('\n');
            }
        }
        // Goes through writeMarkup, so a pending space may be put before the group, and the first
        // call clears the paragraph flags.
        writeMarkup("\n{\\*\\shppict{\\pict\\" + imageType + "blip\\picw"
                + width + "\\picwgoal" + (int) (width * pixelToTwipScale + 0.5) + "\\pich" + height
                + "\\pichgoal" + (int) (height * pixelToTwipScale + 0.5) + "\n");
        writeMarkup(s.toString());
        writeMarkup("}}\n");
        // Prints outputBuffer at once; inside a block the picture stays in the block body until
        // the root closes.
        flushBuffer();
        pendingSpace = false;
        return true;
    }

    /**
     * Writes nothing and reports success.
     */
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        return true;
    }

    /**
     * Encodes the image with ImageEncoder at its own size and writes the bytes as hex the same way
     * embedEncodedImage does, in pass 2 only.
     */
    public boolean drawImage(Image image, int x, int y, int width, int height,
            ImageObserver observer) {
        log("draw image #2 " + width + " " + height);
        if (renderPass != 2 || !enabled) {
            return false;
        }
        // AWT returns -1 for a dimension that is not yet known, and that value is passed on to the
        // encoder and to \picw or \pich.
        int _width = image.getWidth(observer);
        int _height = image.getHeight(observer);
        ImageEncoder ie = new ImageEncoder();
        ie.setImage(image, _width, _height);
        byte[] encodedImage = ie.encode();

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < encodedImage.length; i++) {
            String ch = Integer.toHexString(encodedImage[i]);
            if (ch.length() == 1) {
                ch = "0" + ch;
            }
            if (ch.length() > 2) {
                ch = ch.substring(ch.length() - 2);
            }
            s.append(ch);
            if ((i % 64) == 63) {
                s.append('\n');
            }
        }
        // \picw and \pich come from the image's own size, and the goals from the requested width
        // and height in twips.
        writeMarkup("\n{{\\pict\\wmetafile8\\picw"
                + _width + "\\picwgoal" + (int) (width * pixelToTwipScale + 0.5) + "\\pich" + _height
                + "\\pichgoal" + (int) (height * pixelToTwipScale + 0.5) + "\n");
        writeMarkup(s.toString());
        writeMarkup("}}\n");
        flushBuffer();
        pendingSpace = false;
        return true;
    }

    /**
     * Like the first overload, writes nothing and returns true.
     */
    public boolean drawImage(Image image, int x, int y, Color bgcolor,
            ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        log("draw image #3");
        return true;
    }

    public boolean drawImage(Image image, int x, int y, int width, int height,
            Color bgcolor, ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        log("draw image #4");

        return true;
    }

    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        log("draw image");

        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bgcolor,
            ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        log("draw image with bgcolor");

        return true;
    }

    /**
     * Does nothing, so coordinates are never offset.
     */
    public void translate(int x, int y) {
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        log("NOT IMPLEMENTED: copy area");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        log("NOT IMPLEMENTED: draw line " + x1 + " " + y1 + " " + x2 + " "
                + y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: fill rect at " + x + " " + y);
    }

    public void drawRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: draw rect at " + x + " " + y);
    }

    public void clearRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: clear rect");
    }

    public void drawRoundRect(int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        log("NOT IMPLEMENTED: draw round rect at " + x + " " + y);
    }

    public void fillRoundRect(int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        log("NOT IMPLEMENTED: fill round rect at " + x + " " + y);
    }

    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        log("NOT IMPLEMENTED: draw 3D rect");
    }

    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        log("NOT IMPLEMENTED: fill 3D rect");
    }

    public void drawOval(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: draw oval");
    }

    public void fillOval(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: fill oval");
    }

    public void drawArc(int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        log("NOT IMPLEMENTED: draw arc");
    }

    public void fillArc(int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        log("NOT IMPLEMENTED: fill arc");
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        log("NOT IMPLEMENTED: draw poly");
    }

    public void drawPolygon(Polygon p) {
        log("NOT IMPLEMENTED: draw poly");
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        log("NOT IMPLEMENTED: fill poly []");
    }

    public void fillPolygon(Polygon p) {
        log("NOT IMPLEMENTED: fill poly");
    }

    /**
     * Coordinates are ignored; the string becomes escaped text at the current point in the flow.
     */
    public void drawString(String str, int x, int y) {
        if (!enabled) {
            return;
        }
        log("draw string [" + str + "] " + y);
        writeText(str);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        log("NOT IMPLEMENTED: draw string");
    }

    /**
     * Builds a string from the given range and writes it as text; coordinates are ignored.
     */
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        if (!enabled) {
            return;
        }
        writeText(new String(data, offset, length));
    }

    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        log("NOT IMPLEMENTED: draw bytes");
    }

    public void finalize() {
    }

    public void rotate(double theta) {
        log("NOT IMPLEMENTED: rotate");
    }

    public void scale(double sx, double sy) {
        log("NOT IMPLEMENTED: scale");
    }

    public void shear(double shx, double shy) {
        log("NOT IMPLEMENTED: shear");
    }

    public void rotate(double theta, double x, double y) {
        log("NOT IMPLEMENTED: rotate");
    }

    public void shiftOrigin(int leftMargin) {
    }

    public Color getBackground() {
        return backgroundColor;
    }

    public Composite getComposite() {
        log("NOT IMPLEMENTED: getComposite");
        return null;
    }

    public void setComposite(Composite comp) {
        log("NOT IMPLEMENTED: setComposite");
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        log("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    public Paint getPaint() {
        log("NOT IMPLEMENTED: getPaint");
        return null;
    }

    public void setPaint(Paint paint) {
        log("NOT IMPLEMENTED: setPaint");
    }

    public RenderingHints getRenderingHints() {
        log("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    public void clip(Shape s) {
        log("NOT IMPLEMENTED: clip");
    }

    public void draw(Shape s) {
        log("NOT IMPLEMENTED: draw");
    }

    public void fill(Shape s) {
        log("NOT IMPLEMENTED: fill");
    }

    public Stroke getStroke() {
        log("NOT IMPLEMENTED: getStroke");
        return null;
    }

    public void setStroke(Stroke s) {
        log("NOT IMPLEMENTED: setStroke");
    }

    /**
     * Builds a new context on each call, with the identity transform.
     */
    public FontRenderContext getFontRenderContext() {
        FontRenderContext frc = new FontRenderContext(null, false, // do not use
                                                                  // antialiasing
                false); // do not use fractional metrics
        return frc;
    }

    public AffineTransform getTransform() {
        log("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    public void setTransform(AffineTransform tx) {
        log("NOT IMPLEMENTED: setTransform");
    }

    public void transform(AffineTransform tx) {
        log("NOT IMPLEMENTED: transform");
    }

    public void drawString(String str, float x, float y) {
        log("NOT IMPLEMENTED: drawString");
    }

    public void drawString(AttributedCharacterIterator iterator, float x,
            float y) {
        log("NOT IMPLEMENTED: drawString");
    }

    public void addRenderingHints(Map hints) {
        log("NOT IMPLEMENTED: addRenderingHints");
    }

    public void setRenderingHints(Map hints) {
        log("NOT IMPLEMENTED: setRenderingHints");
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        log("NOT IMPLEMENTED: hit");
        return false;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        log("NOT IMPLEMENTED: drawRenderedImage");
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        log("NOT IMPLEMENTED: drawRenderableImage");
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        log("NOT IMPLEMENTED: drawImage");
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        log("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        log("NOT IMPLEMENTED: setRenderingHint");
    }

    public boolean drawImage(Image img, AffineTransform xform,
            ImageObserver obs) {
        log("NOT IMPLEMENTED: drawImage");
        return false;
    }

    public void translate(double arg0, double arg1) {
        log("translate double params to origin " + arg0 + " " + arg1);
    }

    public void drawGlyphVector(GlyphVector arg0, float arg1, float arg2) {
        log("draw glyph vector");
    }

    /**
     * Reports that any content fits, whatever its height; getUserSpaceHeight below always returns
     * 0.
     */
    public boolean fitsTheCurrentPage(int height, int fontSize) {
        return true;
    }

    public int getUserSpaceHeight() {
        return 0;
    }

    /**
     * One level of block nesting: collects its RTF in body and, when it closes, hands that text to
     * its parent, or for the root to the owner's endGroup. At depth 0 tables use top-level \row
     * and \cell; deeper blocks use the nested-table controls \itap, \nestcell and \nestrow.
     */
    public static class RtfBlock {
        private StringBuffer body = new StringBuffer();
        private RtfBlock parent;
        /**
         * Number of ancestors, 0 for the root; computed once in the constructor.
         */
        private int depth = 0;
        private RtfGraphics2D owner;
        /**
         * Row definition text. At depth 0 writeRows writes it at once and clears it; in nested
         * blocks it waits until endRow writes it after the cells, where RTF nested tables carry
         * their row properties. closeBlock of a child also appends it.
         */
        private String rowProperties = "";
        /**
         * Set by beginNested when a child block begins; cleared by appendText, or by a top-level
         * closeCell, which then writes an empty cell paragraph.
         */
        private boolean justOpened = false;
        /**
         * Set by appendText and cleared by endCell when a cell's content begins.
         */
        private boolean textWritten = false;
        /**
         * Controls added through appendTrackedText since the last closeCell; appendText writes
         * them again before the first text after a child block began.
         */
        private String pendingText;
        private Color blockColor;
        private boolean keepNext;
        private boolean keepLines;
        /**
         * Table indent in twips, from the left margin given to beginBlock; topSpacing above 0 puts
         * a \line before a root block, and bottomSpacing above 0 puts one after any block.
         */
        private int indent = 0;
        private int topSpacing = 0;
        private int bottomSpacing = 0;

        public String getRowProperties() {
            return this.rowProperties;
        }

        public boolean hasText() {
            return this.textWritten;
        }

        /**
         * Depth counts the parent and each ancestor above it: a child of the root gets 1, and its
         * child gets 2.
         */
        public RtfBlock(RtfBlock parent, RtfGraphics2D owner, int indent,
                int topSpacing, int rightSpacing, int bottomSpacing) {
            this.parent = parent;
            this.indent = indent;
            this.topSpacing = topSpacing;
            this.bottomSpacing = bottomSpacing;
            this.owner = owner;
            if (parent != null) {
                depth++;
                RtfBlock rb = parent;
                while ((rb = rb.getParent()) != null) {
                    depth++;
                }
            }
        }

        /**
         * Writes the opening braces. The root opens two groups, one closed by closeBlock and the
         * other by the owner's endGroup, while nested blocks open one. A paragraph break follows
         * unless the block is atomic with no top spacing.
         */
        public void openBlock(Color color, boolean atomic) {
            blockColor = color;
            owner.registerColor(color);
            if (depth == 0) {
                if (atomic && topSpacing <= 0) {
                    this.body.append("{{\n");
                } else {
                    if (topSpacing > 0) {
                        this.body.append("\\line");
                    }
                    this.body.append("{{\n\\par\n");
                }
            } else {
                if (atomic && topSpacing <= 0) {
                    this.body.append("{\n");
                } else {
                    this.body.append("{\n\\par\n");
                }
            }
        }

        /**
         * Closes the block's group. A nested block also adds its parent's current row properties
         * and then appends its whole body to the parent through appendText, which puts the
         * parent's tracked controls first and marks the parent as holding text.
         */
        public void closeBlock() {
            if (depth == 0) {
                this.body.append("\\pard}\n");
            } else {
                this.body.append("}").append(
                        this.parent.getRowProperties());
            }
            if (bottomSpacing > 0) {
                this.body.append("\\line");
            }
            if (depth != 0) {
                this.parent.appendText(this.toString());
            }
        }

        /**
         * Builds the row definition from cells already in twips: row alignment from the first
         * cell, height and indent, and for each visible cell its vertical alignment, vertical
         * merge, borders, padding, shading and right edge. Null or empty cells do nothing.
         */
        public void writeRows(TableCell[] cells, Color rowColor,
                boolean keepNext, boolean keepLines) {
            if (cells == null || cells.length == 0) {
                return;
            }
            this.keepNext = keepNext;
            this.keepLines = keepLines;
            // The row height is the smallest cell height; \trrh is left out only when that minimum
            // equals Short.MAX_VALUE.
            int rowHeight = cells[0].rowHeight;
            for (int i = 1; i < cells.length; i++) {
                rowHeight = Math.min(rowHeight, cells[i].rowHeight);
            }
            owner.registerColor(rowColor);
            this.rowProperties = "";
            // Row alignment comes from the first cell only.
            if ("left".equals(cells[0].align)) {
                this.rowProperties += "\\trql";
            } else if ("right".equals(cells[0].align)) {
                this.rowProperties += "\\trqr";
            } else if ("center".equals(cells[0].align)) {
                this.rowProperties += "\\trqc";
            }
            // Top level: the definition starts with \trowd and is written into the body now, ahead
            // of the cell contents.
            if (depth == 0) {
                this.rowProperties = "\\trowd" + this.rowProperties;
                if (rowHeight != Short.MAX_VALUE) {
                    this.rowProperties += "\\trrh" + rowHeight;
                }
                if (indent > 0) {
                    // \tblindtype3 marks the \tblind value as twips.
                    this.rowProperties += "\\tblindtype3\\tblind" + indent;
                }
                this.rowProperties += "\n";
                for (int i = 0; i < cells.length; i++) {
                    // Hidden cells get no \cellx, so they take no column in the output row.
                    if (cells[i].hidden) {
                        continue;
                    }
                    // Cells default to vertically centered; only 'top' and 'bottom' change that.
                    String align = "\\clvertalc";
                    if (cells[i].valign != null) {
                        if (cells[i].valign.equals("top")) {
                            align = "\\clvertalt";
                        } else if (cells[i].valign.equals("bottom")) {
                            align = "\\clvertalb";
                        }
                    }
                    String merged = "";
                    // \clvmgf starts a vertically merged range and \clvmrg continues it.
                    if (cells[i].mergeStart) {
                        merged = "\\clvmgf";
                    } else if (cells[i].mergeContinue) {
                        merged = "\\clvmrg";
                    }

                    // Shading comes from the cell color, else the row color, else the block color.
                    // Colors are looked up here but not registered, so a color missing from the
                    // table leaves the cell with \clshdrawnil. A cell with its own color does not
                    // fall back to the row color even when the lookup fails.
                    int bkColorIndex = -1;
                    Integer obj;
                    if (cells[i].background != null) {
                        obj = (Integer) owner.colorIndexes
                                .get(cells[i].background.toString());
                        if (obj != null) {
                            bkColorIndex = obj.intValue();
                        }
                    } else if (rowColor != null) {
                        obj = (Integer) owner.colorIndexes.get(rowColor
                                .toString());
                        if (obj != null) {
                            bkColorIndex = obj.intValue();
                        }
                    } else if (blockColor != null) {
                        obj = (Integer) owner.colorIndexes.get(blockColor
                                .toString());
                        if (obj != null) {
                            bkColorIndex = obj.intValue();
                        }
                    }

                    // A zero border width writes \brdrnil and others a single border of that
                    // width; the \clpadf*3 controls mark the padding values as twips, and \cellx
                    // is the cell's right edge.
                    this.rowProperties
                            += align
                                    + merged
                                    + "\\clbrdrt"
                                    + (cells[i].border.top == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.top)
                                    + "\\clbrdrb"
                                    + (cells[i].border.bottom == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.bottom)
                                    + "\\clbrdrl"
                                    + (cells[i].border.left == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.left)
                                    + "\\clbrdrr"
                                    + (cells[i].border.right == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.right)
                                    + "\\clpadl" + cells[i].padding.left
                                    + "\\clpadr" + cells[i].padding.right
                                    + "\\clpadt" + cells[i].padding.top
                                    + "\\clpadb" + cells[i].padding.bottom
                                    + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"
                                    + (bkColorIndex < 0 ? "\\clshdrawnil"
                                            : "\\clcbpat" + bkColorIndex
                                                    + "\\clcbpatraw"
                                                    + bkColorIndex)
                                    + "\\cellx" + cells[i].cellEdge + "\n";
                }
                // Cleared so that a child's closeBlock adds no top-level row definition.
                this.body.append(this.rowProperties);
                this.rowProperties = "";
            } else {
                // Nested: \itap sets the table depth, one more than the block depth, and the row
                // definition is kept for endRow; it lacks \trowd, which endRow supplies.
                this.body.append("\\pard\\itap").append(depth + 1);
                if (rowHeight != Short.MAX_VALUE) {
                    this.rowProperties += "\\trrh" + rowHeight;
                }
                if (indent > 0) {
                    this.rowProperties += "\\tblindtype3\\tblind" + indent;
                }
                this.rowProperties += "\n";
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i].hidden) {
                        continue;
                    }
                    String align = "\\clvertalc";
                    if (cells[i].valign != null) {
                        if (cells[i].valign.equals("top")) {
                            align = "\\clvertalt";
                        } else if (cells[i].valign.equals("bottom")) {
                            align = "\\clvertalb";
                        }
                    }

                    int bkColorIndex = -1;
                    Integer obj;
                    if (cells[i].background != null) {
                        obj = (Integer) owner.colorIndexes
                                .get(cells[i].background.toString());
                        if (obj != null) {
                            bkColorIndex = obj.intValue();
                        }
                    } else if (rowColor != null) {
                        obj = (Integer) owner.colorIndexes.get(rowColor
                                .toString());
                        if (obj != null) {
                            bkColorIndex = obj.intValue();
                        }
                    } else if (blockColor != null) {
                        obj = (Integer) owner.colorIndexes.get(blockColor
                                .toString());
                        if (obj != null) {
                            bkColorIndex = obj.intValue();
                        }
                    }

                    String merged = "";
                    if (cells[i].mergeStart) {
                        merged = "\\clvmgf";
                    } else if (cells[i].mergeContinue) {
                        merged = "\\clvmrg";
                    }

                    this.rowProperties
                            += align
                                    + merged
                                    + "\\clbrdrt"
                                    + (cells[i].border.top == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.top)
                                    + "\\clbrdrb"
                                    + (cells[i].border.bottom == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.bottom)
                                    + "\\clbrdrl"
                                    + (cells[i].border.left == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.left)
                                    + "\\clbrdrr"
                                    + (cells[i].border.right == 0 ? "\\brdrnil"
                                            : "\\brdrs\\brdrw"
                                                    + cells[i].border.right)
                                    + "\\clpadl" + cells[i].padding.left
                                    + "\\clpadr" + cells[i].padding.right
                                    + "\\clpadt" + cells[i].padding.top
                                    + "\\clpadb" + cells[i].padding.bottom
                                    + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"
                                    + (bkColorIndex < 0 ? "\\clshdrawnil"
                                            : "\\clcbpat" + bkColorIndex
                                                    + "\\clcbpatraw"
                                                    + bkColorIndex)
                                    + "\\cellx" + cells[i].cellEdge + "\n";
                }
            }
        }

        /**
         * A top-level row closes with \row. A nested row writes its stored definition inside
         * \*\nesttableprops, then \nestrow and a \nonesttables paragraph for readers without
         * nested tables, and clears the definition.
         */
        public void endRow() {
            if (depth == 0) {
                this.body.append("\\pard\\intbl\\row\n");
            } else {
                this.body.append("{{\\*\\nesttableprops\\trowd ")
                        .append(this.rowProperties)
                        .append("\\nestrow}{\\nonesttables\\par}\\ltrrow}\n");
                rowProperties = "";
            }
        }

        /**
         * With remove set, writes an empty cell end at once. Otherwise it starts the cell's
         * content, a top-level cell with \pard\intbl and a nested one with only the keep flags
         * from the last writeRows, and clears textWritten.
         */
        public void endCell(boolean remove) {
            if (remove) {
                if (this.depth == 0) {
                    this.body.append("\\pard\\intbl\\cell\n");
                } else {
                    this.body.append("{}");
                    this.body.append("\\nestcell{\\nonesttables\\par}\n");
                }
                return;
            }
            this.textWritten = false;
            if (depth == 0) {
                this.body.append("\\pard\\intbl"
                        + (this.keepNext ? "\\keepn" : "")
                        + (this.keepLines ? "\\keep" : ""));
            } else {
                this.body.append(
                        (this.keepNext ? "\\keepn" : "")
                                + (this.keepLines ? "\\keep" : ""));
            }
        }

        /**
         * Ends the current cell. A top-level cell in which a child block began, with nothing
         * appended since, writes \pard\intbl{\cell}; otherwise \plain resets character formatting
         * before \cell. Tracked controls are dropped before the next cell.
         */
        public void closeCell() {
            if (depth == 0) {
                if (justOpened) {
                    this.body.append("\\pard\\intbl{\\cell}");
                    justOpened = false;
                } else {
                    this.body.append("\\plain\\cell");
                }
            } else {
                this.body.append("\\nestcell{\\nonesttables\\par}");
            }
            this.body.append("\n");
            this.pendingText = null;
        }

        /**
         * Marks the block as holding text; the first append after a child block began first
         * repeats the controls tracked since the last closeCell.
         */
        public void appendText(String str) {
            this.textWritten = true;
            if (justOpened) {
                if (this.pendingText != null) {
                    this.body.append(this.pendingText);
                }
                justOpened = false;
            }
            this.body.append(str);
        }

        /**
         * Appends a control and records it, without marking the block as holding text.
         */
        public void appendTrackedText(String text) {
            if (this.pendingText == null) {
                this.pendingText = text;
            } else {
                this.pendingText += text;
            }
            this.body.append(text);
        }

        /**
         * Flags this block so its next appendText, normally the child's own text from closeBlock,
         * repeats the tracked controls first.
         */
        public RtfBlock beginNested(boolean keepInTable, int leftMargin,
                int topMargin, int rightMargin, int bottomMargin) {
            justOpened = true;
            return new RtfBlock(this, owner, leftMargin, topMargin,
                    rightMargin, bottomMargin);
        }

        public String toString() {
            return body.toString();
        }

        public RtfBlock getParent() {
            return parent;
        }
    }

}
