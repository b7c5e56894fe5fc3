package com.other;

/**
 * Unique project ids: "&lt;prefix&gt;-&lt;bug id&gt;", the prefix from the global property
 * uniqueIdPrefix.&lt;context&gt;, "BUG" if unset.
 */
public class Project {
	static String getPrefix(int ctx) {
		return ContextManager.getGlobalProperties(ctx).getProperty("uniqueIdPrefix." + ctx, "BUG");
	}

	public static String getUniqueProjectId(BugStruct bs) {
		return getPrefix(bs.mContextId) + "-" + bs.mId;
	}
}
