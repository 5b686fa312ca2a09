/*
 * Declares the single callback used to request opening a report.
 */
package com.dalvinia.plugin.wpicore.editor;

public interface OpenReportListener 
{
	public void openReport();
}
