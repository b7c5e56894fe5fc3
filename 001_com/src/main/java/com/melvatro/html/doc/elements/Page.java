package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.ElementDefinition;
import com.melvatro.html.parser.HtmlTagType;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Table container. Children are kept as caption first, then colgroups, head, bodies, and foot
 * last. The helpers read getChildren() directly, so the children vector must already exist.
 */
public final class Page extends CellElement {

    private enum RulesMode {

        UnsetRules, NoneRules, GroupsRules, RowsRules, ColsRules, AllRules;
        
        /**
         * Both conversions rely on declaration order, so reordering constants changes stored
         * values. fromInt throws for out-of-range input.
         */
        public int toInt() {
            return ordinal();
        }
        
        public static RulesMode fromInt(int x) {
            return values()[x];
        }
    }

    private enum BorderStyle {

        NoBorders, SolidBorders, InsetBorders, SolidBordersColsOnly, SolidBordersRowsOnly;
        
        public int toInt() {
            return ordinal();
        }
        
        public static BorderStyle fromInt(int x) {
            return values()[x];
        }
    }
    private boolean hasBorder = false;
    private boolean solidBorders = false;
    private boolean collapsedBorders = false;
    private RulesMode rulesMode = RulesMode.UnsetRules;
    private short sequence = 1;

    public Page(ContainerElement parent, StyleUtil document, ElementDefinition tagType, CssDefaults type, DocumentState context, boolean standalone) {
        super(parent, document, tagType, type, context, standalone);
    }

    /**
     * Returns the table caption if any, null otherwise.
     */
    CaptionElement getCaption() {
        Vector children = getChildren();
        int count = children.size();
        for (int i = 0; i < count; i++) {
            // Returns the first caption found.
            ElementNode n = (ElementNode) children.get(i);
            if (n instanceof CaptionElement) {
                return (CaptionElement) n;
            }
        }
        return null;
    }

    /**
     * Sets the table caption. Replaces the existing caption if there is such.
     */
    void setCaption(CaptionElement caption) {
        // remove the old caption if there is such
        removeCaption();

        if (caption == null) {
            return;
        }

        // The caption always goes first.
        getChildren().add(0, caption);
    }

    /**
     * Returns the table header if any, null otherwise.
     */
    GroupElement getHead() {
        Vector children = getChildren();
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ElementNode n = (ElementNode) children.get(i);
            if (n instanceof GroupElement && n.getTag() == HtmlTagType.THEAD) {
                return (GroupElement) n;
            }
        }
        return null;
    }

    /**
     * Sets the table head. Replaces the existing head if there is such.
     */
    void setHead(GroupElement tableHead) {
        // remove the old table head if any
        removeHead();

        if (tableHead == null) {
            return;
        }

        Vector children = getChildren();
        int count = children.size();
        int index = count;
        for (int i = 0; i < count; i++) {
            ElementNode n = (ElementNode) children.get(i);
            ElementDefinition t = n.getTag();
            // The head goes before the first child that is neither a caption nor a colgroup.
            if (t != HtmlTagType.CAPTION && t != HtmlTagType.COLGROUP) {
                index = i;
                break;
            }
        }
        children.add(index, tableHead);
    }

    /**
     * Returns the table footer if any, null otherwise.
     */
    GroupElement getFoot() {
        Vector children = getChildren();
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ElementNode n = (ElementNode) children.get(i);
            if (n instanceof GroupElement && n.getTag() == HtmlTagType.TFOOT) {
                return (GroupElement) n;
            }
        }
        return null;
    }

    /**
     * Sets the table foot. Replaces the existing table foot if there is such.
     */
    void setFoot(GroupElement tableFoot) {
        // remove the old table foot if any
        removeFoot();

        if (tableFoot == null) {
            return;
        }

        // The foot is always appended last.
        getChildren().add(tableFoot);

    }

    /**
     * Returns the header, or creates the header if it's lacking.
     */
    GroupElement getOrCreateHead() {

        GroupElement head = getHead();
        if (head != null) {
            return head;
        }

        // A created head shares this table's style object and is marked standalone.
        head = new GroupElement(this, document, HtmlTagType.THEAD, CssDefaults.TABLE_HEADER_GROUP, getContext(), true);
        setHead(head);

        return head;
    }

    /**
     * Removes the header if there is such.
     */
    void removeHead() {

        GroupElement head = getHead();
        if (head != null) {
            this.removeChild(head);
        }
    }

    /**
     * Returns the footer, or creates the footer if it's lacking.
     */
    GroupElement getOrCreateFoot() {

        GroupElement foot = getFoot();
        if (foot != null) {
            return foot;
        }

        // A created foot shares this table's style object and is marked standalone.
        foot = new GroupElement(this, document, HtmlTagType.TFOOT, CssDefaults.TABLE_FOOTER_GROUP, getContext(), true);
        setFoot(foot);

        return foot;
    }

    /**
     * Removes the footer if there is such.
     */
    void removeFoot() {

        GroupElement foot = getFoot();
        if (foot != null) {
            this.removeChild(foot);           
        }
    }

    GroupElement createBody() {
        GroupElement body = new GroupElement(this, document, HtmlTagType.TBODY, CssDefaults.TABLE_ROW_GROUP, getContext(), true);
        int index = findLastBodyIndex() + 1;
        // Inserts after the last TBODY. With no TBODY the body goes before the first child
        // that is neither a caption, a colgroup nor a head.
        if (index == 0) {
            Vector children = getChildren();
            index = children.size();
            for (int i = 0; i < children.size(); i++) {
                ElementDefinition t = ((ElementNode) children.get(i)).getTag();
                if (t != HtmlTagType.CAPTION && t != HtmlTagType.COLGROUP && t != HtmlTagType.THEAD) {
                    index = i;
                    break;
                }
            }
        }
        getChildren().add(index, body);
        return body;
    }

    /**
     * Returns the table caption, or creates the caption if it's lacking.
     */
    CaptionElement getOrCreateCaption() {

        CaptionElement caption = getCaption();
        if (caption != null) {
            return caption;
        }

        caption = new CaptionElement(this, document, HtmlTagType.CAPTION, CssDefaults.TABLE_CAPTION, getContext());
        setCaption(caption);

        return caption;
    }

    /**
     * Removes the caption if there is such.
     */
    void removeCaption() {

        CaptionElement caption = getCaption();
        if (caption != null) {
            this.removeChild(caption);
        }
    }

    /**
     * Returns the index of the last TBODY element or -1.
     */
    int findLastBodyIndex() {

        // Stays -1 when no TBODY exists.
        int resIndex = -1;
        Vector children = getChildren();
        for (int i = 0, count = children.size(); i < count; i++) {
            ElementNode n = (ElementNode) children.get(i);
            if (n instanceof GroupElement && n.getTag() == HtmlTagType.TBODY) {
                resIndex = i;
            }
        }

        return resIndex;
    }

    BorderStyle getBorderStyle() {

        // An explicit rules mode overrides the border flags, and GroupsRules draws no borders.
        // UnsetRules falls through to the flags.
        switch (this.rulesMode) {
            case NoneRules:
            case GroupsRules:
                return BorderStyle.NoBorders;
            case AllRules:
                return BorderStyle.SolidBorders;
            case ColsRules:
                return BorderStyle.SolidBordersColsOnly;
            case RowsRules:
                return BorderStyle.SolidBordersRowsOnly;
        }

        // no rules set: decided by the border flags
        if (!hasBorder) {
            return BorderStyle.NoBorders;
        } else if (solidBorders) {
            return BorderStyle.SolidBorders;
        } else {
            return BorderStyle.InsetBorders;
        }
    }

    ArrayList<PageBreakElement> getPageBreakElements() {
        // Always a new empty list.
        return new ArrayList<PageBreakElement>();
    }

    ArrayList<GroupElement> getBodyGroups() {

        ArrayList<GroupElement> result = new ArrayList<GroupElement>();

        Vector children = getChildren();
        for (int i = 0, count = children.size(); i < count; i++) {
            ElementNode n = (ElementNode) children.get(i);
            if (n instanceof GroupElement && n.getTag() == HtmlTagType.TBODY) {
                result.add((GroupElement) n);
            }
        }

        return result;
    }

    String getRulesAttribute() {
        // Raw attribute text, or whatever getAttributeValue returns when it is absent.
        return getDocument().getAttributeValue("rules");
    }

    String getSummary() {
        return getDocument().getAttributeValue("summary");
    }

    public void initialize() {
    }
    
}
