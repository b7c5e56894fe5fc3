/*
 * Abstract base for page renderers: layoutElement recursively turns the element tree into a tree
 * of render boxes, and sorts special boxes into shared lists by tag type as it goes (left, right,
 * inline and footer floats, footnotes, fixed boxes, header and footer). The rest of the class
 * answers page-geometry questions from that state. Page size and margins come from scope-keyed
 * maps. Usable content height is the page height less the floats chosen by pickBox and the
 * footnotes chosen by collectOverflowBoxes. Break points come from the ordered breakPoints list.
 * layoutElement has to run before these queries, because the lists stay null until a box of that
 * kind is seen. collectOverflowBoxes rewrites footnote page indexes, which resetFootnotes clears
 * between passes.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.LayoutElement;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.BlockBox2;
import com.melvatro.html.doc.render.BoxContainer;
import com.melvatro.html.doc.render.CaptionBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.render.RenderNode2;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.render.TableSection;
import com.melvatro.html.doc.render.TextRenderer;
import com.melvatro.html.parser.HtmlTagType;
import com.melvatro.util.FileUtil;
import com.melvatro.util.PageSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Base class for page layout renderers
 * 
 */
public abstract class PageLayoutRenderer {
	
	protected BlockBox ownerBox;
	/** Box created for the document's current page element */
	protected TableBox rootBox;
	protected int pageCount;
	protected int pageStart;
	protected String pageTitle;
	/**
	 *  Page break candidates, ordered by vertical position.
	 */
	public ArrayList<RenderContext.SortItem> breakPoints;
	/** @see com.melvatro.html.doc.render.to.PageLayoutRenderer#setMediaType(java.lang.String)  */
	protected String mediaType;
	/** @see com.melvatro.html.doc.render.to.PageLayoutRenderer#setHeaderText(java.lang.String)  */
	protected String headerText;
	protected int startPage;
	/** @see com.melvatro.html.doc.render.to.PageLayoutRenderer#setPageSizes(java.util.HashMap)  */
	protected HashMap<String,PageSize> pageSizes;
	/** @see com.melvatro.html.doc.render.to.PageLayoutRenderer#setPageMargins(java.util.HashMap)  */
	protected HashMap<String,PageMargins> pageMargins;
	/** Keeps objects, that are floated on the left side on the paper */
	protected ArrayList<RenderNode2> leftFloats;
	/** Keeps objects, that are floated on the right side on the paper */
	protected ArrayList<RenderNode2> rightFloats;
	/** Boxes tagged as inline floats */
	protected ArrayList<RenderNode2> inlineFloats;
	/**
	 * Boxes tagged FOOTER_FLOAT; findFooterFloat uses pickBox to choose at most one of them per
	 * page.
	 */
	protected ArrayList<RenderNode2> footerFloats;
	/** Footnote boxes, assigned to pages as space allows */
	protected ArrayList<RenderNode2> footnotes;
	/**
	 * FIXED-tagged boxes; layoutElement does not add them to their parent's children, and appends
	 * them under BODY once BODY's children are done.
	 */
	protected ArrayList<RenderNode2> fixedBoxes;
	/**
	 * Last HEADER-tagged box met during layout; sumBoxHeights counts its height ahead of any
	 * footnote block.
	 */
	protected RenderNode2 headerBox;
	/**
	 * Last FOOTER-tagged box met during layout; like fixed boxes, it is moved under BODY.
	 */
	protected RenderNode2 footerBox;
	protected HashMap<String,String> pageVariables;
	protected Vector<StatusMessage> statusMessages;
	
	/** @see PageSettings */
	public PageSettings context;
	public int pageIndex;

	/**
	 * Renders the document to the given output.
	 * @param doc document to process
	 * @param params detailed parameters of rendering
	 * @param mode rendering mode
	 * @param os target output
	 *
	 * @return rendered document
	 *
	 * @throws java.io.IOException
	 */
	public abstract RenderResult renderDocument(DocumentState doc, MELVATRO params, int mode, OutputStream os) throws IOException;
	
	public BlockBox getOwnerRenderer(){
		return ownerBox;
	}

	/**
	 * Sets the media type.
	 * @param mediaType the new mediaType value
	 */
	public void setMediaType(String mediaType){
		this.mediaType = mediaType;
	}

	/**
	 * Sets the page header text.
	 * @param headerText the new page header
	 */
	public void setHeaderText(String headerText){
		this.headerText = headerText;
	}

	public void setPageVariables(HashMap<String,String> variables){
		pageVariables = variables;
	}

	/**
	 * Creates the box for startElement, attaches it to parent, registers it by tag type, then
	 * recurses into children. Returns null when the factory makes no box; the caller then retries
	 * that child with parent as both parent and container.
	 */
	protected RenderNode layoutElement(ElementNode startElement, boolean usePercentSize, RenderNode parent, RenderNode contentContainer,
		BoxFactory boxFactory, PageRenderer pageRenderer, DocumentState sourcePage) throws ForcedTerminationException {
		RenderNode rootBox = boxFactory.createBox(startElement,parent);
		if(rootBox == null)
			return null;
		RenderNode zClean = null;
		// FIXED and FOOTER boxes are skipped here because they are attached under BODY at the end;
		// adding them now would attach them twice.
		if(parent != null && parent instanceof BlockBox && rootBox.getElement().getTagType() != HtmlTagType.FIXED && rootBox.getElement().getTagType() != HtmlTagType.FOOTER){
			BlockBox r2 = (BlockBox) parent;
			// addChild may return a different node to use in place of rootBox; null means the
			// parent refused the child.
			RenderNode r21 = r2.addChild(rootBox);
			if(r21 != null)
				rootBox = r21;
			else {
				// On refusal, the box is rebuilt as a generic BoxContainer or TextRenderer that
				// keeps the original canSplit flag, so it can sit outside the table structure.
				if(rootBox instanceof RenderBox2){
					rootBox = (new BoxContainer(startElement)).setCompact(rootBox.canSplit());
				}else if(rootBox instanceof BlockBox2){
					rootBox = new TextRenderer(startElement,rootBox.canSplit());
				}else if(rootBox instanceof TableSection){
					rootBox = new TextRenderer(startElement,rootBox.canSplit());
				}else if(rootBox instanceof CaptionBox){
					rootBox = new TextRenderer(startElement,rootBox.canSplit());
				}
				// Climbs from a table part to the block that encloses the whole table. zClean
				// remembers the table part, so this element's children are still laid out under
				// it.
				if ( parent instanceof RenderBox2){
					zClean = parent;
					parent = ((RenderBox2)parent).getTable().getParent();
				}
				else if ( parent instanceof BlockBox2){
					zClean = parent;
					parent = ((BlockBox2)parent).getOwner().getParent();
				}else if ( parent instanceof TableSection){
					zClean = parent;
					parent = ((TableSection)parent).getOwner().getParent();
				}else if ( parent instanceof CaptionBox){
					zClean = parent;
					parent = ((CaptionBox)parent).getParent().getParent();
				}else if ( parent instanceof TableBox){
					zClean = parent;
					parent = ((TableBox)parent).getParent();
				}
				// If the new parent offers a replacement block, that block becomes the parent and
				// zClean is cleared, so the children go under the new box instead of the table
				// part.
				BlockBox r22 = ((BlockBox)parent).findReplacement( rootBox );
				if(r22 != null){
					parent = r22;
					zClean = null;
				}
				rootBox.setParent((BlockBox)parent);
				r2 = (BlockBox)parent;
				RenderNode added = r2.addChild(rootBox);
				// When the box was lifted out of a table part, the added node is also passed to
				// attachChild on the new parent.
				if( zClean != null)
					r2.attachChild(added);
			}
		}
		// The local rootBox shadows the field here. The box for the document's current page
		// element must be a TableBox, or this cast fails.
		if(startElement == sourcePage.getCurrentPage()){
			this.rootBox = (TableBox)rootBox;
		}
		
		// Only RenderNode2 boxes are registered. Each list is created on first use, so it stays
		// null when no box of that kind exists, and every reader checks for null.
		if(rootBox instanceof RenderNode2){
			if(rootBox.getElement().getTagType() == HtmlTagType.LEFT_FLOAT){
				if( leftFloats == null )
					leftFloats = new ArrayList<>();
				leftFloats.add((RenderNode2)rootBox);
			}
			if(rootBox.getElement().getTagType() == HtmlTagType.RIGHT_FLOAT){
				if( rightFloats == null )
					rightFloats = new ArrayList<>();
				rightFloats.add((RenderNode2)rootBox);
			}
			if(rootBox.getElement().getTagType() == HtmlTagType.INLINE_FLOAT){
				if( inlineFloats == null )
					inlineFloats = new ArrayList<>();
				inlineFloats.add((RenderNode2)rootBox);
			}
			if(rootBox.getElement().getTagType() == HtmlTagType.FOOTER_FLOAT){
				if( footerFloats == null )
					footerFloats = new ArrayList<>();
				footerFloats.add((RenderNode2)rootBox);
			}
			if(rootBox.getElement().getTagType() == HtmlTagType.FOOTNOTE){
				if( footnotes == null )
					footnotes = new ArrayList<>();
				footnotes.add((RenderNode2)rootBox);
			}
			if(rootBox.getElement().getTagType() == HtmlTagType.FIXED){
				if( fixedBoxes == null )
					fixedBoxes = new ArrayList<>();
				fixedBoxes.add((RenderNode2)rootBox);
			}
			// A later HEADER or FOOTER replaces an earlier one, so only the last of each is kept.
			if(rootBox.getElement().getTagType() == HtmlTagType.HEADER)
				headerBox = (RenderNode2)rootBox;
			if(rootBox.getElement().getTagType() == HtmlTagType.FOOTER)
				footerBox = (RenderNode2)rootBox;
		}
		if(startElement instanceof ContainerElement){
			// Children go under zClean when set, otherwise under this box. The possibly
			// re-resolved parent is passed on as the content container and used as the fallback
			// parent when the first attempt returns null.
			for(ElementNode child : ((ContainerElement)startElement).getChildren(null,pageRenderer)){
				RenderNode childBox = layoutElement(child,usePercentSize,(zClean != null ? zClean : rootBox), parent,
						boxFactory, pageRenderer, sourcePage);
				if(childBox == null)
					childBox = layoutElement(child,usePercentSize,parent,parent,boxFactory,
				pageRenderer, sourcePage);
			}
			// A floating box is balanced only after all its children exist, and it is assumed to
			// be a TableBox.
			if(rootBox != null){
				if(rootBox.isFloatingBox())
					((TableBox)rootBox).balanceSections();
			}
		}
		// Footer and fixed boxes are moved under BODY last, so they follow all normal content.
		if(rootBox != null && rootBox.getElement().getTagType() == HtmlTagType.BODY && (fixedBoxes != null || footerBox != null)){
			// The element tree is updated too (adoptChild and setContainer), so element and box
			// trees agree. The footer is appended first, then fixed boxes in the order they were
			// registered.
			if(footerBox != null){
				rootBox.getElement().adoptChild(footerBox.getElement());
				footerBox.getElement().setContainer((ContainerElement)rootBox.getElement());
				((BlockBox)rootBox).addChild(footerBox);
			}
			// An empty iterator covers the case where only a footer exists.
			Iterator<RenderNode2> it = fixedBoxes != null ? fixedBoxes.iterator() : new ArrayList<RenderNode2>().iterator();
			while(it.hasNext()){
				RenderNode2 kid = it.next();
				rootBox.getElement().adoptChild(kid.getElement());
				kid.getElement().setContainer((ContainerElement)rootBox.getElement());
				((BlockBox)rootBox).addChild(kid);
			}
		}
		return rootBox;
	}

	/**
	 * Walks breakPoints until a position passes pos, and keeps the last qualifying item at or
	 * before pos; qualifying means keepTogether, an explicit pageSize, a marker measuring above
	 * zero, or forceBreak. Example: items at 100 (plain), 300 (forceBreak) and 500 with pos 400
	 * give the item at 300. Returns null if nothing qualifies. The early exit relies on the list
	 * being sorted.
	 */
	protected RenderContext.SortItem findBreakPoint(int pos) {
		RenderContext.SortItem rc = null;
		if(breakPoints != null){
			Iterator it = breakPoints.iterator();
			while(it.hasNext()){
				RenderContext.SortItem item = (RenderContext.SortItem)it.next();
				if(item.getPosition() > pos)
					break;
				if(item.keepTogether || item.pageSize != null || (item.marker != null && item.marker.measureMarker(1.0f,item.box == null ? null :item.box.getElement()) > 0) || item.forceBreak)
					rc = item;
			}
		}
		return rc;
	}

	/**
	 * Distance from top to the next break point below it, capped at h
	 * @param top - top bound of box to fit
	 * @param l - unused
	 * @param h - page height in pixels
	 * @return allowed value for page height (overallHeight)
	 */
	protected int nextBreakOffset(int top, int l, int h) {
		// Short.MIN_VALUE marks that no break lies below top. Example: top 200, h 1000: breaks 150
		// and 900 give 700; breaks 150 and 1500 give 1300, capped to 1000; no break after top
		// gives h.
		int rc = Short.MIN_VALUE;
		if(breakPoints != null){
			Iterator it = breakPoints.iterator();
			while(it.hasNext()){
				RenderContext.SortItem item = (RenderContext.SortItem)it.next();
				int breakPoint = item.getPosition();
				if(breakPoint <= top)
					continue;
				rc = breakPoint - top;
				if(rc > h)
					rc = h;
				break;
			}
			if(rc == Short.MIN_VALUE)
				rc = h;
		}else
			rc = h;
		return rc;
	}

	/**
	 * Without reflow, returns the usable width in scaled units. With reflow, returns the usable
	 * height: page height minus margins, less the inline float, the footer float and the footnote
	 * block. Example: height 842, margins 36 and 36, scale 1 gives (int)(770 - 0.5) = 769 before
	 * subtractions. The result is clamped at zero.
	 */
	protected int computeLinesPerPage(int pageIndex, int pageCount, PageSize size, int top, int refHeight, float scale,boolean reflow, PageRenderer pageRenderer) throws IOException {
		PageSize pageSize = (size != null ? size : getPageSize(pageIndex,pageCount));
		PageMargins margins = getPageMargins(pageIndex,pageCount);
		if(! reflow)
			return Math.max(0,(int)((pageSize.width - margins.left - margins.right) / scale - 0.5f));
		RenderNode2 pageHeader = findInlineFloat(pageIndex,pageCount,top,refHeight);
		RenderNode2 pageFooter = findFooterFloat(pageIndex,pageCount,top,refHeight);
		int rc = (int)((pageSize.height - margins.top - margins.bottom) /  scale - 0.5f);
		int hFooter;
		hFooter = heightOfHeader(pageHeader);
		int hFooter1;
		hFooter1 = heightOfFooter(pageFooter);
		RenderNode2 headerText = getHeaderBox();
		// Besides returning this page's footnotes, collectOverflowBoxes may move footnotes to the
		// next page by changing their page index.
		List<RenderNode2> boxes = collectOverflowBoxes(pageIndex, pageRenderer, headerText, rc, hFooter, hFooter1);
		if(pageHeader != null){
			top = pageHeader.getMeasuredHeight();
			// A measured height of zero is taken to mean the box has not been laid out yet, so a
			// Special layout pass runs first.
			if(top == 0){
				pageHeader.layout(RenderNode.LayoutPass.Special);
				top = pageHeader.getMeasuredHeight();
			}
			rc -= top;
		}
		// The footer float is subtracted only when its measured height is below the space still
		// left.
		if(pageFooter != null && pageFooter.getMeasuredHeight() < rc){
			top = pageFooter.getMeasuredHeight();
			if(top == 0){
				pageFooter.layout(RenderNode.LayoutPass.Special);
				top = pageFooter.getMeasuredHeight();
			}
			rc -= top;
		}
		if(boxes != null && ! boxes.isEmpty() && rc > 0){
			int h1 = sumBoxHeights(pageRenderer, headerText, boxes);
			rc -= h1;
		}
		return Math.max(0,rc);
	}


	/**
	 * The reflow test is the reverse of computeLinesPerPage: width is returned when reflow is
	 * true, and no 0.5 is subtracted before truncation. Header and footer floats are always
	 * subtracted after the footnotes. Example: 770 - 60 footnotes - 40 header - 30 footer = 640.
	 */
	protected int computeLinesPerPageNoFooter(int pageIndex, int pageCount, PageSize size, int top, int refHeight, float scale,boolean reflow, boolean skipFootnotes, PageRenderer pageRenderer) throws IOException {
		PageSize pageSize = (size != null ? size : getPageSize(pageIndex,pageCount));
		PageMargins margins = getPageMargins(pageIndex,pageCount);
		if(reflow)
			return Math.max(0,(int)((pageSize.width - margins.left - margins.right) / scale));
		RenderNode2 pageHeader = findInlineFloat(pageIndex,pageCount,top,refHeight);
		RenderNode2 pageFooter = findFooterFloat(pageIndex,pageCount,top,refHeight);
		int rc = (int)((pageSize.height - margins.top - margins.bottom) /  scale);
		int hFooter;
		hFooter = heightOfHeader(pageHeader);
		int hFooter1;
		hFooter1 = heightOfFooter(pageFooter);
		RenderNode2 headerText = getHeaderBox();
		List<RenderNode2> boxes = collectOverflowBoxes(pageIndex, pageRenderer, headerText, rc, hFooter, hFooter1);
		if(boxes != null && ! boxes.isEmpty() && rc > 0){
			int h1 = sumBoxHeights(pageRenderer, headerText, boxes);
			rc -= h1;
		}
		rc -= (hFooter + hFooter1);
		return Math.max(0,rc);
	}

	/**
	 * Sums the height reserved on a page for the inline float, the footer float, and the footnote
	 * block including the header box.
	 */
	protected int computeBlockHeight(PageRenderer pageRenderer, int pageIndex, int pageCount, int top, int refHeight, int reserveHeight) throws IOException{
		RenderNode2 pageHeader = findInlineFloat(pageIndex, pageCount, top, refHeight);
		RenderNode2 pageFooter = findFooterFloat(pageIndex, pageCount, top, refHeight);
		int rc = sumHeaderFooter(pageHeader,pageFooter);
		RenderNode2 headerText = getHeaderBox();
		List<RenderNode2> boxes = collectOverflowBoxes(pageIndex, pageRenderer, headerText, reserveHeight, heightOfHeader(pageHeader), heightOfFooter(pageFooter));
		if(boxes != null && ! boxes.isEmpty())
			rc += sumBoxHeights(pageRenderer, headerText, boxes); //  add footnotes height
		return rc;
	}

	public int sumHeaderFooter(RenderNode2 pageHeader, RenderNode2 pageFooter) throws IOException{
		return heightOfHeader(pageHeader) + heightOfFooter(pageFooter);
	}

	/**
	 * Returns 0 for null. Otherwise returns the measured height, running a Special layout pass
	 * first when that height is zero; heightOfFooter works the same way.
	 */
	public int heightOfHeader(RenderNode2 pageHeader) throws IOException{
		int rc = 0;
		if(pageHeader != null){
			rc = pageHeader.getMeasuredHeight();
			if(rc == 0){
				pageHeader.layout(RenderNode.LayoutPass.Special);
				rc = pageHeader.getMeasuredHeight();
			}
		}
		return rc;
	}

	public int heightOfFooter(RenderNode2 pageFooter) throws IOException{
		int rc = 0;
		if(pageFooter != null){
			rc = pageFooter.getMeasuredHeight();
			if(rc == 0){
				pageFooter.layout(RenderNode.LayoutPass.Special);
				rc = pageFooter.getMeasuredHeight();
			}
		}
		return rc;
	}

	/**
	 * Uses a page count of 1 and zero reference offsets, so scope matching in pickBox sees a
	 * one-page document.
	 */
	protected int computeHeaderFooterHeight(PageRenderer pageRenderer, int pageIndex, int defaultHeight) throws IOException{
		return computeBlockHeight(pageRenderer, pageIndex, 1, 0, 0, defaultHeight);
	}

	protected PageSize getPageSize(int pageIndex, int pageCount) {
		return pageSizeFor(pageIndex,pageCount,this.pageSizes);
	}

	/**
	 * Defaults to A4. The first key whose scope matches, in the map's iteration order, is used;
	 * later matching keys are ignored.
	 */
	public static PageSize pageSizeFor(int pageIndex, int pageCount, HashMap<String,PageSize> pageSizes){
		PageSize rc = PageSize.A4;
		if(pageSizes != null){
			Iterator sType = pageSizes.keySet().iterator();
			while(sType.hasNext()){
				String s = (String)sType.next();
				if(FileUtil.matchesScope(pageIndex, pageCount, s)){
					rc = (PageSize)pageSizes.get(s);
					break;
				}
			}
		}
		return rc;
	}

	protected PageMargins getPageMargins(int pageIndex, int pageCount){
		// Image renderers default to zero margins and the rest to DEFAULT_PAGE_MARGINS, unless a
		// scope-keyed entry matches.
		PageMargins rc = this instanceof ImagePageRenderer ? new PageMargins(0.0f,0.0f,0.0f,0.0f) : PageMargins.DEFAULT_PAGE_MARGINS;
		if(pageMargins != null){
			Iterator sType = pageMargins.keySet().iterator();
			while(sType.hasNext()){
				String s = (String)sType.next();
				if(FileUtil.matchesScope(pageIndex, pageCount, s)){
					rc = (PageMargins)pageMargins.get(s);
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * Two passes, where a later match overwrites an earlier one. In the first pass, boxes whose
	 * document carries "injected" are skipped. An unscoped box qualifies when its depth is below
	 * refStart, or on page 1 when its depth equals refOffset, or on page 1 when refStart equals
	 * refOffset and nothing is chosen yet. A scoped box qualifies when its scope matches and depth
	 * minus refOffset is at most refStart. Example: unscoped depths 50 and 120, refStart 100, page
	 * 2 gives the box at 50.
	 */
	private RenderNode2 pickBox( ArrayList<RenderNode2> boxes, int pageIndex, int pageCount, int refStart, int refOffset) {
		RenderNode2 rc = null;
		if(boxes == null)
			return rc;
		Iterator<RenderNode2> floats = boxes.iterator();
		while(floats.hasNext()){
			RenderNode2 box = floats.next();
			if(box.getElement().getDocument().getAttribute("injected",null)!= null)
				continue;
			String scope = box.getElement().getDocument().getAttribute("scope",null);
			int bottom = box.getDepth();
			if(scope == null){
				if(bottom < refStart || (pageIndex == 1 && bottom - refOffset == 0) || (pageIndex == 1 && refStart - refOffset == 0 && rc == null))
					rc = box;
			}else if(FileUtil.matchesScope(pageIndex, pageCount, scope) && bottom - refOffset <= refStart){
				rc = box;
			}
		}
		// injected boxes matching the scope take precedence
		floats = boxes.iterator();
		// An injected box whose scope matches the page overrides any first-pass choice; the last
		// such box wins.
		while(floats.hasNext()){
			RenderNode2 box = floats.next();
			if( box.getElement().getDocument().getAttribute("injected",null)!= null && FileUtil.matchesScope(pageIndex, pageCount, box.getElement().getDocument().getAttribute("scope",null)))
				rc = box;
		}
		return rc;
	}

	/**
	 * Returns a new list, empty when boxes is null, holding only boxes whose document scope
	 * matches the page.
	 */
	private List<RenderNode2> filterBoxesByScope( ArrayList<RenderNode2> boxes, int pageIndex, int pageCount, int refStart, int refHeight ) {
		ArrayList<RenderNode2> rc = new ArrayList<>();
		if(boxes == null)
			return rc;
		Iterator<RenderNode2> floats = boxes.iterator();
		while(floats.hasNext()){
			RenderNode2 box = floats.next();
			if(FileUtil.matchesScope(pageIndex,pageCount,box.getElement().getDocument().getAttribute("scope",null)))
				rc.add(box);
		}		
		return rc;
	}

	protected RenderNode2 findRightFloat(int pageIndex, int pageCount, int refStart, int refOffset) {
		return pickBox(rightFloats,pageIndex,pageCount,refStart,refOffset);
	}

	protected RenderNode2 findInlineFloat(int pageIndex, int pageCount, int refStart, int refOffset) {
		return pickBox(inlineFloats,pageIndex,pageCount,refStart,refOffset);
	}

	protected RenderNode2 findFooterFloat(int pageIndex, int pageCount, int refStart, int refOffset) {
		return pickBox(footerFloats,pageIndex,pageCount,refStart,refOffset);
	}

	/**
	 * Only left floats are filtered here; right floats are reached through findRightFloat.
	 */
	protected List<RenderNode2> findFloatsInScope(int pageIndex, int pageCount, int refStart, int refHeight) {
		return filterBoxesByScope(leftFloats,pageIndex,pageCount,refStart,refHeight);
	}

	/**
	 * Returns null when no footnotes were registered, otherwise the footnotes placed on pageIndex,
	 * which may be none. Space per page is pageHeight minus the header and footer float heights.
	 */
	protected List<RenderNode2> collectOverflowBoxes(int pageIndex, PageRenderer pageRenderer, RenderNode2 headerText, int rc, int hFooter, int hFooter1) {
		if(footnotes == null)
			return null;
		int h = hFooter + hFooter1;
		int defaultHeight = pageRenderer.pageHeight - h;
		int top = 0;
		int rc1 = 0;
		int i = 0;
		// find the vertical range [top, rc1] of the requested page
		if(breakPoints != null){
			// The page's range runs from the previous break to the pageIndex-th break (counting
			// from 1). Example: breaks 700 and 1400: page 2 gives 700 to 1400; page 3 runs past
			// the list, so it gives 1400 to 1400 plus defaultHeight.
			for(RenderContext.SortItem item : breakPoints){
				top = rc1;
				rc1 = item.getPosition();
				i++;
				if(i == pageIndex)
					break;
			}
			if(i < pageIndex){
				top = rc1;
				rc1 += defaultHeight;
			}else if(i > pageIndex)
				rc1 = top + defaultHeight;
		}else{
			rc1 = defaultHeight;
		}
		ArrayList<RenderNode2> rc2 = new ArrayList();
		try{
			for(RenderNode2 item : footnotes){
				// Footnotes already assigned to this page are kept without further checks, which
				// is why resetFootnotes is needed between passes.
				if(item.getPageIndex() == pageIndex){
					rc2.add(item);
					continue;
				}
				RenderNode r2 = ((LayoutElement)item.getElement()).getRenderNode();
				int cumHeight = sumBoxHeights(pageRenderer, headerText, rc2);
				int item0 = r2.getDepth();
				// A footnote is taken when its anchor depth lies inside the page range (or the
				// page starts at 0) and above the space left after the footnotes already chosen.
				// If the anchor plus the element's height then reaches the shrunken space, the
				// footnote is dropped, sent to the next page, and collection stops. Example: top
				// 0, pageHeight 1000, floats 100, new footnote 50: an anchor at 850 with height 80
				// gives 930 ≥ 850, so it is deferred.
				if( (top < item0 || top == 0) && item0 <= rc1 && top + pageRenderer.pageHeight - h - cumHeight >= item0){
					rc2.add(item);
					int item1 = sumBoxHeights(pageRenderer, headerText, rc2);
					int v = item0 + item.getElement().getHeightValue();
					if(v >= top + pageRenderer.pageHeight - h - item1){
						rc2.remove(item);
						item.setPageIndex(pageIndex + 1);
						break;
					}
				}else if(!(top >= item0 && top != 0) && top + pageRenderer.pageHeight - h - cumHeight >= item0){
					item.setPageIndex(pageIndex + 1);
				}
			}
		}catch(IOException e){
			// the boxes collected so far are returned
		}
		return rc2;
	}

	/**
	 * Clears every footnote's page index to 0, so the next collectOverflowBoxes pass assigns pages
	 * from scratch.
	 */
	public void resetFootnotes(){
		if(footnotes == null)
			return;
		Iterator<RenderNode2> boxes = footnotes.iterator();
		while(boxes.hasNext())
			boxes.next().setPageIndex(0);
	}

	/**
	 * Returns a new list holding the registered fixed boxes, so callers can change the list
	 * without touching the field; returns null when none are registered.
	 */
	protected List<RenderNode2> getFixedBoxes() {
		if(fixedBoxes == null)
			return null;
		List<RenderNode2> rc = new ArrayList();
		Iterator<RenderNode2> boxes = fixedBoxes.iterator();
		while(boxes.hasNext())
			rc.add(boxes.next());
		return rc;
	}

	protected RenderNode2 getHeaderBox() {
		return headerBox;
	}

	protected RenderNode2 getFooterBox() {
		return footerBox;
	}

	/**
	 * The header box's height is added once, and only when at least one box is given. Each
	 * zero-height box is laid out with a Special pass before being summed.
	 */
	protected int sumBoxHeights(RenderContext pageRenderer, RenderNode2 headerText, List<RenderNode2> boxes) throws IOException {
		int rc = 0;
		if( boxes == null || boxes.isEmpty() ) return rc;
		if( headerText != null){
			rc = headerText.getMeasuredHeight();
			if(rc == 0){
				headerText.layout(RenderNode.LayoutPass.Special);
				rc = headerText.getMeasuredHeight();
			}
		}
		Iterator<RenderNode2> it = boxes.iterator();
		while(it.hasNext()){
			RenderNode2 item= it.next();
			int itemHeight = item.getMeasuredHeight();
			if(itemHeight == 0){
				item.layout(RenderNode.LayoutPass.Special);
				itemHeight = item.getMeasuredHeight();
			}
			rc += itemHeight;
		}
		return rc;
	}

	/**
	 * Sets page sizes keyed by page scope.
	 * @param pageSizes the new pageSizes value
	 */
	public void setPageSizes(HashMap<String,PageSize> pageSizes){
		this.pageSizes = pageSizes;
	}

	public void setPageMargins(HashMap<String, PageMargins> margins) {
		pageMargins = margins;
	}

	public void setStartPage(int startPageNo){
		startPage = startPageNo;
	}

	public void setContext(PageSettings pageSettings){
		context = pageSettings;
	}
	/**
	 * Starts at 1 and adds one for each leading item at or before top. Example: items 700 and 1400
	 * with top 1000 give 2. Stopping at the first larger item relies on the items being sorted.
	 */
	protected int countBreaksUpTo(RenderContext ctx,int top){
		int rc = 1;
		int i = 0;
		while( i < ctx.items.size() ){
			if(((RenderContext.SortItem)ctx.items.get(i)).getPosition() > top)
				break;
			rc++;
			i++;
		}
		return rc;
	}

	/**
	 * Returns Integer.MIN_VALUE when no box is stored under boxKey, otherwise the box's getDepth
	 * value.
	 */
	protected int heightOfNamedBox(RenderContext ctx, HashMap<String,RenderNode> namedBox, String boxKey){
		RenderNode box = (RenderNode)namedBox.get(boxKey);
		if(box == null)
			return Integer.MIN_VALUE;
		return box.getDepth();
	}
}
