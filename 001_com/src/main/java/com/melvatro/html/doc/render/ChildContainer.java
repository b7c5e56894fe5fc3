/*
 * Collects the SpacerRenderer rows of a table grouping box and hands them to the TableBox that
 * must be its parent. Each accepted row is stored in order, marks the table as having spacing and
 * triggers a rebuild of the table's cell list. The span value is read from the element's "span"
 * attribute, so an anonymous container keeps 1.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.DisplayType;
import com.melvatro.html.doc.elements.ElementNode;

import java.util.ArrayList;

public class ChildContainer extends BlockBox {

    ArrayList<SpacerRenderer> rows;

    public int span = 1;

    public ChildContainer() {
        this(null);
    }

    public ChildContainer(ElementNode e) {
        super(e);
        if (e != null) {
            span = e.getAttributes().getInt("span", 1);
        }
    }

    @Override
    public RenderNode addChild(RenderNode child) {
        // Null children and children whose element displays as Colgroup are refused by returning
        // null, and so is every child that is not a SpacerRenderer.
        if (child == null || child.element != null && child.element.getDisplay() == DisplayType.Colgroup)
            return null;
        if (child instanceof SpacerRenderer) {
            if (rows == null) {
                rows = new ArrayList<SpacerRenderer>();
            }
            rows.add((SpacerRenderer) child);
            // getTableBox casts getParent, so this container must already be attached to a
            // TableBox before the first row is added. The cell list is rebuilt on every added row.
            getTableBox().hasSpacing = true;
            getTableBox().rebuildCellList(false);
            child.setParent(this);
            return child;
        } else return null;
    }

    /**
     * Throws ClassCastException if the parent is not a TableBox.
     */
    public TableBox getTableBox() {
        return (TableBox) getParent();
    }

    public int getRowCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getChildCount() {
        return getRowCount();
    }

    public SpacerRenderer getFirstRow() {
        // Returns null both before any row is added and when the list is empty.
        return rows == null || rows.size() == 0 ? null : rows.get(0);
    }

    @Override
    public StringBuilder dump(int level, int offset) {
        final StringBuilder d = indent(offset);
        final StringBuilder ret = new StringBuilder(d);

        ret.append("<").append(element == null ? "anonymous" : (Object) element.getTagType()).append(">\n");
        if (rows != null) for (SpacerRenderer rb : rows) ret.append(rb.dump(level, offset + 1));
        return ret;
    }

}
