package com.other.pdf;

import com.other.Request;

import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

/**
 * Converts a page of the bug tracker to PDF with MELVATRO: A4 with 10 mm margins, the layout width
 * adjusted to the page's content so that it fits the page width. Relative links and images (the
 * pages write them as "?sid=..&amp;page=..") resolve against the server that built the page (the
 * request's BASEURL), in the request's session.
 */
public class FitToMelvaTro {
	public static byte[] doConversion(Request req, String html) throws Exception {
		MELVATRO melvatro = new MELVATRO();
		melvatro.setPageInsetsMM(new Insets(10, 10, 10, 10));
		melvatro.adjustHtmlWidth();
		Object sid = req.mLongTerm.get("sid");
		if (sid != null) {
			melvatro.setCookie("sid", sid.toString());
		}
		Object base = req.mCurrent.get("BASEURL");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (base != null) {
			melvatro.render(new StringReader(html), out, new URL(base.toString()));
		} else {
			melvatro.render(new StringReader(html), out);
		}
		return out.toByteArray();
	}
}
