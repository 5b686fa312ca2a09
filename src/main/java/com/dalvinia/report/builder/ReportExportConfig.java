/*
 * Groups a report with its export name, destination file and zip flag, which starts as false.
 */
package com.dalvinia.report.builder;

import java.io.File;

public class ReportExportConfig
{
	public CompoundReport _report;
	public String _name;
	public File _destination;
	public boolean _zip;
	
	public ReportExportConfig( CompoundReport report )
	{
		_report = report;
		_zip = false;
	}
}
