package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.Footnote;
import org.wellarel.html.doc.view.FootnoteView;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfDeviceApi;

/**
 * A parsed HTML document: the element tree under its root, the values the page carries (title,
 * meta data, base URL, encoding, direction), the header and footer boxes, footnotes, table of
 * contents entries and page breaks found while laying out, and the flags of the conversion that
 * the elements read while they lay themselves out and paint.
 */
public class Document {

	private ResourceCache cache;
	private boolean strictParsing;
	private boolean baseOverridable;
	private BlockElement root;
	private String title;
	private HashMap meta = new HashMap();
	private URL base;
	private String encoding;
	private boolean rtl;
	private boolean legacyRtl;
	private boolean debugOn;
	private ProgressMeter progressMeter;
	private Properties runtimeProperties;

	private boolean pdfGeneration = true;
	private boolean rtfGeneration;
	private boolean headerFooterGeneration;
	private boolean footnoteGeneration;
	private boolean structuredDocumentGeneration;
	private boolean generateForms;
	private boolean generateBookmarksFromHeadings;
	private boolean generateBookmarksFromAnchors;
	private boolean hasBookmarkStructure;
	private boolean disableHyperlinks;
	private boolean legacyAbsoluteAddressSpace;
	private boolean enableTableBreaks;
	private boolean disableArabicConversion;
	private boolean useNativeImageObjects;
	private boolean mobileOptimize;
	private int mobileWidthRestriction = -1;
	private String formFont;

	private int initialUserSpaceWidth = 800;
	private int initialPageWidth;
	private int initialPageHeight;
	private int height;

	/** Y positions (document coordinates) where a forced page break follows. */
	public List pageBreaks = new ArrayList();
	/** When set, tables avoid breaking rows across pages. */
	public boolean pageBreakAvoidance = false;
	/** Counts debug events (printed by the converter in debug mode). */
	public int debugCounter = 0;

	private TableElement tocTable;
	private boolean tocDefined;
	private String tocNumPlaceholder = "###";
	private int tocPageNumberCorrection;
	private HashMap tocPageEntries = new HashMap();

	private List headers = new ArrayList();
	private List footers = new ArrayList();
	private Vector footnotes = new Vector();

	public Document(ResourceCache cache, boolean strictParsing, boolean baseOverridable) {
		this.cache = cache;
		this.strictParsing = strictParsing;
		this.baseOverridable = baseOverridable;
	}

	// ------------------------------------------------------------------ tree, layout and paint

	public BlockElement getRoot() {
		return root;
	}

	public void setRoot(BlockElement root) {
		this.root = root;
	}

	/** Lays the tree out at the given width; the document's height follows. */
	public void layout(int width) {
		if (root == null) {
			height = 0;
			return;
		}
		pageBreaks.clear();
		collectBoxes(root);
		LayoutArea area = new LayoutArea(0, 0, width, 0);
		root.layout(area, 0);
		height = root.getTop() + root.getFullHeight();
		height = Math.max(height, root.getBottomExtent(0));
	}

	public int getHeight() {
		return height;
	}

	/** Paints the tree; the elements write PDF structure (bookmarks, links) on a PD4Device only. */
	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (g != null && !rtfGeneration) {
			pdfGeneration = g instanceof PD4Device;
		}
		// the forced breaks of page-break-before/-after that fall on the part painted now
		if (g instanceof PdfDeviceApi && clip != null && !headerFooterGeneration) {
			for (Iterator it = pageBreaks.iterator(); it.hasNext();) {
				int at = y + ((Integer) it.next()).intValue();
				if (at > clip.y && at < clip.y + clip.height) {
					((PdfDeviceApi) g).pageBreak(at);
				}
			}
		}
		if (root != null) {
			root.paint(x, y, clip, g);
		}
	}

	/** The number of elements of the tree (the progress meter counts them). */
	public int countBlocks() {
		return root == null ? 0 : count(root);
	}

	private int count(Element e) {
		int n = 1;
		for (int i = 0; i < e.getChildCount(); i++) {
			n += count(e.getChild(i));
		}
		return n;
	}

	/**
	 * Header and footer boxes leave the flow: they are taken out of their parents' children and
	 * kept for getHeader and getFooter.
	 */
	private void collectBoxes(Element e) {
		for (int i = 0; i < e.getChildCount(); i++) {
			Element child = e.getChild(i);
			if (child instanceof Box) {
				Box box = (Box) child;
				if (box.getKind() == HtmlElements.MELVATRO_PAGE_FOOTER) {
					footers.add(box);
				} else {
					headers.add(box);
				}
				if (e instanceof BranchElement && ((BranchElement) e).getChildren() != null) {
					((BranchElement) e).getChildren().remove(i);
					i--;
				}
				// the box keeps its parent, so its styles still inherit from there
				continue;
			}
			collectBoxes(child);
		}
	}

	public void addHeader(Box box) {
		headers.add(box);
	}

	public void addFooter(Box box) {
		footers.add(box);
	}

	/** The header for the page: the last box whose scope takes the page number. */
	public Box getHeader(int pageOffset, int limit, int pageNumber) {
		return findBox(headers, pageNumber);
	}

	public Box getFooter(int pageOffset, int limit, int pageNumber) {
		return findBox(footers, pageNumber);
	}

	public Box getFirstHeader() {
		return findBox(headers, 1);
	}

	public Box getFirstFooter() {
		return findBox(footers, 1);
	}

	private Box findBox(List boxes, int pageNumber) {
		Box found = null;
		for (Iterator it = boxes.iterator(); it.hasNext();) {
			Box box = (Box) it.next();
			if (box.appliesTo(pageNumber)) {
				found = box;
			}
		}
		return found;
	}

	/** Substitutes $[name] place holders of the text with the values of the map. */
	public void substitutePlaceholders(Map values, int hash) {
		if (root != null && values != null) {
			root.applyVariables(values, hash);
		}
	}

	/** Splits text mixing scripts into runs of one script, so each run gets a font that has its glyphs. */
	public void splitContentElementsByScriptGroups() {
		if (root != null) {
			root.expandTextNodes();
		}
	}

	// ------------------------------------------------------------------ footnotes

	public void addFootnote(FootnoteView view) {
		for (Iterator it = footnotes.iterator(); it.hasNext();) {
			if (((Footnote) it.next()).getView() == view) {
				return;
			}
		}
		footnotes.add(new Footnote(view));
	}

	/** The footnotes of a page (0-based index), or null when it has none. */
	public Vector getFootnotes(int page) {
		Vector result = null;
		for (Iterator it = footnotes.iterator(); it.hasNext();) {
			Footnote f = (Footnote) it.next();
			if (f.getPageIndex() == page) {
				if (result == null) {
					result = new Vector();
				}
				result.add(f);
			}
		}
		return result;
	}

	public void resetFootnotes() {
		footnotes.clear();
	}

	public boolean isFootnoteGeneration() {
		return footnoteGeneration;
	}

	public void setFootnoteGeneration(boolean b) {
		footnoteGeneration = b;
	}

	// ------------------------------------------------------------------ page breaks and sizes

	/** Whether a forced page break lies below y. */
	public boolean arePageBreaksBelow(int y) {
		for (Iterator it = pageBreaks.iterator(); it.hasNext();) {
			if (((Integer) it.next()).intValue() > y) {
				return true;
			}
		}
		return false;
	}

	public int getInitialUserSpaceWidth() {
		return initialUserSpaceWidth;
	}

	public void setInitialUserSpaceWidth(int w) {
		initialUserSpaceWidth = w;
	}

	public void setInitialPageSize(int width, int height) {
		initialPageWidth = width;
		initialPageHeight = height;
	}

	/** The page size as "WIDTHxHEIGHT", or null when none was set. */
	public String getInitialPageSize() {
		if (initialPageWidth <= 0 || initialPageHeight <= 0) {
			return null;
		}
		return initialPageWidth + "x" + initialPageHeight;
	}

	/** The height of a page in HTML pixels: the page height scaled to the user space width. */
	public int getUserSpaceHeight() {
		if (initialPageWidth <= 0 || initialPageHeight <= 0) {
			return initialUserSpaceWidth * 1414 / 1000;
		}
		return (int) ((long) initialUserSpaceWidth * initialPageHeight / initialPageWidth);
	}

	/** The left margin of the BODY element. */
	public int getLeftBodyMargin() {
		Element body = getBody();
		return body == null ? 0 : body.getMarginLeft() + body.getBorderLeft() + body.getPaddingLeft();
	}

	public int getHorizontalBodyMargins() {
		Element body = getBody();
		return body == null ? 0 : body.getHorizontalInsets();
	}

	private Element getBody() {
		if (root == null) {
			return null;
		}
		if (root.getKind() == HtmlElements.BODY) {
			return root;
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChild(i).getKind() == HtmlElements.BODY) {
				return root.getChild(i);
			}
		}
		return null;
	}

	/** The font size of the root element, 16 without one. */
	public int getBaseFontSize() {
		return root == null ? 16 : root.getFontSize();
	}

	// ------------------------------------------------------------------ table of contents

	public TableElement getTocTable() {
		return tocTable;
	}

	public void setTocTable(TableElement tocTable) {
		this.tocTable = tocTable;
		tocDefined = tocTable != null;
	}

	public boolean isTocDefined() {
		return tocDefined;
	}

	public void setTocDefined(boolean b) {
		tocDefined = b;
	}

	public String getTocNumPlaceholder() {
		return tocNumPlaceholder;
	}

	public void setTocNumPlaceholder(String s) {
		tocNumPlaceholder = s;
	}

	public int getTocPageNumberCorrection() {
		return tocPageNumberCorrection;
	}

	public void setTocPageNumberCorrection(int n) {
		tocPageNumberCorrection = n;
	}

	/** Registers the text that shows the page number of the heading with the anchor. */
	public void addTocPageEntry(String anchor, TextElement text) {
		tocPageEntries.put(anchor, text);
	}

	public TextElement getTocPageEntry(String anchor) {
		return (TextElement) tocPageEntries.get(anchor);
	}

	// ------------------------------------------------------------------ resources and fonts

	public ResourceCache getDataCache() {
		return cache;
	}

	/** The font for the families, style and size, from the resource cache. */
	public FontFace getFont(String[] families, int style, float size, boolean bold, String text) {
		if (cache == null) {
			return null;
		}
		return cache.getFontMetrics(families, style, size, bold, text);
	}

	public URL getBase() {
		return base;
	}

	public void setBase(URL base) {
		this.base = base;
	}

	public boolean isStrictParsing() {
		return strictParsing;
	}

	public boolean isBaseOverridable() {
		return baseOverridable;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** The canonical name of a charset, or the name itself when the JVM does not know it. */
	public static String getEncodingName(String name) {
		try {
			return Charset.forName(name).name();
		} catch (Exception e) {
			return name;
		}
	}

	/** Whether two charset names (or aliases) name the same charset. */
	public static boolean charsetsEqual(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return getEncodingName(a).equalsIgnoreCase(getEncodingName(b));
	}

	// ------------------------------------------------------------------ title and meta data

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addMeta(String name, String content) {
		meta.put(name, content);
	}

	public String getMeta(String name) {
		return (String) meta.get(name);
	}

	public Properties getRuntimeProperties() {
		return runtimeProperties;
	}

	public void setRuntimeProperties(Properties p) {
		runtimeProperties = p;
	}

	public ProgressMeter getProgressMeter() {
		return progressMeter;
	}

	public void setProgressMeter(ProgressMeter p) {
		progressMeter = p;
	}

	// ------------------------------------------------------------------ flags

	public boolean isPdfGeneration() {
		return pdfGeneration && !rtfGeneration;
	}

	/** Painting on a screen or image device rather than into a PDF. */
	public void setPdfGeneration(boolean b) {
		pdfGeneration = b;
	}

	public boolean isRtfGeneration() {
		return rtfGeneration;
	}

	public void setRtfGeneration(boolean b) {
		rtfGeneration = b;
	}

	public boolean isHeaderfooterGeneration() {
		return headerFooterGeneration;
	}

	public void setHeaderFooterGeneration(boolean b) {
		headerFooterGeneration = b;
	}

	public boolean isStructuredDocumentGeneration() {
		return structuredDocumentGeneration;
	}

	public void setStructuredDocumentGeneration(boolean b) {
		structuredDocumentGeneration = b;
	}

	public boolean isGenerateForms() {
		return generateForms;
	}

	public void setGenerateForms(boolean b) {
		generateForms = b;
	}

	public boolean isGenerateBookmarksFromHeadings() {
		return generateBookmarksFromHeadings;
	}

	public void setGenerateBookmarksFromHeadings(boolean b) {
		generateBookmarksFromHeadings = b;
	}

	public boolean isGenerateBookmarksFromAnchors() {
		return generateBookmarksFromAnchors;
	}

	public void setGenerateBookmarksFromAnchors(boolean b) {
		generateBookmarksFromAnchors = b;
	}

	/** Element ids become named destinations, so links to "#id" reach them. */
	public boolean useIdsAsDestinations() {
		return true;
	}

	public boolean hasBookmarkStructure() {
		return hasBookmarkStructure;
	}

	public void setHasBookmarkStructure(boolean b) {
		hasBookmarkStructure = b;
	}

	public boolean isDisableHyperlinks() {
		return disableHyperlinks;
	}

	public void setDisableHyperlinks(boolean b) {
		disableHyperlinks = b;
	}

	public boolean isLegacyAbsoluteAddressSpace() {
		return legacyAbsoluteAddressSpace;
	}

	public void setLegacyAbsoluteAddressSpace(boolean b) {
		legacyAbsoluteAddressSpace = b;
	}

	public boolean isEnableTableBreaks() {
		return enableTableBreaks;
	}

	public void setEnableTableBreaks(boolean b) {
		enableTableBreaks = b;
	}

	public boolean disableArabicConversion() {
		return disableArabicConversion;
	}

	public void setDisableArabicConversion(boolean b) {
		disableArabicConversion = b;
	}

	public boolean useNativeImageObjects() {
		return useNativeImageObjects;
	}

	public void setUseNativeImageObjects(boolean b) {
		useNativeImageObjects = b;
	}

	public boolean isMobileOptimize() {
		return mobileOptimize;
	}

	public void setMobileOptimize(boolean b) {
		mobileOptimize = b;
	}

	public int getMobileWidthRestriction() {
		return mobileWidthRestriction;
	}

	public void setMobileWidthRestriction(int w) {
		mobileWidthRestriction = w;
	}

	public String getFormFont() {
		return formFont;
	}

	public void setFormFont(String formFont) {
		this.formFont = formFont;
	}

	public boolean isRtl() {
		return rtl;
	}

	public void setRtl(boolean b) {
		rtl = b;
	}

	public boolean isLegacyRtl() {
		return legacyRtl;
	}

	public void setLegacyRtl(boolean b) {
		legacyRtl = b;
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	public void setDebugOn(boolean b) {
		debugOn = b;
	}
}
