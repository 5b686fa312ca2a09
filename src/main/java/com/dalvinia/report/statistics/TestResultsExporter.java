/*
 * Writes a load-test result to one file as a plain-text report of metric tables. export first
 * writes the test summary table. It then walks each profile entry, each entry's page steps and,
 * for full pages, their transactions, printing a heading line before each table. Every table pairs
 * a definition with the metric set looked up by its set id in the result's metric set map, plus a
 * fixed column list from PredefinedMetricDefinition. So the output order follows this nesting, and
 * the writer and stream are closed in finally whether or not the export succeeds.
 */
package com.dalvinia.report.statistics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class TestResultsExporter
{
    public TestResultsExporter(LoadtestResult result, File export_destination)
    {
        _result = result;
        _export_destination = export_destination;
    }

    public void export()
    throws IOException
    {
        // Create output stream.
        FileOutputStream outstream = null;
        PrintWriter writer = null;
        try
        {
            // Opening the destination creates the file or truncates an existing one; a missing
            // directory or unwritable path fails here with an IOException.
            outstream = new FileOutputStream(_export_destination);
            writer = new PrintWriter(outstream);

            TestSummaryMetricDefinition summary_def = _result.getDefinition().getTestSummaryDefinition();
            // The summary table uses DEFAULT_SUMMARY_METRICS as its columns and goes first, before
            // any entry heading.
            MetricSetTabularModel data_model = new CustomMetricSetTabularModel(summary_def,
                                                                               _result.getMetricSetMap().getSet(summary_def.getSetId()),
                                                                               PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
            MetricSetExporter exporter = new MetricSetExporter(data_model);
            exporter.export(writer);

            // Walk each profile entry.
            int entry_index = 0;
            // entry_index only feeds the 1-based label, so the second entry named "Login" is
            // headed "Testcase: Login (2)".
            for (ProfileEntryMetricSetDefinition entry_def : summary_def.getProfileEntryDefinitions())
            {
                writer.print("\nTestcase: ");
                writer.print(entry_def.getName() + " (" + (entry_index+1) + ")");
                writer.print("\n");

                // Profile entries use their own metric columns; pages use DEFAULT_PAGE_METRICS
                // and transactions DEFAULT_TXN_METRICS.
                data_model = new CustomMetricSetTabularModel(entry_def,
                                                             _result.getMetricSetMap().getSet(entry_def.getSetId()),
                                                             PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
                exporter = new MetricSetExporter(data_model);
                exporter.export(writer);

                // Walk each page.
                for (PageStepMetricSetDefinition page_def : entry_def.getPageStepMetricDefinitions())
                {
                    writer.print("\nPage: ");
                    writer.print(page_def.getName());
                    writer.print("\n");

                    data_model = new CustomMetricSetTabularModel(page_def,
                                                                 _result.getMetricSetMap().getSet(page_def.getSetId()),
                                                                 PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);
                    exporter = new MetricSetExporter(data_model);
                    exporter.export(writer);

                    // Only page steps that are PageMetricSetDefinition have transactions; other
                    // step kinds get just their page table.
                    if (page_def instanceof PageMetricSetDefinition)
                    {
                        // Walk each transaction.
                        for (TransactionMetricSetDefinition txn_def :
                             ((PageMetricSetDefinition)page_def).getTransactionDefinitions())
                        {
                            writer.print("\nTransaction: ");
                            writer.print(txn_def.getName());
                            writer.print("\n");

                            data_model = new CustomMetricSetTabularModel(txn_def,
                                                                         _result.getMetricSetMap().getSet(txn_def.getSetId()),
                                                                         PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
                            exporter = new MetricSetExporter(data_model);
                            exporter.export(writer);
                        }
                    }
                }

                // Incremented after the entry's pages and transactions are written, so numbering
                // follows the order of getProfileEntryDefinitions.
                entry_index++;
            }
        }
        catch (IOException e)
        {
            // An IOException in the try block is logged and then passed on to the caller, as is
            // an IOException from closing the stream in finally.
            Debug.log.out("TestResultsExporter.export()", e);
            throw e;
        }
        finally
        {
            // Closing the PrintWriter also closes the underlying stream; the second close on
            // outstream then has no further effect. PrintWriter does not throw IOException on
            // print, so write errors are not seen by the catch above.
            if (writer != null)
                writer.close();
            if (outstream != null)
                outstream.close();
        }
    }

    /**
     * Set once by the constructor; export can be called again and rewrites the file from the
     * start.
     */
    private LoadtestResult _result;
    private File _export_destination;
}
