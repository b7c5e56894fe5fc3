/*
 * Operations a flex row uses to size, offset, attach, order and dump each item it lays out.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderContext;

public interface RenderItem {

  int getBaselineOffset(RenderContext ctx);
  float getPreferredSize();
  float getMainSize();
  int getHeight2();
  int getOuterHeight();
  void setMainOffset(float offset);
  float getMarginTop();

  void attachTo(RowBox2 rowBox);
  StringBuilder dump(int options, int level);

  boolean isPinned();
}
