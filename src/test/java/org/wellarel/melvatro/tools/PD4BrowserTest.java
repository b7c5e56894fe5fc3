/*
 * Opens the preview window on a small HTML page with a red paragraph, waits until its layout width
 * matches the viewport, and checks that the first rendered page image is exactly as wide as the
 * viewport and contains pure red. It then narrows the frame and checks the page is rendered again,
 * narrower. Swing work runs on the event thread through invokeAndWait, and the test is skipped
 * when the environment is headless.
 */
package org.wellarel.melvatro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the preview window on a page (needs a display: .ci/run starts Xvfb), checks that the
 * rendered view is not blank and that a resize lays the page out at the new width.
 */
public class PD4BrowserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void windowShowsThePageAndFollowsTheViewportWidth() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        File page = tmp.newFile("page.html");
        FileWriter w = new FileWriter(page);
        w.write("<html><body><h1>Preview</h1><p style='background-color:#ff0000'>Red paragraph</p></body></html>");
        w.close();
        // A one-element array lets the anonymous Runnable hand back the window it creates on the
        // event thread.
        final PD4Browser[] browser = new PD4Browser[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                browser[0] = new PD4Browser(page.getPath());
                browser[0].setSize(600, 500);
                browser[0].setVisible(true);
            }
        });
        try {
            // The page image is read only after the layout width has caught up with the viewport.
            waitForWidth(browser[0], browser[0].scrollPane.getViewport().getWidth());
            BufferedImage shown = firstPage(browser[0]);
            assertEquals(browser[0].scrollPane.getViewport().getWidth(), shown.getWidth());
            boolean red = false;
            for (int y = 0; y < shown.getHeight() && !red; y++) {
                for (int x = 0; x < shown.getWidth() && !red; x++) {
                    // Alpha is masked off and the RGB must match exactly, since the paragraph
                    // background is #ff0000.
                    red = (shown.getRGB(x, y) & 0xffffff) == 0xff0000;
                }
            }
            assertTrue("the red paragraph is painted", red);

            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    browser[0].setSize(400, 500);
                    // validate lays the frame out again so the viewport has its new width before
                    // the wait reads it.
                    browser[0].validate();
                }
            });
            waitForWidth(browser[0], browser[0].scrollPane.getViewport().getWidth());
            assertEquals(browser[0].scrollPane.getViewport().getWidth(), firstPage(browser[0]).getWidth());
            assertTrue(firstPage(browser[0]).getWidth() < shown.getWidth());
        } finally {
            browser[0].dispose();
        }
    }

    private static void waitForWidth(PD4Browser browser, int width) throws Exception {
        // Polls at most 100 times, 100 ms apart (about ten seconds); each empty invokeAndWait lets
        // queued events run, and the assertion after the loop fails if the width never matched.
        for (int i = 0; i < 100 && browser.layoutHelper.width != width; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
        assertEquals(width, browser.layoutHelper.width);
        // the width is set in the event that renders the page: let that event end
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static BufferedImage firstPage(PD4Browser browser) {
        // The viewport's view is a Box of page labels; the first child is a JLabel whose ImageIcon
        // holds the rendered BufferedImage.
        Box pages = (Box) browser.scrollPane.getViewport().getView();
        Component first = pages.getComponent(0);
        Icon icon = ((JLabel) first).getIcon();
        return (BufferedImage) ((javax.swing.ImageIcon) icon).getImage();
    }
}
