package com.other;

/**
 * A page of the bug tracker. HttpHandler.processChain runs the Action named by the "page" value of
 * the request; an Action may set "page" to another Action to chain on.
 */
public interface Action {
	public void process(Request req);
}
