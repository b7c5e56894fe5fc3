package com.other;

import java.util.Date;
import java.util.Vector;

/**
 * The exception log: everything goes to standard error with a time stamp. Never throws.
 */
public class ExceptionHandler {
	public static synchronized void handleException(Throwable t) {
		System.err.println(new Date() + " exception:");
		t.printStackTrace();
	}

	public static void handleExceptions(Vector exceptions) {
		for (int i = 0; i < exceptions.size(); i++) {
			handleException((Throwable) exceptions.elementAt(i));
		}
	}

	public static synchronized void addMessage(String message) {
		System.err.println(new Date() + " " + message);
	}
}
