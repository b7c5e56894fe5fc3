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

import org.wellarel.cache.JavaResourceProvider;
import org.wellarel.cache.ResourceCache;
import org.wellarel.svg.parser.paintutil.JavaVersion;

/**
 * Static registry of font configurations, keyed by config location. All state is static and
 * shared, so init and clearCache affect every caller.
 */
public class FontRegistry {
	private static String configFileName = "pd4fonts.properties";

	/**
	 * Appended to a directory location to find its config file, e.g. "/opt/fonts" becomes
	 * "/opt/fonts/pd4fonts.properties".
	 */
	public static String configPath = "/" + configFileName;

	/**
	 * Entries are never replaced once present. loadConfig only adds a location that is not yet
	 * registered.
	 */
	private static Map fontConfigs = Collections.synchronizedMap(new HashMap());

	private static Map aliases = Collections.synchronizedMap(new HashMap());

	/**
	 * Print reasonable diagnostics if true. Useful if you are trying to get a
	 * font to work.
	 */
	public static boolean debug = false;

	/** Soft references to TrueType objects keyed by "TT" plus the lower case font name. */
	private static Map fontCache = Collections.synchronizedMap(new HashMap());

	private static ResourceCache resourceCache;

	/**
	 * Only the result for fontConfigLocation is returned. The outcome of loading the Java defaults
	 * is ignored.
	 */
	public static boolean init(final String fontConfigLocation,
			final ResourceCache pResourceCache, final boolean pDebugMode,
			final boolean loadJavaDefaults) throws FileNotFoundException {
		resourceCache = pResourceCache;
		debug = pDebugMode;
		boolean ok = true;

		/* load config file */
		if (fontConfigLocation != null
				&& fontConfigLocation.trim().length() > 0) {
			String location = fontConfigLocation;
			// An alias is resolved before the lookup, so an aliased location shares the config of
			// its target.
			final String aliasTarget = (String) FontRegistry.aliases.get(location);
			if (aliasTarget != null) {
				location = aliasTarget;
			}
			FontConfig config = (FontConfig) FontRegistry.fontConfigs
					.get(location);
			// Each location is loaded at most once until clearCache. A failed load registers
			// nothing and is retried on the next init.
			if (config == null) {
				ok = FontRegistry.loadConfig(location);
			}
		}
		/* load defaults from classpath */
		if (loadJavaDefaults) {
			FontConfig config = (FontConfig) FontRegistry.fontConfigs
					.get("java:/defaultfonts");
			if (config == null) {
				FontRegistry.loadConfig("java:/defaultfonts");
			}
		}
		return ok;
	}

	/**
	 * Tries to read the font configuration (font directory and the file names
	 * of the available fonts) and registers it under the given location.
	 * 
	 * @param fontConfigLocation
	 *            fonts directory or path of the configuration file.
	 * @return false if the configuration could not be found or is empty.
	 * @throws FileNotFoundException
	 *             if the configuration could not be read.
	 */
	private static boolean loadConfig(final String fontConfigLocation)
			throws FileNotFoundException {

		final FontConfig config = new FontConfig();
		final Properties conf = new Properties();

		/* locate the configuration file */
		String fontConfigPath = fontConfigLocation + FontRegistry.configPath;
		// The location may name the properties file itself or a directory holding it.
		File file = new File(fontConfigLocation);
		if (file.exists() && file.isFile()) {
			fontConfigPath = fontConfigLocation;
		} else if (fontConfigLocation.endsWith(FontRegistry.configPath)) {
			System.out.println("TTF configuration file "
					+ file.getAbsolutePath() + " does not exist");
			return false;
		}

		byte confBytes[] = resourceCache
				.getObject(fontConfigPath, true);
		if (confBytes != null && confBytes.length > 0) {
			try {
				conf.load(new ByteArrayInputStream(confBytes));
			} catch (IOException ex) {
				throw new FileNotFoundException(fontConfigLocation
						+ FontRegistry.configPath + " not found or not readable");
			} catch (NullPointerException ex) {
				throw new FileNotFoundException(fontConfigLocation
						+ FontRegistry.configPath + " not found or not readable");
			}

			final String dir = conf.getProperty("font.dir.location");
			if (dir != null) {
				// Removed before the loop below so the directory entry is not registered as a font
				// name.
				conf.remove("font.dir.location");
				config.fontDirectory = dir;
			}

			/* map all other properties to fileNames, keys in lower case */
			for (final Enumeration keys = conf.keys(); keys.hasMoreElements();) {
				final String key = (String) keys.nextElement();
				final String in = (String) conf.get(key);
				// Keys are lowered to match the lower-case lookups in loadFont. Keys differing
				// only in case overwrite each other in Properties enumeration order.
				config.fileNames.put(key.toLowerCase(), in);
			}

		} else {
			return false;
		}
		// Registered under the location as given, not the resolved file path, because that is the
		// key callers look up.
		if (FontRegistry.fontConfigs.get(fontConfigLocation) == null) {
			FontRegistry.fontConfigs.put(fontConfigLocation, config);
		}
		return true;
	}

	/**
	 * Tries to load a font by the given family names from the font
	 * configuration registered for the given location. If none of them can be
	 * loaded, the standard family of the first name that maps to one is used.
	 * Names that could not be loaded are remembered as rejected unless
	 * desperate is set; then the Java default fonts are tried at last.
	 * 
	 * @param fontLocationIn
	 *            location of the font configuration
	 * @param fontNames
	 *            family names to try in order
	 * @param desperate
	 *            if true, do not reject failed names and fall back to the
	 *            Java default fonts
	 * @return the font derived to the given size, or null.
	 */
	public static Font findFont(final String fontLocationIn,
			final String[] fontNames, final int fontStyle, final float fontSize,
			final boolean substitute, final boolean desperate) {

		String spareStdFamily = null;
		String fontLocation = fontLocationIn;

		/*
		 * look up font config in configs map
		 */

		if (fontLocation != null) {
			String aliasTarget = (String) FontRegistry.aliases.get(fontLocation);
			if (aliasTarget != null) {
				fontLocation = aliasTarget;
			}

			FontConfig config = (FontConfig) FontRegistry.fontConfigs
					.get(fontLocation);
			if (config != null) {
				if (config.fontDirectory != null) {
					fontLocation = config.fontDirectory;
				} else if (new File(fontLocation).isFile()) {
					fontLocation = new File(fontLocation).getAbsoluteFile().getParent();
				}
				// Absolute paths, such as "/usr/share/fonts" or "C:\fonts", get a "file:" prefix
				// so the resource cache and loadFont treat them as local files.
				if (fontLocation.startsWith("/")
						|| fontLocation.length() > 2 && fontLocation.charAt(1) == ':') {
					fontLocation = "file:" + fontLocation;
				}

				Font font = null;
				if (fontNames != null && fontNames.length > 0) {
					for (int i = 0; i < fontNames.length; i++) {
						if (fontNames[i] == null) {
							continue;
						}
						String fontName = fontNames[i].trim().toLowerCase();

						// Taken from the first name that maps to a standard family. Names mapping
						// to none leave it null for the next name.
						if (spareStdFamily == null) {
							spareStdFamily = FontRegistry.standardFamily(fontName);
						}

						/* key is fontName extended with style words e.g. 'courier bold italic' */
						String key = FontRegistry.applyStyle(fontStyle, fontName);
						// skip names that failed before
						if (config.rejectedNames.contains(key)) {
							continue;
						}

						if (font == null) {
							font = FontRegistry.loadFont(fontLocation, key, fontName,
									fontStyle, fontSize, substitute, config);

							// if we got the font, return it
							if (font != null) return font.deriveFont(fontSize);
						}

						// In desperate mode a name is not rejected, so it stays eligible for later
						// calls.
						if (!desperate) {
							// memorize reject font
							config.rejectedNames.add(key);

							if (FontRegistry.debug && !desperate) {
								System.out.println("reject TTF lookup for: '" + key
									+ "'");
							}
						}
					}
				}
				// if we have not found the font, look up the standard font
				// of the same family instead

				// start fallback
				if (spareStdFamily == null) spareStdFamily = "Helvetica";

				String stdFamily = null;
				if ("Helvetica".equalsIgnoreCase(spareStdFamily)) {
					stdFamily = resourceCache.getDefaultSansSerif();
				} else if ("Times New Roman".equalsIgnoreCase(spareStdFamily)) {
					stdFamily = resourceCache.getDefaultSerif();
				} else if ("Courier New".equalsIgnoreCase(spareStdFamily)) {
					stdFamily = resourceCache.getDefaultMonospace();
				}

				// lookup standard font with the requested style
				if (config != null && stdFamily != null) {
					String stdKey = FontRegistry.applyStyle(fontStyle, stdFamily);
					font = FontRegistry.loadFont(fontLocation, stdKey, stdFamily.toLowerCase(), fontStyle,
							fontSize, substitute, config);
					if (font != null) {
						return font.deriveFont(fontSize);
					}
				}
			}
		}

		// The retry passes desperate as false, so it recurses at most once.
		if (desperate && !"java:/defaultfonts".equals(fontLocation)) {
			return FontRegistry.findFont("java:/defaultfonts", fontNames, fontStyle, fontSize,
					substitute, false);
		}

		return null;
	}

	/**
	 * Append ' bold' or ' italic' to a key.
	 */
	private static String applyStyle(final int fontStyle, final String lcFamily) {
		String key = lcFamily;
		// Bold is appended before italic, so properties keys must use that order, e.g. BOLD|ITALIC
		// on "courier" gives "courier bold italic".
		if ((fontStyle & Font.BOLD) > 0) {
			key += " " + "bold";
		}
		if ((fontStyle & Font.ITALIC) > 0) {
			key += " " + "italic";
		}
		return key;
	}

/**
 * Loads a TTF font from the given font location.
 * 
 * If the styled name has no file entry and a style is requested, the file of
 * the plain family is used and the style is simulated.
 * 
 * Where possible the AWT font is created from a local file, otherwise from the
 * loaded bytes. The TrueType data is kept in fontCache keyed by the java font
 * name, the font itself in the fonts map of the config.
 * 
 * @param fontLocation
 *            the location of the font files.
 * @param styledName
 *            the font name extended with style words.
 * @param lcFamily
 *            the lower case family name without style.
 * @param config
 *            holds map fonts where loaded font is stored
 * @return the loaded font or null.
 */
public static Font loadFont(final String fontLocation, final String styledName,
			final String lcFamily, final int fontStyle, final float fontSize,
			final boolean substitute, final FontConfig config) {
		String fileName;
		String key = styledName.toLowerCase();
		Font font = (Font) config.fonts.get(key);

		// A cached font is reused only while its TrueType data is still softly reachable. Once
		// that is collected, the font is read again.
		if (font != null) {
			// check if TTF is somewhere in fontCache
			final SoftReference ref = (SoftReference) FontRegistry.fontCache.get("TT"
					+ font.getName().toLowerCase());
			if (ref != null && ref.get() != null) {
				return font;
			}
		}

		/* read TTF and load font */
		fileName = (String) config.fileNames.get(key);
		if (fileName == null) {
			if (FontRegistry.debug) {
				System.out.println("'" + key
						+ "' is not in pd4fonts.properties file");
			}

			/*
			 * substitute e.g. Helvetica and create bold or italic font
			 */
			if (fontStyle == Font.PLAIN) return null;

			fileName = (String) config.fileNames.get(lcFamily);
			if (fileName == null) {
				if (FontRegistry.debug) {
					System.out.println("'" + lcFamily
							+ "' is not in pd4fonts.properties file");
				}
				return null;
			}
			if (FontRegistry.debug) {
				System.out.println("Simulate '" + key + "' style with '"
						+ lcFamily + "'");
			}
		}

		java.io.InputStream fontStream;
		font = null;
		// The TTC key keeps a collection suffix such as "_1" so TrueType can pick the member font.
		// The TTF key is the real file to read, e.g. "msgothic.ttc_1" reads "msgothic.ttc".
		final String locKeyTTC = fontLocation + "/" + fileName;
		final String locKeyTTF = fontLocation + "/"
				+ FontRegistry.stripCollectionSuffix(fileName);
		try {
			final byte[] fontBytes = resourceCache.getObject(locKeyTTF, true);
			if (fontBytes != null && fontBytes.length > 0) {
				final TrueType originalTrueType = new TrueType(fontBytes,
						locKeyTTC, resourceCache);

				// try to create the AWT font straight from a local file
				if (!JavaVersion.isJavaVersionBelow(5)) {
					File fontFile = null;
					if (locKeyTTC.startsWith("file:")) {
						// Strips the five characters of "file:".
						fontFile = new File(locKeyTTC.substring(5));
					}
					if (locKeyTTC.startsWith("java:")) {
						final String fontResourcePath = JavaResourceProvider
								.toResourcePath(locKeyTTC);
						final ClassLoader cl = Thread.currentThread()
								.getContextClassLoader();
						// The resource is searched through the context class loader first, then
						// the loader of JavaResourceProvider, then the loader of FontRegistry.
						URL url = cl.getResource(fontResourcePath);
						if (url == null) {
							url = JavaResourceProvider.class.getClassLoader()
									.getResource(fontResourcePath);
						}
						if (url == null) {
							final ClassLoader registryLoader = FontRegistry.class.getClassLoader();
							if (registryLoader != null) {
								url = registryLoader.getResource(fontResourcePath);
							}
						}
						if (url != null && url.getPath().length() > 0) {
							String pathInclPercentHex = url.getPath();
							// URL paths percent-encode characters such as spaces, which File would
							// otherwise take literally.
							if (pathInclPercentHex.indexOf('%') >= 0) {
								pathInclPercentHex = URLDecoder
										.decode(pathInclPercentHex);
							}
							fontFile = new File(pathInclPercentHex);
						}
						if (FontRegistry.debug && fontFile != null
								&& url != null && fontFile.exists()
								&& fontFile.canRead() && !fontFile.isDirectory()) {
							System.out.println(locKeyTTC + " -> "
									+ url.toString() + " -> "
									+ fontFile.toString());
						}
					}
					// A location that is not an existing readable file falls through to creating
					// the font from the bytes below.
					if (fontFile != null && fontFile.exists()
							&& fontFile.canRead() && !fontFile.isDirectory()) {
						font = Font.createFont(java.awt.Font.TRUETYPE_FONT,
								fontFile).deriveFont(fontStyle, fontSize);
						if (resourceCache.isProcessLigatures() || resourceCache.isApplyKerning()) {
							final Map fontAttributes = new HashMap();
							if (resourceCache.isProcessLigatures()) {
								fontAttributes.put(
									TextAttribute.LIGATURES,
									new Integer(
										TextAttribute.LIGATURES_ON));
							}
							if (resourceCache.isApplyKerning()) {
								fontAttributes.put(
									TextAttribute.KERNING,
									new Integer(
										TextAttribute.KERNING_ON));
							}
							font = font.deriveFont(fontAttributes);
						}
						final String fontKey = "TT"
								+ font.getName().toLowerCase();
						final SoftReference ref = new SoftReference(
								originalTrueType);
						FontRegistry.fontCache.put(fontKey, ref);
					}
				}
				if (font == null) {
					fontStream = new ByteArrayInputStream(fontBytes);
					font = Font.createFont(java.awt.Font.TRUETYPE_FONT,
							fontStream).deriveFont(fontStyle, fontSize);
					if (resourceCache.isProcessLigatures() || resourceCache.isApplyKerning()) {
						final Map fontAttributes = new HashMap();
						if (resourceCache.isProcessLigatures()) {
							fontAttributes.put(TextAttribute.LIGATURES,
									new Integer(TextAttribute.LIGATURES_ON));
						}
						if (resourceCache.isApplyKerning()) {
							fontAttributes.put(TextAttribute.KERNING, new Integer(
									TextAttribute.KERNING_ON));
						}
						font = font.deriveFont(fontAttributes);
					}
					fontStream.close();
				}
				// Keyed by the AWT font name, not the config key. getCachedFont must be called
				// with that name.
				final String fontKey = "TT" + font.getName().toLowerCase();
				final SoftReference ref = new SoftReference(originalTrueType);
				FontRegistry.fontCache.put(fontKey, ref);
			} else {
				if (FontRegistry.debug) {
					System.out.println("can not find '" + key + "' at " + locKeyTTF);
				}
				return null;
			}
		} catch (IOException ex) {
			System.err.println("can not read '" + key + "' from " + locKeyTTF
					+ ": " + ex.getMessage());
			return null;
		} catch (FontFormatException ex) {
			System.err.println("invalid font file '" + key + "' (" + locKeyTTF
					+ "): " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		if (FontRegistry.debug) {
			System.out.println("read '" + key + "' from " + locKeyTTF);
		}

		// Stored under the lower-case styled key, the same key used for the lookup at the top.
		config.fonts.put(key, font);
		return font;
	}

/**
 * Looks up a loaded TrueType font and returns it, null if not found.
 * 
 * @param fontName
 *            look up key
 * @return cached font or null
 * @see FontRegistry#fontCache
 */
public static TrueType getCachedFont(final String fontName) {
	final String fontCacheKey = "TT" + fontName.toLowerCase();
	final SoftReference ref = (SoftReference) FontRegistry.fontCache
			.get(fontCacheKey);
	if (ref == null) return null;
	return (TrueType) ref.get();
}

	/**
	 * Frees the cached TrueType fonts and clears the font config registry and
	 * the aliases.
	 */
	public static void clearCache() {
		// Fonts already returned stay usable. The rejected names go with their configs, and
		// locations must be loaded again through init.
		FontRegistry.fontCache.clear();
		FontRegistry.fontConfigs.clear();
		FontRegistry.aliases.clear();
	}

	/**
	 * Maps a font family name to one of the standard families Helvetica,
	 * Times New Roman or Courier New.
	 * 
	 * @param lcFamily
	 *            the family name without style.
	 * @return the standard font family name or null if none matches
	 */
	public static String standardFamily(final String lcFamily) {
		final String lookup = lcFamily.toLowerCase();
		// The sans check comes before the serif check so names such as "sans-serif" or "microsoft
		// sans serif" map to Helvetica, not Times New Roman.
		if (lookup.startsWith("sansserif") || lookup.startsWith("helv")
				|| lookup.indexOf("sans") >= 0 || lookup.indexOf("arial") >= 0
				|| lookup.indexOf("verdana") >= 0
				|| lookup.indexOf("calibri") >= 0
				|| lookup.indexOf("trebuchet") >= 0
				|| lookup.startsWith("tahoma")) {
			return "Helvetica";
		}
		if (lookup.indexOf("serif") >= 0 || lookup.startsWith("times")
				|| lookup.startsWith("tms") || lookup.startsWith("book")
				|| lookup.startsWith("palatino")
				|| lookup.startsWith("thames") || lookup.startsWith("georgia")
				|| lookup.startsWith("lucida bright")
				|| lookup.startsWith("garamond")) {
			return "Times New Roman";
		}
		if (lookup.indexOf("monospace") >= 0 || lookup.indexOf("courier") >= 0
				|| lookup.indexOf("typewriter") >= 0
				|| lookup.startsWith("letter gothic")) {
			return "Courier New";
		}
		return null;
	}

	/**
	 * Cuts a collection entry name like 'name.ttc_1' back to the file name
	 * 'name.ttc'.
	 */
	private static String stripCollectionSuffix(final String fileName) {
		final String lowerName = fileName.toLowerCase();
		final int ttcIndex = lowerName.indexOf(".ttc_");
		if (ttcIndex < 0) {
			return fileName;
		}
		// The search is case-insensitive but the cut keeps the original case. ttcIndex + 4 keeps
		// ".ttc" and drops "_1".
		return fileName.substring(0, ttcIndex + 4);
	}

	/**
	 * Holds font configuration info like font directory, file names. 
	 */
	private static class FontConfig {
		
		protected String fontDirectory = null;

		/**
		 * Loaded fonts keyed by lower-case styled name, e.g. "arial bold".
		 */
		protected Map fonts = Collections.synchronizedMap(new HashMap());

		protected Map fileNames = Collections.synchronizedMap(new HashMap());

		/**
		 * Styled keys that failed to load. Entries are never removed except by clearCache.
		 */
		protected Set rejectedNames = Collections.synchronizedSet(new HashSet());
	}
}
