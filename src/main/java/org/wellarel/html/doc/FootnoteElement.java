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
    		Element parent, 
    		HashMap attrs, 
    		Document doc, 
    		CssStyleMap style
    ) {
        super(parent, attrs, BLOCK, doc, style);
    }
    
    /**
     * Creates a new footnote with the given display kind
     */ 
    public FootnoteElement(
    		Element parent, 
    		HashMap attrs, 
    		ElementKind kind,
    		Document document, 
    		CssStyleMap style
    ) {
        super(parent, attrs, kind, document, style);
    }
    
    
    public String toString()
    {
        return "Footnote(" + getKind() + ") " + attributes;
    }
    
    public void paint(int x, int y, Rectangle clip, Graphics g) 
    {
    	int left = getDocument().getLeftBodyMargin();
    	if (isSkipped()) {
    		return;
    	}
 
    	if (getDocument().isFootnoteGeneration()) { 
    		super.paint(
    			left, 
         		y - getVerticalOffset(), 
            	clip,
            	g
            );
    	}
    }
    
	public void setVerticalOffset(int offset) {
		super.setVerticalOffset(offset);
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
