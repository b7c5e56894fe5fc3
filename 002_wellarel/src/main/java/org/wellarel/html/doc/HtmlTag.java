/*
 * Defines one shared Tag constant for each known HTML element, plus the melvatro tags and two
 * pseudo tags, and indexes them in a static map keyed by name so a tag name resolves to the single
 * instance for that tag. Java sets the constants first, in declaration order, then the map field,
 * then the static block that fills it, so every put sees a Tag that already exists. Each constant
 * is keyed by its toString() value. Several melvatro tags get a second "melvatro:" key that points
 * at the same instance.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import org.wellarel.html.doc.css.CssBase;

/**
 * Enumeration of known HTML tags, looked up by name.
 *
 */
public class HtmlTag extends CssBase {
	/**
	 * Every constant passes a name and then six numeric arguments by position, and each of those
	 * arguments is 0 or 1 in every row here. A new tag needs all six in the same positions as the
	 * existing rows. Tags built with identical argument rows are constructed the same way apart
	 * from the name. For example, TITLE and MELVATRO_TITLE both pass 1, 0, 0, 1, 0, 1, and OPTION and
	 * TEXTAREA both pass 1, 0, 0, 0, 0, 1.
	 */
	public static final Tag HTML =   		new Tag("html", 1, 0, 0, 0, 0, 0);
	public static final Tag TITLE = 		new Tag("title", 1, 0, 0, 1, 0, 1);
	/**
	 * ISINDEX, META, LINK and BASE share the row 0, 0, 1, 1, 0, 0. SCRIPT and STYLE below pass the
	 * same row except for a 0 in the third position. Only these six, TITLE and MELVATRO_TITLE pass
	 * 1 in the fourth position.
	 */
	public static final Tag ISINDEX =		new Tag("isindex", 0, 0, 1, 1, 0, 0);
	public static final Tag META =		new Tag("meta", 0, 0, 1, 1, 0, 0);
	public static final Tag LINK =		new Tag("link", 0, 0, 1, 1, 0, 0);
	public static final Tag BASE =		new Tag("base", 0, 0, 1, 1, 0, 0);
	public static final Tag SCRIPT =		new Tag("script", 0, 0, 0, 1, 0, 0);
	public static final Tag STYLE =		new Tag("style", 0, 0, 0, 1, 0, 0);
	/**
	 * The six heading constants pass the same row as HTML, 1, 0, 0, 0, 0, 0. The list tags, the
	 * table parts other than TBODY, and several containers further down use the same row.
	 */
	public static final Tag H1 =			new Tag("h1", 1, 0, 0, 0, 0, 0);
	public static final Tag H2 =			new Tag("h2", 1, 0, 0, 0, 0, 0);
	public static final Tag H3 =			new Tag("h3", 1, 0, 0, 0, 0, 0);
	public static final Tag H4 =			new Tag("h4", 1, 0, 0, 0, 0, 0);
	public static final Tag H5 =			new Tag("h5", 1, 0, 0, 0, 0, 0);
	public static final Tag H6 =			new Tag("h6", 1, 0, 0, 0, 0, 0);
	public static final Tag UL =			new Tag("ul", 1, 0, 0, 0, 0, 0);
	public static final Tag OL =			new Tag("ol", 1, 0, 0, 0, 0, 0);
	public static final Tag DIR =			new Tag("dir", 1, 0, 0, 0, 0, 0);
	public static final Tag MENU =		new Tag("menu", 1, 0, 0, 0, 0, 0);
	public static final Tag LI =			new Tag("li", 1, 0, 0, 0, 0, 0);
	public static final Tag DL =			new Tag("dl", 1, 0, 0, 0, 0, 0);
	public static final Tag DT =			new Tag("dt", 1, 0, 0, 0, 0, 0);
	public static final Tag DD =			new Tag("dd", 1, 0, 0, 0, 0, 0);
	/**
	 * P passes 1 in the fifth position, where the headings pass 0. PRE, XMP, BLOCKQUOTE, DIV, the
	 * tags from SECTION to NAV, CENTER, FIELDSET, LEGEND, BUTTON, MELVATRO_LAYOUTBOX,
	 * MELVATRO_INCLUDE and EMPTYBLOCK repeat this exact row.
	 */
	public static final Tag P =       	new Tag("p", 1, 0, 0, 0, 1, 0);
	public static final Tag PRE =			new Tag("pre", 1, 0, 0, 0, 1, 0);
	public static final Tag XMP =			new Tag("xmp", 1, 0, 0, 0, 1, 0);
	public static final Tag BLOCKQUOTE =	new Tag("blockquote", 1, 0, 0, 0, 1, 0);
	/**
	 * ADDRESS differs from DIV only in its first two positions, which are 0, 1 instead of 1, 0.
	 * FIGURE, FIGCAPTION, MARK, PROGRESS, METER, TIME, RUBY, COMMAND and DETAILS use the same row.
	 * No row in this class passes 1 in both of the first two positions.
	 */
	public static final Tag ADDRESS =		new Tag("address", 0, 1, 0, 0, 1, 0);
    public static final Tag DIV = 		new Tag("div", 1, 0, 0, 0, 1, 0);
	public static final Tag SECTION = 	new Tag("section", 1, 0, 0, 0, 1, 0);
    public static final Tag ARTICLE = 	new Tag("article", 1, 0, 0, 0, 1, 0);
    public static final Tag ASIDE = 		new Tag("aside", 1, 0, 0, 0, 1, 0);
    public static final Tag HGROUP = 		new Tag("hgroup", 1, 0, 0, 0, 1, 0);
    public static final Tag HEADER = 		new Tag("header", 1, 0, 0, 0, 1, 0);
    public static final Tag FOOTER = 		new Tag("footer", 1, 0, 0, 0, 1, 0);
    public static final Tag NAV = 		new Tag("nav", 1, 0, 0, 0, 1, 0);
	public static final Tag FIGURE = 		new Tag("figure", 0, 1, 0, 0, 1, 0);
	public static final Tag FIGCAPTION = 		new Tag("figcaption", 0, 1, 0, 0, 1, 0);
    /**
     * VIDEO and AUDIO pass 0, 0, 1, 0, 0, 0. IMG, BR, AREA, INPUT, COL, SPACER and WBR use the
     * same row, as do the melvatro page-break, toc and dots tags.
     */
    public static final Tag VIDEO =		new Tag("video", 0, 0, 1, 0, 0, 0);
    public static final Tag AUDIO =		new Tag("audio", 0, 0, 1, 0, 0, 0);
    public static final Tag MARK =		new Tag("mark", 0, 1, 0, 0, 1, 0);
    public static final Tag PROGRESS =	new Tag("progress", 0, 1, 0, 0, 1, 0);
    public static final Tag METER =		new Tag("meter", 0, 1, 0, 0, 1, 0);
    public static final Tag TIME =		new Tag("time", 0, 1, 0, 0, 1, 0);
    /**
     * OUTPUT is the only row with 1 in both the third and fifth positions. A new tag built by
     * copying a neighbour's row would therefore not match OUTPUT.
     */
    public static final Tag OUTPUT =		new Tag("output", 0, 0, 1, 0, 1, 0);
    public static final Tag RUBY =		new Tag("ruby", 0, 1, 0, 0, 1, 0);
    public static final Tag WBR =			new Tag("wbr", 0, 0, 1, 0, 0, 0);
    public static final Tag CANVAS =		new Tag("canvas", 1, 0, 0, 0, 0, 0);
    public static final Tag COMMAND =		new Tag("command", 0, 1, 0, 0, 1, 0);
    public static final Tag DETAILS =		new Tag("details", 0, 1, 0, 0, 1, 0);
	public static final Tag CENTER =		new Tag("center", 1, 0, 0, 0, 1, 0);	// deprecated but supported
	/**
	 * The tags from EM to A pass 0, 1, 0, 0, 0, 0. LABEL, FORM, SPAN, TBODY, ABBR, ACRONYM,
	 * NOSCRIPT and MELVATRO_FOOTNOTE_REF use the same row.
	 */
	public static final Tag EM =			new Tag("em", 0, 1, 0, 0, 0, 0);
	public static final Tag STRONG =		new Tag("strong", 0, 1, 0, 0, 0, 0);
	public static final Tag DFN =			new Tag("dfn", 0, 1, 0, 0, 0, 0);
	public static final Tag CODE =		new Tag("code", 0, 1, 0, 0, 0, 0);
	public static final Tag SAMP =		new Tag("samp", 0, 1, 0, 0, 0, 0);
	public static final Tag KBD =			new Tag("kbd", 0, 1, 0, 0, 0, 0);
	public static final Tag VAR =			new Tag("var", 0, 1, 0, 0, 0, 0);
	public static final Tag CITE =		new Tag("cite", 0, 1, 0, 0, 0, 0);
	public static final Tag TT =			new Tag("tt", 0, 1, 0, 0, 0, 0);
	public static final Tag I =			new Tag("i", 0, 1, 0, 0, 0, 0);
	public static final Tag B =			new Tag("b", 0, 1, 0, 0, 0, 0);
	public static final Tag U =			new Tag("u", 0, 1, 0, 0, 0, 0);
	public static final Tag INS =			new Tag("ins", 0, 1, 0, 0, 0, 0);
	public static final Tag STRIKE =		new Tag("strike", 0, 1, 0, 0, 0, 0);
	public static final Tag S =			new Tag("s", 0, 1, 0, 0, 0, 0);
	public static final Tag DEL =			new Tag("del", 0, 1, 0, 0, 0, 0);
	public static final Tag BIG =			new Tag("big", 0, 1, 0, 0, 0, 0);
	public static final Tag SMALL =		new Tag("small", 0, 1, 0, 0, 0, 0);
	public static final Tag SUB =			new Tag("sub", 0, 1, 0, 0, 0, 0);
	public static final Tag SUP =			new Tag("sup", 0, 1, 0, 0, 0, 0);
	public static final Tag NOBR =		new Tag("nobr", 0, 1, 0, 0, 0, 0);	// mostly deprecated
	public static final Tag FONT =		new Tag("font", 0, 1, 0, 0, 0, 0);
	public static final Tag A =			new Tag("a", 0, 1, 0, 0, 0, 0);
	public static final Tag LABEL =		new Tag("label", 0, 1, 0, 0, 0, 0);
	/**
	 * BASEFONT is the only row with 1 in both the second and third positions. PARAM and HR pair a
	 * 1 in the third position with a 1 in the first position instead.
	 */
	public static final Tag BASEFONT =	new Tag("basefont", 0, 1, 1, 0, 0, 0);
	public static final Tag IMG =			new Tag("img", 0, 0, 1, 0, 0, 0);
	public static final Tag APPLET =		new Tag("applet", 1, 0, 0, 0, 0, 0);
	public static final Tag PARAM =		new Tag("param", 1, 0, 1, 0, 0, 0);
	public static final Tag OBJECT =		new Tag("object", 1, 0, 0, 0, 0, 0);
	public static final Tag EMBED =		new Tag("embed", 1, 0, 0, 0, 0, 0);	// non-standard
	public static final Tag HR =			new Tag("hr", 1, 0, 1, 0, 0, 0);
	public static final Tag BR =			new Tag("br", 0, 0, 1, 0, 0, 0);
	public static final Tag MAP =			new Tag("map", 1, 0, 0, 0, 0, 0);
	public static final Tag AREA =		new Tag("area", 0, 0, 1, 0, 0, 0);
	public static final Tag FORM =		new Tag("form", 0, 1, 0, 0, 0, 0);
	public static final Tag FIELDSET =	new Tag("fieldset", 1, 0, 0, 0, 1, 0);
	public static final Tag LEGEND =		new Tag("legend", 1, 0, 0, 0, 1, 0);
	public static final Tag INPUT =		new Tag("input", 0, 0, 1, 0, 0, 0);
	public static final Tag SELECT =		new Tag("select", 1, 0, 0, 0, 0, 0);
	public static final Tag OPTION =		new Tag("option", 1, 0, 0, 0, 0, 1);
	public static final Tag TEXTAREA =	new Tag("textarea", 1, 0, 0, 0, 0, 1);
	public static final Tag BUTTON =		new Tag("button", 1, 0, 0, 0, 1, 0);
	/**
	 * TABLE, CAPTION, TR, TH and TD pass 1 first. TBODY further down passes 0, 1, so it is
	 * constructed like the phrase tags rather than like the other table parts.
	 */
	public static final Tag TABLE =		new Tag("table", 1, 0, 0, 0, 0, 0);
	public static final Tag CAPTION =		new Tag("caption", 1, 0, 0, 0, 0, 0);
	public static final Tag TR =			new Tag("tr", 1, 0, 0, 0, 0, 0);
	public static final Tag TH =			new Tag("th", 1, 0, 0, 0, 0, 0);
	public static final Tag TD =			new Tag("td", 1, 0, 0, 0, 0, 0);
	public static final Tag COL =			new Tag("col", 0, 0, 1, 0, 0, 0);
	/**
	 * P_IMPLIED and PD4CONTENT are the only two rows whose six arguments are all 0.
	 */
	public static final Tag P_IMPLIED =	new Tag("p-implied", 0, 0, 0, 0, 0, 0);		// possible implied paragraph
	public static final Tag SPAN =		new Tag("span", 0, 1, 0, 0, 0, 0);
	public static final Tag BODY =		new Tag("body", 1, 0, 0, 0, 0, 0);
	public static final Tag HEAD =		new Tag("head", 1, 0, 0, 0, 0, 0);
	public static final Tag TBODY =		new Tag("tbody", 0, 1, 0, 0, 0, 0);
	public static final Tag ABBR =		new Tag("abbr", 0, 1, 0, 0, 0, 0);
	public static final Tag ACRONYM =		new Tag("acronym", 0, 1, 0, 0, 0, 0);
	public static final Tag NOSCRIPT =	new Tag("noscript", 0, 1, 0, 0, 0, 0);
	public static final Tag NOFRAMES =	new Tag("noframes", 1, 0, 0, 0, 0, 0);
	public static final Tag SPACER =		new Tag("spacer", 0, 0, 1, 0, 0, 0);
	public static final Tag PD4CONTENT = 	new Tag("pd4content", 0, 0, 0, 0, 0, 0);	// pseudo-tag
	/**
	 * The melvatro constants reuse standard rows. Page-break, toc and dots copy BR's row.
	 * Attachment, page header, page footer, footnote and footnote caption copy HTML's row.
	 */
	public static final Tag MELVATRO_PAGE_BREAK = 	new Tag("melvatro-page-break", 0, 0, 1, 0, 0, 0);
	public static final Tag MELVATRO_TOC = 			new Tag("melvatro-toc", 0, 0, 1, 0, 0, 0);
	public static final Tag MELVATRO_ATTACHMENT = 	new Tag("melvatro-attachment", 1, 0, 0, 0, 0, 0);
	public static final Tag MELVATRO_DOTS = 			new Tag("melvatro-dots", 0, 0, 1, 0, 0, 0);
	public static final Tag MELVATRO_PAGE_HEADER = 	new Tag("melvatro-page-header", 1, 0, 0, 0, 0, 0);
	public static final Tag MELVATRO_PAGE_FOOTER = 	new Tag("melvatro-page-footer", 1, 0, 0, 0, 0, 0);
	public static final Tag MELVATRO_TITLE = 	new Tag("melvatro-title", 1, 0, 0, 1, 0, 1);
	public static final Tag MELVATRO_FOOTNOTE = 	new Tag("melvatro-footnote", 1, 0, 0, 0, 0, 0);
	public static final Tag MELVATRO_FOOTNOTE_REF = 	new Tag("melvatro-footnote-ref", 0, 1, 0, 0, 0, 0);
	public static final Tag MELVATRO_FOOTNOTE_CAPTION = 	new Tag("melvatro-footnote-caption", 1, 0, 0, 0, 0, 0);
	public static final Tag MELVATRO_LAYOUTBOX = new Tag("melvatro-layoutbox", 1, 0, 0, 0, 1, 0);
	public static final Tag MELVATRO_INCLUDE = new Tag("melvatro-include", 1, 0, 0, 0, 1, 0);
	public static final Tag EMPTYBLOCK = new Tag("emptyblock", 1, 0, 0, 0, 1, 0);
	
	
    /**
     * The map is raw, so get returns Object and callers must cast the result to Tag. A key that is
     * absent yields null. Matching uses equals on the keys, so case matters: "Melvatro:toc" would
     * not find the "melvatro:toc" alias put below. The field is public, static and not final, so a
     * put or remove from any code changes lookups for every caller.
     */
    public static HashMap tagsByName = new HashMap();
	    
    static {
		// Java runs static field initializers and this block in textual order, so the constants
		// and the map field declared above are already set when this line runs. A constant
		// declared after this block would still be null here. Its toString() call would then throw
		// NullPointerException and fail class initialization.
		tagsByName.put(HTML.toString(), HTML);
		tagsByName.put(TITLE.toString(), TITLE);
		tagsByName.put(ISINDEX.toString(), ISINDEX);
		tagsByName.put(META.toString(), META);
		tagsByName.put(LINK.toString(), LINK);
		tagsByName.put(BASE.toString(), BASE);
		tagsByName.put(SCRIPT.toString(), SCRIPT);
		tagsByName.put(STYLE.toString(), STYLE);
		tagsByName.put(H1.toString(), H1);
		tagsByName.put(H2.toString(), H2);
		tagsByName.put(H3.toString(), H3);
		tagsByName.put(H4.toString(), H4);
		tagsByName.put(H5.toString(), H5);
		tagsByName.put(H6.toString(), H6);
		tagsByName.put(UL.toString(), UL);
		tagsByName.put(OL.toString(), OL);
		tagsByName.put(DIR.toString(), DIR);
		tagsByName.put(MENU.toString(), MENU);
		tagsByName.put(LI.toString(), LI);
		tagsByName.put(DL.toString(), DL);
		tagsByName.put(DT.toString(), DT);
		tagsByName.put(DD.toString(), DD);
		tagsByName.put(P.toString(), P);
		tagsByName.put(PRE.toString(), PRE);
		tagsByName.put(BLOCKQUOTE.toString(), BLOCKQUOTE);
		tagsByName.put(ADDRESS.toString(), ADDRESS);
		tagsByName.put(DIV.toString(), DIV);
		tagsByName.put(CENTER.toString(), CENTER);
		tagsByName.put(EM.toString(), EM);
		tagsByName.put(STRONG.toString(), STRONG);
		tagsByName.put(DFN.toString(), DFN);
		tagsByName.put(CODE.toString(), CODE);
		tagsByName.put(SAMP.toString(), SAMP);
		tagsByName.put(KBD.toString(), KBD);
		tagsByName.put(VAR.toString(), VAR);
		tagsByName.put(CITE.toString(), CITE);
		tagsByName.put(XMP.toString(), XMP);
		tagsByName.put(TT.toString(), TT);
		tagsByName.put(I.toString(), I);
		tagsByName.put(B.toString(), B);
		tagsByName.put(U.toString(), U);
		tagsByName.put(INS.toString(), INS);
		tagsByName.put(STRIKE.toString(), STRIKE);
		tagsByName.put(S.toString(), S);
		tagsByName.put(DEL.toString(), DEL);
		tagsByName.put(BIG.toString(), BIG);
		tagsByName.put(SMALL.toString(), SMALL);
		tagsByName.put(SUB.toString(), SUB);
		tagsByName.put(SUP.toString(), SUP);
		tagsByName.put(FONT.toString(), FONT);
		tagsByName.put(A.toString(), A);
		tagsByName.put(BASEFONT.toString(), BASEFONT);
		tagsByName.put(IMG.toString(), IMG);
		tagsByName.put(APPLET.toString(), APPLET);
		tagsByName.put(PARAM.toString(), PARAM);
		tagsByName.put(OBJECT.toString(), OBJECT);
		tagsByName.put(HR.toString(), HR);
		tagsByName.put(BR.toString(), BR);
		tagsByName.put(MAP.toString(), MAP);
		tagsByName.put(AREA.toString(), AREA);
		tagsByName.put(FORM.toString(), FORM);
		tagsByName.put(FIELDSET.toString(), FIELDSET);
		tagsByName.put(LEGEND.toString(), LEGEND);
		tagsByName.put(INPUT.toString(), INPUT);
		tagsByName.put(SELECT.toString(), SELECT);
		tagsByName.put(OPTION.toString(), OPTION);
		tagsByName.put(TEXTAREA.toString(), TEXTAREA);
		tagsByName.put(BUTTON.toString(), BUTTON);
		tagsByName.put(TABLE.toString(), TABLE);
		tagsByName.put(CAPTION.toString(), CAPTION);
		tagsByName.put(TR.toString(), TR);
		tagsByName.put(TH.toString(), TH);
		tagsByName.put(TD.toString(), TD);
		tagsByName.put(COL.toString(), COL);
		tagsByName.put(P_IMPLIED.toString(), P_IMPLIED);
		tagsByName.put(SPAN.toString(), SPAN);
		tagsByName.put(TBODY.toString(), TBODY);
		tagsByName.put(BODY.toString(), BODY);
		tagsByName.put(HEAD.toString(), HEAD);
		tagsByName.put(NOSCRIPT.toString(), NOSCRIPT);
		tagsByName.put(NOFRAMES.toString(), NOFRAMES);
		tagsByName.put(SPACER.toString(), SPACER);
		tagsByName.put(PD4CONTENT.toString(), PD4CONTENT);
		tagsByName.put(MELVATRO_PAGE_BREAK.toString(), MELVATRO_PAGE_BREAK);
		// The "melvatro:" spelling and the key from MELVATRO_PAGE_BREAK.toString() both map to the same
		// Tag instance. Code that compares lookup results by reference therefore sees both
		// spellings as one tag. The other "melvatro:" aliases below follow the same pattern: each is
		// an extra key for a constant that is also registered under its own toString() value. An
		// alias added later needs its own put like these.
		tagsByName.put("melvatro:page.break", MELVATRO_PAGE_BREAK);	// alternative tag name
		tagsByName.put(MELVATRO_PAGE_HEADER.toString(), MELVATRO_PAGE_HEADER);
		tagsByName.put("melvatro:page.header", MELVATRO_PAGE_HEADER);
		tagsByName.put(MELVATRO_PAGE_FOOTER.toString(), MELVATRO_PAGE_FOOTER);
		tagsByName.put("melvatro:page.footer", MELVATRO_PAGE_FOOTER);
		tagsByName.put(MELVATRO_ATTACHMENT.toString(), MELVATRO_ATTACHMENT);
		tagsByName.put("melvatro:attachment", MELVATRO_ATTACHMENT);
		tagsByName.put(MELVATRO_FOOTNOTE.toString(), MELVATRO_FOOTNOTE);
		tagsByName.put("melvatro:footnote", MELVATRO_FOOTNOTE);
		tagsByName.put(MELVATRO_FOOTNOTE_REF.toString(), MELVATRO_FOOTNOTE_REF);
		tagsByName.put("melvatro:footnote.ref", MELVATRO_FOOTNOTE_REF);
		tagsByName.put(MELVATRO_FOOTNOTE_CAPTION.toString(), MELVATRO_FOOTNOTE_CAPTION);
		tagsByName.put("melvatro:footnote.caption", MELVATRO_FOOTNOTE_CAPTION);
		tagsByName.put(MELVATRO_INCLUDE.toString(), MELVATRO_INCLUDE);
		tagsByName.put("melvatro:include", MELVATRO_INCLUDE);
		tagsByName.put(MELVATRO_LAYOUTBOX.toString(), MELVATRO_LAYOUTBOX);
		tagsByName.put("melvatro:layoutbox", MELVATRO_LAYOUTBOX);
		// NOBR, LABEL, ABBR and ACRONYM are registered here, far from where they are declared.
		// Each constant needs its own put, so a constant that is declared but never put cannot be
		// found through the map.
		tagsByName.put(NOBR.toString(), NOBR);
		tagsByName.put(LABEL.toString(), LABEL);
		tagsByName.put(ABBR.toString(), ABBR);
		tagsByName.put(ACRONYM.toString(), ACRONYM);
		tagsByName.put(MELVATRO_TOC.toString(), MELVATRO_TOC);
		tagsByName.put("melvatro:toc", MELVATRO_TOC);
		tagsByName.put(MELVATRO_TITLE.toString(), MELVATRO_TITLE);
		tagsByName.put("melvatro:title", MELVATRO_TITLE);
		// MELVATRO_DOTS gets only its toString() key. TOC and TITLE just above also get a
		// "melvatro:" alias, but DOTS has none, so a lookup of "melvatro:dots" returns null.
		tagsByName.put(MELVATRO_DOTS.toString(), MELVATRO_DOTS);


        // HashMap.put replaces any earlier value stored under an equal key. If a new tag's
        // toString() matched a key already in the map, including any of the "melvatro:" aliases, the
        // later put would silently win, and the earlier tag could no longer be found by that name.
        // As long as all keys differ, the order of these puts has no effect on lookups; order only
        // decides the winner when two puts share a key.
        tagsByName.put(SECTION.toString(), SECTION);
        tagsByName.put(ARTICLE.toString(), ARTICLE);
        tagsByName.put(ASIDE.toString(), ASIDE);
		tagsByName.put(HGROUP.toString(), HGROUP);
        tagsByName.put(HEADER.toString(), HEADER);
        tagsByName.put(FOOTER.toString(), FOOTER);
        tagsByName.put(NAV.toString(), NAV);
		tagsByName.put(FIGURE.toString(), FIGURE);
		tagsByName.put(FIGCAPTION.toString(), FIGCAPTION);
		// VIDEO and AUDIO, like the other newer tags in this group, each take one put under their
		// own toString() value and get no alias.
		tagsByName.put(VIDEO.toString(), VIDEO);
		tagsByName.put(AUDIO.toString(), AUDIO);
		tagsByName.put(MARK.toString(), MARK);
		tagsByName.put(PROGRESS.toString(), PROGRESS);
		tagsByName.put(METER.toString(), METER);
		tagsByName.put(TIME.toString(), TIME);
		tagsByName.put(RUBY.toString(), RUBY);
		tagsByName.put(WBR.toString(), WBR);
		tagsByName.put(CANVAS.toString(), CANVAS);
		tagsByName.put(COMMAND.toString(), COMMAND);
		tagsByName.put(DETAILS.toString(), DETAILS);
		// OUTPUT is declared between TIME and RUBY but is put last. Lookups do not depend on where
		// a put sits, as long as its key differs from every other key.
		tagsByName.put(OUTPUT.toString(), OUTPUT);

	}
    
}
