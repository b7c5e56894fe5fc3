package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.wellarel.font.FontFace;
import org.wellarel.font.FontRegistry;
import org.wellarel.font.TrueType;
import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.PD4PageMark;

public class PD4OutputStream extends PD4PdfBase {
    private boolean fontsNotEmbedded=false;

    private FontInfo currentFont;
    private double fontSize=12.0;
    private FontFace currentFont2;
    private boolean documentStarted = false, compactMode = false;

    protected int pageHeight=842,pageWidth=595,initialPageHeight=pageHeight;
    protected int inlineHeaderHeight=0,inlineFooterHeight=0;
    protected Insets pageInsets=new Insets(25, 50, 25, 25),originalPageInsets=new Insets(25, 50, 25, 25);
    private int pageBottom=842,pageHeightLimit=842,defaultPageWidth=595;
    protected int unprintedAreaStart=842,unprintedTextAreaStart=842,alreadyPrintedTextOffset=0;
    private int minBreakOffset=842;
    private int pageNumberOffset=0;
    private int saveDepth2=0;
    private boolean pageOpen=false;

    private java.lang.StringBuffer floatBuffer=new java.lang.StringBuffer();
    private java.lang.StringBuffer objectBuffer=new java.lang.StringBuffer();
    private int currentY=0;
    private Color currentColor=Color.black;

    private PdfObject pendingObject=null;
    private ArrayList recentIndices=new ArrayList();
    private boolean pageBreakPending=false;
    private boolean extendedMode;
    private boolean ttfEmbedding;
    private int partCount;
    private int partSize;
    private int partIndex;
    private boolean defaultLayout=true;
    private String pageLabel;
    private String outlineTitle;
    private boolean streamDisabled;
    private boolean lastPageEmpty;
    private boolean closedForm=false;
    private int savedIndex=-1;
    private int breakThreshold=-1000000;

    public final void markBreak(int index, int outlineLevel, String outlineName, String outlineDest,
                                boolean forcePageBreak, String contentName, String pageNumberString) {
        if (!closedForm) {
            // Page-relative offset of the break position; the checks below accept it only if it
            // lies above pageBottom and below the text already printed on this page.
            int s = toPageOffset(index);
            // break positions next to an already registered one are not taken again
            if (!recentIndices.contains(new Integer(index))
                && !recentIndices.contains(new Integer(index + 1))
                && !recentIndices.contains(new Integer(index + 2))
                && !recentIndices.contains(new Integer(index - 1))
                && !recentIndices.contains(new Integer(index - 2))) {
                if (s > 1) {
                    if (s>0 && s <= pageBottom && s > alreadyPrintedTextOffset) {
                        if (forcePageBreak)
                            pageBreakPending = true;
                        if (s > 0 && s < pageBottom && minBreakOffset > s)
                            minBreakOffset = s;
                        if (s < pageBottom && unprintedTextAreaStart > s)
                            unprintedTextAreaStart = s;
                        if (s < pageBottom && unprintedAreaStart > s)
                            unprintedAreaStart = s;
                        if (outlineDest != null || outlineName != null || outlineLevel > 0)
                            addOutlineEntry(outlineLevel, outlineName, outlineDest);
                        // pageBottom only ever moves up, to the highest accepted break.
                        if (pageBottom > s)
                            pageBottom = s;
                        // Registered positions below this one are forgotten, so later positions
                        // there can register again.
                        Iterator it=recentIndices.iterator();
                        while(it.hasNext())
                            if((((Integer)it.next()).intValue())>index)
                                it.remove();
                        if(pageNumberString!=null)
                            pageLabel=pageNumberString;
                        if(contentName!=null)
                            outlineTitle=contentName;
                        // Recorded so that calls at this index or up to two units away are ignored
                        // until it is removed.
                        recentIndices.add(new Integer(index));
                    }
                }
            } else {
                // A break rejected as a near duplicate still gets its outline entry.
                if (outlineDest != null || outlineName != null || outlineLevel > 0)
                    addOutlineEntry(outlineLevel, outlineName, outlineDest);
            }
        }
    }


    public final void startNewPage() throws Exception {
        pageLabel=null;
        outlineTitle=null;
        closedForm = false;
        breakThreshold = -1000000;

        // multi-part layout: continue in the next part instead of opening a new page
        if (!pageBreakPending && partCount > 1 && partIndex < partCount - 1) {
            partIndex++;
            int printables = getPrintableAreaStart();
            // At least 1, so pageNumberOffset always advances and a page never maps to the same
            // offset twice.
            if (printables <= 0)
                printables = 1;

            pageNumberOffset += printables;
            currentY = 0;
            inlineFooterHeight = 0;
            inlineHeaderHeight = 0;
            // Carries over text printed past the break, e.g. text start 700 and area start 650
            // give an offset of 50.
            alreadyPrintedTextOffset = unprintedTextAreaStart - unprintedAreaStart;
            // Header and footer heights were just zeroed, so this equals pageHeightLimit.
            pageBottom = pageHeightLimit - inlineFooterHeight - inlineHeaderHeight;
            unprintedAreaStart = pageBottom;
            unprintedTextAreaStart = pageBottom;
            minBreakOffset = pageBottom;
            shiftCTM();
            return;
        }

        // The current page stream must be written before currentPage is replaced below.
        writePageStream();

        // Drops the last recorded page when it stayed empty; pageCounter is decremented to keep it
        // equal to the page count.
        if(lastPageEmpty && !currentPage.getFlag() && pages.size()>0) {
            pages.remove(pages.size()-1);
            pageCounter--;
        }

        currentPage = new PageInfo(pageWidth, pageHeight, initialPageHeight, originalPageInsets, pageInsets,
            defaultPageWidth, scale, false);

        int printables=getPrintableAreaStart();
        // The pending forced break is used up by this page.
        pageBreakPending=false;
        if(printables<=0) printables=1;
        pageNumberOffset+=printables;
        currentY=0;
        inlineFooterHeight=0;
        inlineHeaderHeight=0;
        alreadyPrintedTextOffset=unprintedTextAreaStart-unprintedAreaStart;
        pageBottom=pageHeightLimit-inlineFooterHeight-inlineHeaderHeight;
        unprintedAreaStart=pageBottom;
        unprintedTextAreaStart=pageBottom;
        minBreakOffset=pageBottom;

        objectBuffer=new StringBuffer();
        partIndex=0;
        startPage();
    }


    public void removeCurrentPage() {
        pages.remove(currentPage);
    }


    public void writeObjectHeader(int index, boolean hasOutlines) throws IOException {
        // An open page is flushed first, because objectBuffer is replaced below.
        if(pageOpen)
            writePageStream();
        // Page numbering restarts from the given index and the offset from zero.
        pageCounter=index+1;
        pageNumberOffset=0;
        objectBuffer=new StringBuffer();
        PdfObject pageObject=nextPageObject();
        write(new StringBuffer().append("").append(pageObject.number).append(" 0 obj\n%he/foo\n").toString());
        objectBuffer=new StringBuffer("q\n");
        // saveDepth2 counts the "q" graphics-state saves still open in objectBuffer.
        saveDepth2=1;
        PageInfo page=new PageInfo(index, pageObject.number, hasOutlines);
        currentPage=page;
        currentPage.setPdfObject(pageObject);

        setLineWidth(-1.0F);
        fillPageBackground(currentColor, false);
        resetPageArea();
        pageOpen=true;

        objectBuffer.append("q\n");
        // Second save, so the depth is now 2.
        saveDepth2++;
        if (page.melvatro != null) {
            pageBottom = page.melvatro.servletContext;
            pageHeightLimit = page.melvatro.servletContext;
            scale = page.melvatro.documentActions;
            pageHeight = page.melvatro.defaultMonoTtf;
            pageWidth = page.melvatro.authorName;
            // A zero scale is replaced by 1.
            if(scale==0.0F)
                scale=1.0F;
        }
    }


    public final void setPageMarks(PD4PageMark headerMark, PD4PageMark footerMark, Integer pageNumberObj) {
        FontInfo f=currentFont;
        double d=fontSize;
        currentPage.headerMark=headerMark;
        currentPage.footerMark=footerMark;
        currentPage.pageNumberValue=pageNumberObj;
        currentFont=f;
        fontSize=d;
    }


    public final void setFont(Font font) {
        FontInfo pdfFont = null;

        font.getName();
        String fontName=font.getName();
        // Embedded TrueType fonts are registered on the page as "TT" plus the lowercased name and
        // the style.
        if (isTtfEmbedding()) {
            fontName = new StringBuffer().append("TT").append(font.getName().toLowerCase()).toString();
            TrueType tt = FontRegistry.getCachedFont(font.getName().toLowerCase());
            if (tt!=null) {
                pdfFont = getTrueTypeFont(font,tt);
                currentPage.addFont(new StringBuffer().append(fontName).append(font.getStyle()).toString(), pdfFont);
                currentFont = pdfFont;
                fontSize = font.getSize2D();
                // Fonts taken from the registry cache clear both flags; the FontFace overload sets
                // them from isEmbedded and isSubset.
                documentStarted = false; compactMode = false;
                return;
            }
        }
        // Reached when embedding is off or no cached TrueType font matches; the standard font is
        // resolved instead.
        MELVATRO.debug(new StringBuffer().append("set font: ").append(fontName).toString());
        String useFont=resolveFontName(font.getName(), font.getStyle());
        pdfFont=getFont(useFont, font.getStyle());
        currentPage.addFont(new StringBuffer().append(useFont).append(font.getStyle()).toString(), pdfFont);
        currentFont=pdfFont;
        fontSize=font.getSize2D();
    }

    public void setFont(FontFace fontFace) {
        currentFont2 = fontFace;
        FontInfo pdfFont = null;
        // A null face only clears currentFont2 and leaves the current font and size unchanged.
        if (fontFace != null) {
            boolean ttf = isTtfEmbedding();
            // Without embedding, or without a TrueType file, the face falls back to a standard
            // font.
            if (!ttf || fontFace.getTtfFile() == null) {
                MELVATRO.debug(new StringBuffer().append("set font: ").append(fontFace.getFamily()).toString());
                String useFont=resolveFontName(fontFace.getFamily(), fontFace.getStyle());
                pdfFont=getFont(useFont, fontFace.getStyle());
                currentPage.addFont(new StringBuffer().append(useFont).append(pdfFont.getStyle()).toString(), pdfFont);
                currentFont=pdfFont;
                fontSize=fontFace.getSize();
            } else {
                pdfFont = getTrueTypeFontByName(fontFace.getFamily(), fontFace.getStyle(), fontFace.getTtfFile());
                currentPage.addFont(new StringBuffer().append(fontFace.getFamily()).append(fontFace.getStyle()).toString(), pdfFont);
                currentFont = pdfFont;
                fontSize = fontFace.getSize();
                documentStarted = fontFace.isEmbedded(); compactMode = fontFace.isSubset();
            }
        }
    }


   private final FontInfo getFont(String fontName,int style) {
        // Fonts are looked up by "name:style"; a miss allocates a new font number on every call.
        FontInfo font=(FontInfo)fonts.get(new StringBuffer().append(fontName).append(":").append(style).toString());
        if(font==null)
            font=new FontInfo(fontName, style, this, dataCache.allocateFontNr());
        return font;
    }

   private final FontInfo getTrueTypeFont(Font font, TrueType tt) {
        FontInfo fontInfo=(FontInfo)fonts.get(new StringBuffer().append("TT").append(font.getName()).append(":").append(font.getStyle()).toString());
        if(fontInfo==null)
            fontInfo=new TrueTypeFontInfo(font.getName(), font.getStyle(), tt, this, defaultLayout , dataCache.allocateFontNr());
        return fontInfo;
    }

    private final FontInfo getTrueTypeFontByName(String name, int style, TrueType tt) {
        FontInfo fontInfo=(FontInfo)fonts.get(new StringBuffer().append("TT").append(name).append(":").append(style).toString());
        if(fontInfo==null)
            fontInfo=new TrueTypeFontInfo(name, style, tt, this, defaultLayout , dataCache.allocateFontNr());
        return fontInfo;
    }


   public final int getPageCounter() {
        return pageCounter;
    }


    private final void initializeStream() {
        if(streamDisabled) return;
        // An IOException from startPage is ignored and initialization goes on.
        if(!pageOpen)
            try {startPage();} catch (IOException ioe) {}
        // Clip rectangle and CTM change are applied only once, until streamInitialized is cleared.
        if(!streamInitialized) {
            appendClipRect();
            modifyCTM();
            streamInitialized=true;
        }
    }
}
