/*
 * Lays out one flex row of boxes and text fragments. addChild and layoutChild measure each
 * incoming item, place it at the running offset and shrink the leftover space, or hand it back
 * unplaced when it does not fit and wrapping is on. arrangeChildren runs once per row. It calls
 * resolveFlexSizes to set grown or shrunk sizes and the row height, bottom-aligns stretched items,
 * then reorders pinned, right-to-left and reversed items and spreads the leftover space by the
 * justification mode. finishLayout then records anchors and ids and finishes each child on the
 * page context. Throughout, the fields children, availableHeight2, computedWidth, maxLineHeight
 * and maxWidth2 carry the state between these steps.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.css.DisplayType;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.StyleUtil.AlignItems;
import com.melvatro.html.doc.StyleUtil.ContentPosition;
import com.melvatro.html.doc.StyleUtil.FlexDirection;
import com.melvatro.html.doc.StyleUtil.FlexWrap;
import com.melvatro.html.doc.StyleUtil.SizeMode;
import com.melvatro.html.doc.render.to.PageRenderContext;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lays out the items of a single flex row.
 */
public class FlexRowBox extends RowBox2 {


  public FlexRowBox(BlockBox owner, BoxMetrics metrics, boolean rtl, int ems) {
    super(owner, metrics, rtl, ems);
  }

  @Override
  public void arrangeChildren(RenderNode parent) {
    // Only the first call does any work, because closed is set before any early return; later
    // calls leave offsets and order untouched.
    if (closed) {
      return;
    }
    closed = true;
    if (children != null && children.size() != 0) {
      // A lone empty-tag container is removed and the row gets a zero Y offset, so nothing is laid
      // out for it.
      if (children.size() == 1 && children.get(0) instanceof BoxContainer && ((BlockBox)children.get(0)).getElement().getTagType() == HtmlTagType.EMPTY_TAG) {
        children.remove(0);
        setOffsetY(0);
        return;
      }
      // A lone text box needs no flex sizing: it takes the parent element's offset, or else its
      // wrapped line height, and only in that second case is it marked wrapped.
      if (children.size() == 1 && children.get(0) instanceof TextBox2) {
        if (parent != null && parent.getElement() != null) {
          // take the offset from the parent's element
          setOffsetY(((int)parent.getElement().getOffset()));
        } else {
          setOffsetY(((TextBox2)children.get(0)).getWrappedLineHeight());
          ((TextBox2)children.get(0)).setWrapped();
        }
      } else {

        // resolveFlexSizes sets the sizes, offsets, maxLineHeight and availableHeight2 that every
        // later step reads; an IOException is only printed, and arrangement goes on with whatever
        // state was already set.
        try {
          resolveFlexSizes();
        } catch (IOException e) {
          e.printStackTrace();
        }

        AlignItems align = getParent().getStyle().getAlignItems();
        // With stretch or normal alignment every in-flow block is bottom-aligned to the tallest
        // item height found while sizing.
        if (align == AlignItems.ItemPositionStretch || align == AlignItems.ItemPositionNormal) {
          int rowheight = maxLineHeight;
          for (RenderItem kid : children) {
            if (kid instanceof BlockBox && !(kid instanceof AbsoluteBox2)) {
              ((BlockBox)kid).setOffsetYFromBottom(rowheight);
            }
          }
        }

        boolean simpleLayout = getParent().getElement().getDocument().isSimpleLayout();
        FlexDirection flexDirection = getParent().getStyle().getFlexDirection();
        ContentPosition xoffsetPosition = getParent().getStyle().getContentPosition();

        // With simple layout this whole block is skipped, so such rows always go through the
        // reordering and justification below.
        if (!simpleLayout) {
          if (children != null && children.size() > 0 && getParent().getElement().getDocument().isRightToLeft()) {
            // move the first child to the end and re-offset all children
            RenderItem first = children.get(0);
            // Only an inline or text first item is moved. Offsets are then reassigned cumulatively
            // from zero, e.g. items A (30) and B (50) become B at 0 and A at 50.
            if (first instanceof InlineBox || first instanceof TextBox2) {
              children.remove(0);
              children.add(first);
              float offset = 0;
              for (RenderItem kid : children) {
                kid.setMainOffset(offset);
                offset += kid.getMainSize();
              }
            }
          }
          // a row in normal order and position keeps its offsets
          if (flexDirection != FlexDirection.FlowRowReverse && xoffsetPosition == ContentPosition.ContentPositionNormal) {
            return;
          }
        }

        // freeSpacesCount counts in-flow items and gives the number of gaps used by space-around
        // and space-between.
        int freeSpacesCount = 0;
        ArrayList<RenderItem> l = new ArrayList<RenderItem>(children.size());
        for (RenderItem i: children) {
          if (!(i instanceof AbsoluteBox2)) freeSpacesCount++;
          // Pinned items are inserted at the head of l, and each other item just before the first
          // pinned item in l, or at the end if there is none. For example, children N1, P1, N2
          // build [N1], then [P1, N1], then [N2, P1, N1].
          if (i.isPinned()) {
            l.add(0, i);
          } else {
            int offset = 0;
            while (offset < l.size()) {
              if (l.get(offset).isPinned()) break;
              offset++;
            }
            l.add(offset, i);
          }
        }

        // This rotation acts on l in both layouts, so in non-simple layout it follows the rotation
        // already applied to children above.
        if (getParent().getElement().getDocument().isRightToLeft()) {
          // change the order of children
          RenderItem first = l.get(0);
          if (first instanceof InlineBox || first instanceof TextBox2) {
            l.remove(0);
            l.add(first);
          }
        }

        // Head insertion reverses l. Normal, left and flex-start justification turn into right, so
        // the reversed items pack against the end of the row.
        if (flexDirection == FlexDirection.FlowRowReverse) {
          ArrayList<RenderItem> r = new ArrayList<RenderItem>(children.size());
          for (RenderItem i: l) {
            r.add(0, i);
          }
          l = r;
          // modify the justification
          if (xoffsetPosition == ContentPosition.ContentPositionNormal || xoffsetPosition == ContentPosition.ContentPositionLeft || xoffsetPosition == ContentPosition.ContentPositionFlexStart) {
            xoffsetPosition = ContentPosition.ContentPositionRight;
          }
        }
        float xOffset = 0;
        float xincrease = 0;
        // The start offset and the per-gap increase come from the leftover space in
        // availableHeight2. For leftover 90 and three in-flow items, space-around gives a gap of
        // 30 starting at 15, and space-between gives a gap of 45 starting at 0. Modes not listed
        // keep both values at 0.
        switch (xoffsetPosition) {
          case ContentPositionCenter: {
            xOffset = availableHeight2 / 2;
          }
          break;
          case ContentDistributionSpaceAround: {
            if (freeSpacesCount > 0) {
              xincrease = availableHeight2 / freeSpacesCount;
              xOffset = xincrease / 2f;
            }
          }
          break;
          case  ContentDistributionSpaceBetween: {
            if (freeSpacesCount > 1) {
              xincrease = availableHeight2 / (freeSpacesCount - 1);
            }
          }
          break;

          case ContentPositionRight:
          case ContentPositionFlexEnd:
            xOffset = availableHeight2;
            break;
        }

        for (RenderItem i: l) {
          // Absolute boxes keep their own offset and take up no room in the row.
          if (i instanceof AbsoluteBox2) continue;
          i.setMainOffset(xOffset);
          xOffset += i.getMainSize() + xincrease;
        }
        // The reordered list, absolute boxes included, replaces children, so later passes see the
        // new order.
        children = l;
      }
    }

  }

  @Override
  public RenderResult addChild(RenderNode child, RenderContext context) {
    FlexDirection flexDirection = getParent().getStyle().getFlexDirection();
    // In column directions a row holds at most one item; any further child is refused with
    // RenderResult(0, true).
    if (!children.isEmpty() && (flexDirection == FlexDirection.FlowColumn || flexDirection == FlexDirection.FlowColumnReverse)) {
      return new RenderResult(0, true);
    }

    if (child instanceof RenderItem) {
      RenderItem item = (RenderItem) child;
      BlockBox childBlock = (BlockBox) item;

      // pheight is the child's horizontal space, added on top of the measured content size.
      float pheight = childBlock.getHorizontalSpace(availableWidth);
      float preferredSize;
      try {
        // Rendered blocks use computeMeasure raised to their min or set width and capped by max
        // width; other blocks use their min-content size. If anything throws, the item's current
        // main size is used instead.
        if (childBlock.isRenderedBlock()) {
          // measure
          float preferred = childBlock.isRenderedBlock() ? childBlock.getMainSize() - pheight : childBlock.getMinContentSize(availableWidth);
          preferredSize = applyMinMaxWidth(childBlock, childBlock.computeMeasure(availableWidth), preferred, availableWidth) + pheight;
        } else {
          preferredSize = childBlock.getMinContentSize(availableWidth) + pheight;
        }
      } catch (Exception e) {
        preferredSize = item.getMainSize();
      }

      // An item wider than the whole row is refused at once unless noWrap is set.
      if (preferredSize > availableWidth && !noWrap) {  // the whole size reached page width
        return new RenderResult(preferredSize);
      }
      // With wrapping on, an item is refused if it fits the row but is more than 2 over the
      // leftover space, or if it is oversized and the row already holds content. For example, with
      // width 500 and leftover 100, an item of 103 is refused and one of 101 is placed.
      if (((preferredSize <= availableWidth && preferredSize > availableHeight2 + 2) || (preferredSize >= availableWidth && computedWidth > 0)) && getParent().getStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
        // can print it now on a new line
        return new RenderResult(preferredSize);
      }

      // Tables and list markers keep this row as owner; a list marker also registers the row as a
      // float in the context.
      if (item instanceof TableBox) {
        ((TableBox) item).owner = this;
      }
      if (item instanceof ListMarkerBox) {
        ((ListMarkerBox) item).owner = this;
        context.addFloat(this);
        if (((ListMarkerBox) item).getMarkerImage() != null) {
          // fake - let the box to exist
          context.setVisible(true);
        }
      }
      // The item goes at the running computedWidth. The leftover drops by the truncated size and
      // computedWidth grows by the full value, e.g. 50.7 takes 50 from the leftover and adds 50.7.
      item.setMainOffset(computedWidth);
      availableHeight2 -= (int) preferredSize;
      computedWidth += preferredSize;
      item.attachTo(this);
      children.add(item);
      return RenderResult.OK;
    } else if (child instanceof TextRenderer) {
      return layoutChild(child, 0, context);
    }
    return RenderResult.OK;
  }

  @Override
  public RenderResult layoutChild(RenderNode parent, int heightLeft, RenderContext context) {
    if (parent instanceof RenderItem) {
      // it's another box, measure it and redirect to addChild
      return addChild(parent, context);
    } else if (parent instanceof TextRenderer) {
      TextRenderer tr = (TextRenderer) parent;
      // Whitespace-only text adds nothing and reports success.
      if(tr.getElement().getText().trim().length() == 0 ){
        return RenderResult.OK;
      }

      // The break uses the leftover space as its width limit and tells breakLine whether the row
      // is still empty.
      TextFragment result = tr.breakLine(this, heightLeft, availableHeight2, children.isEmpty(), context);
      // The fragment is placed through addChild like any other child; a refusal is passed on
      // unchanged.
      RenderResult applied = addChild((RenderNode)result, context);
      if (applied != RenderResult.OK) {
        return (applied);
      }
      if (result.complete) {
        return RenderResult.OK;
      } else {
        // An incomplete fragment reports the width it consumed with the true flag, so the caller
        // can lay out the rest.
        return new RenderResult(result.consumedWidth, true);
      }
    } else {
      return RenderResult.OK;
    }
  }

  @Override
  public RenderResult finishLayout() throws IOException {
    RenderResult result = RenderResult.OK;
    // Every return below pops the context position exactly once, so the caller must have pushed
    // one first.
    PageRenderContext context = (PageRenderContext) getContext();
    context.setCursorTop(position.getTop());
    Dimension2 cursor = context.getCursor();

    // no more space left on the page
    if (!context.isFinished() && cursor.getY() >= context.getHeight()) {
      // The page is full: the cut result is built from the context before the position is popped.
      RenderResult cut = new RenderResult(context);
      context.popPosition();
      return cut;

    } else if (cursor.getY() + getParent().maxLineHeight < 0) { // negative space given before beginning of page
      context.popPosition();
      return RenderResult.OK;
    }

    if (children != null) {
      for (RenderItem i: children) {
        // Absolute boxes and children without an element are not finished here.
        if (i instanceof AbsoluteBox2 || ((RenderNode) i).element == null) continue;
        // handle named destinations
        CssPropertyValue anchor = ((RenderNode) i).element.getAttributes().getAttribute("melvatro-anchor-name");
        if (anchor!= null) {
          // Named destinations sit at the cursor Y less this row's top spacing. With an alt page,
          // a link is also opened whose title is the element text, or the anchor name when that
          // text is blank.
          context.addNamedDest(cursor.getY() - getTopSpacing(availableWidth), anchor.toString());
          if (context.hasAltPage()) {
            String title = ((RenderNode) i).element.getText();
            if (title.trim().length() == 0) title = anchor.toString();
            context.beginLink(1, title, "#"+anchor.toString(), this);
          }
        }
        CssPropertyValue id = ((RenderNode) i).element.getAttributes().getAttribute("id");
        if (id != null) {
          context.addNamedDest(cursor.getY() - getTopSpacing(availableWidth), id.toString());
        }
        // Children finish in row order, and the first non-OK result stops the loop and is
        // returned.
        result = ((RenderNode) i).finishLayout();
        if (result != RenderResult.OK) {
          break;
        }
      }
    }
    context.popPosition();
    return (result);
  }

  @Override
  protected int measureChildEnd(RenderItem child, RenderContext cxt) {
    return child.getOuterHeight();
  }

  // clamps the width of a box container or input between its min (or set) width and its max width
  public float applyMinMaxWidth(BlockBox child, float width, float maxSize, float availableContentWidth) throws ForcedTerminationException {
    if (child instanceof BoxContainer || child instanceof InputBox) {
      float result = 0;
      // In border-box mode the adjustment is taken off the resolved limit before it is compared
      // with width.
      int delta = child.isBorderBox() ? child.getBorderBoxAdjustment(availableContentWidth) : 0;

      Length min = child.getMinWidthValue();
      Length computedWidth = child.getStyle().getWidthValue();
      // A set width takes the place of min-width; a zero width is resolved as 0.001.
      if (!computedWidth.isAuto()) {
        if (computedWidth.isZero()) {
          computedWidth = Length.ofValue(0.001f);
        }
        min = computedWidth;
      }
      if (!min.isAuto()) {
        result = min.resolve(availableContentWidth, child.element);
      }

      Length max = child.getMaxWidthValue();
      if (!max.isAuto()) {
        result = (int) Math.min(result, max.resolve(availableContentWidth, child.element));
      }
      // The result never falls below width. Example: width 120, set width 200, max 150 and delta
      // 10 give min(200, 150) = 150, less 10 is 140, so 140 is returned.
      return Math.max(width, result - delta);
    }
    return width;
  }

  private void resolveFlexSizes() throws IOException{
    double sumFlexGrow = 0;
    double sumFlexShrink = 0;
    boolean columnMode = getParent().getStyle().getFlexDirection() == FlexDirection.FlowColumn;

    // fixedSize is true only for content positions outside this list; when true, a positive
    // leftover is not shared out among the items.
    boolean fixedSize = getParent().getStyle().getContentPosition() != ContentPosition.ContentPositionNormal
    && getParent().getStyle().getContentPosition() != ContentPosition.ContentDistributionStretch
    && getParent().getStyle().getContentPosition() != ContentPosition.ContentPositionCenter
    && getParent().getStyle().getContentPosition() != ContentPosition.ContentPositionFlexStart
    && getParent().getStyle().getContentPosition() != ContentPosition.ContentPositionFlexEnd
    && getParent().getStyle().getContentPosition() != ContentPosition.ContentDistributionSpaceBetween
    && getParent().getStyle().getContentPosition() != ContentPosition.ContentDistributionSpaceAround;

    // Entries are indexed like children; absolute boxes get null and are skipped by every later
    // loop.
    FlexItemMetrics[] flexMetrics = new FlexItemMetrics[children.size()];

    // step 1 - iterate over flex items to find base demands

    float preferredSize = 0;
    for (int ci = 0; ci < children.size() ; ci++) {
      RenderItem child = children.get(ci);
      BlockBox childBlock = (BlockBox) child;
      if (childBlock instanceof  AbsoluteBox2) {
        flexMetrics[ci] = null;
        continue;
      }
      flexMetrics[ci] = new FlexItemMetrics();

      // An item counts as fixed when its min width, size limit and width are all auto.
      flexMetrics[ci].fixedSize = childBlock.getMinWidthValue().isAuto() && childBlock.getSizeLimitValue().isAuto() && childBlock.getStyle().getWidthValue().isAuto();
      flexMetrics[ci].flexGrow = childBlock.getStyle().getFlexGrow().resolve(1f, element);
      flexMetrics[ci].flexShrink = childBlock.getStyle().getFlexShrink().resolve(1f, element);
      flexMetrics[ci].margin = childBlock.getHorizontalSpace(availableWidth);
      flexMetrics[ci].minSize = childBlock.getMinContentSize(availableWidth);
      // The target size starts from min-content size. Replaced elements start from their current
      // main size, and rendered blocks from the smaller of the two; margins are excluded at this
      // point.
      flexMetrics[ci].targetSize = flexMetrics[ci].minSize;

      // replaced elements and already rendered blocks start from their current size
      if (childBlock.getElement().getTagType() == HtmlTagType.REPLACED_TAG) {
        flexMetrics[ci].targetSize = childBlock.getMainSize() - flexMetrics[ci].margin;
      } else if (childBlock.isRenderedBlock()) {
        flexMetrics[ci].targetSize = Math.min(flexMetrics[ci].minSize, childBlock.getMainSize() - flexMetrics[ci].margin);
      }

      flexMetrics[ci].maxSize = childBlock.computeMeasure(availableWidth);

      // The hypothetical size is the measured size clamped by min and max widths, plus margin.
      // After the next two lines, target and max also include margin, while minSize does not.
      flexMetrics[ci].hypotheticalSize = applyMinMaxWidth(childBlock, flexMetrics[ci].maxSize, flexMetrics[ci].targetSize, availableWidth) + flexMetrics[ci].margin;

      flexMetrics[ci].targetSize += flexMetrics[ci].margin;
      flexMetrics[ci].maxSize += flexMetrics[ci].margin;

      // By operator precedence this reads as (below 16383 and rendered) or replaced.
      if (flexMetrics[ci].hypotheticalSize < 16383f && childBlock.isRenderedBlock() || childBlock.getElement().getTagType() == HtmlTagType.REPLACED_TAG) {
        flexMetrics[ci].targetSize = Math.max(flexMetrics[ci].targetSize, flexMetrics[ci].hypotheticalSize);
      }

      // A target of at least 1 keeps the later divisions by targetSize finite.
      flexMetrics[ci].targetSize = Math.max(1f, flexMetrics[ci].targetSize);

      // Grow weight counts only when the target exceeds the max size: it is grow factor times
      // target for growing items, and the plain target for fixed ones.
      if (flexMetrics[ci].targetSize > flexMetrics[ci].maxSize) {
        if (flexMetrics[ci].flexGrow > 0) {
          sumFlexGrow += childBlock.getStyle().getFlexGrow().resolve(1f, element) * flexMetrics[ci].targetSize;

        } else if (flexMetrics[ci].fixedSize) {
          sumFlexGrow += flexMetrics[ci].targetSize;
        }
      }

      if (flexMetrics[ci].flexShrink > 0) {
        sumFlexShrink += flexMetrics[ci].flexShrink;
      } else if (flexMetrics[ci].fixedSize) {
        if (flexMetrics[ci].hypotheticalSize > flexMetrics[ci].maxSize || columnMode) {
          sumFlexShrink += 1;
        }
      }

      preferredSize += flexMetrics[ci].targetSize;

    }

    // step 2 - if the items do not fit, recompute the sums treating every item as flexible

    boolean regridToMinimum = false;
    // Step 2 runs only when wrapping is allowed.
    if (preferredSize - sumFlexGrow > availableWidth && getParent().getStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
      regridToMinimum = true;
      // recompute the sums
      sumFlexGrow = 0;
      sumFlexShrink = 0;
      preferredSize = 0;

      for (int ci = 0; ci < children.size() ; ci++) {
        RenderItem child = children.get(ci);
        BlockBox childBlock = (BlockBox) child;
        if (flexMetrics[ci] == null) continue;
        if (flexMetrics[ci].flexGrow > 0) {
          sumFlexGrow += childBlock.getStyle().getFlexGrow().resolve(1f, element) * flexMetrics[ci].targetSize;

        } else if (flexMetrics[ci].fixedSize || regridToMinimum) {
          sumFlexGrow += flexMetrics[ci].targetSize;
        }

        if (flexMetrics[ci].flexShrink > 0) {
          sumFlexShrink += flexMetrics[ci].flexShrink;
        } else if (flexMetrics[ci].fixedSize || columnMode) {
          if (flexMetrics[ci].hypotheticalSize > flexMetrics[ci].maxSize) {
            sumFlexShrink += 1;
          }
        }
        preferredSize += flexMetrics[ci].targetSize;
      }
    }

    // The leftover is the width minus the summed targets; it is negative when the items overflow,
    // e.g. width 400 with targets 250 and 250 gives -100.
    availableHeight2 = (int) (availableWidth - preferredSize);
    float restSpace = availableHeight2;

    // step 3 - adjust sizes

    // normalizing factor for distributing the negative space
    float sumFactor = 0;
    for (int ci = 0; ci < children.size() ; ci++) {
      BlockBox childBlock = (BlockBox) children.get(ci);
      if (flexMetrics[ci] == null) continue;

      if (flexMetrics[ci].flexGrow > 0) {
        // Each growing item adds sumFlexGrow divided by its own weight, so the normalizing sum
        // favours small weights.
        sumFactor +=  (regridToMinimum || flexMetrics[ci].targetSize > flexMetrics[ci].maxSize ? sumFlexGrow / (childBlock.getStyle().getFlexGrow().resolve(1f, element) * flexMetrics[ci].targetSize) : 0);
      } else if (flexMetrics[ci].fixedSize || regridToMinimum) {
        sumFactor += sumFlexGrow / flexMetrics[ci].targetSize;
      }
    }

    for (int ci = 0; ci < children.size() ; ci++) {
      if (flexMetrics[ci] == null) continue;

      boolean ok = false;
      boolean canShrink = false;

      if (flexMetrics[ci].flexGrow > 0 || flexMetrics[ci].fixedSize || regridToMinimum) ok = true;
      if (flexMetrics[ci].flexShrink > 0) {
        canShrink = true;
      } else if (flexMetrics[ci].fixedSize) {
        if (flexMetrics[ci].hypotheticalSize > flexMetrics[ci].maxSize || columnMode) {
          // A fixed item with zero shrink becomes shrinkable with factor 1 when it overflows its
          // max size or the row is a column.
          flexMetrics[ci].flexShrink = 1f;
          canShrink = true;
        }
      }

      float size = flexMetrics[ci].targetSize;
      double adjust = 0;
      // A positive leftover is shared in proportion to flexShrink, e.g. 100 over factors 1 and 3
      // gives +25 and +75. A negative leftover is taken in inverse proportion to target, e.g. -60
      // over regridded targets 100 and 200 (sum 300, sumFactor 4.5) gives -40 and -20.
      if (restSpace > 0 && canShrink && sumFlexShrink > 0) {
        if (!fixedSize) {
          adjust = (restSpace * flexMetrics[ci].flexShrink / sumFlexShrink);
        }
      } else if (restSpace < 0 && ok && sumFlexGrow > 0) {
        if (flexMetrics[ci].flexGrow > 0) {
          adjust =   (regridToMinimum || flexMetrics[ci].targetSize > flexMetrics[ci].maxSize) ? restSpace * sumFlexGrow / (flexMetrics[ci].targetSize * flexMetrics[ci].flexGrow) / sumFactor : 0;
        } else if (flexMetrics[ci].fixedSize || regridToMinimum) {
          adjust = restSpace * sumFlexGrow / (flexMetrics[ci].targetSize) / sumFactor;
        }
      }

      flexMetrics[ci].finalSize = (float) (size + adjust);

    }


    float mainContentSize = 0;
    maxWidth2 = 0;

    AlignItems align = getParent().getStyle().getAlignItems();

    for (int ci = 0; ci < children.size() ; ci++) {
      RenderItem child = children.get(ci);
      BlockBox childBlock = (BlockBox) child;

      if (childBlock instanceof  AbsoluteBox2) {
        continue;
      }

      // flexMetrics[ci] is non-null here because absolute boxes were skipped just above.
      int finalSizeInt = (int) flexMetrics[ci].finalSize;

      // resize the box to its flexed size
      childBlock.applyWidth(finalSizeInt);

      // Fixed items are never set smaller than their size after applyWidth.
      if (flexMetrics[ci].fixedSize) {
        finalSizeInt = Math.max((int) childBlock.getMainSize(), finalSizeInt);
      }

      childBlock.setBoxHeight(finalSizeInt);

      // Offsets accumulate truncated sizes, so items are packed from zero with no gaps.
      child.setMainOffset(mainContentSize);
      mainContentSize += finalSizeInt;
      int h = child.getOuterHeight();
      // Baseline alignment keeps maxWidth2 as the largest baseline offset and grows maxLineHeight
      // to that plus the largest part below the baseline. Example: starting from 0, an item of
      // height 40 with baseline 30 gives 30 and 40; a later item of height 20 with baseline 10
      // changes nothing.
      if (align == AlignItems.ItemPositionBaseline) {
        int baselineOffset = child.getBaselineOffset(childBlock.getContext());
        float ta = maxLineHeight - maxWidth2;
        float b = h - baselineOffset;
        if (baselineOffset > maxWidth2 || h > maxLineHeight || b > ta) {
          maxWidth2 = Math.max(maxWidth2, baselineOffset);
          if (ta > b) {
            maxLineHeight = maxWidth2 + (int) ta;
          } else {
            maxLineHeight = maxWidth2 + (int) b;
          }
        }
      } else {
        // maxLineHeight is not reset in this method, so it can only grow from its earlier value.
        maxLineHeight = Math.max(maxLineHeight, h);
        maxWidth2 = maxLineHeight;
      }
    }

    computedWidth = mainContentSize;
    usedWidth = (int) mainContentSize;
    // The leftover is recomputed from the integer used width, and canBreakAt then stretches items
    // to the final row height.
    availableHeight2 = availableWidth - usedWidth;
    canBreakAt(maxLineHeight);

  }

  @Override
  public boolean canBreakAt(int position) {
    // Stretching applies only in BSTRETCH mode. The stretch flag needs both the parent's
    // align-self and align-items to be stretch or normal, but items whose display is not the
    // default are stretched either way.
    if (getParent().getStyle().getSizeMode() == SizeMode.BSTRETCH) {
      AlignItems alignSelf = getParent().getStyle().getAlignSelf();
      AlignItems alignItems = getParent().getStyle().getAlignItems();
      boolean stretch = alignSelf == AlignItems.ItemPositionStretch || alignSelf == AlignItems.ItemPositionNormal;
      if (alignItems != AlignItems.ItemPositionStretch && alignItems != AlignItems.ItemPositionNormal) {
        stretch = false;
      }
      boolean oneStretched = false;
      if (children != null) {
        for (RenderItem i : children) {
          if (i instanceof BlockBox && !(i instanceof AbsoluteBox2) && (stretch || ((BlockBox) i).getDisplay() != DisplayType.DISPLAY_DEFAULT)) {
            StyleUtil style = ((BlockBox) i).getStyle();
            // Only auto-height items are stretched, and only if their max height is auto or
            // resolves to at least the requested height.
            if (style.getHeightLength().isAuto() && (style.getMaxHeightLength().isAuto() || style.getMaxHeightLength().resolve(availableHeight, getParent().getElement()) >= position)) {
              ((BlockBox) i).setOffsetYFromBottom(position);
              oneStretched = true;
            }
          }
        }
        if (oneStretched) {
          // After any stretch, maxWidth2 becomes the largest baseline offset over all children and
          // the row height becomes position.
          maxWidth2 = 0;
          for (RenderItem i : children) {
            int b = i.getBaselineOffset(getParent().getContext());
            maxWidth2 = Math.max(maxWidth2, b);
          }
          maxLineHeight = position - 0;
        }
      }
      return oneStretched;
    } else {
      return false;
    }
  }

  @Override
  public StringBuilder dump(int options, int level) {
    StringBuilder prefix = indent(level);
    StringBuilder result = new StringBuilder(prefix);

    result.append("<flexrow> (").append((int) position.getX()).append(", ").append((int) position.getY()).append(")\n");

    if (children != null) {
      for (RenderItem i: children) {
        // Each child line shows its top margin as x and this row's height as h, followed by the
        // child's own dump one level deeper.
        result.append(prefix); result.append("  x:" + (int) i.getMarginTop() + " h:" + getHeight2() + "\n");
        result.append(i.dump(options, level+1));
      }
    }
    return result;
  }

  /**
   * Per-item sizing data for resolveFlexSizes; finalSize is the target plus its grow or shrink
   * adjustment.
   */
  public class FlexItemMetrics {
    public float minSize;
    public float targetSize;
    public float maxSize;
    public float hypotheticalSize;
    public boolean fixedSize;
    public float flexGrow;
    public float flexShrink;
    public int margin;
    public float finalSize;
  }

  public class FlexItemRef {
    public BlockBox box;
    public float offset;

    public FlexItemRef(BlockBox box, float offset) {
      this.box = box;
      this.offset = offset;
    }

  }

}
