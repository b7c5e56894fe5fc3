/*
 * Builds render nodes for document elements under a parent node; createRenderer may throw
 * ForcedTerminationException, and createWrapper returns a BlockBox.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.RenderNode;

public interface RenderFactory {

    RenderNode createRenderer(ElementNode node, RenderNode parent) throws ForcedTerminationException;
    BlockBox createWrapper(ElementNode node, RenderNode parent);

}
