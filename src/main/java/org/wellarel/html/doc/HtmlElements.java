/*
 * Builds a fixed catalogue of ElementType instances, one public static final constant per HTML tag
 * plus melvatro- and other extension tags, and a name-to-instance lookup table. Each constant
 * hands its tag name and six 0/1 integers to the ElementType constructor, and nothing in this
 * class reads those values back. The static block fills elementsByName under each constant's
 * toString() and, for most melvatro- constants, a second colon-form string. Field declarations,
 * the static block and the trailing alias fields run in textual order during class initialization,
 * so once the class is loaded the map is filled and each alias holds a constant built earlier.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import org.wellarel.html.doc.css.CssElementType;

/**
 * ElementType instances for all known HTML element types.
 */
public class HtmlElements extends CssElementType
{
	/**
	 * Each constant is one shared object created during class initialization. Within this class no
	 * tag name is constructed twice, so comparing two constants with == is enough here.
	 */
	public static final ElementType HTML = new ElementType("html",1,0,0,0,0,0);
	/**
	 * TITLE carries exactly the same six values as MELVATRO_TITLE. Its fourth value of 1 is shared
	 * only with the head entries down to STYLE and with MELVATRO_TITLE.
	 */
	public static final ElementType TITLE = new ElementType("title",1,0,0,1,0,1);
	/**
	 * ISINDEX, META, LINK and BASE pass identical values and differ only by name. To add a type
	 * that should behave like them, copy this row.
	 */
	public static final ElementType ISINDEX = new ElementType("isindex",0,0,1,1,0,0);
	public static final ElementType META = new ElementType("meta",0,0,1,1,0,0);
	public static final ElementType LINK = new ElementType("link",0,0,1,1,0,0);
	public static final ElementType BASE = new ElementType("base",0,0,1,1,0,0);
	public static final ElementType SCRIPT = new ElementType("script",0,0,0,1,0,0);
	public static final ElementType STYLE = new ElementType("style",0,0,0,1,0,0);

	/**
	 * H1 to H6 use the same values as HTML, the lists, TABLE, TR, TH and TD. In every row of this
	 * class at most one of the first two values is 1; no row sets both.
	 */
	public static final ElementType H1 = new ElementType("h1",1,0,0,0,0,0);
	public static final ElementType H2 = new ElementType("h2",1,0,0,0,0,0);
	public static final ElementType H3 = new ElementType("h3",1,0,0,0,0,0);
	public static final ElementType H4 = new ElementType("h4",1,0,0,0,0,0);
	public static final ElementType H5 = new ElementType("h5",1,0,0,0,0,0);
	public static final ElementType H6 = new ElementType("h6",1,0,0,0,0,0);

	public static final ElementType UL = new ElementType("ul",1,0,0,0,0,0);
	public static final ElementType OL = new ElementType("ol",1,0,0,0,0,0);
	public static final ElementType DIR = new ElementType("dir",1,0,0,0,0,0);
	public static final ElementType MENU = new ElementType("menu",1,0,0,0,0,0);
	public static final ElementType LI = new ElementType("li",1,0,0,0,0,0);
	public static final ElementType DL = new ElementType("dl",1,0,0,0,0,0);
	public static final ElementType DT = new ElementType("dt",1,0,0,0,0,0);
	public static final ElementType DD = new ElementType("dd",1,0,0,0,0,0);

	/**
	 * This group sets the fifth value. DIV, CENTER, the SECTION to NAV group, FIELDSET, LEGEND,
	 * BUTTON and the melvatro layout and include types use the same row.
	 */
	public static final ElementType P = new ElementType("p",1,0,0,0,1,0);
	public static final ElementType PRE = new ElementType("pre",1,0,0,0,1,0);
	public static final ElementType XMP = new ElementType("xmp",1,0,0,0,1,0);
	public static final ElementType BLOCKQUOTE = new ElementType("blockquote",1,0,0,0,1,0);
	/**
	 * ADDRESS moves its 1 from the first value to the second while keeping the fifth:
	 * ("address",0,1,0,0,1,0) against ("div",1,0,0,0,1,0). FIGURE, FIGCAPTION, MARK, TIME, RUBY
	 * and DETAILS share the ADDRESS row.
	 */
	public static final ElementType ADDRESS = new ElementType("address",0,1,0,0,1,0);
	public static final ElementType DIV = new ElementType("div",1,0,0,0,1,0);
	
	/**
	 * These declarations copy the P and DIV row, apart from FIGURE and FIGCAPTION. They are
	 * registered near the end of the static block.
	 */
	public static final ElementType SECTION = new ElementType("section", 1,0,0,0,1,0);
	public static final ElementType ARTICLE = new ElementType("article", 1,0,0,0,1,0);
	public static final ElementType ASIDE = new ElementType("aside", 1,0,0,0,1,0);
	public static final ElementType HGROUP = new ElementType("hgroup", 1,0,0,0,1,0);
	public static final ElementType HEADER = new ElementType("header", 1,0,0,0,1,0);
	public static final ElementType FOOTER = new ElementType("footer", 1,0,0,0,1,0);
	public static final ElementType NAV = new ElementType("nav", 1,0,0,0,1,0);
	public static final ElementType FIGURE = new ElementType("figure", 0,1,0,0,1,0);
	public static final ElementType FIGCAPTION = new ElementType("figcaption", 0,1,0,0,1,0);
	
	/**
	 * VIDEO and AUDIO set only the third value, the same row as IMG, BR, WBR, SVG, INPUT, AREA,
	 * COL and SPACER.
	 */
	public static final ElementType VIDEO = new ElementType("video", 0,0,1,0,0,0);
	public static final ElementType AUDIO = new ElementType("audio", 0,0,1,0,0,0);
	
	
	public static final ElementType MARK = new ElementType("mark", 0,1,0,0,1,0);
	public static final ElementType PROGRESS = new ElementType("progress", 0,1,0,0,1,0);
	public static final ElementType METER = new ElementType("meter", 0,1,0,0,1,0);
	public static final ElementType TIME = new ElementType("time", 0,1,0,0,1,0);
	/**
	 * OUTPUT is the only constant with both the third and the fifth value set.
	 */
	public static final ElementType OUTPUT = new ElementType("output", 0,0,1,0,1,0);
	
	public static final ElementType RUBY = new ElementType("ruby", 0,1,0,0,1,0);
	public static final ElementType WBR = new ElementType("wbr", 0,0,1,0,0,0);
	/**
	 * CANVAS takes the block-container row (1,0,0,0,0,0) rather than the row of its neighbours.
	 */
	public static final ElementType CANVAS = new ElementType("canvas", 1,0,0,0,0,0);
	public static final ElementType COMMAND = new ElementType("command", 0,1,0,0,1,0);
	public static final ElementType DETAILS = new ElementType("details", 0,1,0,0,1,0);
	
	
	
	public static final ElementType CENTER = new ElementType("center",1,0,0,0,1,0);
	/**
	 * The phrase elements from EM down to NOBR, with FONT, A, LABEL, SPAN and FORM, all pass
	 * (0,1,0,0,0,0).
	 */
	public static final ElementType EM = new ElementType("em",0,1,0,0,0,0);
	public static final ElementType STRONG = new ElementType("strong",0,1,0,0,0,0);
	public static final ElementType DFN = new ElementType("dfn",0,1,0,0,0,0);
	public static final ElementType CODE = new ElementType("code",0,1,0,0,0,0);
	public static final ElementType SAMP = new ElementType("samp",0,1,0,0,0,0);
	public static final ElementType KBD = new ElementType("kbd",0,1,0,0,0,0);
	public static final ElementType VAR = new ElementType("var",0,1,0,0,0,0);
	public static final ElementType CITE = new ElementType("cite",0,1,0,0,0,0);

	public static final ElementType TT = new ElementType("tt",0,1,0,0,0,0);
	public static final ElementType I = new ElementType("i",0,1,0,0,0,0);
	public static final ElementType B = new ElementType("b",0,1,0,0,0,0);
	public static final ElementType U = new ElementType("u",0,1,0,0,0,0);
	public static final ElementType INS = new ElementType("ins",0,1,0,0,0,0);
	public static final ElementType STRIKE = new ElementType("strike",0,1,0,0,0,0);
	public static final ElementType S = new ElementType("s",0,1,0,0,0,0);
	public static final ElementType DEL = new ElementType("del",0,1,0,0,0,0);
	public static final ElementType BIG = new ElementType("big",0,1,0,0,0,0);
	public static final ElementType SMALL = new ElementType("small",0,1,0,0,0,0);
	public static final ElementType SUB = new ElementType("sub",0,1,0,0,0,0);
	public static final ElementType SUP = new ElementType("sup",0,1,0,0,0,0);
	/**
	 * NOBR is declared with the phrase elements, but its put comes after the melvatro entries. The
	 * position in the static block has no effect on lookups.
	 */
	public static final ElementType NOBR = new ElementType("nobr",0,1,0,0,0,0);

	public static final ElementType FONT = new ElementType("font",0,1,0,0,0,0);
	public static final ElementType A = new ElementType("a",0,1,0,0,0,0);
	public static final ElementType LABEL = new ElementType("label",0,1,0,0,0,0);
	/**
	 * BASEFONT is the only row with both the second and third values set.
	 */
	public static final ElementType BASEFONT = new ElementType("basefont",0,1,1,0,0,0);

	public static final ElementType IMG = new ElementType("img",0,0,1,0,0,0);
	public static final ElementType APPLET = new ElementType("applet",1,0,0,0,0,0);
	/**
	 * PARAM and HR are the only rows with both the first and third values set.
	 */
	public static final ElementType PARAM = new ElementType("param",1,0,1,0,0,0);
	public static final ElementType OBJECT= new ElementType("object",1,0,0,0,0,0);
	/**
	 * EMBED is one of exactly two constants that the static block never registers; EMPTYBLOCK is
	 * the other. Code can reach EMBED only through this field.
	 */
	public static final ElementType EMBED= new ElementType("embed",1,0,0,0,0,0);
	public static final ElementType SVG= new ElementType("svg",0,0,1,0,0,0);
	
	

	public static final ElementType HR = new ElementType("hr",1,0,1,0,0,0);
	public static final ElementType BR = new ElementType("br",0,0,1,0,0,0);

	public static final ElementType MAP = new ElementType("map",1,0,0,0,0,0);
	public static final ElementType AREA = new ElementType("area",0,0,1,0,0,0);

	public static final ElementType FORM = new ElementType("form",0,1,0,0,0,0);
	public static final ElementType FIELDSET = new ElementType("fieldset",1,0,0,0,1,0);
	public static final ElementType LEGEND = new ElementType("legend",1,0,0,0,1,0);

	public static final ElementType INPUT = new ElementType("input",0,0,1,0,0,0);
	public static final ElementType SELECT = new ElementType("select",1,0,0,0,0,0);
	/**
	 * OPTION and TEXTAREA set the sixth value. The only other rows that do are TITLE and
	 * MELVATRO_TITLE.
	 */
	public static final ElementType OPTION = new ElementType("option",1,0,0,0,0,1);
	public static final ElementType TEXTAREA = new ElementType("textarea",1,0,0,0,0,1);
	public static final ElementType BUTTON = new ElementType("button",1,0,0,0,1,0);

	public static final ElementType TABLE = new ElementType("table",1,0,0,0,0,0);
	public static final ElementType CAPTION= new ElementType("caption",1,0,0,0,0,0);
	public static final ElementType TR = new ElementType("tr",1,0,0,0,0,0);
	public static final ElementType TH = new ElementType("th",1,0,0,0,0,0);
	public static final ElementType TD = new ElementType("td",1,0,0,0,0,0);
	public static final ElementType COL = new ElementType("col",0,0,1,0,0,0);

	/**
	 * P_IMPLIED and PD4CONTENT pass six zeros. Both are still registered, so a lookup with their
	 * toString() value returns them.
	 */
	public static final ElementType P_IMPLIED = new ElementType("p-implied",0,0,0,0,0,0);
	public static final ElementType SPAN = new ElementType("span",0,1,0,0,0,0);

	public static final ElementType BODY = new ElementType("body",1,0,0,0,0,0);
	public static final ElementType HEAD = new ElementType("head",1,0,0,0,0,0);

	/**
	 * TBODY and THEAD take the phrase row (0,1,...). TABLE, TR, TH and TD take the block-container
	 * row.
	 */
	public static final ElementType TBODY = new ElementType("tbody",0,1,0,0,0,0);
	public static final ElementType THEAD = new ElementType("thead",0,1,0,0,0,0);
	public static final ElementType ABBR = new ElementType("abbr",0,1,0,0,0,0);
	public static final ElementType ACRONYM = new ElementType("acronym",0,1,0,0,0,0);
	public static final ElementType NOSCRIPT = new ElementType("noscript",0,1,0,0,0,0);
	public static final ElementType NOFRAMES = new ElementType("noframes",1,0,0,0,0,0);

	public static final ElementType SPACER = new ElementType("spacer",0,0,1,0,0,0);

	// MELVATRO extensions
	public static final ElementType PD4CONTENT = new ElementType("pd4content",0,0,0,0,0,0);

	/**
	 * The MELVATRO constants are registered under their hyphenated names. Most of them also get a
	 * second key in the melvatro: colon-and-dot form in the static block.
	 */
	public static final ElementType MELVATRO_PAGE_BREAK = new ElementType("melvatro-page-break", 0,0,1,0,0,0);
	/**
	 * MELVATRO_TOC, like MELVATRO_PAGE_BREAK and MELVATRO_DOTS, sets only the third value, the
	 * same row as IMG and BR.
	 */
	public static final ElementType MELVATRO_TOC = new ElementType("melvatro-toc", 0,0,1,0,0,0);
	public static final ElementType MELVATRO_ATTACHMENT = new ElementType("melvatro-attachment", 1,0,0,0,0,0);
	public static final ElementType MELVATRO_DOTS = new ElementType("melvatro-dots", 0,0,1,0,0,0);
	public static final ElementType MELVATRO_PAGE_HEADER = new ElementType("melvatro-page-header", 1,0,0,0,0,0);
	public static final ElementType MELVATRO_PAGE_FOOTER = new ElementType("melvatro-page-footer", 1,0,0,0,0,0);
	/**
	 * MELVATRO_TITLE has the same values as TITLE but is a separate object. The TITLE_CONTINUE
	 * alias below points here, while TITLE_TEXT points to TITLE.
	 */
	public static final ElementType MELVATRO_TITLE = new ElementType("melvatro-title", 1,0,0,1,0,1);
	
	/**
	 * Of the three footnote types, only MELVATRO_FOOTNOTE_REF uses the phrase row. The other two
	 * use the block-container row.
	 */
	public static final ElementType MELVATRO_FOOTNOTE = new ElementType("melvatro-footnote", 1,0,0,0,0,0);
	public static final ElementType MELVATRO_FOOTNOTE_REF = new ElementType("melvatro-footnote-ref", 0,1,0,0,0,0);
	public static final ElementType MELVATRO_FOOTNOTE_CAPTION = new ElementType("melvatro-footnote-caption", 1,0,0,0,0,0);
	
	/**
	 * MELVATRO_LAYOUTBOX and MELVATRO_INCLUDE copy the DIV row.
	 */
	public static final ElementType MELVATRO_LAYOUTBOX = new ElementType("melvatro-layoutbox", 1,0,0,0,1,0);
	public static final ElementType MELVATRO_INCLUDE = new ElementType("melvatro-include", 1,0,0,0,1,0);
	
	/**
	 * EMPTYBLOCK also copies the DIV row. No put names it, so a lookup by name cannot return it.
	 */
	public static final ElementType EMPTYBLOCK = new ElementType("emptyblock", 1,0,0,0,1,0);
	
	/**
	 * Keys are the toString() value of each constant, plus the literal melvatro: aliases added below.
	 * HashMap.put replaces the value of an equal key, so a new name or alias that matches an
	 * existing key silently takes over that entry. Declaring a constant does not register it.
	 * EMBED and EMPTYBLOCK, for example, have no entry here, and HashMap.get on their names
	 * returns null.
	 */
	public static HashMap elementsByName = new HashMap();

	static {
		// The map is a raw HashMap, so get returns Object and callers must cast the result to
		// ElementType. The field is public and not final, so any later put, remove or reassignment
		// changes what every following lookup sees.
		elementsByName.put(HTML.toString(), HTML);
		elementsByName.put(TITLE.toString(), TITLE);
		elementsByName.put(ISINDEX.toString(), ISINDEX);
		elementsByName.put(META.toString(), META);
		elementsByName.put(LINK.toString(), LINK);
		elementsByName.put(BASE.toString(), BASE);
		elementsByName.put(SCRIPT.toString(), SCRIPT);
		elementsByName.put(STYLE.toString(), STYLE);
		
		elementsByName.put(H1.toString(), H1);
		elementsByName.put(H2.toString(), H2);
		elementsByName.put(H3.toString(), H3);
		elementsByName.put(H4.toString(), H4);
		elementsByName.put(H5.toString(), H5);
		elementsByName.put(H6.toString(), H6);

		elementsByName.put(UL.toString(), UL);
		elementsByName.put(OL.toString(), OL);
		elementsByName.put(DIR.toString(), DIR);
		elementsByName.put(MENU.toString(), MENU);
		elementsByName.put(LI.toString(), LI);
		elementsByName.put(DL.toString(), DL);
		elementsByName.put(DT.toString(), DT);
		elementsByName.put(DD.toString(), DD);
		
		elementsByName.put(P.toString(), P);
		elementsByName.put(PRE.toString(), PRE);
		// XMP is declared next to PRE, but it is put further down among the phrase elements. That
		// placement changes nothing in the map.
		elementsByName.put(BLOCKQUOTE.toString(), BLOCKQUOTE);
		elementsByName.put(ADDRESS.toString(), ADDRESS);
		elementsByName.put(DIV.toString(), DIV);
		elementsByName.put(CENTER.toString(), CENTER);

		elementsByName.put(EM.toString(), EM);
		elementsByName.put(STRONG.toString(), STRONG);
		elementsByName.put(DFN.toString(), DFN);
		elementsByName.put(CODE.toString(), CODE);
		elementsByName.put(SAMP.toString(), SAMP);
		elementsByName.put(KBD.toString(), KBD);
		elementsByName.put(VAR.toString(), VAR);
		elementsByName.put(CITE.toString(), CITE);
		elementsByName.put(XMP.toString(), XMP);
		elementsByName.put(TT.toString(), TT);
		elementsByName.put(I.toString(), I);
		elementsByName.put(B.toString(), B);
		elementsByName.put(U.toString(), U);
		elementsByName.put(INS.toString(), INS);
		elementsByName.put(STRIKE.toString(), STRIKE);
		elementsByName.put(S.toString(), S);
		elementsByName.put(DEL.toString(), DEL);
		elementsByName.put(BIG.toString(), BIG);
		elementsByName.put(SMALL.toString(), SMALL);
		elementsByName.put(SUB.toString(), SUB);
		elementsByName.put(SUP.toString(), SUP);
		
		elementsByName.put(FONT.toString(), FONT);
		elementsByName.put(A.toString(), A);
		elementsByName.put(BASEFONT.toString(), BASEFONT);
		elementsByName.put(IMG.toString(), IMG);
		elementsByName.put(APPLET.toString(), APPLET);
		elementsByName.put(PARAM.toString(), PARAM);
		elementsByName.put(OBJECT.toString(), OBJECT);

		elementsByName.put(HR.toString(), HR);
		elementsByName.put(BR.toString(), BR);

		elementsByName.put(MAP.toString(), MAP);
		elementsByName.put(AREA.toString(), AREA);

		elementsByName.put(FORM.toString(), FORM);
		elementsByName.put(FIELDSET.toString(), FIELDSET);
		elementsByName.put(LEGEND.toString(), LEGEND);
		
		elementsByName.put(INPUT.toString(), INPUT);
		elementsByName.put(SELECT.toString(), SELECT);
		elementsByName.put(OPTION.toString(), OPTION);
		elementsByName.put(TEXTAREA.toString(), TEXTAREA);
		elementsByName.put(BUTTON.toString(), BUTTON);

		elementsByName.put(TABLE.toString(), TABLE);
		elementsByName.put(CAPTION.toString(), CAPTION);
		elementsByName.put(TR.toString(), TR);
		elementsByName.put(TH.toString(), TH);
		elementsByName.put(TD.toString(), TD);
		elementsByName.put(COL.toString(), COL);

		// P_IMPLIED gets a key like any other constant, so looking up its toString() value finds
		// it.
		elementsByName.put(P_IMPLIED.toString(), P_IMPLIED);
		elementsByName.put(SPAN.toString(), SPAN);

		elementsByName.put(TBODY.toString(), TBODY);
		elementsByName.put(THEAD.toString(), THEAD);

		elementsByName.put(BODY.toString(), BODY);
		elementsByName.put(HEAD.toString(), HEAD);

		elementsByName.put(NOSCRIPT.toString(), NOSCRIPT);
		elementsByName.put(NOFRAMES.toString(), NOFRAMES);
		elementsByName.put(SPACER.toString(), SPACER);
		// PD4CONTENT gets only its toString() key, with no colon-form second key.
		elementsByName.put(PD4CONTENT.toString(), PD4CONTENT);
		// Each melvatro pair puts the toString() key first and the colon key second. Both keys map
		// to the same instance, and neither depends on the order of the pair.
		elementsByName.put(MELVATRO_PAGE_BREAK.toString(), MELVATRO_PAGE_BREAK);
		// The alias maps to the same constant as the hyphenated key. A lookup by either spelling
		// returns the one shared MELVATRO_PAGE_BREAK instance, so code never needs to handle two
		// objects for one element.
		elementsByName.put("melvatro:page.break", MELVATRO_PAGE_BREAK);
		// The colon keys are string literals separate from the constants. They stay the same
		// whatever a constant's toString() returns, so changing a constructor name moves only the
		// first key of the pair.
		elementsByName.put(MELVATRO_PAGE_HEADER.toString(), MELVATRO_PAGE_HEADER);
		elementsByName.put("melvatro:page.header", MELVATRO_PAGE_HEADER);
		elementsByName.put(MELVATRO_PAGE_FOOTER.toString(), MELVATRO_PAGE_FOOTER);
		elementsByName.put("melvatro:page.footer", MELVATRO_PAGE_FOOTER);
		elementsByName.put(MELVATRO_ATTACHMENT.toString(), MELVATRO_ATTACHMENT);
		// The attachment alias is "melvatro:attachment", with no dot part. A lookup must use this
		// exact string, because HashMap compares keys with String.equals and is case-sensitive.
		elementsByName.put("melvatro:attachment", MELVATRO_ATTACHMENT);
		elementsByName.put(MELVATRO_FOOTNOTE.toString(), MELVATRO_FOOTNOTE);
		elementsByName.put("melvatro:footnote", MELVATRO_FOOTNOTE);
		elementsByName.put(MELVATRO_FOOTNOTE_REF.toString(), MELVATRO_FOOTNOTE_REF);
		elementsByName.put("melvatro:footnote.ref", MELVATRO_FOOTNOTE_REF);
		elementsByName.put(MELVATRO_FOOTNOTE_CAPTION.toString(), MELVATRO_FOOTNOTE_CAPTION);
		elementsByName.put("melvatro:footnote.caption", MELVATRO_FOOTNOTE_CAPTION);
		
		// INCLUDE is put before LAYOUTBOX, the reverse of their declaration order. Each still gets
		// both keys.
		elementsByName.put(MELVATRO_INCLUDE.toString(), MELVATRO_INCLUDE);
		elementsByName.put("melvatro:include", MELVATRO_INCLUDE);
		elementsByName.put(MELVATRO_LAYOUTBOX.toString(), MELVATRO_LAYOUTBOX);
		elementsByName.put("melvatro:layoutbox", MELVATRO_LAYOUTBOX);
		
		// nobr, label, abbr and acronym are put here, after the MELVATRO entries. The order of puts
		// does not matter as long as no two keys are equal, since a HashMap keeps no insertion
		// order.
		elementsByName.put(NOBR.toString(), NOBR);
		elementsByName.put(LABEL.toString(), LABEL);
		elementsByName.put(ABBR.toString(), ABBR);
		elementsByName.put(ACRONYM.toString(), ACRONYM);
		
		// MELVATRO_TOC and MELVATRO_TITLE are registered late, but they get colon aliases like the
		// earlier melvatro entries.
		elementsByName.put(MELVATRO_TOC.toString(), MELVATRO_TOC);
		elementsByName.put("melvatro:toc", MELVATRO_TOC);
		elementsByName.put(MELVATRO_TITLE.toString(), MELVATRO_TITLE);
		elementsByName.put("melvatro:title", MELVATRO_TITLE);
		// melvatro-dots, like pd4content, has no colon-form alias. Only its toString() key finds it,
		// unlike page.break, toc, title and the other MELVATRO entries.
		elementsByName.put(MELVATRO_DOTS.toString(), MELVATRO_DOTS);

		// The sectioning and grouping types are registered after all the melvatro entries. Their
		// keys come only from toString(), with no aliases.
		elementsByName.put(SECTION.toString(), SECTION);
		elementsByName.put(ARTICLE.toString(), ARTICLE);
		elementsByName.put(ASIDE.toString(), ASIDE);
		elementsByName.put(HGROUP.toString(), HGROUP);
		elementsByName.put(HEADER.toString(), HEADER);
		elementsByName.put(FOOTER.toString(), FOOTER);
		elementsByName.put(NAV.toString(), NAV);
		elementsByName.put(FIGURE.toString(), FIGURE);
		elementsByName.put(FIGCAPTION.toString(), FIGCAPTION);
		
		elementsByName.put(VIDEO.toString(), VIDEO);
		elementsByName.put(AUDIO.toString(), AUDIO);
		
		elementsByName.put(MARK.toString(), MARK);
		elementsByName.put(PROGRESS.toString(), PROGRESS);
		elementsByName.put(METER.toString(), METER);
		elementsByName.put(TIME.toString(), TIME);
		
		elementsByName.put(RUBY.toString(), RUBY);
		elementsByName.put(WBR.toString(), WBR);
		elementsByName.put(CANVAS.toString(), CANVAS);
		elementsByName.put(COMMAND.toString(), COMMAND);
		elementsByName.put(DETAILS.toString(), DETAILS);
		
		// OUTPUT and SVG are the last two puts. If either toString() value equalled an earlier
		// key, the earlier entry would be replaced.
		elementsByName.put(OUTPUT.toString(), OUTPUT);
		elementsByName.put(SVG.toString(), SVG);
		
	}


	/**
	 * The names other files give to the constants above: one instance each, so a comparison
	 * with == holds whichever name is used.
	 */
	public static final ElementType LIST_ITEM = LI;
	/**
	 * These alias fields are declared after the static block. Static initializers run in textual
	 * order, so they are assigned only once the map is built, and the static block cannot read
	 * them by simple name because that would be an illegal forward reference.
	 */
	public static final ElementType ORDERED_LIST = OL;
	public static final ElementType UNORDERED_LIST = UL;
	public static final ElementType MENU_LIST = MENU;
	public static final ElementType DIRECTORY_LIST = DIR;
	public static final ElementType DEFINITION_LIST = DL;
	public static final ElementType DEFINITION_TERM = DT;
	public static final ElementType DEFINITION_DESCRIPTION = DD;
	public static final ElementType TABLE_ROW = TR;
	public static final ElementType LINE_BREAK = BR;
	public static final ElementType DOTS = MELVATRO_DOTS;
	public static final ElementType TOC = MELVATRO_TOC;
	public static final ElementType FOOTNOTE = MELVATRO_FOOTNOTE;
	/**
	 * BLOCK and FOOTNOTE both hold MELVATRO_FOOTNOTE. A check against either one with == also
	 * matches the other and any lookup of "melvatro:footnote".
	 */
	public static final ElementType BLOCK = MELVATRO_FOOTNOTE;
	public static final ElementType FOOTNOTE_CAPTION = MELVATRO_FOOTNOTE_CAPTION;
	/**
	 * TITLE_TEXT and TITLE_CONTINUE are two distinct objects with equal constructor values. Only
	 * identity tells them apart: TITLE_TEXT == TITLE, and TITLE_CONTINUE == MELVATRO_TITLE.
	 */
	public static final ElementType TITLE_TEXT = TITLE;
	public static final ElementType TITLE_CONTINUE = MELVATRO_TITLE;
	/**
	 * DEFAULT_FONT_SPEC holds MELVATRO_PAGE_BREAK itself. A lookup of "melvatro:page.break"
	 * therefore returns an object that is == DEFAULT_FONT_SPEC.
	 */
	public static final ElementType DEFAULT_FONT_SPEC = MELVATRO_PAGE_BREAK;
	/** the header cell, as a row of them repeats as table header */
	public static final ElementType FLOAT_CELL = TH;
	/**
	 * FLOAT_TABLE is TABLE, so every table element compares equal to it by identity.
	 */
	public static final ElementType FLOAT_TABLE = TABLE;
	/** children a table drops when its grid is built */
	public static final ElementType DROPPED_KIND_1 = TEXT;
	/**
	 * COL and CAPTION are both registered, so a lookup by either name returns the object that ==
	 * DROPPED_KIND_2 or DROPPED_KIND_3.
	 */
	public static final ElementType DROPPED_KIND_2 = COL;
	public static final ElementType DROPPED_KIND_3 = CAPTION;

}
