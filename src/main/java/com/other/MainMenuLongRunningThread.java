package com.other;

import java.util.Hashtable;

/**
 * The long-running work of the main menu pages; params "REQUEST" holds the request. VIEW_ALL_BUGS
 * builds the view-all-bugs page on a copy of the request.
 */
public class MainMenuLongRunningThread extends LongRunningThread {
	public MainMenuLongRunningThread(String key, Hashtable params) {
		super(key, params);
	}

	protected Request doWork() throws Exception {
		Request req = (Request) mParams.get("REQUEST");
		Request copy = new Request();
		copy.mCurrent = new Hashtable(req.mCurrent);
		copy.mLongTerm = new Hashtable(req.mLongTerm);
		if ("VIEW_ALL_BUGS".equals(mKey)) {
			ViewAllBugs.processFull(copy);
		} else {
			throw new IllegalArgumentException("unknown long running work " + mKey);
		}
		return copy;
	}
}
