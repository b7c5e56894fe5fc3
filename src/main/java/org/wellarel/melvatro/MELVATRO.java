/*
 * Converts HTML, given as readers, strings or URLs, into PDF, RTF or page images. Setters store
 * conversion settings in fields, and most also append a line to the callParams log. A render or
 * renderAsImages call then records its input and output and dispatches on outputFormat to
 * renderPdf, renderRtf or renderImages. renderPdf parses and lays out each document, paints it
 * page by page onto a PD4Device, and then makes extra passes over all pages for backgrounds, page
 * marks, inline headers, footers and footnotes, watermarks and merged pages. At the end of a run
 * resetState clears the per-render inputs. Page geometry, styles, fonts, flags and the resource
 * cache carry over to the next render on the same instance.
 */
package org.wellarel.melvatro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellarel.cache.CookieManager;
import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.Box;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.MELVATROHtmlParser;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.doc.view.Footnote;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PD4OutputStream;
import org.wellarel.melvatro.pdf.PngRenderer;
import org.wellarel.melvatro.pdf.RtfGraphics2D;
import org.wellarel.melvatro.pdf.TiffRenderer;
import org.wellarel.melvatro.pdf.parser.ParsedPages;

/**
 * Converts HTML to PDF and gives access to different properties of the
 * conversion process.
 */
public class MELVATRO extends PD4Constants{
    
    /**
     * Base version text; getVersion adds the edition suffixes to it.
     */
    private static String versionNumber = "380fx9";
    /**
     * Single-document source. renderPdf and the other render paths test this field before
     * htmlReaders and urls, so it takes precedence when more than one is set.
     */
    private Reader htmlReader;
    /**
     * Multi-document source; each reader becomes one document that starts on a new page.
     */
    private Reader[] htmlReaders;
    private OutputStream output;
    private URL baseUrl;
    /**
     * URL sources. For a single URL, baseUrl is set to the same URL; for an array, each parser is
     * built from its URL alone.
     */
    private URL[] urls;
    /**
     * Page size in points. setPageSizeMM converts millimetres before storing anything here.
     */
    private Dimension pageSize = A4;
    /**
     * Insets in points in AWT order top, left, bottom, right, so the default is 25 top, 50 left,
     * 25 bottom and 25 right. These are the outer margins; renderPdf derives a larger copy for the
     * content area.
     */
    private Insets pageInsets = new Insets(25, 50, 25, 25);
    /**
     * Layout width in HTML pixels. adjustHtmlWidth and fitPageVertically can overwrite it during
     * renderPdf, and resetState does not restore it, so the new width carries into later renders.
     */
    private int htmlWidth = 640;
    private boolean adjustWidth = false;
    private boolean fitVertically = false;
    private boolean protectDimensions = false;
    private boolean interpolate = false;
    private boolean imageSplit = true;
    private String authorName = null;
    private String documentTitle = null;
    private PD4PageMark headerMark = null;
    private PD4PageMark footerMark = null;
    /**
     * User password passed to the device. Null means no password; setPermissions turns a blank
     * string into null.
     */
    private String permissions = null;
    private boolean permissionFlag = true;
    /**
     * Access flags from setPermissions, passed to PD4Device.setPassword together with permissions
     * and permissionFlag.
     */
    private int permissionBits = 0;
    private boolean tableBreaks = false;
    /**
     * Placeholder values from setDynamicParams. The first map passed in is stored by reference,
     * and measureHeaderFooter, paintHeaderFooterPage and fillRtfHeaderFooter put title, page and
     * total into it.
     */
    private Map dynamicParams = null;
    /**
     * Map from action name to script, filled by addDocumentActionHandler and handed to the device
     * in renderPdf.
     */
    private Map documentActions = null;
    private String ttfPath;
    private boolean embedTtf;
    private String defaultTtfPath;
    private String defaultTtfFamily;
    private String defaultTtfStyle;
    private boolean generateForms = false;
    private String formFont;
    /**
     * Running log of settings and environment, handed to each PD4Device. It is never cleared;
     * resetState only appends a "% ." line, so the log keeps growing across renders on one
     * instance.
     */
    private StringBuffer callParams = new StringBuffer();
    private boolean debugEnabled = false;
    private boolean profileEnabled = false;
    private String encoding;
    private boolean bookmarksFromHeadings = false;
    private boolean bookmarksFromAnchors = false;
    private boolean hyperlinksDisabled = false;
    private boolean ignoreCharset = false;
    /**
     * Up to 40 extra style sheets passed to every parser through setMoreStyles. Slots are filled
     * from index 0 without gaps, which resetAddedStyles relies on when it stops at the first null.
     */
    MELVATROHtmlParser.AdditionalStyle[] additionalStyles = new MELVATROHtmlParser.AdditionalStyle[40];
    /**
     * Static, so one handler serves every instance. The first constructor that finds the
     * melvatro.config.file property creates and initializes it.
     */
    private static PD4ConfigHandler configHandler;
    private String sessionId;
    private CookieManager cookieManager;
    private ServletContext servletContext;
    /**
     * Set only by addStyle with the marker string, and cleared by resetState.
     */
    private boolean calledFromTaglib = false;
    private int columns = 1;
    /**
     * Gap between columns in points; generateMulticolumn converts millimetre values first.
     */
    private int columnGap = 0;
    private boolean legacyRtl;
    private Properties extraProperties;
    private String pageRange;
    /**
     * Results of the last PDF render, read back through getLastRenderInfo.
     */
    private int lastTotalPages;
    private int lastDocHeight;
    private int lastRightEdge;
    private boolean printDialog;
    /**
     * PDF/A status messages of the last render; renderPdf replaces the vector at the start of each
     * run.
     */
    private Vector statusMessages = new Vector();
    private boolean pdfa = false;
    private static boolean licensedDms = false;
    private String outputFormat = "pdf";
    /**
     * Resource cache handed to the first parser of a render. Each parser returns a cache that is
     * passed on to the next one, and the final cache is stored back here, so resources loaded in
     * one render are reused by the next until clearCache or setCache.
     */
    private ResourceCache cache = null;
    /**
     * Map from 0-based page index to the page number to print, built in renderPdf when the device
     * reports an overridden page number.
     */
    private HashMap pageNumbers;
    /**
     * Records that setPermissions was called, so that a PDF/A render can report that the call was
     * ignored.
     */
    private boolean permissionsSet;
    private boolean legacyAbsoluteAddressSpace = false;
    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * First printed page number. setDynamicParams and renderRtf can change it, and resetState does
     * not reset it.
     */
    private int initialPageNumber = 1;
    /**
     * Image size for image output; -1 means buildLayoutDocument derives it from htmlWidth and the
     * predicted page height. Once derived, the value stays in place for later renders.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * PDF to merge, set by merge(). renderPdf uses the stream when both the stream and the reader
     * are set.
     */
    private InputStream mergeStream;
    private Reader mergeReader;
    /**
     * Page range and flag shared by both merge methods, so the last merge call decides them.
     */
    private int mergeFirstPage;
    private int mergeLastPage;
    private boolean mergeFlag;
    private PD4ProgressListener progressListener;
    /**
     * Meter built in renderPdf from progressListener; it is null when no listener is set.
     */
    private ProgressMeter progressMeter;

    /**
     * Loaded on demand and used only as a source of a class loader for the config handler class.
     */
    static Class resourceCacheClass;


    /**
     * Tells if this version works in a demo mode.
     *
     * @return true in demo mode
     */
    public final static boolean isDemoMode(){
        // The result comes from PD4OutputStream's static state, not from this instance's
        // debugEnabled field.
        return PD4OutputStream.isDebugEnabled();
    }


    /**
     * Tells if this is the Professional Edition of the MELVATRO tool.
     *
     * @return true if it is MELVATRO Pro.
     */
    public final static boolean isPro() {
        return true;
    }


    /**
     * Returns the current version of MELVATRO.
     *
     * @return the version of MELVATRO.
     */
    public static String getVersion(){
        // With licensedDms false this yields "380fx9 Pro".
        return versionNumber + (isPro() ? " Pro" : "") + (licensedDms ? " DMS" : "");
    }


    /**
     * Instantiate a new MELVATRO object, the main class used to create the PDF output.
     */
    public MELVATRO(){

        // Any failure while setting up the config handler is swallowed, so the instance is still
        // built with the defaults and configHandler stays null.
        try {
            String conf = System.getProperty("melvatro.config.file");

            // Runs only while no handler exists, so init sees only the first instance that meets
            // the property.
            if (conf != null && configHandler == null) {
                String chc = System.getProperty("melvatro.config.handler.class");

                if (chc != null) {
                    Class cl = null;

                    try {
                        // The handler class is looked up three ways in turn: Class.forName, the
                        // thread's context class loader, and the class loader that loaded
                        // ResourceCache.
                        cl = Class.forName(chc);
                    } catch (ClassNotFoundException ex) {
                        try {
                            cl = Thread.currentThread().getContextClassLoader().loadClass(chc);
                        } catch (ClassNotFoundException ex1) {
                            if (resourceCacheClass == null) {
                                resourceCacheClass = classForName("org.wellarel.cache.ResourceCache");
                            }
                            cl = resourceCacheClass.getClassLoader().loadClass(chc);
                        }
                    }

                    if (cl != null) {
                        // Needs a public no-argument constructor. A class that is not a
                        // PD4ConfigHandler fails the cast, and the catch below swallows the error.
                        configHandler = (PD4ConfigHandler) cl.newInstance();
                    }
                } else {
                    configHandler = new PD4ConfigHandler();
                }

                if (configHandler != null) {
                    configHandler.init(this, conf);
                }
            }

            // A non-deferred handler applies its settings to each new instance here. A deferred
            // one is applied at the start of every renderPdf call instead.
            if (configHandler != null && !configHandler.deferred) {
                callParams.append("% extra config begin\n");
                configHandler.apply(this);
                callParams.append("% extra config end\n");
            }
        } catch (Throwable e) {
        }

        cache = null;

        // Environment details open the call log of each instance.
        callParams.append("% MELVATRO version: " + getVersion() + "\n");
        callParams.append("% JDK version: " + System.getProperty("java.version") + "\n");
        callParams.append("% OS version: " + System.getProperty("os.name") + " ");
        callParams.append(System.getProperty("os.version") + "\n");

        try {
            callParams.append("% File encoding: " + System.getProperty("file.encoding") + "\n");
        } catch (Throwable e) {
        }

        try {
            // Same switch as the melvatro.absolute.address.space key of setDynamicParams, taken
            // here from a system property.
            if ("document".equalsIgnoreCase(System.getProperty("melvatro.absolute.address.space"))) {
                legacyAbsoluteAddressSpace = true;
            }
        } catch (Throwable e) {
        }

        try {
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.legacy.rtl.mode"))) {
                legacyRtl = true;
            }
        } catch (Throwable e) {
        }

        // Each instance has its own cookie store, so cookies from setCookie stay in place for
        // every render of this instance.
        cookieManager = new CookieManager();

        try {
            // This style takes slot 0 of additionalStyles, so resetAddedStyles removes it along
            // with the user's styles.
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.legacy.body.margin", "false"))) {
                addStyle("BODY { margin: 0; padding: 8 }", false);
            }
        } catch (Throwable e) {
        }
    }


    /**
     * Sets a PDF document, read from the stream, to be merged with the newly
     * rendered PDF. Takes effect for PDF output of the render() methods only.
     *
     * @param inputStream the PDF document to merge
     * @param fromPage first page to merge
     * @param toPage last page to merge
     * @param oddOrEven page selection flag passed on to the merging
     */
    public void merge(java.io.InputStream inputStream, int fromPage, int toPage, boolean oddOrEven) {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
        }

        // Only renderPdf reads the merge source; RTF and image output ignore it. resetState drops
        // the source after the render, so merge must be called again before each render.
        mergeStream = inputStream;
        mergeFirstPage = fromPage;
        mergeLastPage = toPage;
        mergeFlag = oddOrEven;
    }


    /**
     * Sets a PDF document, read from the reader, to be merged with the newly
     * rendered PDF. Takes effect for PDF output of the render() methods only.
     *
     * @param inputReader the PDF document to merge
     * @param fromPage first page to merge
     * @param toPage last page to merge
     * @param oddOrEven page selection flag passed on to the merging
     */
    public void merge(java.io.Reader inputReader, int fromPage, int toPage, boolean oddOrEven) {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
        }

        mergeReader = inputReader;
        mergeFirstPage = fromPage;
        mergeLastPage = toPage;
        mergeFlag = oddOrEven;
    }


    /**
     * Converts the HTML document read from the given reader into PDF
     * and writes it to the output stream. The reader's encoding is used
     * as the document encoding.
     *
     * @param inputStreamReader the HTML document source
     * @param outputStream receives the PDF document
     */
    public void render(InputStreamReader inputStreamReader, OutputStream outputStream) throws InvalidParameterException, IOException{
        if (inputStreamReader == null) throw new InvalidParameterException("input stream reader is null");
        if (outputStream == null) throw new InvalidParameterException("output stream is null");

        htmlReader = inputStreamReader;
        output = outputStream;
        // The reader's encoding replaces any value set earlier through overrideDocumentEncoding.
        encoding = inputStreamReader.getEncoding();

        renderPdf();
    }


    /**
     * Converts the HTML document read from the given string reader into PDF
     * and writes it to the output stream.
     *
     * @param inputStreamReader the HTML document source
     * @param outputStream receives the PDF document
     */
    public void render(StringReader inputStreamReader, OutputStream outputStream) throws InvalidParameterException, IOException {
        if (inputStreamReader == null) throw new InvalidParameterException("input stream reader is null");
        if (outputStream == null) throw new InvalidParameterException("output stream is null");

        // The encoding stays as set before the call. If it is null, renderPdf falls back to the
        // file.encoding property or ISO8859_1.
        htmlReader = inputStreamReader;
        output = outputStream;

        renderPdf();
    }


    /**
     * Converts the HTML document read from the given reader into PDF
     * and writes it to the output stream.
     *
     * @param inputStreamReader the HTML document source
     * @param outputStream receives the PDF document
     * @param documentBase the base URL of the document, must not be null
     */
    public void render(InputStreamReader inputStreamReader, OutputStream outputStream, URL documentBase) throws InvalidParameterException, IOException {
        // A null reader fails here on getEncoding before the delegate's own null check runs.
        if (documentBase == null)
            throw new InvalidParameterException("document base is null. use another render() method");

        baseUrl = documentBase;
        encoding = inputStreamReader.getEncoding();

        render(inputStreamReader, outputStream);
    }


    /**
     * Converts the HTML document read from the given string reader into PDF
     * and writes it to the output stream.
     *
     * @param inputStreamReader the HTML document source
     * @param outputStream receives the PDF document
     * @param documentBase the base URL of the document, must not be null
     * @param actualEncoding the source character encoding; "default" selects
     *      the platform's default encoding
     */
    public void render(StringReader inputStreamReader, OutputStream outputStream, URL documentBase,
                       String actualEncoding) throws InvalidParameterException, IOException {
        // "default" selects the platform encoding and keeps any charset declared in the document.
        // Any other value also sets ignoreCharset, and resetState does not clear that flag.
        if ("default".equalsIgnoreCase(actualEncoding)) {
            try {
                encoding = System.getProperty("file.encoding", "ISO8859_1");
            } catch (Throwable th) {
                encoding = "ISO8859_1";
            }
        } else {
            encoding = actualEncoding;
            ignoreCharset = true;
        }

        render(inputStreamReader, outputStream, documentBase);
    }


    /**
     * Converts the HTML document read from the given string reader into PDF
     * and writes it to the output stream.
     *
     * @param inputStreamReader the HTML document source
     * @param outputStream receives the PDF document
     * @param documentBase the base URL of the document, must not be null
     */
    public void render(StringReader inputStreamReader, OutputStream outputStream, URL documentBase) throws InvalidParameterException, IOException {
        if (documentBase == null)
            throw new InvalidParameterException("document base is null. use another render() method");

        baseUrl = documentBase;

        render(inputStreamReader, outputStream);
    }


    /**
     * Converts an array of HTML documents into one PDF document and writes
     * it to the output stream. Each following document starts on a new page.
     *
     * @param inputStreamReaders array of HTML document sources
     * @param outputStream receives the PDF document
     * @param documentBase the base URL of the documents
     */
    public void render(StringReader[] inputStreamReaders, OutputStream outputStream,
                       URL documentBase) throws InvalidParameterException, IOException{

        if (inputStreamReaders == null)
            throw new InvalidParameterException("input stream reader array is null");
        if (inputStreamReaders.length < 1)
            throw new InvalidParameterException("input stream reader array is empty");
        if (outputStream == null)
            throw new InvalidParameterException("output stream is null");

        // Unlike the single-reader variants, a null documentBase is accepted here and stored as it
        // is.
        baseUrl = documentBase;
        htmlReaders = inputStreamReaders;
        output = outputStream;

        renderPdf();
    }


    /**
     * Converts the HTML document at the given URL into PDF and writes it
     * to the output stream.
     *
     * @param htmlUrl the HTML document location
     * @param outputStream receives the PDF document
     */
    public void render(String htmlUrl, OutputStream outputStream)
               throws MalformedURLException, InvalidParameterException, IOException{
        // A malformed string fails in the URL constructor before any state is changed.
        render(new URL(htmlUrl), outputStream);
    }

    /**
     * Converts the HTML document at the given URL into PDF and writes it
     * to the output stream.
     *
     * @param htmlUrl the HTML document location
     * @param outputStream receives the PDF document
     */
    public void render(java.net.URL htmlUrl, OutputStream outputStream) throws InvalidParameterException, IOException{

        if (htmlUrl == null) throw new InvalidParameterException("URL is null");
        if (outputStream == null) throw new InvalidParameterException("output stream is null");

        callParams.append("% call with URL\n");
        // Stored as a one-element array so that renderPdf's loop handles one URL and several URLs
        // alike.
        urls = new java.net.URL[1];
        urls[0] = htmlUrl;
        baseUrl = htmlUrl;
        output = outputStream;

        renderPdf();
    }


    /**
     * Converts the HTML documents at the given URLs into one PDF document
     * and writes it to the output stream. Each following document starts
     * on a new page.
     *
     * @param htmlUrls array of HTML document locations
     * @param outputStream receives the PDF document
     */
    public void render(java.net.URL[] htmlUrls, OutputStream outputStream) throws InvalidParameterException, IOException{

        if (htmlUrls == null || htmlUrls.length == 0)
            throw new InvalidParameterException("array of URLs is null or empty");
        if (outputStream == null) throw new InvalidParameterException("output stream is null");
        for (int i = 0; i < htmlUrls.length; i++) {
            if (htmlUrls[i] == null)
                throw new InvalidParameterException("array of URLs contains a null value (index=" + i + ")");
        }

        callParams.append("% call with URL[]\n");
        // The caller's array is stored as it is, and baseUrl is left unchanged.
        urls = htmlUrls;
        output = outputStream;

        renderPdf();
    }


    /**
     * Enables debug output.
     */
    public void enableDebugInfo() {
        debugEnabled = true;
    }


    /**
     * Renders the HTML document at the given URL as page images.
     *
     * @param htmlUrl the HTML document location
     * @param imageWidth desired image width
     * @param imageHeight desired image height
     * @return the page images, an empty array if none were produced
     */
    public BufferedImage[] renderAsImages(URL htmlUrl, int imageWidth, int imageHeight)
                           throws IOException {

        if (htmlUrl == null) throw new InvalidParameterException("URL is null");

        urls = new java.net.URL[1];
        urls[0] = htmlUrl;
        baseUrl = htmlUrl;

        // buildLayoutDocument sizes the image fields from htmlWidth when they are negative, but
        // the PngRenderer call gets this method's own imageWidth and imageHeight parameters, which
        // shadow those fields.
        Document doc = buildLayoutDocument();
        Vector images = new PngRenderer().render(doc, imageWidth, imageHeight,
                                                 debugEnabled);

        // Clears the sources so that a later render does not pick up this URL.
        resetState();

        // A null or empty result from the renderer becomes an empty array, never null.
        if (images != null && images.size() > 0) {
            BufferedImage[] imgs = new BufferedImage[images.size()];

            for (int i = 0; i < images.size(); i++) {
                imgs[i] = (BufferedImage)images.elementAt(i);
            }

            return imgs;
        }

        return new BufferedImage[0];
    }


    /**
     * Renders the given HTML source as page images.
     *
     * @param htmlSource the HTML document source
     * @param documentBase the base URL for the document
     * @param imageWidth desired image width
     * @param imageHeight desired image height
     * @return the page images, an empty array if none were produced
     */
    public BufferedImage[] renderAsImages(StringReader htmlSource,
                                          URL documentBase,
                                          int imageWidth,
                                          int imageHeight) throws IOException{
        if (htmlSource == null) throw new InvalidParameterException("input stream reader is null");

        // output is never set on this path; the images are returned instead of written.
        htmlReader = htmlSource;
        baseUrl = documentBase;
        Document doc = buildLayoutDocument();
        Vector images = new PngRenderer().render(doc, imageWidth, imageHeight,
                                                 debugEnabled);

        resetState();

        if (images != null && images.size() > 0) {
            BufferedImage[] imgs = new BufferedImage[images.size()];

            for (int i = 0; i < images.size(); i++) {
                imgs[i] = (BufferedImage)images.elementAt(i);
            }

            return imgs;
        }

        return new BufferedImage[0];
    }


    /**
     * Sets the location of TrueType fonts to use.
     *
     * @param ttfPath location of the TrueType fonts
     * @param embed set true to embed the used fonts into the PDF document
     *
     * @throws java.io.FileNotFoundException if the TTF path is not correct.
     */
    public void useTTF(String ttfPath, boolean embed) throws FileNotFoundException {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: useTTF() takes no effect in non-Pro MELVATRO versions");
        }
        callParams.append("% ttf: " + ttfPath + "\n");

        // The path is stored for the parsers and for PD4Device.embedFontsFrom. Because it is
        // non-null, renderPdf and paintHtmlPageMarks also split content by script groups.
        this.ttfPath = ttfPath;
        embedTtf = embed;
    }


    /**
     * Enables or disables creation of form input elements as PDF forms.
     *
     * @param generateForms set true if form input elements should be
     *      rendered as PDF forms.
     * @param formFont font for the form elements
     */
    public void generatePdfForms(boolean generateForms, String formFont) {
        callParams.append("% pdfforms: " + generateForms + ", " + formFont + "\n");
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }

        this.generateForms = generateForms;
        this.formFont = formFont;
    }


    /**
     * Sets up multicolumn output.
     *
     * @param columns number of columns; values below 1 are treated as 1
     * @param gap space between columns
     * @param allowMillimeters true if the gap is given in millimeters,
     *      false if it is given in points
     */
    public void generateMulticolumn(int columns, int gap, boolean allowMillimeters) {
        callParams.append("% multicolumn: " + columns + ", " + gap + (allowMillimeters ? "mm" : "pt") + "\n");
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
        }

        // Example: columns 0 with gap 5 mm gives 1 column and a gap of translate(5) = (int)(14.175
        // + 0.5) = 14 points.
        this.columns = Math.max(1, columns);
        if (allowMillimeters) {
            this.columnGap = this.translate(gap);
        } else {
            this.columnGap = gap;
        }
    }


    /**
     * Sets the servlet context used when loading resources.
     *
     * @param context the current ServletContext
     */
    public void useServletContext(ServletContext context) {
        callParams.append("% useServletContext\n");
        this.servletContext = context;
    }


    /**
     * Sets the servlet request and response used when loading resources.
     *
     * @param request is the current HttpServletRequest
     * @param response is the current HttpServletResponse
     */
    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }


    /**
     * Sets the default TrueType fonts.
     *
     * @param ttfPath the path to the directory containing the ttf files
     * @param fontName the name of the default font
     * @param encoding the font encoding
     */
    public void setDefaultTTFs(String ttfPath, String fontName, String encoding) {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro MELVATRO versions");
        }

        callParams.append("% defTTF: " + ttfPath + "/" + fontName + "/" + encoding + "\n");
        // The argument named encoding is kept in defaultTtfStyle and passed to every parser in
        // that position.
        defaultTtfStyle = encoding;
        defaultTtfFamily = fontName;
        defaultTtfPath = ttfPath;
    }

    /**
     * Records the setting in the call log only; it has no other effect.
     *
     * @param enable the setting to record
     */
    public void enableRenderingPatch(boolean enable) {
        callParams.append("% patch: " + enable + "\n");
    }


    /**
     * Records the setting in the call log only; it has no other effect.
     *
     * @param useMetrics the setting to record
     */
    public void useAdobeFontMetrics(boolean useMetrics) {
        callParams.append("% metrics: " + useMetrics + "\n");
    }


    /**
     * Generate outlines for the PDF document.
     *
     * @param fromHeadings true to generate outlines from headings,
     *      false to generate them from anchors
     */
    public void generateOutlines(boolean fromHeadings) {
        callParams.append("% outlines: " + fromHeadings + "\n");

        // Each call only switches a flag on. A call with true and another with false leave both
        // outline sources enabled until the instance is discarded.
        if (fromHeadings) {
            bookmarksFromHeadings = true;
        } else {
            bookmarksFromAnchors = true;
        }
    }


    /**
     * Sets the session ID used when loading resources from the converted page's host.
     *
     * @param sessionId the current HTTP session's identifier.
     */
    public void setSessionID(String sessionId) {
        callParams.append("% sessionID: " + sessionId + "\n");
        // Passed to every parser built afterwards, including those for headers and footers.
        this.sessionId = sessionId;
    }

    /**
     * Overrides the encoding of the document source and makes the parser
     * ignore charset declarations of the document.
     *
     * @param htmlEncoding a valid character encoding name
     */
    public void overrideDocumentEncoding(String htmlEncoding) {
        callParams.append("% override encoding: " + htmlEncoding + "\n");
        // resetState clears encoding after each render but not ignoreCharset, so a later render
        // without an override still ignores document charsets.
        encoding = htmlEncoding;
        ignoreCharset = true;
    }


    /**
     * Disables generation of hyperlinks.
     */
    public void disableHyperlinks() {
        callParams.append("% disable hyperlinks\n");
        hyperlinksDisabled = true;
    }


    /**
     * Enables or disables splitting of images between pages.
     * The default value is "true".
     *
     * @param enableImageSplit false to keep images from being split
     */
    public void enableImgSplit(boolean enableImageSplit) {
        callParams.append("% image split: " + enableImageSplit + "\n");

        // Kept across renders; renderPdf hands it to the device, and a render restores true on the
        // device before its page-mark passes.
        imageSplit = enableImageSplit;
    }


    /**
     * Sets the table breaks flag. If set, a style is added that avoids page
     * breaks inside tables and table rows.
     *
     * @param enableTableBreaks the table breaks flag
     */
    public void enableTableBreaks(boolean enableTableBreaks) {
        callParams.append("% table breaks: " + enableTableBreaks + "\n");

        this.tableBreaks = enableTableBreaks;

        if (enableTableBreaks) {
            // Each true call takes one more style slot, so repeated calls can fill the 40 slots,
            // and addStyle then throws.
            this.addStyle("tr, table { page-break-inside: avoid }", false);
        }
    }


    /**
     * Sets the table breaks flag. If set, a style that avoids page breaks
     * inside tables and table rows is put into the first free style slot,
     * or into the last slot if all are taken.
     *
     * @param enableTableBreaks the table breaks flag
     */
    public void enableSmartTableBreaks(boolean enableTableBreaks) {
        callParams.append("% sm table breaks: " + enableTableBreaks + "\n");

        this.tableBreaks = enableTableBreaks;

        if (enableTableBreaks) {
            MELVATROHtmlParser.AdditionalStyle as = new MELVATROHtmlParser.AdditionalStyle("tr, table { page-break-inside: avoid }", false);

            // Never throws. When slots 0 to 38 are taken, slot 39 is overwritten even if it holds
            // another style; with an empty table the style lands in slot 0.
            for (int i = 0; i < 40; i++) {
                if (additionalStyles[i] == null || i == 39) {
                    additionalStyles[i] = as;
                    break;
                }
            }
        }
    }


    /**
     * Sets page header.
     *
     * @param pageHeader header configuration to use
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setPageHeader(PD4PageMark pageHeader) throws InvalidParameterException {
        if (pageHeader == null)
            throw new InvalidParameterException("invalid header config (null)");

        callParams.append("% header: " + pageHeader.toString() + "\n");

        // The new header is applied, the layout is checked, and on failure the old header is put
        // back, so a rejected call leaves the settings unchanged.
        PD4PageMark oldValue = this.headerMark;
        this.headerMark = pageHeader;
        try {
            validateLayout();
        } catch (InvalidParameterException ex) {
            this.headerMark = oldValue;
            throw ex;
        }
    }


    /**
     * Sets page footer.
     *
     * @param pageFooter footer configuration to use
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setPageFooter(PD4PageMark pageFooter) throws InvalidParameterException {
        if (pageFooter == null)
            throw new InvalidParameterException("invalid footer config (null)");

        callParams.append("% footer: " + pageFooter.toString() + "\n");

        // Same apply, check and roll back sequence as setPageHeader.
        PD4PageMark oldValue = this.footerMark;
        this.footerMark = pageFooter;
        try {
            validateLayout();
        } catch (InvalidParameterException ex) {
            this.footerMark = oldValue;
            throw ex;
        }
    }


    /**
     * Sets page size given in millimeters. Predefined page size constants
     * are used as they are.
     *
     * @param pageSize size to set
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setPageSizeMM(Dimension pageSize) throws InvalidParameterException {
        if (pageSize == null) throw new InvalidParameterException("invalid page size (null)");

        // The predefined constants are matched by identity, since they are already in points and
        // used as they are. Any other Dimension, even one equal in value to a constant, is
        // converted from millimetres.
        if (pageSize == A10 || pageSize == A9 || pageSize == A8 || pageSize == A7 || pageSize == A6 ||
            pageSize == A5 || pageSize == A4 || pageSize == A3 || pageSize == A2 || pageSize == A1 ||
            pageSize == A0 || pageSize == ISOB5 || pageSize == ISOB4 || pageSize == ISOB3 ||
            pageSize == ISOB2 || pageSize == ISOB1 || pageSize == ISOB0 || pageSize == HALFLETTER ||
            pageSize == LETTER || pageSize == TABLOID || pageSize == LEDGER || pageSize == NOTE ||
            pageSize == LEGAL) {
            setPageSize(pageSize);
        } else {
            // Example: 210 x 297 mm gives (int)(595.35 + 0.5) = 595 by (int)(841.995 + 0.5) = 842
            // points.
            setPageSize(new Dimension(this.translate(pageSize.width),
                                      this.translate(pageSize.height)));
        }
    }


    /**
     * Sets the user password and access permissions of the PDF document.
     * An empty password is treated as no password.
     *
     * @param userPassword password for opening
     * @param accessFlags permission flags
     * @param encrypt flag passed on together with the password
     */
    public void setPermissions(String userPassword, int accessFlags, boolean encrypt) {
        // Blank and all-whitespace passwords become null; a null password stays null.
        if (userPassword != null && userPassword.trim().length() == 0) {
            permissions = null;
        } else {
            permissions = userPassword;
        }

        // Only the flags are logged, never the password.
        callParams.append("% setPermissions: " + accessFlags + "\n");
        this.permissionsSet = true;
        this.permissionBits = accessFlags;
        this.permissionFlag = encrypt;
    }


    /**
     * Sets a cookie to be used in requests made during the conversion.
     *
     * @param name cookie name
     * @param value cookie value
     */
    public void setCookie(String name, String value) {
        callParams.append("% setCookie: " + name + "\n");
        cookieManager.addCookie(name, value);
    }


    /**
     * Adds a JavaScript handler for a document action in PDF output.
     * The script is not validated.
     *
     * @param action one of "OpenAction", "DC", "WS", "DS", "WP" or "DP";
     *        other values are ignored
     * @param script the script to run for the action
     */
    public void addDocumentActionHandler(String action, String script) {
        callParams.append("% setActionHandler: " + action + "\n");

        // A null action throws NullPointerException here. Unknown names are logged but not stored,
        // and a repeated name replaces the earlier script.
        if (action.equals("OpenAction") || action.equals("DC") ||
            action.equals("WS") || action.equals("DS") ||
            action.equals("WP") || action.equals("DP")
           ) {
            if (documentActions == null) {
                documentActions = new HashMap();
            }
            documentActions.put(action, script);
        }
    }

    /**
     * Sets page size in points.
     *
     * @param pageSize size in points
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setPageSize(Dimension pageSize) throws InvalidParameterException {
        // Checks run in order: null, non-positive sides, then the current insets against the new
        // width and height. The first failure is the one reported.
        if (pageSize == null)
            throw new InvalidParameterException("invalid page size (null)");
        else if (pageSize.width <= 0)
            throw new InvalidParameterException("invalid page width");
        else if (pageSize.height <= 0)
            throw new InvalidParameterException("invalid page height");
        else if (pageSize.width - pageInsets.left - pageInsets.right <= 0)
            throw new InvalidParameterException("specified page width is smaller that current horizontal insets." +
                                                "(left: " + pageInsets.left + "points right: " +
                                                pageInsets.right + "points)");
        else if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0)
            throw new InvalidParameterException("specified page height is smaller that current vertical insets." +
                                                "(top: " + pageInsets.top + "points bottom: " +
                                                pageInsets.bottom + "points)");

        callParams.append("% size: " + pageSize.toString() + "\n");

        // Apply, validateLayout, and restore the old size on failure, as in setPageHeader.
        Dimension oldValue = this.pageSize;
        this.pageSize = pageSize;
        try {
            validateLayout();
        } catch (InvalidParameterException ex) {
            this.pageSize = oldValue;
            throw ex;
        }
    }


    // checks that insets, header and footer leave room for content on the page
    private void validateLayout() throws InvalidParameterException {
        // Only marks with a page-1 title or page-number template count toward the space they
        // reserve. Example: page height 842, header 60, footer 40, insets 25 and 25 leave 692,
        // which passes; a header of 760 would fail.
        int ha = 0;
        int fa = 0;

        if ( headerMark != null && (headerMark.getTitleTemplate(1) != null ||
             headerMark.getPageNumberTemplate(1) != null)) {
            ha = headerMark.getAreaHeight();
        }

        if ( footerMark != null && (footerMark.getTitleTemplate(1) != null ||
             footerMark.getPageNumberTemplate(1) != null)) {
            fa = footerMark.getAreaHeight();
        }

        // The content area must keep at least one point of height after all the reserved space is
        // taken.
        if (pageSize.height - ha - fa - pageInsets.top -
            pageInsets.bottom <= 0) {
            throw new InvalidParameterException("specified current vertical insets, header and/or footer heights are greater than page height.");
        }
    }


    /**
     * Sets page insets given in millimeters.
     *
     * @param pageInsets insets to use in the document
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setPageInsetsMM(Insets pageInsets) throws InvalidParameterException {
        if (pageInsets == null)
            throw new InvalidParameterException("invalid insets (null)");

        // Each side is converted separately. Example: 10 mm becomes (int)(28.35 + 0.5) = 28
        // points.
        this.setPageInsets(new Insets(translate(pageInsets.top),
                                      translate(pageInsets.left),
                                      translate(pageInsets.bottom),
                                      translate(pageInsets.right)));
    }


    /**
     * Sets page insets given in points.
     *
     * @param pageInsets insets to use in the document
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setPageInsets(Insets pageInsets) throws InvalidParameterException {
        if (pageInsets == null)
            throw new InvalidParameterException("invalid insets (null)");
        // Insets are checked against the current page size, so when both change, the order of the
        // setSize and setInsets calls matters.
        if (pageInsets.top < 0 || pageInsets.bottom < 0 ||
            pageInsets.right < 0 || pageInsets.left < 0)
            throw new InvalidParameterException("invalid insets (some are less than 0)");
        else if (pageSize.width - pageInsets.left - pageInsets.right <= 0)
            throw new InvalidParameterException("current page width is smaller that specified horizontal insets." +
                                                "(width: " + pageSize.width + "points)");
        else if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0)
            throw new InvalidParameterException("current page height is smaller that specified vertical insets." +
                                                "(height: " + pageSize.height + "points)");

        callParams.append("% insets: " + pageInsets.toString() + "\n");

        // Apply, validate and roll back on failure, as for the other geometry setters.
        Insets oldValue = this.pageInsets;
        this.pageInsets = pageInsets;
        try {
            validateLayout();
        } catch (InvalidParameterException ex) {
            this.pageInsets = oldValue;
            throw ex;
        }
    }


    /**
     * Sets the width of the HTML layout.
     *
     * @param htmlWidth width in pixels
     *
     * @throws InvalidParameterException if configuration is inconsistent or incorrect
     */
    public void setHtmlWidth(int htmlWidth) throws InvalidParameterException {
        if (htmlWidth <= 0)
            throw new InvalidParameterException("invalid width (less or equal 0)");

        callParams.append("% userspace: " + htmlWidth + "\n");

        // A later adjustHtmlWidth or fitPageVertically render may replace this value.
        this.htmlWidth = htmlWidth;
    }


    /**
     * Adjusts the HTML width to the measured width of the document's content
     * when a single document is rendered.
     */
    public void adjustHtmlWidth() {
        callParams.append("% adjustHtmlWidth\n");

        // The flag is never cleared. renderPdf uses it only when exactly one document is rendered.
        adjustWidth = true;
    }


    /**
     * Widens the layout so that the document fits vertically into a page.
     */
    public void fitPageVertically() {
        callParams.append("% fitPageVertically\n");

        // renderPdf acts on this only when a document is taller than one page's user space.
        this.fitVertically = true;
    }


    /**
     * Has no effect in this version; with debug info enabled a warning
     * is printed.
     *
     * @param genPdfa ignored
     */
    public final void generatePdfa(boolean genPdfa) {
        // The argument is ignored; only a warning may be printed.
        if (debugEnabled && !licensedDms) {
            System.err.println("WARNING: generatePdfa() takes effect only in " +
                               " MELVATRO versions, licensed as DMS or Source Code");
        }
    }


    /**
     * Renders with the device scale factor so that dimensions given in
     * physical units are kept.
     */
    public void protectPhysicalUnitDimensions() {
        callParams.append("% protectPhysicalUnitDimensions\n");

        // renderPdf then passes the device scale factor to each main parser instead of -1.
        protectDimensions = true;
    }


    /**
     * Enables or disables image interpolation.
     *
     * @param interpolate set true for interpolate images.
     */
    public final void interpolateImages(boolean interpolate) {
        callParams.append("% interpolate: " + interpolate + "\n");

        this.interpolate = interpolate;
    }


    /**
     * Sets author name of a document.
     *
     * @param nameOfAuthor will be assigned "as is"
     */
    public final void setAuthorName(String nameOfAuthor) {
        if (nameOfAuthor != null) {
            // Only the length of the name goes into the call log.
            callParams.append("% author: " + nameOfAuthor.length() + "\n");
        }

        this.authorName = nameOfAuthor;
    }


    /**
     * Sets the document title; it overrides the title of the HTML document.
     *
     * @param documentTitle will be assigned "as is"
     */
    public final void setDocumentTitle(String documentTitle) {
        if (documentTitle != null) {
            callParams.append("% title: " + documentTitle.length() + "\n");
        }

        // resetState clears the title, so it must be set again for every render.
        this.documentTitle = documentTitle;
    }


    /**
     * Adds a style sheet to the document. At most 40 styles can be added.
     *
     * @param url location of the style sheet
     * @param override flag passed on with the style
     */
    public final void addStyle(URL url, boolean override) throws InvalidParameterException {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }

        MELVATROHtmlParser.AdditionalStyle as = new MELVATROHtmlParser.AdditionalStyle(url, override);

        // The style goes into the first free slot; once all 40 are taken the call throws and the
        // style is dropped.
        for (int i = 0; i < 40; i++) {
            if (additionalStyles[i] == null) {
                additionalStyles[i] = as;
                return;
            }
        }

        throw new InvalidParameterException("Too many additional styles. Max=40");
    }


    /**
     * Adds style definitions to the document. At most 40 styles can be added.
     * The value "CALLEDFROMTAGLIB{}" only marks a call from the tag library.
     *
     * @param styleData style definitions to add
     * @param override flag passed on with the style
     */
    public final void addStyle(String styleData, boolean override) throws InvalidParameterException {
        // The marker is checked before anything else and takes no style slot.
        if ("CALLEDFROMTAGLIB{}".equals(styleData)) {
            calledFromTaglib = true;
            return;
        }

        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }

        MELVATROHtmlParser.AdditionalStyle as = new MELVATROHtmlParser.AdditionalStyle(styleData, override);

        for (int i = 0; i < 40; i++) {
            if (additionalStyles[i] == null) {
                additionalStyles[i] = as;
                return;
            }
        }

        throw new InvalidParameterException("Too many additional styles. Max=40");
    }


    /**
     * Clears all additional styles added using addStyle() calls.
     */
    public final void resetAddedStyles() {
        // Stops at the first empty slot, which is enough because the add methods fill slots
        // without gaps.
        for (int i = 0; i < 40; i++) {
            if (additionalStyles[i] == null) return;
            else {
                additionalStyles[i] = null;
            }
        }
    }


    private void renderPdf() throws IOException{
        // A deferred config handler is applied before each render, after all the caller's
        // settings, so its values take precedence.
        if (configHandler != null && configHandler.deferred) {
            callParams.append("% extra config begin\n");
            configHandler.apply(this);
            callParams.append("% extra config end\n");
        }

        // These are reset up front so that getLastRenderInfo reflects this run even if it fails
        // partway.
        lastTotalPages = 1;
        lastDocHeight = 0;
        lastRightEdge = 0;
        statusMessages = new Vector();

        // A single reader counts as one document; a URL or reader array replaces the count with
        // its length. Three URLs give the label "3 docs"; one document gives no label.
        if (progressListener != null) {
            int count = 0;

            if (htmlReader != null) count++;
            if (urls != null && urls.length > 0) count = urls.length;
            if (htmlReaders != null && htmlReaders.length > 0) count = htmlReaders.length;

            if (count > 0) {
                progressMeter = new ProgressMeter(progressListener, count);
                progressMeter.setProgress(0, progressMeter.getCount() > 1 ? progressMeter.getCount() + " docs" : null);
            }
        }

        // RTF and image formats return here, so merging, page marks, watermarks and page ranges
        // below apply only to PDF.
        if ("rtf".equalsIgnoreCase(outputFormat) || "rtfwmf".equalsIgnoreCase(outputFormat)) {
            renderRtf();
            return;
        }

        if ("png8".equalsIgnoreCase(outputFormat) || "png24".equalsIgnoreCase(outputFormat) || "tiff".equalsIgnoreCase(outputFormat) || "tiffcomp".equalsIgnoreCase(outputFormat)) {
            if (org.wellarel.melvatro.pdf.PD4Device.isVersionOlder14()) {
                throw new IOException("MELVATRO image output works only with JRE 1.4 or newer");
            }

            renderImages();
            return;
        }

        ParsedPages mergeSrc = null;

        // The merge source is read now but parsed only after the content pages are written.
        if (mergeStream != null) {
            mergeSrc = new ParsedPages(mergeStream);
        } else if (mergeReader != null) {
            mergeSrc = new ParsedPages(mergeReader);
        }

        int headerCount = 0;
        int debugTotal = 0;

        long start = java.lang.System.currentTimeMillis();
        // Page number overrides are rebuilt for each render.
        pageNumbers = new HashMap();

        org.wellarel.html.doc.Document doc;

        callParams.append("% pro version\n");

        if (debugEnabled) {
            String mode = getVersion() + (isDemoMode() ? " (eval)" : "");
            System.out.println("version: MELVATRO " + mode);
        }

        // Fallback used when neither render nor overrideDocumentEncoding set an encoding.
        if (encoding == null) {
            try {
                encoding = System.getProperty("file.encoding", "ISO8859_1");
            } catch (Throwable th) {
                encoding = "ISO8859_1";
            }
        }

        // Starts the cache chain: each parser below receives the cache returned by the one before
        // it.
        ResourceCache forwardCache = cache;

        // Content insets: the user's insets plus the heights of the header and footer mark areas.
        // pageInsets stays unchanged for painting the marks themselves.
        Insets pageInsetsUser = (Insets) pageInsets.clone();

        // A negative area height means it has not been measured yet. An HTML template is laid out
        // at htmlWidth, and its pixel height is scaled to points.
        if ( headerMark != null && (headerMark.getTitleTemplate(1) != null ||
                              headerMark.getHtmlTemplate(1) != null || headerMark.getPageNumberTemplate(1) != null)) {
            // compute header height:
            if (headerMark.getAreaHeight() < 0) {
                if (headerMark.getHtmlTemplate(1) != null) {
                    String headerText = PD4OutputStream.substitute(headerMark.getHtmlTemplate(1), "${title}", documentTitle);
                    MELVATROHtmlParser p = new MELVATROHtmlParser(headerText, baseUrl, ttfPath, defaultTtfPath, defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager, debugEnabled, forwardCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
                    p.setMoreStyles(additionalStyles);
                    forwardCache = p.getCache();
                    forwardCache.setHttpRequest(request, response);
                    p.setEncoding(encoding);
                    Document header = p.buildDocument();
                    header.layout(htmlWidth);

                    float scale = predictScale(pageInsets, pageSize, htmlWidth);
                    int docHeight = header.getHeight();
                    // Example: page width 595 with insets 50 and 25 gives 520 points; at htmlWidth
                    // 640 the scale is 0.8125, so an 80-pixel header becomes (int)(65 + 0.5) = 65
                    // points. The value is stored in the mark, so later renders with the same mark
                    // skip this step.
                    headerMark.setAreaHeight((int)(scale * docHeight + 0.5));
                } else {
                    headerMark.setAreaHeight(0);
                }
            }

            // With the default top inset of 25 and a 65-point header, content starts 90 points
            // from the top.
            pageInsetsUser.top += headerMark.getAreaHeight();
        }

        if ( footerMark != null && (footerMark.getTitleTemplate(1) != null ||
                              footerMark.getHtmlTemplate(1) != null || footerMark.getPageNumberTemplate(1) != null)) {
            // Same lazy measurement as for the header. Mark areas with only text templates get
            // height 0.
            if (footerMark.getAreaHeight() < 0) {
                if (footerMark.getHtmlTemplate(1) != null) {
                    String footerText = PD4OutputStream.substitute(footerMark.getHtmlTemplate(1), "${title}", documentTitle);
                    MELVATROHtmlParser p = new MELVATROHtmlParser(footerText, baseUrl, ttfPath, defaultTtfPath, defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager, debugEnabled, forwardCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
                    p.setMoreStyles(additionalStyles);
                    forwardCache = p.getCache();
                    forwardCache.setHttpRequest(request, response);
                    p.setEncoding(encoding);
                    Document footer = p.buildDocument();
                    footer.layout(htmlWidth);

                    float scale = predictScale(pageInsets, pageSize, htmlWidth);
                    int docHeight = footer.getHeight();
                    footerMark.setAreaHeight((int)(scale * docHeight + 0.5));
                } else {
                    footerMark.setAreaHeight(0);
                }
            }

            pageInsetsUser.bottom += footerMark.getAreaHeight();
        }

        // The device receives both inset sets: content insets for the body and the outer insets
        // for later page-mark passes.
        PD4Device device = new PD4Device(output, pageSize, pageInsetsUser, pageInsets, htmlWidth, columns, extraProperties, columnGap, false, pdfa);
        device.setCallParameters(callParams);

        // Encryption is applied only outside PDF/A. Under PDF/A a setPermissions call is reported
        // as status message 0 instead.
        if (!pdfa) {
            device.setPassword(permissions, permissionBits, permissionFlag);
        } else if (this.permissionsSet) {
            statusMessages.add(StatusMessage.getMessage(0, ""));
        }

        device.enableImgSplit(imageSplit);
        device.interpolateImages(interpolate);
        device.embedFontsFrom(ttfPath);

        if (printDialog) device.setOpenAction("printdialog");

        if (authorName != null) device.setAuthorName(authorName);

        if (documentActions != null) {
            for (Iterator it = documentActions.keySet().iterator(); it.hasNext();) {
                String k = (String)it.next();
                device.addJavaScriptAction(k, (String)documentActions.get(k));
            }
        }

        // pageOffset is the top of the current page in document coordinates, page the device's
        // page count, and totalOffset the offset at which the current document begins.
        int pageOffset = 0;
        int page = 0;
        int totalOffset = 0;

        MELVATROHtmlParser p = null;
        String docEnc = null;
        URL docBase = null;

        // true when the new page for the next document has already been started
        boolean doNextDocument;

        // All three maps are keyed by the 0-based page index as a string and feed the passes that
        // run after every page is laid out.
        final HashMap headerBoxes = new HashMap();
        final HashMap footerBoxes = new HashMap();
        final HashMap docTitles = new HashMap();

        // -1 leaves the parser to choose its own scale; protectPhysicalUnitDimensions replaces it
        // with the device scale.
        double renderOnScale = -1;

        if (protectDimensions) {
            renderOnScale = device.getScaleFactor();
        }

        // Header and footer boxes are trimmed to at most a third of the page's user-space height;
        // for example, 900 pixels allow 300.
        int headerReserveMaximum = device.getUserSpaceHeight()/3;
        Vector docs = new Vector();

        // doNextDocument starts false, so the first page of the first document is not treated as
        // already started.
        doNextDocument = false;

        // With a single reader the condition stays true, and the loop ends through the break after
        // the first document. Arrays are walked by index.
        for (int i = 0; (htmlReader != null) || (urls != null && i < urls.length) ||(htmlReaders != null && i < htmlReaders.length); i++){
            // Every document after the first starts on a new page. A failure here is only printed,
            // unlike the abort inside the page loop.
            if (i > 0) {
                if (debugEnabled) System.out.println("document " + i + " done.");
                doNextDocument = true;
                // start the next document on a new page
                try {
                    device.startNewPage();
                } catch (Exception e) {
                    if ((urls!=null) && (urls.length > i)) {
                        System.out.println("URL: " + urls[i]);
                    }
                    if ((debugEnabled) && (htmlReaders!=null) && (htmlReaders.length > i)) {
                        System.out.println("Problem document:\n" + htmlReaders[i].toString());
                    }
                    e.printStackTrace();
                }
                // The next document is painted from the device's current offset, both as page top
                // and as document start.
                pageOffset = device.getCurrentOffset();
                totalOffset = pageOffset;
                System.gc();

                if (progressMeter != null) {
                    progressMeter.setProgress(90, "" + (i + 1));
                }
            }
            device.processNewDocument();

            // The parser source follows the same precedence as everywhere else: single reader,
            // then reader array, then URL array.
            if (htmlReader != null) {
                p = new MELVATROHtmlParser(
                    htmlReader, baseUrl, ttfPath, defaultTtfPath,
                    defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager,
                    debugEnabled, forwardCache, servletContext, renderOnScale, calledFromTaglib, extraProperties, pdfa);
            } else if (htmlReaders != null) {
                p = new MELVATROHtmlParser(
                    htmlReaders[i], baseUrl, ttfPath, defaultTtfPath,
                    defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager,
                    debugEnabled, forwardCache, servletContext, renderOnScale, calledFromTaglib, extraProperties, pdfa);
            } else {
                p = new MELVATROHtmlParser(
                    urls[i], ttfPath, defaultTtfPath,
                    defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager,
                    debugEnabled, forwardCache, servletContext, renderOnScale, calledFromTaglib, extraProperties, pdfa);
            }

            // The parser's cache becomes the cache for the next parser and for the later page-mark
            // passes.
            forwardCache = p.getCache();
            forwardCache.setHttpRequest(request, response);
            p.setMoreStyles(additionalStyles);
            p.setProgressMeter(progressMeter);

            // Only a starting number above 1 is pushed into the marks; the default 1 leaves them
            // untouched.
            if (this.initialPageNumber > 1) {
                if (headerMark != null) headerMark.setInitialPageNumber(this.initialPageNumber);
                if (footerMark != null) footerMark.setInitialPageNumber(this.initialPageNumber);
            }

            p.setEncoding(encoding);
            p.setProfile(profileEnabled);
            p.setIgnoreCharset(ignoreCharset);

            doc = p.buildDocument();

            doc.setDisableHyperlinks(hyperlinksDisabled);
            doc.setGenerateBookmarksFromAnchors(bookmarksFromAnchors);
            doc.setGenerateBookmarksFromHeadings(bookmarksFromHeadings);
            doc.setInitialUserSpaceWidth(htmlWidth);
            doc.setInitialPageSize(pageSize.width, pageSize.height);
            doc.setEnableTableBreaks(tableBreaks);

            // Form fields are not generated for PDF/A.
            if (!pdfa) {
                doc.setGenerateForms(generateForms);
            }

            doc.setFormFont(formFont);
            doc.setLegacyAbsoluteAddressSpace(legacyAbsoluteAddressSpace);
            doc.setLegacyRtl(legacyRtl);
            doc.setDisableArabicConversion(false);
            docs.add(doc);

            if (dynamicParams != null) {
                // Placeholders in the document body are replaced before layout, so the substituted
                // text is measured.
                doc.substitutePlaceholders(dynamicParams, headerCount);
            }

            if (ttfPath != null) {
                doc.splitContentElementsByScriptGroups();
            }

            // The block count sets the meter's total before layout.
            if (progressMeter != null) {
                int count = doc.countBlocks();
                progressMeter.setTotal(count);
            }

            doc.layout(htmlWidth);

            if (progressMeter != null) {
                progressMeter.setProgress(50, null);
            }

            // Document meta data fills in the author only when none was set through setAuthorName.
            if (authorName == null) {
                String val = doc.getMeta("author");
                if (val != null) {
                    device.setAuthorName(val);
                }
            }

            // Description and subject both go to setDescription; when both are present, the
            // subject, applied second, remains.
            String val = doc.getMeta("description");
            if (val != null) {
                device.setDescription(val);
            }

            val = doc.getMeta("subject");
            if (val != null) {
                device.setDescription(val);
            }

            val = doc.getMeta("keywords");
            if (val != null) {
                device.setKeywords(val);
            }

            // With several documents, table-of-contents handling is switched off for each of them.
            if (urls != null && urls.length > 1 || htmlReaders != null && htmlReaders.length > 1) {
                doc.setTocDefined(false);
                doc.setTocTable(null);
            }

            p.profile("end page load");

            device.setDataCache(doc.getDataCache());

            String docTitle;

            // An explicit title wins over the HTML title for both the PDF metadata and the header
            // and footer substitutions.
            if (documentTitle != null) {
                device.setDocumentTitle(documentTitle);
                docTitle = documentTitle;
            } else {
                device.setDocumentTitle(doc.getTitle());
                docTitle = doc.getTitle();
            }

            device.setRtl(doc.isRtl());

            // End of this document in accumulated coordinates. Example: a second document starting
            // at 2400 with height 1800 ends at 4200.
            int offset = totalOffset + doc.getHeight();

            debug("document height: " + offset);
            debug("user space: width " + htmlWidth + " height " + device.getUserSpaceHeight());

            debug("actual document height: " + offset);

            int newWidth = doc.getRoot().measureWidth(0);

            // Width adjustment applies only to a single document. It overwrites the htmlWidth
            // field, so the measured width stays in effect for later renders.
            if (adjustWidth && ((htmlReader != null) ||
                (urls != null && urls.length == 1) ||
                 (htmlReaders != null && htmlReaders.length == 1))) {
                device.setUserSpaceWidth(newWidth);
                htmlWidth = newWidth;
            }

            lastRightEdge = newWidth;

            // The document must fit on one page. Header and footer heights are measured, each
            // capped at a third of the document height, and the width is widened so that height
            // plus header plus footer plus 10 fits.
            if (fitVertically && offset > device.getUserSpaceHeight()) {
                int headerHeight = 0;
                int footerHeight = 0;

                Box header = doc.getHeader(pageOffset, 8, 1);
                if (header != null) {
                    headerHeight = measureHeaderFooter(header, docTitle, page, dynamicParams, offset/3, htmlWidth, ++headerCount);
                }

                Box footer = doc.getFooter(pageOffset, 8, 1);
                if (footer != null) {
                    footerHeight = measureHeaderFooter(footer, docTitle, page, dynamicParams, offset/3, htmlWidth, ++headerCount);
                }

                htmlWidth = device.computeWidthByHeight(offset + headerHeight + footerHeight + 10);
                device.setUserSpaceWidth(htmlWidth);

                debug("user space after fitSpaceWidth(): width " + htmlWidth + " height " + device.getUserSpaceHeight());
            }

            if (tableBreaks) {
            }

            device.setActualDocumentHeight(offset);
            device.setEmbedTTFs(embedTtf);

            int height = device.getUserSpaceHeight();
            lastDocHeight = offset;
            p.profile("start PDF generation");

            // With a table of contents the document is rendered twice: first onto a scratch device
            // whose output is discarded, to learn page numbers, then for real after the TOC table
            // is laid out again with those numbers.
            if (doc.isTocDefined()) {
                if (debugEnabled && !isPro()) {
                    System.err.println("WARNING: <melvatro:toc> tag takes no effect in non-Pro MELVATRO versions");
                }

                // render into a scratch stream to find the page numbers for the table of contents:
                ByteArrayOutputStream tocOut = new ByteArrayOutputStream();
                org.wellarel.melvatro.pdf.PD4Device tocDevice = new org.wellarel.melvatro.pdf.PD4Device(tocOut, pageSize, pageInsetsUser, pageInsets, htmlWidth, columns, extraProperties, this.columnGap, true, pdfa);
                tocDevice.setCallParameters(callParams);
                tocDevice.enableImgSplit(imageSplit);
                tocDevice.embedFontsFrom(ttfPath);
                tocDevice.setDataCache(doc.getDataCache());
                tocDevice.setRtl(doc.isRtl());

                if (adjustWidth) {
                    tocDevice.setUserSpaceWidth(doc.getRoot().measureWidth(0));
                }

                tocDevice.setActualDocumentHeight(offset);

                int tocPage = 0;
                int tocOffset = 0;

                do {
                    boolean noOutput = false;

                    if (tocPage > 0) {
                        String pr = tocDevice.getPageBreakRepeatCondition();

                        // tocPage counts the pages finished so far. Example: with condition "odd"
                        // and one finished page, 1 % 2 == 1, so the next page is laid out without
                        // output.
                        if (pr != null && (tocPage % 2 == 0 && pr.equals("even") || tocPage % 2 == 1 && pr.equals("odd"))) {
                            noOutput = true;
                        }

                        try {
                            tocDevice.startNewPage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        tocOffset = tocDevice.getCurrentOffset();
                    }

                    int pageWidth = tocDevice.getUserSpaceWidth();

                    Box header = doc.getHeader(tocOffset, tocOffset + 10, tocPage + 1);
                    if (header != null) {
                        tocDevice.allocateHeaderSpace(measureHeaderFooter(header, docTitle, tocPage, dynamicParams, headerReserveMaximum, pageWidth, ++headerCount), noOutput);
                    }

                    Box footer = doc.getFooter(tocOffset, tocOffset + 10, tocPage + 1);
                    if (footer != null) {
                        tocDevice.allocateFooterSpace(measureHeaderFooter(footer, docTitle, tocPage, dynamicParams, headerReserveMaximum, pageWidth, ++headerCount), noOutput);
                    }

                    Vector footNotes = doc.getFootnotes(tocPage);

                    if (footNotes != null) {
                        for (Iterator it = footNotes.iterator(); it.hasNext();) {
                            Footnote footnote = (Footnote) it.next();
                            // Footnotes are painted against the scratch device so that they take
                            // up the same space as in the real pass.
                            footnote.paint(0, totalOffset + tocOffset, new Rectangle(0, tocOffset, tocDevice.getUserSpaceWidth(), tocDevice.getUserSpaceHeight()), tocDevice);
                        }
                    }

                    if (noOutput) {
                        tocDevice.disablePageOutput();
                    } else {
                        doc.paint(0, totalOffset, new Rectangle(0, tocOffset, htmlWidth, height), tocDevice);
                    }

                    tocPage = tocDevice.getCurrentPageNumber();
                } while (tocDevice.isNewPageNeeded());

                tocOut.close();
                doc.getTocTable().layout();
                p.profile("the analyze for TOC page numbers is done");
            }

            // The TOC pass must not run again, and footnotes consumed by the scratch pass are
            // reset before the real pass.
            doc.setTocDefined(false);
            doc.resetFootnotes();

            // shift and jumpPages live for one document. After an override is found, every later
            // page of that document is mapped. Example: override "10" at page 4 gives shift 6, so
            // page 5 prints 11.
            int shift = 0;
            boolean jumpPages = false;

            do {
                boolean noOutput = false;

                if (page > 0) {
                    String pr = device.getPageBreakRepeatCondition();

                    if (pr != null && (page % 2 == 0 && pr.equals("even") || page % 2 == 1 && pr.equals("odd"))) {
                        noOutput = true;
                    }

                    String pn = device.getOverridenPageNumber();

                    if (pn != null) {
                        try {
                            shift = Integer.parseInt(pn) - page;
                            jumpPages = true;
                        } catch (NumberFormatException e) {
                        }
                    }

                    // For the first page of a later document the outer loop has already started
                    // the page, so starting another would leave an empty page.
                    if (!doNextDocument) {
                        try {
                            device.startNewPage();
                        } catch (Exception e) {
                            if ((urls!=null) && (urls.length > i)) {
                                System.out.println("URL: " + urls[i]);
                            }
                            if ((debugEnabled) && (htmlReaders!=null) && (htmlReaders.length > i)) {
                                System.out.println("Problem document:\n" + htmlReaders[i].toString());
                            }
                            e.printStackTrace();
                            // Unlike the document switch, a failure to start a page inside a
                            // document aborts the render.
                            throw new IOException("Starting a new page failed: " + e.getMessage());
                        }

                        pageOffset = device.getCurrentOffset();
                    }
                }

                doNextDocument = false;

                if (jumpPages) {
                    pageNumbers.put(new Integer(page), new Integer(page + shift));
                }

                int pageWidth = device.getUserSpaceWidth();
                int spaceHeight = device.getUserSpaceHeight();
                int usedHeader = 0;
                Box head = null;

                // In multicolumn output a page is visited once per column, so the header box
                // stored for that page is reused instead of being measured again.
                if (columns > 1) {
                    head = (Box)headerBoxes.get("" + (device.getCurrentPageNumber() - 1));
                }

                if (head == null) {
                    head = doc.getHeader(pageOffset, pageOffset + 15, device.getCurrentPageNumber());
                    if (head != null && this.initialPageNumber > 1) {
                        head.setInitialPageNumber(this.initialPageNumber);
                    }
                }

                if (head != null) {
                    // The 0-based page index is passed so that page number overrides in
                    // pageNumbers match.
                    usedHeader = measureHeaderFooter(head, docTitle, device.getCurrentPageNumber()-1, dynamicParams, headerReserveMaximum, pageWidth, ++headerCount);
                }

                int usedFooter = 0;
                Box foot = null;

                if (columns > 1) {
                    foot = (Box)footerBoxes.get("" + (device.getCurrentPageNumber() - 1));
                }

                if (foot == null) {
                    foot = doc.getFooter(pageOffset, pageOffset + 15, device.getCurrentPageNumber());
                    if (foot != null && this.initialPageNumber > 1) {
                        foot.setInitialPageNumber(this.initialPageNumber);
                    }
                }

                if (foot != null) {
                    usedFooter = measureHeaderFooter(foot, docTitle, device.getCurrentPageNumber()-1, dynamicParams, headerReserveMaximum, pageWidth, ++headerCount);
                }

                // A suppressed page keeps only the header and footer space, leaving no room for
                // content.
                if (noOutput) {
                    device.disablePageOutput();
                    spaceHeight = usedFooter + usedHeader;
                }

                // The page is the last one when the rest of the document fits and no forced page
                // break lies below. Example: offset 4200, pageOffset 3600, space 900, header 60
                // and footer 40 give 600 <= 800.
                boolean fitPage = ((offset - pageOffset <= spaceHeight - usedFooter - usedHeader) && !doc.arePageBreaksBelow(pageOffset+1));

                // Boxes are always reserved on pages other than the last; on the last page, boxes
                // whose scope attribute contains "skiplast" reserve no space and are not recorded.
                if (!fitPage) {
                    if (head != null) {
                        device.allocateHeaderSpace(usedHeader, noOutput);
                        headerBoxes.put("" + (device.getCurrentPageNumber() - 1), head);
                    }

                    if (foot != null) {
                        device.allocateFooterSpace(usedFooter, noOutput);
                        footerBoxes.put("" + (device.getCurrentPageNumber() - 1), foot);
                    }
                } else {
                    if (head != null && head.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
                        device.allocateHeaderSpace(usedHeader, noOutput);
                        headerBoxes.put("" + (device.getCurrentPageNumber() - 1), head);
                    }

                    if (foot != null && foot.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
                        device.allocateFooterSpace(usedFooter, noOutput);
                        footerBoxes.put("" + (device.getCurrentPageNumber() - 1), foot);
                    }
                }

                // The title is recorded per page so that later passes substitute the right title
                // for each page when several documents are combined.
                docTitles.put("" + page, docTitle);

                // Mark text is printed with the overridden page number, or with null when none
                // applies.
                device.printHeaderAndFooter(headerMark, footerMark,
                            (Integer)pageNumbers.get(new Integer(page))
                                           );
                // draw footnotes:
                Vector footNotes = doc.getFootnotes(page);

                if (footNotes != null) {
                    for (Iterator it = footNotes.iterator(); it.hasNext();) {
                        Footnote footnote = (Footnote) it.next();
                        footnote.paint(0, totalOffset + pageOffset, new Rectangle(0, pageOffset, device.getUserSpaceWidth(), device.getUserSpaceHeight()), device);
                    }
                }

                if (!noOutput) {
                    doc.paint(0, totalOffset, new Rectangle(0, pageOffset, device.getUserSpaceWidth(), device.getUserSpaceHeight()), device);
                }

                // outputRange uses 1-based numbers, hence page + 1; pages outside the range are
                // removed after painting.
                if (!isPageSelected(page + 1)) {
                    device.dropLastPage();
                }

                // The device decides how many pages exist after painting, so the loop takes the
                // count from it.
                page = device.getCurrentPageNumber();
                lastTotalPages = page;

                if (progressMeter != null) {
                    progressMeter.setProgress(80, "" + page);
                }
                p.profile("page " + page + " is done");
            } while (device.isNewPageNeeded());

            device.suppressBlankTrailingPages();

            // Only the last document's encoding and base URL are used by the page-mark passes
            // below.
            docEnc = doc.getEncoding();
            doc.getTitle();
            docBase = doc.getBase();

            if (htmlReader != null) break;

            if ((debugEnabled)&&(doc.debugCounter>0)) {
                debugTotal += doc.debugCounter;
                System.out.println("debug counter: " + doc.debugCounter);
            }
        }

        device.contentGenerationDone();

        int totalPages = device.getCurrentPageNumber();
        // Device state is reset before extra page objects are added, so the later passes are not
        // clipped by reserved space or image-split settings.
        device.enableImgSplit(true);
        device.allocateHeaderSpace(0, false);
        device.allocateFooterSpace(0, false);

        if (debugEnabled && !isPro()) {
            for (int i = 0; i < totalPages; i++) {
                if ((headerMark != null && headerMark.getHtmlTemplate(i + headerMark.getInitialPageNumber()) != null) ||
                    (footerMark != null && footerMark.getHtmlTemplate(i + footerMark.getInitialPageNumber()) != null)) {
                    System.err.println("WARNING: PD4PageMark.setHtmlTemplate() takes no effect in non-Pro MELVATRO versions");
                    break;
                }
            }
        }

        // Whether the background pass runs is decided by the marks' entries for the last page
        // number, totalPages + initial page number - 1. Example: 5 pages from page 1 checks page
        // 5.
        if ((headerMark != null &&
             (headerMark.getPageBackgroundColor(totalPages + headerMark.getInitialPageNumber() - 1) != null ||
              headerMark.getPageBackgroundImageUrl(totalPages + headerMark.getInitialPageNumber() - 1) != null)
            ) || (footerMark != null &&
                  (footerMark.getPageBackgroundColor(totalPages + footerMark.getInitialPageNumber() - 1) !=
                   null || footerMark.getPageBackgroundImageUrl(totalPages + footerMark.getInitialPageNumber() - 1) != null)
                 )
           ) {
            // During the pass the device uses the outer insets without the mark areas, and the
            // content insets are restored afterwards.
            device.updateInsets(pageInsets);
            for (int i = 0; i < totalPages; i++) {
                if (isPageSelected(i + 1)) {
                    paintPageBackgrounds(device, headerMark, footerMark, docBase, i, forwardCache);
                    if (p != null) {
                        p.profile("page " + (i + 1) + " background is done");
                    }
                }
            }

            device.updateInsets(pageInsetsUser);
        }

        // HTML marks can only be painted now, because ${total} needs the final page count.
        if ((headerMark != null && headerMark.getHtmlTemplate(totalPages + headerMark.getInitialPageNumber()) != null) ||
            (footerMark != null && footerMark.getHtmlTemplate(totalPages + footerMark.getInitialPageNumber()) != null)) {
            device.updateInsets(pageInsets);
            for (int i = 0; i < totalPages; i++) {
                if (isPageSelected(i + 1)) {
                    String docTitle = (String) docTitles.get("" + i);
                    paintHtmlPageMarks(device, headerMark, footerMark, docTitle,
                                   docBase, device.getUserSpaceWidth(i), totalPages, i, docEnc, forwardCache, device.getScaleFactor(i));
                    if (p != null) {
                        p.profile("page " + (i + 1) + " HTML headers/footers are done");
                    }
                }
            }

            device.updateInsets(pageInsetsUser);
        }

        // Inline HTML headers and footers recorded during layout are painted now, when the total
        // is known. Like the mark passes, this pass skips pages outside outputRange.
        device.updateInsets(pageInsets);

        for (int pageNumber_ = 0 ; pageNumber_ < totalPages; pageNumber_++) {
            Box headerBox = (Box)headerBoxes.get("" + pageNumber_);

            if (isPageSelected(pageNumber_ + 1)) {

                device.selectPage(pageNumber_);

                int pageWidth = device.getUserSpaceWidth() + 1;

                String docTitle = (String) docTitles.get("" + pageNumber_);

                // On the last page a header whose scope contains "skiplast" is not painted; on
                // every other page it is.
                if ((headerBox != null) &&
                    (pageNumber_ < totalPages - 1 ||
                     headerBox.getAttribute("scope", "", false).indexOf("skiplast") < 0)) {
                    paintHeaderFooterPage(device, false, headerBox, docTitle, totalPages, pageNumber_, dynamicParams, headerReserveMaximum, pageWidth, ++headerCount, null);
                }

                // Space reserved for footnotes on this page means the footnotes are looked up in
                // the documents in order, and the first document that returns any is used.
                int footnoteHeight = device.getFootnoteHeight(pageNumber_);
                Vector footNotes = null;

                if (footnoteHeight > 0) {
                    for (Iterator it = docs.iterator(); it.hasNext();) {
                        Document doc_ = (Document) it.next();
                        doc_.setFootnoteGeneration(true);
                        footNotes = doc_.getFootnotes(pageNumber_);
                        if (footNotes != null) {
                            break;
                        }
                    }
                }

                Box footerBox = (Box)footerBoxes.get("" + pageNumber_);

                // The footer pass also runs for pages that have footnotes but no footer box.
                if ((footerBox != null &&
                     (pageNumber_ < totalPages - 1 ||
                         footerBox.getAttribute("scope", "", false).indexOf("skiplast") < 0)) || footNotes != null) {
                    paintHeaderFooterPage(device, true, footerBox, docTitle, totalPages, pageNumber_, dynamicParams, headerReserveMaximum, pageWidth, ++headerCount, footNotes);
                }
                if (p != null) {
                    p.profile("page " + (pageNumber_ + 1) + " HTML inline headers/footers are done");
                }
            }
        }

        device.updateInsets(pageInsetsUser);

        if ((headerMark != null && headerMark.getWatermarkUrl() != null) || (footerMark != null && footerMark.getWatermarkUrl() != null)) {
            // draw watermarks:
            for (int pageNumber_ = 0 ; pageNumber_ < totalPages; pageNumber_++) {
                if (isPageSelected(pageNumber_ + 1)) {
                    device.startExtraPageObject(pageNumber_, false);

                    device.resetOrigin();
                    device.printWatermarks(headerMark, footerMark, p == null ? null : p.getDocumentBase(), debugEnabled);
                }
            }
        }

        // The merge source is parsed only now, and its pages are appended after all generated
        // pages. A parse error aborts the render with an IOException.
        if (mergeSrc != null) {
            try {
                mergeSrc.parse();
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("PDF Merge: Parsing of PDF failed: " + e.getMessage());
            }

            device.addPages(mergeSrc, mergeFirstPage, mergeLastPage, mergeFlag);
        }

        // The device is disposed before the merge source is closed.
        device.dispose();

        if (mergeSrc != null) {
            mergeSrc.close();
            mergeSrc = null;
        }

        if (debugEnabled) {
            if (debugTotal > 0) {
                System.out.println("debug counters: " + debugTotal);
            }

            long elapsed = System.currentTimeMillis() - start;
            System.out.println("done in " + elapsed + "ms.");
        }

        if (p != null) {
            p.profile("end PDF generation");
        }
        if (progressMeter != null) {
            progressMeter.setProgress(100, null);
        }

        // The cache at the end of the chain is kept for the next render.
        this.cache = forwardCache;

        resetState();
    }


    /**
     * Only the first document of a reader or URL array is converted to RTF.
     */
    private void renderRtf() throws IOException{
        org.wellarel.html.doc.Document doc;
        MELVATROHtmlParser p = null;
        ResourceCache backCache = cache;

        if (htmlReader != null) {
            p = new MELVATROHtmlParser(
                htmlReader, baseUrl, ttfPath, defaultTtfPath,
                defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager,
                debugEnabled, backCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
        } else if (htmlReaders != null) {
            p = new MELVATROHtmlParser(
                htmlReaders[0], baseUrl, ttfPath, defaultTtfPath,
                defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager,
                debugEnabled, backCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
        } else {
            p = new MELVATROHtmlParser(
                urls[0], ttfPath, defaultTtfPath,
                defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager,
                debugEnabled, backCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
        }

        p.setProgressMeter(progressMeter);
        backCache = p.getCache();
        backCache.setHttpRequest(request, response);
        p.setMoreStyles(additionalStyles);
        // RTF falls back to ISO8859_1 directly, without consulting file.encoding.
        p.setEncoding(encoding == null ? "ISO8859_1" : encoding);
        p.setProfile(profileEnabled);
        p.setIgnoreCharset(ignoreCharset);
        p.setStructuredDocumentGeneration(true);
        doc = p.buildDocument();
        p.profile("start layout build");
        doc.setDisableArabicConversion(true);
        doc.setDisableHyperlinks(hyperlinksDisabled);
        doc.setGenerateBookmarksFromAnchors(bookmarksFromAnchors);
        doc.setGenerateBookmarksFromHeadings(bookmarksFromHeadings);
        doc.setInitialUserSpaceWidth(htmlWidth);
        doc.setInitialPageSize(pageSize.width, pageSize.height);
        doc.setEnableTableBreaks(tableBreaks);
        doc.setGenerateForms(generateForms);
        doc.setFormFont(formFont);
        doc.setLegacyAbsoluteAddressSpace(legacyAbsoluteAddressSpace);

        if ("rtfwmf".equalsIgnoreCase(outputFormat)) {
            doc.setUseNativeImageObjects(true);
        }

        if (progressMeter != null) {
            int count = doc.countBlocks();
            progressMeter.setTotal(count);
        }
        doc.layout(htmlWidth);
        if (progressMeter != null) {
            progressMeter.setProgress(50, null);
        }
        doc.setRtfGeneration(true);

        // generate RTF
        if (progressMeter != null) {
            progressMeter.setTotal(3);
        }
        p.profile("start RTF output");
        if (progressMeter != null) {
            progressMeter.setProgress(80, null);
        }

        int height = doc.getHeight();

        // A first-page variant of the headers and footers is written when either mark says its
        // first page differs.
        boolean firstDiff = headerMark != null && headerMark.firstPageDiffers() ||
                            footerMark != null && footerMark.firstPageDiffers();

        RtfGraphics2D rtfGraphics = new RtfGraphics2D(this.output, htmlWidth, PD4Constants.A4, pageInsets, firstDiff, false);
        if (authorName != null) rtfGraphics.setAuthor(authorName);

        String docTitle;

        if (this.documentTitle != null) {
            docTitle = this.documentTitle;
        } else {
            docTitle = doc.getTitle();
        }

        rtfGraphics.setTitle(docTitle);

        Box firstHead = doc.getFirstHeader();
        Box firstFoot = doc.getFirstFooter();

        // With the default starting number, a mark's starting number above 1 is taken over; the
        // footer's wins when both are set. The change stays in the field after the render.
        if (initialPageNumber == 1) {
            if (headerMark != null && headerMark.getInitialPageNumber() > 1) {
                initialPageNumber = headerMark.getInitialPageNumber();
            }

            if (footerMark != null && footerMark.getInitialPageNumber() > 1) {
                initialPageNumber = footerMark.getInitialPageNumber();
            }
        }

        // Points per HTML pixel across the content width. Example: (595 - 50 - 25) / 640 = 0.8125;
        // the width is clamped to at least 1 point.
        double ratio = (double) Math.max(1, pageSize.width - pageInsets.left - pageInsets.right) / htmlWidth;

        // Output is written in two passes with the same content: mode 1 paints everything without
        // header and footer groups, and mode 2 wraps the headers and footers in begin and end
        // calls before painting the body again.
        rtfGraphics.setOutputMode(1); {

            if (firstHead != null) fillRtfHeaderFooter(rtfGraphics, firstHead, docTitle, dynamicParams, htmlWidth, 0);
            if (firstFoot != null) fillRtfHeaderFooter(rtfGraphics, firstFoot, docTitle, dynamicParams, htmlWidth, 1);

            if (headerMark != null) {
                if (firstDiff) fillRtfPageMark(rtfGraphics, headerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, true);
                fillRtfPageMark(rtfGraphics, headerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, false);
            }

            if (footerMark != null) {
                if (firstDiff) fillRtfPageMark(rtfGraphics, footerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, true);
                fillRtfPageMark(rtfGraphics, footerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, false);
            }

            doc.paint(0, 0, new Rectangle(0, 0, htmlWidth, height), rtfGraphics);
        }
        p.profile("pass 1 completed");
        if (progressMeter != null) {
            progressMeter.setProgress(80, null);
        }

        rtfGraphics.setOutputMode(2); {
            // Both fill methods return at once for a null box or mark, so a group is written
            // whenever either a document header or a mark exists.
            if (firstHead != null || headerMark != null) {
                if (firstDiff) {
                    rtfGraphics.beginHeader(true);
                    fillRtfPageMark(rtfGraphics, headerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, true);
                    fillRtfHeaderFooter(rtfGraphics, firstHead, docTitle, dynamicParams, htmlWidth, 0);
                    rtfGraphics.endHeader();
                }

                rtfGraphics.beginHeader(false);
                fillRtfPageMark(rtfGraphics, headerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, false);
                fillRtfHeaderFooter(rtfGraphics, firstHead, docTitle, dynamicParams, htmlWidth, 0);
                rtfGraphics.endHeader();
            }

            if (firstFoot != null || footerMark != null) {
                if (firstDiff) {
                    rtfGraphics.beginFooter(true);
                    fillRtfHeaderFooter(rtfGraphics, firstFoot, docTitle, dynamicParams, htmlWidth, 1);
                    fillRtfPageMark(rtfGraphics, footerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, true);
                    rtfGraphics.endFooter();
                }

                rtfGraphics.beginFooter(false);
                fillRtfHeaderFooter(rtfGraphics, firstFoot, docTitle, dynamicParams, htmlWidth, 1);
                fillRtfPageMark(rtfGraphics, footerMark, docTitle, baseUrl, htmlWidth, encoding, backCache, ratio, false);
                rtfGraphics.endFooter();
            }

            doc.paint(0, 0, new Rectangle(0, 0, htmlWidth, height), rtfGraphics);
        }
        p.profile("pass 2 completed");
        if (progressMeter != null) {
            progressMeter.setProgress(80, null);
        }

        rtfGraphics.dispose();

        this.cache = backCache;

        if (progressMeter != null) {
            progressMeter.setProgress(100, null);
        }
        resetState();
    }


    /**
     * Marks the box's document as generating headers and footers only while this box is filled,
     * laid out and painted, and clears the flag again at the end.
     */
    protected void fillRtfHeaderFooter(RtfGraphics2D rtfGraphics, Box head, String docTitle, Map dynamicParams, int htmlWidth, int dynamix) {
        if (head != null) {
            head.getDocument().setHeaderFooterGeneration(true);
            head.setActive(true);
            Map params = dynamicParams;

            if (params == null) {
                params = new HashMap();
            }
            // Page and total are filled with RTF PAGE and NUMPAGES field instructions, written in
            // this code's $[...] escape markers, rather than with numbers.
            String pageField = "PAGE";

            if (initialPageNumber >= 0) {
                pageField = "$[<]$[/]pgnstart" + initialPageNumber + " PAGE$[>]";
            }

            params.put("title", docTitle);
            params.put("page", "$[<]$[/]field $[<]$[/]*$[/]fldinst " + pageField + " $[/]$[/]*MERGEFORMAT$[>]$[>]");
            params.put("total", "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
            // The layout height of 100000 leaves the box unbounded; painting is clipped to 400
            // pixels.
            LayoutArea bounds = new LayoutArea(0, 0, htmlWidth, 100000);
            head.fill(params, dynamix);
            head.layout(bounds, 0);
            head.paint(0, 0, new Rectangle(0, 0, htmlWidth, 400), rtfGraphics);
            head.setActive(false);
            head.getDocument().setHeaderFooterGeneration(false);
        }
    }


    protected void fillRtfPageMark(
        RtfGraphics2D rtfGraphics, PD4PageMark mark, String docTitle, URL baseUrl,
        int htmlWidth, String encoding, ResourceCache cache, double ratio, boolean first) throws IOException {
        if (mark == null) return;

        // first selects the page-1 templates; otherwise the templates without a page argument are
        // used.
        String header = first ? mark.getHtmlTemplate(1) : mark.getHtmlTemplate();

        // Without an HTML template, the text templates are placed in a three-column table.
        // Example: title LEFT and page number RIGHT put the title in the left cell and " " plus
        // the page text in the right cell.
        if (header == null) {
            // build an HTML table from the text templates
            String titleText = first ? mark.getTitleTemplate(1) : mark.getTitleTemplate();
            String pageNumberText = first ? mark.getPageNumberTemplate(1) : mark.getPageNumberTemplate();

            int titleAlign = mark.getTitleAlignment();
            int pageNumberAlign = mark.getPageNumberAlignment();

            Color textColor = mark.getColor();
            Font fnt = first ? mark.getFont(1) : mark.getFont();
            int fontSize = mark.getFontSize();

            String leftCell = "";
            String centerCell = "";
            String rightCell = "";

            switch (titleAlign) {
                case PD4PageMark.LEFT_ALIGN: leftCell += titleText; break;
                case PD4PageMark.CENTER_ALIGN: centerCell += titleText; break;
                case PD4PageMark.RIGHT_ALIGN: rightCell += titleText; break;
            }

            switch (pageNumberAlign) {
                case PD4PageMark.LEFT_ALIGN: leftCell += " " + pageNumberText; break;
                case PD4PageMark.CENTER_ALIGN: centerCell += " " + pageNumberText; break;
                case PD4PageMark.RIGHT_ALIGN: rightCell += " " + pageNumberText; break;
            }

            String style = "";

            if (fnt != null) {
                style += "font-family: " + fnt.getFamily() + "; ";
            }

            if (textColor != null) {
                // ORing in 0x1000000 forces seven hex digits, so dropping the first keeps leading
                // zeros. Example: blue 0x0000FF gives "10000ff", then "0000ff".
                String c = Integer.toHexString(0x1000000 | (textColor.getRGB() & 0xFFFFFF));
                style += "color: #" + c.substring(1) + "; ";
            }

            style += "font-size: " + fontSize + "pt; ";
            header = "<table width=100% border=0 style=\"" + style + "\"><tr><td width=33%>" + leftCell + "</td><td align=center width=33%>" + centerCell + "</td><td width=34% align=right>" + rightCell + "</td></tr></table>";
        }

        String pageField = "PAGE";

        if (initialPageNumber >= 0) {
            pageField = "$[<]$[/]pgnstart" + initialPageNumber + " PAGE$[>]";
        }

        // The title is substituted last, so $[...] text inside a title is not replaced.
        header = PD4OutputStream.substitute(header, "$[total]", "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
        header = PD4OutputStream.substitute(header, "$[page]", "$[<]$[/]field $[<]$[/]*$[/]fldinst " + pageField + " $[/]$[/]*MERGEFORMAT$[>]$[>]");
        header = PD4OutputStream.substitute(header, "$[title]", docTitle);

        // The ratio is passed as the parser's scale, so the mark is sized in page points per
        // pixel.
        MELVATROHtmlParser p = new MELVATROHtmlParser(header, baseUrl, ttfPath, defaultTtfPath,
                                                defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager,
                                                debugEnabled, cache, servletContext, ratio, calledFromTaglib, extraProperties, pdfa);
        p.setMoreStyles(additionalStyles);
        p.setEncoding(encoding);

        Document head = p.buildDocument();
        head.setHeaderFooterGeneration(true);

        if (ttfPath != null) {
            head.splitContentElementsByScriptGroups();
        }

        head.layout(htmlWidth);
        head.paint(0, 0, new Rectangle(0, 0, htmlWidth, 4000), rtfGraphics);
    }


    protected void paintHeaderFooterPage(PD4Device device, boolean footer, Box box, String docTitle,
                                  int totalPages, int page, Map dynamicParams, int maximumExtraSpace, int htmlWidth,
                                  int headerCount, Vector footNotes) throws IOException {
        if (box != null) {
            box.getDocument().setHeaderFooterGeneration(true);
        }

        // Each call adds a drawing layer on top of an existing page, with the origin reset to the
        // page corner.
        device.startExtraPageObject(page, false);
        device.resetOrigin();
        Integer newPageNumber = (Integer)pageNumbers.get(new Integer(page));

        if (box != null) {
            box.setActive(true);
            Map params = dynamicParams;

            if (params == null) {
                params = new HashMap();
            }
            // Page is the overridden number when one exists, or the index plus the box's
            // pageOffset. Example: pageOffset 1 at index 0 prints "1", and 5 pages give total "5".
            params.put("title", docTitle);

            if (newPageNumber != null) {
                params.put("page", newPageNumber.toString());
            } else {
                params.put("page", "" + (page + box.pageOffset));
            }

            params.put("total", "" + (totalPages + box.pageOffset - 1));
            LayoutArea bounds = new LayoutArea(0, 0, htmlWidth, 100000);
            box.fill(params, headerCount);
            box.layout(bounds, 0);

            // Trimmed to the same cap used when space was reserved, so the painted box never
            // exceeds the reservation.
            if (box.getHeight() > maximumExtraSpace) {
                box.trimTo(maximumExtraSpace);
            }
        }

        if (footer) {
            int clipY = 0;

            // The footer box sits above the footer mark area when the mark has any template for
            // this page; otherwise it sits at the very bottom.
            if (footerMark != null) {
                clipY = Math.max(0, (footerMark.getHtmlTemplate(page) == null && footerMark.getTitleTemplate(page) == null && footerMark.getPageNumberTemplate(page) == null) ? 0 : footerMark.getAreaHeight());
            }

            int boxHeight = 0;
            if (box != null) {
                boxHeight = box.getHeight();
                device.shiftOriginToBottom(clipY, boxHeight-2);
                box.paint(0, 0, new Rectangle(0, 0, htmlWidth, boxHeight), device);
            }

            // draw footnotes:
            int footnoteSpace = device.getFootnoteHeight(page);
            if (footnoteSpace > 0) {
                // Footnotes are drawn just above the footer box and stacked downward by their own
                // heights.
                device.shiftOriginToBottom(clipY, footnoteSpace+boxHeight);
                if (footNotes != null) {
                    int y = 0;
                    for (Iterator it = footNotes.iterator(); it.hasNext();) {
                        Footnote footnote = (Footnote) it.next();
                        footnote.paint(0, y, new Rectangle(0, 0, htmlWidth, footnoteSpace), device);
                        y += footnote.getHeight();
                    }
                }
            }
        } else {
            int clipY = 0;

            if (headerMark != null) {
                // The header mark height is converted from points to this page's user space.
                // Example: 65 points at scale 0.8125 is 80 pixels, so the box is painted below
                // that.
                clipY = Math.max(0, (headerMark.getHtmlTemplate(page) == null && headerMark.getTitleTemplate(page) == null && headerMark.getPageNumberTemplate(page) == null) ? 0 : (int)(headerMark.getAreaHeight()/device.getScaleFactor(page) + 0.5));
            }

            if (box != null) {
                box.paint(0, clipY, new Rectangle(0, 0, htmlWidth, box.getHeight() + clipY), device);
            }
        }

        if (box != null) {
            box.getDocument().setHeaderFooterGeneration(false);
        }
    }


    /**
     * Lays the box out with the current page number so its height is known before the page is
     * filled. Total gets the fixed text XXX here because the real count exists only after layout;
     * paintHeaderFooterPage fills it in. The returned height is taken after trimming to
     * maximumExtraSpace.
     */
    protected int measureHeaderFooter(Box box, String docTitle,
                                  int page, Map dynamicParams, int maximumExtraSpace, int htmlWidth,
                                  int headerCount) {
        Map params = dynamicParams;

        if (params == null) {
            params = new HashMap();
        }

        Integer newPageNumber = (Integer)pageNumbers.get(new Integer(page));
        params.put("title", docTitle);

        if (newPageNumber != null) {
            params.put("page", newPageNumber.toString());
        } else {
            params.put("page", "" + (page + box.pageOffset));
        }

        params.put("total", "XXX");
        LayoutArea bounds = new LayoutArea(0, 0, htmlWidth, 100000);
        box.fill(params, headerCount);
        box.layout(bounds, 3);

        if (box.getHeight() > maximumExtraSpace) {
            box.trimTo(maximumExtraSpace);
        }

        return box.getHeight();
    }


    protected void paintPageBackgrounds(PD4Device device, PD4PageMark headerMark, PD4PageMark footerMark, URL documentBase, int pageNumber, ResourceCache cache) throws IOException {
        // The background layer is opened with a different flag from the foreground layers of the
        // other passes.
        device.startExtraPageObject(pageNumber, true);

        if (headerMark != null) {
            // Marks are queried with 1-based page numbers, index plus starting number. The
            // footer's background is painted after the header's, over it.
            paintBackgroundImage(device, documentBase, cache, headerMark.getPageBackgroundImageUrl(pageNumber + headerMark.getInitialPageNumber()), headerMark.getPageBackgroundColor(pageNumber + headerMark.getInitialPageNumber()));
        }

        if (footerMark != null) {
            paintBackgroundImage(device, documentBase, cache, footerMark.getPageBackgroundImageUrl(pageNumber + footerMark.getInitialPageNumber()), footerMark.getPageBackgroundColor(pageNumber + footerMark.getInitialPageNumber()));
        }

        device.resetOrigin();
    }


    protected void paintHtmlPageMarks(PD4Device device, PD4PageMark headerMark, PD4PageMark footerMark,
                                      String docTitle, URL documentBase, int pageWidth, int totalPages, int i, String documentEncoding, ResourceCache cache, double scale) throws IOException {
        device.startExtraPageObject(i, false);
        device.resetOrigin();
        Integer newPageNumber = (Integer)pageNumbers.get(new Integer(i));

        String htmlText = null;

        // A page gets a mark only when the mark has an HTML template for it and the index is at
        // least getPagesToSkip(); with 1 page to skip, index 0 stays bare.
        if ((headerMark != null) && ((htmlText = headerMark.getHtmlTemplate(i + headerMark.getInitialPageNumber())) != null) && (headerMark.getPagesToSkip() <= i)) {
            // Both ${...} and $[...] forms are substituted. Example: 5 pages starting at 3 give
            // total 7, and index 0 prints page 3.
            htmlText = PD4OutputStream.substitute(htmlText, "${total}", "" + (totalPages + headerMark.getInitialPageNumber() - 1));

            if (newPageNumber != null) {
                htmlText = PD4OutputStream.substitute(htmlText, "${page}", "" + newPageNumber.toString());
            } else {
                htmlText = PD4OutputStream.substitute(htmlText, "${page}", "" + (i + headerMark.getInitialPageNumber()));
            }

            htmlText = PD4OutputStream.substitute(htmlText, "${title}", docTitle);
            htmlText = PD4OutputStream.substitute(htmlText, "$[total]", "" + (totalPages + headerMark.getInitialPageNumber() - 1));

            if (newPageNumber != null) {
                htmlText = PD4OutputStream.substitute(htmlText, "$[page]", "" + newPageNumber.toString());
            } else {
                htmlText = PD4OutputStream.substitute(htmlText, "$[page]", "" + (i + headerMark.getInitialPageNumber()));
            }

            htmlText = PD4OutputStream.substitute(htmlText, "$[title]", docTitle);
            MELVATROHtmlParser p = new MELVATROHtmlParser(htmlText, documentBase, ttfPath, defaultTtfPath, defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager, debugEnabled, cache, servletContext, scale, calledFromTaglib, extraProperties, pdfa);
            p.setMoreStyles(additionalStyles);
            p.setEncoding(documentEncoding);
            Document header = p.buildDocument();
            header.setHeaderFooterGeneration(true);

            if (ttfPath != null) {
                header.splitContentElementsByScriptGroups();
            }

            // The content width in points is converted to pixels, for example 520 / 0.8125 = 640,
            // so the mark spans the page at this page's scale.
            int pageUserWidth = (int)((pageSize.width - pageInsets.left - pageInsets.right)/scale);
            header.layout(pageUserWidth);

            device.saveContext();
            // The header is clipped to its area height in pixels, so taller content is cut off.
            device.setClip(0, 0, pageUserWidth, (int)(headerMark.getAreaHeight()/scale + 0.5));
            header.paint(0, 0, new Rectangle(0, 0, pageUserWidth, (int)(headerMark.getAreaHeight()/scale + 1.5)), device);
            device.restoreContext();
        }

        if ((footerMark != null) && ((htmlText = footerMark.getHtmlTemplate(i + footerMark.getInitialPageNumber())) !=
                                      null) && (footerMark.getPagesToSkip() <= i)) {
            htmlText = PD4OutputStream.substitute(htmlText, "${total}", "" + (totalPages + footerMark.getInitialPageNumber() - 1));

            if (newPageNumber != null) {
                htmlText = PD4OutputStream.substitute(htmlText, "${page}", "" + newPageNumber.toString());
            } else {
                htmlText = PD4OutputStream.substitute(htmlText, "${page}", "" + (i + footerMark.getInitialPageNumber()));
            }

            htmlText = PD4OutputStream.substitute(htmlText, "${title}", docTitle);
            htmlText = PD4OutputStream.substitute(htmlText, "$[total]", "" + (totalPages + footerMark.getInitialPageNumber() - 1));

            if (newPageNumber != null) {
                htmlText = PD4OutputStream.substitute(htmlText, "$[page]", "" + newPageNumber.toString());
            } else {
                htmlText = PD4OutputStream.substitute(htmlText, "$[page]", "" + (i + footerMark.getInitialPageNumber()));
            }

            htmlText = PD4OutputStream.substitute(htmlText, "$[title]", docTitle);
            MELVATROHtmlParser p = new MELVATROHtmlParser(htmlText, documentBase, ttfPath, defaultTtfPath, defaultTtfFamily, defaultTtfStyle, true, sessionId, cookieManager, debugEnabled, cache, servletContext, scale, calledFromTaglib, extraProperties, pdfa);
            p.setMoreStyles(additionalStyles);
            p.setEncoding(documentEncoding);
            Document footer = p.buildDocument();
            footer.setHeaderFooterGeneration(true);

            if (ttfPath != null) {
                footer.splitContentElementsByScriptGroups();
            }

            int pageUserWidth = (int)((pageSize.width - pageInsets.left - pageInsets.right)/device.getScaleFactor(i));
            footer.layout(pageUserWidth);

            // The footer origin is moved to the bottom by the mark's area height, and the footer
            // is painted within that height.
            device.shiftOriginToBottom(footerMark.getAreaHeight(), 0);
            footer.paint(0, 0, new Rectangle(0, 0, pageUserWidth, (int)(footerMark.getAreaHeight()/device.getScaleFactor(i))), device);
        }
    }


    private void paintBackgroundImage(PD4Device device, URL documentBase, ResourceCache cache, String bkImageUrl, Color bkColor) {
        // The colour fills first, so a background image is drawn over it.
        if (bkColor != null) {
            device.paintBackground(bkColor);
        }

        if (bkImageUrl != null) {
            CachedImage ci = null;

            // data:image and java: URLs go to the cache as they are; other URLs are resolved
            // against the document base. A malformed URL leaves no image.
            if (!bkImageUrl.regionMatches(true, 0, "data:image", 0, 10) && !bkImageUrl.startsWith("java:")) {
                try {
                    ci = cache.getImage(new URL(documentBase, bkImageUrl).toString(), bkImageUrl, false, 0, 0, false);
                } catch (MalformedURLException e) {
                    debug("invalid image URL: " + bkImageUrl);
                }
            } else {
                ci = cache.getImage(bkImageUrl, bkImageUrl, false, 0, 0, false);
            }

            if (ci != null) {
                // JPEG, PNG and TIFF data is embedded as bytes; other formats are drawn from the
                // decoded image. Either way the image is stretched to the full page size.
                if (ci.isJpegPngOrTiff()) {
                    device.embedPageBackgroundImage(ci.getImageBytes(), ci.getStreamBytes(),
                                                    bkImageUrl,
                                                    0, 0, pageSize.width, pageSize.height,
                                                    ci.width, ci.height,
                                                    bkImageUrl,
                                                    ci.isTiffLike()
                                                    );
                } else if (ci.getImage() != null) {
                    device.drawPageBackgroundImage(ci.getImage(), 0, 0, pageSize.width, pageSize.height, bkImageUrl, null);
                }
            }
        }
    }


    // parses and lays out the first document for image output
    private Document buildLayoutDocument() throws IOException {
        // Example: htmlWidth 640, page 595 x 842 with the default insets gives a 640-pixel width
        // and (int)(792 / 0.8125) = 974 pixels of height. The derived values stay in the fields.
        if (imageWidth < 0) imageWidth = htmlWidth;
        if (imageHeight < 0) {
            imageHeight = (int) predictPageHeight(pageInsets, pageSize, htmlWidth);
        }

        org.wellarel.html.doc.Document doc;
        MELVATROHtmlParser p = null;
        ResourceCache backCache = cache;

        if (htmlReader != null) {
            p = new MELVATROHtmlParser(
                htmlReader, baseUrl, ttfPath, defaultTtfPath,
                defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager,
                debugEnabled, backCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
        } else if (htmlReaders != null) {
            p = new MELVATROHtmlParser(
                htmlReaders[0], baseUrl, ttfPath, defaultTtfPath,
                defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager,
                debugEnabled, backCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
        } else {
            p = new MELVATROHtmlParser(
                urls[0], ttfPath, defaultTtfPath,
                defaultTtfFamily, defaultTtfStyle, false, sessionId, cookieManager,
                debugEnabled, backCache, servletContext, -1, calledFromTaglib, extraProperties, pdfa);
        }

        p.setProgressMeter(progressMeter);
        backCache = p.getCache();
        backCache.setHttpRequest(request, response);
        p.setMoreStyles(additionalStyles);
        p.setEncoding(encoding);
        p.setProfile(profileEnabled);
        p.setIgnoreCharset(ignoreCharset);
        doc = p.buildDocument();
        // pictures: text is measured with the AWT fonts it is drawn with
        doc.setPdfGeneration(false);

        doc.setInitialUserSpaceWidth(htmlWidth);
        doc.setInitialPageSize(pageSize.width, pageSize.height);
        doc.setEnableTableBreaks(tableBreaks);
        doc.setFormFont(formFont);
        doc.setLegacyAbsoluteAddressSpace(legacyAbsoluteAddressSpace);

        if (progressMeter != null) {
            int count = doc.countBlocks();
            progressMeter.setTotal(count);
        }

        // Only the first document is laid out; image output has no multi-document path.
        doc.layout(htmlWidth);
        if (progressMeter != null) {
            progressMeter.setProgress(50, null);
        }

        this.cache = backCache;

        return doc;
    }


    private void renderImages() throws IOException{
        Document doc = buildLayoutDocument();
        doc.setDisableArabicConversion(true);

        if (progressMeter != null) {
            progressMeter.setProgress(80, null);
        }

        // Each format is matched separately; the last argument of TiffRenderer is true only for
        // compressed TIFF.
        if ("png8".equalsIgnoreCase(outputFormat) || "png24".equalsIgnoreCase(outputFormat)) {
            new PngRenderer().render(doc, outputFormat, imageWidth, imageHeight, this.output);
        }

        if ("tiff".equalsIgnoreCase(outputFormat)) {
            new TiffRenderer().render(doc, imageWidth, imageHeight, true, this.output, false);
        }

        if ("tiffcomp".equalsIgnoreCase(outputFormat)) {
            new TiffRenderer().render(doc, imageWidth, imageHeight, true, this.output, true);
        }

        if (progressMeter != null) {
            progressMeter.setProgress(100, null);
        }
        resetState();
    }


    // clears the per-render settings after a rendering
    private void resetState() {
        // Page geometry, htmlWidth, styles, fonts, flags, author, cookies, the cache, the output
        // format and the image size are kept for the next render on this instance.
        htmlReader = null;
        htmlReaders = null;
        output = null;
        baseUrl = null;
        urls = null;
        documentTitle = null;
        dynamicParams = null;
        documentActions = null;
        callParams.append("% .\n");
        encoding = null;
        calledFromTaglib = false;
        columns = 1;
        columnGap = 0;
        extraProperties = null;
        pageRange = null;
        printDialog = false;
        request = null;
        response = null;
        progressMeter = null;
        progressListener = null;
        mergeStream = null;
        mergeReader = null;
    }


    /**
     * The body is empty, so the debug(...) calls throughout produce no output.
     */
    public static void debug(String line) {
    }


    /**
     * Converts length values specified in mm to points.
     *
     * @param mm length in millimeters
     *
     * @return length in points
     */
    public static final int translate(int mm){
        // 2.835 points per millimetre, rounded to the nearest point for positive input. Example:
        // 10 mm is 28 points.
        return (int)(mm * 2.835 + 0.5);
    }


    /**
     * Swaps width and height of the given page size.
     *
     * @param portrait old page size representation
     *
     * @return new page size representation
     */
    public Dimension changePageOrientation(Dimension portrait){
        // The result is a new Dimension, so setPageSizeMM treats it as millimetres even when the
        // argument was a predefined constant.
        return new Dimension(portrait.height, portrait.width);
    }


    /**
     * Computes the scale factor from HTML width to page width.
     *
     * @param predictedPageInsets page insets to be passed to setPageInsets()
     * @param predictedPageSize page size to be passed to setPageSize()
     * @param predictedUserSpaceWidth HTML width to be passed to setHtmlWidth()
     *
     * @return a scale (zoom) factor expected for the PDF page.
     */
    public static final float predictScale(Insets predictedPageInsets,
                                           Dimension predictedPageSize,
                                           int predictedUserSpaceWidth) {
        // The content width is clamped to at least 1 point. A zero HTML width divides a float by
        // zero and gives infinity rather than an exception.
        int userWidth = predictedPageSize.width - predictedPageInsets.left - predictedPageInsets.right;

        if (userWidth < 1) userWidth = 1;

        return ((float) userWidth) / predictedUserSpaceWidth;
    }


    /**
     * Computes the expected page height in HTML pixels.
     *
     * @param predictedPageInsets page insets to be passed to setPageInsets()
     * @param predictedPageSize page size to be passed to setPageSize()
     * @param predictedUserSpaceWidth HTML width to be passed to setHtmlWidth()
     *
     * @return value representing document page user space height based on width specified.
     */
    public static final int predictPageHeight(Insets predictedPageInsets,
                                              Dimension predictedPageSize,
                                              int predictedUserSpaceWidth) {
        // Height in pixels is the content height divided by the points-per-pixel scale, clamped to
        // at least 1 point before dividing.
        int userHeight = predictedPageSize.height - predictedPageInsets.top - predictedPageInsets.bottom;

        if (userHeight < 1) userHeight = 1;

        float scale = predictScale(predictedPageInsets, predictedPageSize, predictedUserSpaceWidth);

        if (scale != 0) return (int)(userHeight / scale);
        else return 0;
    }


    /**
     * Sets dynamic parameters: values for placeholder substitution and
     * "melvatro." configuration keys.
     *
     * @param templateFormFieldValues the parameters to add
     */
    public void setDynamicParams(Map templateFormFieldValues) {
        // The first map is kept by reference, and later maps are merged into it, so the caller's
        // first map changes too. resetState clears the reference after each render.
        if (dynamicParams == null) {
            dynamicParams = templateFormFieldValues;
        } else {
            dynamicParams.putAll(templateFormFieldValues);
        }

        // Recognized "melvatro." keys are copied as strings into extraProperties. Other keys only
        // serve as placeholder values.
        if (templateFormFieldValues != null) {
            Properties props = new Properties();

            for (Iterator it = templateFormFieldValues.keySet().iterator(); it.hasNext();) {
                Object key = it.next();

                // Recognized keys are stored with their values turned into strings. The print
                // dialog, RTL, initial page number and address space keys set fields instead.
                if ("melvatro.sessionid.append".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.cache.enable".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.document.date".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.document.view.mode".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.extra.resource.loaders".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.mobile.device.optimize".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.mobile.device.width".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.ids.as.destinations".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.http.proxy".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.print.dialog.popup".equals(key)) {
                    printDialog = true;
                } else if ("melvatro.basic.authentication".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.disable.external.attachments".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.allowed.resource.location".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.compression".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.legacy.rtl.mode".equals(key) && "true".equals(templateFormFieldValues.get(key))) {
                    legacyRtl = true;
                } else if ("melvatro.generate.tooltips".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.initial.page.number".equals(key)) {
                    try {
                        // Any value whose text is not an integer is ignored, and the previous
                        // starting number stays.
                        this.initialPageNumber = Integer.parseInt(templateFormFieldValues.get(key).toString());
                    } catch (Exception nfe) {
                    }
                } else if ("melvatro.http.request.dispatcher".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.image.repository".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.cache.images.in.tmp.dir".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.media.type.print".equals(key)) {
                    props.put(key, "" + templateFormFieldValues.get(key));
                } else if ("melvatro.absolute.address.space".equals(key) && "document".equalsIgnoreCase((String)templateFormFieldValues.get(key))) {
                    legacyAbsoluteAddressSpace = true;
                }
            }

            // Properties gathered here are passed to every parser and device of the next render;
            // resetState clears them afterwards.
            if (props.size() > 0) {
                if (extraProperties == null) {
                    extraProperties = props;
                } else {
                    extraProperties.putAll(props);
                }
            }
        }
    }


    /**
     * Returns information about the last rendering.
     *
     * @param property "melvatro.total.pages", "melvatro.right.edge.px" or
     *      "melvatro.document.height.px" for a Long value, or
     *      "melvatro.pdfa.status" for an array of StatusMessage objects
     *
     * @return the requested value or null for an unknown property
     */
    public Object getLastRenderInfo(String property) {
        // Counts are returned as Long; the status messages come as a fresh array copy.
        if ("melvatro.total.pages".equals(property)) {
            return new Long(lastTotalPages);
        } else if ("melvatro.right.edge.px".equals(property)) {
            return new Long(lastRightEdge);
        } else if ("melvatro.document.height.px".equals(property)) {
            return new Long(lastDocHeight);
        } else if ("melvatro.pdfa.status".equals(property)) {
            StatusMessage[] status = new StatusMessage[statusMessages.size()];

            for (int i = 0; i < statusMessages.size(); i++) {
                status[i] = (StatusMessage) statusMessages.get(i);
            }

            return status;
        }

        return null;
    }


    /**
     * Sets a range of pages to be output, e.g. "1-12, 16-20, 25+" or "odd".
     *
     * @param pageRange the range of pages to be output
     */
    public void outputRange(String pageRange) {
        // Checked page by page through isPageSelected; resetState clears it after each render.
        this.pageRange = pageRange;
    }


    /**
     * Sets up output format, e.g. "pdf", "rtf", "png24" or "tiff".
     *
     * @param format the format of the output
     */
    public void outputFormat(String format) {
        // "pdfa" leaves the current format unchanged. The chosen format is not reset after a
        // render.
        if (!"pdfa".equalsIgnoreCase(format)) {
            if (debugEnabled && !isPro()) {
                System.err.println("WARNING: outputFormat() takes no effect in non-Pro MELVATRO versions");
            }

            this.outputFormat = format;
        }

        if ("pdfa".equalsIgnoreCase(format)) {
            if (debugEnabled && !MELVATRO.licensedDms) {
                System.err.println("WARNING: outputFormat(PDFA) takes" +
                                                         " effect only in  MELVATRO versions, licensed as DMS or Source Code");
            }
        }
    }


    /**
     * Sets up output format together with the image size.
     *
     * @param format the output format
     * @param scaledWidth image width, at least 32
     * @param maximumHeight image height, at least 32
     */
    public void outputFormat(String format, int scaledWidth, int maximumHeight) {
        // Both sizes are raised to at least 32; for example, 10 becomes 32.
        this.imageWidth = Math.max(32, scaledWidth);
        this.imageHeight = Math.max(32, maximumHeight);
        outputFormat(format);
    }


    /**
     * Clears the resource and font caches.
     */
    public void clearCache() {
        // Both caches are static, so clearing them affects every instance, not only this one.
        org.wellarel.cache.ResourceCache.clearCache();
        org.wellarel.font.FontRegistry.clearCache();
        cache = null;
    }


    /**
     * Returns the cache of loaded documents and resources.
     *
     * @return currently used cache object
     */
    public PD4Cache getCache() {
        // The wrapper may hold null before the first render or after clearCache.
        PD4Cache pd4cache = new PD4Cache();
        pd4cache.setResourceCache(cache);
        return pd4cache;
    }


    /**
     * Sets the cache of loaded documents and resources. A null value is ignored.
     */
    public void setCache(PD4Cache userCache) {
        if (userCache == null) return;

        cache = userCache.getResourceCache();
    }


    /**
     * Sets a listener that is informed about the rendering progress.
     *
     * @param pLstner listener
     */
    public void monitorProgress(PD4ProgressListener pLstner) {
        // resetState drops the listener, so it must be set again before each render.
        this.progressListener = pLstner;
    }


    // tells if the page is in the range set by outputRange()
    private boolean isPageSelected(int pageNumber) {
        // A null or blank range selects every page.
        if (pageRange == null || "".equals(pageRange.trim())) return true;

        // A range of only "odd" or "even" starts with every page selected; the keyword drops the others.
        boolean res = pageRange.replaceAll("odd|even|[\\s,]", "").length() == 0;

        // A number or range that matches sets res, and an exact number returns true at once. An
        // "odd" or "even" token rejects a page of the wrong parity as soon as it is reached.
        // Example: "1-3, 7" selects pages 2 and 7 but not 5.
        for (StringTokenizer st = new StringTokenizer(this.pageRange, ","); st.hasMoreTokens();) {
            String token = st.nextToken().trim();

            if (token != null && !"".equals(token)) {
                debug("token: " + token);
                // two conditions following divide cases into ODD/EVEN
                if (token.indexOf("odd") >= 0 && pageNumber % 2 != 1) {
                    debug("to be printed " + pageNumber + "? false! 1");
                    return false;
                }

                if (token.indexOf("even") >= 0 && pageNumber % 2 == 1) {
                    debug("to be printed " + pageNumber + "? false! 2");
                    return false;
                }

                int x = 0;

                // The index must be above 0, so a token that starts with "-" is not read as a
                // range. Unparsable bounds are printed and the token is skipped.
                if ((x = token.indexOf('-')) > 0) {
                    try {
                        String left = token.substring(0, x).trim();
                        String right = token.substring(x + 1).trim();
                        int a = Integer.parseInt(left);
                        int b = Integer.parseInt(right);
                        debug("left " + left + ", right " + right);

                        if (a <= pageNumber && b >= pageNumber) {
                            debug("to be printed " + pageNumber + "? true! 1");
                            res = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    continue;
                } else if (token.endsWith("+")) {
                    try {
                        int a = Integer.parseInt(token.substring(0, token.length() - 1));

                        if (a <= pageNumber) {
                            debug("to be printed " + pageNumber + "? true! 2 ");
                            res = true;
                        }
                    } catch (Exception e) {}

                    continue;
                }

                // Keyword tokens such as "odd" fail to parse here, and the error is ignored.
                try {
                    int a = Integer.parseInt(token);

                    if (a == pageNumber) {
                        debug("to be printed " + pageNumber + "? true! 3");
                        return true;
                    }
                } catch (Exception e) {}
            }
        }

        debug("to be printed " + pageNumber + "? false! xx");
        return res;
    }
    
    /**
     * Turns a missing class into an error so callers need not handle the checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * Auxiliary class to report about PDF/A compliance problems, warnings and
     * errors.
     */
    public static class StatusMessage {
        /**
         * Entries are indexed by code. getMessage(0, "") yields the notice that setPermissions was
         * ignored under PDF/A.
         */
        static public StatusMessage[] messages = { new StatusMessage(1, 0, "setPermissions() call ignored. PDF/A does not allow document encryption"), new StatusMessage(1, 1, "Soft mask (alpha channel) of a translucent image is ignored"), new StatusMessage(2, 2, "Some document fonts are not embedded")};

        static public StatusMessage getMessage(int errorCode, String details) {
            // An unknown non-negative code yields null.
            if (errorCode >= messages.length) return null;

            // A copy is returned so that details set by a caller never change the shared table.
            StatusMessage msg = (StatusMessage)messages[errorCode].clone();
            msg.setDetails(details);
            return msg;
        }

        private int type;
        private int code;
        private String text;
        private String details;

        public StatusMessage(int type, int code, String text) {
            this.type = type; this.code = code; this.text= text;
        }

        public Object clone() {
            return new StatusMessage(this.type, this.code, this.text);
        }

        public String getDetails() {
            return this.details;
        }

        public void setDetails(String details){
            this.details = details;
        }


        /**
         * Type 2 is an error and type 1 a warning, matching the entries of the table.
         */
        public boolean isError() {
            return this.type == 2;
        }

        public boolean isWarning() {
            return this.type == 1;
        }

        public String getMessage() {
            return this.text;
        }
    }

}// MELVATRO
