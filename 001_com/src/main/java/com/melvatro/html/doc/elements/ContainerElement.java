/*
 * Tree node holding ordered children, with queries for children, text and list numbering used
 * while laying out pages. collectNodes flattens children for a renderer, expanding visible anchors
 * in place and reporting link targets and keywords to the renderer as it goes. The children vector
 * stays null until the first addChild, so every reader treats null as empty. getDocument sets this
 * node as the style owner before returning it, and the display type is derived from that style.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementDefinition;
import com.melvatro.html.parser.HtmlTagType;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContainerElement  extends BaseElement {

    /**
     * Created lazily by addChild; null means no children, not an error.
     */
    protected Vector<ElementNode> children;
    private boolean inline;
    protected List layoutList;
    boolean dirty;

    public ContainerElement(ContainerElement parent, StyleUtil document, ElementDefinition tag, CssDefaults type, DocumentState context) {
        super(parent, document, tag, type, context);
    }

    /**
     * Returns the n-th child of this tree node or
     * null if the particular child does not exist.
     * n is zero-based.
     */
    @Override
    public ElementNode getChild(int index) {
        if (children == null)
            return null;
        return index < children.size()? children.elementAt(index): null;
    }

    @Override
    public ElementNode getPreviousChild(ElementNode asked) {
        if (children == null)
            return null;
        boolean check = true;
        int i = children.size()-1;
        while (i >= 0) {
            ElementNode el = children.get(i);
            if (el == asked) {
                check = false;
            } else if (!check) return el;
            i--;
        }
        return null;
    }

    /**
     * Returns the number of children of this node.
     */
    @Override
    public int getChildCount() {
        if (children == null)
            return 0;
        return children.size();
    }

    @Override
    public boolean hasNonTextChildren() {
        if (children == null)
            return false;
        for (ElementNode element : children) {
            if (!(element instanceof ReplacedElement)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Vector<ElementNode> getChildren() {
        return children;
    }

    @Override
    public List<ElementNode> collectNodes(List<ElementNode> nodes, PageRenderer renderer) {
        if (nodes == null) nodes = new ArrayList<>();
        List elements = getChildren();
        if (elements == null) return nodes;
        for (Object o : elements) {
            ElementNode element = (ElementNode)o;
            boolean hasKeyword = false;
            if (renderer != null) {
                if (element.getTag() == HtmlTagType.REFERENCE) {
                    CssPropertyValue annotationValue = element.getDocument().getAttribute("of");
                    if (annotationValue != null) renderer.onAnnotation(annotationValue.toString());
                }
                if (element.getTag() == HtmlTagType.A) {
                    CssPropertyValue linkValue = element.getDocument().getAttribute("href");
                    if (linkValue != null) renderer.onAnnotation(linkValue.toString());
                    CssPropertyValue keywordValue = element.getDocument().getAttribute("name");
                    if (keywordValue != null) {
                        renderer.onKeyword(keywordValue.toString());
                        hasKeyword = true;
                    }
                }
                CssPropertyValue keywordValue = element.getDocument().getAttribute("id");
                if (keywordValue != null) {
                    renderer.onKeyword(keywordValue.toString());
                    hasKeyword = true;
                }

                keywordValue = element.getDocument().getAttribute("melvatro-destination-name");
                if (keywordValue != null) {
                    renderer.onKeyword(keywordValue.toString());
                }

            }
            int previousSize = nodes.size();
            // A visible anchor adds its own flattened nodes instead of itself; hidden anchors and
            // other elements are added whole.
            if (element instanceof AnchorElement && !element.getDocument().isHidden()) {
                ((AnchorElement) element).collectNodes(nodes, renderer);
            } else {
                nodes.add(element);
            }
            // if it's keyword anchor, make sure it's added
            if (hasKeyword && (previousSize == nodes.size())) {
                nodes.add(element);
            }
        }

        return nodes;
    }

    @Override
    public String getText() {
        String str = "";
        for (int i=0; i<getChildCount(); i++) {
            ElementNode child = getChild(i);
            if (child instanceof ReplacedElement) str += ((ReplacedElement)child).getText().trim()+" ";
            if (child.getTag() == HtmlTagType.HR) {
                str += "<hr>";
            } else if (child instanceof ContainerElement) {
                str += ((ContainerElement)child).getText()+" ";
            }
        }
        return str.trim();
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void addChild(ElementNode node) {
        if (children == null)
            children = new Vector<>();
        children.addElement(node);
    }

    public void removeChild(ElementNode child) {
        if (children == null)
            return;
        children.remove(child);
    }

    /**
     * Returns the child just before cell, null when cell is first, and the last child when cell is
     * not present.
     */
    public ElementNode getPrecedingChild(ElementNode cell) {
        if (children == null)
            return null;
        ElementNode prev = null;
        for (ElementNode el : children) {
            if (el == cell) {
                return prev;
            }
            prev = el;
        }
        return prev;
    }

    public void removeLastChild() {
        if (children == null || children.size() == 0)
            return;
        children.remove(children.size()-1);
    }

    /**
     * Moves only the first MarkerElement to the end. The break stops the loop from meeting it
     * again at the new last index.
     */
    public void moveMarkerToEnd() {
        if (children == null || children.size() == 0)
            return;

        for (int i = 0; i < getChildCount(); i++) {
            ElementNode child = getChild(i);
            if (child instanceof MarkerElement) {
                children.add(
                        children.remove(i)
                );
                break;
            }
        }
    }

    /**
     * True when the last child is any container or a line break.
     */
    public boolean endsWithBlockOrBreak() {
        if (children == null || children.isEmpty())
            return false;
        ElementNode last = children.lastElement();
        if (last != null && last instanceof ContainerElement) {
            return true;
        }
        if (last != null && last instanceof BreakElement2) {
            return true;
        }
        return false;
    }

    public boolean endsWithLineBreak() {
        if (children == null || children.isEmpty())
            return false;
        ElementNode last = children.lastElement();
        if (last != null && last instanceof BreakElement2) {
            return true;
        }
        return false;
    }

    /**
     * Skips leading replaced children whose text is blank, then compares with the first remaining
     * one. Returns false when there are no children or all are blank.
     */
    public boolean isFirstMeaningfulChild(ElementNode child) {
        int i = 0;
        while (i < getChildCount()) {
            ElementNode first = getChild(i);
            if (first instanceof ReplacedElement && ((ReplacedElement)first).getText().trim().length() == 0) {
                i++;
                continue;
            }
            return child == first;
        }
        return false;
    }

    /**
     * Mirror of isFirstMeaningfulChild, scanning backward from the last child.
     */
    public boolean isLastMeaningfulChild(ElementNode child) {
        int i = this.getChildCount() - 1;
        while (i >= 0) {
            ElementNode last = getChild(i);
            if (last instanceof ReplacedElement && ((ReplacedElement)last).getText().trim().length() == 0) {
                i--;
                continue;
            }
            return child == last;
        }
        return false;
    }

    /**
     * Each replaced child counts 1, and containers count their own weight recursively. A table's
     * weight is scaled by 2.5 and truncated when added to the int total; a table of weight 3 adds
     * 7.
     */
    public int countTextWeight() {
        int weight = 0;
        for (int i=0; i<getChildCount(); i++) {
            ElementNode child = getChild(i);
            if (child instanceof ContainerElement) {
                double weightTemp = ((ContainerElement)child).countTextWeight();
                if (child instanceof TableElement) weightTemp *= 2.5;
                weight += weightTemp;
            } else if (child instanceof ReplacedElement) weight += 1;        
        }
        return weight;
    }

    /**
     * Uses the displayType field rather than getDisplayType, so only nodes built as LIST_ITEM get
     * a number; others get 0.
     */
    public int getListItemNumber() {
        if (displayType != CssDefaults.LIST_ITEM) return 0;
        return getParent().computeListItemNumber(this);
    }

    /**
     * The count starts at start minus 2 and steps once per LIST_ITEM child. A child with a
     * non-negative "value" v sets it to v-1 instead. With no start attribute the first item yields
     * 0 and the second 1. If item is not found, the final count is returned.
     */
    public int computeListItemNumber(ContainerElement item) {
        int num = getDocument().getIntAttribute("start", 1) - 2;
        for (int i=0; i<getChildCount(); i++) {
            ElementNode child = getChild(i);
            if (child.getDisplayType() == CssDefaults.LIST_ITEM) {
                int value = child.getDocument().getIntAttribute("value", -1);
                if (value >= 0) num = value - 1;
                else num++;
            }
            if (child == item) return num;
        }
        return num;
    }

    /**
     * Flattens without a renderer, then scans backward past replacedElement for the nearest node
     * that is neither ignored nor hidden; null if none.
     */
    public ElementNode findPrecedingElement(ReplacedElement replacedElement) {
        List<ElementNode> elements = collectNodes(new ArrayList<>(), null);
        boolean check = true;
        int i = elements.size()-1;
        while (i >= 0) {
            ElementNode el = elements.get(i);
            if (el == replacedElement) {
                check = false;
            } else if (!check && !el.isIgnored() && !el.getDocument().isHidden()) return el;
            i--;
        }
        return null;
    }

    public void setDocument(StyleUtil document) {
        this.document = document;
    }

    @Override
    public StyleUtil getDocument() {
        document.setOwner(this);
        return document;
    }

    /**
     * Declared display; if none is declared and a width or height attribute exists, INLINE_BLOCK;
     * otherwise null.
     */
    @Override
    public CssDefaults getDisplayType() {
        CssDefaults type = getDocument().getDeclaredDisplay();
        if (type == null && (getDocument().getAttribute("width") != null || getDocument().getAttribute("height") != null)) type = CssDefaults.INLINE_BLOCK;
        return type;
    }

    @Override
    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }
}
