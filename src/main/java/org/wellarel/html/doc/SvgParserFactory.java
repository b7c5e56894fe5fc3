package org.wellarel.html.doc;

import org.wellarel.svg.parser.SvgParser;

/**
 * Creates the parser for SVG images (CachedImage, image elements).
 */
public class SvgParserFactory {
    public static SvgParser createSvgParser() {
        return new SvgParser();
    }
}
