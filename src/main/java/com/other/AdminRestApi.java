package com.other;

/**
 * The REST API switch: on unless the global property restApiEnabled is "false".
 */
public class AdminRestApi {
	public static boolean isRestApiEnabled(Request req) {
		return !"false".equals(ContextManager.getGlobalProperties(req).getProperty("restApiEnabled"));
	}
}
