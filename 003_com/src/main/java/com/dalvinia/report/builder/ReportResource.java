package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Classes that extend this are meant to be written to disk and returned when
 * the front-end server requests here.
 */
public abstract class ReportResource extends ReportDispatchResult {
	/**
	 * The id is not set here. getId and the URLs built from it carry null until setId is called.
	 */
	public ReportResource(Report2 report, String resource_name) {
		_report = report;
		_name = resource_name;
	}

	/**
	 * The resource id used to identify particular content resources.  The id is also
	 * used in creating URLs, so it needs to be formatted so that there are no invalid
	 * constructions.
	 */
	public String getId() {
		return _id;
	}
	/**
	 * When first added, the resource ids are set into each resource so they can be used internally
	 * and reused for future requests.
	 */
	public void setId(String resource_id) {
		_id = resource_id;
	}
	@Override
	public String getName() {
		return _name;
	}

	public String getFullUrl() {
		// The content url's do not have a name portion
		StringBuilder sb = new StringBuilder();
		// For id "summary" and report id 7, this gives the base URL followed by
		// "resource/summary?", then REPORT_ID_PARAM, then "=7".
		sb.append(ReportManager.getBaseURL());
		sb.append(RESOURCE_PATH);
		sb.append('/');
		getUrl(sb);
		return sb.toString();
	}
	private void getUrl(StringBuilder sb) {
		sb.append(getId());
		sb.append('?');
		sb.append(ReportManager.REPORT_ID_PARAM);
		sb.append('=');
		sb.append(_report.getId());
	}
	public String getUrl() {
		// return the url for this resource
		StringBuilder sb = new StringBuilder(64);
		getUrl(sb);
		return sb.toString();
	}
	
	public Report2 getReport() {
		return _report; 
	}
	
	/**
	 * Subclasses must define equality and hashing consistently, because both are declared abstract
	 * here.
	 */
	@Override
	public abstract boolean equals(Object other); 
	@Override
	public abstract int hashCode();
	
	public void writeContent(File file) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		// The stream is closed even if writeContent throws.
		try {
			writeContent(fos);
		} finally {
			fos.close();
		}
	}

	private String _id;
	private String _name;
	private Report2 _report;
	
	public static final String RESOURCE_PATH = "resource";
}
