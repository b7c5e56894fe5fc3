/*
 * Holds the mutable state shared while one HTML document is laid out and rendered: the font cache,
 * the document root and body, the current page, the recorded page breaks, a pool of interned
 * styles, merged attributes and many output flags. Some flags get their first values from JVM
 * system properties in the constructor, and setProperties can later replace them from a Properties
 * object. The root and body can each be set once; the title, default font size and page count are
 * then derived from that root. Most other members are plain accessors over fields that other
 * stages read and write in any order.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.Page;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.parser.HtmlTagType;
import com.melvatro.util.Layout;
import com.melvatro.util.PageSettings;
import com.melvatro.util.StringEncoder;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class DocumentState {

    /**
     * The font cache is stored without a null check, so getFileCache throws a NullPointerException
     * if it was constructed with null. The intern pool is sized to the same 250-entry cap that
     * intern enforces.
     */
    public DocumentState(FontCache fontCache) {
        this.fontCache = fontCache;
        this.internPool = new ArrayList(250);
        // System.getProperty may throw a SecurityException; each lookup sits in its own try so one
        // failure leaves only that field at its earlier value and the other lookups still run.
        // Field initializers run before this body, so a failed backgroundPatterns lookup keeps
        // true, while the other two flags keep false.
        try {
            idsAsDestinations = "true".equals(System.getProperty("melvatro.ids.as.destinations", "true"));
        } catch (Exception e) {
        }
        try {
            rightToLeft = "true".equalsIgnoreCase(System.getProperty("melvatro.force.rtl", "false"));
        } catch (Exception e) {
        }
        try {
            backgroundPatterns = "true".equalsIgnoreCase(System.getProperty("melvatro.background.as.patterns", "true"));
        } catch (Exception e) {
        }
    }

    /**
     * An unordered set of vertical break positions, so hasPageBreakAfter has to scan every entry.
     */
    public HashSet<Integer> pageBreaks = new HashSet<Integer>();
    private ArrayList<StyleUtil> internPool;
    private int counter;
    private int elementIndex;
    private int nesting;
    public int depth = 0;
    /**
     * Holds -1 until setScale is called, and getScale returns it unchanged.
     */
    private double scale = -1;
    private String baseUrl;
    private URL documentUrl;
    private boolean dirty;
    private boolean pageNumbered;
    /**
     * Once this is false, setProperties no longer reads its property, so it can never be switched
     * back to true there.
     */
    public boolean backgroundPatterns = true;
    private boolean forceLayout;
    private FontCache fontCache;
    private PageSettings pageSettings;
    private Page currentPage;
    private Layout.LayoutSource layoutSource;
    private BlockElement documentRoot;
    private BlockElement bodyElement;
    private boolean defaultEnabled = true;
    private boolean pendingFlag;
    private boolean privateFlag;
    private HashMap attributeMap;
    private boolean headerEnabled;
    private String ownerPassword;
    private String userPassword;
    private boolean sortLinks;
    private boolean watermark;
    private boolean keepNewlines;
    private boolean expandBlocks = true;
    private boolean autoFont;
    private boolean autoBreak;
    private boolean autoScale;
    private boolean hyphenate;
    private boolean rightToLeft;
    private boolean strictMode;
    private boolean transparentBg;
    private boolean idsAsDestinations;
    private boolean generateTooltips;
    private boolean compressed;
    private short fontSize;
    private String title;
    Properties properties;
    private String placeholder = "###";
    private RenderContext renderer;


    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    /**
     * Returns true if any recorded break lies strictly below y. For breaks {100, 300}, y = 299
     * gives true but y = 300 gives false; an empty set always gives false.
     */
    public boolean hasPageBreakAfter(int y) {
        for (Integer pb : pageBreaks) {
            if (pb > y) {
                return true;
            }
        }
        return false;
    }

    // Returns a pooled equal instance if one exists; the pool holds at most 250 entries.
    public StyleUtil intern(StyleUtil su) {
        // The key is built only once per instance, joining toString and the style key with a bar.
        if (null == su.cacheKey) {
            su.cacheKey = su.toString() + "|" + su.getStyleKey();
        }
        // A linear search that depends on StyleUtil's equals, so a pool near its cap costs up to
        // 250 comparisons per call.
        int i = internPool.indexOf(su);
        if (i < 0) {
            if (internPool.size() < 250) {
                internPool.add(su);
                return su;
            } else {
                // When the pool is full, the caller's own instance is returned with its key
                // cleared, so a later call builds the key again.
                su.cacheKey = null;
                return su;
            }
        } else {
            return internPool.get(i);
        }
    }

    public boolean isRightToLeft() {
        return this.rightToLeft;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    /**
     * A repeated name is appended rather than replaced: adding "class" = "a" and then "class" =
     * "b" stores "a,b". The map is created on the first add.
     */
    public void addAttribute(String name, String value) {
        if (attributeMap == null) {
            attributeMap = new HashMap();
        }
        String old = (String) attributeMap.get(name);
        if (old != null) {
            value = old + "," + value;
            attributeMap.put(name, value);
        } else {
            attributeMap.put(name, value);
        }
    }

    /**
     * Returns null both before any attribute is added and for unknown names.
     */
    public String getAttribute(String name) {
        if (attributeMap == null) {
            return null;
        }
        return (String) attributeMap.get(name);
    }

    public URL getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(URL documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseurl) {
        this.baseUrl = baseurl;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    public BlockElement getDocumentRoot() {
        return documentRoot;
    }


    /**
     * The first body set wins and later calls are ignored; passing null while it is unset leaves
     * room for a later call to set it.
     */
    public void setBodyElement(BlockElement body) {
        if (bodyElement != null) {
            return;
        }
        bodyElement = body;
    }

    public BlockElement getBodyElement() {
        return bodyElement;
    }

    /**
     * The same first-wins rule as setBodyElement, and getTitle, getDefaultFontSize and
     * getPageCount all read from this root.
     */
    public void setDocumentRoot(BlockElement documentRoot) {
        if (this.documentRoot != null) {
            return;
        }
        this.documentRoot = documentRoot;
    }

    /**
     * Without a root this returns 16, the same value as getDefaultSize; with a root it follows the
     * root's font size.
     */
    public float getDefaultFontSize() {
        if (documentRoot == null) {
            return 16;
        }
        return documentRoot.getFontSize();
    }

    /**
     * A non-blank explicit title wins. Otherwise only the root's direct HEAD children are checked,
     * and within each only its direct TITLE children, so a deeper title is not found.
     */
    public String getTitle() {
        if (title != null && title.trim().length() > 0) {
            return title;
        }
        if (documentRoot == null) {
            return null;
        }
        int count = documentRoot.getChildCount();
        for (int i = 0; i < count; i++) {
            ElementNode outer = documentRoot.getChild(i);
            if (outer.getTagType() == HtmlTagType.HEAD) {
                int c2 = outer.getChildCount();
                for (int j = 0; j < c2; j++) {
                    ElementNode tnode = outer.getChild(j);
                    if (tnode.getTagType() == HtmlTagType.TITLE) {
                        // The first TITLE found is kept in the title field, so later calls return
                        // it without scanning, unless the text was blank.
                        title = tnode.getText();
                        return title;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With no root the document counts as one page.
     */
    public int getPageCount() {
        if (documentRoot != null) {
            return documentRoot.getPageCount();
        }
        return 1;
    }

    public void applyStyles(Map mi, int placement) {
    }

    public void setFontSize(short fontSize) {
        this.fontSize = fontSize;
    }

    public short getFontSize() {
        return fontSize;
    }

    public FileCache getFileCache() {
        return fontCache.fileCache;
    }

    public FontCache getFontCache() {
        return fontCache;
    }

    public boolean isTransparentBg() {
        return transparentBg;
    }

    public void setTransparentBg(boolean transparentBg) {
        this.transparentBg = transparentBg;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public boolean isForceLayout() {
        return forceLayout;
    }

    public void setForceLayout(boolean forceLayout) {
        this.forceLayout = forceLayout;
    }

    public boolean hasCurrentPage() {
        return currentPage != null;
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Page cp) {
        this.currentPage = cp;
    }

    public void setLayoutSource(Layout.LayoutSource layoutSource) {
        this.layoutSource = layoutSource;
    }

    public Layout.LayoutSource getLayoutSource() {
        return layoutSource;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    public void setElementIndex(int elementIndex) {
        this.elementIndex = elementIndex;
    }

    public int getNesting() {
        return nesting;
    }

    public void setNesting(int nesting) {
        this.nesting = nesting;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public boolean isKeepNewlines() {
        return keepNewlines;
    }

    public void setKeepNewlines(boolean k) {
        this.keepNewlines = k;
    }

    public int getDefaultSize() {
        return 16;
    }

    public String getDefaultFontFamily() {
        return "Serif";
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public String getUserPassword() {
        return userPassword;
    }

    // A missing user password falls back to "!-~" before encoding.
    public void setPasswords(String owner, String user) {
        // The owner password is stored exactly as given, while only the user password passes
        // through StringEncoder, so getUserPassword returns the encoded form.
        ownerPassword = owner;
        if (user == null) {
            user = "!-~";
        }
        userPassword = StringEncoder.encode(user);
    }

    public boolean isSortLinks() {
        return sortLinks;
    }

    public void setSortLinks(boolean sortLinks) {
        this.sortLinks = sortLinks;
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    /**
     * Returns null for every name until setProperties has been given a non-null object.
     */
    public String getProperty(String propname) {
        if (properties == null) {
            return null;
        }
        return properties.getProperty(propname);
    }

    public void setAutoFont(boolean v) {
        this.autoFont = v;
    }

    /**
     * A null argument keeps all current flags. The ids flag changes only when its property is
     * present. Tooltips and right-to-left are always overwritten and fall back to false when
     * absent, which replaces any earlier setRightToLeft call or melvatro.force.rtl system setting.
     */
    public void setProperties(Properties p) {
        this.properties = p;
        if (p != null) {
            String x = p.getProperty("melvatro.ids.as.destinations", null);
            if (x != null) {
                idsAsDestinations = "true".equals(x);
            }
            x = p.getProperty("melvatro.generate.tooltips", "false");
            generateTooltips = "true".equals(x);
            // The property is read only while the flag is still true, so a false from the system
            // property or from an earlier call sticks.
            if (backgroundPatterns) {
                x = p.getProperty("melvatro.background.as.patterns", "true");
                backgroundPatterns = "true".equalsIgnoreCase(x);
            }
            x = p.getProperty("melvatro.force.rtl", "false");
            rightToLeft = "true".equalsIgnoreCase(x);
        }
    }

    /**
     * Along with incrementDepth, this is the only method here that changes depth, but the field is
     * public, so other code may write to it directly.
     */
    public void resetDepth() {
        depth = 0;
    }

    public void incrementDepth() {
        depth++;
    }

    public boolean isIdsAsDestinations() {
        return idsAsDestinations;
    }

    public boolean isGenerateTooltips() {
        return generateTooltips;
    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    public void setPageSettings(PageSettings pageSettings) {
        this.pageSettings = pageSettings;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public boolean isExpandBlocks() {
        return expandBlocks;
    }

    public void setExpandBlocks(boolean expandBlocks) {
        this.expandBlocks = expandBlocks;
    }

    public boolean isPageNumbered() {
        return pageNumbered;
    }

    public void setPageNumbered(boolean pageNumbered) {
        this.pageNumbered = pageNumbered;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setHyphenate(boolean hyphenate) {
        this.hyphenate = hyphenate;
    }

    public boolean isHyphenate() {
        return hyphenate;
    }

    public void setCompressed(boolean v) {
        compressed = v;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public RenderContext getRenderer() {
        return renderer;
    }

    public void setRenderer(RenderContext r) {
        this.renderer = r;
    }

}
