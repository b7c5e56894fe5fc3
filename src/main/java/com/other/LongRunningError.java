package com.other;

/**
 * Thrown by a page to hand the request over to a LongRunningThread (see HttpHandler.handle).
 */
public class LongRunningError extends Error {
	private LongRunningThread mThread;

	public LongRunningError(LongRunningThread thread) {
		super("long running: " + thread.getKey());
		mThread = thread;
	}

	public LongRunningThread getThread() {
		return mThread;
	}
}
