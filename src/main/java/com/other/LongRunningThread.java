package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Work that runs outside the request: run() calls doWork and keeps its result, the worker's
 * Request under "RESPONSE" and any exceptions under "EXCEPTIONS". HttpHandler starts it when a page
 * throws LongRunningError and stores the result under getKey() for the page's second pass.
 */
public abstract class LongRunningThread extends Thread {
	protected String mKey;
	protected Hashtable mParams;
	protected Hashtable mResult = new Hashtable();

	public LongRunningThread(String key, Hashtable params) {
		super("LongRunningThread-" + key);
		mKey = key;
		mParams = params;
	}

	/**
	 * Does the work and returns the Request holding its output.
	 */
	protected abstract Request doWork() throws Exception;

	public void run() {
		try {
			mResult.put("RESPONSE", doWork());
		} catch (Throwable t) {
			Vector exceptions = new Vector();
			exceptions.add(t);
			mResult.put("EXCEPTIONS", exceptions);
		}
	}

	public String getKey() {
		return mKey;
	}

	public Hashtable getResult() {
		return mResult;
	}

	/**
	 * The exceptions of a finished run, or null if it succeeded.
	 */
	public static Vector getExceptions(Hashtable result) {
		return (Vector) result.get("EXCEPTIONS");
	}
}
