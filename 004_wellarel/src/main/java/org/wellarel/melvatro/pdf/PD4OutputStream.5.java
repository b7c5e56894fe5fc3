package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.wellarel.font.FontFace;
import org.wellarel.font.Glyph;
import org.wellarel.font.TrueType;
import org.wellarel.melvatro.MELVATRO;

/**
 * Writes PDF content-stream operators for one document into contentBuffer. currentY,
 * pageNumberOffset and the area markers convert HTML-style y values into positions on the current
 * page and decide which text belongs on it.
 */
public class PD4OutputStream
extends PD4PdfBase
{
    // state information

    private boolean compressed = false;

    /** the current font */
    private FontInfo currentFont;

    /** the current font size */
    private double fontSize = 12.0;

    /** the current font face (2) */
    private FontFace currentFont2;

    /** if set, text is written with a skew matrix */
    private boolean documentStarted = false;

    /** if set, text is filled and stroked */
    private boolean compactMode = false;

    /**
    *  default absHeight for new Page's mediabox
    *  == A4 sized paper
    */
    protected int pageHeight = 842;

    /** default absWidth for new Page's mediabox */
    protected int pageWidth = 595;

    /**
    *  height of the first page
    */
    protected int initialPageHeight = pageHeight;

    /** the page margins */
    protected Insets pageInsets = new Insets(25, 50, 25, 25);

    protected Insets originalPageInsets = new Insets(25, 50, 25, 25);

    /** the y location beyond which (on the current page) no writing should occur **/
    private int pageBottom = 842;

    /** height of printable area */
    private int usablePageHeight = 842;

    /** the default pages width */
    private int defaultPageWidth = 595;

    /** The position of unwritten output on the current page */
    protected int unprintedAreaStart = 842;

    /**
    * the position of the beginning of unwritten text
    */
    protected int unprintedTextAreaStart = 842;

    protected int alreadyPrintedTextOffset = 0;

    private int printableAreaHeight = 842;

    private int lastRectangleHeight = 0;

    private int pageNumberOffset = 0;

    /** content buffer for the current output stream */
    private StringBuffer contentBuffer = new StringBuffer();

    private StringBuffer objectBuffer = new StringBuffer();

    private int currentY = 0;

    private Color currentColor = Color.black;

    /** are we working with TrueType fonts? */
    private boolean useTtfFonts;

    private int columnWidth;

    private String ttfFontEmbeddingDir;

    private boolean pendingFlag;

    // ############ state information for scopes #############

    private boolean closedForm = false;
    private int saveDepth = 0;
    private int savedY = -1;
    private int savedPageNumberOffset = -1;
    private int firstBreakIndex = -1;
    private int savedPrintedAreaHeight = -1;
    private int savedUnprintedTextAreaStart = -1;
    private int savedPageLimit = -1;

    /**
     * -1000000 means "no clip threshold". showText tests against this exact value, so any reset
     * must use the same number.
     */
    private int breakThreshold = -1000000;

    private int colorMax = 255;

    private int extraDepth = 0;


    final private PD4PdfBase.PdfObject beginPage()
        throws Exception
    {
        // Each new page takes the current size, insets and scale, so these must be set before the
        // page starts.
        currentPage = new PD4PdfBase.PageInfo(pageWidth,pageHeight,initialPageHeight,originalPageInsets,pageInsets,defaultPageWidth,scale,true);
        PD4PdfBase.PdfObject pageObj = startPage();
        writePageStream();
        return pageObj;
    }

    public final void moveOrigin(final int xOffset, final int yOffset)
    {
        // A zero offset emits no cm operator at all.
        if (xOffset==0 && yOffset==0) return;
        final StringBuffer offsetBuf = new StringBuffer();
        // Only the horizontal part is written into the matrix. For example, moveOrigin(10, 20)
        // emits "1 0 0 1 10 0 cm" and adds 20 to currentY.
        offsetBuf.append("1 0 0 1 ")
            .append(xOffset)
            .append(" ")
            // the vertical offset is tracked in currentY instead
            .append("0")
            .append(" cm %move origin\n");
        contentBuffer.append(offsetBuf.toString());
        currentY += yOffset;
    }


    /** reset position counters */
    public void resetPosition()
    {
        currentY = 0;
        pageNumberOffset = 0;
    }

    /**
    *  Sets the current y position on the pdf page,
    *  expressed in html coordinates
    *  taken into account page scaling.
    */
    public void moveTo(final double y, final int defaultLineAdvance)
    {
        // Example: usablePageHeight 842, y 100, scale 0.5 and line advance 12 give 842 - 200 - 12
        // + 1 = 631. A new position also drops any clip-based text threshold.
        currentY = usablePageHeight - (int)(y/scale) - defaultLineAdvance + 1;
        breakThreshold = -1000000;
    }

    public void adjustYOffset(final int pageHeight)
    {
        pageNumberOffset -= (pageHeight);
    }


    /**
    *  notify the output stream that scope start/end
    *  has been reached: there will not be page breaks inside scope
    */
    public void setScopeActive(final boolean scopeState)
    {
        if (scopeState)
        {
            // The depth counts every nested scope, but only the outermost one saves positions.
            // Inner scopes return here and keep the outer saved values.
            saveDepth ++;
            if (closedForm) return;

            // store current positions
            savedY = currentY;
            savedPageNumberOffset = pageNumberOffset;

            // beginning of the printable area part
            // which corresponds to the current page
            firstBreakIndex = unprintedAreaStart;
            savedPrintedAreaHeight = printableAreaHeight;

            savedUnprintedTextAreaStart = unprintedTextAreaStart;

            // lower limit, beyond which we may not write:
            savedPageLimit = pageBottom;

            // now we're switching position origin,
            // as if it was top of a page
            closedForm = true;
            currentY = 0;
            // The scope is laid out as if it starts at the top of the current page. Example: page
            // 3 with a usable height of 842 gives an offset of 1684.
            pageNumberOffset = ((pageCounter-1) * usablePageHeight);

            unprintedAreaStart = usablePageHeight;
            unprintedTextAreaStart = usablePageHeight;
            printableAreaHeight = usablePageHeight;
            pageBottom = usablePageHeight;
        }
        else
        {
            saveDepth--;
            // Positions are restored only when the outermost scope closes, and only if a scope was
            // actually opened.
            if (saveDepth > 0 ||
                    !closedForm) return;

            saveDepth = 0;

            // restore the saved positions:
            currentY = savedY;
            pageNumberOffset = savedPageNumberOffset;

            unprintedAreaStart = firstBreakIndex;
            printableAreaHeight = savedPrintedAreaHeight;
            unprintedTextAreaStart = savedUnprintedTextAreaStart;
            pageBottom = savedPageLimit;

            closedForm = false;
        }
    }

    /** Resets all page area markers to start of the page. */
    public void resetAreas()
    {
        this.unprintedAreaStart = 0;
        this.unprintedTextAreaStart = 0;
        this.printableAreaHeight = 0;
        this.pageBottom = 0;
        this.currentPage.setFlag(true);
    }

    /** return true - CTM has changed */
    public boolean updateCTM( final double a,
                              double b,
                              final double c,
                              final double d,
                              final double e,
                              final double f,
                              final double zoom )
    {
        final StringBuffer buffer = new StringBuffer();

        // In scale-only mode, nothing is emitted and false is returned when the origin lies at or
        // below pageBottom. The caller must then not emit a matching restore.
        if (zoom<0)
        {
            // negative zoom: scale only
            final int y = toPageY((int)f);

            if (y >= pageBottom) return false;

            buffer.append("q\n% updateCTM (scale)\n");
            // Every true return leaves one extra q open, which the caller has to close with
            // restoreGraphicsState.
            adjustStateDepth(1);
            buffer.append(formatNumber(a)).append(" ")
                .append(0).append(" ")
                .append(0).append(" ")
                .append(formatNumber(d)).append(" ")
                .append(formatNumber(e)).append(" ")
                .append(formatNumber((double)y))
                .append(" cm\n");
                contentBuffer.append(buffer.toString());
            return true;
        }

        final int y = toPageY((int)f);
        buffer.append("q\n% updateCTM (as a rule, rotate viewport)\n");
        adjustStateDepth(1);

        // The translation is shifted by zoom along x, or along y when c is positive, in which case
        // b is negated.
        double dx=zoom,dy=0;
        if (c>0) { b = -b;
                   dx = 0;
                   dy= zoom;
        }

        buffer.append(formatNumber(a)).append(" ").append(formatNumber(b)).append(" ").append(formatNumber(c)).append(" ").append(formatNumber(d)).append(" ").append(formatNumber(e+dx)).append(" ").append(formatNumber(y+dy)).append(" cm\n");

        // The second matrix undoes the translation to (e, y), so content drawn at (e, y) lands at
        // (e+dx, y+dy) after the rotation.
        buffer.append(1).append(" ").append(0).append(" ").append(0).append(" ").append(1).append(" ").append(formatNumber(-e)).append(" ").append(-y).append(" cm\n");
        contentBuffer.append(buffer.toString());
        return true;
    }

    public final void saveGraphicsState()
    {
        final StringBuffer o = new StringBuffer("q\n");
        adjustStateDepth(1);
        contentBuffer.append(o.toString());
    }


    public final void restoreGraphicsState()
    {
        // Q reverts color, render mode and line width to their values before the matching q. They
        // are re-emitted so the output agrees with currentColor and the stroke state tracked here.
        final StringBuffer o = new StringBuffer("Q\n%restco\n");
        adjustStateDepth(-1);
        contentBuffer.append(o.toString());
        applyColor(currentColor, false);
        setRenderMode(2);
        setStrokeWidth(-1f);
    }

    /**
    *  Sets the clip; a null clip closes the current clip state.
    */
    public final void setClip(final Shape clip)
    {
        // A null clip pops the state pushed by an earlier clip call. It must be paired with one.
        if (clip==null)
        {
            contentBuffer.append("Q\n%setcli\n");
            adjustStateDepth(-1);
            breakThreshold = -1000000;
            return;
        }

        // The coordinates of this rectangle are written as given, without toPageY.
        if (clip instanceof Rectangle2D.Float)
        {
            final StringBuffer svgBuffer = new StringBuffer();
            final Rectangle r = ((RectangularShape)clip).getBounds();

            svgBuffer.append("q\n");
            svgBuffer.append(r.x).append(" ");
            svgBuffer.append(r.y).append(" ");
            svgBuffer.append(r.width).append(" ");
            svgBuffer.append(r.height).append(" re W n\n");
            adjustStateDepth(1);
            contentBuffer.append(svgBuffer.toString());
            return;
        }

        if (clip instanceof GeneralPath)
        {
            contentBuffer.append("q\n");
            appendPath(clip,false,true);
            return;
        }

        // Shapes other than rectangles, paths and polygons are clipped to their bounding box.
        if (!(clip instanceof Polygon))
        {
            clipRectangle(clip.getBounds());
            return;
        }

        final Polygon r = (Polygon)clip;

        final StringBuffer fontBuffer = new StringBuffer();

        boolean fontChanged = false;
        // PDF clips can only narrow within a state. At the top of the page, the enclosing state is
        // popped so the new clip replaces it rather than intersecting with it, and the depth stays
        // the same overall.
        if (graphicsStateDepth()>0 &&
                currentY == 0)
        {
            // close the enclosing graphics state first
            adjustStateDepth(-1);
            fontBuffer.append("Q\n");
            fontChanged = true;
        }

        fontBuffer.append("q\n");
        adjustStateDepth(1);

        for (int i=0; i<r.npoints; i++)
        {
            final int x = r.xpoints[i];
            final int y = toPageY(r.ypoints[i]);

            fontBuffer.append(x).append(" ");
            fontBuffer.append(y).append(" ");

            if (i==0) fontBuffer.append(" m\n");
            else fontBuffer.append(" l\n");
        }

        // close the path back to the first point
        if (r.npoints>0)
        {
            fontBuffer.append(r.xpoints[0]).append(" ");
            fontBuffer.append(toPageY(r.ypoints[0])).append(" ");
            fontBuffer.append(" l\n");
        }

        fontBuffer.append(" W n\n");
        contentBuffer.append(fontBuffer.toString());

        // The Q above reset color and stroke, so they are written again.
        if (fontChanged)
        {
            // the closed state reset color and stroke settings
            applyColor(currentColor,false);
            setRenderMode(2);
            setStrokeWidth(-1);
        }
    }

    public final void clipRectangle(final Rectangle newClipBounds)
    {
        // A copy is made so the caller's rectangle keeps its HTML coordinates.
        final Rectangle clipBounds = (Rectangle)newClipBounds.clone();
        clipBounds.y=toPageY(newClipBounds.y);

        boolean fontChanged = false;
        final StringBuffer fontBuffer = new StringBuffer();

        if (graphicsStateDepth()>0 &&
                currentY == 0)
        {
            // close the enclosing graphics state first
            fontBuffer.append("Q\n");
            fontChanged = true;
            adjustStateDepth(-1);
        }


        // && binds tighter than ||. A non-empty clip sets a threshold when it is offset from 0,0
        // or when its height differs from all three reference heights. Full-page clips leave text
        // unrestricted.
        if ( (newClipBounds.height != 0) &&
                (
                    newClipBounds.x != 0 ||
                    newClipBounds.y != 0 ||
                    newClipBounds.height != lastRectangleHeight &&
                    newClipBounds.height != currentPage.pageLimitHeight && newClipBounds.height != pageBottom
                ))
        {
            // text below the clip area is not written
            breakThreshold = clipBounds.y + newClipBounds.height + 1;
        }
        else
        {
            breakThreshold = -1000000;
        }

        fontBuffer.append("q\n");
        fontBuffer.append(clipBounds.x).append(" ");
        // y values above -pageBottom's limit, i.e. below -pageBottom, are clamped to 0.
        fontBuffer.append(clipBounds.y < -pageBottom ? 0 : clipBounds.y ) .append(" ");
        fontBuffer.append(clipBounds.width).append(" ");
        fontBuffer.append(clipBounds.height).append(" re W n\n");
        adjustStateDepth(1);
        contentBuffer.append(fontBuffer.toString());

        if (fontChanged)
        {
            // the closed state reset color and stroke settings
            applyColor(currentColor,false);
            setRenderMode(2);
            setStrokeWidth(-1);
        }
    }


    public void showGlyphs(final GlyphVector glyphVector , final int x ,final int y )
    {
        final Font fnt = glyphVector.getFont();

        this.setFont(dataCache.getFontMetrics( new String[] { fnt.getName() }, fnt.getStyle(), fnt.getSize(), true, null));

        String fontName = currentFont.getFamily();
        // TrueType fonts are registered under a "TT"-prefixed name, so they do not collide with a
        // standard font of the same family.
        if (currentFont instanceof TrueTypeFontInfo) {
            fontName = "TT" + fontName;
        }
        currentPage.setPageFont(fontName,
                                currentFont);

        final int[] glyphs = glyphVector.getGlyphCodes(0, glyphVector.getNumGlyphs(), null);

        // Glyphs are drawn only for TrueType fonts in TTF mode. Otherwise nothing is emitted.
        if( isUseTtfFonts() && (currentPage.pageFont instanceof TrueTypeFontInfo))
        {
            final String glyphString = ((TrueTypeFontInfo)currentPage.pageFont).getTrueType().convertToString(glyphs,true);
            this.showText(x,y,glyphString,false);
        }
    }

    /** true if the area fits on the current page or is taller than the page */
    public boolean canBePlaced(final int y, final int height)
    {
        // An area taller than pageBottom can never fit on any page, so it is accepted here.
        // Example: pageBottom 800 and height 900 return true.
        if (toPageY(y) + height > pageBottom)
        {
            if (height > pageBottom)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /** true if the area fits on the current page */
    public boolean fitsOnPage(final int y, final int height)
    {
        if (toPageY(y) + height > pageBottom)
        {
            return false;
        }
        return true;
    }


    /**
    *  Writes text to the content stream at the specified
    *  x,y location
    */
    public final void showText(final int x, final int y, final String text, final boolean outside)
    {
        final float py;
        // Outside text keeps its y unchanged and skips all page-limit checks.
        if (outside)
        {
            py = y;
        }
        else
        {
            py = toPageY(y);
            final double afterHeight = py - fontSize;
            // Text starting above the page is skipped. So is text whose top lies above the already
            // printed offset, but only when conversion changed y.
            if (
                (py < 0) ||
                (afterHeight < alreadyPrintedTextOffset-1
                && py != y)
                )
            {
                return;
            }
            if (breakThreshold > -1000000 && py >= breakThreshold)
            {
                return;
            }
            // Text below the page bottom is not written. The area markers are moved to the top of
            // that text instead.
            if (py >= pageBottom)
            {
                updateUnprintedAreaStart( (int)afterHeight );
                updateTextAreaStart( (int) afterHeight );
                updatePrintableAreaStart( (int) afterHeight );
                return;
            }
        }

        try
        {
            writeText(x,py,text,outside);
        }
        catch (final IOException e) {}
    }


    public final void writeText(final float x, final float py, String text, final boolean outside)
        throws IOException
    {
        // Null, empty or whitespace-only text writes nothing and leaves the page flag unchanged.
        if (text == null || text.trim().length() == 0)
            return;
        final StringBuilder outBuffer = new StringBuilder();

        // The page font is set lazily from the current font on first use.
        if (currentPage.pageFont == null) {
            currentPage.setPageFont(currentFont.getFamily()+
                                    currentFont.getStyleName(),
                                    currentFont);
        }
        initializeStream();

        currentPage.setFlag(true);

        int[] kerning = null;

        if (this.isUseTtfFonts() && (currentFont instanceof TrueTypeFontInfo))
        {
            final TrueTypeFontInfo ttfFont = (TrueTypeFontInfo)currentFont;
            ttfFont.registerText(text);

            if (ttfFont != null && ttfFont.getTrueType().hasUTF32Map())
            {
                text = ttfFont.getTrueType().decodeUTF32(text);
            }

            StringBuilder tempOutBuffer = new StringBuilder();

            Glyph[] glyphs = null;
            // Ligatures are tried only when enabled and the version check allows it. A failure
            // falls back to kerning or plain hex output.
            if (!PD4Device.isVersionOlder16() && dataCache.isProcessLigatures())
            {
                try
                {
                    glyphs = ttfFont.getTrueType().processLigatures(text, currentFont2.getFont(), currentFont.getStyleName(), (float)fontSize);
                }
                catch(final IOException ex)
                {
                    MELVATRO.debug("Failed to process ligatures from '"+currentFont.getFamily()+currentFont.getStyleName()+"'");
                }
            }
            if (glyphs!=null)
            {
                ttfFont.setLigatureGlyphs(glyphs);
                // This builds a TJ array of hex glyph ids. A nonzero advance closes the hex
                // string, inserts the number and reopens it, e.g. "[<0012>-50<0034>] ".
                tempOutBuffer.append("[<");
                for (int i=0; i<glyphs.length; i++)
                {
                    int advance = 0;
                    if (glyphs[i].advance != 0)
                    {
                        advance = glyphs[i].advance;
                    }

                    if (advance != 0)
                    {
                        tempOutBuffer.append(">");
                        tempOutBuffer.append(formatNumber((double)advance));
                        tempOutBuffer.append("<");
                    }
                    tempOutBuffer.append( TrueType.asHex(glyphs[i].glyphId) );
                }
                tempOutBuffer.append(">] ");
            }
            else
            {
                //get kerning
                kerning = ttfFont.getTrueType()!=null ? ttfFont.getTrueType().getKerning( text ) : null;
                if (kerning!=null && text.length() > 0)
                {
                    tempOutBuffer.append("[");
                    final StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens())
                    {
                        if (!first)
                        {
                            // Each new line ends the current array and moves down by one font
                            // size, e.g. "0 -12 TD" for 12pt, before opening a new array.
                            tempOutBuffer.append(new StringBuffer().append("] TJ\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t[");
                        }
                        final String token = st.nextToken();
                        if (token.length() < 1)
                        {
                            continue;
                        }

                        final char[] charsTemp = token.toCharArray();
                        // Each character adds at most two slots, plus one opening and one closing
                        // slot. 2n + 2 never exceeds 4n for n ≥ 1.
                        final String[] out = new String[charsTemp.length*4];
                        int addAgain = 0;
                        out[addAgain] = "<"; addAgain++;
                        for ( int i=0; i<charsTemp.length; i++ )
                        {
                            if (out[addAgain] == null) out[addAgain] = "" + charsTemp[i];
                            else out[addAgain] = out[addAgain] + charsTemp[i];
                            if ( kerning[i]!=0 )
                            {
                                out[addAgain] = ttfFont.getTrueType().convertToHex(out[addAgain]);
                                addAgain++;
                                // TJ numbers are negated because a positive TJ value moves the
                                // next glyph back.
                                out[addAgain] = ">" + (-(kerning[i])) + "<";
                                addAgain++;
                            }
                        }
                        out[addAgain] = ttfFont.getTrueType().convertToHex(out[addAgain]);
                        addAgain++;
                        out[addAgain] = ">";
                        // The loop runs to addAgain inclusive, so the closing ">" is written.
                        for ( int i=0; i<=addAgain; i++ )
                        {
                            tempOutBuffer.append(out[i]);
                        }
                        first = false;
                    }
                    tempOutBuffer.append("]");
                }
                else
                {
                    tempOutBuffer.append("<");
                    final StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens())
                    {
                        if (!first)
                        {
                            tempOutBuffer.append(new StringBuffer().append("> Tj\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t<");
                        }
                        final String token = st.nextToken();
                        if (token.length() < 1)
                        {
                            continue;
                        }

                        tempOutBuffer.append( ttfFont.getTrueType().convertToHex(token) );
                        first = false;
                    }
                    tempOutBuffer.append(">");
                }
            }

            outBuffer.append("q\n")
            .append("\t").append("1 0 0 -1 0 ").append(py).append(" cm\n")
            .append("\t").append("BT").append("\n");

            outBuffer.append("\t").append(x).append(" ").append("0").append(" Td\n")
            .append("\t").append("/").append(currentFont.getResourceName()).append(" ").append(formatNumber(fontSize)).append(" Tf\n")
            .append("\t");
            if (documentStarted)
            {
                // The text matrix is replaced with a shear. Its c entry slants glyphs by 0.21256
                // per unit of height, and it is reset to identity before ET.
                outBuffer.append(new StringBuffer().append("1 0 0.21256 1 ").append(x).append(" ").append(0).append(" Tm\n\t").toString());
            }

            if (compactMode)
            {
                // fill and stroke the glyphs
                final double k = (double)fontSize / 30;
                outBuffer.append("2 Tr\n\t");
                outBuffer.append(formatNumber(k));
                outBuffer.append(" w\n\t");
            }

            outBuffer.append(tempOutBuffer.toString());

            // A plain hex string uses Tj. Kerning or ligature arrays need TJ.
            if (kerning==null && glyphs==null)
            {
                outBuffer.append(" Tj\n\t");
            }
            else
            {
                outBuffer.append(" TJ\n\t");
            }

            outBuffer.append(new StringBuffer().append("% ").append(text).append("\n\t").toString());

            if (compactMode)
            {
                // Render mode and line width are returned to fill-only and 1 before the text
                // object ends.
                outBuffer.append("0 Tr\n\t1 w\n\t");
            }

            if (documentStarted)
            {
                outBuffer.append("1 0 0 1 0 0 Tm\n\t");
            }

            outBuffer.append("ET\n")
            .append("Q\n");
        }
        else
        {
            // Cp1252-encoded text
            try
            {
                final char[] charsTemp = text.toCharArray();
                final StringBuilder ttfObjectBuffer = new StringBuilder();
                kerning = currentFont2.getKerning(text);
                if (kerning!=null && text.length() > 0)
                {
                    boolean replaced = false;
                    for (int i=0; i<charsTemp.length; i++)
                    {
                        // Spaces and marks missing from Cp1252 become a plain space, and two other
                        // characters are mapped to single-byte codes before encoding.
                        switch(charsTemp[i]){
                        case '\u200e':
                        case '\u2003':
                        case '\u2009':
                        case '\u200f':
                        case '\u2002':
                            charsTemp[i] = ' ';replaced = true;break;
                        case '\u2116':
                            charsTemp[i] = '\u00B9';
                            replaced = true;break;
                        case '\u0402': charsTemp[i] = '\u0088'; replaced = true;break;
                        default: break;
                        }

                        // Characters whose Cp1252 byte is 0x80 or above (negative as a Java byte)
                        // are replaced by that byte value, so encodeHex sees single-byte codes.
                        byte[] b = new String(""+charsTemp[i]).getBytes("Cp1252");
                        if (b.length>0 && b[0]<0)
                        {
                            charsTemp[i]=(char)(b[0]&0xff);
                            replaced = true;
                        }
                    }
                    if (replaced) text = new String(charsTemp);

                    ttfObjectBuffer.append("[");
                    final StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens())
                    {
                        if (!first)
                        {
                            ttfObjectBuffer.append(new StringBuffer().append("] TJ\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t[");
                        }
                        final String token = st.nextToken();
                        if (token.length() < 1)
                        {
                            continue;
                        }

                        final char[] charsTemp1 = token.toCharArray();
                        final String[] out = new String[charsTemp1.length*4];
                        int addAgain = 0;
                        out[addAgain] = "<"; addAgain++;
                        for ( int i=0; i<charsTemp1.length; i++ )
                        {
                            if (out[addAgain] == null) out[addAgain] = "" + charsTemp1[i];
                            else out[addAgain] = out[addAgain] + charsTemp1[i];
                            if ( kerning[i]!=0 )
                            {
                                out[addAgain] = currentFont.encodeHex(out[addAgain]);
                                addAgain++;
                                out[addAgain] = ">" + (-(kerning[i])) + "<";
                                addAgain++;
                            }
                        }
                        out[addAgain] = currentFont.encodeHex(out[addAgain]);
                        addAgain++;
                        out[addAgain] = ">";
                        for ( int i=0; i<=addAgain; i++ )
                        {
                            ttfObjectBuffer.append(out[i]);
                        }
                        first = false;
                    }
                    ttfObjectBuffer.append("]");
                }
                else
                {
                    // Without kerning, the text is escaped and written as a literal string. Bytes
                    // of 0x80 and above become octal escapes, e.g. 0xE9 becomes "\351".
                    final char[] chars = escapeText(text).toCharArray();

                    for (int i=0; i<chars.length; i++)
                    {
                        boolean latinEncode = false;
                        int replaceWith = 0;
                        switch(chars[i]){
                        case '\u0402':
                            // -120 & 0xff = 136, written as "\210". Likewise, -71 becomes 185,
                            // written as "\271".
                            replaceWith = -120;
                            latinEncode = true;
                            break;
                        case '\u2002':
                        case '\u2003':
                        case '\u2009':
                        case '\u200E':
                        case '\u200F':
                            replaceWith = 32;
                            // fall through: handled like the zero-width joiners
                        case '\u200C':
                        case '\u200D':
                            latinEncode = true;
                            break;
                        case '\u2116':
                            replaceWith = -71;
                            latinEncode = true;
                            break;
                        default:
                            break;
                        }

                        if (latinEncode)
                        {
                            // zero-width joiners are dropped
                            if (replaceWith != 0)
                            {
                                ttfObjectBuffer.append(new StringBuffer().append("\\").append(Integer.toOctalString(replaceWith&0xff)).toString());
                            }
                        }
                        else
                        {
                            byte[] b = new String(""+chars[i]).getBytes("Cp1252");
                            if (b.length>0 && b[0]<0)
                            {
                                ttfObjectBuffer.append(new StringBuffer().append("\\").append(Integer.toOctalString(b[0]&0xff)).toString());
                            }
                            else if (b[0] == '\n')
                            {
                                ttfObjectBuffer.append(new StringBuffer().append(") Tj\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t(");
                            }
                            else
                            {
                                ttfObjectBuffer.append((char) b[0]);
                            }
                        }
                    }
                }
                outBuffer.append("q\n")
                .append("\t").append("1 0 0 -1 0 ").append(py).append(" cm\n")
                .append("\t").append("BT").append("\n");

                outBuffer.append("\t").append(x).append(" ").append("0").append(" Td\n")
                .append("\t").append("/").append(currentFont.getResourceName()).append(" ").append(formatNumber(fontSize)).append(" Tf\n")
                .append("\t");

                // The kerning array needs TJ. The escaped literal string is wrapped in parentheses
                // and drawn with Tj.
                if (kerning!=null && text.length() > 0)
                {
                    outBuffer.append( ttfObjectBuffer.toString() ).append(" TJ\n\t");
                }
                else
                {
                    outBuffer.append("(").append(ttfObjectBuffer.toString()).append(") Tj\n\t");
                }

                outBuffer.append("ET\n")
                .append("Q\n");
            }
            catch(final UnsupportedEncodingException e)
            {
                // If Cp1252 is unavailable, nothing is written for this text, but the page is
                // still flagged.
                e.printStackTrace(System.err);
            }
        }

        // Output the text to the page's buffer
        if (outside) currentPage.pageContent.append(outBuffer.toString());
        else contentBuffer.append( outBuffer.toString() );
        currentPage.setFlag(true);
    }


}
