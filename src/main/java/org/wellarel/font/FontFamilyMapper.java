/*
 * Maps arbitrary font family names onto Helvetica, Times New Roman or Courier New, using
 * case-insensitive prefix and substring tests tried in a fixed order: sans-serif names first, then
 * serif, then monospace.
 */
package org.wellarel.font;

public class FontFamilyMapper
{
    // Maps a family name to Helvetica, Times New Roman or Courier New; null if it matches none
    public static String mapFamilyName(String name)
    {
        // name must be non-null; lowercasing once makes every test case-insensitive.
        String lowercase = name.toLowerCase();

        // Because "sans" is tested first, "Sans Serif" maps to Helvetica even though it also
        // contains "serif".
        if (lowercase.startsWith("sansserif") || lowercase.startsWith("helv")
            || lowercase.indexOf("sans") >= 0 || lowercase.indexOf("arial") >= 0
            || lowercase.indexOf("verdana") >= 0 || lowercase.indexOf("calibri") >= 0
            || lowercase.indexOf("trebuchet") >= 0 || lowercase.startsWith("tahoma"))
            return "Helvetica";

        // Any remaining name containing "serif" lands here, so plain "Serif" maps to Times New
        // Roman.
        if (lowercase.indexOf("serif") >= 0 || lowercase.startsWith("times") || lowercase.startsWith("tms")
            || lowercase.startsWith("book") || lowercase.startsWith("palatino") || lowercase.startsWith("thames")
            || lowercase.startsWith("georgia") || lowercase.startsWith("lucida bright") || lowercase.startsWith("garamond"))
            return "Times New Roman";

        // A name reaches this test only if the sans and serif tests failed, so "Sans Mono" would
        // map to Helvetica.
        if (lowercase.indexOf("monospace") >= 0 || lowercase.indexOf("courier") >= 0
            || lowercase.indexOf("typewriter") >= 0 || lowercase.startsWith("letter gothic"))
            return "Courier New";
        
        return null;
    }
}
