/*
 * Resolves a requested font family, style and size to a java.awt.Font, using font-mapping property
 * files whose bytes come from a ResourceCache. loadConfiguration must run first: it stores the
 * ResourceCache that every later lookup uses, and it parses each font directory's properties into
 * a FontConfig kept in a static map keyed by directory. getFont picks the FontConfig for the key
 * and tries each candidate name with a style suffix through loadFont. If none loads, it tries a
 * generic default face from the cache, then retries against the java:/defaultfonts configuration.
 * loadFont builds the Font from a local file or from bytes and keeps a soft reference to a
 * TrueType per font name, which getTrueType reads back. All caches are static and shared between
 * threads through synchronized collections.
 */
package org.wellarel.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.wellarel.cache.ResourceCache;
import org.wellarel.cache.ResourcePaths;
import org.wellarel.svg.parser.paintutil.PaintFlags;

/**
 * Helper to find and instantiate Java <code>Font</code>s.
 */
public class FontFinder {
  /** Configuration file name (pd4fonts.properties). */
  private static String configFileName = "pd4fonts.properties";
  /** Configuration file path (from <code>classpath</code> or from <code>fontDir</code>). */
  public static String configFilePath = "/" + configFileName;
  /** Font configurations. */
  private static Map configs = Collections.synchronizedMap(new HashMap());
  /** Aliases of configuration keys. */
  private static Map familyAliases = Collections.synchronizedMap(new HashMap());

  /** Enable/disable debug output. */
  public static boolean debugEnabled = false;
  /** Soft references to loaded <code>TrueType</code> instances, keyed by "TT" + lower-case font name. */
  private static Map fontCache = Collections.synchronizedMap(new HashMap());
  /** Resource cache. */
  private static ResourceCache resourceCache = null;

  /**
   * Loads the TTF configuration file:
   * <code>fontDir/pd4fonts.properties</code> (or <code>fontDir</code> itself if it is a file)
   * and, if requested, the <code>java:/defaultfonts</code> configuration.
   * Loaded configurations are cached.
   *
   * @param fontDir      font dir path
   * @param resourceCache resource Cache to use to pull font info.
   * @param debug         enable debug output.
   * @param checkClasspath also load the <code>java:/defaultfonts</code> configuration
   * @return <code>false</code> if the configuration for <code>fontDir</code> could not be loaded.
   * @throws FileNotFoundException if the configuration file is not readable.
   */
  public static boolean loadConfiguration(String fontDir,
                                          ResourceCache resourceCache,
                                          boolean debug,
                                          boolean checkClasspath)
      throws FileNotFoundException {
    // The cache and debug flag are global and replaced on every call. loadConfigFile, getFont and
    // loadFont all read resourceCache, so it is set here before any config file is parsed.
    FontFinder.resourceCache = resourceCache;
    FontFinder.debugEnabled = debug;
    boolean retVal = true;

    // A null or blank fontDir skips its own configuration and leaves retVal true, so only the
    // classpath defaults may be loaded.
    if (fontDir != null && fontDir.trim().length() > 0) {
      String indexKey = fontDir;

      // An alias, when present, redirects the lookup, so configs is keyed by the alias target
      // rather than the given path.
      String aliased = (String) familyAliases.get(indexKey);
      if (aliased != null) {
        indexKey = aliased;
      }

      // Each configuration is parsed only once. A later call with the same key reuses the stored
      // FontConfig and returns true without reading the file again.
      if (configs.get(indexKey) == null) {
        retVal = loadConfigFile(indexKey);
      }
    }

    if(checkClasspath) {
      // The classpath defaults are loaded whether or not fontDir succeeded, and their result does
      // not change the return value.
      if (configs.get("java:/defaultfonts") == null) {
        loadConfigFile("java:/defaultfonts");
      }
    }

    return retVal;
  }

  /**
   * Builds a FontConfig from one properties file and stores it under indexKey. If indexKey names
   * an existing file, that file is read directly. Otherwise configFilePath is appended, so "fonts"
   * becomes "fonts/pd4fonts.properties" and "java:/defaultfonts" becomes
   * "java:/defaultfonts/pd4fonts.properties"; either way the bytes are fetched through
   * resourceCache.
   */
  private static boolean loadConfigFile(String indexKey) throws FileNotFoundException {
    FontConfig fontConfig = new FontConfig();

    Properties props = new Properties();

    String configPath = indexKey + configFilePath;
    File file = new File(indexKey);
    if (file.exists() && file.isFile()) {
      configPath = indexKey;
    } else {
      // A key that already ends with the config file path but is not an existing file would
      // otherwise get the suffix twice, so it is reported and rejected.
      if (indexKey.endsWith(configFilePath)) {
        System.out.println("TTF configuration file "
            + file.getAbsolutePath() + " does not exist");
        return false;
      }
    }

    // Missing or empty content returns false without caching anything, so a later call tries the
    // load again.
    byte[] content = resourceCache.getObject(configPath, true);
    if( null == content || content.length <= 0 )
      return false;

    try {
      props.load(new ByteArrayInputStream(content));
    } catch (IOException ioe) {
      // Read failures are rethrown as FileNotFoundException, the only checked exception the public
      // entry point declares.
      throw new FileNotFoundException(
          indexKey + configFilePath + " not found or not readable");
    }catch (NullPointerException npe) {
      throw new FileNotFoundException(
          indexKey + configFilePath + " not found or not readable");
    }

    // The font.dir.location entry sets the directory that fonts are loaded from. It is removed so
    // the loop below does not treat it as a font mapping.
    Object locFont = props.getProperty("font.dir.location");
    if (locFont != null) {
      props.remove("font.dir.location");
      fontConfig.baseDir = (String) locFont;
    }

    // Keys are lower-cased to match the lower-cased lookups in loadFont. File names keep their
    // case because they become parts of resource paths.
    for (Enumeration en = props.keys(); en.hasMoreElements(); ) {
      String sKey = (String) en.nextElement();
      String fileName = (String) props.get(sKey);
      fontConfig.fileNamesByKey.put(sKey.toLowerCase(), fileName);
    }

    // An existing entry for the key is kept, so a config stored in the meantime is not replaced by
    // this one.
    if (configs.get(indexKey) == null) {
      configs.put(indexKey, fontConfig);
    }

    return true;
  }

  /**
   * Get a <code>Font</code> for the required font family, a style and a size.
   *
   * @param fontFamilyName required font family
   * @param fontStyleVariants     candidate font family names, tried in order
   * @param fontStyle      required font style, <code>Font.PLAIN</code>, <code>Font.BOLD</code> or <code>Font.ITALIC</code>
   * @param fontSize       required font size
   * @param showMissing    passed on to font loading
   * @param includeDefaults fall back to the <code>java:/defaultfonts</code> configuration if the font is not found
   * @return required font or <code>null</code> if the font family could not be found
   */
  public static Font getFont(String fontFamilyName,
                             String[] fontStyleVariants,
                             int fontStyle,
                             float fontSize,
                             boolean showMissing,
                             boolean includeDefaults) {
    // baseDir starts as the family key, so when no config exists the default-fonts check below
    // still compares against the requested key.
    Font usableFont = null;
    String baseDir = fontFamilyName;
    if( null != fontFamilyName ) {

      String aliased = (String) familyAliases.get(fontFamilyName);
      if (aliased != null) {
        fontFamilyName = aliased;
      }
      baseDir = fontFamilyName;

      // Here fontFamilyName is a configuration key (a font directory or java:/defaultfonts), not a
      // face name. An unknown key goes straight to the defaults fallback.
      FontConfig fontConfig = (FontConfig) configs.get(fontFamilyName);

      if (fontConfig != null) {

        baseDir = fontConfig.baseDir != null
            ? fontConfig.baseDir : fontFamilyName;

        // A bare path gets the file: scheme: "/usr/share/fonts" becomes "file:/usr/share/fonts"
        // and "C:\fonts" becomes "file:C:\fonts". "java:/defaultfonts" has 'a' at index 1 and
        // stays unchanged.
        if (baseDir.startsWith("/")
          || (baseDir.length() > 2 && baseDir.charAt( 1 ) == ':')) { // protocol is missing
          baseDir = "file:" + baseDir;
        }

        String defaultName = null;

        if( null != fontStyleVariants && fontStyleVariants.length > 0 ) {

          for( int i = 0; i < fontStyleVariants.length; i++ ) {
            if( null == fontStyleVariants[i] )
              continue;

            String fontStylePrepared = fontStyleVariants[i].trim().toLowerCase();

            // The generic family comes only from the first non-null candidate, so later candidates
            // cannot change the fallback face.
            if( null == defaultName ) {
              defaultName = mapGenericFamily(fontStylePrepared);
            }

            // With Font.BOLD, " Arial " is trimmed and lower-cased to "arial" and becomes "arial
            // bold", the lookup key in the config.
            String fontStyleName = appendStyle(fontStyle, fontStylePrepared);

            // a font has been rejected earlier
            if (fontConfig.rejectedKeys.contains(fontStyleName)) {
              continue;
            }
            if( null == usableFont )
              usableFont = loadFont(baseDir,
                fontStyleName,
                fontStylePrepared,
                fontStyle,
                fontSize,
                showMissing,
                fontConfig);
            // The cached Font may have been created at another size, so every return here
            // re-derives it at the requested size.
            if (usableFont != null) {
              return usableFont.deriveFont(fontSize);
            } else {
              // Failures are recorded only when includeDefaults is false, as in the recursive
              // default-fonts call, so later requests for this key skip loading. With
              // includeDefaults true, nothing is recorded.
              if (!includeDefaults) {
                fontConfig.rejectedKeys.add(fontStyleName);
                if( debugEnabled && !includeDefaults ) {
                  System.out.println(
                      "reject TTF lookup for: '" + fontStyleName + "'");
                }
              }
            }
          }
        }
        // When no candidate matched a generic family, sans-serif is the fallback.
        if (null == defaultName) {
          defaultName = "Helvetica";
        }

        String alias = null;
        // The generic name selects one of the cache's configured default face names, which is then
        // tried in this same config with the same style suffix.
        if ("Helvetica".equalsIgnoreCase(defaultName)) {
          alias = resourceCache.getDefaultSansSerif();
        } else if ("Times New Roman".equalsIgnoreCase(defaultName)) {
          alias = resourceCache.getDefaultSerif();
        } else if ("Courier New".equalsIgnoreCase(defaultName)) {
          alias = resourceCache.getDefaultMonospace();
        }
        if (fontConfig != null && alias != null) {
          Font dFont = loadFont(baseDir,
            appendStyle(fontStyle, alias),
            alias.toLowerCase(),
              fontStyle,
              fontSize,
              showMissing,
              fontConfig);
          if (dFont != null) {
            return dFont.deriveFont(fontSize);
          }
        }
      }
    }

    // The retry passes includeDefaults false, so the recursion is at most one level deep.
    if(includeDefaults && !"java:/defaultfonts".equals(baseDir)) {
      return getFont("java:/defaultfonts", fontStyleVariants, fontStyle,
          fontSize, showMissing, false);
    }

    return null;
  }

  /**
   * Appends lower-case style words in a fixed order: Font.BOLD | Font.ITALIC on "times" gives
   * "times bold italic", and Font.PLAIN leaves the name unchanged.
   */
  private static String appendStyle(int fontStyle, String fontFamilyName) {
    String familyName = fontFamilyName;
    if ((fontStyle & Font.BOLD) > 0) {
      familyName += " bold";
    }
    if ((fontStyle & Font.ITALIC) > 0) {
      familyName += " italic";
    }
    return familyName;
  }

  /**
   * Resolves fontName, already style-suffixed, to a file through fontConfig, loads it relative to
   * sBaseDir and caches the Font in fontConfig under the lower-case name. fontFamilyName is the
   * unstyled key used when the styled one has no mapping; it is looked up as given, so callers
   * pass it lower-cased, as getFont does. Any lookup, read or format failure returns null.
   */
  public static Font loadFont(String sBaseDir,
                              String fontName,
                              String fontFamilyName,
                              int fontStyle,
                              float fontSize,
                              boolean showMissing,
                              FontConfig fontConfig) {

    String lowerKey = fontName.toLowerCase();

    // is the font in Font cache?
    Font usableFont = (Font) fontConfig.fonts.get(lowerKey);

    // A cached Font counts only while the soft-referenced TrueType for its name is still alive. If
    // that TrueType was collected, the font is reloaded so getTrueType can find it again.
    if (usableFont != null) {
      // if the TrueType class instance is there then we know it is okay
      SoftReference ref = (SoftReference) fontCache.get(
          "TT" + usableFont.getName().toLowerCase());
      if (ref != null) {
        if (ref.get() != null) {
          return usableFont;
        }
      }
    }
    String fileName = (String) fontConfig.fileNamesByKey.get(lowerKey);
    if (fileName == null) {
      if( debugEnabled ) {
        System.out.println(
            "'" + lowerKey + "' is not in pd4fonts.properties file");
      }
      // the styled font is missing, so fall back to the unstyled version
      // and simulate the style
      if( fontStyle == 0 )
        return null;

      // check the non-stylized version
      fileName = (String) fontConfig.fileNamesByKey.get(fontFamilyName);
      if (fileName == null) {
        if (debugEnabled) {
          System.out.println(
              "'" + fontFamilyName + "' is not in pd4fonts.properties file");
        }
        return null;
      } else {
        if (debugEnabled) {
          System.out.println(
              "Simulate '" + lowerKey + "' style with '" + fontFamilyName + "'");
        }
      }
    }

    // resourceName keeps any collection index and is handed to TrueType, while re drops it to
    // fetch the collection file: for "fonts.ttc_1", re ends in "fonts.ttc".
    String resourceName = sBaseDir + "/" + fileName;
    String re = sBaseDir + "/" + stripTtcIndex(fileName);

    TrueType ttf = null;
    try {
      // The bytes are always fetched, even when a local file is used below, because TrueType is
      // built from them and they serve as the stream fallback.
      byte[] content = resourceCache.getObject(re, true);
      if( null == content || content.length <= 0 ) {
        if( debugEnabled ) {
          System.out.println("can not find '"+lowerKey+"' at "+re);
        }
        return null;
      }
      ttf = new TrueType(content, resourceName, resourceCache );

      // The search for a file on disk happens only when this paint flag is clear.
      if( !PaintFlags.isSet(5) ) {
        File resFile = null;

        // For file: resources the scheme is stripped to give a local path.
        if(resourceName.startsWith("file:")) {
          resFile = new File(resourceName.substring(5));
        }

        // java: resources are resolved to a URL through three class loaders in turn. The URL path
        // is used below only if it names a readable regular file.
        if (resourceName.startsWith("java:")) {
          String fontName1 = ResourcePaths.toResourceName(resourceName);
          // first try the context class loader
          URL resUrl = Thread.currentThread().getContextClassLoader()
            .getResource(fontName1);

          if (null == resUrl) {
            // then the class loader of ResourcePaths
            resUrl = ResourcePaths.class.getClassLoader().getResource(fontName1);
          }

          if (null == resUrl) {
            // then the class loader of this class
            ClassLoader cl = FontFinder.class.getClassLoader();
            // getClassLoader may return null for the bootstrap loader, hence the check.
            if (null != cl) {
              resUrl = cl.getResource(fontName1);
            }
          }

          if (resUrl != null && resUrl.getPath().length() > 0) {

            String fileName1 = resUrl.getPath();
            // Percent escapes such as %20 in the URL path are decoded, so the File matches the
            // real path.
            if(fileName1.indexOf('%')>=0) {
              fileName1 = URLDecoder.decode(fileName1);
            }

            resFile = new File(fileName1);
          }

          if (debugEnabled && resFile != null && resUrl != null) {
            if (resFile.exists() && resFile.canRead() && !resFile.isDirectory()) {
              System.out.println(
                  resourceName + " -> " + resUrl.toString() + " -> " + resFile
                      .toString());
            }
          }
        }

        // Style and size are applied when the Font is created. The TrueType is then cached under
        // the Font's own name, not the config key.
        if (resFile != null && resFile.exists() && resFile.canRead() && !resFile
            .isDirectory()) {
          usableFont =
            Font.createFont(Font.TRUETYPE_FONT, resFile)
              .deriveFont(fontStyle, fontSize);

          // Ligatures and kerning are switched on according to the cache settings. The byte path
          // below applies the same attributes.
          if( resourceCache.isProcessLigatures()
              || resourceCache.isApplyKerning()) {
            HashMap fontAttr = new HashMap();
            if(resourceCache.isProcessLigatures()) {
              fontAttr.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
            }
            if(resourceCache.isApplyKerning()) {
              fontAttr.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            }
            usableFont = usableFont
              .deriveFont(fontAttr);
          }

          String font_name = "TT" + usableFont.getName().toLowerCase();
          SoftReference ref = new SoftReference(ttf);
          fontCache.put(font_name, ref);
        }
      }

      // Without a usable local file, the Font is created from the fetched bytes at point size 1.
      // getFont re-derives the size when it returns.
      if (null == usableFont) {
        ByteArrayInputStream bis = new ByteArrayInputStream(content);
        usableFont = Font.createFont(Font.TRUETYPE_FONT, bis).deriveFont(fontStyle);

        if( resourceCache.isProcessLigatures()
            || resourceCache.isApplyKerning()) {
          HashMap fontAttr = new HashMap();
          if(resourceCache.isProcessLigatures()) {
            fontAttr.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
          }
          if(resourceCache.isApplyKerning()) {
            fontAttr.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
          }
          usableFont = usableFont
            .deriveFont(fontAttr);
        }
        bis.close();
      }

      // after a succesful font load, add the TrueType object in the
      // fontCache
      String font_name = "TT" + usableFont.getName().toLowerCase();

      // The cache key is "TT" plus the lower-case Font name, the same form getTrueType builds, so
      // callers there must pass the Font's name rather than a config key.
      SoftReference ref = new SoftReference(ttf);
      fontCache.put(font_name, ref);
    } catch( IOException ioe ) {
      // Failed loads are neither cached nor rejected here, so the next request tries again;
      // getFont decides whether to reject the key.
      System.err.println("can not read '"+lowerKey+"' from "+re+": "+ ioe.getMessage());
      return null;
    } catch (FontFormatException fe) {
      System.err.println("invalid font file '"+lowerKey+"' ("+re+"): "+ fe.getMessage());
      fe.printStackTrace();
      return null;
    }
    if( debugEnabled ) {
      System.out.println("read '"+lowerKey+"' from "+ re );
    }

      // cache font itself
      fontConfig.fonts.put(lowerKey, usableFont);
    return usableFont;
  }

  /**
   * For a given font family name returns the loaded <code>TrueType</code> file
   * from local instance font cache.
   *
   * @param fontFamilyName font family name associated with the loaded TrueType
   * @return TrueType for requested name. This method may return <code>null</code>
   * if the font can not be found in the cache.
   */
  public static TrueType getTrueType(String fontFamilyName) {
    // Keyed by the lower-case name of a Font returned by loadFont. Returns null both when no font
    // of that name was loaded and when its TrueType has been garbage-collected.
    SoftReference ref = (SoftReference)fontCache.get("TT"+fontFamilyName.toLowerCase());
    if(null == ref) {
      return null;
    }else {
      return (TrueType) ref.get();
    }
  }

  /**
   * Clears all the internal caches.
   */
  public static void clearCaches() {
    // Configurations must be loaded again through loadConfiguration afterwards. The stored
    // ResourceCache and debug flag are kept.
    fontCache.clear();
    configs.clear();
    familyAliases.clear();
  }

  static public String mapGenericFamily(String fontFamilyName) {
    // Maps a family name to one of three generic faces by substring tests, checked in order. Sans
    // names come first, so "Arial Black" gives "Helvetica" and "Sans Serif" counts as sans, not
    // serif. Serif names such as "Georgia" then give "Times New Roman", and monospace names such
    // as "Courier New" give "Courier New". Anything else, such as "Fantasy", returns null.
    String lowerCase = fontFamilyName.toLowerCase();
    if (lowerCase.startsWith("sansserif") || lowerCase.startsWith("helv") || lowerCase.indexOf("sans") >= 0 || lowerCase.indexOf("arial") >= 0 || lowerCase.indexOf("verdana") >= 0 || lowerCase.indexOf("calibri") >= 0 || lowerCase.indexOf("trebuchet") >= 0 || lowerCase.startsWith("tahoma")) {
      return "Helvetica";
    }
    // A name with none of the serif markers is either monospace or unmatched. Any name containing
    // "serif" that passed the sans test ends as Times New Roman.
    if (lowerCase.indexOf("serif") < 0 && !lowerCase.startsWith("times") && !lowerCase.startsWith("tms") && !lowerCase.startsWith("book") && !lowerCase.startsWith("palatino") && !lowerCase.startsWith("thames") && !lowerCase.startsWith("georgia") && !lowerCase.startsWith("lucida bright") && !lowerCase.startsWith("garamond")) {
      return (lowerCase.indexOf("monospace") >= 0 || lowerCase.indexOf("courier") >= 0 || lowerCase.indexOf("typewriter") >= 0 || lowerCase.startsWith("letter gothic")) ? "Courier New" : null;
    }
    return "Times New Roman";
  }

  /**
   * Per-configuration state, one instance per entry in configs, shared between threads through
   * synchronized collections.
   */
  private static class FontConfig {
    /**
     * Comes from font.dir.location. When it is null, the configuration key itself is the font
     * directory.
     */
    protected String baseDir = null;
    /**
     * Loaded Fonts by lower-case styled key, each at whatever size first loaded it.
     */
    protected Map fonts = Collections.synchronizedMap(new HashMap());
    /**
     * Lower-case property keys mapped to font file names relative to baseDir.
     */
    protected Map fileNamesByKey = Collections.synchronizedMap(new HashMap());
    /**
     * Styled keys that failed on a pass without defaults. getFont skips them until clearCaches
     * drops this config.
     */
    protected Set rejectedKeys = Collections.synchronizedSet(new HashSet());
  }

  /**
   * Drops the collection index after ".ttc", matching case-insensitively: "Fonts.TTC_2" gives
   * "Fonts.TTC". Names without ".ttc_" are returned unchanged.
   */
  private static String stripTtcIndex(String name) {
    int pos = name.toLowerCase().indexOf(".ttc_");
    if(pos < 0)
      return name;
    return name.substring(0, pos+4);
  }
}
