package com.other;

/**
 * The page pages chain to for a plain message: its template shows RESPONSE.
 */
public class Response implements Action {
	public void process(Request req) {
	}
}
