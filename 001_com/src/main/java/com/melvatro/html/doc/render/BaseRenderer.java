/*
 * Abstract base for renderers bound to a TableBox. Subclasses must supply measure, layoutBox and
 * renderWith. prepare, finish and applyWidth do nothing by default, and getExtraHeight adds
 * nothing, so a subclass overrides only the steps it needs.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.SizeRange;

public abstract class BaseRenderer {
    protected static final int INFINITE_EXTENT = 1000000;

    protected TableBox element;

    protected float minCache = -32768.0F;

    protected float contentHeight;

    public BaseRenderer(final TableBox element) {
        this.element = element;
    }

    public void prepare() {
    }
    public abstract SizeRange measure(float constraint) throws ForcedTerminationException;

    public int getExtraHeight() {
        return 0;
    }


    public abstract SizeRange layoutBox(float maxWidth, float contentHeight);

    public abstract RenderResult renderWith(RenderNode.LayoutPass mode, RenderContext context) throws ForcedTerminationException;

    public void finish() {
    }

    public void applyWidth(float v) throws ForcedTerminationException {
    }

}
