/*
 * Holds the mutable layout state shared while boxes are rendered. A width stack gives the current
 * width, and a position stack keeps a running sum in currentPosition. A list of SortItems is kept
 * in ascending order of computed position, and names map to boxes whose places are turned into
 * 1-based item numbers against that list. Items enter through addItem or addBox, and each call
 * re-normalizes the list: cached positions are reset, the list is sorted, and empty or repeated
 * entries are dropped. clearState resets the per-pass stacks and flags between passes; resetAll
 * also zeroes the descent. A case-insensitive set of reserved words is loaded once per class.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.render.AbsoluteBox;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.BoxContainer;
import com.melvatro.html.doc.render.PageBreakRenderNode;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.render.RowBox2;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.PageSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class RenderContext {
   /**
    * The top entry is the current width; getWidth falls back to baseWidth only while the stack is
    * empty, e.g. after clearState.
    */
   public Stack<Float> widthStack = new Stack();
   /**
    * Pushed offsets whose sum is kept in currentPosition, starting from (0, -descent).
    */
   public Stack<Dimension2> positionStack = new Stack();
   protected Dimension2 currentPosition;
   public float currentOffset;
   public float descent;
   public float scale = 1.35F;
   public float minWidth;
   public boolean cannotStretch;
   public int lineCount;
   public boolean enabled;
   public SortItem pendingItem;
   public boolean keepOpen;
   public boolean dirty;
   public MELVATRO melvatro;
   public boolean skipEmpty;
   public HashMap<String, BoxContainer> namedPositions;
   /**
    * Kept sorted ascending by getPosition after each normalizeItems call, which getLastPosition
    * and fillNamedPositions rely on.
    */
   public ArrayList<SortItem> items;
   public ArrayList<RowBox2> floats;
   protected boolean ready;
   protected PageLayoutRenderer ownerRenderer;
   public PageSettings listener;
   public int mode;
   protected float baseWidth;
   protected float height;
   protected float offsetY;
   protected float ratio;
   protected float lineWidth;
   protected float lineGap;
   protected float indent;
   private int counter;
   protected float maxWidth;
   public HashMap<BlockBox, AbsoluteBox> boxStates;
   protected boolean flagged;
   private static Set<String> reservedWords = new HashSet<>();
   /**
    * Orders items ascending by position, the same rule as SortItem.compareTo.
    */
   public Comparator<SortItem> positionComparator = (o1, o2) ->
           o1.getPosition() - o2.getPosition();
   private boolean visible;
   protected boolean finished;
   protected float rawHeight;

   static {
      // The whole resource is read in 1024-byte chunks, decoded with the platform default charset,
      // split on newlines, and each line is stored trimmed and lowercased, which also strips a
      // trailing carriage return. On an IOException the trace is printed and the set keeps the
      // words read so far.
      try {
         InputStream e = RenderContext.class.getResourceAsStream("lang.txt");
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] bb = new byte[1024];

         int number;
         while((number = e.read(bb)) != -1) {
            bos.write(bb, 0, number);
         }

         e.close();
         String[] lines = (new String(bos.toByteArray())).split("\n");
         int lineCount = lines.length;

         for(int index = 0; index < lineCount; ++index) {
            String s = lines[index];
            reservedWords.add(s.trim().toLowerCase());
         }
      } catch (IOException ex) {
         ex.printStackTrace(System.err);
      }

   }

   /**
    * Null gives false; any other word is trimmed and lowercased like the stored entries, so "
    * Table " and "table" match alike.
    */
   public static boolean isReservedWord(String word) {
      return word == null?false:reservedWords.contains(word.trim().toLowerCase());
   }

   public void checkTermination() throws IOException {
      if(this.melvatro != null) {
         this.melvatro.testTermination();
      }

   }

   /**
    * The first call only creates the map and returns null; later calls return null for owners
    * never stored.
    */
   public AbsoluteBox getBoxState(BlockBox owner) {
      if(this.boxStates == null) {
         this.boxStates = new HashMap();
         return null;
      } else {
         return (AbsoluteBox)this.boxStates.get(owner);
      }
   }

   public void setBoxState(BlockBox owner, AbsoluteBox absoluteBox) {
      if(this.boxStates == null) {
         this.boxStates = new HashMap();
      }

      this.boxStates.put(owner, absoluteBox);
   }

   public void setHeight(float height) {
      this.height = height;
   }

   public void setOffsetY(float offsetY) {
      this.offsetY = offsetY;
   }

   public RenderContext(MELVATRO melvatro, PageLayoutRenderer ownerRenderer, float width, float height, boolean ready) {
      this(melvatro, ownerRenderer, width, height, 1);
      this.ready = ready;
   }

   public RenderContext(MELVATRO melvatro, PageLayoutRenderer ownerRenderer, float baseWidth, float height) {
      this(melvatro, ownerRenderer, baseWidth, height, 1);
      this.ready = true;
   }

   /**
    * The stack is empty at construction, so baseWidth is always recorded; it is also pushed so
    * getWidth reads it from the stack. The three- and five-argument forms pass mode 1.
    */
   public RenderContext(MELVATRO melvatro, PageLayoutRenderer ownerRenderer, float baseWidth, float height, int mode) {
      if(this.widthStack.size() == 0) {
         this.baseWidth = baseWidth;
      }

      this.ownerRenderer = ownerRenderer;
      this.cannotStretch = true;
      this.widthStack.push(Float.valueOf(baseWidth));
      this.height = height;
      this.mode = mode;
      this.ready = true;
      this.melvatro = melvatro;
   }

   public void adjustIndent(float indent) {
   }

   /**
    * Removes each item whose position is at or above from, through the iterator so the remaining
    * order is kept; a null list is left as is.
    */
   public void removeItemsFrom(int from) {
      if(this.items != null) {
         Iterator iter = this.items.iterator();

         while(iter.hasNext()) {
            SortItem item = (SortItem)iter.next();
            if(item.getPosition() >= from) {
               iter.remove();
            }
         }

      }
   }

   /**
    * Null items are ignored; normalizing with skipEmpty false keeps items at position 0.
    */
   public void addItem(SortItem item) {
      if(item != null) {
         if(this.items == null) {
            this.items = new ArrayList();
         }

         this.items.add(item);
         this.normalizeItems(false);
      }
   }

   /**
    * Matches by box identity and current position only, unlike equals, which also checks atStart
    * and offset; items must already exist.
    */
   public boolean containsItem(SortItem item) {
      Iterator i = this.items.iterator();

      SortItem other;
      do {
         if(!i.hasNext()) {
            return false;
         }

         other = (SortItem)i.next();
      } while(item.box != other.box || item.getPosition() != other.getPosition());

      return true;
   }

   public void addBox(BlockBox box, boolean atStart, boolean skipEmpty) {
      if(this.items == null) {
         this.items = new ArrayList();
      }

      this.items.add(new SortItem(box, atStart));
      this.normalizeItems(skipEmpty);
   }

   public void normalizeItems(boolean skipEmpty) {
      if(this.items == null) {
         this.items = new ArrayList();
      }

      Iterator it;
      // Cached positions are reset first so sorting uses positions recomputed from the current
      // layout.
      for(it = this.items.iterator(); it.hasNext(); ((SortItem)it.next()).resetPosition()) {
         ;
      }

      Collections.sort(this.items, this.positionComparator);
      SortItem previous = null;
      it = this.items.iterator();

      // drops empty items (if requested) and repeated entries for the same box
      while(it.hasNext()) {
         SortItem current = (SortItem)it.next();
         // Resetting previous after a removal means the entry following a removed repeat is always
         // kept: A, A, A leaves A, A. Repeats of a box without a parent are also kept.
         if(skipEmpty && current.getPosition() == 0) {
            it.remove();
            previous = null;
         } else if(previous != null && previous.box == current.box && previous.atStart == current.atStart && previous.offset == current.offset && previous.box.getParent() != null) {
            it.remove();
            previous = null;
         } else {
            previous = current;
         }
      }
   }

   /**
    * Drops an item whose position equals the last kept one unless it is a page-break node with a
    * different box; since previous stays on the kept item, positions 5, 5, 5 of ordinary boxes
    * collapse to one.
    */
   public void removeDuplicateItems() {
      if(this.items != null) {
         Iterator it = this.items.iterator();

         SortItem previous = null;
         while(it.hasNext()) {
            SortItem current = (SortItem)it.next();
            if(previous != null && previous.getPosition() == current.getPosition() && (!(current.box instanceof PageBreakRenderNode) || current.box == previous.box)) {
               it.remove();
            } else {
               previous = current;
            }
         }

      }
   }

   /**
    * The list is sorted, so the last item holds the greatest position; an absent or empty list
    * gives 0.
    */
   public int getLastPosition() {
      return this.items != null && this.items.size() != 0?((SortItem)this.items.get(this.items.size() - 1)).getPosition():0;
   }

   public int getItemCount() {
      return this.items == null?0:this.items.size();
   }

   public int getSize() {
      return this.getItemCount();
   }

   /**
    * The stacks are replaced by new objects rather than cleared, so code still holding the old
    * ones keeps their contents. The base width is not pushed back, so getWidth falls back to
    * baseWidth.
    */
   public void clearState() {
      this.widthStack = new Stack();
      this.positionStack = new Stack();
      this.currentPosition = null;
      this.currentOffset = 0.0F;
      this.pendingItem = null;
      this.enabled = true;
      this.dirty = false;
      this.keepOpen = false;
   }

   public void resetAll() {
      this.clearState();
      this.descent = 0.0F;
   }

   public void pushWidth(float target) {
      this.widthStack.push(Float.valueOf(target));
   }

   public void popWidth() {
      if(!this.widthStack.empty()) {
         this.widthStack.pop();
      }

   }

   public float getWidth() {
      return this.widthStack.size() == 0?this.baseWidth:((Float)this.widthStack.peek()).floatValue();
   }

   public float getBaseWidth() {
      return this.baseWidth;
   }

   /**
    * Leaves exactly one entry on the stack, equal to the new base width.
    */
   public void setBaseWidth(float width) {
      this.baseWidth = width;
      this.widthStack.clear();
      this.pushWidth(width);
   }

   public float getHeight() {
      return this.height;
   }

   public void reduceHeight(float size) {
      this.height -= size;
   }

   /**
    * A null offset becomes (0, 0) so the later pop stays balanced. currentPosition is created
    * lazily from the current descent and is changed in place by each push.
    */
   public void pushPosition(Dimension2 pos) {
      if(pos == null) {
         pos = new Dimension2(0.0F, 0.0F);
      }

      this.positionStack.push(pos);
      if(this.currentPosition == null) {
         this.currentPosition = new Dimension2(0.0F, -this.descent);
      }

      this.currentPosition.add(pos);
   }

   public int getPositionDepth() {
      return this.positionStack.size();
   }

   /**
    * Undoes the popped offset in the running position; on an empty stack it only prints a marker.
    */
   public void popPosition() {
      if(this.positionStack.size() != 0) {
         Dimension2 pos = (Dimension2)this.positionStack.pop();
         if(this.currentPosition != null) {
            this.currentPosition.subtract(pos);
         }
      } else {
         System.out.println("STACK!");
      }

   }

   /**
    * Ignored once finished; otherwise the next push rebuilds the running position from (0,
    * -descent).
    */
   public void clearCurrentPosition() {
      if(!this.isFinished()) {
         this.currentPosition = null;
      }

   }

   public Dimension2 peekPosition() {
      return this.positionStack.size() == 0?null:(Dimension2)this.positionStack.peek();
   }

   public Dimension2 basePosition() {
      return new Dimension2(0.0F, -this.descent);
   }

   /**
    * Negated so it matches the y of basePosition.
    */
   public float getDescent() {
      return -this.descent;
   }

   @Override
   public String toString() {
      return "w: " + this.getWidth() + ", h: " + this.getHeight() + ", stack: " + this.positionStack + ", " + (this.cannotStretch?"cannot stretch ":"stretchable ") + (this.items != null?this.items:"");
   }

   public boolean isReady() {
      return this.ready;
   }

   public boolean isPageBreak() {
      return false;
   }

   public boolean isSplittable() {
      return false;
   }

   public boolean canWrap() {
      return true;
   }

   public void setSkipEmpty(boolean skipEmpty) {
      this.skipEmpty = skipEmpty;
   }

   public void putNamedPosition(BoxContainer box, String name) {
      if(this.namedPositions == null) {
         this.namedPositions = new HashMap();
      }

      this.namedPositions.put(name, box);
   }

   /**
    * Each name gets its box's depth turned into a 1-based number: one plus the count of leading
    * items positioned below that depth. Items at 2, 5, 9 and depth 6 give "3"; with no items every
    * name gets "1".
    */
   public void fillNamedPositions(Map<String, String> map) {
      if(this.namedPositions != null) {
         Iterator keyIter = this.namedPositions.keySet().iterator();

         while(keyIter.hasNext()) {
            String key = (String)keyIter.next();
            RenderNode value = (RenderNode)this.namedPositions.get(key);
            int depth = value.getDepth();
            int pos = 1;
            if(this.items != null) {
               Iterator itemIter = this.items.iterator();

               while(itemIter.hasNext()) {
                  SortItem item = (SortItem)itemIter.next();
                  if(item.getPosition() >= depth) {
                     break;
                  }

                  ++pos;
               }
            }

            map.put(key, "" + pos);
         }
      }

   }

   public boolean isVisible() {
      return this.visible;
   }

   public void setVisible(boolean b) {
      this.visible = b;
   }

   public void addFloat(RowBox2 box) {
      if(this.floats == null) {
         this.floats = new ArrayList();
      }

      this.floats.add(box);
   }

   public boolean isFinished() {
      return this.finished;
   }

   public void setDebugLabel(String debugLabel) {
   }

   /**
    * Adds one half and truncates, so 2.5 gives 3 and 2.4 gives 2, while -2.7 gives -2 because
    * truncation goes toward zero.
    */
   public float getRoundedHeight() {
      return (float)((int)(this.rawHeight + 0.5D));
   }

   public boolean isContinuous() {
      return false;
   }

   /**
    * Post-increment, so the first id after resetId is 0.
    */
   public int nextId() {
      return this.counter++;
   }

   public void resetId() {
      this.counter = 0;
   }

   public float getMaxWidth() {
      return this.maxWidth;
   }

   public void setMaxWidth(float maxWidth) {
      this.maxWidth = maxWidth;
   }

   public boolean isFlagged() {
      return this.flagged;
   }

   public void setFlagged(boolean b) {
      this.flagged = b;
   }

   /**
    * The pass argument is not used; the result is one past the current item count.
    */
   protected int getNextIndex(int pass) {
      return this.getItemCount() + 1;
   }

   // empty hooks; subclasses may override them
   public void flushPage() throws IOException {
   }

   public void resetPage() {
   }

   public void startPage(int page) throws IOException {
   }

   public void endPage() {
   }

   /**
    * Marks the start or end of a box in the item list. Its position is derived from the box depth
    * and cached until reset, and equality uses box identity, atStart and offset.
    */
   public static class SortItem implements Comparable<SortItem> {
      public int cachedPosition;
      public BlockBox box;
      public boolean atStart;
      public int offset;
      public boolean forceBreak;
      public boolean keepTogether;
      public PageSize pageSize;
      public Length marker;
      public int order;

      public SortItem(BlockBox owner, boolean atStart) {
         this.box = owner;
         this.atStart = atStart;
      }

      public SortItem(BlockBox owner, boolean atStart, int offset) {
         this.box = owner;
         this.atStart = atStart;
         this.offset = offset;
      }

      /**
       * Counts the box itself, then walks upward, preferring marginBox over getParent at each
       * step.
       */
      public boolean isAncestorOf(RenderNode node) {
         if(node == this.box) {
            return true;
         } else {
            for(BlockBox parent = this.box.marginBox != null?this.box.marginBox:this.box.getParent(); parent != null; parent = parent.marginBox != null?parent.marginBox:parent.getParent()) {
               if(node == parent) {
                  return true;
               }
            }

            return false;
         }
      }

      /**
       * A cache of 0 means not computed, so a result of 0 is recomputed on each call. Depth 7 with
       * base depth 2 for an end item whose computeSpace is 3 caches 8, to which offset is added. A
       * start item at relative depth 0, or any negative depth, yields just the offset.
       */
      public int getPosition() {
         if(this.cachedPosition == 0) {
            int depth = this.box.getDepth() - this.box.getBaseDepth();
            if(depth > 0 || depth == 0 && !this.atStart) {
               if(!this.atStart) {
                  depth += this.box.computeSpace();
               }

               this.cachedPosition = depth;
            }
         }

         return this.cachedPosition + this.offset;
      }

      public void resetPosition() {
         this.cachedPosition = 0;
      }

      /**
       * Clears the cache as a side effect, so printing an item forces a fresh position.
       */
      @Override
      public String toString() {
         this.cachedPosition = 0;
         return "" + this.getPosition();
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof SortItem && this.box == ((SortItem)obj).box && this.atStart == ((SortItem)obj).atStart && this.offset == ((SortItem)obj).offset;
      }

      @Override
      public int compareTo(SortItem other) {
         return this.getPosition() - other.getPosition();
      }
   }

   /**
    * Pairs an item with an index; its fields are visible only within this package.
    */
   public static class IndexedItem {
      SortItem item;
      int index;

      public IndexedItem(SortItem item, int index) {
         this.item = item;
         this.index = index;
      }
   }

   public static enum StructTag {
      Artifact,
      P,
      Table,
      THead,
      TBody,
      TFoot,
      TR,
      TH,
      TD,
      H,
      H1,
      H2,
      H3,
      H4,
      H5,
      H6,
      L,
      LI,
      Lbl,
      LBody,
      Figure,
      Formula,
      Span,
      Quote,
      Note,
      Reference,
      BibEntry,
      Code,
      Link,
      Annot,
      Sect,
      Div,
      BlockQuote,
      Caption,
      TOC,
      TOCI,
      Index,
      NonStruct,
      Private,
      Layout,
      Pagination,
      Page,
      Document,
      Part,
      Art;
   }
}
