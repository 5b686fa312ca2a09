/*
 * Exports a load test result as a report into a destination folder, driving a ReportExporter one
 * unit of work at a time. execute prints a dot to standard error per unit and reports percent
 * progress to the single listener. It checks the volatile cancel flag after each unit, and it
 * closes the exporter both on completion and on cancel.
 */
package com.dalvinia.commandline;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;

import java.io.File;

public class TestReportSaver 
{
	private LoadtestResult _result;
	private File _destination_folder;
	private Listener _listener;
	
	public TestReportSaver(LoadtestResult result, File destination_folder)
	{
		_result = result; 
		_destination_folder = destination_folder;
	}
	
	public interface Listener {
		public void progressUpdate(int percent);
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}
	
	public void execute() throws Exception
	{
		ReportExportConfig rec = new ReportExportConfig(new LoadtestReport2(_result));
		rec._destination = _destination_folder;
		ReportExporter exporter = new ReportExporter(rec);
		System.err.print("Exporting report to '" + rec._destination.getAbsolutePath() + "' . . . ");
		if(_listener != null)
			_listener.progressUpdate(0);
		while(exporter.hasMoreWork()) {
			exporter.doWork();
			
			// Multiplying before dividing keeps integer precision; 3 of 8 units done gives 37.
			int percent_done = (exporter.workDone()*100)/exporter.workToDo();
			if(_listener != null)
				_listener.progressUpdate(percent_done);
			// A cancel returns here after the current unit. This skips the final 100 but still
			// closes the exporter.
			if(_cancelled) {
				exporter.close();
				return;
			}
			
			System.err.print(".");
		}
		if(_listener != null)
			_listener.progressUpdate(100);
		exporter.close();
	}

	private volatile boolean _cancelled = false;
	public void cancel() {
		_cancelled = true;
	}
}
