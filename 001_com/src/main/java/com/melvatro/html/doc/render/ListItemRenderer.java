/*
 * Lays out one list-related HTML element by issuing a sequence of callbacks on the PageRenderer
 * returned by getContext(). layout() first opens a wrapper (a rect, a block box or a one-cell
 * table row), starts a list for OL and UL, and writes the item marker. It then lays out the child
 * render nodes in order and closes the wrapper in reverse order. baseOffset() supplies the
 * zero-based item number for ordered markers; it caches the number in itemIndex and recurses into
 * the previous LI sibling. getNextVisibleChild lets the child loop look past whitespace boxes.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssPropertyValue;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.Alignment.HorizontalAlign;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TextNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.Structure.StructTag;
import com.melvatro.html.parser.HtmlTagType;
import com.melvatro.html.parser.HtmlTags;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.util.Iterator;

public class ListItemRenderer extends BoxContainer{
	
	/**
	 * Cached zero-based item number; -1 means not yet computed, and once set it is returned
	 * unchanged by every later baseOffset() call.
	 */
	private int itemIndex = - 1;
	
	public ListItemRenderer(ElementNode element){
		super( element);
	}

	@Override
	protected int baseOffset(){
		if( itemIndex < 0 ){
			if( element.getTagType() == HtmlTags.LI ){
				// A "value" attribute of 0 or below, or a missing one (default -1), counts as
				// absent, so the number is derived from position instead.
				int ind = getAttributes().getIntAttribute("value", - 1 );
				if( ind <= 0 ){
					BlockBox first = null;
					BoxContainer prev = null;
					int childCount = parent.getChildCount2();
					// Scans the parent's children up to this one, noting the first LI child and
					// the last LI seen before this box.
					for( int i = 0; i < childCount; i++ ){
						// This check comes before the break, so when this box is the first LI,
						// first ends up equal to this.
						if( first == null 
							&& parent.getChild(i).getElement().getTagType() == HtmlTags.LI ){
							first = (BlockBox) parent.getChild( i);
						}
						// stop as soon as this child is reached
						if( parent.getChild( i) == this ){
							break;
						}
						if( parent.getChild(i).getElement().getTagType() == HtmlTags.LI  ){
							prev = ( BoxContainer) parent.getChild( i);
						}
					}
					if( first == this ){
						// The parent's "start" is honoured only for the first LI; for example,
						// start="3" gives itemIndex 2, and layout prints "3.".
						short start = (short) parent.getAttributes().getIntAttribute("start", - 1);
						if( start > 0 ){
							itemIndex = (short)( start - 1);
							return itemIndex;
						}
					}
					// With no earlier LI the item is number 0; otherwise it is the previous LI's
					// index plus one, which recursively resolves and caches each earlier item.
					if( prev == null ){
						itemIndex = 0; 
					} else {
						ind =  prev.baseOffset();
						ind++;
						itemIndex = (short)( ind);
					}
				} else {
					// An explicit value is one-based, so value="5" stores 4.
					ind --;
					itemIndex = (short) ( ind);
				}
			} else {
				// Non-LI boxes always report 0.
				itemIndex = 0;
			}
		}
		return itemIndex;
	}

	@Override
	public boolean isPinned() {
		// Pinned whenever the owning document is right-to-left, whatever this element's own
		// direction is.
		return element.getDocument().isRightToLeft();
	}


	@Override
	public RenderResult layout() throws IOException{
		PageRenderer context = (PageRenderer) getContext();
		
		// Emits any pending output before this element starts its own callbacks.
		context.flushPending();

		String vStlye = element
					.getStyle().getStringStyle( "visibility", "visible");
		// A hidden element returns without any callbacks, so none of its children are laid out
		// either.
		if( "hidden".equals( vStlye) ){
			return RenderResult.OK;
		}
		
		float availableWidth =  this.availableWidth;
		// dir is "rtl" for a right-to-left document or element, and null otherwise; it is passed
		// along with most callbacks below.
		String dir = isPinned() || element.isRtl() ? "rtl" : null;
		
		// An overflow-hidden box is emitted as a rect and skips the wrapper, marker closing and
		// page-break-after handling below.
		if( isOverflowHidden()) {
			context.setTextRendering( isPinned() || element.isRtl() , true);
			context.onRect( getResolvedMinWidth( availableWidth), 
					getMarginTop( availableWidth),
					getResolvedMaxWidth( availableWidth), 
					getMarginBottom( availableWidth));
		} else {
			CssPropertyValue v00 = element.getStyle().getStyleProperty("page-break-before"); 
			// page-break-before of always, left or right triggers onCollapseRows before the
			// element opens; page-break-after is handled the same way at the end.
			if( v00 == CssDefaults.ALWAYS || v00 == CssDefaults.LEFT || v00 == CssDefaults.RIGHT ){
				context.onCollapseRows();
			}
		}

		context.setElement( element.getBoxes() );
		
		boolean flag = false;
		boolean whiteSpace = false;
		boolean indent2 = false;
		
		// Wrapper selection: an inline block opens a TD list item; other non-list elements open a
		// block box or a bordered table cell; list containers (OL, UL, DL, DIR) only signal
		// whether they follow a list.
		if( element.getTagType() != HtmlTags.BR && ! isOverflowHidden() ){
			if( isInlineBlock() ){
				context.onListItem( StructTag.TD, false, element.getCssColor(), "", 0, 0, getLanguage(), dir );
				context.setElement( element.getBoxes() );
			} else {
				boolean cellOverflow = false;
				if( element.getTagType()  != HtmlTags.OL 
						&& element.getTagType()  != HtmlTags.UL
						&& element.getTagType()  != HtmlTags.DL
						&& element.getTagType()  != HtmlTags.DIR ){
					// This branch applies only to elements that are neither items nor direct
					// children of OL or UL.
					if( element.getTagType()  != HtmlTags.LI 
						&& element.getTagType()  != HtmlTags.DT
						&& element.getTagType()  != HtmlTags.DD
						&& getParent().element.getTagType()  != HtmlTags.OL
						&& getParent().element.getTagType()  != HtmlTags.UL
						&& ( ! getParent().isInlineBlock() 
							|| ! element.getPrevSibling().isLastInParent( element ) ) ){
						HorizontalAlign div = null;
						// The no-border path is taken when every checked side getter is zero or
						// less.
						if(	getBorderLeft ( availableWidth ) <= 0
							&& getBorderRight( availableWidth) <= 0
							&& getPaddingLeft( availableWidth) <= 0
							&& getPaddingRight( availableWidth) <= 0
							&& getPaddingTop( availableWidth) <= 0
							&& getBorderTop( availableWidth) <= 0
							&& getMarginLeft( availableWidth) <= 0
							&& getBorderBottom( availableWidth) <= 0
							) {
							// we have no borders
							int top = getMarginTop( availableWidth) / 2;
							int bottom = getMarginBottom( availableWidth) / 2;
							context.setAlign( div );
							context.onBlockBox( cellOverflow, 
									getResolvedMinWidth( availableWidth), top,
									getResolvedMaxWidth( availableWidth), bottom,
									element.getCssColor(),
									element.getStyle().getColorStyle("background-color", null),
									null, 0f, 0f, getLanguage(), dir );
							// indent2 makes the closing code finish this block with
							// onInlineBlockEnd or onPageFinish.
							indent2 = true;
						} else {
		
							// we have some border box
		
							int fullIndent = 0;
							
							// Inside an LI, the indent is accumulated over every BlockBox
							// ancestor; the loop also stops at a null parent, because instanceof
							// is false for null.
							if( getParent().getElement().getTagType() == HtmlTags.LI ){
								// sum up the indents of the enclosing boxes
								BlockBox parentBlock = getParent();
								
								boolean inverse = this.element.isRtl();
								while( parentBlock instanceof BlockBox ){
									if( inverse ) {
										fullIndent += parentBlock.getMarginLeft( availableWidth) 
												+ parentBlock.getResolvedMaxWidth( availableWidth);
									} else {
										fullIndent += parentBlock.getPaddingTop( availableWidth) 
											+ parentBlock.getResolvedMinWidth( availableWidth); 
									}
									parentBlock = parentBlock.getParent();
								}
							}

							// The indent summed above is added to the left inset passed to
							// onBorderBox.
							context.onBorderBox( element.getStyle().getColorStyle("background-color", null),
								true, 
								getRightEdge(),
								0, 
								getResolvedMinWidth( availableWidth) + fullIndent, getMarkerOffset(),
								getResolvedMaxWidth( availableWidth), 
								getMarginBottom( availableWidth), 
								null, getLanguage(), dir );
		
							// check for optional "height" property
							boolean specH = element.getStyle().getIntStyle("height", -1) > 0;
							RgbColor defaultBorderColor = new RgbColor( 15526360 );
							RgbColor borderColor = element.getStyle().getColorStyle("bordercolor", defaultBorderColor);
							RtfCell[] cells = new RtfCell[1];
							boolean avoidBreak = "avoid"
									.equalsIgnoreCase( element.getStyle().getStringStyle("page-break-inside", "auto"));
							// The cell width is the right edge minus both resolved widths; for
							// example, 500 - 20 - 30 gives 450.
							int cellWidth = (int) ( getRightEdge() - getResolvedMaxWidth( (float) this.availableWidth)
									- getResolvedMinWidth( this.availableWidth) );
							cells[0] = new RtfCell();
							cells[0].blockAlign = div;
							cells[0].width = cellWidth;
							// Both conditions test the same "height" style; when it is not
							// positive the height is left at 32767, otherwise getMinHeightValue()
							// is used.
							if( ! specH && element.getStyle().getIntStyle("height", -1) <= 0 ){
								// no height given: leave it open
								cells[0].height = 32767;
							} else {
								cells[0].height = getMinHeightValue();
							}
							// The cell's padding and border are filled from the box getters
							// exactly in the order written here.
							cells[0].padding.left = getPaddingTop( availableWidth);
							cells[0].padding.right = getMarginLeft( availableWidth);
							cells[0].padding.top = getBorderTop( availableWidth);
							cells[0].padding.bottom = getBorderBottom( availableWidth);
							cells[0].border.left = getBorderLeft( availableWidth);
							cells[0].border.right = getPaddingLeft( availableWidth);
							cells[0].border.top = getBorderRight( availableWidth);
							cells[0].border.bottom = getPaddingRight( availableWidth);
							cells[0].borderColors = new RtfCell.BorderColors();
							// Each side's colour falls back to bordercolor, or to the default
							// colour above; a null result leaves that side of BorderColors unset.
							RgbColor topColor = element.getStyle().getColorStyle("border-top-color", borderColor);
							if( topColor != null ){
								cells[0].borderColors.top = topColor;
							}
							RgbColor leftColor = element.getStyle().getColorStyle("border-left-color", borderColor);
							if( leftColor != null ){
								cells[0].borderColors.left = leftColor;
							}
							RgbColor bottomColor = element.getStyle().getColorStyle("border-bottom-color", borderColor);
							if( bottomColor != null ){
								cells[0].borderColors.bottom = bottomColor;
							}
							RgbColor rightColor = element.getStyle().getColorStyle("border-right-color", borderColor);
							if( rightColor != null ){
								cells[0].borderColors.right = rightColor;
							}
							cells[0].align = element.isRtl() ? HorizontalAlign.Right
									: element.getAlign( null );
							cells[0].verticalAlign = element.getStyle().getStringStyle("vertical-align", "top");
							cells[0].background = element.getStyle().getColorStyle("background-color", null);
							context.setBackground( cells[0].background );
							// avoidBreak, from page-break-inside: avoid, is passed for both break
							// flags of the row.
							context.onTableRow( cells, element.getStyle().getColorStyle("background-color", null), avoidBreak,
									avoidBreak, false, null, 0, 0, getLanguage(), dir );
							context.onListItem( StructTag.TD, false, element.getCssColor(), null, 0, 0,
									getLanguage(), dir );
							context.setElement( element.getBoxes() );
							// whiteSpace makes the closing code emit onWhitespace, onFlushRows and
							// onBlockStart after the children.
							whiteSpace = true;
						}
					}
				} else {
					// For list containers: when the node returned by getPrevSibling() is an item
					// or list, its last non-text child before this element decides the flag; a
					// nested list there sets unSafeDIV.
					boolean unSafeDIV = false; 
					if( element.getPrevSibling().getTagType() == HtmlTags.LI
						|| element.getPrevSibling().getTagType() == HtmlTags.UL
						|| element.getPrevSibling().getTagType() == HtmlTags.OL
						|| element.getPrevSibling().getTagType() == HtmlTags.DT
						|| element.getPrevSibling().getTagType() == HtmlTags.DD ){
						for( int i = element.getPrevSibling().indexOf( element ) - 1;  i >= 0; i -- ){
							ElementNode ch = element.getPrevSibling().getChild( i );
							if( ch instanceof TextNode ){
								continue;
							}
							if( ch.getTagType()  == HtmlTags.OL 
								|| ch.getTagType() == HtmlTags.UL 
								|| ch.getTagType()  == HtmlTags.DL 
								|| ch.getTagType()  == HtmlTags.DIR ){
								unSafeDIV = true;
							}
							break;
						}
					}
					// onFlagSet(afterList) is sent only when unSafeDIV is false and the node is
					// not OL or UL; afterList is true when that node is LI, DL or DIR.
					if( ! unSafeDIV 
						&& element.getPrevSibling().getTagType() != HtmlTags.OL
						&& element.getPrevSibling().getTagType() != HtmlTags.UL ){
						boolean afterList = false;
						if( element.getPrevSibling().getTagType() == HtmlTags.LI
							|| element.getPrevSibling().getTagType() == HtmlTags.OL
							|| element.getPrevSibling().getTagType() == HtmlTags.UL
							|| element.getPrevSibling().getTagType() == HtmlTags.DL
							|| element.getPrevSibling().getTagType() == HtmlTags.DIR ){
							afterList = true;
						}
						if( ! unSafeDIV ){
							context.onFlagSet( afterList );
						}
				   }
					
					int level = 1;
				}
			}
		}

		// The default alignment is Right for right-to-left content and Left otherwise;
		// element.getAlign may override it.
		HorizontalAlign content = element.getAlign(
				isPinned() 
				|| element.isRtl() ? HorizontalAlign.Right : HorizontalAlign.Left );
		context.setAlign( content );

		context.setVerticalAlign( element.getStyle().getStringStyle( 
			"vertical-align", null ) );

		if (this.element.getTagType() == HtmlTags.OL ) {
			String str0 = element.getStyle(). 
					getStringStyle("list-style-type", null);
			if (str0 == null) {
				str0 = "default";
			}
			int j = -1;
			// Style codes passed to onListStart: alpha 1/2, roman 3/4, none 0, and -1 for anything
			// else, including "default". These tests are case-sensitive, so "a" and "A" stay
			// distinct.
			if (str0.equals("a") || str0.equals("lower-alpha")) {
				j = 1;
			} else if (str0.equals("A") || str0.equals("upper-alpha")) {
				j = 2;
			} else if (str0.equals("i") || str0.equals("lower-roman")) {
				j = 3;
			} else if (str0.equals("I") || str0.equals("upper-roman")) {
				j = 4;
			} else if (str0.equalsIgnoreCase("none")) {
				j = 0;
			}
			context.onListStart( true, j, hashCode(), null, 0, 0, getLanguage(), dir );
		} else if( element.getTagType()  == HtmlTags.UL ){
			String str0 = element.getStyle().
					getStringStyle("list-style-type", null);
			// For UL the tests ignore case: disc 5, circle 6, square 7, dash 8, none 0, otherwise
			// -1. A null style with no parent stays null, which also gives -1.
			if( str0 == null 
				&& getParent() != null ){
				str0 = "default";
			}
			int j = -1;
			if( str0 != null ) {
				if (str0.equalsIgnoreCase("disc")) {
					j = 5;
				} else if (str0.equalsIgnoreCase("circle")) {
					j = 6;
				} else if (str0.equalsIgnoreCase("square")) {
					j = 7;
				} else if (str0.equalsIgnoreCase("dash")) {
					j = 8;
				} else if (str0.equalsIgnoreCase("none")) {
					j = 0;
				}
			}
			context.onListStart( false, j, hashCode(), null, 0, 0, getLanguage(), dir );
		}
	
		// write the list marker
		int counter = 0;
		// counter starts at 0, so the "counter ++ == 0" tests are true on this first pass.
		if( getParent() 
				 != null 
			 && getParent().element.getTagType() 
			 == HtmlTags.OL ){
			
			if( element.getTagType()  == HtmlTags.LI ){
				int ind0 = baseOffset();
				if( counter ++ == 0 ){
					// take a list-style-type value
					String tag = element.getStyle().
							getStringStyle("list-style-type", null);
					// The element's own list-style-type is used if present; otherwise the style of
					// the node from getPrevSibling() is used, defaulting to "1", which gives
					// decimal.
					if( tag == null ){
						tag = element.getPrevSibling().getStyle().
								getStringStyle("list-style-type", "1");
					}
					
					// countDIV counts the UL and OL nodes in the unbroken run of LI, OL and UL
					// siblings before this element, starting from -1. For example, preceding
					// siblings LI, OL, LI and then a P give 0.
					int countDIV = -1;
					// iterate preceding siblings
					for( ElementNode node = element.getPrevSibling();
							node != null;
							node = node.getPrevSibling() ){
						HtmlTagType type = node.getTagType();
						if( type != HtmlTags.LI
							&& type != HtmlTags.OL
							&& type != HtmlTags.UL ){
							break;
						}
						if( type  == HtmlTags.UL
							|| type  == HtmlTags.OL ) {
							countDIV ++;
						}
					}
					
					// Decimal is the default; for ind0 = 2 it gives "3.". The alpha branches add
					// ind0 to the letter, so 2 gives "c." or "C.".
					String	str0 = "" + (ind0 + 1) + ".";
		
					if( tag.equals("a") || tag.equals("lower-alpha")) {
						str0 = "" + (char)('a' + ind0) + ".";
					} else if (tag.equals("A") || tag.equals("upper-alpha")) {
						str0 = "" + (char)('A' + ind0) + ".";
					} else if (tag.equals("i") || tag.equals("lower-roman")) {
						// The roman numeral is built from ind0 + 1, and the lower-roman form is
						// lowercased, so ind0 = 3 gives "iv.".
						Numbering.RomanNumeral rm = new Numbering.RomanNumeral( ( ind0 + 1 ) );
						str0 = rm.toString().toLowerCase() + ".";
					} else if (tag.equals("I") || tag.equals("upper-roman")) {
						Numbering.RomanNumeral rm = new Numbering.RomanNumeral( ( ind0 + 1 ) );
						str0 = rm.toString() + ".";
					} else if (tag.equalsIgnoreCase("none")) {
						str0 = "";
					}
					
					// The marker is sent along with the parent's hashCode, which matches the id
					// the parent OL passed to onListStart.
					context.onText( countDIV, true, str0, getParent().hashCode(), null, 0, 0, getLanguage(), dir );
					flag = true;
				}
			}
		} else if( ( element.getTagType()  == HtmlTags.LI 
				|| element.getTagType()  == HtmlTags.DT
				|| element.getTagType()  == HtmlTags.DD 
			) && counter ++ == 0 ){

			// For unordered or definition items the run also continues through DL, DIR and DD, and
			// each of those counts as well.
			int countDIV = -1;
			// iterate preceding siblings
			for( ElementNode node = element.getPrevSibling();
					node != null;
					node = node.getPrevSibling() ){
				HtmlTagType type = node.getTagType();
				if( type != HtmlTags.LI
						&& type != HtmlTags.OL
						&& type != HtmlTags.UL
						&& type != HtmlTags.DL
						&& type != HtmlTags.DIR
						&& type != HtmlTags.DD ){
					break;
				}
				if( type  == HtmlTags.UL
					|| type  == HtmlTags.OL
					|| type  == HtmlTags.DL
					|| type  == HtmlTags.DIR
					|| type  == HtmlTags.DD) {
					countDIV ++;
				}
			}
			
			// No marker text is given here (false, null); flag = true asks the closing code to end
			// the marker block.
			context.onText( countDIV, false, null, getParent().hashCode(), null, 0, 0, getLanguage(), dir);
			flag = true;
		}
		
		if( children != null ){
			if( element.getTagType()  == HtmlTags.LI 
					|| element.getTagType()  == HtmlTags.DT
					|| element.getTagType()  == HtmlTags.DD ){
				// a boxed first child closes the marker block
				Iterator<RenderNode> it = children.iterator();
				// When the first child is a table or a box with positive border, padding or left
				// margin, the marker block is closed before it; flag is cleared so it is not
				// closed twice.
				if ( it.hasNext() ) {
					RenderNode node = it.next();
					if (
							node instanceof BlockBox) {
						BlockBox htm = ( BlockBox) node;
						if( node instanceof TableBox
							|| htm.getBorderLeft( availableWidth) > 0 
							|| htm.getBorderRight( availableWidth) > 0 
							|| htm.getPaddingLeft( availableWidth) > 0
							|| htm.getPaddingRight( availableWidth) > 0 
							|| htm.getPaddingTop( availableWidth) > 0
							|| htm.getBorderTop( availableWidth) > 0
							|| htm.getMarginLeft( availableWidth) > 0
							|| htm.getBorderBottom( availableWidth) > 0
						  ) {
							context.onBlockEnd( content, false );
							flag = false;
						}
					}
				}
			}
			
			boolean allTrimmed = true;
			
			// Children are laid out only if at least one of them has non-blank text; if all are
			// blank, nothing is emitted for them.
			Iterator<RenderNode> it = children.iterator();
			while( it.hasNext() ){
				context.flushPending();
				if( ( (RenderNode) it.next() ).element.getText().trim().length() != 0 ){
					allTrimmed = false;
					break;
				}
			}
			if( ! allTrimmed ){
				Iterator<RenderNode> it2 = children.iterator();
				RenderNode previ = null;
				for( int j = 0; j < children.size(); j ++ ){
					context.flushPending();
					RenderNode bc = children.get( j);
					// Whitespace boxes are never laid out; they are only remembered as previ for
					// the checks on the next child.
					if( bc instanceof RenderBox2 
							&& ( (RenderBox2) bc ).isWhiteSpace() ){
						previ = bc;
						continue;
					} else {
						RenderNode nextB  = getNextVisibleChild( j );
						// An InlineBox whose next non-whitespace sibling is a BoxContainer only
						// triggers onFlagSet(false) in this loop.
						if( bc instanceof InlineBox
							&& nextB instanceof BoxContainer ){
							context.onFlagSet( false );
						} else { 
							// After a floating box or a RenderBox2 that is not inline, a following
							// block (except HR) is preceded by onFlagSet(false).
							if( previ != null
								&& ( previ.isFloatingBox() || previ instanceof RenderBox2 )
								&& ! ( previ instanceof InlineBox )
								&& bc instanceof BlockBox
								&& bc.element.getTagType() != HtmlTags.HR ){
								context.onFlagSet( false );
							}
							// A blank non-LI container is laid out only when the remembered
							// previous child had text; previ is then cleared, so two blank
							// containers in a row after it do not both render.
							if( bc instanceof BoxContainer
								&& bc.element.getTagType() != HtmlTags.LI
								&& bc.element.getText().trim().length() == 0 ){
								if( previ != null 
									&& previ.element.getText().trim().length() > 0 ){
									previ = null;
									bc.layout();
								}
							} else {
								bc.layout(); 
								previ = bc;
							}
						}
					}
				}
			}
		}
			
		if( element.getTagType()  != HtmlTags.BR 
			&& ! isOverflowHidden()){
			if( flag ){
				// close the marker block; find out whether the last child is a list
				boolean next = false;
				// Scans back from the last child, skipping text nodes; if the last element child
				// is OL, UL, DL or DIR, next = true is passed to onBlockEnd.
				int last = element.getChildCount() - 1;
				while( last >= 0 ){
					context.flushPending();
					ElementNode e0 = element.getChild( last );
					if( e0 instanceof TextNode ){
						last --;
					} else {
						if( e0.getTagType()  == HtmlTags.OL 
							|| e0.getTagType()  == HtmlTags.UL 
							|| e0.getTagType()  == HtmlTags.DL 
							|| e0.getTagType()  == HtmlTags.DIR ){
							next = true;
						}
						break;
					}
				}
						
				context.onBlockEnd( content, next );
			} 
			// These calls close the table-row wrapper that the bordered path opened.
			if( whiteSpace ){
				context.onWhitespace( false );
				
				context.onFlushRows();
				
				context.onBlockStart();
			}

			// Closes the no-border block box: onInlineBlockEnd is used when the parent is an
			// InlineBlockBox and this is an inline block that isLastChild reports as last;
			// otherwise onPageFinish is used.
			if( indent2 ){
				if( getParent() instanceof InlineBlockBox 
						&& element.getPrevSibling().isLastChild( element ) 
						&&  isInlineBlock() ){
					context.onInlineBlockEnd();
				} else {
					context.onPageFinish();
				}
			}
			if( isInlineBlock() ){
				context.onWhitespace( false );
			}
		}
		if( ! isOverflowHidden()){
			CssPropertyValue v00 = element.getStyle().getStyleProperty("page-break-after"); 
			if( v00 == CssDefaults.ALWAYS || v00 == CssDefaults.LEFT || v00 == CssDefaults.RIGHT ){
				context.onCollapseRows();
			}
		}
		// Returns OK on every path, hidden elements included.
		return RenderResult.OK;
	}
	
	/**
	 * Returns the first child after index i that is not a whitespace RenderBox2, or null if there
	 * is none; for example, with children [inline, space, block] and i = 0 it returns the block.
	 */
	private RenderNode getNextVisibleChild(int i) {
		for( ++i; i < children.size(); i ++  ){
			RenderNode bc = children.get( i);
			if( ! ( bc instanceof RenderBox2 
					&& ( (RenderBox2) bc ).isWhiteSpace() ) ){
				return bc;
			}
		}
		return null;
	}
}
