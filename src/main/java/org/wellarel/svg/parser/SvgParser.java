/*
 * Reads SVG text into a DOM, indexes every id and collects simple style sheet rules, then fixes
 * the image size in pixels from the root's width, height and viewBox. paint walks the element tree
 * from the root, resolving each element's style on top of its parent's, building each shape in
 * local user units and filling it, and its stroke outline, through the accumulated transform.
 * toImage wraps paint in a transparent bitmap. parse must run before paint, which draws nothing
 * while no root is set. The id map and rule list are instance state that parse refills and paint
 * reads.
 */
package org.wellarel.svg.parser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads an SVG image and paints it. parse sets width and height (pixels); paint draws the
 * picture as filled shapes on any Graphics2D (shapes, strokes and text outlines are turned into
 * device space here, so the target only needs fill(Shape) and setPaint); toImage renders it
 * into a bitmap.
 * <p>
 * Supported: svg, g, a, switch, use, rect, circle, ellipse, line, polyline, polygon, path (all
 * commands), text/tspan; presentation attributes, style attributes and simple style sheet rules
 * (tag, .class, #id), transforms, linear and radial gradients, opacity, viewBox with
 * preserveAspectRatio. Not supported: filters, masks, clipping, embedded images, scripts.
 */
public class SvgParser {
    /** Size of the image in pixels, set by parse. */
    public float width, height;

    /**
     * The document element of the last parsed document; while it is null, paint draws nothing.
     */
    private Element root;
    /**
     * min-x, min-y, width and height of the root's viewBox, kept only with four numbers and a
     * positive size; when null, user space is scaled only by paint's box against the image size.
     */
    private float[] viewBox;
    /**
     * Element by id attribute, filled by collect; when ids repeat, the first element in document
     * order keeps the entry. use references and url(#...) paints resolve through it.
     */
    private HashMap ids = new HashMap();
    /**
     * Style sheet rules in document order, each an Object[] of one selector string and its
     * declaration map; a rule with a selector list is stored once per selector, all sharing one
     * map.
     */
    private ArrayList cssRules = new ArrayList();
    /**
     * Elements currently being drawn through use, so a use whose target is already being drawn by
     * an enclosing use is skipped instead of recursing.
     */
    private ArrayList useStack = new ArrayList();

    /**
     * Properties copied from parent to child in styleOf; a child that sets none of them keeps its
     * parent's values.
     */
    private static final String[] INHERITED = { "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width",
        "stroke-opacity", "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "stroke-dasharray",
        "stroke-dashoffset", "font-size", "font-family", "font-weight", "font-style", "text-anchor", "visibility",
        "color" };
    /**
     * Properties read from the element itself but never copied from the parent; opacity is carried
     * as render's multiplied opacity argument, so copying it would apply a group's opacity twice.
     */
    private static final String[] OWN = { "opacity", "display", "stop-color", "stop-opacity" };

    /**
     * Parses the SVG document.
     *
     * @param in the SVG text
     * @param desiredWidth width the page asks for (img width), 0 if none
     * @param desiredHeight height the page asks for, 0 if none
     * @throws SvgParseException when the text is no SVG document
     */
    public void parse(Reader in, int desiredWidth, int desiredHeight) throws SvgParseException {
        Document doc;
        try {
            // Namespace awareness lets name() use local names, so prefixed elements such as
            // svg:rect match rect.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setValidating(false);
            f.setExpandEntityReferences(false);
            try {
                // Parsers that don't know this feature name throw, and that exception is ignored.
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // parser without this feature: the entity resolver below still keeps it offline
            }
            DocumentBuilder b = f.newDocumentBuilder();
            // Every external entity or DTD resolves to empty text, so nothing beyond the given
            // reader is read.
            b.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Warnings and recoverable errors are swallowed; only fatal well-formedness errors
            // stop parsing and surface as SvgParseException below.
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                    // recoverable: the document is read on
                }

                public void error(SAXParseException e) {
                    // validity errors only: the document is read on
                }

                public void fatalError(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            doc = b.parse(new InputSource(in));
        } catch (Exception e) {
            // Any failure, from factory setup to malformed XML, is wrapped with its message and
            // cause.
            throw new SvgParseException("invalid SVG: " + e.getMessage(), e);
        }
        root = doc.getDocumentElement();
        // Compared by local name, so a prefixed svg:svg root also passes.
        if (root == null || !"svg".equals(name(root))) {
            throw new SvgParseException("no svg root element");
        }
        // Cleared before collect so ids and rules of an earlier parse on this instance don't carry
        // over.
        ids.clear();
        cssRules.clear();
        collect(root);

        viewBox = null;
        float[] vb = numbers(root.getAttribute("viewBox"));
        // Requiring positive width and height here means every later division by viewBox[2] or
        // viewBox[3] has a nonzero divisor.
        if (vb.length == 4 && vb[2] > 0 && vb[3] > 0) {
            viewBox = vb;
        }
        float w = rootLength(root.getAttribute("width"), desiredWidth);
        float h = rootLength(root.getAttribute("height"), desiredHeight);
        // A missing dimension follows the viewBox aspect ratio: height 100 with viewBox 0 0 200 50
        // gives width 100 * 200 / 50 = 400.
        if (Float.isNaN(w) && !Float.isNaN(h) && viewBox != null) {
            w = h * viewBox[2] / viewBox[3];
        }
        if (Float.isNaN(h) && !Float.isNaN(w) && viewBox != null) {
            h = w * viewBox[3] / viewBox[2];
        }
        // With no usable size from attributes or the page, the viewBox size is taken, else 300 by
        // 150.
        if (Float.isNaN(w)) {
            w = viewBox != null ? viewBox[2] : 300;
        }
        if (Float.isNaN(h)) {
            h = viewBox != null ? viewBox[3] : 150;
        }
        width = w;
        height = h;
    }

    /**
     * The root's width or height: an absolute length, else a percentage of the desired size,
     * else the desired size; NaN when neither is known.
     */
    private float rootLength(String value, int desired) {
        // An absolute length wins over the page's size: "10cm" gives 10 * 96 / 2.54, about 378,
        // whatever is desired; zero, negative or unparsable values fall through.
        value = value == null ? "" : value.trim();
        if (value.length() > 0 && !value.endsWith("%")) {
            float v = length(value, 0, 16);
            if (!Float.isNaN(v) && v > 0) {
                return v;
            }
        }
        // Percentages need a desired size: "50%" with desired 400 gives 200; any other case with a
        // desired size, including a missing attribute, returns the desired size itself.
        if (desired > 0) {
            if (value.endsWith("%")) {
                float pct = parseFloat(value.substring(0, value.length() - 1));
                if (!Float.isNaN(pct) && pct > 0) {
                    return desired * pct / 100f;
                }
            }
            return desired;
        }
        return Float.NaN;
    }

    /** Indexes ids and reads the style sheets. */
    private void collect(Element e) {
        // getAttribute gives an empty string for an absent attribute, so only real ids are
        // indexed, and an id already present keeps its first element.
        String id = e.getAttribute("id");
        if (id.length() > 0 && !ids.containsKey(id)) {
            ids.put(id, e);
        }
        // style elements anywhere in the tree, including inside defs, feed the rule list in
        // document order, which is also the order in which later rules override earlier ones in
        // styleOf.
        if ("style".equals(name(e))) {
            parseStyleSheet(e.getTextContent());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                collect((Element) n);
            }
        }
    }

    private void parseStyleSheet(String css) {
        if (css == null) {
            return;
        }
        // Comments are removed first, across lines, so braces inside them don't split blocks.
        css = css.replaceAll("(?s)/\\*.*?\\*/", "");
        int pos = 0;
        while (true) {
            // Each pass reads one "selectors { declarations }" block starting at pos; a block
            // without an opening or closing brace ends the sheet.
            int open = css.indexOf('{', pos);
            if (open < 0) {
                break;
            }
            int close = css.indexOf('}', open);
            if (close < 0) {
                break;
            }
            String selectors = css.substring(pos, open).trim();
            HashMap decls = declarations(css.substring(open + 1, close));
            // "rect, circle { ... }" becomes two rules sharing one declaration map.
            String[] list = selectors.split(",");
            for (int i = 0; i < list.length; i++) {
                String sel = list[i].trim();
                // At-rule preludes such as @font-face are not stored as selectors.
                if (sel.length() > 0 && !sel.startsWith("@")) {
                    cssRules.add(new Object[] { sel, decls });
                }
            }
            pos = close + 1;
        }
    }

    private static HashMap declarations(String text) {
        HashMap map = new HashMap();
        // "fill: red !important; Stroke:blue" gives {fill=red, stroke=blue}: names are
        // lower-cased, values keep their case, parts without a colon or with nothing before it are
        // skipped, and a later duplicate name overrides an earlier one.
        String[] parts = text.split(";");
        for (int i = 0; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon > 0) {
                String value = parts[i].substring(colon + 1).trim();
                // The marker is only stripped; such declarations get no extra weight in the
                // cascade.
                if (value.endsWith("!important")) {
                    value = value.substring(0, value.length() - 10).trim();
                }
                map.put(parts[i].substring(0, colon).trim().toLowerCase(), value);
            }
        }
        return map;
    }

    /** True for the simple selectors "*", "tag", ".a", "#id", "tag.a.b", "tag#id". */
    private static boolean matches(String selector, Element e) {
        if (selector.equals("*")) {
            return true;
        }
        // Any character besides letters, digits, -, _, . and # marks a selector this matcher does
        // not handle, such as "g > rect" or "a:hover", and it matches nothing.
        for (int i = 0; i < selector.length(); i++) {
            char c = selector.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.' && c != '#') {
                return false; // combinators, attribute selectors, pseudo classes
            }
        }
        // The lookahead split cuts before each . or #, e.g. "rect.a#b" into "rect", ".a", "#b";
        // every part must hold for the element, and empty parts are skipped.
        String[] parts = selector.split("(?=[.#])");
        // Padding the normalised class list with spaces makes a class match only as a whole word:
        // class="x ab" matches .ab but not .a.
        String classes = " " + e.getAttribute("class").trim().replaceAll("\\s+", " ") + " ";
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0) {
                continue;
            }
            if (p.charAt(0) == '.') {
                if (classes.indexOf(" " + p.substring(1) + " ") < 0) {
                    return false;
                }
            } else if (p.charAt(0) == '#') {
                if (!p.substring(1).equals(e.getAttribute("id"))) {
                    return false;
                }
            } else if (!p.equals(name(e))) {
                return false;
            }
        }
        return true;
    }

    private static String name(Node n) {
        // getLocalName is null for nodes built without namespace support, so the prefix is cut
        // from the qualified name instead.
        String s = n.getLocalName();
        if (s == null) {
            s = n.getNodeName();
            int colon = s.indexOf(':');
            if (colon >= 0) {
                s = s.substring(colon + 1);
            }
        }
        return s;
    }

    /**
     * Paints the image into the box x, y, w, h of g.
     */
    public void paint(Graphics2D g, float x, float y, float w, float h) {
        // A zero size would divide by zero in the scale below.
        if (root == null || width <= 0 || height <= 0) {
            return;
        }
        // Composition from outside in: move to the box, scale image pixels to the box, then map
        // the viewBox to pixels; an image 100 wide painted into a box 200 wide is scaled by 2.
        AffineTransform t = new AffineTransform();
        t.translate(x, y);
        t.scale(w / width, h / height);
        t.concatenate(viewBoxTransform());
        // Root defaults only for fill and font size; every other property falls back to a default
        // where it is read.
        HashMap style = new HashMap();
        style.put("fill", "black");
        style.put("font-size", "16");
        // Cleared at the start of each paint so the use cycle guard starts empty.
        useStack.clear();
        render(root, g, t, style, 1f, 0);
    }

    /**
     * @return the image drawn on a transparent bitmap of w x h pixels
     */
    public BufferedImage toImage(int w, int h) {
        // BufferedImage rejects a zero or negative size, so the bitmap is at least 1 by 1 while
        // paint still receives the requested box.
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        paint(g, 0, 0, w, h);
        g.dispose();
        return img;
    }

    private AffineTransform viewBoxTransform() {
        AffineTransform t = new AffineTransform();
        if (viewBox == null) {
            return t;
        }
        float sx = width / viewBox[2];
        float sy = height / viewBox[3];
        String par = root.getAttribute("preserveAspectRatio").trim();
        // Except with "none", which scales each axis on its own, one uniform scale is used: the
        // smaller for meet, fitting inside, or the larger for slice, covering the box.
        if (!par.startsWith("none")) {
            float s = par.endsWith("slice") ? Math.max(sx, sy) : Math.min(sx, sy);
            // Alignment fractions of the space left over on each axis: Min 0, Mid or absent 0.5,
            // Max 1.
            float ax = par.indexOf("xMin") >= 0 ? 0 : par.indexOf("xMax") >= 0 ? 1 : 0.5f;
            float ay = par.indexOf("YMin") >= 0 ? 0 : par.indexOf("YMax") >= 0 ? 1 : 0.5f;
            // Image 200 by 100 with viewBox 0 0 100 100: sx 2 and sy 1, meet takes 1, and x is
            // offset by (200 - 100) * 0.5 = 50 while y gets 0.
            t.translate((width - viewBox[2] * s) * ax, (height - viewBox[3] * s) * ay);
            sx = s;
            sy = s;
        }
        t.scale(sx, sy);
        // Moves the viewBox origin onto the box origin before scaling.
        t.translate(-viewBox[0], -viewBox[1]);
        return t;
    }

    /** Resolves the style of e on top of the inherited one. */
    private HashMap styleOf(Element e, HashMap inherited) {
        // The cascade, lowest first: parent's inherited values, presentation attributes, matching
        // style sheet rules, inline style, then "inherit" resolution.
        HashMap style = new HashMap();
        // Only INHERITED keys come from the parent; its OWN properties and any other keys set by
        // rules are dropped here.
        for (int i = 0; i < INHERITED.length; i++) {
            Object v = inherited.get(INHERITED[i]);
            if (v != null) {
                style.put(INHERITED[i], v);
            }
        }
        for (int i = 0; i < INHERITED.length; i++) {
            putAttribute(style, e, INHERITED[i]);
        }
        for (int i = 0; i < OWN.length; i++) {
            putAttribute(style, e, OWN[i]);
        }
        // Matching rules apply in document order without specificity, so the last match wins, even
        // a tag rule over an earlier #id rule.
        for (Iterator it = cssRules.iterator(); it.hasNext();) {
            Object[] rule = (Object[]) it.next();
            if (matches((String) rule[0], e)) {
                style.putAll((Map) rule[1]);
            }
        }
        String inline = e.getAttribute("style");
        if (inline.length() > 0) {
            style.putAll(declarations(inline));
        }
        // "inherit" takes the parent's resolved value; when the parent has none, the key is
        // removed so the reader's default applies.
        for (Iterator it = style.entrySet().iterator(); it.hasNext();) {
            Map.Entry en = (Map.Entry) it.next();
            if ("inherit".equals(en.getValue())) {
                Object v = inherited.get(en.getKey());
                if (v == null) {
                    it.remove();
                } else {
                    en.setValue(v);
                }
            }
        }
        return style;
    }

    private static void putAttribute(HashMap style, Element e, String attr) {
        if (e.hasAttribute(attr)) {
            // Values are trimmed so keyword comparisons elsewhere ignore surrounding blanks.
            style.put(attr, e.getAttribute(attr).trim());
        }
    }

    /**
     * Draws e and its subtree: parent maps e's user space to device space, inherited is the
     * parent's resolved style, opacity the product of all ancestors' opacity.
     */
    private void render(Element e, Graphics2D g, AffineTransform parent, HashMap inherited, float opacity, int depth) {
        // The depth limit bounds recursion through deep nesting and chains of use elements.
        if (depth > 64) {
            return; // use cycles
        }
        String tag = name(e);
        // Definitions and non-graphic elements draw nothing where they stand; gradients are
        // reached through url() paints and symbols through use.
        if (tag.equals("defs") || tag.equals("symbol") || tag.equals("clipPath") || tag.equals("mask")
            || tag.equals("linearGradient") || tag.equals("radialGradient") || tag.equals("pattern")
            || tag.equals("style") || tag.equals("title") || tag.equals("desc") || tag.equals("metadata")
            || tag.equals("script") || tag.equals("marker") || tag.equals("filter")) {
            return;
        }
        HashMap style = styleOf(e, inherited);
        if ("none".equals(style.get("display"))) {
            return;
        }
        // Opacity multiplies down the tree: a group at 0.5 holding a shape at 0.5 draws it at
        // 0.25; an unparsable value counts as 1 through clamp.
        float op = opacity * clamp(parseFloat(str(style.get("opacity"), "1")));
        AffineTransform t = new AffineTransform(parent);
        // The root's own transform attribute is not applied; its placement comes from the
        // transform paint builds.
        if (e != root) {
            t.concatenate(parseTransform(e.getAttribute("transform")));
        }
        // A nested svg is shifted by its x and y only.
        if (tag.equals("svg") && e != root) {
            t.translate(attrLength(e, "x", 0), attrLength(e, "y", 0));
        }
        // Containers pass their resolved style and multiplied opacity down to each element child.
        if (tag.equals("svg") || tag.equals("g") || tag.equals("a") || tag.equals("switch")) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    render((Element) n, g, t, style, op, depth + 1);
                    // switch draws only its first element child, without testing conditions.
                    if (tag.equals("switch")) {
                        break; // the first child is taken
                    }
                }
            }
            return;
        }
        if (tag.equals("use")) {
            Element ref = reference(e);
            // A target already on the stack is being drawn by an enclosing use, so drawing it
            // again would recurse; it is skipped.
            if (ref != null && !useStack.contains(ref)) {
                useStack.add(ref);
                t.translate(attrLength(e, "x", 0), attrLength(e, "y", 0));
                // render skips symbol elements, so their children are drawn here, inheriting the
                // symbol's style resolved over the use's.
                if ("symbol".equals(name(ref))) {
                    for (Node n = ref.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            render((Element) n, g, t, styleOf(ref, style), op, depth + 1);
                        }
                    }
                } else {
                    // Other targets, including ones inside defs, are drawn directly with the use's
                    // style as their parent style and the use's transform plus its x, y offset.
                    render(ref, g, t, style, op, depth + 1);
                }
                // Removed after drawing so a later, non-nested use of the same element is drawn
                // again.
                useStack.remove(ref);
            }
            return;
        }
        // visibility is tested only on leaf shapes; since it is inherited, a child that sets
        // visible inside a hidden group is still drawn.
        if ("hidden".equals(style.get("visibility")) || "collapse".equals(style.get("visibility"))) {
            return;
        }
        Shape shape;
        if (tag.equals("text")) {
            shape = textShape(e, style);
        } else {
            shape = shape(e, tag, style);
        }
        // Unknown tags and degenerate shapes yield null and draw nothing.
        if (shape == null) {
            return;
        }
        paintShape(g, shape, t, style, op);
    }

    /**
     * Fills, then strokes, one shape; bounds in local user units serve objectBoundingBox
     * gradients, and t maps the shape and the stroke outline to device space.
     */
    private void paintShape(Graphics2D g, Shape shape, AffineTransform t, HashMap style, float opacity) {
        Rectangle2D bounds = shape.getBounds2D();
        // fill defaults to black and stroke to none; each paint's alpha is opacity times its own
        // fill-opacity or stroke-opacity.
        Paint fill = paint(str(style.get("fill"), "black"), style, bounds, t,
            opacity * clamp(parseFloat(str(style.get("fill-opacity"), "1"))));
        if (fill != null) {
            applyPaint(g, fill);
            g.fill(t.createTransformedShape(shape));
        }
        Paint stroke = paint(str(style.get("stroke"), "none"), style, bounds, t,
            opacity * clamp(parseFloat(str(style.get("stroke-opacity"), "1"))));
        // Percentage stroke widths refer to the normalised diagonal: 1% with a 300 by 400 viewBox
        // gives about 3.54.
        float sw = length(str(style.get("stroke-width"), "1"), diagonal(), fontSize(style));
        if (stroke != null && sw > 0) {
            applyPaint(g, stroke);
            // The stroke is outlined in user space and then transformed, so a scaled element gets
            // a proportionally scaled, even non-uniform, stroke, and the target only has to fill.
            g.fill(t.createTransformedShape(stroke(style, sw).createStrokedShape(shape)));
        }
    }

    /**
     * Colors go through setColor, which every Graphics2D honours; a gradient is preceded by its
     * middle color for targets that take colors only.
     */
    private static void applyPaint(Graphics2D g, Paint p) {
        if (p instanceof Color) {
            g.setColor((Color) p);
            return;
        }
        if (p instanceof MultipleGradientPaint) {
            Color[] colors = ((MultipleGradientPaint) p).getColors();
            // The middle entry by index: for two colors the second, for three the middle one.
            g.setColor(colors[colors.length / 2]);
        }
        g.setPaint(p);
    }

    /**
     * Builds the BasicStroke from linecap, linejoin, miterlimit and dash properties; unknown
     * keywords fall back to butt caps and miter joins.
     */
    private BasicStroke stroke(HashMap style, float width) {
        String cap = str(style.get("stroke-linecap"), "butt");
        String join = str(style.get("stroke-linejoin"), "miter");
        int c = cap.equals("round") ? BasicStroke.CAP_ROUND : cap.equals("square") ? BasicStroke.CAP_SQUARE
            : BasicStroke.CAP_BUTT;
        int j = join.equals("round") ? BasicStroke.JOIN_ROUND : join.equals("bevel") ? BasicStroke.JOIN_BEVEL
            : BasicStroke.JOIN_MITER;
        // Math.max passes NaN through, so the check below catches an unparsable limit; limits
        // below 1 become 1.
        float miter = Math.max(1f, parseFloat(str(style.get("stroke-miterlimit"), "4")));
        if (Float.isNaN(miter)) {
            miter = 4;
        }
        // A negative entry or an all-zero sum leaves sum at 0, which draws a solid line.
        float[] dash = numbers(str(style.get("stroke-dasharray"), ""));
        float sum = 0;
        for (int i = 0; i < dash.length; i++) {
            if (dash[i] < 0) {
                sum = 0;
                break;
            }
            sum += dash[i];
        }
        if (sum > 0) {
            // An odd list is repeated to make it even: "5 3 2" becomes "5 3 2 5 3 2".
            if (dash.length % 2 == 1) {
                float[] d2 = new float[dash.length * 2];
                System.arraycopy(dash, 0, d2, 0, dash.length);
                System.arraycopy(dash, 0, d2, dash.length, dash.length);
                dash = d2;
            }
            float offset = parseFloat(str(style.get("stroke-dashoffset"), "0"));
            return new BasicStroke(width, c, j, miter, dash, Float.isNaN(offset) ? 0 : offset);
        }
        return new BasicStroke(width, c, j, miter);
    }

    private Element reference(Element e) {
        // Tries href in the xlink namespace, then plain href, then a literal xlink:href attribute
        // for a prefix the parser did not bind; only same-document "#id" references resolve, all
        // others give null.
        String href = e.getAttributeNS("http://www.w3.org/1999/xlink", "href");
        if (href.length() == 0) {
            href = e.getAttribute("href");
        }
        if (href.length() == 0) {
            href = e.getAttribute("xlink:href");
        }
        if (href.startsWith("#")) {
            return (Element) ids.get(href.substring(1));
        }
        return null;
    }

    /**
     * Builds a basic shape in local user units; percentages refer to the viewBox width or height,
     * or to the image size without a viewBox.
     */
    private Shape shape(Element e, String tag, HashMap style) {
        float fs = fontSize(style);
        float vw = viewBox != null ? viewBox[2] : width;
        float vh = viewBox != null ? viewBox[3] : height;
        if (tag.equals("rect")) {
            float x = attrLength(e, "x", vw);
            float y = attrLength(e, "y", vh);
            float w = length(e.getAttribute("width"), vw, fs);
            float h = length(e.getAttribute("height"), vh, fs);
            // Written as !(w > 0) so NaN from a missing or unparsable size is rejected too.
            if (!(w > 0) || !(h > 0)) {
                return null;
            }
            float rx = e.hasAttribute("rx") ? length(e.getAttribute("rx"), vw, fs) : Float.NaN;
            float ry = e.hasAttribute("ry") ? length(e.getAttribute("ry"), vh, fs) : Float.NaN;
            // A missing radius takes the other one's value.
            if (Float.isNaN(rx)) {
                rx = ry;
            }
            if (Float.isNaN(ry)) {
                ry = rx;
            }
            if (rx > 0 && ry > 0) {
                // RoundRectangle2D takes corner diameters, so radii are capped at half the side
                // and doubled: w 100, h 20, rx 15 gives arc sizes 30 and 20.
                return new RoundRectangle2D.Float(x, y, w, h, Math.min(rx, w / 2) * 2, Math.min(ry, h / 2) * 2);
            }
            return new Rectangle2D.Float(x, y, w, h);
        } else if (tag.equals("circle")) {
            // A circle's percentage radius refers to the normalised diagonal, since it has no
            // single axis.
            float r = length(e.getAttribute("r"), diagonal(), fs);
            if (!(r > 0)) {
                return null;
            }
            return new Ellipse2D.Float(attrLength(e, "cx", vw) - r, attrLength(e, "cy", vh) - r, 2 * r, 2 * r);
        } else if (tag.equals("ellipse")) {
            float rx = length(e.getAttribute("rx"), vw, fs);
            float ry = length(e.getAttribute("ry"), vh, fs);
            if (!(rx > 0) || !(ry > 0)) {
                return null;
            }
            return new Ellipse2D.Float(attrLength(e, "cx", vw) - rx, attrLength(e, "cy", vh) - ry, 2 * rx, 2 * ry);
        } else if (tag.equals("line")) {
            // A line has no area, so only its stroke shows.
            return new Line2D.Float(attrLength(e, "x1", vw), attrLength(e, "y1", vh), attrLength(e, "x2", vw),
                attrLength(e, "y2", vh));
        } else if (tag.equals("polyline") || tag.equals("polygon")) {
            float[] p = numbers(e.getAttribute("points"));
            // At least two points are needed; a trailing odd number is ignored by the loop.
            if (p.length < 4) {
                return null;
            }
            Path2D.Float path = new Path2D.Float(windingRule(style));
            path.moveTo(p[0], p[1]);
            for (int i = 2; i + 1 < p.length; i += 2) {
                path.lineTo(p[i], p[i + 1]);
            }
            if (tag.equals("polygon")) {
                path.closePath();
            }
            return path;
        } else if (tag.equals("path")) {
            Path2D.Float path = new Path2D.Float(windingRule(style));
            try {
                // An error ends the path but keeps the segments already added.
                new PathReader(e.getAttribute("d")).read(path);
            } catch (RuntimeException ex) {
                // an error ends the path; what was read before is drawn (SVG error handling)
            }
            return path;
        }
        return null;
    }

    private static int windingRule(HashMap style) {
        return "evenodd".equals(style.get("fill-rule")) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO;
    }

    private Shape textShape(Element e, HashMap style) {
        // getTextContent joins the text of tspan children too; their own positions and styles are
        // not applied separately.
        String text = e.getTextContent();
        if (text == null) {
            return null;
        }
        // Runs of whitespace, including line breaks, collapse to one blank and the ends are
        // trimmed.
        text = text.replaceAll("\\s+", " ").trim();
        if (text.length() == 0) {
            return null;
        }
        float fs = fontSize(style);
        float[] xs = numbers(e.getAttribute("x"));
        float[] ys = numbers(e.getAttribute("y"));
        // Only the first number of an x or y list is used, absent ones are 0, and y is the
        // baseline.
        float x = xs.length > 0 ? xs[0] : 0;
        float y = ys.length > 0 ? ys[0] : 0;
        // The first family of the list, unquoted; generic and common names map to Java's logical
        // fonts, any other name is passed as given.
        String family = str(style.get("font-family"), "serif").split(",")[0].trim().replaceAll("[\"']", "");
        String lf = family.toLowerCase();
        if (lf.equals("sans-serif") || lf.equals("arial") || lf.equals("helvetica")) {
            family = Font.SANS_SERIF;
        } else if (lf.equals("monospace") || lf.startsWith("courier")) {
            family = Font.MONOSPACED;
        } else if (lf.equals("serif") || lf.startsWith("times")) {
            family = Font.SERIF;
        }
        String weight = str(style.get("font-weight"), "normal");
        // Numeric weights of 600 and above are bold; a keyword parses to NaN, and NaN >= 600 is
        // false.
        int fontStyle = (weight.equals("bold") || weight.equals("bolder") || parseFloat(weight) >= 600) ? Font.BOLD : Font.PLAIN;
        String italic = str(style.get("font-style"), "normal");
        if (italic.equals("italic") || italic.equals("oblique")) {
            fontStyle |= Font.ITALIC;
        }
        // Created at size 1 and then derived, since the Font constructor takes only whole point
        // sizes.
        Font font = new Font(family, fontStyle, 1).deriveFont(fs);
        // Identity transform with anti-aliasing and fractional metrics, so the advance is not
        // rounded to whole pixels.
        GlyphVector gv = font.createGlyphVector(new FontRenderContext(null, true, true), text);
        float advance = (float) gv.getLogicalBounds().getWidth();
        String anchor = str(style.get("text-anchor"), "start");
        // Text 60 wide anchored middle at x 100 starts at 70; anchored end, at 40.
        if (anchor.equals("middle")) {
            x -= advance / 2;
        } else if (anchor.equals("end")) {
            x -= advance;
        }
        return gv.getOutline(x, y);
    }

    /**
     * Resolves a fill or stroke value to a Paint with opacity applied, or null for none, empty or
     * unknown values.
     */
    private Paint paint(String value, HashMap style, Rectangle2D bounds, AffineTransform t, float opacity) {
        value = value.trim();
        if (value.equals("none") || value.length() == 0) {
            return null;
        }
        if (value.equals("currentColor")) {
            // currentColor takes the color property, defaulting to black.
            value = str(style.get("color"), "black");
        }
        // "url(#g) red" paints gradient g when it resolves to a drawable gradient, else falls back
        // to red; without a fallback nothing is painted.
        if (value.startsWith("url(")) {
            int close = value.indexOf(')');
            String ref = close > 0 ? value.substring(4, close).trim().replaceAll("[\"']", "") : "";
            Element grad = ref.startsWith("#") ? (Element) ids.get(ref.substring(1)) : null;
            Paint p = grad == null ? null : gradient(grad, bounds, t, opacity);
            if (p != null) {
                return p;
            }
            String fallback = close > 0 ? value.substring(close + 1).trim() : "";
            return fallback.length() > 0 ? paint(fallback, style, bounds, t, opacity) : null;
        }
        Color c = parseColor(value);
        if (c == null) {
            return null;
        }
        return withAlpha(c, opacity);
    }

    private static Color withAlpha(Color c, float opacity) {
        // Multiplies the color's own alpha: a color with alpha 128 at opacity 0.5 gets 64.
        int a = Math.round(c.getAlpha() * clamp(opacity));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /**
     * Builds a linear or radial gradient paint, or a single Color when only one usable stop, a
     * degenerate box or degenerate geometry remains; null for other tags or no stops.
     */
    private Paint gradient(Element grad, Rectangle2D bounds, AffineTransform t, float opacity) {
        String tag = name(grad);
        if (!tag.equals("linearGradient") && !tag.equals("radialGradient")) {
            return null;
        }
        // stops and attributes may come from the gradient the href names
        ArrayList chain = new ArrayList();
        // Follows href from gradient to gradient, stopping at a repeat or after 16 entries; the
        // gradient the paint names comes first and wins in attr.
        for (Element g = grad; g != null && chain.size() < 16 && !chain.contains(g); g = reference(g)) {
            chain.add(g);
        }
        ArrayList stops = null;
        // Stops come from the first gradient in the chain that has any stop children.
        for (int i = 0; i < chain.size() && stops == null; i++) {
            Element g = (Element) chain.get(i);
            NodeList nl = g.getChildNodes();
            for (int k = 0; k < nl.getLength(); k++) {
                if (nl.item(k) instanceof Element && "stop".equals(name(nl.item(k)))) {
                    if (stops == null) {
                        stops = new ArrayList();
                    }
                    stops.add(nl.item(k));
                }
            }
        }
        if (stops == null) {
            return null;
        }
        float[] fractions = new float[stops.size()];
        Color[] colors = new Color[stops.size()];
        float last = 0;
        for (int i = 0; i < stops.size(); i++) {
            Element s = (Element) stops.get(i);
            // Stops resolve their style with an empty parent, so only their own attributes, rules
            // and inline style count.
            HashMap st = styleOf(s, new HashMap());
            String off = s.getAttribute("offset").trim();
            // "50%" and "0.5" give the same offset; an unparsable offset is 0 and others are
            // clamped to 0..1.
            float f = off.endsWith("%") ? parseFloat(off.substring(0, off.length() - 1)) / 100f : parseFloat(off);
            f = Float.isNaN(f) ? 0 : clamp(f);
            // fractions must grow strictly
            if (i > 0 && f <= last) {
                f = Math.min(1f, last + 0.0001f);
                if (f <= last) {
                    continue;
                }
            }
            last = f;
            fractions[i] = f;
            Color c = parseColor(str(st.get("stop-color"), "black"));
            colors[i] = withAlpha(c == null ? Color.black : c,
                opacity * clamp(parseFloat(str(st.get("stop-opacity"), "1"))));
        }
        // drop stops skipped above
        int n = 0;
        // Compacts the arrays over the skipped stops, whose colors are null.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] != null) {
                fractions[n] = fractions[i];
                colors[n] = colors[i];
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        // One stop paints a solid color.
        if (n == 1) {
            return colors[0];
        }
        float[] fr = new float[n];
        Color[] cl = new Color[n];
        System.arraycopy(fractions, 0, fr, 0, n);
        System.arraycopy(colors, 0, cl, 0, n);

        // Bounding box units, the default, map the unit square onto the shape's bounds, so x2 of
        // 100% reaches its right edge; a box with no width or height, such as a horizontal line's,
        // gets the last color.
        boolean userSpace = "userSpaceOnUse".equals(attr(chain, "gradientUnits"));
        AffineTransform gt = new AffineTransform(t);
        if (!userSpace) {
            if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
                return cl[n - 1];
            }
            gt.translate(bounds.getX(), bounds.getY());
            gt.scale(bounds.getWidth(), bounds.getHeight());
        }
        // gradientTransform applies inside the bounding box or user space, after the mapping
        // above.
        gt.concatenate(parseTransform(attr(chain, "gradientTransform")));
        String spread = attr(chain, "spreadMethod");
        MultipleGradientPaint.CycleMethod cycle = "reflect".equals(spread) ? MultipleGradientPaint.CycleMethod.REFLECT
            : "repeat".equals(spread) ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE;
        // Percentages refer to the unit square in bounding box units, else to the viewBox or image
        // size; the radius uses the normalised diagonal of that size.
        float rw = userSpace ? (viewBox != null ? viewBox[2] : width) : 1;
        float rh = userSpace ? (viewBox != null ? viewBox[3] : height) : 1;
        try {
            if (tag.equals("linearGradient")) {
                float x1 = gradLength(attr(chain, "x1"), "0%", rw);
                float y1 = gradLength(attr(chain, "y1"), "0%", rh);
                float x2 = gradLength(attr(chain, "x2"), "100%", rw);
                float y2 = gradLength(attr(chain, "y2"), "0%", rh);
                // Coincident endpoints give no direction, so the last color is painted.
                if (x1 == x2 && y1 == y2) {
                    return cl[n - 1];
                }
                return new LinearGradientPaint(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), fr, cl, cycle,
                    MultipleGradientPaint.ColorSpaceType.SRGB, gt);
            }
            float cx = gradLength(attr(chain, "cx"), "50%", rw);
            float cy = gradLength(attr(chain, "cy"), "50%", rh);
            float r = gradLength(attr(chain, "r"), "50%", (float) Math.sqrt((rw * rw + rh * rh) / 2));
            String fxs = attr(chain, "fx");
            String fys = attr(chain, "fy");
            // The focus defaults to the centre when the chain sets none.
            float fx = fxs == null ? cx : gradLength(fxs, "50%", rw);
            float fy = fys == null ? cy : gradLength(fys, "50%", rh);
            if (!(r > 0)) {
                return cl[n - 1];
            }
            return new RadialGradientPaint(new Point2D.Float(cx, cy), r, new Point2D.Float(fx, fy), fr, cl, cycle,
                MultipleGradientPaint.ColorSpaceType.SRGB, gt);
        } catch (RuntimeException ex) {
            return cl[n - 1];
        }
    }

    /** The attribute from the first gradient of the href chain that has it. */
    private static String attr(ArrayList chain, String name) {
        for (int i = 0; i < chain.size(); i++) {
            Element g = (Element) chain.get(i);
            if (g.hasAttribute(name)) {
                return g.getAttribute(name).trim();
            }
        }
        return null;
    }

    /**
     * Percent values scale ref: "50%" with ref 1 gives 0.5; other values go through length with a
     * 16px em, and those that don't parse give 0.
     */
    private static float gradLength(String value, String def, float ref) {
        if (value == null || value.length() == 0) {
            value = def;
        }
        if (value.endsWith("%")) {
            return parseFloat(value.substring(0, value.length() - 1)) / 100f * ref;
        }
        float v = length(value, ref, 16);
        return Float.isNaN(v) ? 0 : v;
    }

    private float attrLength(Element e, String name, float ref) {
        // Missing or unparsable coordinates are 0, and em is taken as 16.
        float v = length(e.getAttribute(name), ref, 16);
        return Float.isNaN(v) ? 0 : v;
    }

    /**
     * Reference length for percentages that belong to no single axis: a 300 by 400 viewBox gives
     * sqrt((90000 + 160000) / 2), about 353.6.
     */
    private float diagonal() {
        float w = viewBox != null ? viewBox[2] : width;
        float h = viewBox != null ? viewBox[3] : height;
        return (float) Math.sqrt((w * w + h * h) / 2);
    }

    private static float fontSize(HashMap style) {
        // font-size is resolved against a fixed 16: "2em" and "200%" both give 32; zero, negative
        // or unparsable sizes fall back to 16.
        float fs = length(str(style.get("font-size"), "16"), 16, 16);
        return Float.isNaN(fs) || fs <= 0 ? 16 : fs;
    }

    /**
     * @param ref what 100% is
     * @param fontSize what 1em is
     * @return the length in user units (px), NaN when value is no length
     */
    static float length(String value, float ref, float fontSize) {
        if (value == null) {
            return Float.NaN;
        }
        value = value.trim();
        int end = value.length();
        // The unit is the run of letters and % at the end: "12pt" splits into 12 and pt, while
        // "1e5" ends in a digit and keeps its exponent.
        while (end > 0 && (Character.isLetter(value.charAt(end - 1)) || value.charAt(end - 1) == '%')) {
            end--;
        }
        String unit = value.substring(end).toLowerCase();
        float v = parseFloat(value.substring(0, end));
        if (Float.isNaN(v)) {
            return v;
        }
        if (unit.length() == 0 || unit.equals("px")) {
            return v;
        } else if (unit.equals("pt")) {
            // CSS absolute units at 96 px per inch: 12pt gives 16, 1in gives 96, 1pc gives 16.
            return v * 4f / 3f;
        } else if (unit.equals("pc")) {
            return v * 16f;
        } else if (unit.equals("in")) {
            return v * 96f;
        } else if (unit.equals("cm")) {
            return v * 96f / 2.54f;
        } else if (unit.equals("mm")) {
            return v * 96f / 25.4f;
        } else if (unit.equals("em")) {
            return v * fontSize;
        } else if (unit.equals("ex")) {
            return v * fontSize / 2;
        } else if (unit.equals("%")) {
            return v * ref / 100f;
        }
        // An unknown unit gives NaN, as does a missing number.
        return Float.NaN;
    }

    /**
     * Any failure, including a null string, gives NaN, which callers test or clamp.
     */
    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return Float.NaN;
        }
    }

    private static float clamp(float v) {
        // NaN counts as 1, so an unparsable opacity has no effect; other values are limited to
        // 0..1.
        return Float.isNaN(v) ? 1f : Math.max(0f, Math.min(1f, v));
    }

    private static String str(Object o, String def) {
        // The style maps hold only strings, read from attributes or declarations.
        return o == null ? def : ((String) o).trim();
    }

    /** Numbers separated by blanks and/or commas ("1,2 3e1 -4.5-6"). */
    static float[] numbers(String s) {
        // Reuses the path tokenizer; reading stops at the first token that isn't a number, so "10
        // 20 px 30" gives 10 and 20.
        if (s == null) {
            return new float[0];
        }
        PathReader r = new PathReader(s);
        ArrayList list = new ArrayList();
        while (true) {
            r.skipSeparators();
            if (r.pos >= s.length() || !r.atNumber()) {
                break;
            }
            try {
                list.add(new Float(r.number()));
            } catch (NumberFormatException e) {
                break;
            }
        }
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Float) list.get(i)).floatValue();
        }
        return out;
    }

    /**
     * Each function post-multiplies, so the rightmost acts on points first: "translate(10,0)
     * scale(2)" maps (1,0) to (12,0).
     */
    static AffineTransform parseTransform(String s) {
        AffineTransform t = new AffineTransform();
        if (s == null) {
            return t;
        }
        int pos = 0;
        while (true) {
            int open = s.indexOf('(', pos);
            if (open < 0) {
                break;
            }
            int close = s.indexOf(')', open);
            if (close < 0) {
                break;
            }
            // Commas between functions are allowed and dropped from the function name.
            String fn = s.substring(pos, open).replace(',', ' ').trim();
            float[] a = numbers(s.substring(open + 1, close));
            pos = close + 1;
            // Unknown functions and wrong argument counts are ignored; matrix needs exactly six
            // numbers.
            if (fn.equals("matrix") && a.length == 6) {
                t.concatenate(new AffineTransform(a[0], a[1], a[2], a[3], a[4], a[5]));
            } else if (fn.equals("translate") && a.length >= 1) {
                t.translate(a[0], a.length > 1 ? a[1] : 0);
            } else if (fn.equals("scale") && a.length >= 1) {
                t.scale(a[0], a.length > 1 ? a[1] : a[0]);
            } else if (fn.equals("rotate") && a.length >= 1) {
                if (a.length >= 3) {
                    // rotate(a, cx, cy) turns around the given point instead of the origin.
                    t.rotate(Math.toRadians(a[0]), a[1], a[2]);
                } else {
                    t.rotate(Math.toRadians(a[0]));
                }
            } else if (fn.equals("skewX") && a.length >= 1) {
                // Skew angles in degrees become the shear factor tan(angle).
                t.shear(Math.tan(Math.toRadians(a[0])), 0);
            } else if (fn.equals("skewY") && a.length >= 1) {
                t.shear(0, Math.tan(Math.toRadians(a[0])));
            }
        }
        return t;
    }

    /**
     * Flat list of pairs, a color name followed by its six-digit hex value.
     */
    private static final String[] NAMED_COLORS = { "black", "000000", "silver", "c0c0c0", "gray", "808080",
        "grey", "808080", "white", "ffffff", "maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia",
        "ff00ff", "magenta", "ff00ff", "green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00",
        "navy", "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff", "cyan", "00ffff", "orange",
        "ffa500", "darkgray", "a9a9a9", "darkgrey", "a9a9a9", "lightgray", "d3d3d3", "lightgrey", "d3d3d3",
        "dimgray", "696969", "gainsboro", "dcdcdc", "whitesmoke", "f5f5f5", "brown", "a52a2a", "pink", "ffc0cb",
        "gold", "ffd700", "darkred", "8b0000", "darkgreen", "006400", "darkblue", "00008b", "lightblue", "add8e6",
        "skyblue", "87ceeb", "steelblue", "4682b4", "royalblue", "4169e1", "dodgerblue", "1e90ff", "indigo",
        "4b0082", "violet", "ee82ee", "orchid", "da70d6", "salmon", "fa8072", "tomato", "ff6347", "coral", "ff7f50",
        "orangered", "ff4500", "crimson", "dc143c", "khaki", "f0e68c", "beige", "f5f5dc", "tan", "d2b48c",
        "chocolate", "d2691e", "sienna", "a0522d", "lightgreen", "90ee90", "limegreen", "32cd32", "forestgreen",
        "228b22", "seagreen", "2e8b57", "yellowgreen", "9acd32", "turquoise", "40e0d0", "darkorange", "ff8c00",
        "lightyellow", "ffffe0", "ivory", "fffff0", "lavender", "e6e6fa", "slategray", "708090", "darkslategray",
        "2f4f4f", "lightgrey", "d3d3d3", "midnightblue", "191970", "cornflowerblue", "6495ed", "darkviolet",
        "9400d3", "hotpink", "ff69b4", "deeppink", "ff1493", "firebrick", "b22222", "goldenrod", "daa520" };

    /**
     * Built from NAMED_COLORS on first use under the class lock and not changed afterwards.
     */
    private static HashMap namedColors;

    /**
     * @return the color of "#rgb", "#rrggbb", "rgb(...)", "rgba(...)" or a color name; null if none
     */
    static Color parseColor(String s) {
        // Lower-cased so names and hex digits match in any case.
        s = s.trim().toLowerCase();
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                // Short forms double each digit: "#f80" becomes "ff8800", and four digits become
                // eight.
                if (hex.length() == 3 || hex.length() == 4) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < hex.length(); i++) {
                        sb.append(hex.charAt(i)).append(hex.charAt(i));
                    }
                    hex = sb.toString();
                }
                if (hex.length() == 6) {
                    return new Color(Integer.parseInt(hex, 16));
                }
                // Eight digits are read with the alpha last; a long holds the value since it can
                // exceed the int range.
                if (hex.length() == 8) {
                    long v = Long.parseLong(hex, 16);
                    return new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
                }
                return null;
            }
            if (s.startsWith("rgb")) {
                int open = s.indexOf('(');
                int close = s.indexOf(')');
                // Channels may be separated by commas, blanks or a slash; percentages scale by
                // 2.55, so rgb(100%, 50%, 0) gives 255, 128, 0.
                String[] parts = s.substring(open + 1, close).trim().split("[,\\s/]+");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    String p = parts[i].trim();
                    float v = p.endsWith("%") ? Float.parseFloat(p.substring(0, p.length() - 1)) * 2.55f : Float.parseFloat(p);
                    c[i] = Math.max(0, Math.min(255, Math.round(v)));
                }
                int alpha = 255;
                // A fourth part is the alpha, as a fraction or a percentage, clamped to 0..1.
                if (parts.length > 3) {
                    String p = parts[3].trim();
                    float a = p.endsWith("%") ? Float.parseFloat(p.substring(0, p.length() - 1)) / 100f : Float.parseFloat(p);
                    alpha = Math.round(clamp(a) * 255);
                }
                return new Color(c[0], c[1], c[2], alpha);
            }
        } catch (RuntimeException e) {
            // Malformed hex or functional colors, including too few channels or a missing
            // parenthesis, give null instead of throwing.
            return null;
        }
        if (s.equals("transparent")) {
            return new Color(0, 0, 0, 0);
        }
        synchronized (SvgParser.class) {
            if (namedColors == null) {
                namedColors = new HashMap();
                for (int i = 0; i + 1 < NAMED_COLORS.length; i += 2) {
                    namedColors.put(NAMED_COLORS[i], NAMED_COLORS[i + 1]);
                }
            }
        }
        String hex = (String) namedColors.get(s);
        return hex == null ? null : new Color(Integer.parseInt(hex, 16));
    }

    /**
     * Reads SVG path data ("M10 10 h 20 a5 5 0 0 1 5 5 z") into a Path2D.
     */
    static class PathReader {
        final String s;
        int pos;

        PathReader(String s) {
            // A null text reads as empty.
            this.s = s == null ? "" : s;
        }

        void skipSeparators() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
        }

        boolean atNumber() {
            skipSeparators();
            if (pos >= s.length()) {
                return false;
            }
            char c = s.charAt(pos);
            // Only tests the first character, so a lone sign or dot passes here and fails in
            // number().
            return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
        }

        /**
         * Reads an optional sign, digits with at most one dot, and an exponent only when digits
         * follow; "1.5.5" reads as 1.5 then .5, and "-3-4" as -3 then -4.
         */
        float number() {
            skipSeparators();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                pos++;
            }
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else {
                    break;
                }
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int save = pos;
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                    pos++;
                }
                if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                } else {
                    // An e without digits after it is left unread by restoring the position.
                    pos = save;
                }
            }
            // Nothing consumed means no number here.
            if (start == pos) {
                throw new IllegalArgumentException("number expected at " + pos + " in path data");
            }
            return Float.parseFloat(s.substring(start, pos));
        }

        /**
         * Reads a single character, so compact flags as in "a5 5 0 1110 10" give large 1, sweep 1,
         * then 10, 10.
         */
        boolean flag() {
            skipSeparators();
            if (pos < s.length() && (s.charAt(pos) == '0' || s.charAt(pos) == '1')) {
                return s.charAt(pos++) == '1';
            }
            throw new IllegalArgumentException("arc flag expected at " + pos + " in path data");
        }

        /**
         * Tracks the current point, the subpath start and the last control point, so relative
         * coordinates, closepath and the smooth S and T forms resolve.
         */
        void read(Path2D.Float path) {
            float x = 0, y = 0; // current point
            float sx = 0, sy = 0; // start of the subpath
            float cx = 0, cy = 0; // last control point
            char prev = ' ';
            char cmd = ' ';
            while (true) {
                skipSeparators();
                if (pos >= s.length()) {
                    break;
                }
                char c = s.charAt(pos);
                // e and E are excluded since they only ever belong to exponents.
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    cmd = c;
                    pos++;
                } else if (cmd == ' ') {
                    throw new IllegalArgumentException("path data must start with a command");
                } else if (cmd == 'M') {
                    cmd = 'L'; // coordinates after moveto are lineto
                } else if (cmd == 'm') {
                    cmd = 'l';
                } else if (cmd == 'z' || cmd == 'Z') {
                    // closepath takes no numbers, so a number after it cannot repeat it.
                    throw new IllegalArgumentException("number after closepath");
                }
                boolean rel = Character.isLowerCase(cmd);
                // Every coordinate of a relative command, control points included, is offset from
                // the point where the command starts.
                float ox = rel ? x : 0, oy = rel ? y : 0;
                switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    path.moveTo(x, y);
                    sx = x;
                    sy = y;
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + number(), y1 = oy + number();
                    cx = ox + number();
                    cy = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.curveTo(x1, y1, cx, cy, x, y);
                    break;
                }
                case 'S': {
                    // After a C ending at 10,10 with second control point 5,5, S reflects it to
                    // 15,15; after any other command the first control point is the current point.
                    boolean smooth = "CcSs".indexOf(prev) >= 0;
                    float x1 = smooth ? 2 * x - cx : x, y1 = smooth ? 2 * y - cy : y;
                    cx = ox + number();
                    cy = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.curveTo(x1, y1, cx, cy, x, y);
                    break;
                }
                case 'Q':
                    cx = ox + number();
                    cy = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(cx, cy, x, y);
                    break;
                case 'T': {
                    // As with S: the last quadratic control point is reflected only right after Q
                    // or T.
                    boolean smooth = "QqTt".indexOf(prev) >= 0;
                    cx = smooth ? 2 * x - cx : x;
                    cy = smooth ? 2 * y - cy : y;
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(cx, cy, x, y);
                    break;
                }
                case 'A': {
                    // Negative radii lose their sign.
                    float rx = Math.abs(number()), ry = Math.abs(number());
                    float angle = number();
                    boolean large = flag();
                    boolean sweep = flag();
                    float x2 = ox + number(), y2 = oy + number();
                    arcTo(path, x, y, rx, ry, angle, large, sweep, x2, y2);
                    x = x2;
                    y = y2;
                    break;
                }
                // closepath moves the current point back to the subpath start, the origin of
                // following relative commands.
                case 'Z':
                    path.closePath();
                    x = sx;
                    y = sy;
                    break;
                default:
                    throw new IllegalArgumentException("unknown path command " + cmd);
                }
                prev = cmd;
                // After commands other than curves, the last control point is reset to the current
                // point.
                if ("SsCc".indexOf(cmd) < 0 && "QqTt".indexOf(cmd) < 0) {
                    cx = x;
                    cy = y;
                }
            }
        }

        /** Elliptical arc by the endpoint to center conversion of the SVG specification. */
        static void arcTo(Path2D.Float path, float x1, float y1, float rx, float ry, float angle, boolean large,
                          boolean sweep, float x2, float y2) {
            // Coinciding endpoints draw nothing, and a zero radius turns the arc into a straight
            // line.
            if (x1 == x2 && y1 == y2) {
                return;
            }
            if (rx == 0 || ry == 0) {
                path.lineTo(x2, y2);
                return;
            }
            // The half difference of the endpoints is rotated into the ellipse's own axes.
            double phi = Math.toRadians(angle % 360);
            double cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
            double x1p = cos * dx + sin * dy;
            double y1p = -sin * dx + cos * dy;
            double rxs = rx * (double) rx, rys = ry * (double) ry;
            double lambda = x1p * x1p / rxs + y1p * y1p / rys;
            double rxd = rx, ryd = ry;
            // Radii too small to reach the end are scaled by sqrt(lambda): from 0,0 to 10,0 with
            // radii 1, lambda is 25 and the radii become 5, a half ellipse centred on 5,0.
            if (lambda > 1) {
                rxd *= Math.sqrt(lambda);
                ryd *= Math.sqrt(lambda);
                rxs = rxd * rxd;
                rys = ryd * ryd;
            }
            double num = rxs * rys - rxs * y1p * y1p - rys * x1p * x1p;
            double den = rxs * y1p * y1p + rys * x1p * x1p;
            // The flags choose the side of the centre; max(0, ...) keeps the root real when
            // rounding makes num slightly negative, as can happen in the scaled case where num is
            // zero.
            double coef = (large != sweep ? 1 : -1) * Math.sqrt(Math.max(0, num / den));
            double cxp = coef * rxd * y1p / ryd;
            double cyp = coef * -ryd * x1p / rxd;
            double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0;
            double cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
            double ux = (x1p - cxp) / rxd, uy = (y1p - cyp) / ryd;
            double vx = (-x1p - cxp) / rxd, vy = (-y1p - cyp) / ryd;
            double theta = Math.toDegrees(Math.atan2(uy, ux));
            double delta = Math.toDegrees(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
            // The sweep is forced to the flag's direction: negative for sweep 0, positive for
            // sweep 1.
            if (!sweep && delta > 0) {
                delta -= 360;
            } else if (sweep && delta < 0) {
                delta += 360;
            }
            // Arc2D angles run counter-clockwise with y up, SVG angles clockwise with y down
            Arc2D.Double arc = new Arc2D.Double(cx - rxd, cy - ryd, 2 * rxd, 2 * ryd, -theta, -delta, Arc2D.OPEN);
            // Rotated back by phi around the centre and appended with connect true, so it
            // continues the current subpath from the current point.
            Shape rotated = AffineTransform.getRotateInstance(phi, cx, cy).createTransformedShape(arc);
            path.append(rotated, true);
        }
    }
}
