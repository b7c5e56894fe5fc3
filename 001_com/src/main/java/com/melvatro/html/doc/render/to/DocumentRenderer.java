/*
 * Lays out a document and streams it through an RtfRenderer. It sizes a column grid from page 1's
 * size and margins, copies configured and document metadata into the renderer, and lays out the
 * body into the root block. It then runs the floats found for pages 1 and 2 and the root block
 * through two finishing passes before flushing to the output stream. Termination is tested between
 * the expensive stages, and when an output context is set, progress is reported in steps from 15
 * to 50.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.RenderNode.LayoutPass;
import com.melvatro.html.doc.render.RenderNode2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class DocumentRenderer extends com.melvatro.html.doc.render.to.PageLayoutRenderer {
   /**
    * Output format name passed to the RtfRenderer; the value "rtfwmf" also sets one boolean
    * argument of the renderer's constructor.
    */
   private String format;

   public DocumentRenderer(int pageCount, String pageTitle, String format, Vector<StatusMessage> statusMessages) {
      super.pageCount = pageCount;
      super.pageTitle = pageTitle;
      this.format = format;
      super.statusMessages = statusMessages;
   }

   /**
    * Only the page count is stored, so format stays null and the renderer's rtfwmf flag is false
    * for instances built here.
    */
   public DocumentRenderer(int pageCount, int dpi) {
      super.pageCount = pageCount;
   }

   @Override
   public RenderResult renderDocument(DocumentState dom, MELVATRO host, int maxPage, OutputStream os) throws IOException {
      host.testTermination();
      BlockElement body = dom.getBodyElement();
      PageSize size = this.getPageSize(1, 1);
      PageMargins margins = this.getPageMargins(1, 1);
      // A positive pageCount fixes the column count, otherwise maxPage is used; a negative
      // pageCount replaces this value again below.
      int columns = super.pageCount > 0?super.pageCount:maxPage;
      float usable = size.width - margins.left - margins.right;
      float baseWidth;
      // A negative pageCount derives the columns from the usable width at 1.35 per unit, rounded
      // to nearest: usable 400 gives 400 * 1.35 + 0.5 = 540.5, truncated to 540.
      if(super.pageCount < 0) {
         columns = (int)(usable * 1.35F + 0.5F);
         // 1 / 1.35
         baseWidth = 0.7407407F;
      } else {
         // Each column gets an equal share of the usable width, e.g. 500 over 4 columns gives 125;
         // this is a float division, so a zero divisor yields infinity rather than an exception.
         baseWidth = usable / (float)columns;
      }

      RtfRenderer pageRenderer = new RtfRenderer(host, this, os, columns, 2.14748365E9F, size, margins, this.format, false, super.statusMessages, dom.getLayoutSource(), "rtfwmf".equals(this.format), dom.getFileCache());
      dom.setRenderer(pageRenderer);
      pageRenderer.setAuthor(super.author);
      pageRenderer.reduceHeight(super.height);
      pageRenderer.setCharSpacing(super.startPage);
      pageRenderer.setOutputContext(super.context);
      pageRenderer.fillNamedPositions(super.pageVariables);
      pageRenderer.setSkipEmpty(dom.hasCurrentPage());
      pageRenderer.setDocumentUrl(dom.getDocumentUrl());
      host.testTermination();
      // The document's author attribute is used only when no author was configured; aname is then
      // reused as scratch for each following attribute.
      String aname = null;
      if(super.author == null) {
         aname = dom.getAttribute("author");
         if(aname != null) {
            pageRenderer.setAuthor(aname);
         }
      } else {
         aname = super.author;
      }

      // Description and subject both go to setMetaText, so when both exist the subject call comes
      // last.
      aname = dom.getAttribute("description");
      if(aname != null) {
         pageRenderer.setMetaText(aname);
      }

      aname = dom.getAttribute("subject");
      if(aname != null) {
         pageRenderer.setMetaText(aname);
      }

      aname = dom.getAttribute("keywords");
      if(aname != null) {
         pageRenderer.addKeywords(aname);
      }

      // The body is laid out with a fresh LayoutState, and the result becomes the root block that
      // every later pass works on.
      super.rootBlock = (BlockBox)this.layoutElement(body, false, null, null, new LayoutState(), pageRenderer, dom);
      if(super.context != null) {
         super.context.reportProgress(15, null);
      }

      // Lines per page is measured for page 1 from the root's base depth and the per-column width;
      // a result of 0 adds a computeSpace call on the root after the preferred-width pass.
      int lpp = this.computeLinesPerPageNoFooter(1, 1, null, 0, super.rootBlock.getBaseDepth(), baseWidth, false, true, pageRenderer);
      if(super.context != null) {
         super.context.reportProgress(20, null);
      }

      super.rootBlock.layout(LayoutPass.PreferredWidth);
      if(lpp == 0) {
         super.rootBlock.computeSpace();
      }

      if(super.context != null) {
         super.context.reportProgress(25, null);
      }

      HashMap map;
      // With a current page, named positions are collected into a fresh map and applied to that
      // page, and the renderer state is cleared before and after this step.
      if(dom.hasCurrentPage()) {
         pageRenderer.clearState();
         map = new HashMap();
         pageRenderer.fillNamedPositions(map);
         dom.getCurrentPage().applyPositions(pageRenderer, map);
         super.rootBox.layout(LayoutPass.ApplyComputed);
         pageRenderer.clearState();
         if(super.context != null) {
            super.context.reportProgress(35, null);
         }
      }

      // Floats of each kind are looked up for page 1 and page 2; the same object may be returned
      // for both pages, and the passes below compare them by identity.
      RenderNode2 tabFirstFloat = this.findInlineFloat(1, 1, Integer.MAX_VALUE, 0);
      RenderNode2 inlineFloat = this.findInlineFloat(2, 2, Integer.MAX_VALUE, 0);
      RenderNode2 footerFloat = this.findFooterFloat(1, 1, Integer.MAX_VALUE, 0);
      RenderNode2 footerFloat2 = this.findFooterFloat(2, 2, Integer.MAX_VALUE, 0);
      // The renderer's base width is saved and widened to 32767 while the four floats are laid
      // out, then restored so the later passes use the real width.
      float w = pageRenderer.baseWidth;
      pageRenderer.baseWidth = 32767.0F;
      if(tabFirstFloat != null) {
         // Page-1 floats get offset (0, 0) and page-2 floats get (1, 0) before their computed
         // layout is applied.
         tabFirstFloat.setOffset(0, 0);
         tabFirstFloat.layout(LayoutPass.ApplyComputed);
      }

      if(inlineFloat != null) {
         inlineFloat.setOffset(1, 0);
         inlineFloat.layout(LayoutPass.ApplyComputed);
      }

      if(footerFloat != null) {
         footerFloat.setOffset(0, 0);
         footerFloat.layout(LayoutPass.ApplyComputed);
      }

      if(footerFloat2 != null) {
         footerFloat2.setOffset(1, 0);
         footerFloat2.layout(LayoutPass.ApplyComputed);
      }

      pageRenderer.baseWidth = w;
      // Items are re-normalized with empty ones dropped, then the first pass is tagged with
      // offsetY 1.
      pageRenderer.normalizeItems(true);
      pageRenderer.setOffsetY(1);
      // A page-1 float that is the same object as the page-2 float is finished only once, under
      // the page-2 settings; a distinct page-1 float is finished with skip-layout on, the page-2
      // one with it off.
      if(tabFirstFloat != null || inlineFloat != null) {
         if(tabFirstFloat != null && tabFirstFloat != inlineFloat) {
            pageRenderer.setSkipLayout(true);
            tabFirstFloat.finishLayout();
            pageRenderer.finishPass();
         }

         if(inlineFloat != null) {
            pageRenderer.setSkipLayout(false);
            inlineFloat.finishLayout();
            pageRenderer.finishPass();
         }
      }

      // Footer floats follow the same pattern, toggling debug borders instead of skip-layout.
      if(footerFloat != null || footerFloat2 != null) {
         if(footerFloat != null && footerFloat != footerFloat2) {
            pageRenderer.setDebugBorders(true);
            footerFloat.finishLayout();
            pageRenderer.onBeforeRender();
         }

         if(footerFloat2 != null) {
            pageRenderer.setDebugBorders(false);
            footerFloat2.finishLayout();
            pageRenderer.onBeforeRender();
         }
      }

      host.testTermination();
      // The same colour is set again before the second root pass.
      pageRenderer.setElement(RgbColor.parse("black"));
      super.rootBlock.finishLayout();
      host.testTermination();
      // True when a page-1 float exists that differs from its page-2 counterpart, for either kind;
      // e.g. one shared footer and no page-1 inline float leaves it false.
      boolean dirty = tabFirstFloat != null && tabFirstFloat != inlineFloat || footerFloat != null && footerFloat != footerFloat2;
      pageRenderer.setDistinctFirstPage(dirty);
      // The second pass is tagged offsetY 2 and bracketed by setPassActive; it finishes the page-2
      // float before the distinct page-1 one, the reverse of the first pass.
      pageRenderer.setOffsetY(2);
      if(tabFirstFloat != null || inlineFloat != null) {
         pageRenderer.setPassActive(true);
         if(inlineFloat != null) {
            pageRenderer.setSkipLayout(false);
            inlineFloat.finishLayout();
            pageRenderer.finishPass();
         }

         if(tabFirstFloat != null && tabFirstFloat != inlineFloat) {
            pageRenderer.setSkipLayout(true);
            tabFirstFloat.finishLayout();
            pageRenderer.finishPass();
         }

         pageRenderer.setPassActive(false);
      }

      if(footerFloat != null || footerFloat2 != null) {
         pageRenderer.setPassActive(true);
         if(footerFloat != null && footerFloat != footerFloat2) {
            pageRenderer.setDebugBorders(true);
            footerFloat.finishLayout();
            pageRenderer.onBeforeRender();
         }

         if(footerFloat2 != null) {
            pageRenderer.setDebugBorders(false);
            footerFloat2.finishLayout();
            pageRenderer.onBeforeRender();
         }

         pageRenderer.setPassActive(false);
      }

      pageRenderer.setElement(RgbColor.parse("black"));
      if(super.context != null) {
         super.context.reportProgress(40, null);
      }

      // The root block is finished a second time after the second float pass, and only then is the
      // renderer flushed to the stream.
      super.rootBlock.finishLayout();
      if(super.context != null) {
         super.context.reportProgress(45, null);
      }

      pageRenderer.flushStream(os);
      if(super.context != null) {
         super.context.reportProgress(50, null);
      }

      return RenderResult.OK;
   }
}
