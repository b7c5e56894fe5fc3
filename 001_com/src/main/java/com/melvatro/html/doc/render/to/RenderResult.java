/*
 * Describes the result of a layout step: whether content fitted and finished, the width it needs,
 * and the row and vertical position at which to continue. Constructors that take a RenderContext
 * compute continueFrom from its descent and height and also write that value back to the context's
 * positionY, so creating one moves the context.
 */
package com.melvatro.html.doc.render.to;

/**
 * Outcome of a layout step.
 */
public class RenderResult {
    /**
     * Shared instances whose fields are public and mutable, so a change to any field is seen by
     * every user of the constant.
     */
    public static final RenderResult OK = new RenderResult();
    public static final RenderResult CONTINUE_RESULT = new RenderResult(true, false);
    public static final RenderResult PARTIAL_RESULT = new RenderResult(false, true);

    public boolean fitsWidth;
    public float requiredWidth;
    public int startRow;
    public int continueFrom;
    public boolean needNewRow;
    public boolean finished;

    public RenderResult() {
    }

    public RenderResult(boolean fitsWidth, boolean complete) {
        this.fitsWidth = fitsWidth;
        this.finished = complete;
    }

    public RenderResult(RenderContext context) {
        startRow = 1;
        // Descent and height are truncated separately before they are added: 12.7 and 30.9 give 12
        // + 30 = 42, not 43.
        continueFrom = (int) context.descent + (int) context.getHeight();
        context.positionY = continueFrom;
    }

    public RenderResult(int j, RenderContext renderContext) {
        this(j, renderContext, 0);
    }

    public RenderResult(int j, RenderContext renderContext, int lengthAdjustment) {
        startRow = j;
        // The adjustment is added after truncation; for example, a descent of 10, a height of 20.5
        // and an adjustment of 5 give 35, which is also stored as positionY.
        continueFrom = (int) renderContext.descent + (int) renderContext.getHeight() + lengthAdjustment;
        renderContext.positionY = continueFrom;
    }

    public RenderResult(int continueFrom) {
        this.continueFrom = continueFrom;
    }

    public RenderResult(int continueFrom, boolean newRow) {
        this(continueFrom);
        needNewRow = newRow;
    }

    public RenderResult(float spareWidth) {
        requiredWidth = spareWidth;
    }

    @Override
    public String toString() {
        // OK is recognised by identity, so a new RenderResult() with default fields prints its
        // fields instead of "OK".
        return this == OK ? "OK" : ("continueFrom: " + continueFrom + ", requiredWidth: " + requiredWidth + ", needNewRow: " + needNewRow);
    }
}
