package org.wellarel.html.doc.css;

/**
 * CSS length units.
 */
public class CssUnits {
    /** CSS pixels per inch. */
    public static final double PX_PER_INCH = 96.0;

    /**
     * Converts CSS lengths ("12pt", "1.5em", "50%", "thin") to pixels. ResourceCache keeps one per
     * default border width.
     */
    public static class SizeConverter {
        private final double mediumBorder;
        private final boolean strict;

        /**
         * @param defBorder width of a "medium" border in pixels (null: 3)
         * @param strict when true a number without unit other than 0 is no length
         */
        public SizeConverter(Double defBorder, boolean strict) {
            this.mediumBorder = (defBorder == null) ? 3.0 : defBorder.doubleValue();
            this.strict = strict;
        }

        /**
         * @param value CSS length
         * @param fontSize font size in pixels (for em and ex)
         * @param percentBase what 100% is, in pixels
         * @return the length in pixels, or NaN when value is no length
         */
        public double toPixels(String value, double fontSize, double percentBase) {
            if (value == null) {
                return Double.NaN;
            }
            String v = value.trim().toLowerCase();
            int end = 0;
            while (end < v.length() && "+-.0123456789".indexOf(v.charAt(end)) >= 0) {
                end++;
            }
            if (end == 0) {
                return Double.NaN;
            }
            double number;
            try {
                number = Double.parseDouble(v.substring(0, end));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
            String unit = v.substring(end).trim();
            if (unit.length() == 0) {
                return (strict && number != 0) ? Double.NaN : number;
            }
            if (unit.equals("px")) {
                return number;
            } else if (unit.equals("pt")) {
                return number * PX_PER_INCH / 72.0;
            } else if (unit.equals("pc")) {
                return number * PX_PER_INCH / 6.0;
            } else if (unit.equals("in")) {
                return number * PX_PER_INCH;
            } else if (unit.equals("cm")) {
                return number * PX_PER_INCH / 2.54;
            } else if (unit.equals("mm")) {
                return number * PX_PER_INCH / 25.4;
            } else if (unit.equals("em")) {
                return number * fontSize;
            } else if (unit.equals("ex")) {
                return number * fontSize / 2.0;
            } else if (unit.equals("%")) {
                return number * percentBase / 100.0;
            }
            return Double.NaN;
        }

        /**
         * @return a border width in pixels: thin 1, medium the default border, thick 5, or a
         *         length; NaN for anything else
         */
        public double borderWidth(String value, double fontSize) {
            if (value == null) {
                return Double.NaN;
            }
            String v = value.trim().toLowerCase();
            if (v.equals("thin")) {
                return 1.0;
            } else if (v.equals("medium")) {
                return mediumBorder;
            } else if (v.equals("thick")) {
                return 5.0;
            }
            return toPixels(v, fontSize, 0);
        }
    }
}
