/*
 * Listens to a component's show and resize events to keep a browser's layout matched to its scroll
 * pane viewport.
 */
package org.wellarel.melvatro.tools;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class PD4BrowserViewportListener extends ComponentAdapter {

    private final PD4Browser browser;

    PD4BrowserViewportListener(PD4Browser browser) {
        this.browser = browser;
    }

    @Override
    public void componentShown(ComponentEvent evt) {
        // The width is read from the viewport, not from the event's component.
        browser.layoutHelper.setWidth(browser.scrollPane.getViewport().getWidth());
    }

    @Override
    public void componentResized(ComponentEvent evt) {
        browser.relayout();
    }

}
