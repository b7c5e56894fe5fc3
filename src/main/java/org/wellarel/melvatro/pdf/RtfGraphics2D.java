/*
 * Converts the calls of a document layout pass into an RTF document, writing control words for
 * text, fonts, colours, lists, paragraphs, tables, links, bookmarks and pictures instead of
 * drawing pixels. Only output mode 2 writes anything: setOutputMode(2) prints the header with the
 * font, colour and list tables gathered so far, and ensureColor and the list number mapping work
 * only in mode 1, so a mode-1 pass over the same calls is what fills those tables. Text and
 * control words go to a string buffer or, inside a block, to the current NestedBlock; a stack of
 * these builds nested tables, and a finished top-level block is appended to the buffer. Layout
 * units become twips through one scale factor, and dispose writes the closing brace and closes the
 * stream.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.WmfEncoder;

public class RtfGraphics2D extends Graphics2D implements PdfGraphics, PdfDeviceApi
{

    /**
     * Number of layout units across the content width; it is the divisor of twipsScale.
     */
    private int resolution;
    /**
     * Page size and insets are multiplied by 20 whenever they are written, so they are taken as
     * points of 20 twips each.
     */
    private Dimension pageSize;
    private Insets pageInsets;
    /**
     * Width between the left and right page insets in twips. For example, a page 612 wide with
     * insets of 72 on each side gives (612 - 144) * 20 = 9360.
     */
    private int contentWidthTwips;
    /**
     * Twips per layout unit, applied to every size written. With 9360 content twips and a
     * resolution of 936 it is 10, so 50 units become 500 twips; Math.max(1, resolution) stops a
     * zero resolution from dividing by zero.
     */
    private double twipsScale;

    private int ignoredValue = -1;

    private int spareCounter = 0;

    /**
     * Document text outside any block. flushBuffer writes it to the stream and starts a new
     * builder; block content stays in its NestedBlock until endBlock moves it here.
     */
    private StringBuilder buffer = new StringBuilder();

    private Color foregroundColor = null;

    private Color backgroundColor = null;

    /**
     * Font whose controls were last written. It is set to null wherever an RTF group closes,
     * because closing a group brings back the reader's earlier formatting, so the next setFont has
     * to write the controls again.
     */
    private Font currentFont = null;
    /**
     * Font controls repeated inside list-level and list-text groups so that bullets and numbers
     * use the body font. It starts as the first font-table entry, matching the \f1 in the
     * preamble.
     */
    private String fontCommand = "\\f1";
    /**
     * Last \cf control from setColor; beginListItem repeats it so list text keeps the current
     * colour.
     */
    private String colorCommand = "";
    private Rectangle clipBounds;

    private String title;
    private String author;

    /**
     * Body of the colour table, one "\redR\greenG\blueB;" entry per colour. The header puts an
     * empty entry in front, so registered colours count from 1.
     */
    private String colorTable = "";
    /**
     * Maps Color.toString(), which holds the red, green and blue values, to its 1-based index in
     * colorTable; registerColor and ensureColor both read and extend it.
     */
    private HashMap colorIndexes = new HashMap();

    private String fontTable = "";
    /**
     * Maps an English family name to its 1-based index in fontTable.
     */
    private HashMap fontIndexes = new HashMap();

    /**
     * List definitions and their overrides built by beginList; the header prints them only when
     * listTable is not empty.
     */
    private String listTable = "";
    private String listOverrideTable = "";

    /**
     * Left indent for list levels 0 to 8 in twips: 720 plus 360 per level. beginListItem clamps
     * the level to this array's nine entries.
     */
    private final static int[] indentTwips = new int[]{720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600};

    /**
     * Maps the caller's list id, as a string, to the RTF list number given in mode 1;
     * beginListItem looks it up and falls back to 1.
     */
    private HashMap listNumberMap;
    private int listCounter = 0;

    /**
     * Block that receives text now. When null, text goes straight to buffer; blockStack holds the
     * blocks that enclose it.
     */
    private NestedBlock currentBlock;
    private Stack blockStack = new Stack();

    /**
     * When false, nearly every writing method returns at once.
     */
    private boolean enabled = true;

    //-- cursor position
    private boolean needsSpace = true;
    /**
     * True right after a paragraph, list item or table cell opens; writeText then drops leading
     * spaces and text that is only whitespace.
     */
    private boolean atBlockStart = true;
    /**
     * True after a paragraph or block closes; writeText treats it the same way as atBlockStart.
     */
    private boolean afterParagraph = false;
    /**
     * Set by markBreak so the next text keeps its leading spaces; beginParagraph clears it.
     */
    private boolean afterBreak = false;

    /**
     * Adds \titlepg to the preamble so the first page uses the headers and footers opened with
     * beginHeader(true) and beginFooter(true).
     */
    private boolean titlePage;

    /**
     * setMargins honours only its first call; later calls change nothing.
     */
    private boolean pageMarginsSet = false;
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;
    /**
     * Read by NestedBlock as well, for row and paragraph direction.
     */
    public boolean rightToLeft;
    private PrintStream out;
    /**
     * True on objects made by create(); dispose then only flushes and leaves the shared stream
     * open.
     */
    private boolean sharedOut = false;
    /**
     * Set by justify alignment so newLine starts a new paragraph instead of writing a line break;
     * the no-argument endParagraph clears it.
     */
    private boolean contextualSpacing;
    /**
     * In mode 1 only colours and list numbers are registered; in mode 2 text is written. Any other
     * value, including the starting 0, writes nothing.
     */
    private int outputMode;
    /**
     * Insets of the open paragraphs. beginParagraph pushes and only the no-argument endParagraph
     * pops, so each push needs one such call, and popping an empty Stack throws
     * EmptyStackException.
     */
    private Stack insetStack = new Stack();

    public RtfGraphics2D(OutputStream outputStream, int resolution, Dimension pageSize, Insets pageInsets, boolean titlePage, boolean rightToLeft)
    {
        this.resolution = resolution;
        this.pageSize = pageSize;
        this.pageInsets = pageInsets;
        this.titlePage = titlePage;
        this.rightToLeft = rightToLeft;

        // Content width in twips, e.g. (612 - 72 - 72) * 20 = 9360 for a 612-point page with
        // one-inch insets.
        this.contentWidthTwips = (pageSize.width - pageInsets.left - pageInsets.right) * 20;
        this.twipsScale = (double) contentWidthTwips / Math.max(1, resolution);

        // Everything this object writes goes through this stream, directly or from buffer via
        // flushBuffer.
        this.out = new PrintStream(outputStream);
    }

    public void setOutputMode(int mode)
    {
        this.outputMode = mode;
        // Clearing the font makes the first setFont in the new mode write its controls, since
        // nothing of the earlier mode reached the output.
        currentFont = null;
        if (mode == 2)
        {
            // Title and author were escaped by setTitle and setAuthor. The "{\rtf1" group opened
            // here is closed only by dispose.
            String header = "{\\rtf1\n" +
                    "{\\info" +
                    (title != null ? "\n{\\title " + title + "}" : "") +
                    (author != null ? "\n{\\author " + author + "}" : "") +
                    "\n}\n";

            // Each margin is the page inset in twips plus the margin from setMargins in layout
            // units, rounded. Inset 72 and margin 20 at scale 10 give 1440 + 200 = \margl1640; the
            // section margins repeat the same values. The default size 16 * 10 / 10 rounds to
            // \fs16, in half-points.
            String preamble = header +
                    (titlePage ? "\\titlepg\\sbkpage" : "") +
                    "\\pgwsxn" + (int) (pageSize.getWidth() * 20) +
                    "\\pghsxn" + (int) (pageSize.getHeight() * 20) +
                    "\\paperw" + (int) (pageSize.getWidth() * 20) +
                    "\\paperh" + (int) (pageSize.getHeight() * 20) +
                    "\\headery" + pageInsets.top * 20 +
                    "\\footery" + pageInsets.bottom * 20 +
                    "\\margl" + (int) (pageInsets.left * 20 + marginLeft * twipsScale + 0.5) +
                    "\\margr" + (int) (pageInsets.right * 20 + marginRight * twipsScale + 0.5) +
                    "\\margt" + (int) (pageInsets.top * 20 + marginTop * twipsScale + 0.5) +
                    "\\margb" + (int) (pageInsets.bottom * 20 + marginBottom * twipsScale + 0.5) +
                    "\\marglsxn" + (int) (pageInsets.left * 20 + marginLeft * twipsScale + 0.5) +
                    "\\margrsxn" + (int) (pageInsets.right * 20 + marginRight * twipsScale + 0.5) +
                    "\\margtsxn" + (int) (pageInsets.top * 20 + marginTop * twipsScale + 0.5) +
                    "\\margbsxn" + (int) (pageInsets.bottom * 20 + marginBottom * twipsScale + 0.5) +
                    "\\widowctrl\\f1\\i0\\b0\\fs" + (int) (16 * twipsScale / 10 + 0.5);

            // The tables are printed here once, so fonts, colours and lists registered after this
            // call never appear in the header; registering them in the mode-1 pass is what puts
            // them there.
            out.print(preamble);
            if (!"".equals(fontTable))
            {
                out.print("{\\fonttbl" + fontTable + "\n}\n");
            }
            if (!"".equals(colorTable))
            {
                // The ";" after \colortbl is the empty first entry, which is why colour indexes
                // start at 1.
                out.print("{\\colortbl;" + colorTable + "\n}\n");
            }
            out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");

            if (!"".equals(listTable))
            {
                // The override table is printed only together with the list table.
                out.print("{\\*\\listtable" + listTable + "}\n");
                out.print("{\\listoverridetable" + listOverrideTable + "}\n");
            }

            // Writes anything already buffered after the header, so it follows the tables in the
            // stream.
            flushBuffer();
        }
    }

    public void setMargins(int left, int top, int right, int bottom)
    {
        // The first call fixes the margins; later calls are ignored, so the values from the first
        // page are the ones the preamble uses.
        if (!pageMarginsSet)
        {
            marginLeft = left;
            marginTop = top;
            marginRight = right;
            marginBottom = bottom;
            pageMarginsSet = true;
        }
    }

    /**
     * Opens a header group that endHeader closes; with titlePage set, \headerf makes it the
     * first-page header that \titlepg selects.
     */
    public void beginHeader(boolean titlePage)
    {
        if (titlePage)
        {
            writeRaw("\n{\\headerf\\pard");
        } else
        {
            writeRaw("\n{\\header\\pard");
        }
    }

    public void endHeader()
    {
        writeRaw("}");
    }

    /**
     * Opens a footer group that endFooter closes; \footerf is the first-page variant.
     */
    public void beginFooter(boolean titlePage)
    {
        if (titlePage)
        {
            writeRaw("\n{\\footerf\\pard");
        } else
        {
            writeRaw("\n{\\footer\\pard");
        }
    }

    public void endFooter()
    {
        writeRaw("}");
    }

    /**
     * Writes only the main buffer; a block's content is not in it until endBlock moves it there.
     */
    public void flushBuffer()
    {
        out.print(buffer.toString());
        out.flush();
        buffer = new StringBuilder();
    }

    /**
     * Escapes the text, trims leading spaces at the start of a block or paragraph, adds the space
     * that ends a preceding control word, and routes the result to the current block or to buffer.
     * Nothing is written outside mode 2.
     */
    public void writeText(String s)
    {
        if (outputMode != 2 || !enabled) return;
        if ((s == null) || (s.equals(""))) return;
        s = escapeRtf(s);

        // Checked on the escaped text, so a string of spaces or newlines counts as empty.
        boolean emptyText = s.trim().equals("");

        // At the start of a block or paragraph, unless markBreak came first, leading spaces of
        // visible text are removed. For example, "   Hi" becomes "Hi".
        if ((!emptyText) && (!afterBreak) && (atBlockStart || afterParagraph) && (s.startsWith(" ")))
        {
            for (int i = 0; i < s.length(); i++)
            {
                if (s.charAt(i) != ' ')
                {
                    s = s.substring(i);
                    break;
                }
            }
        }

        // A control word such as \f2 ends with one space that the reader swallows. Every raw or
        // control write sets needsSpace, so the next text gets one leading space that serves as
        // that delimiter: "\f2" then "Hi" gives "\f2 Hi".
        if (needsSpace)
        {
            s = " " + s;
        }

        if (atBlockStart || afterParagraph)
        {
            // Whitespace-only text at the start of a block or paragraph is dropped, and the flags
            // stay as they are.
            if (emptyText) return;
        }

        if (currentBlock != null)
        {
            currentBlock.writeContent(s);
        } else
        {
            buffer.append(s);
        }
        // After real text, the cursor is neither at a block start nor after a paragraph, and no
        // delimiting space is pending.
        atBlockStart = false;
        afterParagraph = false;
        needsSpace = false;
    }

    private String escapeRtf(String s)
    {
        if ((s == null) || (s.length() == 0)) return "";

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c == '{') || (c == '}') || (c == '\\'))
            {
                sb.append('\\').append(c);
            } else if (c == '\u00a0')
            {
                sb.append("\\~");
            } else if (((c > 0x1F) && (c < 0x80)) || (c == '\n'))
            {
                sb.append(c);
            } else
            {
                sb.append("\\u").append((short) c).append("?");
            }
        }
        String result = sb.toString();

        // These markers are plain ASCII, so they survive escaping; when "$[/]" appears in the
        // input, all three markers are turned back into a raw backslash and braces, which lets
        // callers pass literal RTF through the text path.
        if (s.indexOf("$[/]") >= 0)
        {
            result = PD4OutputStream.substitute(result, "$[/]", "\\");
            result = PD4OutputStream.substitute(result, "$[<]", "{");
            result = PD4OutputStream.substitute(result, "$[>]", "}");
        }

        return result;
    }

    /**
     * Appends RTF verbatim and marks that the next text needs a delimiting space; inside a block
     * it counts as written content.
     */
    public void writeRaw(String s)
    {
        if (outputMode != 2 || !enabled) return;
        if (currentBlock != null)
        {
            currentBlock.writeContent(s);
        } else
        {
            buffer.append(s);
        }
        needsSpace = true;
    }

    /**
     * Like writeRaw, but inside a block the string is also recorded by appendPending, so
     * formatting can be replayed before a nested block's content.
     */
    public void writeControl(String s)
    {
        if (outputMode != 2 || !enabled) return;
        if (currentBlock != null)
        {
            currentBlock.appendPending(s);
        } else
        {
            buffer.append(s);
        }
        needsSpace = true;
    }

    private boolean isAtBlockStart()
    {
        return atBlockStart;
    }

    /**
     * True when there is a current block that has had no content since it began or since endCell
     * last started a cell paragraph.
     */
    public boolean isNestedBlock()
    {
        if (currentBlock != null)
        {
            if (!currentBlock.isWritten())
                return true;
        }
        return false;
    }

    /**
     * Removes the last occurrence of removeString and everything after it, but only when nothing
     * other than whitespace follows it. For example, content ending "\par} \n" with removeString
     * "\par}" is cut just before "\par}" and true is returned; content ending "\par}x" is left
     * alone and false is returned.
     */
    public boolean removeTrailing(String removeString)
    {
        if ((removeString == null) || (removeString.equals(""))) return false;

        // Only the unflushed content is searched; inside a block that is the tail trimBuffer
        // keeps, so just the most recently written closing sequence can be removed.
        StringBuilder consumer = currentBlock != null ? currentBlock.contentBuffer : buffer;
        if (consumer.length() == 0) return false;

        int lastIndex = consumer.lastIndexOf(removeString);

        if (lastIndex < 0) return false;

        for (int i = (lastIndex + removeString.length()); i < consumer.length(); i++)
        {
            if (!Character.isWhitespace(consumer.charAt(i)))
            {
                return false;
            }
        }

        if (currentBlock != null)
        {
            currentBlock.contentBuffer.setLength(lastIndex);
        } else
        {
            buffer.setLength(lastIndex);
        }

        return true;

    }

    /**
     * Writes a picture placeholder sized in twips, with paragraph alignment, and returns to
     * table-cell text at the current block depth afterwards.
     */
    public void drawImageRtf(int width, int height, String align)
    {
        // Rounded like other sizes: 45 units at scale 10 give 450 twips.
        int twWidth = (int) (width * twipsScale + 0.5);
        int twHeight = (int) (height * twipsScale + 0.5);

        String twAlign = "";
        /*
        * \ql - left-justified paragraph
        * \qr - right-justified paragraph
        * \qc - centered paragraph
        */
        if ("left".equals(align))
        {
            twAlign = "\\ql";
        } else if ("right".equals(align))
        {
            twAlign = "\\qr";

        } else if ("center".equals(align))
        {
            twAlign = "\\qc";
        }

        String TS = "";
        if (currentBlock != null)
        {
            // \intbl\itapN marks the following paragraph as table text at nesting depth N, so text
            // after the picture stays in the cell.
            TS = "\\intbl\\itap" + currentBlock.getNestLevel();
        }

        String img = pictImagePlaceholder(twWidth, twHeight, TS, twAlign);

        // The alignment control goes in first through writeControl, so it is also recorded as
        // pending formatting in a block.
        setAlignment(align);
        writeRaw(img);
    }

    /*
    * \picw & \pich - image size in pixels
    * \picwgoal & \pichgoal - image space in twips (1 twip = 1/20 pt)
    */
    private String pictImagePlaceholder(int w, int h, String ts, String twAlign)
    {
        // The picture is given twice, as a \shppict group and a \nonshppict fallback, each with a
        // fixed 26 by 26 pixel size and fixed hex data; only the goal sizes, the alignment and the
        // trailing table prefix change from call to call.
        String imbody = "{{\\line" + twAlign + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + h +
                "\\pichgoal" + w +
                "\\jpegblip\nffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n" +
                "01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n" +
                "01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n" +
                "11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n" +
                "00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n{\\pict\\picw26\\pich26\\picwgoal" + h +
                "\\pichgoal" + w +
                "\\wmetafile8\\blipupi-96\n0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n" +
                "00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n" +
                "00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n" +
                "0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n" +
                "01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n" +
                "0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n" +
                "c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n" +
                "03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n" +
                "0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n" +
                "000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n" +
                "010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n" +
                "803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n" +
                "00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n" +
                "0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n" +
                "ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n" +
                "0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n" +
                "0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n" +
                "0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n" +
                "010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n" +
                "00002701ffff030000000000}}\\par\\pard}}\\pard" + ts;

        return imbody;
    }


    /**
     * The final brace closes the group opened by "{\rtf1". The stream is closed, so nothing can be
     * written afterwards. A clone made by create() only flushes its buffer and leaves the shared
     * stream open.
     */
    public void dispose()
    {
        flushBuffer();
        if (sharedOut) return;
        out.print("}\n");
        out.flush();
        out.close();
    }

    /**
     * Escaped once here, so setOutputMode can place it in the header unchanged; null becomes an
     * empty title.
     */
    public void setTitle(String title)
    {
        this.title = escapeRtf(title);
    }

    public void setAuthor(String author)
    {
        this.author = escapeRtf(author);
    }

    /**
     * Bookmark names are escaped like text, so braces and backslashes in an anchor cannot end the
     * destination group early.
     */
    public void beginBookmark(String anchor)
    {
        writeRaw("{\\*\\bkmkstart " + escapeRtf(anchor) + "}");
    }

    public void endBookmark(String anchor)
    {
        writeRaw("{\\*\\bkmkend " + escapeRtf(anchor) + "}");
    }

    /**
     * Bit 1 opens an underline group, bit 2 a strike group and bit 4 a plain group; endTextStyle
     * must get the same style value to close them all.
     */
    public void beginTextStyle(int style)
    {
        if ((style & 1) > 0) writeRaw("{\\ul1");
        if ((style & 2) > 0) writeRaw("{\\strike");
        if ((style & 4) > 0) writeRaw("{");
    }

    public void endTextStyle(int style)
    {
        if (style > 0) writeRaw("\\plain\\ulnone}");
        for (int i = 1; i < Integer.bitCount(style & 7); i++) writeRaw("}");
    }

    /**
     * Opens a HYPERLINK field with the escaped URL as its instruction and leaves three groups open
     * (field, result and inner group) for the visible text; endLink closes all three.
     */
    public void beginLink(String url, boolean underline)
    {
        if (underline)
        {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(url) + "\"}}{\\fldrslt{\\ul\n");
        } else
        {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(url) + "\"}}{\\fldrslt{\n");
        }
    }

    /**
     * Closing the three groups ends the field. The font is cleared because the group closure
     * restores earlier formatting.
     */
    public void endLink(boolean underline)
    {
        if (underline)
        {
            writeRaw("\\ul0}}} ");
        } else
        {
            writeRaw("}}} ");
        }
        currentFont = null;
    }

    /**
     * Appends a nine-level list definition and its override for a list; each call adds new
     * entries, and the list number comes from listCounter only in mode 1.
     */
    public void beginList(boolean isOrdered, int listType, int listId)
    {
        if (!enabled) return;

        String levelFmt = "\\levelnfc";
        String rtfListType = null;

        // Unknown types leave rtfListType null; later each branch picks its own default.
        switch (listType)
        {
            case 0:
                rtfListType = levelFmt + "255";
                break;
            case 1:
                rtfListType = levelFmt + "4";
                break;
            case 2:
                rtfListType = levelFmt + "3";
                break;

            case 3:
                rtfListType = levelFmt + "2";
                break;
            case 4:
                rtfListType = levelFmt + "1";
                break;
            case 5:
                rtfListType = levelFmt + "23";
                break;
            case 6:
                rtfListType = levelFmt + "18";
                break;
        }

        int rtfListId = 0;

        // Numbers are assigned only in mode 1, starting at 1 in call order, so a second list
        // becomes \ls2. beginListItem finds the number by the caller's list id; in mode 2 new
        // definitions get number 0 and are appended after the header was printed.
        if (outputMode == 1)
        {
            listCounter++;
            rtfListId = listCounter;

            if (listNumberMap == null)
            {
                listNumberMap = new HashMap();
            }
            listNumberMap.put("" + listId, new Integer(rtfListId));
        }

        if (!isOrdered)
        {
            if (rtfListType == null)
            {
                // Default for unordered lists: \levelnfc23, the RTF bullet format.
                rtfListType = "\\levelnfc23";
            }

            // Each of the nine levels has a one-character bullet text, with three bullet
            // characters repeating every three levels, an indent from indentTwips and a hanging
            // first line of -360 twips so the bullet sits left of the text.
            listTable += "{\\list\\listtemplateid" + rtfListId +
                    "{\\listlevel" + rtfListType + "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[0] + "}\n" +
                    "{\\listlevel" + rtfListType + "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[1] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[2] + "}\n" +
                    "{\\listlevel" + rtfListType + "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[3] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[4] + "}\n" +
                    "{\\listlevel" + rtfListType + "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[5] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[6] + "}\n" +
                    "{\\listlevel" + rtfListType + "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[7] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" +
                    fontCommand + "\\dbch\\fi-360\\li" + indentTwips[8] + "}" +
                    "\\listid" + rtfListId + "}\n";

            listOverrideTable += "{\\listoverride\\listid" + rtfListId +
                    "\\listoverridecount0\\ls" + rtfListId + "}\n";
        }

        if (isOrdered)
        {
            if (rtfListType == null)
            {
                // Default for ordered lists: \levelnfc0, RTF decimal numbering.
                rtfListType = "\\levelnfc0";
            }

            // Each level's text is two characters, the number of that level followed by a period,
            // and \levelnumbers marks the number's position; level 0 therefore shows "1." for its
            // first item.
            listTable += "{\\list\\listtemplateid" + rtfListId +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontCommand +
                    "\\fi-360\\li" + indentTwips[0] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[1] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[2] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[3] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[4] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[5] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[6] + "}\n" +
                    "{\\listlevel" + rtfListType + "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[7] + "}\n" +
                    "{\\listlevel" + rtfListType +
                    "\\leveljc0\\levelstartat1\\levelfollow0{" +
                    fontCommand + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" +
                    fontCommand + "\\fi-360\\li" + indentTwips[8] + "}" +
                    "\\listid" + rtfListId + "}\n";

            listOverrideTable += "{\\listoverride\\listid" + rtfListId +
                    "\\listoverridecount0\\ls" + rtfListId + "}\n";
        }
    }

    /**
     * Opens a list-item paragraph that refers to the list through \lsN and \ilvlN, with the indent
     * of its level and a list-text group holding the bullet. It leaves three groups open, which
     * endParagraph(align, justCloseBlock) closes.
     */
    public void beginListItem(int listType, boolean isOrdered, String bullet, int listId)
    {
        if (!enabled) return;

        // The level is clamped to 0..8 so it stays inside indentTwips, which has nine entries.
        if (listType < 0)
        {
            listType = 0;
        }
        if (listType > 8)
        {
            listType = 8;
        }
        // Used when the list id was never mapped in mode 1.
        int rtfListId = 1;
        if (listNumberMap != null)
        {
            Integer iRtfListId = (Integer) listNumberMap.get("" + listId);
            if (iRtfListId != null)
            {
                rtfListId = iRtfListId.intValue();
            }
        }

        String TS = "";
        if (currentBlock != null)
        {
            TS = "\\intbl\\itap" + currentBlock.getNestLevel();
        }

        // Chooses right-to-left or left-to-right paragraph direction for the item and its list
        // text.
        String RTL = rightToLeft ? "\\rtlpar" : "\\ltrpar\\ltrch";


        if (isOrdered)
        {
            // An ordered item shows the escaped bullet string given by the caller, padded with
            // spaces; the unordered form below always shows a fixed bullet character.
            writeRaw("{\\pard\n" + TS + "\\plain" + RTL + " " + fontCommand + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + colorCommand + "\\kerning1\\hich\\dbch\\loch" +
                    "{\\listtext\\pard" + RTL + TS + fontCommand + "\\plain  " + escapeRtf(bullet) + "  }\\ilvl" + listType + "" +
                    "\\ls" + rtfListId + " \\li" + indentTwips[listType] + "\\ri0\\lin" + indentTwips[listType] + "\\rin0\\fi-360{" +
                    RTL + "\\loch" + fontCommand + " {\\pard" + RTL);
        } else
        {
            writeRaw("{\\pard\n" + TS + "\\plain" + RTL + " " + fontCommand + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + colorCommand + "\\kerning1\\hich\\dbch" + fontCommand +
                    "\\loch{\\listtext\\pard" + RTL + TS + fontCommand + "\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl" + listType + "\\ls" + rtfListId + " " +
                    "\\li" + indentTwips[listType] + "\\ri0\\lin" + indentTwips[listType] + "\\rin0\\fi-360{" +
                    RTL + "\\loch" + fontCommand + " {\\pard" + RTL);
        }

        // The item text starts fresh, so its leading spaces are trimmed by writeText.
        atBlockStart = true;
    }

    /**
     * Closes a list-item paragraph opened by beginListItem: "}}" closes two groups, an alignment
     * control follows, and a last "}" or "\par}" closes the third; justCloseBlock leaves out the
     * paragraph mark. It does not pop insetStack.
     */
    public void endParagraph(String align, boolean justCloseBlock)
    {
        if (!enabled) return;

        // When a nested paragraph has just ended with "\n\par}", its paragraph mark is removed and
        // only its group is closed, so two paragraphs ending together give a single break.
        if (removeTrailing("\n\\par}"))
        {
            writeRaw("\n}");
        }

        writeRaw("}}");
        if ("left".equals(align))
        {
            writeRaw("\\ql");

        } else if ("right".equals(align))
        {
            writeRaw("\\qr");

        } else if ("center".equals(align))
        {
            writeRaw("\\qc");

        } else if ("justify".equals(align))
        {
            writeRaw("\\qj");
        }

        if (justCloseBlock)
        {
            writeRaw("}");
        } else
        {
            writeRaw("\\par}");
        }
    }


    /**
     * Starts a block that collects content for a table layout. With no current block a top-level
     * NestedBlock is made; otherwise the current one is pushed and a child is made inside it.
     * Sizes are converted to twips here.
     */
    public void beginBlock(Color backgroundColor, boolean keepTogether, int topInset, int indentOffset, int widthTwips, int heightTwips, int spaceAfter)
    {
        if (!enabled) return;

        if (currentBlock == null)
        {
            // Rounded conversion: an indent of 15 units at scale 10 becomes 150 twips.
            currentBlock = new NestedBlock(null, this, (int) (indentOffset * twipsScale + 0.5), (int) (widthTwips * twipsScale + 0.5), (int) (heightTwips * twipsScale + 0.5), (int) (spaceAfter * twipsScale + 0.5));

        } else
        {
            // The parent goes on the stack so endBlock can return to it once the child has handed
            // over its content.
            blockStack.push(currentBlock);
            currentBlock = currentBlock.beginNestedBlock(keepTogether, (int) (indentOffset * twipsScale + 0.5), (int) (widthTwips * twipsScale + 0.5), (int) (heightTwips * twipsScale + 0.5), (int) (spaceAfter * twipsScale + 0.5));
        }
        currentBlock.beginBlock(backgroundColor, keepTogether);
        needsSpace = true;
    }

    /**
     * Converts each cell's right edge, height, padding and border widths to twips in place and
     * passes the row layout to the current block; nothing happens outside a block.
     */
    public void beginTable(TableCell[] cells, Color headerBackgroundColor, boolean keepNext, boolean keepTogether, boolean headerRow)
    {
        if (!enabled) return;

        if (currentBlock != null)
        {
            needsSpace = true;
            for (int i = 0; i < cells.length; i++)
            {
                // The TableCell objects are changed in place, so a cells array must not be passed
                // twice: a second pass would scale every value again.
                cells[i].rightEdge = (int) (cells[i].rightEdge * twipsScale + 0.5);
                cells[i].height = (int) (cells[i].height * twipsScale + 0.5);
                cells[i].padding.left = (int) (cells[i].padding.left * twipsScale + 0.5);
                cells[i].padding.right = (int) (cells[i].padding.right * twipsScale + 0.5);
                cells[i].padding.top = (int) (cells[i].padding.top * twipsScale + 0.5);
                cells[i].padding.bottom = (int) (cells[i].padding.bottom * twipsScale + 0.5);
                cells[i].borderWidths.left = (int) (cells[i].borderWidths.left * twipsScale + 0.5);
                cells[i].borderWidths.right = (int) (cells[i].borderWidths.right * twipsScale + 0.5);
                cells[i].borderWidths.top = (int) (cells[i].borderWidths.top * twipsScale + 0.5);
                cells[i].borderWidths.bottom = (int) (cells[i].borderWidths.bottom * twipsScale + 0.5);
            }
            currentBlock.layoutTable(cells, headerBackgroundColor, keepNext, keepTogether, headerRow);
        }

    }

    /**
     * Inside a block, either closes the cell (justCursorFormat) or starts the paragraph settings
     * of the next cell; the cell text that follows counts as the start of a block.
     */
    public void endTableCell(boolean justCursorFormat, int cellHeight)
    {
        if (!enabled) return;

        if (currentBlock != null)
        {
            currentBlock.endCell(justCursorFormat, cellHeight);
            atBlockStart = true;
        }
    }

    /**
     * Inside justified text it starts a new paragraph with contextual spacing; otherwise a \line
     * break stays in the same paragraph.
     */
    public void newLine()
    {
        if (contextualSpacing)
        {
            writeRaw("\\par\\contextualspace");
        } else
        {
            writeRaw("\\line");
        }
    }

    public void markBreak()
    {
        afterBreak = true;
    }

    /**
     * Opens a paragraph group with spacing before and after, the sum of all enclosing left and
     * right indents, and exact line spacing. When inline text comes before it, a separate empty
     * paragraph is written first so the new one starts on its own line.
     */
    public void beginParagraph(boolean noBlock, int leftIndent, int topIndent, int rightIndent, int bottomIndent, int nzLineHeight, Color backgroundColor)
    {
        if (!enabled) return;

        // Negative insets are raised to 0 before they are stacked, so the sums below are never
        // negative.
        leftIndent = Math.max(leftIndent, 0);
        rightIndent = Math.max(rightIndent, 0);
        topIndent = Math.max(topIndent, 0);
        bottomIndent = Math.max(bottomIndent, 0);
        Insets insets = new Insets(topIndent, leftIndent, bottomIndent, rightIndent);
        insetStack.push(insets);

        // For an outer paragraph with left 10 and an inner one with left 5, totalLeftIndent is 15,
        // written as \li150 at scale 10.
        int totalLeftIndent = 0;
        int totalRightIndent = 0;

        // indents of all enclosing paragraphs add up
        Iterator iter = insetStack.iterator();
        while (iter.hasNext())
        {
            Insets stackedInsets = (Insets) iter.next();
            totalLeftIndent += stackedInsets.left;
            totalRightIndent += stackedInsets.right;
        }

        afterBreak = false;
        boolean nestedBlock = isNestedBlock();

        // No separating break is needed when the caller asks for none, when the block has no
        // content yet or when the cursor is already at a block start.
        if (noBlock || nestedBlock || isAtBlockStart())
        {
            if (bottomIndent > 0) writeRaw("\\sa" + (int) (bottomIndent * twipsScale + 0.5));
            if (topIndent > 0) writeRaw("\\sb" + (int) (topIndent * twipsScale + 0.5));
            if (totalLeftIndent >= 0) writeRaw("\\li" + (int) (totalLeftIndent * twipsScale + 0.5));
            if (totalRightIndent >= 0) writeRaw("\\ri" + (int) (totalRightIndent * twipsScale + 0.5));

            // \slmult0 makes \sl a value in twips rather than a multiple of lines; the scaled
            // height is truncated, not rounded.
            writeRaw("\\sl" + (int) (nzLineHeight * twipsScale) + "\\slmult0");
            writeRaw("{");
        } else
        {
            // In this branch a paragraph break is written only when plain text came last, not
            // right after another paragraph closed.
            if (!atBlockStart && !afterParagraph)
            {
                writeRaw("{\\par}");
            }

            if (bottomIndent > 0) writeRaw("\\sa" + (int) (bottomIndent * twipsScale + 0.5));
            if (topIndent > 0) writeRaw("\\sb" + (int) (topIndent * twipsScale + 0.5));

            if (totalLeftIndent >= 0) writeRaw("\\li" + (int) (totalLeftIndent * twipsScale + 0.5));
            if (totalRightIndent >= 0) writeRaw("\\ri" + (int) (totalRightIndent * twipsScale + 0.5));

            writeRaw("\\sl" + (int) (nzLineHeight * twipsScale) + "\\slmult0");
            writeRaw("{");
        }

        // Only fully opaque backgrounds get \cbpat shading; translucent ones are left out.
        if ((backgroundColor != null) && (backgroundColor.getAlpha() == 255))
        {
            int colorIndex = registerColor(backgroundColor);
            writeControl("\\cbpat" + colorIndex);
            needsSpace = true;
        }
        writeRaw("\\widctlpar\\dbch");

        // Inside a block the paragraph is marked as table text at the block's nesting depth.
        if (currentBlock != null)
        {
            writeRaw("\\intbl\\itap" + currentBlock.getNestLevel());
        }
        if (rightToLeft)
        {
            writeRaw("\\rtlpar\\rtlch");
        }
        // Sets the cursor flags so writeText trims leading spaces of the paragraph's first text.
        atBlockStart = true;
        afterParagraph = false;
    }

    /**
     * Returns the 1-based colour-table index for the colour's RGB, adding an entry on first use.
     * The first colour registered gets 1 and adds "\red255\green0\blue0;" for red; later calls
     * with the same RGB return 1 again. It works in any mode, but only entries present when mode 2
     * starts are printed.
     */
    private int registerColor(Color backgroundColor)
    {
        int colorIndex = 0;
        Integer iColor = (Integer) colorIndexes.get(backgroundColor.toString());
        if (iColor == null)
        {
            // Index size() + 1 leaves room for the empty first entry of the printed colour table.
            colorIndex = colorIndexes.size() + 1;
            colorIndexes.put(backgroundColor.toString(), new Integer(colorIndex));
            colorTable += "\\red" + backgroundColor.getRed() +
                    "\\green" + backgroundColor.getGreen() +
                    "\\blue" + backgroundColor.getBlue() + ";";
        } else
        {
            colorIndex = iColor.intValue();
        }
        return colorIndex;
    }

    /**
     * Closes a paragraph opened by beginParagraph and pops its insets, so the next paragraph's
     * indent sum leaves them out.
     */
    public void endParagraph()
    {
        if (!enabled) return;
        insetStack.pop();
        contextualSpacing = false;
        // As in the list version, a directly preceding "\n\par}" loses its paragraph mark, so
        // nested paragraphs closing together emit only the outer \par.
        if (removeTrailing("\n\\par}"))
        {
            writeRaw("\n}");
        }
        writeRaw("\n\\par}");
        if (currentBlock != null)
        {
            // Moves finished block content to the flushed part, keeping a short tail that later
            // removeTrailing calls can still edit.
            currentBlock.trimBuffer();
        }
        needsSpace = true;
        // After a paragraph, leading spaces of the next text are trimmed and a delimiting space is
        // pending.
        atBlockStart = false;
        afterParagraph = true;
        currentFont = null;
    }

    /**
     * Closes a group opened by a raw "{"; formatting inside it is dropped, so the font is cleared.
     */
    public void endGroup()
    {
        if (!enabled) return;

        writeRaw("}");
        needsSpace = true;
        currentFont = null;
    }

    /**
     * The last row ends with a paragraph mark; otherwise an empty paragraph marked with the
     * block's table depth separates the rows.
     */
    public void endRow(boolean isLastRow)
    {
        if (!enabled) return;

        if (isLastRow)
        {
            writeRaw("\\par");
        } else
        {
            String TS = "";
            if (currentBlock != null)
            {
                TS = "\\intbl\\itap" + currentBlock.getNestLevel();
            }
            writeRaw("\n{\\pard" + TS + "\\par}\n");
        }

        needsSpace = true;
        currentFont = null;
    }

    /**
     * Ends a table row in the current block; outside a block only the space flag changes.
     */
    public void endTableRow()
    {
        if (!enabled) return;

        needsSpace = true;
        if (currentBlock != null)
        {
            currentBlock.endRow();
        }
    }

    /**
     * Tidies the end of the cell content and then closes the cell in the current block; justFlush
     * skips all of it.
     */
    public void closeBlockContent(boolean justFlush)
    {
        if (!enabled || justFlush) return;

        // Writing "\par}" back after removing it drops any whitespace that followed it.
        if (removeTrailing("\\par}"))
        {
            writeRaw("\\par}");
        }

        // Two line breaks just before a closing brace are removed, keeping only the brace.
        if (removeTrailing("\\line\\line\n}"))
        {
            writeRaw("}");
        }


        if (currentBlock != null)
        {
            currentBlock.endCellContent();
        }
        needsSpace = true;
        currentFont = null;

    }

    /**
     * Closes the current block. A child's content has already been passed to its parent, which
     * becomes current again; a top-level block's full text goes to buffer in mode 2 and the cursor
     * counts as after a paragraph.
     */
    public void endBlock()
    {
        if (!enabled) return;

        needsSpace = true;

        if (currentBlock != null)
        {
            currentBlock.endBlock();
            if (blockStack.size() > 0)
            {
                currentBlock = (NestedBlock) blockStack.pop();
            } else
            {
                if (outputMode == 2)
                {
                    // The extra "}" closes the second of the two braces the top-level NestedBlock
                    // opened, since its own endBlock closes only one; the empty paragraph then
                    // separates the table from following text.
                    buffer.append(currentBlock.toString() + "}\n");
                    buffer.append("{\\par}\n");
                }
                currentBlock = null;
            }
        }

        atBlockStart = false;
        afterParagraph = true;
        currentFont = null;
    }

    /**
     * Writes the paragraph alignment control for left, right, center or justify; other values
     * write nothing. Through writeControl it is recorded as pending formatting inside a block.
     */
    public void setAlignment(String align)
    {
        if ((!enabled) || (align == null)) return;

        if (align.equals("left"))
        {
            writeControl("\\ql");
        } else if (align.equals("right"))
        {
            writeControl("\\qr");
        } else if (align.equals("center"))
        {
            writeControl("\\qc");
        } else if (align.equals("justify"))
        {
            writeControl("\\qj");
            // Justified text turns on contextual spacing, which changes how newLine breaks lines
            // until the paragraph ends.
            contextualSpacing = true;
        }
    }

    /**
     * "center" and "middle" both choose central alignment; other values write nothing.
     */
    public void setVerticalAlignment(String align)
    {
        if ((!enabled) || (align == null)) return;

        /*
        * \tsvertalt - text is top aligned
        * \tsvertalc - text is centrally aligned
        * \tsvertalb - text is bottom aligned
        */
        if (align.equals("center") || align.equals("middle"))
        {
            writeControl("\\tsvertalc");
        } else if (align.equals("top"))
        {
            writeControl("\\tsvertalt");
        } else if (align.equals("bottom"))
        {
            writeControl("\\tsvertalb");
        }
    }

    /**
     * Starts a new RTF section with \sect; the page number is not used.
     */
    public void pageBreak(int pageNum)
    {
        if (!enabled) return;

        needsSpace = false;
        writeRaw("\\sect\n");
    }


    /**
     * The body is empty, so every debug call in this class has no effect.
     */
    protected static void debug(String s)
    {
    }

    /*------------------- java.awt.Graphics2D API ----------------------------*/

    public Graphics create()
    {
        debug("create graphics clone");
        // The new object has its own buffer, empty font, colour and list tables and output mode 0,
        // so its write methods do nothing until a mode is set; it shares only the stream.
        RtfGraphics2D clone = new RtfGraphics2D(out, resolution, pageSize, pageInsets, titlePage, rightToLeft);
        // Marks the stream as shared so the new object's dispose leaves it open and writes no
        // closing brace.
        clone.sharedOut = true;
        return clone;
    }

    public Graphics create(int x, int y, int width, int height)
    {
        debug("create graphics clone (clipped) " + x + " " + y);
        // The new object gets the given clip rectangle; translate on it changes nothing.
        Graphics graphics = create();
        graphics.clipRect(x, y, width, height);
        graphics.translate(x, y);
        return graphics;
    }

    public Color getColor()
    {
        return foregroundColor;
    }

    /**
     * Sets character background with \cb for fully opaque colours and registers the colour;
     * translucent or null colours are ignored.
     */
    public void setBackgroundRtf(Color color)
    {
        if ((!enabled) || (color == null) || (color.getAlpha() != 255)) return;

        int cbpat = registerColor(color);
        writeControl("\\cb" + cbpat);
        needsSpace = true;
    }

    /**
     * Writes a \cf foreground control for fully opaque colours and keeps it for list items;
     * translucent or null colours leave the colour unchanged.
     */
    public void setColor(Color color)
    {
        if ((!enabled) || (color == null) || (color.getAlpha() != 255)) return;

        int cf = registerColor(color);
        writeControl("\\cf" + cf);
        colorCommand = "\\cf" + cf;
        needsSpace = true;
        foregroundColor = color;
    }

    /**
     * Writes \chcbpat character shading for opaque colours. A null colour while a background is
     * set writes white shading and clears the stored background; a translucent colour writes
     * nothing but is stored as white.
     */
    public void setBackground(Color color)
    {
        if (!enabled) return;

        boolean transparentColor = false;

        if ((color == null) && (backgroundColor != null))
        {
            color = Color.white;
            transparentColor = true;
        }

        if (color == null) return;

        if (color.getAlpha() == 255)
        {
            int chcbpat = registerColor(color);
            writeControl("\\chcbpat" + chcbpat);
            needsSpace = true;
        } else
        {
            color = Color.white;
        }

        if (transparentColor)
        {
            backgroundColor = null;
        } else
        {
            backgroundColor = color;
        }
    }

    /**
     * Registers the colour's RGB without writing anything, and only during mode 1, so that colours
     * used later by block and cell backgrounds are in the table printed when mode 2 starts.
     */
    public void ensureColor(Color color)
    {
        if ((outputMode != 1) || (!enabled) || (color == null) || (color.getAlpha() != 255)) return;

        int colorIndex = 0;
        Integer iColor = (Integer) colorIndexes.get(color.toString());
        if (iColor == null)
        {
            colorIndex = colorIndexes.size() + 1;
            colorIndexes.put(color.toString(), new Integer(colorIndex));
            colorTable += "\\red" + color.getRed() +
                    "\\green" + color.getGreen() +
                    "\\blue" + color.getBlue() + ";";
        }
    }

    public void setPaintMode()
    {
        debug("NOT IMPLEMENTED: set default paint mode");
    }

    public void setXORMode(Color c1)
    {
        debug("NOT IMPLEMENTED: attempt to set XOR mode");
    }

    public Font getFont()
    {
        debug("font request");
        return currentFont;
    }

    /**
     * Same steps as setFont, but from a FontFace whose own style value picks the bold and italic
     * controls; style values other than 0 to 3 write no style control.
     */
    public void setFontFromDescriptor(FontFace font)
    {
        if (!enabled || font.getFont() == null) return;

        // English family names keep the font table the same whatever the default locale is.
        String name = font.getFont().getFamily(Locale.ENGLISH);

        // The Java logical families are given concrete names a reader can match; other names go in
        // unchanged.
        if (name.equalsIgnoreCase("serif"))
        {
            name = "Times New Roman";
        } else if (name.equalsIgnoreCase("sansserif"))
        {
            name = "Arial";
        }
        if (font.getFont() != null)
        {
            int fontIndex = 0;
            Integer iFont = (Integer) fontIndexes.get(name);
            if (iFont == null)
            {
                fontIndex = fontIndexes.size() + 1;
                fontIndexes.put(name, new Integer(fontIndex));
                fontTable += "{\\f" + fontIndex + " " + name + ";}";
            } else
            {
                fontIndex = iFont.intValue();
            }

            if ((currentFont == null) || (!currentFont.equals(font.getFont())))
            {
                writeControl("\\f" + fontIndex);
                fontCommand = "\\f" + fontIndex;

                switch (font.getStyle())
                {
                    case 0:
                        writeControl("\\i0\\b0");
                        fontCommand += "\\i0\\b0";
                        break;
                    case 1:
                        writeControl("\\b\\i0");
                        fontCommand += "\\i0\\b";
                        break;
                    case 2:
                        writeControl("\\i\\b0");
                        fontCommand += "\\i\\b0";
                        break;
                    case 3:
                        writeControl("\\b\\i");
                        fontCommand += "\\i\\b";
                        break;
                }

                // Size in half-points, rounded down to whole points: size 11 at scale 10 is 110
                // twips, 110 / 20 = 5.5 is cut to 5, giving \fs10.
                writeControl("\\fs" + ((int) ((font.getSize() * twipsScale / 20)) * 2));
                fontCommand += "\\fs" + ((int) ((font.getSize() * twipsScale / 20)) * 2);
            }
            currentFont = font.getFont();
            needsSpace = true;
        }
    }

    /**
     * Registers the family in the font table on first use and, when the font differs from the last
     * one written, writes \fN, bold and italic controls and the size, and keeps the same controls
     * in fontCommand for list text.
     */
    public void setFont(Font font)
    {
        if (!enabled || font == null) return;

        String name = font.getFamily(Locale.ENGLISH);
        if (name.equalsIgnoreCase("serif"))
        {
            name = "Times New Roman";
        } else if (name.equalsIgnoreCase("sansserif"))
        {
            name = "Arial";
        }
        if (font != null)
        {
            int fontIndex = 0;
            Integer iFont = (Integer) fontIndexes.get(name);
            if (iFont == null)
            {
                fontIndex = fontIndexes.size() + 1;
                fontIndexes.put(name, new Integer(fontIndex));
                // The first family registered becomes \f1, which is also what the preamble and the
                // initial fontCommand select.
                fontTable += "{\\f" + fontIndex + " " + name + ";}";
            } else
            {
                fontIndex = iFont.intValue();
            }

            // Font.equals compares name, style and size, so a size change alone writes the
            // controls again.
            if ((currentFont == null) || (!currentFont.equals(font)))
            {
                writeControl("\\f" + fontIndex);
                fontCommand = "\\f" + fontIndex;

                // Font.PLAIN is 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3; each case switches both
                // attributes explicitly so none carries over from the previous font.
                switch (font.getStyle())
                {
                    case 0:
                        writeControl("\\i0\\b0");
                        fontCommand += "\\i0\\b0";
                        break;
                    case 1:
                        writeControl("\\b\\i0");
                        fontCommand += "\\b\\i0";
                        break;
                    case 2:
                        writeControl("\\i\\b0");
                        fontCommand += "\\i\\b0";
                        break;
                    case 3:
                        writeControl("\\b\\i");
                        fontCommand += "\\b\\i";
                        break;
                }

                // Half-points from twips, rounded down to whole points; 12 units at scale 10 give
                // \fs12.
                writeControl("\\fs" + ((int) ((font.getSize() * twipsScale / 20)) * 2));
                fontCommand += "\\fs" + ((int) ((font.getSize() * twipsScale / 20)) * 2);
            }
            currentFont = font;
            needsSpace = true;
        }
    }

    /**
     * Metrics come from the default AWT toolkit, independent of the RTF output.
     */
    public FontMetrics getFontMetrics(Font font)
    {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    public Rectangle getClipBounds()
    {
        debug("clip bounds request 2");
        if (clipBounds == null)
        {
            debug("clip rectangle is null");
        } else
        {
            debug("return " + clipBounds.toString());
        }
        return clipBounds;
    }

    public void setClip(int x, int y, int width, int height)
    {
        if (!enabled) return;

        debug("set clip " + x + " " + y + " " + width + " " + height);
        // The clip is only stored for getClipBounds and getClip; it does not restrict what is
        // written.
        clipBounds = new Rectangle(x, y, width, height);
    }

    public void setClip(Shape clip)
    {
        if (!enabled) return;

        if (clip == null)
        {
            clipBounds = null;
        } else
        {
            clipBounds = clip.getBounds();
        }
    }

    public Shape getClip()
    {
        debug("get clip shape");
        return clipBounds;
    }

    public void clipRect(int x, int y, int width, int height)
    {
        if (!enabled) return;

        clipBounds = new Rectangle(x, y, width, height);
    }

    public void drawPolyline(int xPoints[], int yPoints[], int nPoints)
    {
        debug("NOT IMPLEMENTED: draw polyline");
    }

    /**
     * Writes the given image bytes as a hex-encoded picture of the given type, with pixel size and
     * goal size in twips, and flushes the buffer. Nothing is written outside mode 2 and false is
     * returned then.
     */
    public boolean embedImage(byte imageData[], byte auxData[], String name, int x, int y, int width, int height, int originalWidth, int originalHeight, int format)
    {
        debug("embed PNG/JPG image " + width + " " + height);

        if ((outputMode != 2) || (!enabled)) return false;

        // Format 2 is JPEG; formats 1, 3 and 4 are written as PNG and any other value keeps "gif".
        String type = "gif";
        switch (format)
        {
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
                break;
        }

        StringBuffer buf = new StringBuffer();
        for (int a = 0; a < imageData.length; a++)
        {
            // A negative byte such as -1 gives "ffffffff", so only the last two digits are kept; a
            // single digit such as "a" gets a leading zero to make "0a".
            String ha = Integer.toHexString(imageData[a]);
            if (ha.length() == 1) ha = "0" + ha;
            if (ha.length() > 2) ha = ha.substring(ha.length() - 2);
            buf.append(ha);
            // A newline after every 64 bytes (128 hex digits) keeps lines short; the reader
            // ignores the newlines inside the hex data.
            if (a % 64 == 63) buf.append('\n');
        }

        writeRaw(
                "\n" +
                        "{" +
                        "\\*\\shppict" +
                        "{" +
                        "\\pict" +
                        "\\" + type +
                        "blip" +
                        "\\picw" + (width) +
                        "\\picwgoal" + ((int) (width * twipsScale + 0.5)) +
                        "\\pich" + (height) +
                        "\\pichgoal" + ((int) (height * twipsScale + 0.5)) +
                        "\n" + buf.toString() + "" +
                        "}}\n"
        );

        // Flushing here writes only the main buffer; inside a block the picture sits in that
        // block's content until endBlock.
        flushBuffer();

        needsSpace = false;

        return true;

    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        if (!enabled) return false;
        return true;
    }

    /**
     * Encodes the image with WmfEncoder at its own pixel size and embeds the bytes as a hex
     * \wmetafile8 picture scaled to the requested size; nothing is written outside mode 2.
     */
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
    {
        debug("draw image #2 " + width + " " + height);

        if ((outputMode != 2) || (!enabled)) return false;

        // The image's own pixel size goes into \picw and \pich, while the requested width and
        // height only set the goal size: a 100 by 50 image drawn 200 wide at scale 10 gets
        // \picwgoal2000.
        int imageWidth = img.getWidth(observer);
        int imageHeight = img.getHeight(observer);

        WmfEncoder encoder = new WmfEncoder();

        encoder.encode(img, imageWidth, imageHeight);

        byte[] array = encoder.toByteArray();

        StringBuffer buf = new StringBuffer();
        for (int a = 0; a < array.length; a++)
        {
            String ha = Integer.toHexString(array[a]);
            if (ha.length() == 1) ha = "0" + ha;
            if (ha.length() > 2) ha = ha.substring(ha.length() - 2);
            buf.append(ha);
            if (a % 64 == 63) buf.append('\n');
        }

        writeRaw("\n" +
                "{" +
                "{\\pict\\wmetafile8" +
                "\\picw" + (imageWidth) +
                "\\picwgoal" + ((int) (width * twipsScale + 0.5)) +
                "\\pich" + (imageHeight) +
                "\\pichgoal" + ((int) (height * twipsScale + 0.5)) +
                "\n" + buf.toString() + "" +
                "}}\n");

        flushBuffer();

        needsSpace = false;

        return true;
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
    {
        if (!enabled) return false;
        debug("draw image #3");
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, Color bgcolor, ImageObserver observer)
    {
        if (!enabled) return false;
        debug("draw image #4");
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
    {
        if (!enabled) return false;
        debug("draw image");
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
    {
        if (!enabled) return false;
        debug("draw image with bgcolor");
        return true;
    }

    public void translate(int i, int j)
    {
    }

    public void copyArea(int i, int j, int k, int l, int i1, int j1)
    {
        debug("NOT IMPLEMENTED: copy area");
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        debug("NOT IMPLEMENTED: draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
    }

    public void fillRect(int i, int j, int k, int l)
    {
        debug("NOT IMPLEMENTED: fill rect at " + i + " " + j);
    }

    public void drawRect(int i, int j, int k, int l)
    {
        debug("NOT IMPLEMENTED: draw rect at " + i + " " + j);
    }

    public void clearRect(int i, int j, int k, int l)
    {
        debug("NOT IMPLEMENTED: clear rect");
    }

    public void drawRoundRect(int i, int j, int k, int l, int i1, int j1)
    {
        debug("NOT IMPLEMENTED: draw round rect at " + i + " " + j);
    }

    public void fillRoundRect(int i, int j, int k, int l, int i1, int j1)
    {
        debug("NOT IMPLEMENTED: fill round rect at " + i + " " + j);
    }

    public void draw3DRect(int i, int j, int k, int l, boolean flag)
    {
        debug("NOT IMPLEMENTED: draw 3D rect");
    }

    public void fill3DRect(int i, int j, int k, int l, boolean flag)
    {
        debug("NOT IMPLEMENTED: fill 3D rect");
    }

    public void drawOval(int i, int j, int k, int l)
    {
        debug("NOT IMPLEMENTED: draw oval");
    }

    public void fillOval(int i, int j, int k, int l)
    {
        debug("NOT IMPLEMENTED: fill oval");
    }

    public void drawArc(int i, int j, int k, int l, int i1, int j1)
    {
        debug("NOT IMPLEMENTED: draw arc");
    }

    public void fillArc(int i, int j, int k, int l, int i1, int j1)
    {
        debug("NOT IMPLEMENTED: fill arc");
    }

    public void drawPolygon(int xPoints[], int yPoints[], int nPoints)
    {
        debug("NOT IMPLEMENTED: draw poly");
    }

    public void drawPolygon(Polygon p)
    {
        debug("NOT IMPLEMENTED: draw poly");
    }

    public void fillPolygon(int xPoints[], int yPoints[], int nPoints)
    {
        debug("NOT IMPLEMENTED: fill poly []");
    }

    public void fillPolygon(Polygon p)
    {
        debug("NOT IMPLEMENTED: fill poly");
    }

    /**
     * Writes the string as text; a string ending in a newline also gets a \line, since escapeRtf
     * passes newlines through as raw characters, which do not break lines in RTF.
     */
    public void drawString(String s, int x, int y)
    {
        if (!enabled || (s == null) || ("".equals(s))) return;
        debug("draw string [" + s + "] " + y);
        writeText(s);
        if (s.charAt(s.length() - 1) == '\n')
        {
            writeRaw("\\line");
        }
    }

    public void drawString(AttributedCharacterIterator iterator, int i, int j)
    {
        debug("NOT IMPLEMENTED: draw string");
    }

    public void drawChars(char chars[], int offset, int length, int x, int y)
    {
        if (!enabled) return;
        // Goes through writeText with the same trimming and escaping, but without the
        // trailing-newline line break of drawString.
        writeText(new String(chars, offset, length));
    }

    public void drawBytes(byte bytes[], int offset, int length, int x, int y)
    {
        debug("NOT IMPLEMENTED: draw bytes");
    }

    /*-------------------   END of java.awt.Graphics2D API ---------------------*/

    public void finalize()
    {
    }

    public void rotate(double theta)
    {
        debug("NOT IMPLEMENTED: rotate");
    }

    public void scale(double sx, double sy)
    {
        debug("NOT IMPLEMENTED: scale");
    }

    public void shear(double shx, double shy)
    {
        debug("NOT IMPLEMENTED: shear");
    }

    public void rotate(double theta, double x, double y)
    {
        debug("NOT IMPLEMENTED: rotate");
    }

    public Color getBackground()
    {
        return backgroundColor;
    }

    public Composite getComposite()
    {
        debug("NOT IMPLEMENTED: getComposite");
        return null;
    }

    public void setComposite(Composite comp)
    {
        debug("NOT IMPLEMENTED: setComposite");
    }

    public GraphicsConfiguration getDeviceConfiguration()
    {
        debug("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    public Paint getPaint()
    {
        debug("NOT IMPLEMENTED: getPaint");
        return null;
    }

    public void setPaint(Paint paint)
    {
        debug("NOT IMPLEMENTED: setPaint");
    }

    public RenderingHints getRenderingHints()
    {
        debug("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    public void clip(Shape s)
    {
        debug("NOT IMPLEMENTED: clip");
    }

    public void draw(Shape s)
    {
        debug("NOT IMPLEMENTED: draw");
    }

    public void fill(Shape s)
    {
        debug("NOT IMPLEMENTED: fill");
    }

    public Stroke getStroke()
    {
        debug("NOT IMPLEMENTED: getStroke");
        return null;
    }

    public void setStroke(Stroke s)
    {
        debug("NOT IMPLEMENTED: setStroke");
    }

    public FontRenderContext getFontRenderContext()
    {
        // Identity transform, no antialiasing and no fractional metrics.
        return new FontRenderContext(null, false, false);
    }

    public AffineTransform getTransform()
    {
        debug("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    public void setTransform(AffineTransform tx)
    {
        debug("NOT IMPLEMENTED: setTransform");
    }

    public void transform(AffineTransform tx)
    {
        debug("NOT IMPLEMENTED: transform");
    }

    public void drawString(String str, float x, float y)
    {
        debug("NOT IMPLEMENTED: drawString");
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        debug("NOT IMPLEMENTED: drawString");
    }

    public void addRenderingHints(Map hints)
    {
        debug("NOT IMPLEMENTED: addRenderingHints");
    }

    public void setRenderingHints(Map hints)
    {
        debug("NOT IMPLEMENTED: setRenderingHints");
    }

    public boolean hit(Rectangle r, Shape s, boolean flag)
    {
        debug("NOT IMPLEMENTED: hit");
        return false;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform tx)
    {
        debug("NOT IMPLEMENTED: drawRenderedImage");
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform tx)
    {
        debug("NOT IMPLEMENTED: drawRenderableImage");
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
    {
        debug("NOT IMPLEMENTED: drawImage");
    }

    public Object getRenderingHint(RenderingHints.Key hintKey)
    {
        debug("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
    {
        debug("NOT IMPLEMENTED: setRenderingHint");
    }

    public boolean drawImage(Image img, AffineTransform tx, ImageObserver observer)
    {
        debug("NOT IMPLEMENTED: drawImage");
        return false;
    }

    public void translate(double tx, double ty)
    {
        debug("translate double params to origin " + tx + " " + ty);
    }

    public void drawGlyphVector(GlyphVector g, float x, float y)
    {
        debug("draw glyph vector");
    }

    public boolean fitsTheCurrentPage(int requiredWidth, int requiredHeight)
    {
        return true;
    }

    public int getUserSpaceHeight()
    {
        return 0;
    }

    public void shiftOrigin(int shift)
    {
    }

    /**
     * Collects the RTF of one block, usually a table, in two buffers: older text in flushedBuffer
     * and the recent tail in contentBuffer, where removeTrailing can still edit it. A child block
     * hands its full text to its parent through writeContent when it ends.
     */
    public static class NestedBlock
    {
        /**
         * Recent content not yet moved by trimBuffer; RtfGraphics2D.removeTrailing works on it
         * directly.
         */
        private StringBuilder contentBuffer = new StringBuilder();

        /**
         * Content moved out by trimBuffer; toString puts it in front of contentBuffer.
         */
        private StringBuilder flushedBuffer = new StringBuilder();

        private NestedBlock parentBlock;

        /**
         * Number of enclosing blocks: 0 for a top-level block, 1 for a block inside it, and so on.
         */
        private int nestLevel = 0;

        private RtfGraphics2D owner;
        /**
         * Row properties of a nested table, kept until endRow because RTF places nested row
         * properties after the cells; for a top-level table they are written at once and cleared.
         */
        private String pendingRowProps = "";
        /**
         * Set on a parent by beginNestedBlock; the parent's next writeContent, which is the
         * child's text, first replays the pending formatting.
         */
        private boolean pendingCellEnd = false;

        /**
         * True once content has been written; endCell(false) resets it so isNestedBlock reports an
         * empty cell.
         */
        private boolean written = false;

        public String getPendingRowProps()
        {
            return pendingRowProps;
        }

        public boolean isWritten()
        {
            return written;
        }

        /**
         * Formatting controls gathered by appendPending since the last endCellContent, replayed in
         * front of a nested block's content.
         */
        private String pendingText;

        /**
         * RTF counts table depth from 1, so \itap gets nestLevel + 1.
         */
        public int getNestLevel()
        {
            return nestLevel + 1;
        }

        public NestedBlock(NestedBlock parentBlock, RtfGraphics2D owner,
                           int indentOffset, int widthTwips, int heightTwips, int spaceAfter)
        {

            this.parentBlock = parentBlock;
            this.indentOffset = indentOffset;
            this.widthTwips = widthTwips;
            this.spaceAfter = spaceAfter;
            this.owner = owner;


            // Depth is the number of ancestors: with A on top, B in A and C in B, C counts B and
            // then A and gets 2.
            if (parentBlock != null)
            {
                nestLevel++;
                NestedBlock block = parentBlock;
                while ((block = block.getParent()) != null)
                {
                    nestLevel++;
                }
            }
        }

        private Color blockColor;
        private boolean keepNext;
        private boolean keepTogether;

        /**
         * Opens the block's groups and records an opaque background, registering it through
         * ensureColor (mode 1 only). A top-level block opens two braces, one closed here in
         * endBlock and one by RtfGraphics2D.endBlock; a nested block opens one.
         */
        public void beginBlock(Color backgroundColor, boolean keepTogether)
        {
            if ((backgroundColor != null) && (backgroundColor.getAlpha() == 255))
            {
                this.blockColor = backgroundColor;
                owner.ensureColor(backgroundColor);
            }

            // A block that must stay together and has no width opens without a paragraph mark;
            // otherwise a \par starts it, preceded at top level by \line when a width is given.
            if (nestLevel == 0)
            {
                if (keepTogether && (widthTwips <= 0))
                {
                    contentBuffer.append("{{\n");

                } else
                {
                    if (widthTwips > 0)
                    {
                        contentBuffer.append("\\line");
                    }
                    contentBuffer.append("{{\n\\par\n");
                }

            } else
            {

                if (keepTogether && (widthTwips <= 0))
                {
                    contentBuffer.append("{\n");
                } else
                {
                    contentBuffer.append("{\n\\par\n");
                }
            }
        }


        /**
         * A top-level block closes one of its two braces and stays in place for
         * RtfGraphics2D.endBlock to collect. A nested block closes its brace and passes its whole
         * text to the parent.
         */
        public void endBlock()
        {
            if (nestLevel == 0)
            {
                contentBuffer.append("\\pard}\n");
                if (spaceAfter > 0)
                {
                    contentBuffer.append("\\line");
                }
            } else
            {
                // The parent's pending row properties are added after the closing brace.
                contentBuffer.append("}").append(parentBlock.getPendingRowProps());
                if (spaceAfter > 0)
                {
                    contentBuffer.append("\\line");
                }
                // toString trims and joins both buffers, so the parent receives everything, and
                // its replay of pending formatting happens first.
                parentBlock.writeContent(toString());
            }
        }

        /**
         * Builds the row and cell definitions of one table row from cells already in twips.
         * Top-level rows get \trowd and their cell definitions in the content at once; nested rows
         * keep theirs in pendingRowProps for endRow. Empty or null cells write nothing.
         */
        public void layoutTable(TableCell[] cells, Color headerBackgroundColor, boolean keepNext, boolean keepTogether, boolean headerRow)
        {
            if ((cells == null) || (cells.length == 0)) return;

            this.keepNext = keepNext;
            this.keepTogether = keepTogether;

            // The loop keeps the smallest cell height of the row; it is used for \trrh.
            int maxRowHeight = cells[0].height;
            for (int a = 1; a < cells.length; a++)
            {
                maxRowHeight = Math.min(maxRowHeight, cells[a].height);
            }

            // Registers the header background during mode 1 so the lookups below can find its
            // index.
            if ((headerBackgroundColor != null) && (headerBackgroundColor.getAlpha() == 255))
            {
                owner.ensureColor(headerBackgroundColor);
            }

            pendingRowProps = "";
            String verticalAlign = "";
            // Row alignment comes from the first cell's horizontal alignment; any other value adds
            // no control.
            if ("left".equals(cells[0].align))
            {
                verticalAlign = "\\trql";
            } else if ("right".equals(cells[0].align))
            {
                verticalAlign = "\\trqr";
            } else if ("center".equals(cells[0].align))
            {
                verticalAlign = "\\trqc";
            }
            if (nestLevel == 0)
            {


                pendingRowProps += "\\trowd" + verticalAlign + (headerRow ? "\\trhdr" : "");

                if (owner.rightToLeft)
                {
                    pendingRowProps += "\\rtlrow";
                }

                // A height is written only when it is below 32767 times the scale, for example
                // 327670 at scale 10.
                if (maxRowHeight < (int) (32767 * owner.twipsScale))
                {
                    pendingRowProps += "\\trrh" + maxRowHeight;
                }
                // indentOffset is already in twips, converted when the block was made.
                if (indentOffset > 0)
                {
                    pendingRowProps += "\\tblindtype3" + "\\tblind" + indentOffset;
                }
                pendingRowProps += "\n";

                for (int a = 0; a < cells.length; a++)
                {
                    // Skipped cells get no definition, so the row has one \cellx fewer.
                    if (cells[a].skipped) continue;

                    // Cells are centred vertically unless their own setting says top or bottom.
                    String cellVertAlign = "\\clvertalc";
                    if (cells[a].verticalAlign != null)
                    {
                        if (cells[a].verticalAlign.equals("top"))
                        {
                            cellVertAlign = "\\clvertalt";
                        } else if (cells[a].verticalAlign.equals("bottom"))
                        {
                            cellVertAlign = "\\clvertalb";
                        }

                    }
                    String cellMerge = "";
                    // The first cell of a vertical merge gets \clvmgf and the cells it covers get
                    // \clvmrg.
                    if (cells[a].mergeFirst)
                    {
                        cellMerge = "\\clvmgf";
                    } else if (cells[a].mergeContinued)
                    {
                        cellMerge = "\\clvmrg";
                    }

                    int backgroundIndex = -1;

                    // Shading uses the cell's own opaque background, then the header background,
                    // then the block colour. Only colours already in the table are used; an
                    // unregistered one gives \clshdrawnil, no shading.
                    if ((cells[a].background != null) && (cells[a].background.getAlpha() == 255))
                    {
                        Integer iColor = (Integer) owner.colorIndexes.get(cells[a].background.toString());
                        if (iColor != null)
                        {
                            backgroundIndex = iColor.intValue();
                        }
                    } else if ((headerBackgroundColor != null) && (headerBackgroundColor.getAlpha() == 255))
                    {
                        Integer iColor = (Integer) owner.colorIndexes.get(headerBackgroundColor.toString());
                        if (iColor != null)
                        {
                            backgroundIndex = iColor.intValue();
                        }
                    } else if ((blockColor != null) && (blockColor.getAlpha() == 255))
                    {
                        Integer iColor = (Integer) owner.colorIndexes.get(blockColor.toString());
                        if (iColor != null)
                        {
                            backgroundIndex = iColor.intValue();
                        }
                    }


                    // Each border is none when its width is 0 and a single line of that width
                    // otherwise, with a border colour registered on demand. Padding is in twips
                    // (\clpadf*3), and the right edge \cellx is capped at 31500.
                    pendingRowProps += (cellVertAlign) + (cellMerge) +
                            "\\clbrdrt" + (cells[a].borderWidths.top == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.top) +
                            (cells[a].borderColors != null && cells[a].borderColors.topColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.topColor) : "") +
                            "\\clbrdrb" + (cells[a].borderWidths.bottom == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.bottom) +
                            (cells[a].borderColors != null && cells[a].borderColors.bottomColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.bottomColor) : "") +
                            "\\clbrdrl" + (cells[a].borderWidths.left == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.left) +
                            (cells[a].borderColors != null && cells[a].borderColors.leftColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.leftColor) : "") +
                            "\\clbrdrr" + (cells[a].borderWidths.right == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.right) +
                            (cells[a].borderColors != null && cells[a].borderColors.rightColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.rightColor) : "") +
                            "\\clpadl" + cells[a].padding.left +
                            "\\clpadr" + cells[a].padding.right +
                            "\\clpadt" + cells[a].padding.top +
                            "\\clpadb" + cells[a].padding.bottom +
                            "\\clpadfl3" + "\\clpadfr3" + "\\clpadft3" + "\\clpadfb3" +
                            (backgroundIndex < 0 ? "\\clshdrawnil" : "\\clcbpat" + backgroundIndex + "\\clcbpatraw" + backgroundIndex) +
                            "\\cellx" + Math.min(cells[a].rightEdge, 31500) +
                            "\n";
                }
                // Top-level row properties go into the content ahead of the cell text and are
                // cleared straight away.
                contentBuffer.append(pendingRowProps);
                pendingRowProps = "";

            } else
            {
                // The nesting depth and row alignment are written before the cells; "nestLevel +
                // 1" is added as numbers before joining the string, so depth 1 gives "\itap2".
                contentBuffer.append("\\pard\\itap").append(nestLevel + 1 + verticalAlign);

                if (maxRowHeight < (int) (32767 * owner.twipsScale))
                {
                    pendingRowProps += "\\trrh" + maxRowHeight;
                }
                if (indentOffset > 0)
                {
                    pendingRowProps += "\\tblindtype3" + "\\tblind" + indentOffset;
                }
                pendingRowProps += "\n";

                for (int a = 0; a < cells.length; a++)
                {

                    if (cells[a].skipped) continue;
                    String cellVertAlign = "\\clvertalc";
                    if (cells[a].verticalAlign != null)
                    {
                        if (cells[a].verticalAlign.equals("top"))
                        {
                            cellVertAlign = "\\clvertalt";
                        } else if (cells[a].verticalAlign.equals("bottom"))
                        {
                            cellVertAlign = "\\clvertalb";
                        }
                    }

                    int backgroundIndex = -1;

                    // Same order of preference as at top level, but a background that is not null
                    // is used without the opacity check.
                    if (cells[a].background != null)
                    {
                        Integer iColor = (Integer) owner.colorIndexes.get(cells[a].background.toString());
                        if (iColor != null)
                        {
                            backgroundIndex = iColor.intValue();
                        }
                    } else if (headerBackgroundColor != null)
                    {
                        Integer iColor = (Integer) owner.colorIndexes.get(headerBackgroundColor.toString());
                        if (iColor != null)
                        {
                            backgroundIndex = iColor.intValue();
                        }
                    } else if (blockColor != null)
                    {
                        Integer iColor = (Integer) owner.colorIndexes.get(blockColor.toString());
                        if (iColor != null)
                        {
                            backgroundIndex = iColor.intValue();
                        }
                    }
                    String cellMerge = "";
                    if (cells[a].mergeFirst)
                    {
                        cellMerge = "\\clvmgf";
                    } else if (cells[a].mergeContinued)
                    {
                        cellMerge = "\\clvmrg";
                    }

                    pendingRowProps += cellVertAlign + cellMerge +
                            "\\clbrdrt" + (cells[a].borderWidths.top == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.top) +
                            (cells[a].borderColors != null && cells[a].borderColors.topColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.topColor) : "") +
                            "\\clbrdrb" + (cells[a].borderWidths.bottom == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.bottom) +
                            (cells[a].borderColors != null && cells[a].borderColors.bottomColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.bottomColor) : "") +
                            "\\clbrdrl" + (cells[a].borderWidths.left == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.left) +
                            (cells[a].borderColors != null && cells[a].borderColors.leftColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.leftColor) : "") +
                            "\\clbrdrr" + (cells[a].borderWidths.right == 0 ? "\\brdrnil" : "\\brdrs" + "\\brdrw" + cells[a].borderWidths.right) +
                            (cells[a].borderColors != null && cells[a].borderColors.rightColor != null ? "\\brdrcf" + owner.registerColor(cells[a].borderColors.rightColor) : "") +
                            "\\clpadl" + cells[a].padding.left +
                            "\\clpadr" + cells[a].padding.right +
                            "\\clpadt" + cells[a].padding.top +
                            "\\clpadb" + cells[a].padding.bottom +
                            "\\clpadfl3" + "\\clpadfr3" + "\\clpadft3" + "\\clpadfb3" +
                            (backgroundIndex < 0 ? "\\clshdrawnil" : "\\clcbpat" + backgroundIndex + "\\clcbpatraw" + backgroundIndex) +
                            "\\cellx" + Math.min(cells[a].rightEdge - cells[a].padding.right, 31500) +
                            "\n";
                }
            }

        }

        /**
         * Ends a row: a top-level table gets \row at once; a nested table writes the stored row
         * properties in a \nesttableprops group, then \nestrow and a paragraph for readers that
         * skip nested tables.
         */
        public void endRow()
        {
            if (nestLevel == 0)
            {
                contentBuffer.append("\\pard\\intbl\\row\n");
            } else
            {
                contentBuffer.append("{{\\*\\nesttableprops\\trowd ");
                if (owner.rightToLeft)
                {
                    contentBuffer.append("\\rtlrow");
                } else
                {
                    contentBuffer.append("\\ltrrow");
                }

                contentBuffer.append(pendingRowProps).append("\\nestrow}{\\nonesttables\\par}");

                if (owner.rightToLeft)
                {
                    contentBuffer.append("\\rtlrow}\n");
                } else
                {
                    contentBuffer.append("\\ltrrow}\n");
                }
                // Cleared so the next row starts its own properties.
                pendingRowProps = "";
            }

        }

        /**
         * With justCursorFormat it closes the current cell (\cell at top level, \nestcell when
         * nested). Otherwise it starts the next cell's paragraph with line spacing, table and keep
         * controls and marks the block as having no content yet.
         */
        public void endCell(boolean justCursorFormat, int maxHeight)
        {
            if (justCursorFormat)
            {
                if (nestLevel == 0)
                {
                    contentBuffer.append("\\pard\\intbl\\cell\n");
                } else
                {
                    contentBuffer.append("{}");
                    contentBuffer.append("\\nestcell{\\nonesttables\\par}\n");
                }
            } else
            {
                written = false;
                // Height to twips, truncated: 12 units at scale 10 give \sl120.
                contentBuffer.append("\\sl" + ((int) (maxHeight * owner.twipsScale)) + "\\slmult0");

                if (nestLevel == 0)
                {
                    // keepNext and keepTogether come from the last layoutTable call and keep the
                    // row with the next one or together on a page.
                    contentBuffer.append("\\pard\\intbl" + (keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
                } else
                {
                    contentBuffer.append(keepNext ? "\\keepn" : "").append(keepTogether ? "\\keep" : "");

                }
                if (owner.rightToLeft)
                {
                    contentBuffer.append("\\rtlpar\\rtlch");
                }
            }
        }

        /**
         * Closes a cell's content, clears pending formatting and trims the buffer. At top level a
         * nested block still waiting to be replayed gets a separate empty cell.
         */
        public void endCellContent()
        {
            if (nestLevel == 0)
            {
                if (pendingCellEnd)
                {
                    contentBuffer.append("\\pard\\intbl{\\cell}");
                    pendingCellEnd = false;

                } else
                {
                    contentBuffer.append("\\plain\\cell");
                }


            } else
            {
                contentBuffer.append("\\nestcell{\\nonesttables\\par}");
            }
            contentBuffer.append("\n");
            pendingText = null;

            trimBuffer();
        }

        /**
         * Appends content and marks the block as written. On a parent waiting for a nested block,
         * the formatting recorded before the child started is added once first, so the child's
         * text keeps the cell's alignment and fonts.
         */
        public void writeContent(String content)
        {
            written = true;

            if (pendingCellEnd)
            {
                if (pendingText != null)
                {
                    contentBuffer.append(pendingText);
                }
                pendingCellEnd = false;
            }
            contentBuffer.append(content);
        }

        /**
         * Appends the control to the content and also collects it in pendingText for a possible
         * replay by writeContent.
         */
        public void appendPending(String s)
        {
            if (pendingText == null)
            {
                pendingText = s;
            } else
            {
                pendingText += s;
            }
            contentBuffer.append(s);
        }

        private int indentOffset = 0;
        private int widthTwips = 0;


        private int spaceAfter = 0;

        /**
         * Marks this block so its next writeContent replays pending formatting, and returns a
         * child block one level deeper; the caller makes the child current.
         */
        public NestedBlock beginNestedBlock(boolean unbreakable, int indentOffset, int widthTwips, int heightTwips, int spaceAfter)
        {
            pendingCellEnd = true;

            NestedBlock nestedBlock = new NestedBlock(this, owner,
                    indentOffset, widthTwips, heightTwips, spaceAfter);

            return nestedBlock;
        }

        /**
         * Moves all but the last 10 characters to flushedBuffer; with 25 characters, 15 are moved
         * and 10 stay, and text of 10 or fewer stays where it is.
         */
        public void trimBuffer()
        {
            String s = contentBuffer.toString();

            String tail = s.substring(Math.max(0, s.length() - 10));
            flushedBuffer.append(s.substring(0, s.length() - tail.length()));
            contentBuffer = new StringBuilder();
            contentBuffer.append(tail);
        }

        /**
         * Trims first, so the result is the whole content in order; calling it again returns the
         * same text.
         */
        public String toString()
        {
            trimBuffer();
            return flushedBuffer.toString() + contentBuffer.toString();
        }


        public NestedBlock getParent()
        {
            return parentBlock;
        }
    }


}
