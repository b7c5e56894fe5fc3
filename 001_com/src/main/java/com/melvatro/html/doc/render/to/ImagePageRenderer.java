/*
 * Lays out an HTML document as a sequence of fixed-size pages and renders each page to a
 * BufferedImage, which is kept in memory or written as a PNG file. renderDocument drives the whole
 * job through a PageContext: it lays out the body, widens the page until the layout fits, and
 * finds the page break positions. It then trims trailing pages, draws each page's headers,
 * footers, overflow boxes and positioned floats, and emits the image. lastNonBlankPage is called
 * from renderDocument, after the break list is complete, to decide how many trailing pages to
 * drop. The break list d.items is shared state between these phases.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.ListMarkerBox;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.render.RenderNode2;
import com.melvatro.html.doc.render.RowBox2;
import com.melvatro.html.doc.render.to.PageBreaks.SortItem;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImagePageRenderer extends PageLayoutRenderer {

  /**
   * Collected page images; created only when the first constructor gets a null output directory or
   * the second is not in countOnly mode, and filled only when there is no output directory.
   */
  public Vector<BufferedImage> images;

  /**
   * When set, renderDocument stops after break computation and stores a height in pageCount2
   * instead of drawing pages.
   */
  boolean countOnly;

  private File outputDir;
  private String filePrefix;
  /**
   * Set only in countOnly mode, to the root box's preferred height after break computation.
   */
  public int pageCount2;

  private Map options;


  public ImagePageRenderer(
      int start,
      int pageCount,
      String pageTitle,
      File outputDir,
      String filePrefix,
      Map options,
      Vector<StatusMessage> sms) {
    this.pageCount = pageCount;
    this.pageStart = start;
    this.pageTitle = pageTitle;

    this.outputDir = outputDir;
    this.filePrefix = filePrefix;
    // Without an output directory, pages are delivered through the images vector instead of files.
    if (outputDir == null)
      images = new Vector<BufferedImage>();

    statusMessages = sms;
    this.options = options;
  }

  public ImagePageRenderer(int start, int pageCount, boolean countOnly) {
    this.pageCount = pageCount;
    this.pageStart = start;
    this.countOnly = countOnly;
    if (!countOnly)
      images = new Vector<BufferedImage>();
  }

  /**
   * 	Renders the document pages into images.
   */
  @Override
  public RenderResult renderDocument(
      DocumentState state,
      MELVATRO config,
      int pageWidth,
      OutputStream osOriginal ) throws IOException {
    BlockElement body = state.getBodyElement();

    PageSize ps = getPageSize(1, 1);
    PageMargins pm = getPageMargins(1, 1);
    if (pm == PageMargins.DEFAULT_PAGE_MARGINS)
      pm = new PageMargins(0, 0, 0, 0);

    // Printable area in page units, later scaled to pixels by the 1.35 factor.
    float psWidth = ps.width - pm.left - pm.right;
    float psHeight = ps.height - pm.top - pm.bottom;

    int pageWidth_ = pageWidth;
    int pageHeight_;

    config.testTermination();

    float scale = 1;
    // No requested width: pixels come from the printable area alone, e.g. psWidth 500 gives
    // (int)(675 + 0.5) = 675. With a width, scale relates it to that size, e.g. pageWidth 1350 and
    // psWidth 500 give 1350 / 675 = 2.0.
    if (pageWidth <= 0) {
      pageWidth_ = (int) ( psWidth * 1.35f + 0.5f );
      pageHeight_ = (int) ( psHeight * 1.35f + 0.5f );
    } else {
      scale = pageWidth / ( psWidth * 1.35f );
      // Height follows the full page aspect ratio, not the printable one: a 600 x 800 page at
      // pageWidth 1350 gives 800/600 * 1000 * 1.35 + 0.5, which truncates to 1800.
      pageHeight_ = ( int ) ( ps.height / ps.width * ( pageWidth / 1.35f ) * 1.35f + 0.5f );
    }

    PageContext d = new PageContext(config, this, pageWidth_, pageHeight_, pageStart, options, countOnly,statusMessages);

    state.setRenderer( d );
    d.setStartPage(startPage);

    d.setMediaType( mediaType );
    d.setHeaderText( headerText );

    d.setStartPage(startPage);
    d.setContext(context);
    d.setPageVariables(pageVariables);
    d.setSkipEmpty(state.hasCurrentPage());

    d.ready = !countOnly;

    d.setWatermark( state.getWatermark() );

    rootBox = (BlockBox) layoutElement(body, false, null, null, new RenderCache(d.getNamedPositions()), d, state);
    config.testTermination();
    if(context!=null)context.reportProgress(15,null);

    int requiredHeight = rootBox.getHeight2();

    float imageScale = scale;

    int availableHeight = computeLinesPerPageNoFooter(1,1,null,0,requiredHeight,1.0f/(imageScale*1.35f),false,false,d);

    d.setHeight( (float) availableHeight);

    // Each pass that fails reports the width it needs; the page is widened to that width and
    // stretching is turned off, and layout repeats until it returns OK.
    RenderResult size = rootBox.layout(RenderNode.LayoutPass.PreferredWidth);
    while( size != RenderResult.OK ) {
      config.testTermination();
      if(context!=null)context.reportProgress(20,null);
      rootBox.invalidateLayout();

      pageWidth_ = (int) size.requiredWidth;

      d.cannotStretch = true;
      d.setPageWidth( (float) pageWidth_ );

      size = rootBox.layout(RenderNode.LayoutPass.PreferredWidth);
    }

    d.setForceLayout(true);

    if(context!=null)context.reportProgress(25,null);
    // Replays any break items already recorded by the width passes so the box tree reflects them
    // before new breaks are found.
    for( SortItem pb : d.items ) {
      d.resetState();
      config.testTermination();
      pb.resetPosition();
      rootBox.applyItem( pb );
      d.currentPosition =  pb.getPosition();
    }

    // breakPoints refers to the same list as d.items, so later removals from breakPoints also
    // shorten the page list.
    breakPoints = d.items;

    int yMax = rootBox.getPreferredHeight();

    if(countOnly){
      pageCount2 = yMax;
      return RenderResult.OK;
    }

    resetFootnotes();

    int pageCount = 0;
    int y = 0;
    int blockHeight = 0;
    // Walks down the laid-out content in steps, recording one break item per page in d.items.
    for( ; y<=yMax; ) {

      config.testTermination();

      // Pages that already have a recorded break start there; later pages start at the current y
      // plus the context's vertical offset.
      int pageTop = pageCount >= d.items.size() ? d.offsetY + y : d.items.get(pageCount).getPosition();

      pageCount++;

      ps = getPageSize(pageCount, 0);
      pm = getPageMargins(pageCount, 0);

      d.pageSize = ps;
      d.pageMargins = pm;

      pageWidth_ = (int) ((ps.width - pm.left - pm.right) * imageScale * 1.35f);

      d.setPageWidth( (float) pageWidth_ );

      RenderBox inlineFloat = (RenderBox) findHeader( pageCount, this.pageIndex, pageTop, requiredHeight );
      RenderBox footerFloat = (RenderBox) findFooterFloat( pageCount, this.pageIndex, pageTop, requiredHeight );
      RenderBox header = (RenderBox) getHeaderBox();
      int nextInline = pageTop - y;
      int headerHeight = heightOfHeader(inlineFloat);
      int footerHeight = heightOfFooter(footerFloat);
      List<RenderBox> overflow = collectOverflowBoxes( pageCount, d, header, nextInline, headerHeight, footerHeight );
      int overflowHeight = sumBoxHeights( d, header, overflow );
      // Room left for body content after header, footer and overflow boxes are taken from the page
      // height.
      int nextFreeSpace = d.offsetY - headerHeight - footerHeight - overflowHeight;

      d.setPageWidth( (float) pageWidth_ );
      int step = nextBreakOffset( y, pageCount, nextFreeSpace);
      blockHeight = computeBlockHeight( d, pageCount, 0, y, requiredHeight, step);

      // A step smaller than the free space produces no break; y just advances.
      if(step < nextFreeSpace) {
        y+=step; continue;
      }

      d.currentPageStart = y;
      d.lineCount = step;

      d.resetAll();

      List<SortItem> items = new ArrayList<SortItem>();
      // layout the current page
      RenderResult rc_ = rootBox.layoutLines( items, y, step);
      // A non-OK result means layoutLines found break candidates inside the chunk; the earliest
      // one by position becomes the next page break.
      if( RenderResult.OK != rc_ ) {

        Collections.sort( items, d.positionComparator);
        SortItem pb = items.get(0);
        d.items.add(pb);

        // apply the breakpoints in DOM
        d.resetState();
        config.testTermination();
        pb.resetPosition();
        rootBox.applyItem( pb );
        d.currentPosition =  pb.getPosition();

        // A break exactly at y would not advance the walk, so a forced break at y+step is added
        // and y moves by the full step; otherwise the step is shortened to end at the found break.
        if( pb.getPosition() == y ) {
          SortItem bp = new SortItem( rootBox, true, y+step );
          d.items.add(bp);
        } else {
          // there is a break before the end of chunk
          step = pb.getPosition() - y;
        }

      } else {
        // Layout fits and reaches the end of the content, so no further break is recorded.
        if(yMax <= y+step)
          break;

        SortItem bp = new SortItem( rootBox, true, y+step );
        d.items.add(bp);
        // apply the breakpoints in DOM
        rootBox.applyItem( bp );
        d.currentPosition =  bp.getPosition();
      }

      y += step;
    }

    d.resetState();
    SortItem lastBreak = new SortItem( rootBox, false);
    // A final break that coincides with the content end would yield an empty last page, so it is
    // removed.
    if (breakPoints != null && breakPoints.size()>0 && lastBreak.getPosition() == y + blockHeight){
      breakPoints.remove(breakPoints.size() -1 );
    }
    d.setOffsetY( lastBreak);
    d.setForceLayout(true);
    d.finishPages();
    if(context!=null)context.reportProgress(30,null);
    FileUtil.getLastPage(pageTitle);
    int pageIndex1 = 0;
    int BOXES_PER_PAGE = Math.max( rootBox.getPreferredHeight(), rootBox.getChildCount());
    if( availableHeight == 0) {
      int pageLimit = BOXES_PER_PAGE;
    }

// DOM Anchors
    if( state.hasCurrentPage() ) {
      config.testTermination();
      d.resetState();
      Map namedPositions = new HashMap();

      d.collectAnchors(namedPositions);

      state.getRenderer().registerAnchors(d, namedPositions);

      d.setTitle( documentBox.getTitleElement().getText() );

      documentBox.layout( RenderNode.LayoutPass.Special);
      d.flushState();
      d.resetState();
      if(context!=null)context.reportProgress(35,null);
    }

//re-layout left floats
    if (leftFloats != null) {
      for (RenderNode2 node : leftFloats) {
        RenderBox bb = (RenderBox) node;
        bb.layout(RenderNode.LayoutPass.PreferredWidth);
      }
    }
//delete previously written page images
    File[] oldFiles = outputDir!=null ? outputDir.listFiles() : null;
    if(oldFiles!=null)
      for (File file : oldFiles) {
        if (file.getName().startsWith(filePrefix) && file.getName().endsWith(".png") && !file.isDirectory()) {
          file.delete();
        }
      }

//counters
    if (d.floats != null) {
      Map namedPositions = new HashMap();
      if( d.isReady() ) {
        rootBox.collectAnchors(namedPositions);
      }
      // List markers without an anchor get the last page number, startPage + breaks - 1; anchored
      // markers get the number of breaks up to the anchor's height, and anchors that resolve to a
      // negative height are skipped.
      for ( RowBox2 rb : d.floats ) {
        for ( ListMarkerBox lb : rb.getMarkers() ) {
          String anchorName = lb.getAnchorName();
          if(anchorName == null){
            lb.renderCounter(d,startPage+d.items.size()-1);
            continue;
          }
          int p = heightOfNamedBox(d,namedPositions,anchorName);
          if(p<0)
            continue;
          lb.renderCounter(d,countBreaksUpTo(d,p));
        }
        rb.updateContentHeight();
      }
    }
    int pageMax = FileUtil.getLastPage(pageTitle);

/////////// PAGES

    int last = Integer.MAX_VALUE;

    // Trailing pages are trimmed unless the document property melvatro.keep.trailing.blank.pages
    // is "true".
    if(! "true".equalsIgnoreCase( state.getProperty( "melvatro.keep.trailing.blank.pages")))
      last = lastNonBlankPage(state, config, imageScale, d, requiredHeight, d.items.size());

    pageIndex = Math.min(d.items.size(),last);

    // Footnotes can extend the page count beyond the break list, up to the pages the last footnote
    // box requires.
    if(footnotes!=null){
      RenderNode2 bb = footnotes.get(footnotes.size()-1);
      pageIndex = Math.max(pageIndex,bb.getRequiredPages());
    }

    final int startLevel = 1;

    pageCount = startLevel;

    int y00 = 0;
    // Draws one page per iteration; y00 carries the previous page's top so nextInline is that
    // page's content height.
    for( int y0 = 0; y0 < pageIndex; y0++ ) {
      config.testTermination();
      int pageTop = d.items.size() < y0+1? y00 + d.offsetY : d.items.get(y0).getPosition();

      ps = getPageSize(pageCount, pageIndex);
      pm = getPageMargins(pageCount, pageIndex);

      d.pageSize = ps;
      d.pageMargins = pm;

      RenderBox inlineFloat = (RenderBox) findInlineFloat( pageCount, this.pageIndex, pageTop, requiredHeight );
      RenderBox header = (RenderBox) findHeader(pageCount, this.pageIndex, pageTop, requiredHeight );
      RenderBox watermarkBox = (RenderBox) findFooterFloat(pageCount, this.pageIndex, pageTop, requiredHeight );
      RenderBox headerBox = (RenderBox) getHeaderBox();
      int nextInline = pageTop - y00;
      int headerHeight = heightOfHeader(header);
      int watermarkHeight = heightOfFooter(watermarkBox);
      List overflow = collectOverflowBoxes( pageCount, d, headerBox, nextInline, headerHeight, watermarkHeight );
      int overflowHeight = sumBoxHeights( d, headerBox, overflow );
      // Unlike the first pass, free space is derived from the printable height in pixels rather
      // than from d.offsetY.
      int nextFreeSpace = (int) ((ps.height - pm.top - pm.bottom) * imageScale * 1.35f + 0.5f) - headerHeight - watermarkHeight - overflowHeight;

      d.setPageWidth( (float) (int) ((ps.width - pm.left - pm.right) * imageScale * 1.35f) );

      // The body is given the smaller of the free space and the distance to the next break as its
      // height.
      d.beginPage(y0+1,null,this,imageScale,y00,Math.min(nextFreeSpace,nextInline),header==null? 0f : header.getHeight3(), watermarkBox == null? 0f : watermarkBox.getHeight3(), overflowHeight);

      float savedHeight = d.getHeight();

      // The full page height is set only while the inline float is laid out and is restored
      // afterwards.
      d.setHeight( ps.height * imageScale * 1.35f);

      float psHeightPx = (ps.height - pm.top - pm.bottom) * imageScale * 1.35f;

      {
        if (inlineFloat != null) {
          d.setOffset( new Dimension2( 0.0f, y00));
          d.setPageWidth( ps.width * imageScale * 1.35f);
          d.setAvailableHeight( psHeightPx);
          inlineFloat.setPageRange(startPage+pageCount-1, startPage+pageIndex-1);
          inlineFloat.layout(RenderNode.LayoutPass.Special);
          inlineFloat.finishLayout();
          d.restorePageSize();
          d.flushState();
          d.restoreTransform();
        }
      }

      // Restore context

      d.setHeight( savedHeight);
      rootBox.finishLayout();
      d.setAvailableHeight( psHeightPx);

      // header

      {
        if (header != null) {
          d.setOffset( new Dimension2( 0.0f, y00));
          header.setPageRange(startPage+pageCount-1, startPage+pageIndex-1);
          header.layout(RenderNode.LayoutPass.Special);
          header.finishLayout();
          d.restoreTransform();
        }
      }

      float watermarkBoxHeight = 0;

      {
        if (watermarkBox != null) {
          watermarkBoxHeight = watermarkBox.getHeight3();
          // The footer sits flush with the bottom of the printable area.
          d.setOffset( new Dimension2( 0.0f, y00 + psHeightPx - watermarkBoxHeight));
          watermarkBox.setPageRange(startPage+pageCount-1, startPage+pageIndex-1);
          watermarkBox.layout(RenderNode.LayoutPass.Special);
          watermarkBox.finishLayout();
          d.restoreTransform();
        }
      }

      {
        if (overflow != null && overflow.isEmpty()==false) {
          // Overflow boxes stack upward from the footer, last entry lowest: footer 40 with
          // overflow heights 20 then 30 puts the second box at bottom - 70 and the first at bottom
          // - 90, and the header box above both.
          for (int j = overflow.size() - 1; j >= 0; j--) {
            RenderBox obb = (RenderBox) overflow.get(j);

            watermarkBoxHeight += obb.getHeight3();
            d.setOffset( new Dimension2( rootBox.origin.getX(), y00 + psHeightPx - watermarkBoxHeight));
            obb.finishLayout();

            d.restoreTransform();
          }
          if (headerBox != null) {
            float headerBoxTop = watermarkBoxHeight + headerBox.getHeight3();
            d.setOffset( new Dimension2( rootBox.origin.getX(), y00 + psHeightPx - headerBoxTop));
            headerBox.finishLayout();
            d.restoreTransform();
          }
        }
      }

      d.restorePageSize();

      boolean watermark = false;


      List<RenderNode2> floats = findFloatsInScope(pageCount, this.pageIndex, pageTop, requiredHeight );

      for (RenderNode2 b : floats) {

        // Floats whose first child carries melvatro-pdfa-watermark are not drawn here. Childless
        // floats are always drawn.
        if (b.getElement().getChildCount() == 0 || b.getElement().getChild(0).getElement().getAttribute("melvatro-pdfa-watermark") == null) {

          // Placement values are read from element attributes in page units and scaled by
          // imageScale * 1.35; the scale attribute is passed as both width arguments.
          int left = b.getElement().getElement().getIntAttribute("left", 0);
          int top = b.getElement().getElement().getIntAttribute("top", 0);
          float angle = b.getElement().getElement().getFloatAttribute("angle", 0.0f);
          float width = b.getElement().getElement().getFloatAttribute("scale", 0.0f);
          float opacity = b.getElement().getElement().getFloatAttribute("opacity", 1.0f);
          String media = b.getElement().getElement().getStringAttribute("media", "").toLowerCase();

          d.setPageWidth( ps.width * imageScale * 1.35f);
          d.setAvailableHeight( psHeightPx);
          Dimension2 offset = d.getOffset();
          // Negating the current offset cancels it, so the float is positioned relative to the
          // page image rather than the content scroll.
          d.setOffset( new Dimension2( -offset.getX(), -offset.getY()));
          d.applyWatermarkTransform(left*imageScale*1.35f, top*imageScale*1.35f, ps, width*imageScale*1.35f, opacity, width*imageScale*1.35f, angle, media.indexOf("print")>=0, media.indexOf("screen")>=0);

          ((RenderBox) b).finishLayout();
          d.restoreTransform();
          d.resetClip();
          d.restorePageSize();
          d.flushState();
        }

        // Records whether any float on this page contains "DEMO" or "EVALUATION" together with
        // "MELVATRO".
        watermark |= (b.getElement().getContent().contains("DEMO") | b.getElement().getContent().contains("EVALUATION"))
            && b.getElement().getContent().contains("MELVATRO");
      }

      // Prints an error when no float on the page set the watermark flag, unless a font cache
      // exists with hyphenate off.
      if( ! watermark)
        if( state.getFontCache() == null || state.getFontCache().hyphenate)
          System.err.println( "ERROR: Corrupted MELVATRO library in use!");

      y00 = pageTop;
      if (d.graphics != null) {
        d.graphics.dispose();
      }

      config.testTermination();

      // The page counter advances whether or not the page is selected, so numbering stays aligned
      // with y0.
      if( FileUtil.isPageSelected(pageCount++, this.pageIndex,pageTitle)) {
        if(outputDir == null){
          images.add(d.image);
        }else{
          // Encodes the PNG into memory first and writes the file only after encoding succeeds;
          // the first page is named prefix.png and page index 2 prefix_2.png.
          ImageWriter imageWriter = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();

          // instantiate an ImageWriteParam object with default compression options
          ImageWriteParam iwp = imageWriter.getDefaultWriteParam();

          ByteArrayOutputStream temp = new ByteArrayOutputStream();

          ImageOutputStream ios = ImageIO.createImageOutputStream(temp);
          imageWriter.setOutput(ios);
          try {
            imageWriter.write(null, new IIOImage(d.image, null, null), iwp);
          } finally {
            ios.close();
          }
          imageWriter.dispose();

          OutputStream os = new FileOutputStream(new File(outputDir, filePrefix + (y0>0? "_" + y0 : "") + ".png"));
          try {
            os.write(temp.toByteArray());
            os.flush();
          } finally {
            os.close();
          }
        }
      }

      if(context!=null)context.reportProgress(40,""+(y0+1));

      // Stops once the page limit that FileUtil returned for this title is reached.
      if(y0+1>=pageMax)break;
    }

    // Drops the last break item, which is also removed from d.items because both names refer to
    // one list.
    breakPoints.remove(breakPoints.size()-1);

    if(context!=null)context.reportProgress(50,null);
    return RenderResult.OK;
  }

  /**
   * Lays each page out in compact mode only far enough to ask whether its root, overflow or header
   * boxes carry a forced break, without drawing. Scanning backwards, it returns the 1-based number
   * of the last page without one, e.g. flags [false, false, true, true] give 2; if every page has
   * a forced break it returns 1.
   */
  public int lastNonBlankPage(DocumentState state, MELVATRO melvatro, float imageScale, PageContext d, int requiredHeight, int pageMax) throws ForcedTerminationException, IOException, FileNotFoundException {
    PageSize ps;
    PageMargins pm;
    int pageCount;
    List<Boolean> forceBreaks = new ArrayList<Boolean>();

    pageCount = 1;

    int y00 = 0;
    // Iterates over the recorded breaks; the pageMax check below can only end the loop early when
    // pageMax is smaller than the break count.
    for( int pageIndex1 = 0; pageIndex1 < d.items.size(); pageIndex1++ ) {
      melvatro.testTermination();
      int pageTop = d.items.get(pageIndex1).getPosition();

      // Page size and margins are looked up with the pageIndex field, which still holds its value
      // from before this pass.
      ps = getPageSize(pageCount, pageIndex);
      pm = getPageMargins(pageCount, pageIndex);

      RenderBox header = (RenderBox) findHeader(pageCount, pageIndex, pageTop, requiredHeight );
      RenderBox watermarkBox = (RenderBox) findFooterFloat(pageCount, this.pageIndex, pageTop, requiredHeight );
      RenderBox headerBox = (RenderBox) getHeaderBox();
      int nextInline = pageTop - y00;
      int headerHeight = heightOfHeader(header);
      int watermarkHeight = heightOfFooter(watermarkBox);
      List overflow = collectOverflowBoxes( pageCount, d, headerBox, nextInline, headerHeight, watermarkHeight );
      int overflowHeight = sumBoxHeights( d, headerBox, overflow );
      d.setPageWidth((float) (int) ((ps.width - pm.left - pm.right) * imageScale * 1.35f) );
      d.preparePage(pageIndex1+1,null,this,imageScale,y00,nextInline,header==null? 0f : header.getHeight3(), watermarkBox == null? 0f : watermarkBox.getHeight3(), overflowHeight);
      d.setHeight( ps.height * imageScale * 1.35f);
      float psHeightPx = (ps.height - pm.top - pm.bottom) * imageScale * 1.35f;

      boolean forceBreak = rootBox.isForcedBreak();
      d.setCompact(true);

      float watermarkBoxHeight = 0;

      {
        // Mirrors the overflow placement in renderDocument, including that the header box is
        // checked only when overflow boxes exist.
        if (overflow != null && overflow.isEmpty()==false) {
          for (int j = overflow.size() - 1; j >= 0; j--) {
            RenderBox obb = (RenderBox) overflow.get(j);

            watermarkBoxHeight += obb.getHeight3();
            d.setOffset( new Dimension2( rootBox.origin.getX(), y00 + psHeightPx - watermarkBoxHeight));
            forceBreak |= obb.isForcedBreak();

            d.restoreTransform();
          }
          if (headerBox != null) {
            float headerBoxTop = watermarkBoxHeight + headerBox.getHeight3();
            d.setOffset( new Dimension2( rootBox.origin.getX(), y00 + psHeightPx - headerBoxTop));
            forceBreak |= headerBox.isForcedBreak();
            d.restoreTransform();
          }
        }
      }

      d.setCompact(false);

      forceBreaks.add(new Boolean(forceBreak));
      y00 = pageTop;
      pageCount++;
      melvatro.testTermination();

      if(pageIndex1+1>pageMax)
        break;
    }

    // Clears the page state left by preparePage before the caller starts drawing.
    d.resetState();

    for (int i = forceBreaks.size()-1; i >= 0; i--) {
      Boolean forceBreak = forceBreaks.get(i);
      if (forceBreak.booleanValue() == false)
        return i + 1;
    }

    return 1;
  }


}
