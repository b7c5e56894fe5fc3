/*
 * Turns page-layout callbacks into an RTF document by handing them to one RtfWriter that the
 * constructor creates and every later call uses. Drawing primitives such as shapes, polygons and
 * fills produce no output. Text, colour, font, direction, bounds and pictures go to the writer
 * unless the renderer was built with suppressed set. Structural events for blocks, tables, rows,
 * sections, pages and lists go to the writer whether or not output is suppressed. The writer must
 * exist before any other method runs, so the constructor comes first; finishDocument and
 * flushStream hand the end of output to the writer.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.ImageSource;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.rtf.RtfCell;
import com.melvatro.rtf.RtfWriter;
import com.melvatro.util.Layout;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Page renderer whose output target is RTF. It keeps the current colour and a one-time text
 * direction, and delegates all real writing to the RtfWriter field.
 */
public class RtfRenderer
extends PageRenderer
{
  public String name;

  /**
   * Created once in the constructor and used by every forwarding method, so calling any of them
   * before construction ends would fail on a null field.
   */
  private com.melvatro.rtf.RtfWriter writer;
  /**
   * Set by the first setTextRendering call, so only that call fixes writer.rtl; later calls still
   * write per-run direction words.
   */
  private boolean directionSet;

  private boolean lastSecondFlag;
  private boolean lastFirstFlag;
  private float lastWidth;
  /**
   * When true, the colour, font, text, bounds, direction and group-brace methods return before
   * touching the writer. The on* structural callbacks ignore it.
   */
  private boolean suppressed;
  
  public RtfRenderer(MELVATRO melvatro,  RenderContext firstNode, 
      final OutputStream out, final float rrDensity, final float scale,
      final PageSize size, final PageMargins margins,
      final String name,
      final boolean suppressed,
      final Vector<StatusMessage> status,
      final Layout.LayoutSource layout
      , boolean discardPageBreaks      
      , FileCache fileCache
      )
  {
    // The superclass is initialised first because later lines read inherited state: widthStack,
    // resolution, baseUri and fileName.
    super(melvatro, firstNode, rrDensity, scale, status);
    this.name = name;
    this.suppressed = suppressed;
    this.descent = 0f;
    this.ratio = scale;
    this.height = scale;
    mode++;
    boolean tocEnabled = false;
    pageSize = size;
    pageMargins = margins;
    
    // Usable page height in resolution units, less a fixed 50. For example, height 800, top and
    // bottom margins of 50 each, and resolution 2 give 700 / 2 - 50 = 300.
    rawHeight = ((pageSize.height - pageMargins.top - pageMargins.bottom) / resolution - 50);
    if(writer == null)
    {
      // The writer takes the first widthStack entry as its width, with the table of contents off.
      // Its layout flag is true when there is no layout source or the source is not the default.
      writer = new RtfWriter(out, this.widthStack.get(0).intValue(), pageSize, pageMargins, 
          tocEnabled, layout == null || !layout.isDefault(), discardPageBreaks
          , fileCache
          );
    } else 
    {
      writer.reset();
    }
    // baseUri and fileName are copied into the writer at construction, so later changes to the
    // inherited fields are not seen by it.
    writer.setBaseUri(baseUri);
    writer.setFileName(fileName);
  }
  
  /**
   * Sets a public field directly on the writer; it only works after the constructor has created
   * the writer.
   */
  public void setOptionFlag( boolean flag )
  {
    writer.optionFlag = flag;
  }
  
  @Override
  public void startPage(int pageIndex, PageSize size, RenderContext context, float width, int isPaging, int isContinuation, float x, float y, float test1)
  {
  }

  @Override
  public void setSkipLayout(boolean flag)
  {
    writer.setSkipLayout(flag);

  }

  @Override
  public void flushReturn(){
    writer.flushReturn();
  }

  @Override
  public void setDebugBorders(boolean flag) {
    writer.setDebug(flag);
  }
  
  @Override
  public void onBeforeRender()
  {
    writer.beforeRender();
  }
  
  /**
   * Reports a page break unconditionally, whatever the current position.
   */
  @Override
  public boolean isPageBreak()
  {
    return true;
  }

  @Override
  public void onPageStart()
  {
  }
  
  @Override
  public void beginText()
  {
  }

  @Override
  public void endText()
  {
  }

  /**
   * Font size is sent through setCharSpacing, so a subclass overriding setCharSpacing also
   * receives font-size calls.
   */
  @Override
  public void setFontSize(float f)
  {
    setCharSpacing(f);
  }
  
  /**
   * RTF output is declared not splittable, so the caller gets false every time.
   */
  @Override
  public boolean isSplittable()
  {
    return false;
  }
  
  @Override
  public void drawPatch(Patch patch, int x, int y, int width, int height)
  {
    if(suppressed) return;
  }

  @Override
  public void drawImage(final ImageLoader loader, final int x, final int y, final int width, final int height, final int srcX, final int srcY, int srcWidth)
  {
  }
  
  /**
   * Last colour accepted by setElement; getElement reads it back.
   */
  private RgbColor position;
  
  @Override
  public void drawShape(Shape shape)
  {
    if(suppressed) return;
  }

  @Override
  public void setStroke(BasicStroke stroke)
  {
    if(suppressed) return;
    // Keeps the stroke's line width in the inherited indentWidth field.
    indentWidth = stroke.getLineWidth();
  }
  
  @Override
  public RgbColor getElement()
  {
    // Black is returned while suppressed or before any colour has been set; a new RgbColor is
    // built on each such call.
    return (suppressed || position == null) ? new RgbColor(0, 0, 0) : position;
  }

  @Override
  public void setCharSpacing(float f)
  {
  }

  @Override
  public void setElement(RgbColor rgb)
  {
    // A null colour is ignored, so the previously set colour stays in both this object and the
    // writer.
    if(suppressed || rgb == null) return;
    position = rgb;
    writer.setColor(rgb);
  }

  @Override
  public void setWordSpacing(float f)
  {
    if(suppressed) return;
  }

  @Override
  public void onStart()
  {   
    if(suppressed) return;
  }

  @Override
  public void fillRect(int x, int y, int width, int height)
  {
    if(suppressed) return;
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2)
  {
    if(suppressed) return;
    // start point shifted by half of the stroke width
    int strokeX = (int)(x1 + indentWidth / 2f);
    int strokeY = (int)(y1 + indentWidth / 2f);
  }

  @Override
  public void drawRect(int x, int y, int width, int height)
  { 
    if(suppressed) return;
    // Nothing is drawn; the rectangle only becomes the writer's current bounds.
    writer.setBounds(x, y, width, height);
  }

  @Override
  public void clipShape(Shape shape)
  {
    if(suppressed || shape == null) return;
    // Any clip shape is reduced to its bounding rectangle, so curved or rotated clips become their
    // enclosing box.
    Rectangle rect = shape.getBounds();
    writer.setBounds(rect.x, rect.y, rect.width, rect.height);
  }

  @Override
  public void drawRectFloat(float x, float y, float width, float height)
  {
    if(suppressed) return;
  }

  @Override
  public void drawPoints(int[] xPoints, int[] yPoints, int count)
  {
    if(suppressed) return;
  }

  @Override
  public void drawPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints, boolean closed)
  {
    if(suppressed) return;
  }

  @Override
  public void fillPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints)
  {
  }

  @Override
  public void drawPolygonPoints(int x, int y, int width, int height, int[] xPoints, int[] yPoints)
  {
    if(suppressed) return;
  }

  @Override
  public void drawPolyline(int x, int y, int width, int height, int cornerX, int cornerY, int style, int[] xPoints, int[] yPoints, int count, int pattern, boolean closed)
  {
    if(suppressed) return;
  }

  @Override
  public void fillRectangle(int x, int y, int width, int height)
  {
    if(suppressed) return;
  }

  @Override
  public void fillRectFloat(float x, float y, float width, float height)
  {
    if(suppressed) return;
  }

  @Override
  public void setFont(FontMetricsData font)
  {
    if(suppressed) return;
    writer.setFontMetrics(font);
  }
  
  @Override
  public void setTextRendering(boolean rtl, boolean alignedLeft)
  {
    if(suppressed) return;
    if(!directionSet)
    {
      directionSet = true;
      writer.rtl = rtl;
    }
    // Writes \rtlch or \ltrch for the character direction. The paragraph word \rtlpar or \ltrpar
    // is added only when alignedLeft is true, then endRun closes the run.
    if(rtl)
    {
      writer.write("\\rtlch");
      if(alignedLeft) writer.write("\\rtlpar");
    } else
    {
      writer.write("\\ltrch");
      if(alignedLeft) writer.write("\\ltrpar");
    }
    
    writer.endRun();
  }

  @Override
  public Object getRenderingHint(RenderingHints.Key key)
  {
    if(suppressed) return null;
    return null;
  }

  @Override
  public void setRenderingHint(RenderingHints.Key key, Object value)
  {
    if(suppressed) return;
  }

  @Override
  public void setElementStyle(RgbColor color)
  {
    if(suppressed) return;
  }
  
  @Override
  public void onBlockFinish() 
  {    
    if(suppressed) return;
    // Opens an RTF group; onGroupEnd writes the matching closing brace. Both are skipped together
    // when suppressed, which keeps braces balanced only if the callers pair them.
    writer.write("{");
  }

  @Override
  public void drawMarker(LayoutBox box, String str)
  {
  }
  
  @Override
  public void onGroupEnd()
  {
    if(suppressed) return;
    writer.write("}");
  }
  
  @Override
  public void drawString(String text, int x, int y)
  {
    if(suppressed) return;
    writer.drawText(text, x, y);
  }

  @Override
  public void drawTextAt(String text, float x, float y)
  {
    if(suppressed) return;
    // The float coordinates are truncated toward zero by the cast, e.g. 12.9 becomes 12 and -0.7
    // becomes 0.
    writer.drawText(text, (int)x, (int) y);
  }
  
  @Override
  public void beginLink(int digest, String url, String docUrl, RenderNode node)
  {
  }

  @Override
  public void addNamedDest(float y, String name)
  {
  }

  @Override
  public void drawImageLink(final ImageLoader loader, final int x,final int y, final int width, final int height, int border, String style, String name2, String id2, String docUrl, boolean embed)
  {
    if(suppressed) return;
    try{
      // The docUrl argument carries the picture format here: exactly "wmf" sets the writer's flag,
      // and anything else, including null, clears it.
      writer.drawPicture(loader, x, y, width, height, "wmf".equals(docUrl));
    }catch(ForcedTerminationException fte){}
  }

  @Override
  public void addLink(LayoutBox box, String docURL, URL url, String name)
  {
  }

  @Override
  public void addMetaPair(String name, String contents)
  {
  }

  @Override
  public void renderImageElement(LayoutBox box, ImageSource imageSource, String style, String size)
  {
  }

  @Override
  public void flushRow()
  {
  }

  @Override
  public void resetBounds() {
    if(suppressed) return;
    // A zero rectangle clears the writer's bounds; startRowGroup does the same at the start of a
    // row group.
    writer.setBounds(0,0,0,0);
  }

  @Override
  public void renderTableCell(int digest, LayoutBox box, String docUrl, String name, boolean shrink, List<TextItem> items, boolean intTr, boolean lastTr, int typeCell, int subType, String physUrl, float fontSize, String idOfBox, String anchorId, String bookmarkId, String units)
  {
  }

  @Override
  public void drawSpecial(String data, boolean rtl, String name)
  {
  }


  @Override
  public String formatPageBox( float size, float leftMargin, PageSize pageSize, float rightInset, float inBottom, float topInset, float leftInset, boolean show, boolean number )
  {
    // No page box text is produced for RTF; callers get null.
    return null;
  }

  @Override
  public void endGroup()
  {
  }

  @Override
  public void startRowGroup()
  {
    if(suppressed) return;
    writer.setBounds(0,0,0,0);
  }

  @Override
  public void setFlags(boolean f1, boolean f2)
  {
    if( suppressed ) return;
    if( f1 != lastFirstFlag || f2 != lastSecondFlag || indentWidth != lastWidth )
      return;
  }
  
  @Override
  public void onRect( int x, int y, int w, int h )
  {
    // Forwarded even when suppressed, like the other on* structural callbacks below.
    writer.addRect(x, y, w, h);
  }

  @Override
  public void onElement( RgbColor rgbColor, final boolean allTouch, final float flineBreak , final float sumValue,
                         int bias, int tries, int softBreak, int generation, String genesisBox ,
                         String generator, String flags ) 
  {
    // The line-break value is truncated to an int cause code, e.g. 2.7 becomes 2. The last four
    // arguments are not passed on.
    int cause = (int) flineBreak;
    writer.writeElement(rgbColor, allTouch, cause, bias, tries, softBreak, generation  );
  }

  @Override
  public void onRtfRun( RtfCell[] collection, RgbColor backColor, boolean leftBorder, boolean rightBorder,
          boolean topBorder, String borderColor, float currentWidth, float minWidth, 
          String hyperlinkUrl, String bcgndRepeat ) 
  {
    // Only the cells, background colour and the left, right and top border flags reach the writer.
    writer.writeRun( collection, backColor, leftBorder, rightBorder, topBorder );
  }

  @Override
  public void onFramePart( TagStructure.StructTag tag, boolean isImg, float linkHeight, String styles,
          float wordWidth, float yPos, String italic, String pureText ) 
  {
    // The direction "rtl" marks the frame as right-to-left; null or any other text means
    // left-to-right.
    boolean rtl = "rtl".equals( pureText );
    writer.writeFrame( isImg, linkHeight, rtl );
  }

  @Override
  public void onWhitespace( boolean w3c ) 
  {
    writer.setWhitespace( w3c );    
  }

  @Override
  public void onFlushRows() 
  {
    writer.flushRows();
  }
  
  @Override
  public void onBlockStart() 
  {
    writer.startBlock();
  }

  @Override
  public void onBlockBox( boolean alignedCenter, int minimalBottom, int anchoredCursor,
                         int maximalRegion, int lineHeight, float realWidth,
                         RgbColor linearBackColor, String leftBorderRiver, float leftBorder,
                         float topBorder, String style, String innerBoxStyle ) 
  {
    // A substring test: any inner style containing "rtl", such as "dir:rtl", marks the block
    // right-to-left, and null counts as left-to-right.
    boolean rtl = innerBoxStyle != null && innerBoxStyle.contains( "rtl" );
    writer.writeBlock( alignedCenter, minimalBottom, anchoredCursor,maximalRegion,lineHeight,
                realWidth, linearBackColor, rtl);
  }

  @Override
  public void onPageFinish() 
  {
    writer.endPage();
  }

  @Override
  public void onPageTop() 
  {
   writer.pageTop();
  }

  @Override
  public void onFlagSet( boolean flow ) 
  {
    writer.setFlag( flow );    
  }

  @Override
  public void finishDocument() 
  {
    writer.finish();
  }

  @Override
  public void onBlockEnd( boolean pageTop, String style, float minTop, float borderBottom, String classes, String anchor ) 
  {
    writer.endBlock( pageTop );
  }

  @Override
  public void onTableStart() 
  {
    writer.startTable();
  }

  @Override
  public void onObjectEnd() 
  {
   writer.closeObject();
  }

  @Override
  public void onBorderBox( boolean alignedCenter, int minimalBottom, int anchoredCursor, String style,
          float maximalRegion, float lineHeight, String realWidth, String linearBackColor )
  {
    writer.writeBorder( alignedCenter, minimalBottom, anchoredCursor );    
  }

  @Override
  public void onImageBox( int x, boolean isRepeat, String imgName, int distNumber, String layout_dir, float useWidthPerChar, float pageWidth,
          String genesisBox, String genesisBoxId )
  {
    // Direction comes from genesisBoxId equalling exactly "rtl"; layout_dir is not consulted.
    writer.writeImage( x, isRepeat, imgName, distNumber, "rtl".equals( genesisBoxId ) );
  }

  @Override
  public void onRowBox( StyleUtil.HorizontalAlign halign, boolean verticallyCenter ) 
  {
    writer.writeRowBox( halign, verticallyCenter );
  }

  @Override
  public void onListItem( String listType, boolean rtl, String archetype, float linkHeight,
                          float linkWidth, int beforeCenter, String radioChrom, String pureText ) 
  {
    // Only the list type and direction reach the writer.
    writer.writeListItem( listType, rtl );
  }

  @Override
  public void onEnterPage( boolean discardPageBreaks, int currentPage ) 
  {
    // Only the discard flag is passed; the page number stays here.
    writer.enterPage( discardPageBreaks);
  }

  @Override
  public void onLabel( String discardPageBreaks ) 
  {
    // Despite its name, the String parameter is the label text given to the writer.
    writer.setLabel( discardPageBreaks );
  }

  @Override
  public void onTitle( String title ) 
  {
    writer.setTitle( title );
  }

  @Override
  public void onPageBreak2( int discardPageBreaks ) 
  {
    writer.pageBreak( discardPageBreaks );
  }

  @Override
  public void onColumn( int currentColumnNumber ) {
    writer.writeColumn( currentColumnNumber );
  }

  @Override
  public void onRowEnd( StyleUtil.HorizontalAlign halign ) {
    writer.endRow( halign );
  }

  @Override
  public void onText( String currentText ) {
    writer.writeText( currentText );
  }

  @Override
  public void onCollapseRows() {
    // Calls the same reset the constructor uses on an existing writer, in the middle of output.
    writer.reset();
  }

  @Override
  public void onSectionStart() 
  {
    writer.startSection();
  }

  @Override
  public void onSectionEnd()
  {
    writer.endSection();
  }

  @Override
  public void onBlockBreak() {
    writer.breakBlock();
  }
  
  @Override
  public void onElementEnd( RgbColor backColor ) {
    writer.endElement( backColor );
  }

  @Override
  public RgbColor getCurrentElement() {
    // Reads the writer's colour, not the position field, so this can differ from getElement, which
    // only setElement updates.
    return writer.getElement();
  }

  @Override
  public void onElementStart( RgbColor backColor ) {
    writer.startElement( backColor );
  }

  @Override
  public void onPageRow( int cellWidth ) {
    writer.setRow( cellWidth );
  }

  @Override
  public void onCellRect( int currentLine, int startColumn, StyleUtil.HorizontalAlign valign ) {  
    writer.setCellRect( currentLine, startColumn, valign );
  }

  public void flushStream(OutputStream dst)
  {
    // Flushes the stream given to the constructor; dst is not read.
    writer.flushOutput();
  }

}
