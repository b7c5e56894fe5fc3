package com.other;

/**
 * Dashboard helpers.
 */
public class DashboardComponent {
	/**
	 * A request for another context with the same session: fresh page variables bound to context
	 * ctx, with the built-in variables set.
	 */
	public static Request getTempRequestForContext(Request req, int ctx) {
		Request temp = new Request();
		temp.mLongTerm = req.mLongTerm;
		temp.mCurrent.put("contextId", "" + ctx);
		if (req.mCurrent.get("login") != null) {
			temp.mCurrent.put("login", req.mCurrent.get("login"));
		}
		if (req.mCurrent.get("printView") != null) {
			temp.mCurrent.put("printView", req.mCurrent.get("printView"));
		}
		HttpHandler.getInstance().setBuiltInVariables(temp);
		return temp;
	}
}
