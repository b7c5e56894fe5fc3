package com.other;

import java.util.Vector;

/**
 * Group permissions per context: the global property cardiganGroups.&lt;context&gt; lists (comma
 * separated) the groups whose users may read that context's bugs. A context not listed is open to
 * all.
 */
public class CardiganGroupings {
	public static boolean checkCardiganPermissions(Request req, BugStruct bs) {
		if (bs == null) {
			return true;
		}
		String allowed = ContextManager.getGlobalProperties(0).getProperty("cardiganGroups." + bs.mContextId);
		if (allowed == null) {
			return true;
		}
		UserProfile up = ContextManager.getBugManager(bs.mContextId).getUserProfile(req.getAttribute("login"));
		if (up == null) {
			return false;
		}
		Vector groups = Util.string2Vector(allowed, ",");
		for (int i = 0; i < groups.size(); i++) {
			if (up.getGroups().contains(groups.elementAt(i))) {
				return true;
			}
		}
		return false;
	}
}
