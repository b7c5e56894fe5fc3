/*
 * Lays an HTML document out into a render tree and writes it as paged output through a PdfBackend,
 * scaling the HTML width onto the page's content width. renderDocument first finds a scale and a
 * working width, lays the body out into rootBlock, and reruns the preferred-width pass until it
 * fits. It then either walks down the content to record page breaks as SortItems in the backend's
 * pageItems list, or fits everything onto one page. Named anchors, positioned floats and list
 * counters are resolved next. Finally each recorded page is drawn with its header, footer,
 * overflow rows and watermarks, after findLastNonBlankPage has trimmed trailing blank pages.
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
import com.melvatro.html.doc.render.FloatBox;
import com.melvatro.html.doc.render.ListMarkerBox;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.render.RenderNode.LayoutPass;
import com.melvatro.html.doc.render.RenderNode2;
import com.melvatro.html.doc.render.to.AbstractBackend.SortItem;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Page setup comes from the PageLayoutRenderer base through getPageSize and getPageMargins; state
 * such as rootBlock, breakPoints and pageIndex lives there as well and is overwritten by each
 * renderDocument call.
 */
public class PagedDocumentRenderer extends PageLayoutRenderer {

	/**
	 * Passed to the backend as the document title; when a page width is set and this is null, the
	 * title "empty" is used.
	 */
	private String title;
	
	private int pageWidth;

	/**
	 * If true, the <tt>pageWidth</tt> field has been set up
	 */
	private boolean pageWidthSet;

	/**
	 * Compared with "pdfa" and "pdfua" to decide whether boxes tagged with the
	 * melvatro-pdfa-watermark attribute are drawn.
	 */
	private String conformance;
	/**
	 * Added to the last page number used for float page ranges and list counters, so numbering can
	 * continue from earlier output.
	 */
	private int pageOffset;
	/**
	 * Key and value pairs handed to the backend as document metadata just before the output is
	 * written.
	 */
	private Map<String, String> metadata;
	/**
	 * Attached as a bookmark to the first rendered page only.
	 */
	private String pageLabel;

	/**
	 * A negative pageCount makes renderDocument derive the layout width from the page's content
	 * width; pageTitle is later parsed by FileUtil.parsePageLimit to cap the number of pages.
	 */
	public PagedDocumentRenderer(int pageCount, String pageTitle, String conformance, Vector<StatusMessage> statusMessages) {
		this.pageCount = pageCount;
		this.pageTitle = pageTitle;
		this.conformance = conformance;
		this.statusMessages = statusMessages;
	}

	/**
	 * Sets pageWidthSet, so renderDocument passes this width to the backend and falls back to the
	 * title "empty" when no title was given.
	 */
	public PagedDocumentRenderer(int pageCount, int pageWidth) {
		this.pageCount = pageCount;
		this.pageWidth = pageWidth;
		pageWidthSet = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Has the same effect on pageWidthSet as the two-argument constructor.
	 */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
		pageWidthSet = true;
	}

	public void setPageLabel(String label) {
		this.pageLabel = label;
	}

	/**
	 * Page size and margins of page 1 fix the scale for the whole document; later pages may change
	 * size through break items, but the scale only changes through the backend's current scale and
	 * the marker ratio.
	 */
	@Override
	public RenderResult renderDocument(DocumentState doc, MELVATRO melvatro, int htmlWidth, OutputStream os) throws IOException {
		BlockElement body = doc.getBodyElement();
		PageSize pSize = getPageSize(1, 1);
		PageMargins pMargins = getPageMargins(1, 1);

		// The caller's width is kept in pWidth for the fit-to-one-page branch, which asks MELVATRO
		// for the content height at that width.
		int pWidth = htmlWidth;
		// A positive pageCount takes the place of the caller's width as the layout width.
		htmlWidth = pageCount > 0? pageCount : htmlWidth;
		float cWidth = pSize.width - pMargins.left - pMargins.right;

		float scale;

		// With a negative pageCount the layout width is 1.35 times the content width, rounded: a
		// 500 pt content width gives (int)(675 + 0.5) = 675 and a scale of 1/1.35. Storing it back
		// into pageCount makes a later call on the same instance take the other branch.
		if(pageCount < 0) {
			htmlWidth = (int) (cWidth * 1.35F + 0.5F);
			pageCount = htmlWidth;
			scale = 0.7407407F; // 1 / 1.35
		} else {
			// Maps the layout width onto the page: a content width of 500 with htmlWidth 1000
			// gives a scale of 0.5.
			scale = cWidth / htmlWidth;
		}

		// Printable height converted to layout units, e.g. 700 pt of usable height at scale 0.5
		// gives 1400.
		int cHeight = (int)((pSize.height - pMargins.top - pMargins.bottom) / scale);
		// The backend is registered with the document so that layout code reached through doc can
		// find it.
		PdfBackend renderer = new PdfBackend(melvatro, this, conformance, htmlWidth, cHeight, doc.isSortLinks(), doc.getFontCache(), statusMessages, context);
		doc.setRenderer(renderer);

		renderer.setScale(scale);
		renderer.setDocumentTitle(title);
		// Only applies when a width came from the constructor or setPageWidth.
		if(pageWidthSet) {
			renderer.setWidth(pageWidth);
			if(title == null) {
				renderer.setDocumentTitle("empty");
			}
		}
		// Set before the author lookup below, which only replaces it when mediaType is null.
		renderer.setAuthor(mediaType);
		renderer.setHeaderText(headerText);

		renderer.setStartPage(startPage);
		renderer.setContext(context);
		renderer.setPageVariables(pageVariables);
		renderer.setSkipEmpty(doc.hasCurrentPage());
		renderer.setDocumentUrl(doc.getDocumentUrl());
		renderer.setLayoutSource(doc.getLayoutSource());
		if(doc.isAutoScale()) {
			renderer.setOptimized(true);
		}
		if(doc.isForceLayout()) {
			renderer.setForceLayout(true);
		}

		melvatro.testTermination();

		String author;

		// The document's author attribute is used only when mediaType is null; a null attribute
		// leaves the earlier setting alone.
		if(mediaType == null) {
			author = doc.getAttribute("author");
			if(author != null) {
				renderer.setAuthor(author);
			}
		} else {
			author = mediaType;
		}

		String description = doc.getAttribute("description");
		if(description != null) {
			renderer.setDescription(description);
		}

		String subject = doc.getAttribute("subject");
		if(subject != null) {
			renderer.setDescription(subject);
		}

		String keywords = doc.getAttribute("keywords");
		if(keywords != null) {
			renderer.setKeywords(keywords);
		}

		// Builds the render tree from the body element; everything below works on rootBlock.
		rootBlock = (BlockBox) layoutElement(body, false, null, null, new LayoutContext(), renderer, doc);  // model -> render

		if(context != null) {
			context.notifyProgress(15, null);
		}

		// nastavit vysku stranky dle obsahu
		int _lines = rootBlock.getLineCount();

		// The first page's height is derived from the line count of the laid-out root and the
		// scale, ignoring footers.
		float height = (float) computeLinesPerPageNoFooter(1, 1, null, 0, _lines, scale, false, false, renderer);
		renderer.setHeight(height);

		renderer.setWidthOffset(pMargins.left + pMargins.right);

		melvatro.testTermination();

		// repeat the preferred-width pass until the content fits
		RenderResult prefWidth = rootBlock.layout(RenderNode.LayoutPass.PreferredWidth);

		// The loop ends only when the pass returns OK; each rerun narrows the backend's width
		// limit to the width the previous pass reported as required.
		while(prefWidth != RenderResult.OK) {
			if(context != null) {
				context.notifyProgress(20, null);
			}

			// Layout state is reset before each rerun, so results of the failed pass do not leak
			// into the next one.
			rootBlock.prepareLayout();
			htmlWidth = (int) prefWidth.requiredWidth;
			renderer.fitToWidth = true;
			renderer.setWidthLimit(htmlWidth);
			prefWidth = rootBlock.layout(RenderNode.LayoutPass.PreferredWidth);
		}

		melvatro.testTermination();

		// The width that finally fitted becomes the layout width for the page break pass.
		rootBlock.setLayoutWidth(htmlWidth);

		if(context != null) {
			context.notifyProgress(25, null);
		}

		int page_no = 0;
		int item_position = 0;
		int item_height = 0;

		Math.max(rootBlock.getContentHeight(), rootBlock.getTotalHeight());

		// A zero return from getFitPageVertically means pagination into several pages; any other
		// value means the whole content is scaled onto a single page.
		if(melvatro.getFitPageVertically() == 0) {
		   
			renderer.setContinuous(true);

			// Break items already held by the backend are applied to rootBlock again before new
			// breaks are searched, and the current offset follows the last of them.
			for(Iterator<SortItem> it = renderer.pageItems.iterator(); it.hasNext();) {
				SortItem item = (SortItem) it.next();

				item.resetPosition();
				rootBlock.applyItem(item);

				renderer.currentPosition = null;
				renderer.currentOffset = item.getPosition();
			}

			// breakPoints shares the backend's pageItems list, so breaks added below are visible
			// through both.
			breakPoints = renderer.pageItems;            	

			Math.max(rootBlock.getContentHeight(), rootBlock.getTotalHeight());

			float line_height = 1.0f;

			// Each pass handles one page starting at item_position; the loop leaves when
			// item_position passes the content height or when the remaining content fits on the
			// current page.
			while(true) {
				melvatro.testTermination();
				int tmp_height = Math.max(rootBlock.getContentHeight(), rootBlock.getTotalHeight());

			   	if(item_position <= tmp_height) {
	        		page_no++;

					// A break item at this position can force a new page, carry a page size or a
					// marker whose measured length changes the line height.
					SortItem page_break = findBreakPoint(item_position);

					line_height = 1.0f;

					int len;
					int r_pos;
					// Special handling applies only to breaks that do not keep content together
					// and that have a positive marker measure, an explicit page size or a forced
					// break.
					if(page_break != null && !page_break.keepTogether &&
				   	    ((page_break.marker != null && page_break.marker.measure(1.0f, page_break.box == null? null: page_break.box.getElement()) > 0.0f)
					    || page_break.pageSize != null || page_break.forceBreak)) {
						len = computeLinesPerPage(page_no, 0, page_break.pageSize, item_position, _lines, scale, page_break.forceBreak, renderer);
						if(page_break.forceBreak) {
				        	renderer.enableRotation();
						}
						if(len > 0 && page_break.marker != null && page_break.marker.measure(1.0f, page_break.box == null? null: page_break.box.getElement()) > 0.0f) {
							// The marker length is spread over the page's lines: a marker
							// measuring 600 over 300 lines gives a line height of 2.0 and a width
							// limit of 600.
							line_height = (float) page_break.marker.measure(1.0f, page_break.box == null? null: page_break.box.getElement()) / len;
			        	}
			        	renderer.setWidthLimit(len * line_height);

			        	len = computeLinesPerPageNoFooter(page_no, 0, page_break.pageSize, item_position, _lines, scale, page_break.forceBreak, true, renderer);
						// At least 1, so item_position always advances and the loop cannot stall
						// on a zero-height row.
						r_pos = Math.max(1, nextBreakOffset(item_position, page_no, (int) (len * line_height)));
						item_height = computeBlockHeight(renderer, page_no, 0, item_position, _lines, r_pos);

	           			// A break offset shorter than the full page means the row does not fill
	           			// it, so the position is moved on and the next pass starts a new page.
	           			if(r_pos < (int) (len * line_height)) {
							item_position += r_pos;

							renderer.rowOffset = item_position;
							renderer.rowHeight = r_pos;

							continue; 								// skip row, go to next page
						} else {
	            			renderer.rowOffset = item_position;
							renderer.rowHeight = r_pos;
						}
					} else {
				   		// A keep-together break clears the page marks and falls back to a line
				   		// height of 1.0 before the usual page length is computed.
				   		if(page_break != null && page_break.keepTogether) {
	            			renderer.resetPageMarks();
							line_height = 1.0f;
			   			}

					    len = computeLinesPerPage(page_no, 0, page_break == null? null: page_break.pageSize, item_position, _lines, scale, false, renderer);
					    renderer.setWidthLimit((int) (len * line_height));
	
					    len = computeLinesPerPageNoFooter(page_no, 0, page_break == null? null: page_break.pageSize, item_position, _lines, scale, false, true, renderer);
					    r_pos = nextBreakOffset(item_position, page_no, (int) (len * line_height));
				   		if(r_pos < (int) (len * line_height)) {
							item_position += r_pos;
				   			continue;								// skip row, go to next page
			    		} else {
            				renderer.rowOffset = item_position;
	            			renderer.rowHeight = r_pos;
	            	   	}
					}
										
					renderer.beginBlock();
				
					melvatro.testTermination();

					// layoutLines collects in items the places where content could not be placed
					// within this page.
					ArrayList items = new ArrayList();
					RenderResult ok_move = rootBlock.layoutLines(items, item_position, (int) (len * line_height));
					
					// On failure the earliest such place, after sorting by position, becomes the
					// page break and is applied to rootBlock.
					if(RenderResult.OK != ok_move) {
						Collections.sort(items, renderer.positionComparator);
						SortItem b = (SortItem) items.get(0);
						renderer.pageItems.add(b);
						renderer.reset();
		
						melvatro.testTermination();
		
						b.resetPosition();
						rootBlock.applyItem(b);
		
						renderer.currentOffset = b.getPosition();
		
				   		// If the earliest break is at the page start nothing was placed, so a
				   		// forced break one page length further on is added; otherwise the page
				   		// ends at that break.
				   		if(b.getPosition() == item_position) { 	// no progress
				   			b = new SortItem(rootBlock, true, item_position + r_pos); // continue on next page
							renderer.pageItems.add(b);
				   		} else {
						    r_pos = b.getPosition() - item_position; // continue here
				   		}
					} else if(tmp_height > item_position + r_pos) {
						SortItem b = new SortItem(rootBlock, true, item_position + r_pos);
						renderer.pageItems.add(b);
						rootBlock.applyItem(b);
		
						renderer.currentOffset = b.getPosition();
					} else {
 						break;
					}

					item_position += r_pos;

					renderer.setContinuous(true);
	
					Collections.sort(items, renderer.positionComparator);
			   	} else {
				   	break;
				}
			}
		} else {
            // The backend's header and footer height is added to the content height: with 700 pt
            // available and htmlHeight 1400, integer division gives 0, which is below any positive
            // scale, so the scale becomes 700 / 1400 = 0.5.
            int htmlHeight = melvatro.getHeight(pWidth) + computeHeaderFooterHeight(renderer, 1, melvatro.getHeight(pWidth));
            int availHeight = (int)(pSize.height - pMargins.top - pMargins.bottom);
            if(availHeight / htmlHeight < scale) {
            	scale = availHeight / (float)htmlHeight;
            }
			// No breaks are kept in this mode, so the whole content becomes one page.
			if(renderer.pageItems != null) {
				renderer.pageItems.clear();
			}
            breakPoints = renderer.pageItems;
            page_no++;
		}

		// The closing item marks the end of the document and is added after all breaks.
		renderer.reset();

		SortItem b = new SortItem(rootBlock, false);

		// When the last recorded break falls where the closing item does, that break is dropped so
		// no extra empty page follows it.
		if(breakPoints != null && breakPoints.size() > 0 && b.getPosition() == item_position + item_height) {
			breakPoints.remove(breakPoints.size() - 1);
		}
		renderer.addItem(b);

		renderer.setContinuous(true);

		// Duplicate break items are removed, and breakPoints again points at the backend's list.
		renderer.removeDuplicateItems();
		breakPoints = renderer.pageItems;

		if(context != null) {
			context.notifyProgress(30, null);
		}

		melvatro.testTermination();

		FileUtil.parsePageLimit(pageTitle);

		Math.max(rootBlock.getContentHeight(), rootBlock.getTotalHeight());

		// process named positioned elements
		if(doc.hasCurrentPage()) {
			// Anchors are collected into a fresh map for the document's current page, then
			// documentBox gets a Special layout pass before the backend is flushed and reset.
			renderer.reset();

			// register named anchors
			Map named_positions = new HashMap();
			renderer.setNamedPositions(named_positions);

			doc.getCurrentPage().registerAnchors(renderer, named_positions);
			renderer.setDescription(documentBox.getParent().getLabel());

			documentBox.layout(LayoutPass.Special);

			renderer.flush();
			renderer.reset();

			if(context != null) {
				context.notifyProgress(35, null);
			}
		}

		/// Positional floats
		if(leftFloats != null) {
			renderer.beginBlock();

			float tmp_height = (pSize.height - pMargins.top - pMargins.bottom) / scale;
			// Each positioned float gets the full page range, ending at startPage plus the number
			// of break items minus one plus pageOffset.
			for(RenderNode2 f: leftFloats) {
				((RenderBox) f).setPageRange(startPage, startPage + renderer.pageItems.size() - 1 + pageOffset);
				((RenderBox) f).layout(LayoutPass.PreferredWidth);

				int x = f.getElement().getElement().getIntAttribute("left", 0);
				int y = f.getElement().getElement().getIntAttribute("top", 0);
				float angle = f.getElement().getElement().getFloatAttribute("angle", 0.0f);
				float s = f.getElement().getElement().getFloatAttribute("scale", 1.0f);
				float opacity = f.getElement().getElement().getFloatAttribute("opacity", 1.0f);
				// The media attribute defaults to an empty string, which matches neither "print"
				// nor "screen".
				String media = f.getElement().getElement().getStringAttribute("media", "").toLowerCase();

				// Plain substring tests, so a value such as "screen, print" sets both flags.
				boolean print = media.indexOf("print") >= 0;
				boolean screen = media.indexOf("screen") >= 0;

				((RenderBox) f).pageObject = renderer.createPageBox(x, y, pSize, scale, opacity, s, angle, print, screen);

				renderer.setFontSize(tmp_height);
				((RenderBox) f).render();

				renderer.endBlock();
				renderer.endGroup();
			}
		}
		/// end of positional floats

		if(renderer.floats != null) {
			// Anchors are collected only when the backend reports that it has any, so the map
			// stays empty otherwise.
			Map named_positions = new HashMap();
			if (renderer.hasAnchors())
			    rootBlock.collectAnchors(named_positions);
			for(FloatBox f: renderer.floats) {
		  		for(Object aChildren : f.getChildren()) {
		  			// Every child of a float is cast to ListMarkerBox, so floats here must hold
		  			// only list markers.
		  			ListMarkerBox child = (ListMarkerBox) aChildren;
	
		  			String anchor = child.getAnchorName();
	
		  			// Without an anchor the counter shows the last page number, e.g. startPage 1
		  			// with 10 break items and pageOffset 0 gives 10.
		  			if(anchor == null) {
		  				child.renderCounter(renderer, startPage + renderer.pageItems.size() - 1 + pageOffset);
		  			} else {	
		  				// With an anchor the counter shows the number of breaks up to the anchor's
		  				// position; a negative position means the anchor was not found, and
		  				// nothing is drawn.
		  				int position = heightOfNamedBox(renderer, named_positions, anchor);
		  				if(position >= 0) {
		  					child.renderCounter(renderer, countBreaksUpTo(renderer, position));
		  				}
		  			}
		  		}
			  	f.updateContentHeight();
			}
		}

		int idx = 1;

		// count max number of pages
		int no = FileUtil.parsePageLimit(pageTitle);
		int item_pos = 0;

		// The reported total is the smaller of the page limit parsed from pageTitle and the number
		// of break items.
		if(context != null) {
			context.setTotalPages(Math.min(no, renderer.pageItems.size()));
		}

		int last_non_empty_page = Integer.MAX_VALUE;

		// Trailing blank pages are trimmed unless the document property
		// melvatro.keep.trailing.blank.pages is "true", in any letter case.
		if(!"true".equalsIgnoreCase(doc.getProperty("melvatro.keep.trailing.blank.pages"))) {
			last_non_empty_page = findLastNonBlankPage(melvatro, scale, renderer, _lines, idx, item_pos, no);
		}
		// Footnotes may push the page count up to the end page of the last footnote node.
		pageIndex = Math.min(renderer.pageItems.size(), last_non_empty_page);

		if (footnotes != null) {
			RenderNode2 fNode = footnotes.get(footnotes.size() - 1);
			pageIndex = Math.max(pageIndex, fNode.getEndPage());
		}

		boolean mws = doc.isHyphenate();

		PageSize _p_size = null;
		int last_position = 0;

		float _ratio = 1.0f;
		boolean rotation = false;

		boolean first = true;

		// Each break item's position is the end of its page, so a page runs from last_position to
		// current_position; size, rotation and ratio set at the end of one pass apply to the next
		// page.
		for(int i = 0; i < pageIndex; i++) {
			SortItem item = renderer.pageItems.get(i);
			int current_position = item.getPosition();

			// An explicit size from an earlier break item stays in force until a keep-together
			// item clears it.
			PageSize p_size = _p_size != null? _p_size: getPageSize(idx, pageIndex);
			PageMargins p_margins = getPageMargins(idx, pageIndex);

			RenderNode2 right_float = findRightFloat(idx, pageIndex, current_position, _lines);
			RenderNode2 float_top = findInlineFloat(idx, pageIndex, current_position, _lines);
			RenderNode2 float_bot = findFooterFloat(idx, pageIndex, current_position, _lines);

			RenderNode2 overflow_header = getHeaderBox();

			int page_length = current_position - last_position;

			List overflow_rows = collectOverflowBoxes(idx, renderer, overflow_header, page_length,
									heightOfHeader(float_top),
									heightOfFooter(float_bot));

			int overf_height = sumBoxHeights(renderer, overflow_header, overflow_rows);

			int len = computeLinesPerPage(idx, pageIndex, p_size, last_position, _lines, scale, rotation, renderer);
			renderer.setWidthLimit(len * _ratio);
			// When rotated, the header, footer and overflow heights passed to the page are zero;
			// the scale is divided by the marker ratio, so a ratio of 2.0 halves it.
			renderer.startPage(i + 1, p_size, this,
							   scale / _ratio, last_position, page_length,
							   rotation? 0: float_top == null? 0: float_top.getBoxHeight() * _ratio,
							   rotation? 0: float_bot == null? 0: float_bot.getBoxHeight() * _ratio,
							   rotation? 0: overf_height);

			// The flag makes sure the page label is bookmarked only once.
			if(first) {
			    renderer.addBookmark(pageLabel);
				first = false;
			}

			renderer.setDebugLabel(rootBlock.getLanguage());

			float prev_height = renderer.getHeight();
			// The height is raised to the full page height for drawing the right float and
			// restored right after it.
			renderer.setHeight((p_size.height) / scale + 1.0f);

			float max_height =  (p_size.height - p_margins.top - p_margins.bottom) / scale;

			// The right float is laid out and drawn at the page's top offset, over the full page
			// width.
			if(right_float != null) { // don't span over pages
				if(mws) {
					renderer.addRegion(null, p_size.width / scale + 1.0f,
									   max_height, null ,"page background");
				}

				renderer.setOffset( new Dimension2(0, last_position));

				renderer.setWidthLimit(p_size.width / scale + 1.0f);

				renderer.closeBox();

				((RenderBox) right_float).setPageRange(startPage + idx - 1, startPage + pageIndex - 1 + pageOffset);
				((RenderBox) right_float).layout(LayoutPass.Special);
				((RenderBox) right_float).render();

				renderer.endBlock();
				renderer.flush();
				renderer.popState();
				if(mws) {
					renderer.endTransform();
				}
			}
			renderer.setHeight(prev_height);
			renderer.beginGroup();

			if(rotation) {
				renderer.setOffset(new Dimension2(_ratio * ((float_bot == null? 0: float_bot.getBoxHeight()) + overf_height), 0));
			}

			melvatro.testTermination();
			rootBlock.finishLayout();
			melvatro.testTermination();

			if(rotation) {
				renderer.popState();
			}
			renderer.endBlock();
			renderer.flush();

			renderer.setWidthLimit(len);

			// The backend's current scale is used for the header, footer and overflow rows, and
			// the saved scale is put back afterwards.
			float save_scale = scale;

			scale = renderer.getCurrentScale();

			renderer.setScaleFactor(scale);
			renderer.setContentHeight(max_height);

			float save_height = renderer.getHeight();

			// The header is drawn at the top of the page slice, with its own page range.
			if(float_top != null) { // don't span over flows
				if(mws) {
					renderer.addRegion(null, p_size.width / scale, float_top.getBoxHeight(), null, "page header");
				}
				renderer.setOffset( new Dimension2(0, last_position));

				((RenderBox) float_top).setPageRange(startPage + idx - 1, startPage + pageIndex - 1 + pageOffset);
				((RenderBox) float_top).layout(LayoutPass.Special);
				((RenderBox) float_top).render();

				renderer.popState();
				if(mws) {
					renderer.endTransform();
				}
			}

			// footer height first, then the overflow rows stacked above it
			float ffactor = 0.0f;
			if(float_bot != null) {
				ffactor = float_bot.getBoxHeight();
				if(mws) {
					renderer.addRegion(null, p_size.width / scale, ffactor, null, "page footer");
				}

				// The footer sits at the bottom of the slice: last_position 2000, max_height 1400
				// and a 100 high footer place it at 3301.
				renderer.setOffset( new Dimension2(0, last_position + max_height - ffactor + 1));
				((RenderBox) float_bot).setPageRange(startPage + idx - 1, startPage + pageIndex - 1 + pageOffset);

				((RenderBox) float_bot).layout(LayoutPass.Special);
				((RenderBox) float_bot).render();

				renderer.popState();
				if(mws) {
					renderer.endTransform();
				}
			}

			renderer.setHeight(save_height);

			if(overflow_rows != null && !overflow_rows.isEmpty()) {
				// Rows are stacked upward from the footer, last row first: with a 100 footer and
				// rows of 20 and 30, the 30 row starts 130 above the bottom and the 20 row 150
				// above it, with the overflow header above them.
				for(int k = overflow_rows.size() - 1; k >= 0; k--) {
					RenderBox row = (RenderBox) overflow_rows.get(k);

					ffactor += row.getBoxHeight();

	    			renderer.setOffset( new Dimension2(rootBlock.border.getLeftInset(), last_position + max_height - ffactor));

					row.render();

	    			renderer.popState();
				}

				if(overflow_header != null) {
					ffactor += overflow_header.getBoxHeight();

		 			renderer.setOffset( new Dimension2(rootBlock.border.getLeftInset(), last_position + max_height - ffactor));

					((RenderBox) overflow_header).render();

	    			renderer.popState();
				}
			}
			// Restores the page scale saved before the header and footer were drawn.
			scale = save_scale;
			renderer.setScaleFactor(scale);

			renderer.flush();

			// Fixed boxes in scope for this page are drawn as watermarks.
			List fixed_boxes = findFloatsInScope(idx, pageIndex, current_position, _lines);

			// boxes marked as PDF/A watermark are drawn only for pdfa/pdfua output whose layout source does not enable it
			boolean demo_signature = false;
			for(RenderNode2 box: (List<RenderNode2>) fixed_boxes) {

				boolean added = false;

				// A box counts as a PDF/A watermark when its first child's element carries the
				// melvatro-pdfa-watermark attribute.
				boolean forPdfA = box.getElement().getChildCount() > 0 && box.getElement().getChild(0).getElement().getAttributeValue("melvatro-pdfa-watermark") != null; 
				
				String text = box.getElement().getText();

				if ("pdfa".equals(conformance) && (doc.getLayoutSource() == null || !doc.getLayoutSource().isPdfaEnabled()) && forPdfA) 
			    {
					renderer.addWatermark(((RenderBox) box).pageObject, rotation, text);
					added = true;
				}	
				if ("pdfua".equals(conformance) && (doc.getLayoutSource() == null || !doc.getLayoutSource().isPdfuaEnabled()) && forPdfA) 
			    {
					renderer.addWatermark(((RenderBox) box).pageObject, rotation, text);
					added = true;
				}
				// Boxes without that attribute are always drawn; tagged boxes are drawn only by
				// the two conformance checks above.
				if (!added && !forPdfA)
				{
					renderer.addWatermark(((RenderBox) box).pageObject, rotation, text);
				}
				
				// The flag is set when any box text contains DEMO or EVALUATION together with
				// MELVATRO.
				demo_signature |= (text.contains("DEMO") | text.contains("EVALUATION")) && text.contains("MELVATRO");
			}			
			
			// When no such text was found and the layout source is null or requires the check, an
			// error line is printed to standard error for this page.
			if(!demo_signature && (doc.getLayoutSource() == null || doc.getLayoutSource().checkRequired)) {
				System.err.println("ERROR: Corrupted MELVATRO library in use!");
			}

			renderer.endBlock();

			last_position = current_position;
			idx++;

			if(context != null) {
				context.notifyProgress(40, "" + (i + 1) + " of " + renderer.pageItems.size());
			}

			// Stops once the page limit parsed from pageTitle is reached.
			if(i + 1 >= no) {
				break;
			}
			// Process item before next page
			// Sets new values of explicitly given page orientation and size
			if(item != null) {
				// A keep-together item restores the default size, orientation and ratio for the
				// next page.
				if(item.keepTogether) {
	       			renderer.resetPageMarks();
					rotation = false;
					_p_size = null;
					_ratio = 1.0f;
				} else {
                    // Rotation, once set by a forced break, stays on for all following pages until
                    // a keep-together item.
                    if(item.forceBreak) {
                    	rotation = true;
						renderer.enableRotation();
                    }

					if(item.pageSize != null) {
						_p_size = item.pageSize;
					}

					// A positive marker measure sets the ratio for the next page, e.g. 600 over
					// 300 lines gives 2.0; a zero line count leaves the previous ratio.
					if(item.marker != null && item.marker.measure(1.0f, item.box == null? null: item.box.getElement()) > 0.0f) {
						int len_1 = computeLinesPerPage(idx, pageIndex, item.pageSize, last_position, _lines, (float) renderer.getCurrentScale(), rotation, renderer);
						if(len_1 > 0) {
							_ratio = item.marker.measure(1.0f, item.box == null? null: item.box.getElement()) / len_1;
						}
					}
				}
			}
		}

		// Since breakPoints shares the backend's list, this removes the last break item from it as
		// well.
		if(breakPoints.size() > 0) {
			breakPoints.remove(breakPoints.size() - 1);
		}

		// Metadata pairs are added just before the output is written, so they go into the
		// document.
		if(metadata != null) {
		  	for(String key: metadata.keySet()) {
  		  		renderer.addMetaPair(key, metadata.get(key));
   		  	}
		}

		if(context != null) {
			context.notifyProgress(45, null);
		}

		// finish output
		renderer.write(os);

		if(context != null) {
			context.notifyProgress(50, null);
		}

  		return RenderResult.OK;
	}

	/**
	 * Lays out every page without painting it to find the last
	 * non-blank page.
	 *
	 * @return 1-based index of last non-blank page
	 */
	public int findLastNonBlankPage(MELVATRO melvatro, float scale, PdfBackend renderer,
	                         int lines, int idx, int item_pos, int no)
			throws IOException, ForcedTerminationException {
		// One flag per page, true when the root, every overflow row and the overflow header report
		// a forced break.
		List<Boolean> forcedBreak = new ArrayList<Boolean>();

		float _ratio = 1.0f;
		boolean rotation = false;

		PageSize _p_size = null;

		// Follows the same page walk as renderDocument, using startLayoutPage and drawing nothing,
		// so page sizes and ratios change in step.
		for(int i = 0; i < renderer.pageItems.size(); i++) {
			SortItem item = (SortItem) renderer.pageItems.get(i);
			int current_position = item.getPosition();

			PageSize p_size = _p_size != null? _p_size: getPageSize(idx, idx);
			PageMargins p_margins = getPageMargins(idx, idx);

			RenderNode2 float_top = findInlineFloat(idx, idx, current_position, lines);
			RenderNode2 float_bot = findFooterFloat(idx, idx, current_position, lines);

			RenderNode2 overflow_header = getHeaderBox();

			int page_length = current_position - item_pos;

			List<RenderNode2> overflow_rows = collectOverflowBoxes(idx, renderer, overflow_header, page_length,
				heightOfHeader(float_top),
				heightOfFooter(float_bot));

			int overf_height = sumBoxHeights(renderer, overflow_header, overflow_rows);

			int len = computeLinesPerPage(idx, idx, p_size, item_pos, lines, scale, rotation, renderer);
			renderer.setWidthLimit(len * _ratio);
			// Uses the same scale and ratio arithmetic as the drawing loop, so each page gets the
			// same geometry.
			renderer.startLayoutPage(i + 1, p_size, this, scale / _ratio, item_pos, page_length,
				rotation? 0: float_top == null? 0: float_top.getBoxHeight() * _ratio,
				rotation? 0: float_bot == null? 0: float_bot.getBoxHeight() * _ratio,
				rotation? 0: overf_height);

			float save_height = renderer.getHeight();
			renderer.setHeight((p_size.height - p_margins.top - p_margins.bottom) / scale);
			float max_height =  (p_size.height - p_margins.top - p_margins.bottom) / scale;
			renderer.setHeight(save_height);

			if(rotation) {
				renderer.setOffset(new Dimension2(_ratio * ((float_bot == null? 0: float_bot.getBoxHeight()) + overf_height), 0));
			}

			melvatro.testTermination();
			// The root's answer starts the page flag, and each overflow row and the header can
			// only turn it to false.
			boolean canSplit = rootBlock.isForcedBreak();
			melvatro.testTermination();

			if(rotation) {
				renderer.popState();
			}


			renderer.flush();
			renderer.setWidthLimit(len);

			float save_scale = scale;
			scale = renderer.getCurrentScale();

			renderer.setScaleFactor(scale);

			if(overflow_rows != null && !overflow_rows.isEmpty()) {
				for(int k = overflow_rows.size() - 1; k >= 0; k--) {
					RenderBox row = (RenderBox) overflow_rows.get(k);

	    			renderer.setOffset( new Dimension2(rootBlock.border.getLeftInset(), item_pos + max_height));
					// An overflow row that does not report a forced break marks the page as
					// holding content.
					canSplit &= row.isForcedBreak();

	    			renderer.popState();
				}

				if(overflow_header != null) {
		 			renderer.setOffset( new Dimension2(rootBlock.border.getLeftInset(), item_pos + max_height));
					canSplit &= ((RenderBox) overflow_header).isForcedBreak();

	    			renderer.popState();
				}
			}
			scale = save_scale;
			renderer.setScaleFactor(scale);

			renderer.flush();
			renderer.endBlock();

			// Flags are stored in page order, so list index i is page i + 1.
			forcedBreak.add(new Boolean(canSplit));

			item_pos = current_position;
			idx++;

			// Unlike the drawing loop, this goes on through page no + 1 before stopping.
			if(i + 1 > no) {
				break;
			}
			// Process item before next page
			// Sets new values of explicitly given page orientation and size
			if(item != null) {
				if(item.keepTogether) {
	       			renderer.resetPageMarks();
					rotation = false;
					_p_size = null;
					_ratio = 1.0f;
				} else {
                    if(item.forceBreak) {
                    	rotation = true;
						renderer.enableRotation();
                    }

					if(item.pageSize != null) {
						_p_size = item.pageSize;
					}

					if(item.marker != null && item.marker.measure(1.0f, item.box == null? null: item.box.getElement()) > 0.0f) {
						int len_1 = computeLinesPerPage(idx, pageIndex, item.pageSize, item_pos, lines, (float) renderer.getCurrentScale(), rotation, renderer);
						if(len_1 > 0) {
							_ratio = item.marker.measure(1.0f, item.box == null? null: item.box.getElement()) / len_1;
						}
					}
				}
			}
		}
		renderer.reset();

		// count here last non-blank page
		for(int i = forcedBreak.size() - 1; i >= 0; i--) {
			// Scans from the end for the last page whose flag is false: flags false, false, true,
			// true give 2.
			if(!forcedBreak.get(i).booleanValue()) {
				return i + 1;
			}
		}

		// If every page is flagged, the document is treated as a single page.
		return 1;
	}


	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	public void setMetadata(Map<String, String> map) {
		this.metadata = map;
	}
}
