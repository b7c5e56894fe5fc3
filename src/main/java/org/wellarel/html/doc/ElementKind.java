/*
 * Describes one kind of HTML element by its name and six display flags: block, inline, empty,
 * preformatted, replaced and focusable. Kinds are looked up by name in the shared
 * HtmlElements.elementsByName table, and of() adds an inline-only kind there for any name the
 * table lacks.
 */
package org.wellarel.html.doc;

public class ElementKind {

    private String name;
    private boolean block;
    private boolean inline;
    private boolean empty;
    private boolean preformatted;
    private boolean replaced;
    private boolean focusable;
    
    /**
     * Each flag is passed as an int and becomes true only when it equals exactly 1, so 0, 2 or -1
     * all give false; for example flags (0, 1, 1, 0, 0, 0) give an inline, empty kind that is
     * neither block nor preformatted.
     */
    public ElementKind(String name, int block, int inline, int empty, int preformatted, 
            int replaced, int focusable) {
        this.name = name;
        this.empty = empty == 1 ? true : false;
        this.inline = inline == 1 ? true : false;
        this.block = block == 1 ? true : false;
        this.preformatted = preformatted == 1 ? true : false;
        this.replaced = replaced == 1 ? true : false;
        this.focusable = focusable == 1 ? true : false;
    }

    /**
     * An unknown name gets an inline-only kind that is stored in HtmlElements.elementsByName, so later calls
     * with that name return the same instance.
     */
    public static ElementKind of(String elementName) {
        // The cast is needed because the shared table's values are read back as a wider type than
        // ElementKind.
        ElementKind kind = (ElementKind)HtmlElements.elementsByName.get(elementName);
        if (kind == null) {
            kind = new ElementKind(elementName, 0, 1, 0, 0, 0, 0);
            HtmlElements.elementsByName.put(elementName, kind);
        }

        return kind;
    }
    
    /**
     * A kind prints as its bare element name.
     */
    public String toString() {
        return name;
    }

    /**
     * @return Returns the block.
     */
    public boolean isBlock() {
        return block;
    }

    /**
     * @return Returns the empty.
     */
    public boolean isEmpty() {
        return empty;
    }

    public boolean isInline() {
        return inline;
    }

    public boolean isPreformatted() {
        return preformatted;
    }

    public boolean isReplaced() {
        return replaced;
    }
    
    public boolean isFocusable() {
        return focusable;
    }
    
}
