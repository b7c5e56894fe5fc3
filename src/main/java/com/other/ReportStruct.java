package com.other;

import java.util.Hashtable;

/**
 * The saved settings of one report; mAttributes holds the report's own values (for example
 * rmField1) and may be null.
 */
public class ReportStruct {
	public Hashtable mAttributes;
}
