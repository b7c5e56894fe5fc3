package com.other;

/**
 * A report run by the Report page: it moves its settings between the request and its ReportStruct
 * and renders itself as HTML in runReport.
 */
public interface ReportAction {
	public void populateRequest(Request req, ReportStruct rs);

	public void populateRequestForSelect(Request req, ReportStruct rs);

	public void populateReportStruct(Request req, ReportStruct rs);

	public void reportCustomSave(Request req);

	public void setDefaults(Request req);

	public String runReport(Request req, StringBuffer reportVariables);
}
