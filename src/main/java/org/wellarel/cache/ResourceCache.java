/*
 * Loads and caches the bytes a rendered document needs (images, stylesheets, font files) and
 * builds font faces and size converters for it. getImage resolves a URL (cid:, data:, java:,
 * file:, servlet, http or https), fetches the bytes through getObject, decodes them into a
 * CachedImage, and stores the result as a SoftReference, so the JVM may drop entries under memory
 * pressure. Results go into a static map shared by all instances or, for session-bound URLs, into
 * a per-instance map. getObject applies the allowed-location rule, appends the session id to
 * same-host URLs, checks the caches, tries the configured external loaders, and then picks a
 * built-in ResourceProvider. Failed keys go into a missing list that ends later lookups early
 * while caching is on, and setHttpRequest, setDocumentBase and setPdfa only affect loads made
 * after they are called.
 */
package org.wellarel.cache;

import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellarel.font.FontFace;
import org.wellarel.font.FontRegistry;
import org.wellarel.html.doc.InlineResource;
import org.wellarel.html.doc.css.CssUnits.SizeConverter;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.parser.UrlUtils;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfStringUtils;

public class ResourceCache {
    /**
     * Static, so every instance reads and writes the same entries, and wrapped with
     * synchronizedMap for concurrent callers. Decoded images are keyed as "IMAGE+" plus the URL,
     * and raw bytes by the bare URL, so both kinds can live in one map. Values are SoftReferences
     * whose target may already be cleared.
     */
    private static Map sharedImageCache = Collections.synchronizedMap(new HashMap());
    /**
     * Per-instance map for session-scoped entries, using the same key scheme and SoftReference
     * values as the shared map, but not synchronized.
     */
    private HashMap localImageCache = new HashMap();
    /**
     * Keyed by the composite string built in getFontMetrics, and holds FontFace objects directly
     * rather than through soft references.
     */
    private Map fontMetricsCache = new HashMap();

    /**
     * One SizeConverter per distinct Double passed to getSizeConverter; a null key is allowed
     * because this is a HashMap.
     */
    private HashMap sizeConverterCache = new HashMap();
    /**
     * Created lazily by addInlineResource and set back to null by cleanInlineResources; keys are
     * content ids without the "cid:" prefix.
     */
    private HashMap inlineResources;
    /**
     * Comma-separated class names tried in order by getObjectAlternativeWay; the system property
     * wins over the Properties value.
     */
    private String alternativeLoaders;
    /**
     * Holds "IMAGE+" keys from getImage and bare, possibly session-decorated URLs from getObject;
     * it is only added to, and is consulted only while useImageCache is true.
     */
    private ArrayList missingResources = new ArrayList();

    /**
     * If true, loaded resources are kept in the caches.
     */
    public boolean useImageCache;

    /**
     * log() prints only while this is true, and it also controls the stack traces printed for
     * loader failures.
     */
    public boolean logging = false;

    /**
     * Filled by the constructor from comma lists, trimmed and lowercased; an empty array when the
     * argument was null.
     */
    private String[] includedExtensions;
    private String[] excludedExtensions;
    private String sessionId;
    /**
     * Name of the path parameter appended as ";name=id"; the constructor overrides it from the
     * melvatro.sessionid.varname system property.
     */
    private String sessionIdParam = "jsessionid";
    /**
     * When false, getObject never appends the session id, and getImage treats URLs as not attached
     * to a session.
     */
    private boolean appendSessionId = true;

    private CookieManager cookieManager;
    private ServletContext servletContext;
    /**
     * Directory handed to FontFace; null or blank selects the simple FontFace constructor unless
     * PDF/A mode is on.
     */
    public String ttfDir;
    /**
     * The three generic defaults are trimmed by the constructor, and an empty name becomes null,
     * which turns off that substitution in getFontMetrics.
     */
    private String defaultSerif = "Times New Roman";
    private String defaultSansSerif = "Arial";
    private String defaultMonospace = "Courier New";

    private Properties extraProperties;

    private boolean pdfaMode;

    /**
     * When non-null, every non-data URL loaded through getObject without relativeURL must start
     * with this prefix and must not contain "..".
     */
    private String allowedResourceLocation;

    protected HttpServletRequest httpRequest;
    protected HttpServletResponse httpResponse;
    /**
     * Starts true, and either the system property or the Properties value of "disable" can switch
     * it off; when false, setHttpRequest stores no request.
     */
    protected boolean useHttpDispatcher = true;
    /**
     * Besides being passed to CachedImage, this also makes getObject skip its byte-level cache
     * lookup.
     */
    public boolean cacheImagesInTmpDir = false;

    {
        // Instance initializers run before the constructor body, so the constructor can still set
        // this from the Properties.
        allowedResourceLocation = null;
    }

    /**
     * Semicolon-separated directories; when set, getImage looks up only the image's file name in
     * them instead of fetching the URL itself.
     */
    private String imageRepository;
    /**
     * Substrings matched by ignoreCSS; null means no stylesheet is omitted.
     */
    private ArrayList ignoredStylesheets;
    /**
     * Passed to every built-in provider and used by ResourceProvider.onPageHost to decide whether
     * the session id is appended.
     */
    private URL documentBase;
    private boolean applyKerning;
    private boolean processLigatures;

    /**
     * Constructor
     *
     * @param excluded excluded resources
     * @param included included resources
     * @param sessionId sessionId
     * @param servletContext servletContext
     * @param cookieManager cookieManager
     * @param ttfDir ttfDir
     * @param defaultSerif defaultSerif
     * @param defaultSansSerif defaultSansSerif
     * @param defaultMonospace defaultMonospace
     * @param properties extra properties
     * @param cacheDisabled true turns caching off
     * @param logging logs on
     */
    public ResourceCache(
        String excluded,
        String included,
        String sessionId,
        ServletContext servletContext,
        CookieManager cookieManager,
        String ttfDir,
        String defaultSerif,
        String defaultSansSerif,
        String defaultMonospace,
        Properties properties,
        boolean cacheDisabled,
        boolean logging) {

        // Kept for the proxy and basic-authentication settings read later in getObject and
        // getObjectAlternativeWay.
        this.extraProperties = properties;

        if (null != properties) {
            imageRepository = properties.getProperty("melvatro.image.repository");

            if (imageRepository != null) {

                try {
                    // Expands the placeholder; for example "$[current.dir]/img" with user.dir
                    // "/srv" becomes "/srv/img". A failure leaves the unexpanded value in place.
                    imageRepository = PdfStringUtils.replace(imageRepository, "$[current.dir]", System.getProperty("user.dir"));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // Semicolon-separated substrings; the list is created only on the first token, so a
            // value with no tokens leaves it null.
            String ignoredCSS = properties.getProperty("melvatro.stylesheets.to.omit", null);
            if (null != ignoredCSS) {
                StringTokenizer st = new StringTokenizer(ignoredCSS, ";");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (this.ignoredStylesheets == null) {
                        this.ignoredStylesheets = new ArrayList();
                    }
                    this.ignoredStylesheets.add(s);
                }
            }

        }

        // The system property takes precedence, and the Properties value is used only when the
        // system property is absent or unreadable.
        try {
            this.alternativeLoaders = System.getProperty("melvatro.extra.resource.loaders");
        } catch (Throwable e) {
            System.out.println("melvatro warning: cannot read environment variables");
        }
        if (this.alternativeLoaders == null) {
            if (null != properties) {
                this.alternativeLoaders = properties.getProperty("melvatro.extra.resource.loaders");
            }
        }

        // Each of the two sources can only disable the dispatcher, so once either says "disable"
        // the other cannot re-enable it.
        try {
            String httpDispatcher = System.getProperty("melvatro.http.request.dispatcher");

            if ("disable".equalsIgnoreCase(httpDispatcher)) {
                this.useHttpDispatcher = false;
            }
        } catch (Throwable e) {
            System.out.println("melvatro warning: cannot read environment variables");
        }

        if (this.useHttpDispatcher) {
            if (null != properties) {
                String httpDispatcher = properties.getProperty("melvatro.http.request.dispatcher");
                if ("disable".equalsIgnoreCase(httpDispatcher)) {
                    this.useHttpDispatcher = false;
                }
            }
        }

        // Either source set to "true" enables the temp-dir mode; neither can turn it back off.
        try {
            String cacheImagesToTmp = System.getProperty("melvatro.cache.images.in.tmp.dir");

            if ("true".equalsIgnoreCase(cacheImagesToTmp)) {
                this.cacheImagesInTmpDir = true;
            }
        } catch (Throwable e) {
        }

        if (null != properties) {
            if ("true".equalsIgnoreCase(properties.getProperty("melvatro.cache.images.in.tmp.dir"))) {
                this.cacheImagesInTmpDir = true;
            }
        }

        // The parameter name comes only from the system property, defaulting to "jsessionid";
        // appending can be switched off by either source.
        try {
            this.sessionIdParam = System.getProperty("melvatro.sessionid.varname", "jsessionid");
            String appendSession = System.getProperty("melvatro.sessionid.append", "true");

            if ("false".equalsIgnoreCase(appendSession)) {
                this.appendSessionId = false;
            }
        } catch (Throwable e) {
        }

        if (null != properties) {
            String appendSession = properties.getProperty("melvatro.sessionid.append", "true");
            if ("false".equalsIgnoreCase(appendSession)) {
                this.appendSessionId = false;
            }
        }

        // The cacheDisabled argument can be forced to true by "false" in either source, but no
        // setting turns a disabled cache back on.
        try {
            String cacheEnable = System.getProperty("melvatro.cache.enable", "true");
            if ("false".equalsIgnoreCase(cacheEnable)) {
                cacheDisabled = true;
            }
        } catch (Throwable e) {
        }

        if (null != properties) {
            String cacheEnable = properties.getProperty("melvatro.cache.enable", "true");
            if ("false".equalsIgnoreCase(cacheEnable)) {
                cacheDisabled = true;
            }
        }

        this.logging = logging;
        // Decides for the whole instance whether any cache or the missing list is consulted or
        // filled.
        this.useImageCache = !cacheDisabled;
        this.sessionId = sessionId;
        this.cookieManager = cookieManager;
        this.servletContext = servletContext;
        this.ttfDir = ttfDir;
        // A null argument keeps the field's default name, otherwise the value is trimmed; for
        // example " Arial " becomes "Arial".
        this.defaultMonospace = (defaultMonospace == null) ? this.defaultMonospace : defaultMonospace.trim();
        this.defaultSansSerif = (defaultSansSerif == null) ? this.defaultSansSerif : defaultSansSerif.trim();
        this.defaultSerif = (defaultSerif == null) ? this.defaultSerif : defaultSerif.trim();

        // An argument that trims to "" ends up null here, so getFontMetrics falls back without
        // that generic default.
        if ((null != this.defaultMonospace) && (this.defaultMonospace.length() == 0)) {
            this.defaultMonospace = null;
        }

        if ((null != this.defaultSansSerif) && (this.defaultSansSerif.length() == 0)) {
            this.defaultSansSerif = null;
        }

        if ((null != this.defaultSerif) && (this.defaultSerif.length() == 0)) {
            this.defaultSerif = null;
        }

        // For example " PNG, gif" becomes {"png", "gif"}; the array is sized from countTokens
        // before any token is consumed.
        if (excluded != null) {
            StringTokenizer st = new StringTokenizer(excluded, ",");
            this.excludedExtensions = new String[st.countTokens()];
            int i = 0;

            while (st.hasMoreTokens()) {
                String ext = st.nextToken().trim().toLowerCase();
                this.excludedExtensions[i++] = ext;
            }
        } else {
            this.excludedExtensions = new String[0];
        }

        if (included != null) {
            StringTokenizer st = new StringTokenizer(included, ",");
            this.includedExtensions = new String[st.countTokens()];
            int i = 0;

            while (st.hasMoreTokens()) {
                String ext = st.nextToken().trim().toLowerCase();
                this.includedExtensions[i++] = ext;
            }
        } else {
            this.includedExtensions = new String[0];
        }

        if (null != properties) {
            // Stored as given; getObject prepends "file:" on first use when it looks like a local
            // path.
            this.allowedResourceLocation = properties.getProperty("melvatro.allowed.resource.location");
        }
    }

    private int fontCounter;

    /**
     * Synchronized so concurrent callers never receive the same number; numbering starts at 0 and
     * rises by one per call.
     */
    public synchronized int allocateFontNr() {
        return fontCounter++;
    }

    /**
     * One 4x4 ARGB image is kept in the shared map under a fixed key and rebuilt only after its
     * soft reference has been cleared.
     */
    public Image getSpacerImage() {
        String imageKey = "IMAGE+SPACER";

        SoftReference imageRef = (SoftReference) sharedImageCache.get(imageKey);

        if (imageRef != null) {
            Image image = (Image) imageRef.get();

            if (image != null) {
                return image;
            }
        }

        // A freshly allocated TYPE_INT_ARGB image has all pixels zero, so it is fully transparent.
        BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);

        imageRef = new SoftReference(bi);
        sharedImageCache.put(imageKey, imageRef);

        return bi;
    }

    /**
     * Get dynamic image
     * @param url image address
     * @param w width of image
     * @param h height of image
     * @param composite composite
     * @param prop properties
     * @param font default font
     * @param rec size layer
     * @param remove remove transparency
     * @return CachedImage
     */
    public CachedImage getDynamicImage(String url, int w, int h,
                                       String composite, HashMap prop, String font, Vector rec, boolean remove) {
        // The class name is looked up through Class.forName, then the thread's context loader,
        // then this class's own loader, so deployments with split class loaders still find it.
        Class theClass;

        try {

            try {
                theClass = Class.forName("PD4CanvasHandler");
            } catch (ClassNotFoundException exn) {
                try {
                    theClass = Thread.currentThread().getContextClassLoader().loadClass("PD4CanvasHandler");
                } catch (ClassNotFoundException exxn) {
                    theClass = ResourceCache.class.getClassLoader().loadClass("PD4CanvasHandler");
                }
            }

            if (theClass == null) {
                return null;
            }

            // The loaded class must implement DynamicImageHandler and have an accessible
            // no-argument constructor, or one of the catches below returns null.
            DynamicImageHandler ph = (DynamicImageHandler) theClass.newInstance();
            // null == no image loaded; no error is produced
            byte[] buf = ph.getImage(url, w, h, composite, prop, font, rec);

            if (buf == null) {
                return null;
            }

            // The rendered image is never cached, so every call renders it again; "<canvas>" only
            // names it in log output.
            CachedImage cacheImage = new CachedImage(this.cacheImagesInTmpDir, this.logging);
            cacheImage.load(buf, "<canvas>", remove, logging, w, h, false);
            return cacheImage;
        } catch (ClassNotFoundException cnfe) {
            log("External resource loader PD4CanvasHandler not found.");

            return null;
        } catch (InstantiationException ie) {
            log("External resource loader PD4CanvasHandler instantiation exception");

            return null;
        } catch (IllegalAccessException iae) {
            log("External resource loader PD4CanvasHandler illegal access exception");

            return null;
        } catch (Exception e) {
            log("External resource loader PD4CanvasHandler failed");
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Method getImage
     *
     * @param url URL
     * @param removeTransparent remove transparency
     * @return CachedImage
     */
    public CachedImage getImage(String url, boolean removeTransparent) {
        // Uses the URL as its own original path, with no size hint and strict off.
        return this.getImage(url, url, removeTransparent, 0, 0, false);
    }

    /**
     * Method getImage
     *
     * @param url URL
     * @param spare original resource path
     * @param removeTransparent remove transparency
     * @param width width
     * @param height height
     * @param strict strict
     * @return CachedImage
     */
    public CachedImage getImage(String url, String spare,
                                boolean removeTransparent, int width, int height, boolean strict) {
        // A null URL yields null without touching the caches.
        if (url == null) {
            return null;
        }

        // data: images are decoded on each call and never stored in either map.
        boolean dataIntegrated = url.startsWith("data:");
        boolean javaSource = url.startsWith("java:");

        // cid: images come only from the inline resources, with the four-character prefix stripped
        // ("cid:logo" looks up "logo"), and they bypass the caches and the missing list.
        if (url.startsWith("cid:")) {

            if (this.inlineResources == null) {
                return null;
            }

            InlineResource inline = (InlineResource) this.inlineResources.get(url.substring(4));

            if (inline == null) {
                return null;
            }

            byte[] buf = inline.getBytes();
            log("loading image: " + url);

            CachedImage cacheImage = new CachedImage(this.cacheImagesInTmpDir, this.logging);

            // load returns -1 when it cannot recognise the image type.
            if (cacheImage.load(buf, url, removeTransparent, this.logging, width, height, strict) == -1) {
                log("unknown image type: " + url);
                return null;
            }

            return cacheImage;
        }

        // Local paths get a "file:" prefix: a leading slash when no servlet context exists, or a
        // drive letter such as "C:/img/a.png", which becomes "file:C:/img/a.png".
        if ((url.startsWith("/") && this.servletContext == null) ||
            (url.length() > 2) && (url.charAt(1) == ':')) {
            url = "file:" + url;
        }

        // The prefix keeps decoded images apart from the raw bytes that getObject stores under the
        // bare URL in the same maps.
        String imageKey = "IMAGE+" + url;

        // A key that failed earlier returns null at once while caching is on.
        if (useImageCache && missingResources.contains(imageKey)) {
            return null;
        }

        // Session-scoped images go to the per-instance map, and others go to the shared map.
        boolean inSession = this.isSessionScoped(url, this.appendSessionId && (null != this.sessionId));

        if (useImageCache && !dataIntegrated) {

            // The shared map is read only for images not scoped to a session, while the local map
            // is read in both cases.
            if (!inSession) {
                SoftReference rci = (SoftReference) sharedImageCache.get(imageKey);

                if (rci != null) {
                    CachedImage ci = (CachedImage) rci.get();

                    if (ci != null) {
                        return ci;
                    }
                }
            }

            SoftReference imageRef = (SoftReference) localImageCache.get(imageKey);

            if (imageRef != null) {
                CachedImage cimage = (CachedImage) imageRef.get();

                // get image buffer; re-read image if provided request for transparent details
                if ((cimage != null)) {
                    // A cached entry is reused unless it has image type 3 and its hasPngData
                    // equals the requested strict flag; in that case the image is loaded again.
                    if ((cimage.getImageType() != 3) ||
                        (cimage.hasPngData != strict)) {
                        return cimage;
                    }
                }
            }

            log("image not yet in cache: " + url);
        }

        byte[] buf = null;
        boolean skipTries = false;

        if ((this.imageRepository != null) && !dataIntegrated && !javaSource) {
            // try to find in repository
            StringTokenizer st = new StringTokenizer(this.imageRepository, ";");

            while (!skipTries && st.hasMoreTokens()) {
                String path = st.nextToken();
                File repo = new File(path);
                int pos = -1;

                // The name starts after the last slash or backslash, or else after the last colon;
                // with neither, pos goes from -1 to 0 and the whole URL is used.
                pos = Math.max(url.lastIndexOf("/"), url.lastIndexOf("\\"));

                if (pos < 0) {
                    pos = url.lastIndexOf(":");
                }

                ++pos;

                String imageName = url.substring(pos);
                File image = new File(repo, imageName);

                try {
                    buf = getObject(image.toURL().toString(), spare);
                } catch (MalformedURLException ex) {
                }

                // The loop stops after the first directory that returns bytes.
                skipTries |= (buf != null);
            }
        } else {
            // Without a repository, java: URLs, or for data: URLs, the URL is fetched directly.
            buf = getObject(url, spare);
        }

        // Failures are recorded only for URLs not scoped to a session, so session-bound images are
        // tried again on the next call.
        if (buf == null) {

            // store missing images
            if (!inSession) {
                missingResources.add(imageKey);
            }

            log("image " + url + " not found.");

            return null;
        }

        // An empty body is treated the same as a missing image.
        if (buf.length == 0) {
            log("image " + url + " has zero length.");

            if (!inSession) {
                missingResources.add(imageKey);
            }

            buf = null;

            return null;
        }

        CachedImage cacheImage = new CachedImage(this.cacheImagesInTmpDir, this.logging);
        int type = cacheImage.load(buf, url, removeTransparent, this.logging, width, height, strict);

        // On an unknown type with a session id in play, the bytes are fetched once more with
        // sessionAttached set, which means without appending the session id.
        if (type == -1) {

            if (this.appendSessionId && this.sessionId != null) {
                buf = getObject(url, spare, true, false, false);

                if (buf == null) {

                    // store missing images
                    if (!inSession) {
                        missingResources.add(imageKey);
                    }

                    log("image " + url.substring(0, Math.min(url.length(), 200)) + " not found.");

                    return null;
                }

                if (buf.length == 0) {
                    log("image " + url.substring(0, Math.min(url.length(), 200)) + " has zero length.");

                    if (!inSession) {
                        missingResources.add(imageKey);
                    }

                    buf = null;

                    return null;
                }

                // The second copy is treated as session-scoped, so it is stored in the local map
                // and a further failure is not recorded as missing.
                inSession = true;
                cacheImage = new CachedImage(this.cacheImagesInTmpDir, this.logging);
                type = cacheImage.load(buf, url, removeTransparent, this.logging, width, height, strict);
            }

            if (type == -1) {

                if (!inSession) {
                    missingResources.add(imageKey);
                }

                buf = null;

                log("image type of " + url.substring(0, Math.min(url.length(), 200)) + " is unknown/unsupported.");

                return null;
            }
        }

        // data: images are never stored; session-scoped images go to the local map.
        if (!dataIntegrated) {
            if (inSession) {
                SoftReference imageRef = new SoftReference(cacheImage);
                localImageCache.put(imageKey, imageRef);
            } else {
                // The shared map is checked again before storing, so if another caller stored the
                // image first, that instance is returned and reused.
                SoftReference imageRef = (SoftReference) sharedImageCache.get(imageKey);

                if (imageRef != null) {
                    CachedImage cachedImage = (CachedImage) imageRef.get();

                    if (cachedImage != null) {
                        return cachedImage;
                    }
                }

                imageRef = new SoftReference(cacheImage);
                sharedImageCache.put(imageKey, imageRef);
            }
        }

        return cacheImage;
    }

    /**
     * Method getObject
     *
     * @param url URL
     * @return byte[]
     */
    public byte[] getObject(String url) {
        // Applies the allowed-location check and lets the result be cached.
        return getObject(url, url, false, false, false);
    }

    /**
     * Method getObject
     *
     * @param url URL
     * @param relativeURL skip the allowed location check
     * @return byte[]
     */
    public byte[] getObject(String url, boolean relativeURL) {
        // A true relativeURL skips the allowed-location check.
        return getObject(url, url, false, relativeURL, false);
    }

    /**
     * Method getObject
     *
     * @param url URL
     * @param spare original resource path
     * @return byte[]
     */
    public byte[] getObject(String url, String spare) {
        return getObject(url, spare, false, false, false);
    }

    /**
     * Method getObject
     *
     * @param url URL
     * @param spare original resource path
     * @param sessionAttached do not append the session id
     * @param relativeURL skip the allowed location check
     * @param denySessionSaving do not store the loaded resource in the caches
     * @return byte[]
     */
    public byte[] getObject(String url, String spare, boolean sessionAttached,
                            boolean relativeURL, boolean denySessionSaving) {
        // A null URL yields null without touching the caches.
        if (url == null) {
            return null;
        }

        // data: URLs skip normalisation, the location check and the caches.
        boolean dataIntegrated = url.startsWith("data:");

        if (!dataIntegrated) {
            // Normalising first means the prefix and ".." checks see the canonical form of the
            // URL.
            url = UrlUtils.normalize(url);
            if (!relativeURL && (this.allowedResourceLocation != null)) {
                // Any "..", in either the original path or the normalised URL, rejects the load,
                // even when it appears inside a name such as "a..b".
                if ((spare.indexOf("..") >= 0) || (url.indexOf("..") >= 0)) {
                    log("Loading of '" + spare + "' is rejected." +
                        " '..' in the resource path is prohibited when 'MELVATRO_ALLOWED_RESOURCE_LOCATION != null'");

                    return null;
                }
                // Rewrites the field itself, so later calls see the "file:" form; for example
                // "/var/res" becomes "file:/var/res".
                if (this.allowedResourceLocation.startsWith("/") ||
                    (this.allowedResourceLocation.length() > 1) &&
                    (this.allowedResourceLocation.charAt(1) == ':')) {
                    this.allowedResourceLocation = "file:" + this.allowedResourceLocation;
                }
                // java: resources are exempt from the location prefix check.
                if (!url.startsWith("java:") &&
                    !isInAllowedLocation(url, this.allowedResourceLocation)) {
                    log("Loading of '" + spare + "' is rejected. '" +
                        url + "' is out of scope defined with 'MELVATRO_ALLOWED_RESOURCE_LOCATION=" +
                        this.allowedResourceLocation + "'");

                    return null;
                }
            }
        }

        // Converts local paths to file: URLs: a leading slash when neither a servlet context nor a
        // request exists, a drive letter, or a path starting with "." such as "./x".
        if ((url.startsWith("/") && this.servletContext == null && this.httpRequest == null) ||
            (url.length() > 2) && (url.charAt(1) == ':') ||
            (url.length() > 2) && (url.charAt(0) == '.')) {
            url = "file:" + url;
        }

        if (url.startsWith("file:")) {
            // A "#" would be read as a fragment separator when the file URL is parsed, so it is
            // encoded as %23.
            url = PdfStringUtils.replace(url, "#", "%23");
        }

        boolean sessionIdReceived = false;
        // The undecorated URL is kept for the servlet provider and for the retry after a failed
        // load.
        String originalURL = url;

        if (!sessionAttached) {
            if (this.appendSessionId && (null != this.sessionId) && !url.toLowerCase().startsWith("file:") &&
                !url.toLowerCase().startsWith("java:") && !url.toLowerCase().startsWith("data:") &&
                (url.indexOf(";" + this.sessionIdParam) < 0) && ResourceProvider.onPageHost(this.documentBase, url)) {
                int pos = url.indexOf("?");

                if (pos >= 0) {
                    url = url.substring(0, pos) + ";" + this.sessionIdParam + "=" + this.sessionId + url.substring(pos);
                } else {
                    url = url + ";" + this.sessionIdParam + "=" + this.sessionId;
                }
                sessionIdReceived = true;
            }
        }

        // The missing list is keyed by the possibly session-decorated URL.
        if (useImageCache && missingResources.contains(url)) {
            return null;
        }

        // Decides between the local and shared byte maps, both for the lookup below and for
        // storing after the fetch.
        boolean inSession = this.isSessionScoped(url, !sessionAttached && this.appendSessionId && (null != this.sessionId));

        // Cached bytes are not returned when images are cached in the temp directory.
        if (this.useImageCache && !dataIntegrated && !this.cacheImagesInTmpDir) {

            if (inSession) {
                SoftReference imageRef = (SoftReference) localImageCache.get(url);

                if (imageRef != null) {
                    byte[] buf = (byte[]) imageRef.get();

                    if (buf != null) {
                        return buf;
                    }
                }

            }

            // After a local miss, the shared map is still consulted, even for session-scoped URLs.
            SoftReference imageRef = (SoftReference) sharedImageCache.get(url);

            if (imageRef != null) {
                byte[] buf = (byte[]) imageRef.get();

                if (buf != null) {
                    return buf;
                }
            }

        }

        if (useImageCache) {
            if (!dataIntegrated) {
                log("not yet in cache: " + url);
            }
        } else {
            log("cache disabled. (re-)reading " + url);
        }

        byte[] buf = null;

        // External loaders get the first chance, with the original path tried before the resolved
        // URL; their exceptions are swallowed and only printed when logging.
        if (this.alternativeLoaders != null) {
            try {
                buf = getObjectAlternativeWay(spare, sessionAttached);
            } catch (Throwable thr) {
                if (this.logging) {
                    thr.printStackTrace();
                }
            }

            if (buf == null) {
                try {
                    buf = getObjectAlternativeWay(url, sessionAttached);
                } catch (Throwable thr) {
                    if (this.logging) {
                        thr.printStackTrace();
                    }
                }
            }
        }

        if (buf == null) {

            ResourceProvider rp = null;

            // The built-in provider is chosen by scheme, and for https it depends on
            // PD4Device.isVersionOlder14().
            if (url.toLowerCase().startsWith("java:")) {
                rp = new JavaResourceProvider();
            } else if (url.toLowerCase().startsWith("https:")) {

                if (PD4Device.isVersionOlder14()) {
                    rp = new LegacySslResourceProvider();
                } else {
                    rp = new HttpsResourceProvider();
                }
            } else if (dataIntegrated) {
                rp = new DataUriResourceProvider();
            } else {

                // The servlet provider is used only when both request and response were accepted
                // by setHttpRequest; the plain HTTP provider gets the servlet context only when no
                // image repository is set.
                if ((this.httpRequest != null) && (this.httpResponse != null)) {
                    rp = new ServletResourceProvider();
                    rp.setServletContext(this.servletContext);
                    rp.setHttpRequest(this.httpRequest, this.httpResponse);
                } else {
                    rp = new HttpResourceProvider();

                    if (this.imageRepository == null) {
                        rp.setServletContext(this.servletContext);
                    }
                }
            }

            rp.setCookies(this.cookieManager);
            rp.setDocumentBase(this.documentBase);

            // Proxy and basic authentication come from the extra properties; the legacy retry
            // further down sets only the proxy.
            if (this.extraProperties != null) {
                String runParam = this.extraProperties.getProperty("melvatro.http.proxy");
                rp.setProxy(runParam);
                runParam = this.extraProperties.getProperty("melvatro.basic.authentication");
                rp.setBasicAuthentication(runParam);
            }

            try {
                try {
                    // With a servlet request, the undecorated URL is fetched first; otherwise the
                    // session-decorated one is.
                    if ((this.httpRequest != null) && (this.httpResponse != null) && !originalURL.equals(url)) {
                        buf = rp.getResourceAsBytes(originalURL, logging);
                    } else {
                        buf = rp.getResourceAsBytes(url, logging);
                    }
                } catch (Throwable t) {

                    if (this.logging) {
                        System.out.println("Error " + t.toString());
                    }

                    // A retry happens only when a session id was appended; it swaps to the other
                    // form of the URL, and any other failure is wrapped so the outer catch records
                    // it.
                    if (sessionIdReceived && !originalURL.equals(url)) {

                        try {
                            if ((this.httpRequest != null) && (this.httpResponse != null)) {
                                buf = rp.getResourceAsBytes(url, logging);
                            } else {
                                buf = rp.getResourceAsBytes(originalURL, logging);
                            }
                        } catch (IOException ex) {

                            // When the retry fails with the exact message "older ssl version", the
                            // fetch is repeated once through LegacySslResourceProvider using the
                            // decorated URL.
                            if ("older ssl version".equals(ex.getMessage())) {
                                rp = new LegacySslResourceProvider();
                                rp.setCookies(cookieManager);
                                rp.setDocumentBase(documentBase);

                                if (extraProperties != null) {
                                    String runParam = this.extraProperties.getProperty("melvatro.http.proxy");
                                    rp.setProxy(runParam);
                                }
                                buf = rp.getResourceAsBytes(url, logging);

                            } else {
                                throw ex;
                            }
                        }
                    } else {
                        throw new IOException(t);
                    }
                }

                // A provider that returns null is treated as a failed load.
                if (buf == null) {
                    throw new IOException();
                }

                // Nothing is stored for data: URLs, when caching is off, or when the caller passes
                // denySessionSaving.
                if (!dataIntegrated && this.useImageCache && !denySessionSaving) {

                    if (inSession) {
                        SoftReference imageRef = new SoftReference(buf);
                        localImageCache.put(url, imageRef);
                        return buf;
                    } else {
                        // If another caller stored bytes for this URL first, those are returned so
                        // that all callers share one array.
                        SoftReference imageRef = (SoftReference) sharedImageCache.get(url);

                        if (imageRef != null) {
                            byte[] cimage = (byte[]) imageRef.get();

                            if (cimage != null) {
                                return cimage;
                            }
                        }

                        imageRef = new SoftReference(buf);
                        sharedImageCache.put(url, imageRef);
                        return buf;
                    }
                } else {
                    return buf;
                }
            } catch (IOException ex) {

                // store missing images
                if (!inSession) {
                    // Only URLs not scoped to a session are marked missing, so session-bound
                    // resources are retried later.
                    missingResources.add(url);
                }

                log("resource " + url + " not found.");
                return buf;
            }
        }

        return buf;
    }

    /*
      extract classname(s) of externals loaders
     */
    public byte[] getObjectAlternativeWay(String url, boolean denySessionAttaching) {
        // Returns null when there is no URL or no loader list.
        if (url == null) {
            return null;
        }

        if (this.alternativeLoaders == null) {
            return null;
        }

        // Loaders are tried in list order, and the first non-null result wins. IOExceptions and
        // class-loading failures are logged and the next name is tried, while other exceptions
        // reach the caller.
        StringTokenizer lit = new StringTokenizer(this.alternativeLoaders, ",");
        byte[] buffer = null;

        while (lit.hasMoreElements()) {
            String name = lit.nextToken();
            Class theClass;

            try {

                try {
                    theClass = Class.forName(name);
                } catch (ClassNotFoundException exn) {
                    try {
                        theClass = Thread.currentThread().getContextClassLoader().loadClass(name);
                    } catch (ClassNotFoundException exxn) {
                        theClass = ResourceCache.class.getClassLoader().loadClass(name);
                    }
                }

                // Each named class must extend ResourceProvider and have an accessible no-argument
                // constructor; a fresh instance is made per call.
                ResourceProvider rp = (ResourceProvider) theClass.newInstance();

                rp.setCookies(this.cookieManager);

                if (this.extraProperties != null) {
                    String runParam = this.extraProperties.getProperty("melvatro.http.proxy");
                    rp.setProxy(runParam);
                }

                // furhter configurations...
                rp.setServletContext(this.servletContext);

                rp.setHttpRequest(this.httpRequest, this.httpResponse);

                // The session id is handed to the provider rather than appended to the URL.
                rp.setSessionID(this.sessionId);
                buffer = rp.getResourceAsBytes(url, logging);

                // A null result moves on to the next loader.
                if (buffer == null) {
                    continue;
                }

                break;
            } catch (java.io.IOException ioe) {
                log("External resource loader: " + name + " cannot load " + url + "");
            } catch (ClassNotFoundException cnfe) {
                log("External resource loader: " + name + " not found. Make sure \"melvatro.extra.resource.loaders\" value is correct ");
            } catch (InstantiationException ie) {
                log("External resource loader: " + name + " instantiation exception");
            } catch (IllegalAccessException iae) {
                log("External resource loader: " + name + " illegal access exception");
            }
        }

        return buffer;
    }

    /**
     * Case-insensitive prefix test with a boundary check. With location "file:/data/res", the URL
     * "file:/data/res/a.png" passes, but "file:/data/resources/a.png" fails because the next
     * character is 'o'.
     */
    private static boolean isInAllowedLocation(String url, String location) {
        String u = url.toLowerCase();
        String loc = location.toLowerCase();

        if (!u.startsWith(loc)) {
            return false;
        }

        // An exact match, or a location ending in a separator, accepts any remainder.
        if ((u.length() == loc.length()) || loc.endsWith("/") || loc.endsWith("\\")) {
            return true;
        }

        // Otherwise the character after the prefix must begin a path, query, fragment or path
        // parameter.
        char next = u.charAt(loc.length());
        return (next == '/') || (next == '\\') || (next == '?') || (next == '#') || (next == ';');
    }

    /**
     * Decides whether a resource may differ per session; the result selects the local map over the
     * shared one.
     */
    private boolean isSessionScoped(String url, boolean sessionAttached) {
        String u = url.toLowerCase();

        if (u.startsWith("java:") || u.startsWith("file:")) {
            return false;
        }

        // Font files are shared across sessions; ".ttc_" counts only after position 0.
        if (u.endsWith(".ttf") || u.endsWith(".otf") || (u.indexOf(".ttc_") > 0)) {
            return false;
        }

        // With a session id attached, every other URL is session-scoped, and without one only
        // stylesheets count as shared.
        if (sessionAttached) {
            return true;
        }

        if (u.endsWith(".css")) {
            return false;
        }

        return true;
    }

    /**
     * Method getFontMetrics
     *
     * @param cssFamilies CSS family names
     * @param style font style
     * @param fontSize font size
     * @param useTrueType the useTrueType flag of the font face
     * @param subsetBase text the font has to support
     * @return font face
     */
    public FontFace getFontMetrics(String[] cssFamilies, int style, float fontSize, boolean useTrueType, String subsetBase) {
        // An empty subset text is treated as no subset.
        if ((subsetBase != null) && (subsetBase.length() == 0)) {
            subsetBase = null;
        }

        // Families, style, size, the TrueType flag, ttfDir and the Unicode block of the first
        // subset character form the key. For example, {"Arial","serif"}, style 1, size 12.0, true,
        // "/f", "abc" gives "Arial:serif::1:12.0:true:/f:BASIC_LATIN".
        String csv = "";

        for (int n = 0; (cssFamilies != null) && (n < cssFamilies.length); ++n) {
            csv += cssFamilies[n] + ":";
        }

        csv += ":" + style + ":" + fontSize + ":" + useTrueType + ":" + this.ttfDir + ((subsetBase == null) ? "" :
            (":" + Character.UnicodeBlock.of(subsetBase.charAt(0))));
        FontFace ff = (FontFace) fontMetricsCache.get(csv);
        FontFace obsoleteFF = null;

        // A cached face that cannot display the text is rebuilt, but it is kept as the fallback of
        // the new face.
        if (useTrueType && (subsetBase != null) && (ff != null) && !ff.canDisplay(subsetBase)) {
            obsoleteFF = ff;
            ff = null;
        }

        if ((ff == null || (ff.useTrueType != useTrueType))) {

            // Without a font directory and outside PDF/A mode, the simple constructor is used
            // directly.
            if (((this.ttfDir == null) || (this.ttfDir.trim().length() == 0)) && !pdfaMode) {
                ff = new FontFace(cssFamilies, style, fontSize, useTrueType, this);
                fontMetricsCache.put(csv, ff);
            } else {
                try {

                    try {
                        ff = new FontFace(cssFamilies, style, fontSize, this.ttfDir, useTrueType, this.pdfaMode, subsetBase, this);
                        ff.setFallback(obsoleteFF);

                        fontMetricsCache.put(csv, ff);
                    } catch (FileNotFoundException fe) {

                        // Outside PDF/A mode the exception goes to the family fallback below; in
                        // PDF/A mode the fonts under "java:/defaultfonts" are tried instead.
                        if (!pdfaMode) {
                            throw fe;
                        }

                        ff = new FontFace(cssFamilies, style, fontSize, "java:/defaultfonts", useTrueType,
                            this.pdfaMode, subsetBase, this);
                        ff.setFallback(obsoleteFF);

                        fontMetricsCache.put(csv, ff);
                    }
                } catch (FileNotFoundException exn) {
                    // The fallback maps generic names by prefix to the configured defaults; for
                    // example "sans-serif-x" matches sans-serif. A later matching family overrides
                    // an earlier one.
                    String defaultFont = null;
                    HashSet fallbackList = new HashSet();

                    for (int n = 0; (cssFamilies != null) && (n < cssFamilies.length); ++n) {
                        if (cssFamilies[n] == null) {
                            continue;
                        }

                        if ((this.defaultSerif != null) && (cssFamilies[n].length() > 4) &&
                            "serif".equalsIgnoreCase(cssFamilies[n].substring(0, 5))) {
                            defaultFont = this.defaultSerif;
                        }

                        if ((this.defaultSansSerif != null) && ((cssFamilies[n].length() > 8 &&
                            "sansserif".equalsIgnoreCase(cssFamilies[n].substring(0, 9))) ||
                            ((cssFamilies[n].length() > 9) && "sans-serif".equalsIgnoreCase(
                                cssFamilies[n].substring(0, 10))))) {
                            defaultFont = this.defaultSansSerif;
                        }

                        if ((this.defaultMonospace != null) && cssFamilies[n].length() > 8 &&
                            "monospace".equalsIgnoreCase(cssFamilies[n].substring(0, 9))) {
                            defaultFont = this.defaultMonospace;
                        }

                        // Standard families are collected, with Times New Roman, Helvetica and
                        // Courier New replaced by the configured defaults; the HashSet removes
                        // duplicates and has no fixed order.
                        String pdfFamily = FontRegistry.standardFamily(cssFamilies[n]);

                        if (pdfFamily != null) {
                            if ((this.defaultSerif != null) &&
                                "Times New Roman".equalsIgnoreCase(pdfFamily)) {
                                pdfFamily = this.defaultSerif;
                            }

                            if ((this.defaultSansSerif != null) &&
                                "Helvetica".equalsIgnoreCase(pdfFamily)) {
                                pdfFamily = this.defaultSansSerif;
                            }

                            if ((this.defaultMonospace != null) &&
                                "Courier New".equalsIgnoreCase(pdfFamily)) {
                                pdfFamily = this.defaultMonospace;
                            }
                            fallbackList.add(pdfFamily);
                        }
                    }

                    // The generic default comes first, followed by the collected families; when
                    // neither exists, only the serif default is used.
                    String[] addinFamilies = new String[((defaultFont != null) ? 1 : 0) + fallbackList.size()];

                    if (addinFamilies.length > 0) {
                        int cout = 0;

                        if (defaultFont != null) {
                            addinFamilies[cout++] = defaultFont;
                        }

                        for (Iterator it = fallbackList.iterator(); it.hasNext();) {
                            addinFamilies[cout++] = (String) it.next();
                        }
                    } else if (this.defaultSerif != null) {
                        addinFamilies = new String[1];
                        addinFamilies[0] = this.defaultSerif;
                    }

                    if (addinFamilies.length > 0) {

                        // On success the face is cached and returned; on failure, the extra
                        // families are appended to the requested list for the constructor below.
                        try {
                            ff = new FontFace(addinFamilies, style, fontSize, this.ttfDir, useTrueType,
                                              this.pdfaMode, subsetBase, this);
                            fontMetricsCache.put(csv, ff);

                            return ff;
                        } catch (FileNotFoundException ignored) {

                            if (cssFamilies == null) {
                                cssFamilies = new String[0];
                            }

                            String[] complexFams = new String[cssFamilies.length + addinFamilies.length];
                            System.arraycopy(cssFamilies, 0, complexFams, 0, cssFamilies.length);
                            System.arraycopy(addinFamilies, 0, complexFams, cssFamilies.length, addinFamilies.length);
                            cssFamilies = complexFams;
                        }
                    }

                    // The face built without a font directory is the last resort, and it is kept
                    // when the styled retries below all fail.
                    ff = new FontFace(cssFamilies, style, fontSize, useTrueType, this);

                    FontFace orig = ff;

                    // Bold or italic falls back to the plain face from the font directory;
                    // bold-italic tries bold and then italic.
                    switch (style) {

                    case Font.BOLD:
                    case Font.ITALIC:

                        try {
                            ff = new FontFace(cssFamilies, Font.PLAIN, fontSize, this.ttfDir, useTrueType,
                                              this.pdfaMode, subsetBase, this);
                        } catch (FileNotFoundException fnfe) {
                            ff = orig;
                        }

                        break;

                    case Font.BOLD | Font.ITALIC:

                        try {
                            ff = new FontFace(cssFamilies, Font.BOLD, fontSize, this.ttfDir, useTrueType,
                                              this.pdfaMode, subsetBase, this);
                        } catch (FileNotFoundException fnfe) {

                            try {

                                ff = new FontFace(cssFamilies, Font.ITALIC, fontSize, this.ttfDir, useTrueType,
                                                  this.pdfaMode, subsetBase, this);
                            } catch (FileNotFoundException anfe) {
                                //silent
                            }
                        }

                        break;
                    }

                    // Whatever face was reached is cached under the original key, so later calls
                    // skip this fallback.
                    fontMetricsCache.put(csv, ff);
                }
            }
        }

        return ff;
    }

    private void log(String msg) {
        if (logging) {
            System.out.println(msg);
        }
    }

    public String getDefaultMonospace() {
        return this.defaultMonospace;
    }

    public String getDefaultSansSerif() {
        return this.defaultSansSerif;
    }

    public String getDefaultSerif() {
        return this.defaultSerif;
    }

    /**
     * Method getSizeConverter
     *
     * @return SizeConverter
     */
    public SizeConverter getSizeConverter(Double defBorder) {
        // Each distinct Double gets one converter, created with false as its second argument and
        // reused afterwards.
        SizeConverter sc = (SizeConverter) this.sizeConverterCache.get(defBorder);

        if (sc == null) {
            sc = new SizeConverter(defBorder, false);
            this.sizeConverterCache.put(defBorder, sc);
        }

        return sc;
    }

    public String getTtfDir() {
        return this.ttfDir;
    }

    /**
     * After this, getFontMetrics takes the simple path unless PDF/A mode is on, and its keys
     * contain "null" for the directory, so new entries are created.
     */
    public void resetTtfDir() {
        this.ttfDir = null;
    }

    /**
     * Read by getFontMetrics to pick the PDF/A constructor path and the "java:/defaultfonts"
     * fallback.
     */
    public void setPdfa(boolean pdfaMode) {
        this.pdfaMode = pdfaMode;
    }

    /**
     * The pair is stored only when the dispatcher is enabled and both objects are non-null;
     * otherwise both are cleared, and getObject uses the plain HTTP provider.
     */
    public void setHttpRequest(HttpServletRequest req, HttpServletResponse resp) {
        if (this.useHttpDispatcher && (req != null) && (resp != null)) {
            this.httpRequest = req;
            this.httpResponse = resp;

            // A session id given to the constructor is kept; the request's id is used only when
            // none was given.
            if (this.sessionId == null) {
                this.sessionId = ServletResourceProvider.extractSessionId(req);
            }
        } else {
            this.httpRequest = null;
            this.httpResponse = null;
        }

    }

    /**
     * Empties the static map for every instance; local maps and missing lists are left as they
     * are.
     */
    public static void clearCache() {
        sharedImageCache.clear();
    }

    public Properties getExtraProperties() {
        return this.extraProperties;
    }

    /**
     * Keys are the ids without the "cid:" prefix, which getImage strips before its lookup.
     */
    public void addInlineResource(String cid, InlineResource resource) {
        if (this.inlineResources == null) {
            this.inlineResources = new HashMap();
        }

        this.inlineResources.put(cid, resource);
    }

    /**
     * Also discards the omit patterns, so afterwards ignoreCSS returns false for any non-empty
     * URL.
     */
    public void cleanInlineResources() {
        this.inlineResources = null;

        if (this.ignoredStylesheets != null) {
            this.ignoredStylesheets.clear();
            ignoredStylesheets = null;
        }
    }

    /**
     * A null or empty URL always counts as ignored; otherwise the first pattern found as a
     * substring decides, and the logging parameter shadows the field.
     */
    public boolean ignoreCSS(String url, boolean logging) {
        if ((url == null) || (url.length() == 0)) {
            return true;
        }

        if (ignoredStylesheets == null) {
            return false;
        }

        for (Iterator it = this.ignoredStylesheets.iterator(); it.hasNext();) {
            String pattern = (String) it.next();

            if (url.indexOf(pattern) >= 0) {

                if (logging) {
                    System.out.println("Stylesheet '" + url + "' disabled by '" + pattern + "' CSS omit pattern.");
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Used by onPageHost and passed to providers, so it must be set before resources are loaded.
     */
    public void setDocumentBase(URL url) {
        this.documentBase = url;

        if (this.logging) {
            System.out.println("BASE " + url);
        }
    }

    public URL getDocumentBase() {
        return this.documentBase;
    }

    public boolean isApplyKerning() {
        return applyKerning;
    }

    public boolean isProcessLigatures() {
        return processLigatures;
    }

    /**
     * @param applyKerning the applyKerning to set
     */
    public void setApplyKerning(boolean applyKerning) {
        this.applyKerning = applyKerning;
    }

    /**
     * Stores the argument in processLigatures, which isProcessLigatures returns.
     */
    public void supportComplexScripts(boolean processComplexAnchors) {
        this.processLigatures = processComplexAnchors;
    }
}
