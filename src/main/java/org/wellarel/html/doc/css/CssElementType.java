package org.wellarel.html.doc.css;

import org.wellarel.html.doc.ElementKind;

/**
 * Base of the tag table (HtmlElements). It holds the element kinds that no tag name stands for:
 * the kinds the document model gives to text runs, anonymous cells and other synthetic nodes.
 * These kinds are not registered by name, so ElementKind.of never returns them for a parsed tag.
 */
public class CssElementType
{
	/**
	 * The kind of a tag, as the tables declare their constants. It is an ElementKind with the same
	 * six flags, so a table constant can be used wherever an ElementKind is expected.
	 */
	public static class ElementType extends ElementKind
	{
		public ElementType(String name, int block, int inline, int empty, int preformatted, int replaced, int focusable)
		{
			super(name, block, inline, empty, preformatted, replaced, focusable);
		}
	}

	/** a run of text (TextElement) */
	public static final ElementType TEXT = new ElementType("#text", 0,1,0,0,0,0);
	/** the sequence marker the style-sheet engine records for a non-blank text run */
	public static final ElementType TEXT_CONTAINER = new ElementType("#text-container", 0,1,0,0,0,0);
	/** an anonymous table cell */
	public static final ElementType CELL = new ElementType("#cell", 1,0,0,0,0,0);
	/** a cell laid out inline (display: inline-block) */
	public static final ElementType INLINE_CELL = new ElementType("#inline-cell", 0,1,0,0,0,0);
	/** a table laid out inline (display: inline-table) */
	public static final ElementType INLINE_TABLE = new ElementType("#inline-table", 0,1,0,0,0,0);
	/** layout types of the element base */
	public static final ElementType TYPE_BLOCK = new ElementType("#block", 1,0,0,0,0,0);
	public static final ElementType TYPE_BOX = new ElementType("#box", 0,1,0,0,0,0);
	public static final ElementType TYPE_CELL = new ElementType("#type-cell", 1,0,0,0,0,0);
	/** a bookmark entry and the bookmark structure that holds them */
	public static final ElementType BOOKMARK = new ElementType("#bookmark", 1,0,0,0,0,0);
	public static final ElementType BOOKMARKS = new ElementType("#bookmarks", 1,0,0,0,0,0);
	/** a place holder for a dynamic value that buildDocument(Map) replaces with parsed HTML */
	public static final ElementType DYNVALUE = new ElementType("#dynvalue", 0,0,1,0,0,0);
}
