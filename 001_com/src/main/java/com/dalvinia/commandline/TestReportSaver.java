/*
 * Exports a report built from one load test result by driving a ReportExporter one unit at a time
 * until it has no more work. An optional listener receives progress as a percentage from 0 to 100,
 * and a dot is printed to standard error per unit. cancel may be called from another thread, and
 * the loop notices it after the current unit finishes.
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
    private File           _destination_folder;
    private Listener       _listener;


    public TestReportSaver(LoadtestResult result, File destination_folder)
      {
        _result             = result;
        _destination_folder = destination_folder;
      }


    public void setListener(Listener listener)
      {
        _listener = listener;
      }


    public void execute() throws Exception
      {
        ReportExportConfig rec = new ReportExportConfig(new LoadtestReport2(_result));

        rec._destination       = _destination_folder;

        ReportExporter exporter = new ReportExporter(rec);

        System.err.print("Exporting report to '" + rec._destination.getAbsolutePath() + "' . . . ");

        if (_listener != null)
            _listener.progressUpdate(0);

        while (exporter.hasMoreWork())
          {
            exporter.doWork();

            // Integer percentage of units done: 3 of 8 units gives 300 / 8 = 37.
            int percent_done = exporter.workDone() * 100 / exporter.workToDo();

            if (_listener != null)
                _listener.progressUpdate(percent_done);

            // Cancellation is checked after each unit of work; returning here skips the final 100
            // update but still closes the exporter.
            if (_cancelled)
              {
                exporter.close();
                return;
              }

            System.err.print(".");
        }//end while

        if (_listener != null)
            _listener.progressUpdate(100);

        exporter.close();
      }


    public void cancel()
      {
        _cancelled = true;
      }

    /**
     * Volatile so that a cancel call from another thread is seen by the loop in execute.
     */
    private volatile boolean _cancelled = false;


    public interface Listener
      {
        public void progressUpdate(int percent_done);
      }
  }
