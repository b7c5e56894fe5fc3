package org.wellarel.melvatro.tools;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.wellarel.melvatro.MELVATRO;

/**
 * A preview window: shows an HTML page as the converter renders it, its pages one under the
 * other in a scroll pane. The page is laid out again at the viewport's width whenever the window
 * is resized. The options field at the top holds the page address; Enter loads it again.
 *
 * Usage: java org.wellarel.melvatro.tools.PD4Browser &lt;url or file&gt;
 */
public class PD4Browser extends JFrame {

    /** What the options field applies: the page address as loaded. */
    static class Settings {
        String text;
        URL url;
    }

    /** The options field and the browser it applies to. */
    static class PD4BrowserOptions {
        PD4Browser browser;
        JTextField textField;
    }

    /** Lays the page out at a width and shows the rendered pages. */
    class LayoutHelper {
        int width;

        void setWidth(int newWidth) {
            if (newWidth > 0 && newWidth != width) {
                width = newWidth;
                render();
            }
        }
    }

    Settings settings = new Settings();
    LayoutHelper layoutHelper = new LayoutHelper();
    JScrollPane scrollPane = new JScrollPane();
    private Box pages = Box.createVerticalBox();
    private PD4BrowserOptions options = new PD4BrowserOptions();

    public PD4Browser(String page) {
        super("PD4Browser");
        options.browser = this;
        options.textField = new JTextField(page);
        options.textField.addActionListener(new PD4BrowserOptionsListener(options));
        scrollPane.setViewportView(pages);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        getContentPane().add(options.textField, BorderLayout.NORTH);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        addComponentListener(new PD4BrowserViewportListener(this));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        apply(page);
        setSize(900, 700);
    }

    /** Reads the page named by the options field again and shows it. */
    void refresh() {
        apply(options.textField.getText());
        render();
    }

    /** Lays the page out again at the viewport's width. */
    void relayout() {
        layoutHelper.setWidth(scrollPane.getViewport().getWidth());
    }

    private void apply(String page) {
        try {
            File file = new File(page.trim());
            settings.url = file.exists() ? file.getAbsoluteFile().toURI().toURL() : new URL(page.trim());
            settings.text = settings.url.toString();
        } catch (Exception e) {
            settings.text = page;
            settings.url = null;
        }
    }

    private void render() {
        pages.removeAll();
        int width = layoutHelper.width > 0 ? layoutHelper.width : scrollPane.getViewport().getWidth();
        if (settings.url != null && width > 0) {
            try {
                MELVATRO converter = new MELVATRO();
                converter.setHtmlWidth(width);
                BufferedImage[] images = converter.renderAsImages(settings.url, width, (int) (width * 1.4142));
                for (int i = 0; i < images.length; i++) {
                    pages.add(new JLabel(new ImageIcon(images[i])));
                }
            } catch (Exception e) {
                pages.add(new JLabel(e.toString()));
            }
        } else {
            pages.add(new JLabel("Cannot open " + settings.text));
        }
        pages.revalidate();
        pages.repaint();
    }

    public static void main(final String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java org.wellarel.melvatro.tools.PD4Browser <url or file>");
            System.exit(1);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new PD4Browser(args[0]).setVisible(true);
            }
        });
    }
}
