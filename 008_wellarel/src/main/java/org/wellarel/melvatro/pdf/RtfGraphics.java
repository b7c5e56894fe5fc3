/*
 * Renders a document as RTF text by serving as a Graphics2D target and as the receiver of layout
 * callbacks for paragraphs, lists, tables, links and images. Output runs in two phases. In phase 1
 * the callbacks only gather fonts, colours and list templates into table strings. In phase 2,
 * start prints the RTF header with those tables, and the content is then appended to a string
 * buffer that is flushed to the stream. Text and control words pass through write, writeControl
 * and writeText, which send them to the open TableBuilder inside a cell and to the buffer
 * otherwise. Pixel measurements become twips through one factor derived from the content width.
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

import org.wellarel.font.FontDescriptor;
import org.wellarel.html.doc.view.WmfEncoder;

/**
 * The colour, font and clip fields below serve the Graphics2D getters and change detection. Only
 * the RTF strings written by the callbacks reach the stream, and most shape-drawing methods do
 * nothing.
 */
public class RtfGraphics extends Graphics2D implements RtfListener, RtfDocumentHandler {
    /**
     * Divisor for twipsPerPixel; clones made by create receive the same value.
     */
    private int dpi;
    private Dimension pageSize;
    /**
     * Page margins, multiplied by 20 when printed, so they are in the same unit as pageSize.
     */
    private Insets margins;
    private int contentWidthTwips;
    /**
     * Factor applied to every pixel measurement before it is written as twips.
     */
    private double twipsPerPixel;
    private int lastListId = -1;
    private int spareCounter = 0;
    /**
     * Top-level RTF text waiting for flushBuffer. It is bypassed while a table builder is current
     * and replaced by a new builder on each flush.
     */
    private StringBuilder buffer = new StringBuilder();
    private Color color = null;
    private Color background = null;
    private Font font = null;
    /**
     * Control words for the current font family, style and size. List templates and list items
     * repeat them inside their own groups so they keep the running font. The initial \f1 matches
     * the first font table index.
     */
    private String fontCommand = "\\f1";
    /**
     * Last \cf colour control; list items repeat it inside their groups.
     */
    private String colorCommand = "";
    private Rectangle clip;
    private String title;
    private String author;
    /**
     * Body of \colortbl in registration order. Entry n, counting from 1, is the index stored in
     * colorIndices, because start prints an empty default entry first.
     */
    private String colorTable = "";
    /**
     * Maps Color.toString(), which holds only the red, green and blue values, to the 1-based
     * colour table index.
     */
    private HashMap colorIndices = new HashMap();
    private String fontTable = "";
    /**
     * Maps a font family name to its 1-based \f index; fontTable holds the matching entries in the
     * same order.
     */
    private HashMap fontIndices = new HashMap();
    /**
     * Accumulated \list entries and their \listoverride entries, which start prints as two
     * destinations.
     */
    private String listTable = "";
    private String listOverrideTable = "";
    /**
     * Left indent for list levels 0 to 8: 720 twips plus 360 per level. List paragraphs pair it
     * with \fi-360, so the marker hangs 360 twips left of the text.
     */
    private static final int[] indentTwips = new int[]{720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600};
    /**
     * Maps a document level, as a decimal string, to the list id assigned in phase 1. Created
     * lazily on the first template.
     */
    private HashMap listIds;
    private int listTemplateCount = 0;
    /**
     * ListLevel objects of the list items still open; endParagraph pops them and start clears
     * them.
     */
    private Stack listLevels = new Stack();
    /**
     * True right after a list paragraph ended with \par, so the next list item does not add its
     * own break.
     */
    private boolean paragraphEnded = false;
    /**
     * Builder of the innermost open table cell; null outside tables, which sends output to buffer
     * instead.
     */
    private TableBuilder table;
    /**
     * Enclosing builders saved by beginCell and restored by endTable.
     */
    private Stack tableStack = new Stack();
    /**
     * Gates every callback that produces output.
     */
    private boolean enabled = true;
    /**
     * Set after any control word is written, so the next text gets a leading space. RTF absorbs
     * one space after a control word, so "old" written after \b becomes "\b old" rather than the
     * different word \bold.
     */
    private boolean needSpace = true;
    /**
     * True at the start of a paragraph or cell. Leading spaces of the next text are trimmed, and
     * whitespace-only text is dropped.
     */
    private boolean atLineStart = true;
    /**
     * True right after a block or table ended; treated like a line start by writeText.
     */
    private boolean afterBlock = false;
    /**
     * Set by requestSpacing to keep the leading spaces of the next text; beginBlock clears it.
     */
    private boolean spacingPending = false;
    private boolean titlePage;
    /**
     * Makes setMarginExtras take effect only on its first call.
     */
    private boolean marginsSet = false;
    /**
     * Extra margins in pixels, converted with twipsPerPixel and added to the page margins in
     * start.
     */
    private int leftExtra = 0;
    private int topExtra = 0;
    private int rightExtra = 0;
    private int bottomExtra = 0;
    /**
     * Right-to-left flag, also read by TableBuilder for row and paragraph direction.
     */
    public boolean rtl;
    private PrintStream out;
    /**
     * Set by justify alignment until endBlock; while set, lineBreak writes a paragraph break
     * instead of \line.
     */
    private boolean contextualSpacing;
    /**
     * Current pass: 1 collects table entries only, 2 writes content.
     */
    private int phase;
    /**
     * Insets of the open blocks, innermost on top; beginBlock sums them into cumulative indents.
     */
    private Stack insetStack = new Stack();
    /**
     * False for instances made by create, which share the stream of the instance that made them.
     */
    private boolean ownsStream = true;

    /**
     * Stores the page size and margins by reference and derives the twips factor once. The stream
     * is wrapped in a PrintStream, which encodes with the platform default charset; escapeRtf has
     * already turned non-ASCII text into Unicode control words.
     */
    public RtfGraphics(OutputStream out, int dpi, Dimension pageSize, Insets margins, boolean titlePage, boolean rtl) {
        this.dpi = dpi;
        this.pageSize = pageSize;
        this.margins = margins;
        this.titlePage = titlePage;
        this.rtl = rtl;
        // Example: width 595 with margins 36 and 36 gives 523 * 20 = 10460 twips.
        this.contentWidthTwips = (pageSize.width - margins.left - margins.right) * 20;
        // Math.max keeps a zero or negative dpi from dividing by zero. Example: 10460 twips over
        // dpi 800 gives 13.075 twips per pixel.
        this.twipsPerPixel = (double)this.contentWidthTwips / (double)Math.max(1, dpi);
        this.out = new PrintStream(out);
    }

    /**
     * Called once per phase. The tables printed in phase 2 contain whatever fonts, colours and
     * list templates the callbacks registered before this call. Entries added later stay in the
     * strings and are not printed by this call.
     */
    public void start(int phase) {
        this.phase = phase;
        // Reset so the first font request of the phase writes its control words again.
        this.font = null;
        this.listLevels.clear();
        this.paragraphEnded = false;
        if (phase == 2) {
            // Title and author were escaped in their setters; each is left out when null.
            String rtf = "{\\rtf1\n" + "{\\info" + (this.title != null ? '\n' + "{\\title " + this.title + "}" : "") + (this.author != null ? "\n{\\author " + this.author + "}" : "") + '\n' + "}\n";
            // A fixed footer notice with a hyperlink field goes into the section defaults, and
            // \titlepg adds separate first-page header and footer groups. Page and paper sizes are
            // the page dimensions times 20. Margins add the pixel extras in twips, rounded half
            // up: left 36, leftExtra 10 and factor 13.075 give 720 + 130.75 + 0.5, truncated to
            // 851. The default size is 16 pixels in half points: (int)(16 * 13.075 / 10 + 0.5) =
            // 21.
            rtf = rtf + "{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://www.vendor.example/\"}}{\\fldrslt{\\ul http://www.vendor.example}}}\\par}" + (this.titlePage ? "\\titlepg\\sbkpage" : "") + "\\pgwsxn" + (int)(this.pageSize.getWidth() * 20.0D) + "\\pghsxn" + (int)(this.pageSize.getHeight() * 20.0D) + "\\paperw" + (int)(this.pageSize.getWidth() * 20.0D) + "\\paperh" + (int)(this.pageSize.getHeight() * 20.0D) + "\\headery" + this.margins.top * 20 + "\\footery" + this.margins.bottom * 20 + "\\margl" + (int)((double)(this.margins.left * 20) + (double)this.leftExtra * this.twipsPerPixel + 0.5D) + "\\margr" + (int)((double)(this.margins.right * 20) + (double)this.rightExtra * this.twipsPerPixel + 0.5D) + "\\margt" + (int)((double)(this.margins.top * 20) + (double)this.topExtra * this.twipsPerPixel + 0.5D) + "\\margb" + (int)((double)(this.margins.bottom * 20) + (double)this.bottomExtra * this.twipsPerPixel + 0.5D) + "\\marglsxn" + (int)((double)(this.margins.left * 20) + (double)this.leftExtra * this.twipsPerPixel + 0.5D) + "\\margrsxn" + (int)((double)(this.margins.right * 20) + (double)this.rightExtra * this.twipsPerPixel + 0.5D) + "\\margtsxn" + (int)((double)(this.margins.top * 20) + (double)this.topExtra * this.twipsPerPixel + 0.5D) + "\\margbsxn" + (int)((double)(this.margins.bottom * 20) + (double)this.bottomExtra * this.twipsPerPixel + 0.5D) + "\\widowctrl\\f1\\i0\\b0\\fs" + (int)(16.0D * this.twipsPerPixel / 10.0D + 0.5D);
            this.out.print(rtf);
            // Each table is emitted only when something was registered. The colour table starts
            // with an empty entry, so registered indices begin at 1.
            if (!"".equals(this.fontTable)) {
                this.out.print("{\\fonttbl" + this.fontTable + "\n}\n");
            }

            if (!"".equals(this.colorTable)) {
                this.out.print("{\\colortbl;" + this.colorTable + "\n}\n");
            }

            this.out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
            // Printed together, because every list entry has exactly one override whose \ls number
            // equals its list id.
            if (!"".equals(this.listTable)) {
                this.out.print("{\\*\\listtable" + this.listTable + "}\n");
                this.out.print("{\\listoverridetable" + this.listOverrideTable + "}\n");
            }

            this.flushBuffer();
        }

    }

    /**
     * Only the first call is kept. The values are pixels, converted in start, so they must arrive
     * before start(2) to affect the page setup.
     */
    @Override
    public void setMarginExtras(int left, int top, int right, int bottom) {
        if (!this.marginsSet) {
            this.leftExtra = left;
            this.topExtra = top;
            this.rightExtra = right;
            this.bottomExtra = bottom;
            this.marginsSet = true;
        }

    }

    /**
     * With first set, opens a \headerf group, the first-page header used when the section has
     * \titlepg. The group stays open until endHeader.
     */
    public void beginHeader(boolean first) {
        if (first) {
            this.write("\n{\\headerf\\pard");
        } else {
            this.write("\n{\\header\\pard");
        }

    }

    public void endHeader() {
        this.write("}");
    }

    /**
     * Opens a footer group like beginHeader and seeds it with the fixed notice and a hyperlink
     * field. The closing \line puts the caller's footer content on a new line.
     */
    public void beginFooter(boolean first) {
        if (first) {
            this.write("\n{\\footerf\\pard");
        } else {
            this.write("\n{\\footer\\pard");
        }

        this.write("\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://www.vendor.example/\"}}{\\fldrslt{\\ul http://www.vendor.example}}}\\line\n");
    }

    public void endFooter() {
        this.write("}");
    }

    /**
     * Prints and flushes the top-level buffer, then starts a new one. Text held in an open table
     * builder stays there until endTable moves it to the buffer.
     */
    public void flushBuffer() {
        this.out.print(this.buffer.toString());
        this.out.flush();
        this.buffer = new StringBuilder();
    }

    /**
     * Appends escaped text in phase 2 only. Leading spaces are trimmed at a line start or after a
     * block unless requestSpacing asked for them. A separating space is added after a control
     * word, and whitespace-only text at a line start or after a block is dropped. Example: right
     * after beginBlock, "  Hello" becomes "Hello", then " Hello", because beginBlock's writes left
     * needSpace set.
     */
    public void writeText(String text) {
        if (this.phase == 2 && this.enabled) {
            if (text != null && !text.equals("")) {
                String escaped = this.escapeRtf(text);
                // trim sees the escaped text, so a no-break space, now \~, counts as content.
                boolean blank = escaped.trim().equals("");
                if (!blank && !this.spacingPending && (this.atLineStart || this.afterBlock) && escaped.startsWith(" ")) {
                    for(int i = 0; i < escaped.length(); ++i) {
                        if (escaped.charAt(i) != ' ') {
                            escaped = escaped.substring(i);
                            break;
                        }
                    }
                }

                // The space is added after trimming, so it survives as the control-word delimiter.
                if (this.needSpace) {
                    escaped = " " + escaped;
                }

                // Text is appended when the position is mid-line, or when it has content.
                // Appending it marks the paragraph as holding text.
                if (!this.atLineStart && !this.afterBlock || !blank) {
                    // Inside a cell the text goes to the builder, whose appendText also marks the
                    // cell as having content.
                    if (this.table != null) {
                        this.table.appendText(escaped);
                    } else {
                        this.buffer.append(escaped);
                    }

                    this.atLineStart = false;
                    this.afterBlock = false;
                    this.paragraphEnded = false;
                    this.needSpace = false;
                }
            }
        }
    }

    // Escapes RTF control characters; characters outside printable ASCII become RTF unicode control words.
    private String escapeRtf(String text) {
        if (text != null && text.length() != 0) {
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch != '{' && ch != '}' && ch != '\\') {
                    // 160 is the no-break space, written as the RTF control symbol \~.
                    if (ch == 160) {
                        sb.append("\\~");
                    } else if ((ch <= 31 || ch >= 128) && ch != '\n') {
                        sb.append("\\u" + (short)ch + "?");
                    } else {
                        sb.append(ch);
                    }
                } else {
                    // Braces and backslash get a backslash prefix, so { becomes \{.
                    sb.append('\\').append(ch);
                }
            }

            // When the input holds the marker $[/], the markers $[/], $[<] and $[>] in the escaped
            // result become a raw backslash and braces, so callers can pass control words through
            // the escaping. Without $[/], the other two markers stay as they are.
            return text.indexOf("$[/]") >= 0 ? PD4OutputStream.replace(PD4OutputStream.replace(PD4OutputStream.replace(sb.toString(), "$[/]", "\\"), "$[<]", "{"), "$[>]", "}") : sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Appends raw RTF without escaping, so callers must pass balanced groups and already escaped
     * text. Every call sets needSpace, so text written next is kept apart from the control word
     * this call may end with.
     */
    public void write(String s) {
        if (this.phase == 2 && this.enabled) {
            if (this.table != null) {
                this.table.appendText(s);
            } else {
                this.buffer.append(s);
            }

            this.needSpace = true;
        }

    }

    /**
     * Like write, but inside a cell it goes through appendPending. That also records the control
     * words, so TableBuilder.appendText can repeat them when a pending empty cell gets its first
     * text.
     */
    public void writeControl(String s) {
        if (this.phase == 2 && this.enabled) {
            if (this.table != null) {
                this.table.appendPending(s);
            } else {
                this.buffer.append(s);
            }

            this.needSpace = true;
        }

    }

    private boolean isAtLineStart() {
        return this.atLineStart;
    }

    /**
     * True when a builder exists and has received no text since it was created or since its last
     * endCellContent. beginBlock uses this to avoid ending a paragraph at the very start of a
     * cell.
     */
    public boolean isTableOpen() {
        if (this.table != null) {
            return !this.table.hasText();
        } else {
            return false;
        }
    }

    /**
     * Strips the last occurrence of suffix from the active text, together with any whitespace
     * after it, and reports whether it did. It fails when non-whitespace follows the suffix. In a
     * cell only the builder's unflushed body is searched, which flushTail cuts to its last ten
     * characters. Example: buffer "a\n\par}\n" with suffix "\n\par}" is cut to "a".
     */
    public boolean removeTrailing(String suffix) {
        if (suffix != null && !suffix.equals("")) {
            StringBuilder builder;
            if (this.table != null) {
                builder = this.table.body;
            } else {
                builder = this.buffer;
            }

            if (builder.length() == 0) {
                return false;
            } else {
                int index = builder.lastIndexOf(suffix);
                if (index < 0) {
                    return false;
                } else {
                    for(int i = index + suffix.length(); i < builder.length(); ++i) {
                        if (!Character.isWhitespace(builder.charAt(i))) {
                            return false;
                        }
                    }

                    if (this.table != null) {
                        this.table.body.setLength(index);
                    } else {
                        this.buffer.setLength(index);
                    }

                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Writes a picture of the given size with fixed embedded data: a \shppict group carrying JPEG
     * data and a \nonshppict alternative carrying WMF data, both scaled through the goal sizes.
     * Alignment is set through setHorizontalAlign before the picture text is written.
     */
    @Override
    public void writeAlignedPicture(int width_px, int height_px, String align) {
        // Pixels to twips, rounded half up. Example: 100 px at factor 15 gives 1500.5, truncated
        // to 1500.
        int width = (int)((double)width_px * this.twipsPerPixel + 0.5D);
        int height = (int)((double)height_px * this.twipsPerPixel + 0.5D);
        // Unknown align values leave the line without an alignment control.
        String alignStr = "";
        if ("left".equals(align)) {
            alignStr = "\\ql";
        } else if ("right".equals(align)) {
            alignStr = "\\qr";
        } else if ("center".equals(align)) {
            alignStr = "\\qc";
        }

        // \pard after the picture resets paragraph properties, so inside a table it must repeat
        // \intbl and the depth to keep the following text in the cell.
        String tableLevel = "";
        if (this.table != null) {
            tableLevel = "\\intbl\\itap" + this.table.nestLevel();
        }

        String shppict = "{{\\line" + alignStr + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + height
                + "\\pichgoal" + width
                + "\\jpegblip\nffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n{\\pict\\picw26\\pich26\\picwgoal"
                + height + "\\pichgoal" + width
                + "\\wmetafile8\\blipupi-96\n0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\nc000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\nff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n00002701ffff030000000000}}\\par\\pard}}\\pard"
                + tableLevel + "";
        this.setHorizontalAlign(align);
        this.write(shppict);
    }

    /**
     * Flushes pending text, closes the {\rtf1 group opened in start, then closes the stream. An
     * instance made by create only flushes, since the stream belongs to the instance that made it.
     */
    @Override
    public void dispose() {
        this.flushBuffer();
        if (!this.ownsStream) {
            return;
        }
        this.out.print("}\n");
        this.out.flush();
        this.out.close();
    }

    /**
     * Escaped once here so start can insert it directly.
     */
    public void setTitle(String title) {
        this.title = this.escapeRtf(title);
    }

    public void setAuthor(String author) {
        this.author = this.escapeRtf(author);
    }

    /**
     * Writes an ignorable \bkmkstart destination with the escaped name; bookmarkEnd must be called
     * with the same name to close the range.
     */
    @Override
    public void bookmarkStart(String name) {
        this.write("{\\*\\bkmkstart " + this.escapeRtf(name) + "}");
    }

    @Override
    public void bookmarkEnd(String name) {
        this.write("{\\*\\bkmkend " + this.escapeRtf(name) + "}");
    }

    /**
     * Bit 1 opens an underline group, bit 2 a strike-through group and bit 4 a plain group. Each
     * set bit opens its own group.
     */
    @Override
    public void beginCharStyle(int styles) {
        if ((styles & 1) > 0) {
            this.write("{\\ul1");
        }

        if ((styles & 2) > 0) {
            this.write("{\\strike");
        }

        if ((styles & 4) > 0) {
            this.write("{");
        }

    }

    /**
     * Any non-zero mask resets character formatting and underline, then closes one group.
     */
    @Override
    public void endCharStyle(int styles) {
        if (styles > 0) {
            this.write("\\plain\\ulnone}");
        }

    }

    /**
     * Opens a HYPERLINK field with the escaped URL. The result group stays open, so the link text
     * written next becomes the visible field result, underlined when autoUnderline is set.
     */
    @Override
    public void beginLink(String url, boolean autoUnderline) {
        if (autoUnderline) {
            this.write("{\\field{\\*\\fldinst{HYPERLINK \"" + this.escapeRtf(url) + "\"}}{\\fldrslt{\\ul" + '\n');
        } else {
            this.write("{\\field{\\*\\fldinst{HYPERLINK \"" + this.escapeRtf(url) + "\"}}{\\fldrslt{" + '\n');
        }

    }

    /**
     * Closes the result, fldrslt and field groups opened by beginLink; the trailing space keeps
     * following text apart. The font is forgotten because closing groups restores the earlier
     * formatting, so the next font request must write its controls again.
     */
    @Override
    public void endLink(boolean autoUnderline) {
        if (autoUnderline) {
            this.write("\\ul0}}} ");
        } else {
            this.write("}}} ");
        }

        this.font = null;
    }

    /**
     * Builds one nine-level \list entry and its \listoverride. Ids are assigned only in phase 1,
     * counting from 1 and stored by docLevel; in other phases the entry is built with id 0.
     * Unordered lists cycle three bullet characters over the levels. Ordered lists show the level
     * number followed by a period.
     */
    @Override
    public void defineListTemplate(boolean orderedList, int type, int docLevel) {
        if (this.enabled) {
            String levelInfo = "\\levelnfc";
            String template = null;
            // Maps the type to an RTF \levelnfc number-format code. An unlisted type leaves
            // template null, which falls back below to 23 (bullet) for unordered and 0 (decimal)
            // for ordered lists.
            switch(type) {
                case 0:
                    template = levelInfo + "255";
                    break;
                case 1:
                    template = levelInfo + "4";
                    break;
                case 2:
                    template = levelInfo + "3";
                    break;
                case 3:
                    template = levelInfo + "2";
                    break;
                case 4:
                    template = levelInfo + "1";
                    break;
                case 5:
                    template = levelInfo + "23";
                    break;
                case 6:
                    template = levelInfo + "18";
            }

            int id = 0;
            if (this.phase == 1) {
                ++this.listTemplateCount;
                id = this.listTemplateCount;
                if (this.listIds == null) {
                    this.listIds = new HashMap();
                }

                // Keyed by docLevel, so a later template for the same level replaces the id that
                // beginListItem finds, while the earlier entry stays in the table.
                this.listIds.put("" + docLevel, new Integer(id));
            }

            if (!orderedList) {
                if (template == null) {
                    template = levelInfo + "23";
                }

                // Each level is left-justified (\leveljc0), starts at 1, puts a tab after the
                // marker (\levelfollow0) and hangs the marker with \fi-360 and the level's indent.
                // \'01 declares marker text one character long.
                this.listTable = this.listTable + "{\\list\\listtemplateid" + id + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[0] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[1] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[2] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[3] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[4] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[5] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[6] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[7] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + this.fontCommand + "\\dbch\\fi-360\\li" + indentTwips[8] + "}" + "\\listid" + id + "}\n";
                // The override number \ls equals the list id, which beginListItem writes.
                this.listOverrideTable = this.listOverrideTable + "{\\listoverride\\listid" + id + "\\listoverridecount0\\ls" + id + "}\n";
            }

            if (orderedList) {
                if (template == null) {
                    template = levelInfo + "0";
                }

                // \'02 declares two characters: the placeholder \'0N for the number of level N,
                // counting from 0, and a period. \levelnumbers\'01 marks the placeholder at offset
                // 1. Example: level 2 uses \'02\'02. and shows the third-level number followed by
                // a period.
                this.listTable = this.listTable + "{\\list\\listtemplateid" + id + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[0] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[1] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[2] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[3] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[4] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[5] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[6] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[7] + "}\n" + "{\\listlevel" + template + "\\leveljc0\\levelstartat1\\levelfollow0{" + this.fontCommand + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + this.fontCommand + "\\fi-360\\li" + indentTwips[8] + "}" + "\\listid" + id + "}\n";
                this.listOverrideTable = this.listOverrideTable + "{\\listoverride\\listid" + id + "\\listoverridecount0\\ls" + id + "}\n";
            }
        }

    }

    /**
     * Opens a list paragraph that stays open until endParagraph. It writes \pard, a \listtext
     * group with the visible marker (the escaped prefix when doc1stNested is set, a bullet
     * otherwise), the \ilvl and \ls properties with indents, then opens more groups, leaving three
     * for endParagraph to close. A ListLevel records the properties for later paragraphs of the
     * same item.
     */
    @Override
    public void beginListItem(int nesting, boolean doc1stNested, String prefix, int docLevel) {
        if (this.enabled) {
            // Clamped to 0..8 because nesting indexes indentTwips and an RTF list has nine levels.
            // Example: nesting 11 uses level 8 and indent 3600.
            if (nesting < 0) {
                nesting = 0;
            }

            if (nesting > 8) {
                nesting = 8;
            }

            // Falls back to list 1 when no template was registered for docLevel.
            int id = 1;
            if (this.listIds != null) {
                Integer idObj = (Integer)this.listIds.get("" + docLevel);
                if (idObj != null) {
                    id = idObj;
                }
            }

            String textToBreak = "";
            // \intbl with \itap keeps the list paragraph inside the current cell at its nesting
            // depth.
            if (this.table != null) {
                textToBreak = "\\intbl\\itap" + this.table.nestLevel();
            }

            String rtlTag = this.rtl ? "\\rtlpar" : "\\ltrpar\\ltrch";
            // Ends a running paragraph first, so the item starts on its own line. Skipped when a
            // paragraph just ended, at a line start, or right after a block.
            if (!this.paragraphEnded && !this.atLineStart && !this.afterBlock) {
                this.write("{\\par}");
            }

            if (doc1stNested) {
                this.write("{\\pard\n" + textToBreak + "\\plain" + rtlTag + " " + this.fontCommand + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + this.colorCommand + "\\kerning1\\hich\\dbch\\loch" + "{\\listtext\\pard" + rtlTag + textToBreak + this.fontCommand + "\\plain  " + escapeRtf(prefix) + "  }" + "\\ilvl" + nesting + "\\ls" + id + " " + "\\li" + indentTwips[nesting] + "\\ri0\\lin" + indentTwips[nesting] + "\\rin0\\fi-360" + "{" + rtlTag + "\\loch" + this.fontCommand + " " + "{\\pard" + rtlTag);
            } else {
                this.write("{\\pard\n" + textToBreak + "\\plain" + rtlTag + " " + this.fontCommand + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + this.colorCommand + "\\kerning1\\hich\\dbch" + this.fontCommand + "\\loch" + "{\\listtext\\pard" + rtlTag + textToBreak + this.fontCommand + "\\plain \\hich\\dbch\\loch {\\u8226  } }" + "\\ilvl" + nesting + "\\ls" + id + " " + "\\li" + indentTwips[nesting] + "\\ri0\\lin" + indentTwips[nesting] + "\\rin0\\fi-360" + "{" + rtlTag + "\\loch" + this.fontCommand + " " + "{\\pard" + rtlTag);
            }

            // The level remembers the current builder, so takeListPrefix ignores it while another
            // cell is active.
            ListLevel level = new ListLevel();
            level.cell = this.table;
            // indentProps attaches a paragraph to the list. fallbackProps keeps the indent, with
            // \fi0 and no list id, for later paragraphs of the item that must not get another
            // marker.
            level.indentProps = "\\ilvl" + nesting + "\\ls" + id + " " + "\\li" + indentTwips[nesting] + "\\ri0\\lin" + indentTwips[nesting] + "\\rin0\\fi-360";
            level.fallbackProps = "\\li" + indentTwips[nesting] + "\\ri0\\lin" + indentTwips[nesting] + "\\rin0\\fi0";
            level.paragraphProps = "\\pard" + textToBreak + (this.rtl ? "\\rtlpar" : "\\ltrpar") + level.fallbackProps;
            this.listLevels.push(level);
            // The item's first text drops its leading spaces.
            this.atLineStart = true;
        }

    }

    // Returns the list paragraph properties of the innermost list item in the current table context;
    // the full list properties are used only once per item.
    private String takeListPrefix(boolean keepClosable) {
        if (this.listLevels.isEmpty()) {
            return "";
        } else {
            ListLevel level = (ListLevel)this.listLevels.peek();
            if (level.cell != this.table) {
                return "";
            } else {
                // wasFresh lets endParagraph undo this call if the prefix it produced is removed
                // again.
                level.wasFresh = level.fresh;
                String prefix = level.fresh ? level.indentProps : level.fallbackProps;
                level.fresh = false;
                // With keepClosable the prefix is remembered, so endParagraph can find and strip
                // the exact "prefix\n\par}" ending that endBlock wrote.
                level.pendingClose = keepClosable ? prefix : null;
                return prefix;
            }
        }
    }

    /**
     * Pops the innermost list level and closes the groups beginListItem left open. If the text
     * ends with the terminator endBlock wrote, with or without the remembered prefix, it becomes a
     * plain group close so the item does not end in an empty paragraph, and the level's freshness
     * is restored. With neco the item ends with a group close and no \par. Otherwise the fallback
     * paragraph properties, when the level was already used, and the alignment precede \par.
     */
    @Override
    public void endParagraph(String textAlign, boolean neco) {
        if (this.enabled) {
            ListLevel level = this.listLevels.isEmpty() ? null : (ListLevel)this.listLevels.pop();
            // removeTrailing runs here only when a prefix was recorded; if it fails, the plain
            // terminator is tried next.
            boolean cleared = level != null && level.pendingClose != null && this.removeTrailing(level.pendingClose + "\n" + "\\par}");
            if (cleared || this.removeTrailing("\n" + "\\par}")) {
                this.write("\n}");
                if (level != null && level.pendingClose != null) {
                    level.fresh = level.wasFresh;
                }
            }

            // Closes two of the three open groups; the } or \par} written below closes the last
            // one.
            this.write("}}");
            // A used level reapplies \pard with its fallback indent, so the closing \par keeps the
            // item's indent without a new marker.
            if (level != null && !level.fresh && !neco) {
                this.write(level.paragraphProps);
            }

            if ("left".equals(textAlign)) {
                this.write("\\ql");
            } else if ("right".equals(textAlign)) {
                this.write("\\qr");
            } else if ("center".equals(textAlign)) {
                this.write("\\qc");
            } else if ("justify".equals(textAlign)) {
                this.write("\\qj");
            }

            if (neco) {
                this.write("}");
            } else {
                this.write("\\par}");
                // Lets the next beginListItem skip its own paragraph break.
                this.paragraphEnded = true;
            }
        }

    }

    /**
     * Starts a top-level table builder, or pushes the current one and creates a child one level
     * deeper. The four pixel sizes are converted to twips and passed positionally to the
     * constructor, and applyBackground then opens the cell's group. Each call must be matched by
     * endTable, which pops back to the parent.
     */
    @Override
    public void beginCell(Color bgcolor, boolean nested, int width, int rowspan, int colspan, int padHorizontal, int padVertical) {
        if (this.enabled) {
            if (this.table == null) {
                this.table = new TableBuilder((TableBuilder)null, this, (int)((double)rowspan * this.twipsPerPixel + 0.5D), (int)((double)colspan * this.twipsPerPixel + 0.5D), (int)((double)padHorizontal * this.twipsPerPixel + 0.5D), (int)((double)padVertical * this.twipsPerPixel + 0.5D));
            } else {
                this.tableStack.push(this.table);
                this.table = this.table.createChild(nested, (int)((double)rowspan * this.twipsPerPixel + 0.5D), (int)((double)colspan * this.twipsPerPixel + 0.5D), (int)((double)padHorizontal * this.twipsPerPixel + 0.5D), (int)((double)padVertical * this.twipsPerPixel + 0.5D));
            }

            this.table.applyBackground(bgcolor, nested);
            this.needSpace = true;
        }

    }

    /**
     * Converts each cell's right edge, height, padding and border widths from pixels to twips in
     * place, then lets the current builder write the row definition. The caller's CellData objects
     * change, so the same array must not be passed twice. Does nothing outside a table. Example:
     * rightEdge 200 at factor 15 becomes 3000.
     */
    @Override
    public void writeTableRows(CellData[] cells, Color rowBgColor, boolean keepTogether, boolean keepRowTogether, boolean repeatHeaders) {
        if (this.enabled) {
            if (this.table != null) {
                this.needSpace = true;

                for(int i = 0; i < cells.length; ++i) {
                    cells[i].rightEdge = (int)(this.twipsPerPixel * (double)cells[i].rightEdge + 0.5D);
                    cells[i].height = (int)(this.twipsPerPixel * (double)cells[i].height + 0.5D);
                    cells[i].padding.left = (int)(this.twipsPerPixel * (double)cells[i].padding.left + 0.5D);
                    cells[i].padding.right = (int)(this.twipsPerPixel * (double)cells[i].padding.right + 0.5D);
                    cells[i].padding.top = (int)(this.twipsPerPixel * (double)cells[i].padding.top + 0.5D);
                    cells[i].padding.bottom = (int)(this.twipsPerPixel * (double)cells[i].padding.bottom + 0.5D);
                    cells[i].borders.left = (int)(this.twipsPerPixel * (double)cells[i].borders.left + 0.5D);
                    cells[i].borders.right = (int)(this.twipsPerPixel * (double)cells[i].borders.right + 0.5D);
                    cells[i].borders.top = (int)(this.twipsPerPixel * (double)cells[i].borders.top + 0.5D);
                    cells[i].borders.bottom = (int)(this.twipsPerPixel * (double)cells[i].borders.bottom + 0.5D);
                }

                this.table.writeRows(cells, rowBgColor, keepTogether, keepRowTogether, repeatHeaders);
            }

        }
    }

    /**
     * Ends the cell's content through the builder and marks a line start, so the following text
     * loses its leading spaces.
     */
    @Override
    public void finishCell(boolean hasNestedTable, int rowSpan) {
        if (this.enabled) {
            if (this.table != null) {
                this.table.endCellContent(hasNestedTable, rowSpan);
                this.atLineStart = true;
            }

        }
    }

    /**
     * While justified alignment is active, a break becomes a new paragraph with \contextualspace
     * instead of a manual \line.
     */
    @Override
    public void lineBreak() {
        if (this.contextualSpacing) {
            this.write("\\par\\contextualspace");
        } else {
            this.write("\\line");
        }

    }

    /**
     * Keeps the leading spaces of the next text; beginBlock clears the request.
     */
    @Override
    public void requestSpacing() {
        this.spacingPending = true;
    }

    /**
     * Starts a block paragraph. It pushes the block's insets, ends the running paragraph when
     * needed, and writes spacing, cumulative indents and line spacing in twips. It then opens a
     * group for endBlock to close and adds shading, table and direction properties. Negative
     * indents and spacings are clamped to 0. Every call must be paired with endBlock, which pops
     * the inset.
     */
    @Override
    public void beginBlock(boolean afterNonPcdContent, int leftIndent, int spacingBefore, int rightIndent, int spacingAfter, int lineSpacing, Color background) {
        if (this.enabled) {
            int fixedLeft = Math.max(leftIndent, 0);
            int fixedTop = Math.max(spacingBefore, 0);
            int fixedRight = Math.max(rightIndent, 0);
            int fixedBottom = Math.max(spacingAfter, 0);
            Insets insets = new Insets(fixedTop, fixedLeft, fixedBottom, fixedRight);
            this.insetStack.push(insets);
            int indentLeft = 0;
            int indentRight = 0;

            // Indents accumulate over all open blocks.
            for (Insets inset : (Stack<Insets>) this.insetStack) {
                // Example: nested blocks with left insets 20 and 10 give indentLeft 30, written as
                // \li450 at factor 15.
                indentLeft += inset.left;
                indentRight += inset.right;
            }

            // Cleared so the block's first text has its leading spaces trimmed.
            this.spacingPending = false;
            boolean tableOpen = this.isTableOpen();
            // No break is written after content flagged afterNonPcdContent, at the start of a cell
            // without text, or at a line start. The inner check also skips it right after a block.
            if (!afterNonPcdContent && !tableOpen && !this.isAtLineStart()) {
                if (!this.atLineStart && !this.afterBlock) {
                    // Ends the running paragraph in its own group, with the list prefix, so the
                    // first paragraph of a list item keeps its marker.
                    this.write("{" + this.takeListPrefix(false) + "\\par}");
                }

                if (fixedBottom > 0) {
                    // \sa and \sb are written only when positive, each converted to twips and
                    // rounded half up.
                    this.write("\\sa" + (int)((double)fixedBottom * this.twipsPerPixel + 0.5D));
                }

                if (fixedTop > 0) {
                    this.write("\\sb" + (int)((double)fixedTop * this.twipsPerPixel + 0.5D));
                }

                if (indentLeft >= 0) {
                    this.write("\\li" + (int)((double)indentLeft * this.twipsPerPixel + 0.5D));
                }

                if (indentRight >= 0) {
                    this.write("\\ri" + (int)((double)indentRight * this.twipsPerPixel + 0.5D));
                }

                // Line spacing is truncated, not rounded, and \slmult0 makes \sl a twips value
                // rather than a multiple of single spacing. Example: 20 px at 13.075 gives 261.5,
                // written as \sl261.
                this.write("\\sl" + (int)((double)lineSpacing * this.twipsPerPixel) + "\\slmult0");
                this.write("{");
            } else {
                // The same properties without a preceding break; they apply to the paragraph
                // already open.
                if (fixedBottom > 0) {
                    this.write("\\sa" + (int)((double)fixedBottom * this.twipsPerPixel + 0.5D));
                }

                if (fixedTop > 0) {
                    this.write("\\sb" + (int)((double)fixedTop * this.twipsPerPixel + 0.5D));
                }

                if (indentLeft >= 0) {
                    this.write("\\li" + (int)((double)indentLeft * this.twipsPerPixel + 0.5D));
                }

                if (indentRight >= 0) {
                    this.write("\\ri" + (int)((double)indentRight * this.twipsPerPixel + 0.5D));
                }

                this.write("\\sl" + (int)((double)lineSpacing * this.twipsPerPixel) + "\\slmult0");
                this.write("{");
            }

            // Only opaque colours shade the paragraph; \cbpat takes the colour table index.
            if (background != null && background.getAlpha() == 255) {
                int fillIndex = this.colorIndex(background);
                this.writeControl("\\cbpat" + fillIndex);
                this.needSpace = true;
            }

            this.write("\\widctlpar\\dbch");
            if (this.table != null) {
                // Repeats the cell marker and depth so the block stays inside the current table.
                this.write("\\intbl\\itap" + this.table.nestLevel());
            }

            if (this.rtl) {
                this.write("\\rtlpar\\rtlch");
            }

            // The block starts a fresh line, so the text written next drops its leading spaces.
            this.atLineStart = true;
            this.afterBlock = false;
        }

    }

    /**
     * Returns the colour table index for a colour, adding it on first use in any phase. Indices
     * start at 1 because the printed table begins with an empty default entry. Colours that differ
     * only in alpha share one entry. Example: the first call with pure red returns 1 and appends
     * \red255\green0\blue0;.
     */
    private int colorIndex(Color color) {
        Integer index = (Integer)this.colorIndices.get(color.toString());
        int index_;
        if (index == null) {
            index_ = this.colorIndices.size() + 1;
            this.colorIndices.put(color.toString(), new Integer(index_));
            this.colorTable = this.colorTable + "\\red" + color.getRed() + "\\green" + color.getGreen() + "\\blue" + color.getBlue() + ";";
        } else {
            index_ = index;
        }

        return index_;
    }

    /**
     * Closes the block opened by beginBlock. A trailing terminator left by a nested block becomes
     * a plain group close, so two \par do not stack. The block then ends with the list prefix, if
     * any, and \par}. Inside a table, all builder text except the tail is flushed. The font is
     * forgotten because the group close resets formatting.
     */
    @Override
    public void endBlock() {
        if (this.enabled) {
            // Stack.pop throws EmptyStackException when no beginBlock is still open.
            this.insetStack.pop();
            // Justified mode from setHorizontalAlign lasts only until the block ends.
            this.contextualSpacing = false;
            if (this.removeTrailing("\n" + "\\par}")) {
                this.write("\n}");
            }

            this.write(this.takeListPrefix(true) + '\n' + "\\par}");
            if (this.table != null) {
                this.table.flushTail();
            }

            this.needSpace = true;
            this.atLineStart = false;
            // Marks the position as after a block, so writeText trims leading spaces and
            // beginBlock adds no second break.
            this.afterBlock = true;
            this.font = null;
        }

    }

    /**
     * Closes one group opened elsewhere. The font is forgotten because RTF restores the enclosing
     * group's formatting.
     */
    @Override
    public void closeGroup() {
        if (this.enabled) {
            this.write("}");
            this.needSpace = true;
            this.font = null;
        }

    }

    /**
     * Writes a paragraph break that keeps the list indent. A fixed break is a bare \par, or a
     * group with the list prefix when there is one. Otherwise the break is an empty paragraph
     * group reset with \pard that, inside a table, repeats the cell marker and depth.
     */
    @Override
    public void endParagraphBreak(boolean fixed) {
        if (this.enabled) {
            String prefix = this.takeListPrefix(false);
            if (fixed) {
                this.write(prefix.length() > 0 ? "{" + prefix + "\\par}" : "\\par");
            } else {
                this.write("\n{\\pard" + (this.table != null ? "\\intbl\\itap" + this.table.nestLevel() : "") + prefix + "\\par}\n");
            }

            this.needSpace = true;
            this.font = null;
        }

    }

    /**
     * For a cell without a nested table, tidies the cell's ending before the builder writes the
     * cell terminator. A trailing \par} loses the whitespace after it, and a group ending in two
     * \line controls loses them.
     */
    @Override
    public void endCell(boolean hasNestedTable) {
        if (this.enabled) {
            if (!hasNestedTable) {
                if (this.removeTrailing("\\par}")) {
                    this.write("\\par}");
                }

                if (this.removeTrailing("\\line\\line\n}")) {
                    this.write("}");
                }

                if (this.table != null) {
                    this.table.endCell();
                }

                this.needSpace = true;
                this.font = null;
            }

        }
    }

    /**
     * Ends a table row through the current builder; does nothing outside a table.
     */
    @Override
    public void endRow() {
        if (this.enabled) {
            this.needSpace = true;
            if (this.table != null) {
                this.table.endRow();
            }
        }
    }

    /**
     * Closes the innermost builder. A nested builder has already handed its text to its parent in
     * closeCell, and the parent becomes current again. A top-level builder is moved into the
     * buffer in phase 2, followed by a closing brace and an empty paragraph, and the table state
     * is cleared.
     */
    @Override
    public void endTable() {
        if (this.enabled) {
            this.needSpace = true;
            if (this.table != null) {
                this.table.closeCell();
                if (this.tableStack.size() > 0) {
                    this.table = (TableBuilder)this.tableStack.pop();
                } else {
                    if (this.phase == 2) {
                        // The extra } closes the second of the two groups that applyBackground
                        // opened with {{ at depth 0.
                        this.buffer.append(this.table.toString() + "}\n");
                        this.buffer.append("{\\par}\n");
                    }

                    this.table = null;
                }
            }

            this.atLineStart = false;
            this.afterBlock = true;
            this.font = null;
        }

    }

    /**
     * Writes the paragraph alignment for left, right, center or justify; other values write
     * nothing. Justify also switches lineBreak to paragraph breaks until endBlock.
     */
    @Override
    public void setHorizontalAlign(String alignment) {
        if (this.enabled && alignment != null) {
            if (alignment.equals("left")) {
                this.writeControl("\\ql");
            } else if (alignment.equals("right")) {
                this.writeControl("\\qr");
            } else if (alignment.equals("center")) {
                this.writeControl("\\qc");
            } else if (alignment.equals("justify")) {
                this.writeControl("\\qj");
                this.contextualSpacing = true;
            }

        }
    }

    /**
     * Maps center or middle, top and bottom to \tsvertal controls; other values are ignored.
     */
    @Override
    public void setVerticalAlign(String alignment) {
        if (this.enabled && alignment != null) {
            if (alignment.equals("center") || alignment.equals("middle")) {
                this.writeControl("\\tsvertalc");
            } else if (alignment.equals("top")) {
                this.writeControl("\\tsvertalt");
            } else if (alignment.equals("bottom")) {
                this.writeControl("\\tsvertalb");
            }

        }
    }

    /**
     * Ends the RTF section with \sect.
     */
    @Override
    public void pageBreak(int width) {
        if (this.enabled) {
            this.needSpace = false;
            this.write("\\sect\n");
        }

    }

    /**
     * Discards its message, so the log calls throughout have no effect on output.
     */
    protected static void log(String message) {
    }

    /**
     * Returns a new RtfGraphics on the same stream with the same page setup. It starts without
     * this instance's fonts, colours, list templates, tables or buffered text.
     */
    @Override
    public Graphics create() {
        log("create graphics clone");
        RtfGraphics clone = new RtfGraphics(this.out, this.dpi, this.pageSize, this.margins, this.titlePage, this.rtl);
        clone.ownsStream = false;
        return clone;
    }

    /**
     * translate does nothing here, so the clone keeps only the clip.
     */
    @Override
    public Graphics create(int x, int y, int width, int height) {
        log("create graphics clone (clipped) " + x + " " + y);
        Graphics result = this.create();
        result.clipRect(x, y, width, height);
        result.translate(x, y);
        return result;
    }

    @Override
    public Color getColor() {
        return this.color;
    }

    /**
     * \cb sets the character background; only opaque colours are written.
     */
    @Override
    public void setBackgroundShade(Color color) {
        if (this.enabled && color != null && color.getAlpha() == 255) {
            int index = this.colorIndex(color);
            this.writeControl("\\cb" + index);
            this.needSpace = true;
        }

    }

    /**
     * Null or non-opaque colours are ignored and keep the previous colour. The last written \cf is
     * kept in colorCommand for list-item groups.
     */
    @Override
    public void setColor(Color c) {
        if (this.enabled && c != null && c.getAlpha() == 255) {
            int index = this.colorIndex(c);
            this.writeControl("\\cf" + index);
            this.colorCommand = "\\cf" + index;
            this.needSpace = true;
            this.color = c;
        }

    }

    /**
     * Sets character shading with \chcbpat. Passing null while a background is set writes white
     * shading and forgets the background. A translucent colour writes nothing and is stored as
     * white. Example: setBackground(null) after setBackground(Color.yellow) writes the white
     * index, and getBackground then returns null.
     */
    @Override
    public void setBackground(Color c) {
        if (this.enabled) {
            boolean shouldBreak = false;
            if (c == null && this.background != null) {
                c = Color.white;
                shouldBreak = true;
            }

            if (c != null) {
                if (c.getAlpha() == 255) {
                    int index = this.colorIndex(c);
                    this.writeControl("\\chcbpat" + index);
                    this.needSpace = true;
                } else {
                    c = Color.white;
                }

                if (shouldBreak) {
                    this.background = null;
                } else {
                    this.background = c;
                }
            }

        }
    }

    /**
     * Phase-1 counterpart of colorIndex: adds an opaque colour to the table without writing
     * anything, so writeRows finds the index for cell shading once phase 2 starts.
     */
    public void registerColor(Color c) {
        if (this.phase == 1 && this.enabled && c != null && c.getAlpha() == 255) {
            Integer index = (Integer)this.colorIndices.get(c.toString());
            int index_ = 0;
            if (index == null) {
                index_ = this.colorIndices.size() + 1;
                this.colorIndices.put(c.toString(), new Integer(index_));
                this.colorTable = this.colorTable + "\\red" + c.getRed() + "\\green" + c.getGreen() + "\\blue" + c.getBlue() + ";";
            }
        }

    }

    @Override
    public void setPaintMode() {
        log("NOT IMPLEMENTED: set default paint mode");
    }

    @Override
    public void setXORMode(Color c1) {
        log("NOT IMPLEMENTED: attempt to set XOR mode");
    }

    @Override
    public Font getFont() {
        log("font request");
        return this.font;
    }

    /**
     * Registers the family in the font table and, when the font differs from the current one,
     * writes its family, style and size controls and keeps them in fontCommand. Font indices start
     * at 1, matching the default \f1. The size is cut to whole points and doubled into half
     * points, so \fs is always even. Example: size 16 at factor 13.075 gives 209.2 / 20 = 10.46,
     * cut to 10, so \fs20.
     */
    @Override
    public void applyFont(FontDescriptor newFont) {
        if (this.enabled && newFont.getFont() != null) {
            // Generic families are replaced by concrete names, which also serve as the font table
            // key.
            String fontName = newFont.getFont().getFamily(Locale.ENGLISH);
            if (fontName.equalsIgnoreCase("serif")) {
                fontName = "Times New Roman";
            } else if (fontName.equalsIgnoreCase("sansserif")) {
                fontName = "Arial";
            }

            if (newFont.getFont() != null) {
                Integer existing = (Integer)this.fontIndices.get(fontName);
                int index;
                if (existing == null) {
                    index = this.fontIndices.size() + 1;
                    this.fontIndices.put(fontName, new Integer(index));
                    this.fontTable = this.fontTable + "{\\f" + index + " " + fontName + ";}";
                } else {
                    index = existing;
                }

                // Skipped when unchanged. Methods that close groups reset font to null, which
                // forces the next call to rewrite the controls.
                if (this.font == null || !this.font.equals(newFont.getFont())) {
                    this.writeControl("\\f" + index);
                    this.fontCommand = "\\f" + index;
                    switch(newFont.getStyle()) {
                        case 0:
                            this.writeControl("\\i0\\b0");
                            this.fontCommand = this.fontCommand + "\\i0\\b0";
                            break;
                        case 1:
                            this.writeControl("\\b\\i0");
                            this.fontCommand = this.fontCommand + "\\i0\\b";
                            break;
                        case 2:
                            this.writeControl("\\i\\b0");
                            this.fontCommand = this.fontCommand + "\\i\\b0";
                            break;
                        case 3:
                            this.writeControl("\\b\\i");
                            this.fontCommand = this.fontCommand + "\\i\\b";
                    }

                    this.writeControl("\\fs" + (int)(newFont.getSize() * this.twipsPerPixel / 20.0D) * 2);
                    this.fontCommand = this.fontCommand + "\\fs" + (int)(newFont.getSize() * this.twipsPerPixel / 20.0D) * 2;
                }

                this.font = newFont.getFont();
                this.needSpace = true;
            }

        }
    }

    /**
     * Same as applyFont for a plain AWT Font, keyed by its face name. The style cases are
     * Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC, and the size follows the same half-point rule.
     */
    @Override
    public void setFont(Font newFont) {
        if (this.enabled && newFont != null) {
            String fontName = newFont.getFontName(Locale.ENGLISH);
            if (fontName.equalsIgnoreCase("serif")) {
                fontName = "Times New Roman";
            } else if (fontName.equalsIgnoreCase("sansserif")) {
                fontName = "Arial";
            }

            if (newFont != null) {
                Integer existing = (Integer)this.fontIndices.get(fontName);
                int index;
                if (existing == null) {
                    index = this.fontIndices.size() + 1;
                    this.fontIndices.put(fontName, new Integer(index));
                    this.fontTable = this.fontTable + "{\\f" + index + " " + fontName + ";}";
                } else {
                    index = existing;
                }

                if (this.font == null || !this.font.equals(newFont)) {
                    this.writeControl("\\f" + index);
                    this.fontCommand = "\\f" + index;
                    switch(newFont.getStyle()) {
                        case 0:
                            this.writeControl("\\i0\\b0");
                            this.fontCommand = this.fontCommand + "\\i0\\b0";
                            break;
                        case 1:
                            this.writeControl("\\b\\i0");
                            this.fontCommand = this.fontCommand + "\\b\\i0";
                            break;
                        case 2:
                            this.writeControl("\\i\\b0");
                            this.fontCommand = this.fontCommand + "\\i\\b0";
                            break;
                        case 3:
                            this.writeControl("\\b\\i");
                            this.fontCommand = this.fontCommand + "\\b\\i";
                    }

                    this.writeControl("\\fs" + (int)((double)newFont.getSize() * this.twipsPerPixel / 20.0D) * 2);
                    this.fontCommand = this.fontCommand + "\\fs" + (int)((double)newFont.getSize() * this.twipsPerPixel / 20.0D) * 2;
                }

                this.font = newFont;
                this.needSpace = true;
            }

        }
    }

    /**
     * Metrics come from the default toolkit, independent of the RTF output.
     */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    /**
     * Returns the stored rectangle, which is null until a clip is set.
     */
    @Override
    public Rectangle getClipBounds() {
        log("clip bounds request 2");
        if (this.clip == null) {
            log("clip rectangle is null");
        } else {
            log("return " + this.clip.toString());
        }

        return this.clip;
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        if (this.enabled) {
            log("set clip " + x + " " + y + " " + width + " " + height);
            this.clip = new Rectangle(x, y, width, height);
        }

    }

    /**
     * Keeps only the shape's bounding rectangle; null clears the clip.
     */
    @Override
    public void setClip(Shape clip) {
        if (this.enabled) {
            if (clip == null) {
                this.clip = null;
            } else {
                this.clip = clip.getBounds();
            }

        }
    }

    @Override
    public Shape getClip() {
        log("get clip shape");
        return this.clip;
    }

    /**
     * Stores the given rectangle as the whole clip.
     */
    @Override
    public void clipRect(int x, int y, int width, int height) {
        if (this.enabled) {
            this.clip = new Rectangle(x, y, width, height);
        }

    }

    @Override
    public void drawPolyline(int[] x, int[] y, int npoints) {
        log("NOT IMPLEMENTED: draw polyline");
    }

    /**
     * Writes the image bytes as a hex-encoded \pict inside a \shppict group, in phase 2 only. picw
     * and pich take the given size, and the goal sizes are that size in twips. The buffer is
     * flushed at once. Returns false when nothing was written.
     */
    @Override
    public boolean drawEmbeddedImage(byte[] bytes, byte[] mask, String borderColor, int x, int y, int width, int height, int paddingH, int paddingV, int imageType) {
        log("embed PNG/JPG image " + width + " " + height);
        if (this.phase == 2 && this.enabled) {
            String type = "gif";
            // imageType 2 selects JPEG; 1, 3 and 4 select PNG; any other value keeps the gif
            // default.
            switch(imageType) {
                case 1:
                    type = "png";
                    break;
                case 2:
                    type = "jpeg";
                    break;
                case 3:
                    type = "png";
                    break;
                case 4:
                    type = "png";
            }

            StringBuffer hex = new StringBuffer();

            for(int i = 0; i < bytes.length; ++i) {
                // toHexString sign-extends negative bytes, so only the last two digits are kept,
                // and a single digit gets a leading zero. Example: -1 gives ffffffff, written ff;
                // 10 gives a, written 0a.
                String bstr = Integer.toHexString(bytes[i]);
                if (bstr.length() == 1) {
                    bstr = "0" + bstr;
                }

                if (bstr.length() > 2) {
                    bstr = bstr.substring(bstr.length() - 2);
                }

                hex.append(bstr);
                // A newline after every 64 bytes, that is 128 hex digits, keeps the lines short;
                // RTF readers skip line breaks inside picture data.
                if (i % 64 == 64 - 1) {
                    hex.append('\n');
                }
            }

            this.write("\n{\\*\\shppict{\\pict\\" + type + "blip\\picw" + width + "\\picwgoal" + (int)((double)width * this.twipsPerPixel + 0.5D) + "\\pich" + height + "\\pichgoal" + (int)((double)height * this.twipsPerPixel + 0.5D) + "\n");
            this.write(hex.toString());
            this.write("}}\n");
            this.flushBuffer();
            // Cleared after the writes above set it, so the text following the picture gets no
            // separating space.
            this.needSpace = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws nothing; reports success whenever output is enabled.
     */
    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return this.enabled ? true : false;
    }

    /**
     * Encodes the image as a Windows metafile with WmfEncoder and writes it hex-encoded as
     * \wmetafile8. picw and pich are the image's own pixel size, while the goal sizes come from w
     * and h, so readers scale the picture to the requested box.
     */
    @Override
    public boolean drawImage(Image image, int x, int y, int w, int h, ImageObserver observer) {
        log("draw image #2 " + w + " " + h);
        if (this.phase == 2 && this.enabled) {
            int widthPx = image.getWidth(observer);
            int heightPx = image.getHeight(observer);
            WmfEncoder encoder = new WmfEncoder();
            encoder.encode(image, widthPx, heightPx);
            byte[] data = encoder.toByteArray();
            StringBuffer hex = new StringBuffer();

            for(int i = 0; i < data.length; ++i) {
                String bstr = Integer.toHexString(data[i]);
                if (bstr.length() == 1) {
                    bstr = "0" + bstr;
                }

                if (bstr.length() > 2) {
                    bstr = bstr.substring(bstr.length() - 2);
                }

                hex.append(bstr);
                if (i % 64 == 64 - 1) {
                    hex.append('\n');
                }
            }

            this.write("\n{{\\pict\\wmetafile8\\picw" + widthPx + "\\picwgoal" + (int)((double)w * this.twipsPerPixel + 0.5D) + "\\pich" + heightPx + "\\pichgoal" + (int)((double)h * this.twipsPerPixel + 0.5D) + "\n");
            this.write(hex.toString());
            this.write("}}\n");
            this.flushBuffer();
            this.needSpace = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws nothing; returns true only as long as output is enabled, like the variants below.
     */
    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        if (!this.enabled) {
            return false;
        } else {
            log("draw image #3");
            return true;
        }
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        if (!this.enabled) {
            return false;
        } else {
            log("draw image #4");
            return true;
        }
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        if (!this.enabled) {
            return false;
        } else {
            log("draw image");
            return true;
        }
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        if (!this.enabled) {
            return false;
        } else {
            log("draw image with bgcolor");
            return true;
        }
    }

    /**
     * Text flows in call order and positions are not tracked, so translation keeps no state.
     */
    @Override
    public void translate(int x, int y) {
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        log("NOT IMPLEMENTED: copy area");
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        log("NOT IMPLEMENTED: draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: fill rect at " + x + " " + y);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: draw rect at " + x + " " + y);
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: clear rect");
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        log("NOT IMPLEMENTED: draw round rect at " + x + " " + y);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        log("NOT IMPLEMENTED: fill round rect at " + x + " " + y);
    }

    @Override
    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        log("NOT IMPLEMENTED: draw 3D rect");
    }

    @Override
    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        log("NOT IMPLEMENTED: fill 3D rect");
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: draw oval");
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: fill oval");
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        log("NOT IMPLEMENTED: draw arc");
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        log("NOT IMPLEMENTED: fill arc");
    }

    @Override
    public void drawPolygon(int[] x, int[] y, int npoints) {
        log("NOT IMPLEMENTED: draw poly");
    }

    @Override
    public void drawPolygon(Polygon poly) {
        log("NOT IMPLEMENTED: draw poly");
    }

    @Override
    public void fillPolygon(int[] x, int[] y, int n) {
        log("NOT IMPLEMENTED: fill poly []");
    }

    @Override
    public void fillPolygon(Polygon p) {
        log("NOT IMPLEMENTED: fill poly");
    }

    /**
     * The text path that reaches the output: the position is ignored and the text flows in call
     * order. A trailing newline adds a manual \line after the text.
     */
    @Override
    public void drawString(String str, int x, int y) {
        if (this.enabled && str != null && !"".equals(str)) {
            log("draw string [" + str + "] " + y);
            this.writeText(str);
            if (str.charAt(str.length() - 1) == '\n') {
                this.write("\\line");
            }

        }
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        log("NOT IMPLEMENTED: draw string");
    }

    /**
     * Passes the selected range to writeText; the coordinates are ignored.
     */
    @Override
    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        if (this.enabled) {
            this.writeText(new String(chars, offset, length));
        }
    }

    @Override
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        log("NOT IMPLEMENTED: draw bytes");
    }

    @Override
    public void rotate(double theta) {
        log("NOT IMPLEMENTED: rotate");
    }

    @Override
    public void scale(double sx, double sy) {
        log("NOT IMPLEMENTED: scale");
    }

    @Override
    public void shear(double shx, double shy) {
        log("NOT IMPLEMENTED: shear");
    }

    @Override
    public void rotate(double theta, double x, double y) {
        log("NOT IMPLEMENTED: rotate");
    }

    @Override
    public Color getBackground() {
        return this.background;
    }

    @Override
    public Composite getComposite() {
        log("NOT IMPLEMENTED: getComposite");
        return null;
    }

    @Override
    public void setComposite(Composite comp) {
        log("NOT IMPLEMENTED: setComposite");
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        log("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    @Override
    public Paint getPaint() {
        log("NOT IMPLEMENTED: getPaint");
        return null;
    }

    @Override
    public void setPaint(Paint paint) {
        log("NOT IMPLEMENTED: setPaint");
    }

    @Override
    public RenderingHints getRenderingHints() {
        log("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    @Override
    public void clip(Shape s) {
        log("NOT IMPLEMENTED: clip");
    }

    @Override
    public void draw(Shape s) {
        log("NOT IMPLEMENTED: draw");
    }

    @Override
    public void fill(Shape s) {
        log("NOT IMPLEMENTED: fill");
    }

    @Override
    public Stroke getStroke() {
        log("NOT IMPLEMENTED: getStroke");
        return null;
    }

    @Override
    public void setStroke(Stroke s) {
        log("NOT IMPLEMENTED: setStroke");
    }

    /**
     * A null transform stands for identity; antialiasing and fractional metrics are off.
     */
    @Override
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext((AffineTransform)null, false, false);
    }

    @Override
    public AffineTransform getTransform() {
        log("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    @Override
    public void setTransform(AffineTransform Tx) {
        log("NOT IMPLEMENTED: setTransform");
    }

    @Override
    public void transform(AffineTransform Tx) {
        log("NOT IMPLEMENTED: transform");
    }

    @Override
    public void drawString(String str, float x, float y) {
        log("NOT IMPLEMENTED: drawString");
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        log("NOT IMPLEMENTED: drawString");
    }

    @Override
    public void addRenderingHints(Map hints) {
        log("NOT IMPLEMENTED: addRenderingHints");
    }

    @Override
    public void setRenderingHints(Map hints) {
        log("NOT IMPLEMENTED: setRenderingHints");
    }

    @Override
    public boolean hit(Rectangle rect, Shape text, boolean onStroke) {
        log("NOT IMPLEMENTED: hit");
        return false;
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        log("NOT IMPLEMENTED: drawRenderedImage");
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        log("NOT IMPLEMENTED: drawRenderableImage");
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        log("NOT IMPLEMENTED: drawImage");
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        log("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        log("NOT IMPLEMENTED: setRenderingHint");
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        log("NOT IMPLEMENTED: drawImage");
        return false;
    }

    @Override
    public void translate(double tx, double ty) {
        log("translate double params to origin " + tx + " " + ty);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        log("draw glyph vector");
    }

    /**
     * Reports a fit for any position; this output keeps no page geometry.
     */
    @Override
    public boolean fitsTheCurrentPage(int x, int y) {
        return true;
    }

    /**
     * No user-space height is tracked, so this is always 0.
     */
    @Override
    public int getUserSpaceHeight() {
        return 0;
    }

    @Override
    public void shiftOrigin(int d) {
    }

    /**
     * Accumulates the RTF text of one table level. A nested builder points to its parent, and
     * closeCell appends its whole text to that parent. RtfGraphics.endTable takes the top-level
     * text through toString. Depth 0 writes plain \trowd rows, and deeper levels use \itap,
     * \nestcell and \nesttableprops.
     */
    public static class TableBuilder {
        /**
         * Unflushed tail of the text; appendText, removeTrailing and the other writers work on it.
         */
        private StringBuilder body = new StringBuilder();
        /**
         * Text already moved out of body by flushTail; toString puts it first.
         */
        private StringBuilder flushed = new StringBuilder();
        private RtfGraphics.TableBuilder parent;
        /**
         * Number of ancestors, 0 for the top-level builder.
         */
        private int depth = 0;
        private RtfGraphics owner;
        /**
         * Row and cell definitions. At depth 0 they are written into the body at once. Nested rows
         * hold them until endRow, since nested rows carry their properties after the cells.
         */
        private String rowProps = "";
        /**
         * Set by createChild; while set, the next appendText first repeats the text recorded by
         * appendPending.
         */
        private boolean pendingEmptyCell = false;
        private boolean hasContent = false;
        /**
         * Control text recorded by appendPending since the last endCell.
         */
        private String pendingText;
        /**
         * Opaque background from applyBackground, the last fallback for cell shading in writeRows.
         */
        private Color cellColor;
        /**
         * Keep flags from the last writeRows, written by endCellContent.
         */
        private boolean keepNext;
        private boolean keepTogether;
        private int indent = 0;
        private int spacing = 0;
        private int cellSpacing = 0;

        public String getRowProps() {
            return this.rowProps;
        }

        public boolean hasText() {
            return this.hasContent;
        }

        /**
         * The \itap value: 1 at top level, plus one per ancestor.
         */
        public int nestLevel() {
            return this.depth + 1;
        }

        /**
         * depth counts the parent and each of its ancestors. Example: a builder under a child of
         * the top-level builder gets depth 2 and nestLevel 3.
         */
        public TableBuilder(RtfGraphics.TableBuilder parent, RtfGraphics owner, int indent, int spacing, int padding, int cellSpacing) {
            this.parent = parent;
            this.indent = indent;
            this.spacing = spacing;
            this.cellSpacing = cellSpacing;
            this.owner = owner;
            if (parent != null) {
                ++this.depth;
                RtfGraphics.TableBuilder p = parent;

                while((p = p.getParent()) != null) {
                    ++this.depth;
                }
            }

        }

        /**
         * Stores an opaque colour as the builder's default cell shading and registers it, then
         * opens the cell's group: two groups at depth 0, one below. Unless forceBegin is set with
         * no spacing, a \par follows the opening, and at depth 0 positive spacing also adds a
         * \line before it.
         */
        public void applyBackground(Color bgColor, boolean forceBegin) {
            if (bgColor != null && bgColor.getAlpha() == 255) {
                this.cellColor = bgColor;
                this.owner.registerColor(bgColor);
            }

            if (this.depth == 0) {
                if (forceBegin && this.spacing <= 0) {
                    this.body.append("{{\n");
                } else {
                    if (this.spacing > 0) {
                        this.body.append("\\line");
                    }

                    this.body.append("{{\n" + "\\par\n");
                }
            } else if (forceBegin && this.spacing <= 0) {
                this.body.append("{\n");
            } else {
                this.body.append("{\n" + "\\par\n");
            }

        }

        /**
         * At depth 0 closes one of the two groups applyBackground opened; endTable closes the
         * other. Below that, it closes the group, appends the parent's held row properties and
         * hands its whole text to the parent through appendText.
         */
        public void closeCell() {
            if (this.depth == 0) {
                this.body.append("\\pard}\n");
                if (this.cellSpacing > 0) {
                    this.body.append("\\line");
                }
            } else {
                this.body.append("}").append(this.parent.getRowProps());
                if (this.cellSpacing > 0) {
                    this.body.append("\\line");
                }

                this.parent.appendText(this.toString());
            }

        }

        /**
         * Builds the row definition. It includes \trowd with alignment from the first cell, header
         * repeat and direction, a minimum row height and the table indent. Each non-skipped cell
         * adds vertical alignment, merge flags, borders, padding, shading and right edge. All
         * values are already in twips. A null or empty array writes nothing.
         */
        public void writeRows(CellData[] cellData, Color background, boolean keepNext, boolean keepTogether, boolean repeatHeader) {
            if (cellData != null && cellData.length != 0) {
                this.keepNext = keepNext;
                this.keepTogether = keepTogether;
                // The row height is the smallest cell height. Example: heights 300, 450 and 280
                // give \trrh280.
                int breakIndicator = cellData[0].height;

                for(int i = 1; i < cellData.length; ++i) {
                    breakIndicator = Math.min(breakIndicator, cellData[i].height);
                }

                if (background != null && background.getAlpha() == 255) {
                    this.owner.registerColor(background);
                }

                this.rowProps = "";
                String align = "";
                if ("left".equals(cellData[0].align)) {
                    align = "\\trql";
                } else if ("right".equals(cellData[0].align)) {
                    align = "\\trqr";
                } else if ("center".equals(cellData[0].align)) {
                    align = "\\trqc";
                }

                if (this.depth == 0) {
                    this.rowProps = this.rowProps + "\\trowd" + align + (repeatHeader ? "\\trhdr" : "");
                    if (this.owner.rtl) {
                        this.rowProps = this.rowProps + "\\rtlrow";
                    }

                    // Heights at or above 32767 pixels in twips count as unset and write no \trrh;
                    // at factor 13.075 the limit is 428428 twips.
                    if (breakIndicator < (int)(32767.0D * this.owner.twipsPerPixel)) {
                        this.rowProps = this.rowProps + "\\trrh" + breakIndicator;
                    }

                    if (this.indent > 0) {
                        this.rowProps = this.rowProps + "\\tblindtype3\\tblind" + this.indent;
                    }

                    this.rowProps = this.rowProps + "\n";

                    for(int i = 0; i < cellData.length; ++i) {
                        if (!cellData[i].skipped) {
                            // Cells default to vertical centring.
                            String vAlign = "\\clvertalc";
                            if (cellData[i].verticalAlign != null) {
                                if (cellData[i].verticalAlign.equals("top")) {
                                    vAlign = "\\clvertalt";
                                } else if (cellData[i].verticalAlign.equals("bottom")) {
                                    vAlign = "\\clvertalb";
                                }
                            }

                            String vertMerge = "";
                            if (cellData[i].mergeFirst) {
                                vertMerge = "\\clvmgf";
                            } else if (cellData[i].mergeContinue) {
                                vertMerge = "\\clvmrg";
                            }

                            // The first opaque colour among the cell's, the row's and the
                            // builder's is looked up. If it was never registered, bg stays -1 and
                            // \clshdrawnil is written.
                            int bg = -1;
                            Integer bgIndex;
                            if (cellData[i].background != null && cellData[i].background.getAlpha() == 255) {
                                bgIndex = (Integer)this.owner.colorIndices.get(cellData[i].background.toString());
                                if (bgIndex != null) {
                                    bg = bgIndex;
                                }
                            } else if (background != null && background.getAlpha() == 255) {
                                bgIndex = (Integer)this.owner.colorIndices.get(background.toString());
                                if (bgIndex != null) {
                                    bg = bgIndex;
                                }
                            } else if (this.cellColor != null && this.cellColor.getAlpha() == 255) {
                                bgIndex = (Integer)this.owner.colorIndices.get(this.cellColor.toString());
                                if (bgIndex != null) {
                                    bg = bgIndex;
                                }
                            }

                            // Zero-width borders write \brdrnil. Border colours go through
                            // colorIndex, which adds new ones to the table. \clpadf*3 marks the
                            // paddings as twips, and right edges are capped at 31500 twips.
                            this.rowProps = this.rowProps + vAlign + vertMerge + "\\clbrdrt" + (cellData[i].borders.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.top) + (cellData[i].borderColors != null && cellData[i].borderColors.topColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.topColor) : "") + "\\clbrdrb" + (cellData[i].borders.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.bottom) + (cellData[i].borderColors != null && cellData[i].borderColors.bottomColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.bottomColor) : "") + "\\clbrdrl" + (cellData[i].borders.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.left) + (cellData[i].borderColors != null && cellData[i].borderColors.leftColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.leftColor) : "") + "\\clbrdrr" + (cellData[i].borders.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.right) + (cellData[i].borderColors != null && cellData[i].borderColors.rightColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.rightColor) : "") + "\\clpadl" + cellData[i].padding.left + "\\clpadr" + cellData[i].padding.right + "\\clpadt" + cellData[i].padding.top + "\\clpadb" + cellData[i].padding.bottom + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" + (bg < 0 ? "\\clshdrawnil" : "\\clcbpat" + bg + "\\clcbpatraw" + bg) + "\\cellx" + Math.min(cellData[i].rightEdge, 31500) + "\n";
                        }
                    }

                    // Top-level row properties precede the cells, so they are written now and
                    // cleared.
                    this.body.append(this.rowProps);
                    this.rowProps = "";
                } else {
                    // Nested rows start with \pard\itap and their level; the definitions stay in
                    // rowProps for endRow.
                    this.body.append("\\pard\\itap").append(this.depth + 1 + align);
                    if (breakIndicator < (int)(32767.0D * this.owner.twipsPerPixel)) {
                        this.rowProps = this.rowProps + "\\trrh" + breakIndicator;
                    }

                    if (this.indent > 0) {
                        this.rowProps = this.rowProps + "\\tblindtype3\\tblind" + this.indent;
                    }

                    this.rowProps = this.rowProps + "\n";

                    for(int i = 0; i < cellData.length; ++i) {
                        if (!cellData[i].skipped) {
                            String vAlign = "\\clvertalc";
                            if (cellData[i].verticalAlign != null) {
                                if (cellData[i].verticalAlign.equals("top")) {
                                    vAlign = "\\clvertalt";
                                } else if (cellData[i].verticalAlign.equals("bottom")) {
                                    vAlign = "\\clvertalb";
                                }
                            }

                            int bg = -1;
                            Integer bgIndex;
                            if (cellData[i].background != null) {
                                bgIndex = (Integer)this.owner.colorIndices.get(cellData[i].background.toString());
                                if (bgIndex != null) {
                                    bg = bgIndex;
                                }
                            } else if (background != null) {
                                bgIndex = (Integer)this.owner.colorIndices.get(background.toString());
                                if (bgIndex != null) {
                                    bg = bgIndex;
                                }
                            } else if (this.cellColor != null) {
                                bgIndex = (Integer)this.owner.colorIndices.get(this.cellColor.toString());
                                if (bgIndex != null) {
                                    bg = bgIndex;
                                }
                            }

                            String vertMerge = "";
                            if (cellData[i].mergeFirst) {
                                vertMerge = "\\clvmgf";
                            } else if (cellData[i].mergeContinue) {
                                vertMerge = "\\clvmrg";
                            }

                            // Nested right edges are reduced by the cell's right padding before
                            // the cap.
                            this.rowProps = this.rowProps + vAlign + vertMerge + "\\clbrdrt" + (cellData[i].borders.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.top) + (cellData[i].borderColors != null && cellData[i].borderColors.topColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.topColor) : "") + "\\clbrdrb" + (cellData[i].borders.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.bottom) + (cellData[i].borderColors != null && cellData[i].borderColors.bottomColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.bottomColor) : "") + "\\clbrdrl" + (cellData[i].borders.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.left) + (cellData[i].borderColors != null && cellData[i].borderColors.leftColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.leftColor) : "") + "\\clbrdrr" + (cellData[i].borders.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cellData[i].borders.right) + (cellData[i].borderColors != null && cellData[i].borderColors.rightColor != null ? "\\brdrcf" + this.owner.colorIndex(cellData[i].borderColors.rightColor) : "") + "\\clpadl" + cellData[i].padding.left + "\\clpadr" + cellData[i].padding.right + "\\clpadt" + cellData[i].padding.top + "\\clpadb" + cellData[i].padding.bottom + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" + (bg < 0 ? "\\clshdrawnil" : "\\clcbpat" + bg + "\\clcbpatraw" + bg) + "\\cellx" + Math.min(cellData[i].rightEdge - cellData[i].padding.right, 31500) + "\n";
                        }
                    }
                }

            }
        }

        /**
         * At top level a row ends with \row. Nested rows write the held definition inside
         * \*\nesttableprops with \nestrow, then an empty \nonesttables paragraph for readers
         * without nested-table support, and clear rowProps.
         */
        public void endRow() {
            if (this.depth == 0) {
                this.body.append("\\pard\\intbl\\row\n");
            } else {
                this.body.append("{{\\*\\nesttableprops\\trowd ");
                if (this.owner.rtl) {
                    this.body.append("\\rtlrow");
                } else {
                    this.body.append("\\ltrrow");
                }

                this.body.append(this.rowProps).append("\\nestrow}" + "{\\nonesttables\\par}");
                if (this.owner.rtl) {
                    this.body.append("\\rtlrow}\n");
                } else {
                    this.body.append("\\ltrrow}\n");
                }

                this.rowProps = "";
            }

        }

        /**
         * With a nested table the cell ends at once: \cell at depth 0, \nestcell below. Otherwise
         * the cell is marked as having no text, so isTableOpen is true again. The paragraph
         * properties for the cell's text follow: line spacing from rowSpan in twips, the keep
         * flags, and a \pard\intbl reset at depth 0.
         */
        public void endCellContent(boolean hasNestedTable, int rowSpan) {
            if (hasNestedTable) {
                if (this.depth == 0) {
                    this.body.append("\\pard\\intbl\\cell\n");
                } else {
                    this.body.append("{}");
                    this.body.append("\\nestcell{\\nonesttables\\par}\n");
                }

            } else {
                this.hasContent = false;
                this.body.append("\\sl" + (int)((double)rowSpan * this.owner.twipsPerPixel) + "\\slmult0");
                if (this.depth == 0) {
                    this.body.append("\\pard\\intbl" + (this.keepNext ? "\\keepn" : "") + (this.keepTogether ? "\\keep" : ""));
                } else {
                    this.body.append((this.keepNext ? "\\keepn" : "") + (this.keepTogether ? "\\keep" : ""));
                }

                if (this.owner.rtl) {
                    this.body.append("\\rtlpar\\rtlch");
                }

            }
        }

        /**
         * Ends the current cell. At depth 0, a cell still pending empty is written as an empty
         * cell group. The recorded pending text is dropped, and all but the tail of the body is
         * flushed.
         */
        public void endCell() {
            if (this.depth == 0) {
                if (this.pendingEmptyCell) {
                    this.body.append("\\pard\\intbl{\\cell}");
                    this.pendingEmptyCell = false;
                } else {
                    this.body.append("\\plain\\cell");
                }
            } else {
                this.body.append("\\nestcell{\\nonesttables\\par}");
            }

            this.body.append("\n");
            this.pendingText = null;
            this.flushTail();
        }

        /**
         * Marks the builder as holding text. The first text after createChild also repeats the
         * recorded pending controls.
         */
        public void appendText(String text) {
            this.hasContent = true;
            if (this.pendingEmptyCell) {
                if (this.pendingText != null) {
                    this.body.append(this.pendingText);
                }

                this.pendingEmptyCell = false;
            }

            this.body.append(text);
        }

        /**
         * Writes control text and also records it, so appendText can repeat it after a pending
         * empty cell.
         */
        public void appendPending(String text) {
            if (this.pendingText == null) {
                this.pendingText = text;
            } else {
                this.pendingText = this.pendingText + text;
            }

            this.body.append(text);
        }

        /**
         * Marks this builder as having a pending empty cell and returns a builder one level deeper
         * with the same owner.
         */
        public RtfGraphics.TableBuilder createChild(boolean empty, int rowSpan, int indent, int spacing, int cellSpacing) {
            this.pendingEmptyCell = true;
            return new RtfGraphics.TableBuilder(this, this.owner, rowSpan, indent, spacing, cellSpacing);
        }

        // Moves everything but the last ten characters of the body into the flushed part.
        public void flushTail() {
            String bodyStr = this.body.toString();
            // Example: a 25-character body moves 15 characters and keeps 10; a body of 10 or fewer
            // characters moves nothing.
            String tail = bodyStr.substring(Math.max(0, bodyStr.length() - 10));
            this.flushed.append(bodyStr.substring(0, bodyStr.length() - tail.length()));
            this.body = new StringBuilder();
            this.body.append(tail);
        }

        /**
         * Flushes first, then returns the flushed text plus the kept tail, which together are the
         * builder's complete text.
         */
        @Override
        public String toString() {
            this.flushTail();
            return this.flushed.toString() + this.body.toString();
        }

        public RtfGraphics.TableBuilder getParent() {
            return this.parent;
        }
    }

    /**
     * State of one open list item: the builder it belongs to, the three property strings, and
     * flags that decide whether the next paragraph gets the list marker.
     */
    private static class ListLevel {
        TableBuilder cell;
        String indentProps;
        String fallbackProps;
        String paragraphProps;
        /**
         * True until the item's first paragraph takes indentProps.
         */
        boolean fresh = true;
        boolean wasFresh = true;
        /**
         * Prefix written by endBlock through takeListPrefix(true); endParagraph strips it together
         * with the terminator that follows.
         */
        String pendingClose;
    }
}
