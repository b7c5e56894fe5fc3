/*
 * Turns HTML from a URL, a reader or a string into a Document tree of elements with their cascaded
 * styles. buildDocument first tokenizes the input through parse, which may restart with another
 * encoding, then splices in dynamic values and normalizes the tokens. A first pass over the tokens
 * loads every style sheet, script, BASE and TOC flag, so the cascade is complete before any
 * element exists. A second pass builds elements while keeping stacks of open tags, inherited style
 * maps and style contexts in step, and a table of contents is added last. The shared cssProcessor
 * tracks the open-tag sequence through enterTag and leaveTag calls, which must stay balanced
 * across both passes and addTocEntry.
 */
package org.wellarel.html.doc;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.wellarel.cache.CookieManager;
import org.wellarel.cache.ResourceCache;
import org.wellarel.cache.ResourceProvider;
import org.wellarel.css.CssError;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.melvatro.pdf.PD4Device;

/**
 * Builds a <code>Document</code> from HTML source. The parser constructs the
 * element hierarchy, applies cascading styles and wraps elements where needed.
 */
public class MELVATROHtmlParser extends HtmlElements {
    /**
     * One shared empty map, returned by computeStyleFlagged when there is nothing to inherit and
     * passed to line breaks; every caller gets this same instance, so writing into it would leak
     * values into all later users.
     */
    public static final HashMap EMPTY_MAP = new HashMap(0);

    /**
     * Non-null only after a URL constructor; parse then fetches the bytes itself and replaces
     * reader, otherwise the reader given at construction is parsed as is.
     */
    private URL sourceUrl = null;
    private Reader reader = null;
    /**
     * Resolves relative style sheet, script and additional-style URLs; buildDocument falls back to
     * "file:." when it is null, and a BASE tag may replace it during the first token pass.
     */
    private URL baseUrl = null;
    /**
     * True only when a reader or string constructor got a non-null base with baseOverridable
     * false; it then keeps BASE tags from changing baseUrl. The URL constructors always leave it
     * false.
     */
    private boolean baseUrlGiven = false;
    private boolean strictParsing;
    /**
     * Holds the cascade: style sheets are parsed into it, and enterTag/leaveTag build the open-tag
     * sequence that collectAttributes and addBeforeContent read, so every enterTag needs exactly
     * one matching leaveTag.
     */
    private org.wellarel.html.doc.css.CssValue cssProcessor;
    private boolean ignoreCharset = false;

    /** the character encoding of the source */
    private String encoding = "ISO8859_1";
    private boolean profileOn = false;
    private boolean debug = false;
    /**
     * Set at the end of initialize; profile prints the milliseconds elapsed since then.
     */
    private long startTime = 0;
    private ResourceCache cache;
    private CookieManager cookieManager;
    Properties properties = null;
    /** additional style sheets */
    private AdditionalStyle[] moreStyles;
    /**
     * Both flags come from the melvatro.media.type.print property: "add" sets printMediaAdded only,
     * "override" also clears printMediaDefault, any other value keeps added false and default
     * true; they are fixed once initialize creates the CssValue.
     */
    private boolean printMediaAdded = false;
    private boolean printMediaDefault = true;
    private boolean structuredDocumentGeneration = false;
    /**
     * Set from a system property in initialize; computeStyleFlagged then resolves percentage font
     * sizes of TABLE against the document base font size instead of the parent's size.
     */
    private boolean v370Compatibility = false;
    /**
     * Turned on by either the system property or the runtime property of the same name, never
     * turned off again; parse then calls enable404 on the resource provider.
     */
    private boolean enableHttpErrors = false;
    private ProgressMeter progressMeter;
    /**
     * Maps a key of tag type, class, id, resolved attributes and inline style to the style map
     * returned for it, so equal elements share one map instance; entries stay for the life of the
     * parser.
     */
    private HashMap styleCache = new HashMap();
    /**
     * Passed to the Document and checked on BASE tags; when true a BASE tag may replace the base
     * even if one was supplied to the constructor.
     */
    private boolean baseOverridable;

    /**
     * The URL is both the source to fetch and the base; since baseUrlGiven stays false, a BASE tag
     * in the fetched page may move the base.
     */
    public MELVATROHtmlParser(URL url,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable) {
        this.sourceUrl = url;
        this.baseUrl = url;
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, null, false);
    }

    /**
     * Same as the URL constructor above with runtime properties added; pdfa is passed as false.
     */
    public MELVATROHtmlParser(URL url,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable,
                           Properties properties) {
        this.sourceUrl = url;
        this.baseUrl = url;
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, properties, false);
    }

    /**
     * Same as the previous URL constructor with pdfa forwarded; it only reaches the cache when
     * initialize has to create one, and always reaches font loading.
     */
    public MELVATROHtmlParser(URL url,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable,
                           Properties properties,
                           boolean pdfa) {
        this.sourceUrl = url;
        this.baseUrl = url;
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, properties, pdfa);
    }

    /**
     * The reader is parsed directly; if the markup later announces another charset, parse needs
     * reader.reset() to read again, so a reader without reset support makes that case fail with an
     * IOException.
     */
    public MELVATROHtmlParser(Reader r,
                           URL baseUrl,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable,
                           Properties properties) {
        this.reader = r;
        this.baseUrl = baseUrl;
        if (baseUrl != null && ! baseOverridable) {
            baseUrlGiven = true;
        }
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, properties, false);
    }

    /**
     * Wraps the HTML in a StringReader, whose reset() returns to the start, so a charset announced
     * inside the markup can be handled by re-reading.
     */
    public MELVATROHtmlParser(String html,
                           URL baseUrl,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable,
                           Properties properties) {
        this.reader = new StringReader(html);
        this.baseUrl = baseUrl;
        if (baseUrl != null && ! baseOverridable) {
            baseUrlGiven = true;
        }
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, properties, false);
    }

    public MELVATROHtmlParser(Reader r,
                           URL baseUrl,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable,
                           Properties properties,
                           boolean pdfa) {
        this.reader = r;
        this.baseUrl = baseUrl;
        if (baseUrl != null && ! baseOverridable) {
            baseUrlGiven = true;
        }
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, properties, pdfa);
    }

    public MELVATROHtmlParser(String html,
                           URL baseUrl,
                           String ttfDir,
                           String serifPath,
                           String sansSerifPath,
                           String monospacePath,
                           boolean strictParsing,
                           String configDirPath,
                           CookieManager cookieManager,
                           boolean debug,
                           ResourceCache cache,
                           Object embedded,
                           double resScale,
                           boolean baseOverridable,
                           Properties properties,
                           boolean pdfa) {
        this.reader = new StringReader(html);
        this.baseUrl = baseUrl;
        if (baseUrl != null && ! baseOverridable) {
            baseUrlGiven = true;
        }
        initialize(ttfDir, strictParsing, configDirPath, cookieManager, debug, cache, embedded, serifPath, sansSerifPath, monospacePath, resScale, baseOverridable, properties, pdfa);
    }

    /**
     * Order matters: the cookie manager must exist before a new ResourceCache is built with it,
     * the font configuration needs the cache, and the CssValue is created last because it takes
     * the print media flags decided from the properties.
     */
    private void initialize (String ttfDir,
         boolean strictParsing,
         String configDirPath,
         CookieManager cookieManager,
         boolean debug,
         ResourceCache cache,
         Object embedded,
         String serifPath,
         String sansSerifPath,
         String monospacePath,
         double resScale,
         boolean baseOverridable,
         Properties properties,
                             boolean pdfa)
    {
        this.strictParsing = strictParsing;
        this.debug = debug;
        this.properties = properties;
        this.baseOverridable = baseOverridable;
        // A missing cookie manager is replaced by a fresh one, so resource providers in parse
        // always get one.
        if (cookieManager == null) {
             cookieManager = new CookieManager();
        }
        this.cookieManager = cookieManager;
        // A supplied cache is used as is; setPdfa is only called on a cache created here.
        if (cache != null) {
            this.cache = cache;
        } else {
            this.cache = new ResourceCache(null, null, configDirPath, (javax.servlet.ServletContext) embedded, cookieManager, ttfDir, serifPath, sansSerifPath, monospacePath, properties, false, this.debug);
            this.cache.setPdfa(pdfa);
        }
        try {
            // When a TTF directory is given but loadConfiguration returns false, the cache drops
            // that directory; a missing directory is only printed and construction goes on.
            if (ttfDir != null && ! org.wellarel.font.FontRegistry.init(ttfDir, this.cache, debug, pdfa)) {
                this.cache.resetTtfDir();
            }
        } catch (FileNotFoundException fnf) {
            System.err.println(fnf.getMessage());
        }
        // Reading system properties can throw a SecurityException under a security manager; the
        // Throwable is swallowed and both flags keep their defaults.
        try {
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.v370.compatibility", "false"))) {
                v370Compatibility = true;
            }
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.enable.http.errors", "false"))) {
                enableHttpErrors = true;
            }
        } catch (Throwable t) { }
        if (this.properties != null) {
            String printMediaSpecials = this.properties.getProperty("melvatro.media.type.print", "disable");
            if ("add".equals(printMediaSpecials)) {
                printMediaAdded = true;
            } else if ("override".equals(printMediaSpecials)) {
                printMediaAdded = true;
                printMediaDefault = false;
            }
            String t = this.properties.getProperty("melvatro.enable.http.errors", "false");
            if ("true".equalsIgnoreCase(t)) {
                enableHttpErrors = true;
            }
        }
        this.cssProcessor = new org.wellarel.html.doc.css.CssValue(this.cache, this.debug, resScale, printMediaDefault, printMediaAdded);
        // Starting the profile clock here makes every later profile line count from the end of
        // construction.
        startTime = System.currentTimeMillis();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProfile(boolean profile) {
        this.profileOn = profile;
    }

    /**
     * Builds the document without dynamic value substitution.
     */
    public Document buildDocument ()
            throws IOException {
        return buildDocument ((Map)null);
    }

    /**
     * Returns null instead of throwing when a dynamic value fails to parse; other parse failures
     * are thrown as IOException. Callers must check for a null result.
     */
    public Document buildDocument (Map dynValues)
            throws IOException {
        // Without any base, relative resources resolve against the current directory through
        // "file:.".
        if (baseUrl == null) {
            try { baseUrl = new URL("file:."); } catch (MalformedURLException ex) {}
        }

        Document doc = new Document(cache, strictParsing, baseOverridable);
        doc.setDebugOn(debug);
        doc.setBase(baseUrl);
        doc.setStructuredDocumentGeneration(structuredDocumentGeneration);
        doc.setProgressMeter(progressMeter);
        doc.setRuntimeProperties(properties);

        // The scripts vector exists only when the canvas interpreter is enabled and found;
        // otherwise script collection in the first pass is skipped entirely.
        boolean hasCanvasInterpreter = hasCanvasInterpreter();
        String onloadScript = null;
        Vector scripts = null;
        if (hasCanvasInterpreter) {
            scripts = new Vector();
        }
        org.wellarel.html.parser.TextUtil tokens;
        try {
            // Starts with attempt count 1, so parse may restart once with a new encoding; a
            // ParseException is rewrapped below so callers only see IOException.
            tokens = parse(1, getEncoding(), isIgnoreCharset());
            profile ("parsed");
        } catch (IOException ei) {
            throw ei;
        } catch (org.wellarel.html.parser.ParseException ea) {
            throw new java.io.IOException(ea);
        }
        // propagate considered encoding to the document
        doc.setEncoding(getEncoding());
        // Each DYNVALUE start tag whose dynvalue key is in the map is replaced by the tokens of
        // the parsed value; for example a key "total" mapped to "<b>1</b>" turns into a start tag,
        // a text token and an end tag at the same place. Keys missing from the map leave their tag
        // in place.
        if (dynValues != null && ! dynValues.isEmpty()) {
            org.wellarel.html.parser.tokens.TokenList tl = tokens.getTokens();
            int tlSize = tl.size();
            for (int i = 0; i < tlSize; i++) {
                org.wellarel.html.parser.tokens.Token tk = ((org.wellarel.html.parser.tokens.Token)tl.get(i));
                if (tk != null && tk instanceof org.wellarel.html.parser.tokens.StartTagToken && ((org.wellarel.html.parser.tokens.StartTagToken)tk).tagType == DYNVALUE) {
                    String dynValue = ((org.wellarel.html.parser.tokens.StartTagToken) tk).getAttribute("dynvalue");
                    if (dynValue != null) {
                        String val = (String) dynValues.get(dynValue);
                        if (val != null) {
                            tl.removeAt(i);
                            // The nested parser shares the cache, base, font settings and
                            // properties, but gets no config dir, no cookie manager and a resScale
                            // of -1.
                            MELVATROHtmlParser parser2 = new MELVATROHtmlParser(val, baseUrl, cache.getTtfDir(), cache.getDefaultSerif(), cache.getDefaultSansSerif(), cache.getDefaultMonospace(), strictParsing, null, null, debug, cache, null, -1, baseOverridable, properties);
                            try {
                                org.wellarel.html.parser.TextUtil t2 = parser2.parse(1, getEncoding(), isIgnoreCharset());
                                profile ("included dynvalue parsed");
                                org.wellarel.html.parser.tokens.TokenList dl = t2.getTokens();
                                int dlSize = dl.size();
                                // Advancing i past the inserted tokens keeps them from being
                                // scanned, so a value holding another DYNVALUE tag is not
                                // expanded again; tlSize changes by the net count to keep the loop
                                // bound in step.
                                tl.insertAll(i, dl);
                                i += dlSize - 1;
                                tlSize += dlSize - 1;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return null;
                            } catch (IOException ei) {
                                ei.printStackTrace();
                                return null;
                            } catch (org.wellarel.html.parser.ParseException ea) {
                                ea.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
            }
        }
        // Normalization turns the flat token stream into the list both passes walk; progress is
        // reported as 10 after it.
        List tokensList = TokenNormalizer.normalize (tokens, debug);
        profile("normalized");
        if (progressMeter != null) {
            progressMeter.setProgress(10, null);
        }

        // propagate additional resources
        loadAdditionalStyles(true);
        boolean stylesIncluded = false;

        // Counts the page's inline style sections from 1; the count becomes the ":n" section tag
        // passed to parseStyleSheet.
        int styleSectionIndex = 0;

        // In the second pass these three stacks move together: each start tag pushes one style
        // map, one tag (possibly a placeholder) and one context, and each end tag pops one of
        // each.
        Stack tags = new Stack();
        Stack styles = new Stack();
        Stack contexts = new Stack();
        // For each open A: the element its content joins and that element's child count at the start.
        Stack anchorMarks = new Stack();
        CssStyleMap context = null;
        // A seed map keeps styles.peek() working for text and elements that come before any start
        // tag.
        styles.push(new HashMap(0));
        boolean head = false;
        boolean body = false;
        // True when the last thing added to the current element was a text node, letting later
        // text be appended to it and deciding whether a newline becomes a space.
        boolean optimizable = false;
        TableElement toc = null;
        boolean showToc = false;
        boolean debugToc = false;
        boolean bookmarks = false;
        List tocElements = new ArrayList();
        HashMap tocStyles = null;
        int tocCounter = 0;
        int footnoteIndex = 0;
        int footnoteInternalIndex = 0;
        // Title state: 0 means no title text yet, 1 means text taken from TITLE_TEXT, 2 means text
        // taken from TITLE_CONTINUE, after which plain title text is ignored.
        int titleOnOff = 0;
        // Default TOC page number placeholder width; 3 gives "###", and a numlen attribute on the
        // TOC can change it.
        int tocGeneratorNumPlaceHolderLength = 3;
        cache.setDocumentBase(baseUrl);
        // First pass: everything that must be known before elements are built is collected here,
        // so styles declared late in the page still apply to early elements and headings know
        // whether a TOC exists. Tokens stay in the list and are seen again in the second pass.
        for (Iterator i = tokensList.iterator(); i.hasNext();) {
            org.wellarel.html.parser.tokens.Token tk = (org.wellarel.html.parser.tokens.Token) i.next();
            // Tokens of type ScriptElementToken carry style sheet text here; the CSS base is reset
            // to the page base each time because a preceding LINK may have moved it to a style
            // sheet URL.
            if (tk instanceof org.wellarel.html.parser.tokens.ScriptElementToken) {
                cssProcessor.setBaseUrl(baseUrl);
                org.wellarel.html.parser.tokens.ScriptElementToken stk = (org.wellarel.html.parser.tokens.ScriptElementToken)tk;
                String inner = stk.text.toString();
                styleSectionIndex++;
                // A section over 64000 characters holding that marker text is skipped; the counter
                // was already increased, so later sections keep their numbers.
                if (inner != null && inner.length()> 64000 && inner.indexOf("inserted by AdBlock") > 0) {
                    if (debug) System.out.println("AdBlock styles ignored");
                    continue;
                }
                String mediaExpr = stk.startTag.getAttribute("media");
                // The media attribute becomes a set of media types, so rules of this section only
                // apply to matching media.
                HashSet media = cssProcessor.mediaTypes(mediaExpr);
                try {
                    cssProcessor.parseStyleSheet(inner, baseUrl.toString(), media, ":" + styleSectionIndex);
                    if (debug) {
                        Iterator errors = cssProcessor.getErrors();
                        if (errors != null && errors.hasNext()) {
                            System.out.println("CSS: inline parsing errors (<style> section #" + styleSectionIndex + ')');
                            while (errors.hasNext()) {
                                CssError error = (CssError) errors.next();
                                System.out.println("CSS: " + error.describe(inner));
                            }
                        }
                    }
                } catch (IOException ioe) {
                    if (debug) {
                        System.err.println("processing " + baseUrl + " (<style> section #" + styleSectionIndex + ')');
                        ioe.printStackTrace();
                    }
                }
                continue;
            }
            // Tokens of type StyleElementToken are gathered as script text, only when the
            // interpreter is active; a missing type counts as JavaScript, while any other type and
            // runat="server" are skipped.
            if (hasCanvasInterpreter && scripts != null && tk instanceof org.wellarel.html.parser.tokens.StyleElementToken) {
                org.wellarel.html.parser.tokens.StyleElementToken stk = (org.wellarel.html.parser.tokens.StyleElementToken)tk;
                String type = stk.startTag.getAttribute("type");
                if (type != null && ! type.equalsIgnoreCase("text/javascript")) {
                    continue;
                }
                String runat = stk.startTag.getAttribute("runat");
                if (runat != null && runat.equalsIgnoreCase("server")) {
                    continue;
                }
                String src = stk.startTag.getAttribute("src");
                // An external src is fetched through the cache and added before the inline body,
                // so one element can contribute two scripts; a relative src resolves against the
                // current base.
                if (src != null) {
                    try {
                        URL jsUrl = new URL(baseUrl, src);
                        log ("loading JavaScript file " + jsUrl.toString());
                        try {
                            byte[] data = cache.getObject(jsUrl.toString());
                            if (data == null) {
                                log("can not read " + jsUrl.toString());
                                // An unreadable script file skips the whole token, its inline text
                                // included.
                                continue;
                            }
                            scripts.add(new String(data));
                        } catch (Throwable tu) {
                            System.err.println("processing " + jsUrl.toString());
                            tu.printStackTrace(System.err);
                        }
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }
                }
                String inner = stk.text.toString();
                if (! "".equals(inner.trim())) {
                    scripts.add(inner);
                }
                continue;
            }
            if (tk instanceof org.wellarel.html.parser.tokens.StartTagToken) {
                org.wellarel.html.parser.tokens.StartTagToken stk = (org.wellarel.html.parser.tokens.StartTagToken)tk;
                ElementKind tagType = stk.tagType;
                // The BODY onload attribute is kept for every BlockElement.create call in the
                // second pass.
                if (hasCanvasInterpreter && tagType == BODY) {
                    onloadScript = stk.getAttribute("onload");
                }
                if (tagType == TOC) {
                    showToc = true;
                    // A debug flag may come from the tag attribute itself or from its resolved
                    // styles; the enterTag/leaveTag pair is balanced here so the first pass leaves
                    // the CSS tag sequence empty.
                    if (stk.attributes != null && "true".equalsIgnoreCase(stk.attributes.getValue("debug"))) {
                        debugToc = true;
                    } else {
                        cssProcessor.enterTag(stk.tagType, stk.attributes);
                        HashMap styleMap = collectAttributes(tagType, stk.attributes);
                        if (styleMap != null && "true".equalsIgnoreCase((String)styleMap.get("debug"))) {
                            debugToc = true;
                        }
                        cssProcessor.leaveTag();
                    }
                }
                // Only the first BOOKMARKS tag flags the document.
                if (tagType == BOOKMARKS && ! bookmarks) {
                    if (debug) System.out.println("bookmarks structure found");
                    bookmarks = true;
                    doc.setHasBookmarkStructure(true);
                }
                // new URL(href) has no context, so only an absolute href becomes the new base; a
                // relative one throws and is ignored. The new base applies to resources met later
                // in this pass.
                if (tagType == BASE) {
                    String href = stk.getAttribute("href");
                    if (href != null && (baseOverridable || ! baseUrlGiven)) {
                        try {
                            baseUrl = new URL(href);
                            doc.setBase(baseUrl);
                        } catch (MalformedURLException mle) {
                            // ignored
                        }
                    }
                }
                // Only rel="stylesheet" links load; a missing type counts as CSS, any type other
                // than text/css is skipped.
                if (tagType == LINK) {
                    String rel = stk.getAttribute("rel");
                    if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                        // respect the style type
                        String type = stk.getAttribute("type");
                        if (type != null && ! type.equalsIgnoreCase("text/css")) {
                            continue;
                        }
                        String mediaExpr = stk.getAttribute("media");
                        HashSet media = cssProcessor.mediaTypes(mediaExpr);
                        String cssHref = stk.getAttribute("href");
                        if (cssHref != null) {
                            String cssStr;
                            // Hrefs holding "java:" are passed verbatim; others resolve against
                            // the current base, and the CSS base moves to the sheet's URL so
                            // relative url() values inside it resolve from there.
                            if (cssHref.indexOf("java:") < 0) {
                                try {
                                    URL cssUrl = new URL(baseUrl, cssHref);
                                    cssStr = cssUrl.toString();
                                    cssProcessor.setBaseUrl(cssUrl);
                                } catch (MalformedURLException mle) {
                                    if (debug) System.out.println(mle.getMessage() + ' ' + cssHref);
                                    continue;
                                }
                            } else {
                                cssStr = cssHref;
                            }
                            // The cache can veto a sheet; null or empty data skips it, and parse
                            // errors are printed only in debug mode.
                            if (! cache.ignoreCSS(cssStr, debug)) {
                                log ("loading CSS file for " + cssStr);
                                try {
                                    byte[] data = cache.getObject(cssStr, cssStr, false, false, true);
                                    if (data == null || data.length == 0) {
                                        log ("can not read " + cssStr);
                                        continue;
                                    }
                                    String inner = new String(data);
                                    cssProcessor.parseStyleSheet(inner, cssStr, media, null);
                                    if (debug) {
                                        Iterator errors = cssProcessor.getErrors();
                                        if (errors != null && errors.hasNext()) {
                                            System.out.println("CSS: parsing errors (" + cssStr + ')');
                                            while (errors.hasNext()) {
                                                CssError error = (CssError) errors.next();
                                                System.out.println("CSS: " + error.describe(inner));
                                            }
                                        }
                                    }
                                } catch (Throwable tu) {
                                    if (debug) {
                                        System.err.println("processing " + cssStr);
                                        tu.printStackTrace(System.err);
                                    }
                                }
                            }
                        }
                    }
                }
                if (stk != null && hasCanvasInterpreter && scripts != null && tagType == SCRIPT) {
                    // respect the script type
                    String type = stk.getAttribute("type");
                    if (type != null && ! type.equalsIgnoreCase("text/javascript")) {
                        continue;
                    }
                    String runat = stk.getAttribute("runat");
                    if (runat != null && runat.equalsIgnoreCase("server")) {
                    }
                }
            }
        }

        // Second pass builds the element tree; each token slot is nulled once taken so the list no
        // longer holds it.
        for (int i = 0; i < tokensList.size(); i++) {
            org.wellarel.html.parser.tokens.Token next = (org.wellarel.html.parser.tokens.Token) tokensList.get(i);
            tokensList.set(i, null);
            if (next == null) continue;

            if (tags.size() == 0 && ! (next instanceof org.wellarel.html.parser.tokens.StartTagToken)) {
            }
            // previous is the nearest real element on the tag stack, skipping hidden and unknown
            // placeholders, so children of a placeholder attach to its closest real ancestor; it
            // is null before the first element.
            Element previous = null;
            for (int j = tags.size() - 1; j >= 0; j--) {
                if (tags.get(j) == SpecialTagElement.hidden || tags.get(j) == SpecialTagElement.unknownTag) continue;
                previous = (Element) tags.get(j);
                break;
            }

            if (next instanceof org.wellarel.html.parser.tokens.ScriptElementToken
                    || next instanceof org.wellarel.html.parser.tokens.StyleElementToken) {
                // already processed
            } else if (next instanceof org.wellarel.html.parser.tokens.StartTagToken) {
                org.wellarel.html.parser.tokens.StartTagToken stk = (org.wellarel.html.parser.tokens.StartTagToken)next;
                ElementKind type = stk.tagType; ElementKind origin = type;
                // no text scan after element is added ...
                optimizable = false;

                // The first BODY parses the deferred additional styles, which puts them after
                // every style section and linked sheet of the page, all of which were parsed in
                // the first pass.
                if (type == BODY) {
                    head = false;
                    body = true;
                    if (! stylesIncluded) {
                        stylesIncluded = true;
                        loadAdditionalStyles(false);
                    }
                }
                // META is collected only while inside HEAD; names are lowercased.
                if (type == META && head && stk != null) {
                    String name = stk.getAttribute("name");
                    String content = stk.getAttribute("content");
                    if (name != null && content != null) {
                        doc.addMeta(name.toLowerCase(), content);
                    }
                }
                if (head && type == TITLE && previous != null && previous.getType() == TITLE_TEXT) {
                    if (titleOnOff <= 1) {
                        String previousTitle = doc.getTitle();
                        doc.setTitle("" + ((previousTitle != null) ? previousTitle + '\n' : ""));
                        titleOnOff = 1;
                    }
                }
                // Because the first pass already set showToc, headings get targets before they
                // exist: names run "ptoc-0", "ptoc-1" and so on, and the counter only advances for
                // headings without a name of their own.
                if (showToc && (type == H1 || type == H2 || type == H3 || type == H4 || type == H5 || type == H6) && stk.getAttribute("melvatro-destination-name") == null) {
                    stk.setAttribute("melvatro-destination-name", "ptoc-" + tocCounter++);
                }
                // Link color and underline are set as attributes before styles are collected, so
                // they enter collectAttributes like any attribute on the tag.
                if (type == A && stk != null && stk.getAttribute("href") != null) {
                    stk.setAttribute("color", "#0000ff");
                    stk.setAttribute("text-decoration-u", "underline");
                }
                if (type == A) {
                    anchorMarks.push(new Object[] { previous, new Integer(previous == null ? 0 : previous.getChildCount()) });
                }

                // This enterTag is balanced by the leaveTag of the matching end token;
                // collectAttributes reads the sequence state it leaves.
                cssProcessor.enterTag(stk.tagType, stk.attributes);
                HashMap parts = collectAttributes(type, stk.attributes);

                // A block whose percentage top margin value exceeds 100000 directly after a table
                // gets a top margin of 0; the map is cloned first because it may be the shared
                // instance kept in styleCache.
                if (type.isBlock() && previous != null) {
                    Object mt =  parts.get("margin-top");
                    if (mt instanceof org.wellarel.html.doc.css.CssValue.PercentValue &&
                            ((org.wellarel.html.doc.css.CssValue.PercentValue)mt).isPercentage() &&
                            ((org.wellarel.html.doc.css.CssValue.PercentValue)mt).getValue() > 100000) {
                        // a huge top margin directly after a table is dropped
                        if (previous.getChildCount() > 0 && ((BlockElement) previous).getChildAt(previous.getChildCount() - 1) instanceof TableElement) {
                            parts = (HashMap) parts.clone();
                            parts.put("margin-top", new Integer(0));
                        }
                    }
                }

                ElementKind upperType = null;
                if (previous != null) {
                    upperType = previous.getType();
                }

                // derivedParts is what children inherit: the parent's map plus this element's
                // inheritable values; no background reset is forced here.
                HashMap derivedParts = computeStyleFlagged(doc, type, upperType,
                                                    styles.isEmpty()? null: (HashMap) styles.peek(), parts, false, false);
                // A form control takes the action and method of the FORM that holds it.
                if ((type == INPUT || type == BUTTON) && derivedParts.get("action") != null) {
                    parts = (HashMap) parts.clone();
                    parts.put("action", derivedParts.get("action"));
                    parts.put("method", derivedParts.get("method"));
                }

                // display and float come from the element's own styles, position and white-space
                // from the derived ones; the positioning keys are then removed so children do not
                // inherit them.
                Object display = parts.get("display");
                Object floating = parts.get("float");
                Object position = derivedParts.get("position");
                Object whiteSpace = derivedParts.get("white-space");
                derivedParts.remove("position");
                derivedParts.remove("left");
                derivedParts.remove("right");
                derivedParts.remove("top");
                derivedParts.remove("bottom");

                boolean wrapped = false;
                context = null;
                // An element of a type that needs a wrapper becomes a DIV with the same attributes
                // when it is absolutely positioned, display block or none, floats left or right,
                // or uses pre-wrap or pre-line; the original type is kept as the origin of its
                // CssStyleMap.
                if (type.isInline() &&
                     ((position != null && "absolute".equalsIgnoreCase(position.toString())) ||
                      (display != null && "block".equalsIgnoreCase(display.toString())) ||
                      (floating != null && "left".equalsIgnoreCase(floating.toString())) ||
                      (floating != null && "right".equalsIgnoreCase(floating.toString())) ||
                      (whiteSpace != null && "pre-wrap".equalsIgnoreCase(whiteSpace.toString())) ||
                      (whiteSpace != null && "pre-line".equalsIgnoreCase(whiteSpace.toString())) ||
                      (display != null && "none".equalsIgnoreCase(display.toString())))) {
                   // the element is wrapped into a DIV
                   origin = type;
                   type = DIV;
                   stk = new org.wellarel.html.parser.tokens.StartTagToken(type, stk.attributes);
                   context = new CssStyleMap(derivedParts, context, origin);
                   contexts.push(context);
                   wrapped = true;
                }
                // Pushed for placeholders too, so the pop on the end tag always matches.
                styles.push(derivedParts);

                Element current = null;
                // A type that still needs a wrapper after that check becomes the hidden
                // placeholder and creates no element.
                if (! type.isInline()) {
                    // HEAD only counts before BODY has been seen.
                    if (type == HEAD && ! body) {
                        head = true;
                    }
                    String styleClass = stk == null ? null : stk.getAttribute("class");
                    String id = stk == null ? null : stk.getAttribute("id");
                    if (type == BODY) {
                        head = false;
                        body = true;
                        if (stk != null) {
                            String dir = stk.getAttribute("dir");
                            if (dir != null && dir.equalsIgnoreCase("rtl")) {
                                doc.setRtl(true);
                            }
                        }
                    }
                    // A footnote gets a 0-based internal index and a visible number: a given
                    // Integer nr resets the running count, otherwise the count is increased; after
                    // nr=5, the next footnote without nr shows 6. With noref no caption node is
                    // made.
                    TextElement footnoteIndexNode = null;
                    if (type == FOOTNOTE) {
                        parts = (HashMap) parts.clone();
                        parts.put("index", new Integer(footnoteInternalIndex++));
                        if ((String)parts.get("noref") == null) {
                            Object attr = parts.get("nr");
                            if (attr != null && attr instanceof Integer) {
                                if (attr instanceof Integer) {
                                    footnoteIndex = ((Integer) attr).intValue();
                                }
                            } else {
                                attr = new Integer(++footnoteIndex);
                                parts.put("nr", attr);
                            }
                            // The caption gets its own enterTag/leaveTag pair, so its styles
                            // resolve as a FOOTNOTE_CAPTION child without disturbing the
                            // footnote's entry.
                            cssProcessor.enterTag(FOOTNOTE_CAPTION, new org.wellarel.css.util.AttributeMap());
                            HashMap attrsH = cssProcessor.currentStyles(null);
                            HashMap partsH = computeStyleFlagged(doc, FOOTNOTE_CAPTION, upperType,
                                                styles.isEmpty()? null: (HashMap) styles.peek(), attrsH, false, false);
                            CssStyleMap fnContext = new CssStyleMap(partsH, context, FOOTNOTE_CAPTION);
                            footnoteIndexNode = new TextElement(previous, partsH, TEXT, "" + attr, doc, fnContext);
                            cssProcessor.leaveTag();
                        }
                    }
                    // Only the first TOC becomes the table of contents, created with type TABLE and
                    // cast to TableElement; its cellspacing and class are forced, and a numeric
                    // pncorr is passed on as the page number correction.
                    if (type == TOC && toc == null && stk != null) {
                        stk.attributes.put("cellspacing", "0");
                        stk.attributes.put("class", "ptoc-table");
                        cssProcessor.enterTag(TOC, stk.attributes);
                        HashMap attrs = cssProcessor.currentStyles(null);
                        cssProcessor.leaveTag();
                        String attrPnCorr = stk.attributes.getValue("pncorr");
                        if (attrPnCorr != null) {
                            try {
                                Integer corr = new Integer(attrPnCorr);
                                attrs.put("pncorr", corr);
                            } catch (NumberFormatException ignored) { }
                        }
                        current = BlockElement.create(previous, attrs, TABLE, doc, context, onloadScript, scripts);
                        if (current != null) {
                            // numlen sets the placeholder width; numlen 4 gives "####", which the
                            // document keeps for the page numbers.
                            tocGeneratorNumPlaceHolderLength = current.getAttributeInt("numlen", tocGeneratorNumPlaceHolderLength, false);
                            String ph = "";
                            for (int t = 0 ; t < tocGeneratorNumPlaceHolderLength; t++) {
                                ph += '#';
                            }

                            doc.setTocNumPlaceholder(ph);
                            current.setId(id); current.setClassName("ptoc-table");
                            toc = (TableElement)current;
                            tocStyles = derivedParts;
                            Object tpnc = attrs.get("pncorr");
                            if (tpnc instanceof Integer) {
                                doc.setTocPageNumberCorrection((Integer)tpnc);
                            }
                        } else {
                            current = SpecialTagElement.unknownTag;
                        }
                        // continue skips pushing a tag and a context, so later tokens do not nest
                        // inside the TOC.
                        continue;
                    }
                    if (! type.isEmpty()) {
                        // Block elements inside HEAD are created without a parent.
                        if (head) {
                            previous = null;
                        }

                        // TR copies display and text-align into its own map, cloning first because
                        // parts may be the shared cached instance.
                        if (type == TR) {
                            if ("none".equalsIgnoreCase((String) parts.get("display"))) {
                                parts = (HashMap) parts.clone();
                                parts.put("display", "none");
                            }
                            String ta = (String)derivedParts.get("text-align");
                            if (ta != null) {
                                parts = (HashMap) parts.clone();
                                parts.put("text-align", ta);
                            }
                        }
                        // FONT and SMALL take the inherited color when they set none themselves.
                        if (type == FONT || type == SMALL) {
                            Object color = derivedParts.get("color");
                            if (color != null && parts.get("color") == null) {
                                parts = (HashMap) parts.clone();
                                parts.put("color", color);
                            }
                        }

                        // A null result from create becomes the unknown placeholder, which
                        // children skip when looking for their parent.
                        current = BlockElement.create(previous, parts, type, doc, context, onloadScript, scripts);
                        if (current != null) {
                            current.setId(id); current.setClassName(styleClass);
                            // The first element created with an empty tag stack becomes the
                            // document root.
                            if (tags.size() == 0) {
                                // set the root
                                doc.setRoot((BlockElement) current);
                            }
                            // Headings are collected in document order for the TOC built after the
                            // pass.
                            if (type == H1 || type == H2 || type == H3 || type == H4 || type == H5 || type == H6) {
                                tocElements.add(current);
                            }
                            if (type == FOOTNOTE && footnoteIndexNode != null) {
                                ((FootnoteElement) current).attachNote(footnoteIndexNode);
                            }

                        } else {
                            current = SpecialTagElement.unknownTag;
                        }
                    } else {
                        // These inline types get the inherited values merged over their own, on a
                        // copy.
                        if (type == INLINE_CELL || type == DOTS || type == INLINE_TABLE || type == SPAN) {
                            HashMap mappedParts = (HashMap) parts.clone();
                            mappedParts.putAll(derivedParts);
                            parts = mappedParts;
                        }
                        current = BlockElement.create(previous, parts, type, doc, context, onloadScript, scripts);
                        if (current != null) {
                            current.setId(id); current.setClassName(styleClass);
                        }
                        if (current == null) {
                            current = SpecialTagElement.unknownTag;
                        }
                    }
                } else {
                    current = SpecialTagElement.hidden;
                }
                if (current != null) {
                    tags.push(current);
                }
                // A wrapped element already pushed its context, so only unwrapped ones get a new
                // context with just the origin type; before-content is added either way.
                if (wrapped) {
                    addBeforeContent(head, doc, type, current, previous, (HashMap) styles.peek(), context);
                }
                if (! wrapped) {
                    context = new CssStyleMap(null, null, origin);
                    addBeforeContent(head, doc, type, current, previous, (HashMap) styles.peek(), context);
                    contexts.push(context);
                }
            } else if (next instanceof org.wellarel.html.parser.tokens.EndTagToken) {
                org.wellarel.html.parser.tokens.EndTagToken etk = (org.wellarel.html.parser.tokens.EndTagToken)next;
                // Leaving the CSS tag first balances the enterTag of the start token, even for
                // TOC.
                cssProcessor.leaveTag();
                // The TOC start pushed a style map but no tag or context, so only the style map
                // is popped for its end.
                if (etk.tagType == TOC) {
                    if (! styles.isEmpty()) {
                        styles.pop();
                    }
                    continue;
                }
                optimizable = false;
                // Closing HEAD switches to body mode, so later META and block elements are no
                // longer treated as head content.
                if (etk.tagType == HEAD) {
                    head = false;
                    body = true;
                }
                // A named anchor that added nothing gets an empty text, which stands for its place.
                if (etk.tagType == A && ! anchorMarks.isEmpty()) {
                    Object[] mark = (Object[]) anchorMarks.pop();
                    HashMap derived = styles.isEmpty() ? null : (HashMap) styles.peek();
                    if (mark[0] != null && mark[0] == previous && previous.getChildCount() == ((Integer) mark[1]).intValue()
                            && derived != null && derived.get("melvatro-anchor-name") != null) {
                        new TextElement(previous, derived, TEXT, "", doc, context);
                    }
                }
                if (! styles.isEmpty()) {
                    styles.pop();
                }
                if (! contexts.isEmpty()) {
                    contexts.pop();
                }
                Element end = tags.isEmpty()? null: (Element) tags.pop();
                // Extra end handling only runs for non-inline tags that either need no wrapper or
                // were wrapped into a DIV, and only when an ancestor is still open.
                if (! etk.tagType.isEmpty() &&
                    (! etk.tagType.isInline() || ((end != null && end.getType() == DIV))) &&
                    ! tags.isEmpty()) {
                    // A closing OPTION registers itself as an option of its parent form element
                    // with its value and selected attributes.
                    if (! head && end != null && etk.tagType == OPTION) {
                        String endV = end.getAttribute("value", (String) null, false);
                        String endS = end.getAttribute("selected", (String) null, false);
                        ((InputElement)end.getParent()).addOption("", endV, endS, end);
                    }
                    // After a block closes, a child table whose percentage bottom margin value
                    // exceeds 100000 gets margin 0, but only when it is the last child and the
                    // block is not a DIV.
                    if (end != null && end.getType() != null && end.getType().isBlock() && previous != null) {
                        for (int b = 0; b < end.getChildCount(); b++) {
                            Element child = end.getChild(b);
                            if (child instanceof TableElement) {
                                Object mb = child.getStyles().get("margin-bottom");
                                // a huge bottom margin of the last table is dropped, except inside a DIV
                                if (mb instanceof org.wellarel.html.doc.css.CssValue.PercentValue &&
                                        ((org.wellarel.html.doc.css.CssValue.PercentValue)mb).isPercentage() &&
                                        ((org.wellarel.html.doc.css.CssValue.PercentValue)mb).getValue() > 100000 &&
                                        end.getType() != DIV && b == end.getChildCount() - 1) {
                                    child.setStyle("margin-bottom", new Integer(0));
                                }
                            }
                        }
                    }
                    if (end != null && end.getType() == TABLE) {
                        ((TableElement)end).buildGrid();
                    }
                }
            } else if (next instanceof org.wellarel.html.parser.tokens.CharsToken) {
                org.wellarel.html.parser.tokens.CharsToken ctk = (org.wellarel.html.parser.tokens.CharsToken)next;

                // Text inside a title is appended to the document title with a space; once
                // TITLE_CONTINUE text has been taken it is ignored.
                if (head && previous != null && previous.getType() == TITLE_TEXT) {
                    if (titleOnOff > 1) continue;
                    String previousTitle = doc.getTitle();
                    doc.setTitle((previousTitle == null) ? ctk.text : previousTitle + ' ' + ctk.text);
                    titleOnOff = 1;
                    continue;
                }

                // TITLE_CONTINUE text clears a title gathered from TITLE_TEXT first and sets state
                // 2.
                if (previous != null && previous.getType() == TITLE_CONTINUE) {
                    if (titleOnOff == 1) {
                        doc.setTitle(null);
                    }
                    doc.setTitle((doc.getTitle() == null) ? ctk.text : doc.getTitle() + ' ' + ctk.text);
                    titleOnOff = 2;
                    continue;
                }

                // A non-blank text run is entered and left as a TEXT_CONTAINER, so the CSS tag
                // sequence records it among its siblings.
                if (ctk.text != null && ctk.text.trim().length() > 0) {
                    cssProcessor.enterTag(TEXT_CONTAINER, (Attributes)null);
                    cssProcessor.leaveTag();
                }

                // Text whose inherited display is none is dropped.
                HashMap parts = (HashMap) styles.peek();
                Object nonVisible = parts.get("display");
                if (parts != null && nonVisible != null && "none".equalsIgnoreCase(nonVisible.toString())) {
                    // do not add the element
                } else if (previous != null && ! head && previous.getType() == TEXTAREA) {
                    ((InputElement)previous).addOption(ctk.text, "" + previous.hashCode(), null, null);
                } else if (previous != null && ! head && previous.getType() == OPTION && previous.getParent().getType() == SELECT) {
                    String parentV = previous.getAttribute("value", (String) null, false);
                    String parentS = previous.getAttribute("selected", (String) null, false);
                    ((InputElement)previous.getParent()).addOption(ctk.text, parentV, parentS, previous);
                } else if (tags.size() > 1) {
                    boolean wrapN = true;

                    // Under pre, pre-wrap or pre-line whitespace is kept as is.
                    String ws = (previous != null) ? previous.getWhiteSpace() : "normal";
                    if ("pre".equalsIgnoreCase(ws) || "pre-wrap".equalsIgnoreCase(ws) || "pre-line".equalsIgnoreCase(ws)) {
                        wrapN = false;
                    }
                    if (ctk.text != null && ctk.text.indexOf('\u00AD') >= 0) {
                        optimizable = true;
                        StringTokenizer st = new StringTokenizer(ctk.text, "\u00AD");
                        while (st.hasMoreTokens()) {
                            String str = st.nextToken();
                            if (str.trim().length() == 0) {
                                continue;
                            }
                            if (st.hasMoreTokens() && Character.isLetterOrDigit(str.charAt(str.length() - 1))) {
                                str += '\u00AD';
                            }
                            new TextElement(previous, (HashMap) styles.peek(), TEXT, str, doc, context);
                        }
                        continue;
                    } else {
                        // After earlier text, the parent is asked to append this text to its last
                        // node; only when that fails is a new node made.
                        if (wrapN && optimizable && previous instanceof BlockElement &&
                                ! ((BlockElement)previous).ignoresText()) {
                            BlockElement parent = (BlockElement)previous;
                            if (! parent.appendToLastText(ctk.text)) {
                                new TextElement(parent, (HashMap) styles.peek(), TEXT, ctk.text, doc, context);
                            }
                        } else {
                            boolean validText = true;
                            // In a whitespace-sensitive element, text that is only whitespace is
                            // dropped when wrapping applies.
                            if (wrapN && previous instanceof BlockElement && ((BlockElement)previous).isWhitespaceSensitive()) {
                                validText = false;
                                for (int cc = 0; cc < ctk.text.length(); cc++) {
                                    if (! Character.isWhitespace(ctk.text.charAt(cc))) {
                                        validText = true;
                                    }
                                }
                            }
                            if (validText && ctk.text != null && ctk.text.length() > 0) {
                                optimizable = true;
                                char pc = ctk.text.charAt(0);
                                // A leading punctuation char and the whitespace after it form
                                // their own node; ",  foo" stops the scan at index 3 and gives ",
                                // " and "foo".
                                if (ctk.text.length() > 1 && (pc == ',' || pc == '.' || pc == ';' || pc == ':' || pc == '!' || pc == '?')) {
                                    // a leading punctuation char and the whitespace after it form a node of their own
                                    int t;
                                    for (t = 1; t < ctk.text.length() && Character.isWhitespace(ctk.text.charAt(t)); t++) {
                                    }
                                    new TextElement(previous, (HashMap) styles.peek(), TEXT, ctk.text.substring(0, t), doc, context);
                                    new TextElement(previous, (HashMap) styles.peek(), TEXT, ctk.text.substring(t, ctk.text.length()), doc, context);
                                } else {
                                    new TextElement(previous, (HashMap) styles.peek(), TEXT, ctk.text, doc, context);
                                }
                            }
                        }
                    }
                }
            } else if (next instanceof org.wellarel.html.parser.tokens.EndOfInputToken) {
                // In structured mode this token adds content only under a TableElement: "\n" when
                // whitespace is preserved, otherwise an empty text node unless the last text
                // already ends with a space or the element is BR or HEAD.
                if (doc.isStructuredDocumentGeneration()) {
                  if (previous instanceof BlockElement) {
                    boolean preserveWhitespace;
                    String ws = (previous != null) ? previous.getWhiteSpace() : "normal";
                    if ("pre".equalsIgnoreCase(ws) || "pre-wrap".equalsIgnoreCase(ws) || "pre-line".equalsIgnoreCase(ws)) {
                        preserveWhitespace = true;
                    } else {
                        preserveWhitespace = false;
                    }
                    if (preserveWhitespace) {
                        // normalized newline character
                        optimizable = true;
                        new TextElement(previous, (HashMap) styles.peek(), TEXT, "\n", doc, context);
                    } else {
                        if (optimizable) {
                            if (! (((BlockElement)previous).lastIsSpace())) {
                                if (previous.getType() != BR && previous.getType() != HEAD) {
                                    new TextElement(previous, (HashMap) styles.peek(), TEXT, "", doc, context);
                                }
                            }
                        } else {
                            // add a placeholder element
                            optimizable = true;
                            new TextElement(previous, (HashMap) styles.peek(), TEXT, "", doc, context);
                        }
                    }
                  }
                } else {
                    // Outside structured mode the token adds "\n" to a TEXTAREA, a line break
                    // under preserved whitespace (not directly in TABLE or TR), or a single space
                    // under an element that accepts text, unless the last text already ends with
                    // one.
                    if (previous != null && ! head && previous.getType() == TEXTAREA) {
                        ((InputElement)previous).addOption("\n", "" + previous.hashCode(), null, null);
                    } else if (! head && tags.size() > 1) {
                        boolean wrapN = true;

                        String ws = (previous != null) ? previous.getWhiteSpace() : "normal";
                        if ("pre".equalsIgnoreCase(ws) || "pre-wrap".equalsIgnoreCase(ws) || "pre-line".equalsIgnoreCase(ws)) {
                            wrapN = false;
                        }
                        if (! wrapN) {
                            // the newline is kept as a line break
                            if (previous != null && previous.getType() != TABLE && previous.getType() != TR) {
                                new LineBreakElement(previous, EMPTY_MAP, doc);
                            }
                        } else if (previous instanceof BlockElement &&
                                ! ((BlockElement)previous).ignoresText()) {
                            if (optimizable) {
                                // add a SPACE char unless the previous text already ends with one
                                if (! (((BlockElement)previous).lastIsSpace()) && previous instanceof BlockElement) {
                                    if (previous.getType() != BR && previous.getType() != HEAD) {
                                        new TextElement(previous, (HashMap) styles.peek(), TEXT, " ", doc, context);
                                    }
                                }
                            } else {
                                optimizable = true;
                                new TextElement(previous, (HashMap) styles.peek(), TEXT, " ", doc, context);
                            }
                        }
                    }
                }
            }
        }

        // TOC rows are added only when a TOC tag created a table and at least one heading exists;
        // each heading becomes a row pointing at its destination name.
        if (toc != null && ! tocElements.isEmpty()) {
            doc.setTocDefined(true);
            String ph = doc.getTocNumPlaceholder();
            for (Iterator iter = tocElements.iterator(); iter.hasNext();) {
                BlockElement e = (BlockElement) iter.next();
                addTocEntry(toc, e, tocStyles, ph, debugToc);
            }
            toc.buildGrid();
            doc.setTocTable(toc);
        }
        profile("structured");
        if (progressMeter != null) {
            // Progress reaches 30 once the tree is built.
            progressMeter.setProgress(30, null);
        }
        return doc;
    }

    /**
     * True only when melvatro.enable.canvas.interpreter is "true" in the runtime or system properties
     * and a class named PD4CanvasHandler is found through the caller's, the context or the
     * ResourceCache class loader, tried in that order.
     */
    private boolean hasCanvasInterpreter() {
        String enableCanvasInterpreter = null;
        if (properties != null) {
            enableCanvasInterpreter = properties.getProperty("melvatro.enable.canvas.interpreter");
        }
        // The system property is read only when the runtime properties did not already enable it.
        if (! "true".equalsIgnoreCase(enableCanvasInterpreter)) {
            try {
                enableCanvasInterpreter = System.getProperty("melvatro.enable.canvas.interpreter");
            } catch (Throwable t) {
                if (debug) System.out.println("melvatro warning: cannot read environment variables");
            }
        }
        if (! "true".equalsIgnoreCase(enableCanvasInterpreter)) return false;
        try {
            Class theClass = null;
            try {
                theClass = Class.forName("PD4CanvasHandler");
            } catch (ClassNotFoundException cne1) {
                try {
                    theClass  =  Thread.currentThread().getContextClassLoader().loadClass("PD4CanvasHandler");
                } catch (ClassNotFoundException cne2) {
                    theClass = ResourceCache.class.getClassLoader().loadClass("PD4CanvasHandler");
                }
            }
            if (theClass != null) {
                return true;
            }
        }  catch (Exception e) { /* ignored */ }
        return false;
    }

    /**
     * Parses additional style sheets whose deferred flag differs from the argument; a null entry
     * ends the list early.
     */
    private void loadAdditionalStyles(boolean deferred) {
        if (moreStyles == null) return;
        for (int i = 0; i < moreStyles.length; i++) {
            AdditionalStyle style = moreStyles[i];
            if (style == null) break;
            if (style.deferred == deferred) continue;
            URL cssUrl = baseUrl;
            // Inline styles get a pseudo URL such as "addStyle[2]" resolved against the base, plus
            // a ":2" section tag; sheets loaded from a URL pass no tag.
            try { cssUrl = new URL(baseUrl, "addStyle[" + i + "]"); } catch (MalformedURLException e1) {}
            String cssStr = null;
            boolean addCssToCache = false;
            if (style.hasUrl()) {
                addCssToCache = true;
                cssUrl = style.cssUrl;
                log ("loading additional CSS file " + cssUrl.toString());
                byte[] data = cache.getObject(cssUrl.toString());
                if (data != null) {
                    cssStr = new String(data);
                } else {
                    log("can not read " + cssUrl.toString());
                    // An unreadable sheet URL is skipped; parse failures are printed and the next
                    // entry is still processed.
                    continue;
                }
            } else {
                cssStr = style.inlineCss;
            }
            try {
                cssProcessor.parseStyleSheet(cssStr, cssUrl.toString(), null, (addCssToCache ? null : ":" + i));
            } catch (Throwable tt) {
                System.err.println("processing " + cssUrl.toString());
                tt.printStackTrace(System.err);
            }
        }
    }

    /**
     * Builds one TOC row for a heading as row, left cell with link and caption div, right cell
     * with link and page number div, resolving each level through cssProcessor and a local style
     * stack. Non-heading entries and headings without a destination name add nothing.
     */
    private void addTocEntry(TableElement tocTable, BlockElement entry, HashMap styles, String placeHolder, boolean debugToc) {
        // Debug output needs both the TOC debug flag and the parser's debug mode.
        debugToc &= debug;
        int level = 0;
        if (entry.getType() == H1) level = 1;
        else if (entry.getType() == H2) level = 2;
        else if (entry.getType() == H3) level = 3;
        else if (entry.getType() == H4) level = 4;
        else if (entry.getType() == H5) level = 5;
        else if (entry.getType() == H6) level = 6;
        else return;


        String text = entry.getTextContent();
        String ref = entry.getAttribute("melvatro-destination-name", (String) null, false);
        if (ref == null) return;

        // The local stack starts with the TOC table's styles; each nested level computes its
        // styles from the top of it.
        Stack styleStack = new Stack();
        styleStack.push(styles);

        // row: <tr class="ptoc1-row">
        org.wellarel.css.util.AttributeMap attrs = new org.wellarel.css.util.AttributeMap();
        // Row classes carry the heading level, so H2 rows are "ptoc2-row" and can be styled apart.
        attrs.put("class", "ptoc" + level + "-row");
        cssProcessor.enterTag(TR, attrs);
        HashMap attrsH = collectAttributes(TR, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TABLE, (HashMap) styleStack.peek(), attrsH, true));
        Element trE = BlockElement.create(tocTable, attrsH, TR, tocTable.getDocument(), null, null, null);
        trE.setClassName("ptoc" + level + "-row");

        attrs.clear();
        if (debugToc) System.out.println("<tr class=ptoc" + level + "-row>");

        // do not output page number if nopagenum
        String toc = entry.getAttribute("pd4toc", "");
        boolean noPageNumbers = true;

        // left cell: <td class="ptoc-left-col">
        if ( toc.indexOf("nopagenum") < 0) {
            noPageNumbers = false;
        }
        if (noPageNumbers) {
            attrs.put("class", "ptoc-left-col-justcaption");
            placeHolder = "";
        } else {
            attrs.put("class", "ptoc-left-col");
        }


        cssProcessor.enterTag(TD, attrs);
        HashMap attrsTocLeftE = collectAttributes(TD, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TR, (HashMap) styleStack.peek(), attrsTocLeftE, true));
        Element tocLeftE = BlockElement.create(trE, attrsTocLeftE, TD, tocTable.getDocument(), null, null, null);
        if (tocLeftE != null) {
            if (noPageNumbers) {
                tocLeftE.setClassName("ptoc-left-col-justcaption");
            } else {
                tocLeftE.setClassName("ptoc-left-col");
            }
        }
        if (debugToc) {
            if (noPageNumbers) {
                System.out.print("    <td class=ptoc-left-col-justcaption>");
            } else {
                System.out.print("    <td class=ptoc-left-col>");
            }
        }

        // link: <a class=ptoc-link href="#ptoc-0">
        attrs.clear();
        attrs.put("href", "#" + ref);
        // Both the href and the internal anchor href point at the heading's destination name, such
        // as "#ptoc-0".
        attrs.put("melvatro-anchor-href", "#" + ref);
        attrs.put("class", "ptoc-link");
        cssProcessor.enterTag(A, attrs);
        HashMap attrsLinkE = collectAttributes(A, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TD, (HashMap) styleStack.peek(), attrsLinkE, true));
        if (debugToc) System.out.print("<a class=ptoc-link href=\"#" + ref + "\">");

        // caption: <div class="ptoc2-style-left">
        attrs.clear();
        attrs.put("class", "ptoc" + level + "-style-left");
        cssProcessor.enterTag(DIV, attrs);
        HashMap attrsLeftE = collectAttributes(DIV, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TD, (HashMap) styleStack.peek(), attrsLeftE, true));
        Element leftE = BlockElement.create(tocLeftE, attrsLeftE, DIV, tocTable.getDocument(), null, null, null);
        if (leftE != null) {
            leftE.setClassName("ptoc" + level + "-style-left");
        }
        new TextElement(leftE, (HashMap) styleStack.peek(), TEXT, text, tocTable.getDocument(), null);
        attrs.clear();

        if (noPageNumbers) {
            attrs.put("nopagenum", "true");
            if (debugToc) System.out.print("<div class=ptoc" + level + "-style-left nopagenum=true>" + text);
        } else {
            // dots between the caption and the page number
            cssProcessor.enterTag(DOTS, attrs);
            HashMap attrsDotsE = collectAttributes(DOTS, attrs);
            computeStyle(entry.getDocument(), null, DIV, (HashMap) styleStack.peek(), attrsDotsE, true);
            BlockElement.create(leftE, attrsDotsE, DOTS, tocTable.getDocument(), null, null, null);
            if (debugToc) System.out.print("<div class=ptoc" + level + "-style-left>" + text + "<melvatro-dots>");
            cssProcessor.leaveTag();
        }
        // Three pops and three leaveTag calls close caption, link and left cell, leaving the row
        // on top so the right cell resolves as its child.
        styleStack.pop(); styleStack.pop(); styleStack.pop();

        cssProcessor.leaveTag();
        cssProcessor.leaveTag();
        cssProcessor.leaveTag();
        if (debugToc) System.out.println("</div></a></td>");

        // right cell: <td class="ptoc-right-col">
        attrs.clear();
        if (noPageNumbers) {
            attrs.put("class", "ptoc-right-col-justcaption");
            if (debugToc) System.out.print("    <td class=ptoc-right-col-justcaption>");
        } else {
            attrs.put("class", "ptoc-right-col");
            if (debugToc) System.out.print("    <td class=ptoc-right-col>");
        }

        cssProcessor.enterTag(TD, attrs);
        HashMap attrsTocRightE = collectAttributes(TD, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TR, (HashMap) styleStack.peek(), attrsTocRightE, true));
        Element tocRightE = BlockElement.create(trE, attrsTocRightE, TD, tocTable.getDocument(), null, null, null);
        if (tocRightE != null) {
            if (noPageNumbers) {
                tocRightE.setClassName("ptoc-right-col-justcaption");
            } else {
                tocRightE.setClassName("ptoc-right-col");
            }
        }

        attrs.clear();
        attrs.put("href", "#" + ref);
        attrs.put("melvatro-anchor-href", "#" + ref);
        attrs.put("class", "ptoc-link");
        cssProcessor.enterTag(A, attrs);
        HashMap attrsLinkE2 = collectAttributes(A, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TD, (HashMap) styleStack.peek(), attrsLinkE2, true));
        if (debugToc) System.out.print("<a class=ptoc-link href=\"#" + ref + "\">");

        // page number: <div class=ptoc2-style-right>
        attrs.clear();
        attrs.put("class", "ptoc" + level + "-style-right");
        cssProcessor.enterTag(DIV, attrs);
        HashMap attrsRightE = collectAttributes(DIV, attrs);
        styleStack.push(computeStyle(entry.getDocument(), null, TD, (HashMap) styleStack.peek(), attrsRightE, true));
        Element rightE = BlockElement.create(tocRightE, attrsRightE, DIV, tocTable.getDocument(), null, null, null);
        if (rightE != null) {
            rightE.setClassName("ptoc" + level + "-style-right");
        }
        if (debugToc) System.out.println("<div class=ptoc" + level + "-style-right>XXX</div></a></td>\n</tr>");

        // The placeholder text node is registered under the destination name so the document can
        // find it and put the page number there.
        TextElement tocText = new TextElement(rightE, (HashMap) styleStack.peek(), TEXT, placeHolder, tocTable.getDocument(), null);
        tocTable.getDocument().addTocPageEntry(ref, tocText);
        // Four leaveTag calls close the right div, link, right cell and row, balancing every
        // enterTag made here.
        cssProcessor.leaveTag();
        cssProcessor.leaveTag();
        cssProcessor.leaveTag();
        cssProcessor.leaveTag();
    }

    /**
     * Adds the "before" pseudo element content as a text node at the start of a new block; nothing
     * is added in HEAD, for inline elements or BR. Placeholders hand the text to previous instead.
     */
    private void addBeforeContent(boolean head,
                                  Document doc,
                                  ElementKind type,
                                  Object current,
                                  Element previous,
                                  HashMap parts, CssStyleMap context) {
        if (head || type.isEmpty() || type == BR) return;
        Element parent;
        if (current == null ||
            current == SpecialTagElement.hidden || current == SpecialTagElement.unknownTag) {
            parent = previous;
        } else {
            parent = (Element)current;
        }
        if (parent == null) {
            return;
        }
        // The pseudo style is read from cssProcessor's current tag, so this must run right after
        // that tag's enterTag and before any other.
        HashMap pseudoParts = cssProcessor.getPseudoStyle("before");
        if (pseudoParts == null) {
            return;
        }
        Object b4Content = pseudoParts.get("content");
        // Only string content is used, and it must be non-empty after unescaping.
        if (! (b4Content instanceof String)) {
            return;
        }
        String text = unescapeCss((String)b4Content);
        if (text.length() == 0) {
            return;
        }
        HashMap derivedParts = computeStyleFlagged(doc, type, null, parts, pseudoParts, false, false);
        new TextElement(parent, derivedParts, TEXT, text, doc, context);
    }

    /**
     * Decodes CSS backslash escapes: up to six hex digits give a code point and one following
     * space is consumed, while a backslash before a non-hex char keeps that char. "\\41 B" gives
     * "AB".
     */
    private static String unescapeCss(String text) {
        if (text.indexOf('\\') < 0) return text;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A trailing backslash has no following char and is kept literally.
            if (ch == '\\' && i + 1 < text.length()) {
                // next sequence shall be hex encoded char
                int j = i + 1;
                for ( ; j < text.length() && j < i + 7; j++) {
                    if (Character.digit(text.charAt(j), 16) < 0) break;
                }
                if (j == i + 1) {
                    // single char escape
                    sb.append(text.charAt(++i));
                } else {
                    int u = Integer.parseInt(text.substring(i + 1, j), 16);
                    // Zero and values past the Unicode range are dropped without output.
                    if (u > 0 && u <= 0x10FFFF) { // Character.MAX_CODE_POINT
                        sb.append(new String(Character.toChars(u)));
                    }
                    if (j < text.length() && text.charAt(j) == ' ') {
                        j++;
                    }
                    // i lands on the first char after the escape minus one, so the loop's
                    // increment resumes right there.
                    i += j - i;
                    i--;
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves with the inheritable merge forced, which removes the ancestor background under a
     * block parent.
     */
    private HashMap computeStyle (Document doc, ElementKind type,
                                  ElementKind uppermost, HashMap ancestors,
                                  HashMap parts, boolean forceResolve) {
        return computeStyleFlagged (doc, type, uppermost, ancestors, parts, forceResolve, true);
    }

    /**
     * Merges an element's own values over a copy of its ancestor map; only inheritable keys pass,
     * except background-color on TABLE, CELL, A and the other style-only inline tags (whose text
     * paints their background). A display of none already in the ancestor map
     * is never overwritten.
     */
    private HashMap computeStyleFlagged (Document doc, ElementKind type,
                                  ElementKind uppermost, HashMap ancestors,
                                  HashMap parts, boolean forceResolve, boolean forceMergeInheritable) {
        HashMap vals = null;
        if (ancestors != null) vals = (HashMap) ancestors.clone();
        if (vals != null) {
            if (forceMergeInheritable && uppermost != null && uppermost.isBlock()) {
                // a block parent resets the background
                vals.remove("background-color");
            }
            // TABLE drops inherited white-space and text-align; it keeps the inherited font size and
            // family only when the inherited white-space is exactly "pre".
            if (type != null && type == TABLE) {
                String white = (String) vals.get("white-space");
                if (white != null) {
                    vals.remove("white-space");
                    if (! "pre".equals(white)) {
                        vals.remove("font-size");
                        vals.remove("font-family");
                    }
                } else {
                    vals.remove("font-size");
                    vals.remove("font-family");
                }
                if (((String)vals.get("text-align")) != null) {
                    vals.remove("text-align");
                }
            }
        }
        for (Iterator i = parts.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            if (vals == null) vals = new HashMap(parts.size());

            if ("font-size".equals(key)) {
                Object nucleus = parts.get(key);
                // Percentage font sizes resolve against the parent's size, or the document base
                // size when the parent has none; an Integer parent yields an Integer, a Double
                // parent a Double.
                if (nucleus instanceof org.wellarel.html.doc.css.CssValue.PercentValue) {
                    if (type != null && type == TABLE && v370Compatibility) {
                        // compatibility mode: resolve against the base font size
                        int val = ((org.wellarel.html.doc.css.CssValue.PercentValue) nucleus).resolve(doc.getBaseFontSize());
                        vals.put (key, new Integer(val));
                        continue;
                    }
                    if (ancestors != null) {
                        Object parent = ancestors.get("font-size");
                        if (parent == null) {
                            parent = new Integer(doc.getBaseFontSize());
                        }
                        if (parent instanceof Integer) {
                            int val = ((org.wellarel.html.doc.css.CssValue.PercentValue) nucleus).resolve(((Integer) parent).intValue());
                            vals.put (key, new Integer(val));
                            continue;
                        }
                        if (parent instanceof Double) {
                            double val = ((org.wellarel.html.doc.css.CssValue.PercentValue) nucleus).resolve(((Double) parent).floatValue());
                            vals.put (key, new Double(val));
                            continue;
                        }
                    }
                }
                // "inherit" is skipped, leaving the ancestor's font size in place.
                if (nucleus instanceof String && "inherit".equals(nucleus)) {
                    // inherited by default
                    continue;
                }
            }
            if ("display".equals(key) && "none".equals(vals.get(key))
                    || ! org.wellarel.html.doc.css.CssValue.isInherited(key)
                    && ((type != TABLE && type != CELL && type != A && (type == null || ! type.isInline())) || ! "background-color".equals(key))) {
                continue;
            }
            vals.put (key, parts.get(key));
        }

        // Forced resolution strips positioning so it is never inherited.
        if (forceResolve && vals != null) {
            // drop positioning attributes
            vals.remove("position");
            vals.remove("left");
            vals.remove("right");
            vals.remove("top");
            vals.remove("bottom");
        }
        if (vals == null) return EMPTY_MAP;
        return vals;
    }

    /**
     * Turns tag attributes into a style map: entity-decoded values, multiple style attributes
     * joined with ";" ("a:1" and "b:2" give "a:1;b:2"), a missing value stored as "undefined". The
     * result may be the cached instance shared with earlier elements, so callers clone before
     * changing it.
     */
    private HashMap collectAttributes (ElementKind type,
                                       org.wellarel.css.util.AttributeMap attributes) {
        String sAttr = null;
        String classAttr = null;
        String idAttr = null;

        HashMap vals = new HashMap(attributes == null ? 0 : attributes.getLength());
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String val;
                String name = attributes.getQName(i);
                String nucleus = attributes.getValue(i);
                if (nucleus != null) {
                    val = org.wellarel.html.parser.TextUtil.decodeEntities(nucleus);
                    if (name.equals("id")) {
                        idAttr = val;
                    } else if (name.equals("class")) {
                        classAttr = val.trim();
                    } else if (name.equals("style")) {
                        // The inline style string is kept out of the map except for SPAN; it is
                        // passed to currentStyles separately.
                        if (sAttr != null) {
                            if (! sAttr.endsWith(";")) {
                                sAttr += ';';
                            }
                            sAttr += val.trim();
                        } else sAttr = val.trim();
                        // the raw style value is kept for SPAN elements
                        if (type == SPAN) vals.put(attributes.getQName(i), val);
                        continue;
                    }
                } else {
                    val = "undefined";
                }
                vals.put(attributes.getQName(i), val);

            }
            // Without attributes only HTML gets resolved styles; other tags start from an empty
            // map.
            vals = cssProcessor.resolveStyles(type, vals);
        } else if (type == HTML) {
            vals = cssProcessor.resolveStyles(type, (HashMap) null);
        }


        // The key is built before currentStyles merges the cascade in, so it captures only the
        // element's own attributes.
        String key = type + "&&&" + classAttr + "&&&" + idAttr + "&&&" + vals.toString() + "&&&" + sAttr;

        HashMap previous = (HashMap) styleCache.get(key);
        vals.putAll(cssProcessor.currentStyles(sAttr));
        // A cached map with exactly the same entries is returned instead of the new one; otherwise
        // the new map replaces the cache entry.
        if (previous != null && previous.size() == vals.size()) {
            // reuse the cached map if it holds the same values
            boolean equals = true;
            for (Iterator i = vals.keySet().iterator(); i.hasNext(); ) {
                Object prev = i.next();
                Object next = vals.get(prev);
                Object curr = previous.get(prev);
                if (curr == null || ! curr.equals(next)) {
                    equals = false;
                    break;
                }
            }
            if (equals) {
                return previous;
            }
        }
        styleCache.put(key, vals);
        return vals;
    }

    /**
     * Tokenizes the source; count is the attempt number, and an encoding announced inside the
     * document restarts parsing. Starting at 1, the first call passes the check with count then 2,
     * a restart with 2 runs as 3, and a third call throws UnsupportedEncodingException.
     */
    public org.wellarel.html.parser.TextUtil parse (int count, String enc, boolean changed)
            throws java.io.UnsupportedEncodingException, java.io.IOException, org.wellarel.html.parser.ParseException {
        if (count++ > 2)  {
            throw new java.io.UnsupportedEncodingException("can not parse '" + enc + "' encoded document");
        }

        if (sourceUrl != null) {
            String spec = sourceUrl.toString();
            ResourceProvider conn = null;
            // The provider depends on the scheme: "java:" paths, https, or plain http for anything
            // else.
            if (spec.toLowerCase().startsWith("java:")) {
                conn = new org.wellarel.cache.JavaResourceProvider();
            } else if (spec.toLowerCase().startsWith("https:")) {
                conn = new org.wellarel.cache.HttpsResourceProvider();
            } else {
                conn = new org.wellarel.cache.HttpResourceProvider();
            }
            if (enableHttpErrors) {
                conn.enable404();
            }
            conn.setCookies(cookieManager);
            if (properties != null) {
                conn.setProxy(properties.getProperty("melvatro.http.proxy"));
                conn.setBasicAuthentication(properties.getProperty("melvatro.basic.authentication"));
            }
            byte[] bytes = null;
            String contentEncoding;
            try {
                try {
                    bytes = conn.getResourceAsBytes(spec, debug);
                } catch (IOException e) {
                    throw e;
                }
                if (bytes == null) {
                    throw new IOException("empty content: " + spec);
                }
                contentEncoding = conn.getEncoding();
            } catch (IOException eio) {
                log(spec + " not found.");
                throw eio;
            }
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);

            // count is 2 only on the first attempt, so the HTTP header encoding applies only then
            // and only when the encoding was not already fixed.
            if (! changed && contentEncoding != null && count == 2) {
                // the encoding from the HTTP header applies unless the encoding is fixed
                enc = contentEncoding;
                setEncoding(enc);
                log("using content encoding from HTTP header: " + enc);
            }

            // With no encoding, the platform default is used and read back from the reader.
            if (enc == null) {
                InputStreamReader r = new InputStreamReader(is);
                reader = r;
                enc = r.getEncoding();
            } else {
                // For gzipped content there is no fallback, so an unknown encoding throws out of
                // parse; otherwise it falls back to the platform default.
                if (conn.isGzipped() && (! PD4Device.isVersionOlder14())) {
                    log ("content gzipped");
                    reader = new InputStreamReader(is, enc);
                } else {
                    try {
                        reader = new InputStreamReader(is, enc);
                    } catch (java.io.UnsupportedEncodingException e) {
                        log ("unsupported encoding: " + enc);
                        InputStreamReader r = new InputStreamReader(is);
                        reader = r;
                        enc = r.getEncoding();
                    }
                }
            }
        }

        org.wellarel.html.parser.TokenParser parser = new org.wellarel.html.parser.TokenParser(reader, enc, changed);
        try {
            org.wellarel.html.parser.TextUtil result = parser.parseDocument();
            reader.close();
            setEncoding(enc);
            return result;
        } catch (org.wellarel.html.parser.ParseException exc) {
            String msg = exc.getMessage();
            // The tokenizer reports a charset found in the markup through a message of the form
            // "ENCODING_CHANGE: name".
            if (msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
                String nencoding = msg.substring("ENCODING_CHANGE: ".length());
                // A supplied reader must be reset to re-read; a URL source is simply fetched again
                // on the next call.
                if (sourceUrl == null) {
                    try {
                        reader.reset();
                    } catch (java.io.IOException ignored) { throw new java.io.IOException("can not change default encoding " + enc + " to " + nencoding + " as specified in the source HTML: the given input stream reader does not support reset()"); }
                } else {
                    reader.close();
                }
                log ("new parse attempt with: " + nencoding);
                setEncoding(nencoding);
                return parse (count, nencoding, true);
            } else {
                throw exc;
            }
        }
    }

    private void log(String msg) {
        if (debug) System.out.println(msg);
    }

    /**
     * Prints the elapsed milliseconds and step name only when profiling is on.
     */
    public void profile(String step) {
        if (profileOn) {
            System.out.println("" + (System.currentTimeMillis() - startTime) + ": " + step);
        }
    }

    public boolean isIgnoreCharset() {
        return ignoreCharset;
    }

    public void setIgnoreCharset(boolean ignoreCharset) {
        this.ignoreCharset = ignoreCharset;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public ResourceCache getCache() {
        return this.cache;
    }

    public URL getDocumentBase() {
        return this.baseUrl;
    }

    public AdditionalStyle[] getMoreStyles() {
        return moreStyles;
    }

    public void setMoreStyles(AdditionalStyle[] moreStyles) {
        this.moreStyles = moreStyles;
    }

    public boolean isStructuredDocumentGeneration() {
        return structuredDocumentGeneration;
    }

    public void setStructuredDocumentGeneration(boolean structuredDocumentGeneration) {
        this.structuredDocumentGeneration = structuredDocumentGeneration;
    }

    public void setProgressMeter(ProgressMeter pm) {
        this.progressMeter = pm;
    }

    /**
     * One extra style sheet given as a URL or inline CSS text; deferred entries are parsed at the
     * first BODY, the rest before the page's own style sections.
     */
    public static class AdditionalStyle {
        public boolean deferred = false;
        public String inlineCss;
        public URL cssUrl;

        public AdditionalStyle(URL cssUrl, boolean deferred) {
            this.cssUrl = cssUrl;
            this.deferred = deferred;
        }
        public AdditionalStyle(String inlineCss, boolean deferred) {
            this.inlineCss = inlineCss;
            this.deferred = deferred;
        }
        boolean hasUrl() { return null != cssUrl; }
    }

}
