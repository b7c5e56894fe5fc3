package com.other;

/**
 * Export helpers.
 */
public class Export {
	/**
	 * A name usable as an XML element name: characters other than letters, digits, '_', '-' and
	 * '.' become '_', and a name not starting with a letter or '_' gets a leading '_'.
	 */
	public static String fixNameXML(String name) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			ret.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' ? ch : '_');
		}
		if (ret.length() == 0 || !(Character.isLetter(ret.charAt(0)) || ret.charAt(0) == '_')) {
			ret.insert(0, '_');
		}
		return ret.toString();
	}
}
