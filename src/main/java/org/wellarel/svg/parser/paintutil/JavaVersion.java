package org.wellarel.svg.parser.paintutil;

import java.util.StringTokenizer;

public class JavaVersion {
	/**
	 * Returns true if the running Java version is below the given feature version,
	 * or if the version cannot be determined.
	 */
	public static final boolean isJavaVersionBelow(final int version) {
		final String versionNr = System.getProperty("java.version");
		if (versionNr == null) {
			return true;
		}
		final StringTokenizer st = new StringTokenizer(versionNr, ".");
		if (st.hasMoreTokens()) {
			final String majorVersionSt = st.nextToken();
			try {
				// Newer version strings start with the feature version ("11.0.2") instead of "1."
				final int majorVersion = Integer.parseInt(majorVersionSt);
				if (majorVersion > 1) {
					return majorVersion < version;
				}
				// Legacy strings like "1.6.0_45" carry the feature number in the second token, 6
				// here, so isJavaVersionBelow(6) returns false.
				if (st.hasMoreTokens()) {
					final String minorVersionSt = st.nextToken();
					final int minorVersion = Integer.parseInt(minorVersionSt);
					if (minorVersion >= version) {
						return false;
					}
				}
			} catch (final NumberFormatException e) {
				return true;
			}
		}
		// Reached when the string has no tokens, or when the legacy minor number is missing or
		// below the requested version.
		return true;
	}

	public static final boolean isPreJava6() {
		return isJavaVersionBelow(6);
	}
}
