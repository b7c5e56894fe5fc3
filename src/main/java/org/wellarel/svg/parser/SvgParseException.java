package org.wellarel.svg.parser;

/**
 * The text is no SVG image SvgParser can read.
 */
public class SvgParseException extends Exception {
    public SvgParseException(String message) {
        super(message);
    }

    public SvgParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
