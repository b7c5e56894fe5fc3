package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Footnote element, painted at the document's left body margin
 */
public class FootnoteElement extends BlockElement 
{
    private TextElement note;

    /**
     * Creates a new footnote from the given
     * element and the given style map.
     */ 
    public FootnoteElement(
    		Element newElement, 
    		HashMap newStyleMap, 
    		Document doc, 
    		CssStyleMap parent
    ) {
        super(newElement, newStyleMap, BLOCK, doc, parent);
    }
    
    /**
     * Creates a new footnote with the given display kind
     */ 
    public FootnoteElement(
    		Element newElement, 
    		HashMap newStyleMap, 
    		ElementKind newFloat,
    		Document document, 
    		CssStyleMap parent
    ) {
        super(newElement, newStyleMap, newFloat, document, parent);
    }
    
    
    public String toString()
    {
        return "Footnote(" + getKind() + ") " + attributes;
    }
    
    public void paint(int paintCount, int pageIndex, Rectangle pageSize, Graphics graph) 
    {
    	int viewIndex = getDocument().getLeftBodyMargin();
    	if (isSkipped()) {
    		return;
    	}
 
    	if (getDocument().isFootnoteGeneration()) { 
    		super.paint(
    			viewIndex, 
         		pageIndex - getVerticalOffset(), 
            	pageSize,
            	graph
            );
    	}
    }
    
	public void setVerticalOffset(int paging) {
		super.setVerticalOffset(paging);
	}
	
	public int getRequiredHeight(int minDifference){
		return 0;
	}

	/**
	 * The footnote's reference number in the text flow, handed over by the parser.
	 */
	public void attachNote(TextElement note) {
		this.note = note;
	}
}
