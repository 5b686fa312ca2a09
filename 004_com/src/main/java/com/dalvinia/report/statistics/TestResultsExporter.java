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

/**
 * TestResultsExporter is responsible for exporting the Loadtesting result to 
 * a single disk csv file
 * 
 */
public class TestResultsExporter {
	private LoadtestResult _result;
	private File _export_destination;
	
	/**
	 * Construct a test result exporter with the specified result that will be
	 * written to the specified file destination.
	 * 
	 * @param result
	 * @param export_destination
	 */
	public TestResultsExporter(LoadtestResult result, File export_destination) {
		_result = result;
		_export_destination = export_destination;
	}

	/**
	 * This method outputs the _result to a single csv file with the profile
	 * being the top-level summary, then listing the testcases, pages and txns
	 * 
	 * @throws IOException
	 */
	public void export() throws IOException {
		FileOutputStream outstream = null;
		PrintWriter writer = null;
		
		try {
			outstream = new FileOutputStream(_export_destination);
			writer = new PrintWriter(outstream);
			// Print the profile level summary data
			TestSummaryMetricDefinition summary_def = _result.getDefinition().getTestSummaryDefinition();
			// The first table is the test summary using DEFAULT_SUMMARY_METRICS. The testcase,
			// page and transaction tables below each use their own metric list.
			MetricSetTabularModel data_model = new CustomMetricSetTabularModel(
					summary_def,
					_result.getMetricSetMap().getSet(summary_def.getSetId()),
					PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
			MetricSetExporter exporter = new MetricSetExporter(data_model);
			exporter.export(writer);
			// entry_index only numbers testcase headers, counting from 1. Entries with the same
			// name stay distinguishable, e.g. "Testcase: Login (2)".
			int entry_index = 0;
			for (ProfileEntryMetricSetDefinition entry_def: summary_def.getProfileEntryDefinitions()) {
				// Each header starts with a newline so it sits on its own line after the previous
				// table.
				writer.print("\nTestcase: ");
				writer.print(entry_def.getName() + " (" + (entry_index+1) +")");
				writer.print("\n");
				// Print the testcase level metrics data
				data_model = new CustomMetricSetTabularModel(
						entry_def,
						_result.getMetricSetMap().getSet(entry_def.getSetId()),
						PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
				exporter = new MetricSetExporter(data_model);
				exporter.export(writer);
				// Print the page metrics data
				for (PageStepMetricSetDefinition page_def: entry_def.getPageStepMetricDefinitions()) {
					writer.print("\nPage: ");
					writer.print(page_def.getName());
					writer.print("\n");
					data_model = new CustomMetricSetTabularModel(
							page_def,
							_result.getMetricSetMap().getSet(page_def.getSetId()),
							PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);
					exporter = new MetricSetExporter(data_model);
					exporter.export(writer);
					// Print the Sub Page Transaction metrics data
					if (page_def instanceof PageMetricSetDefinition) {
						for (TransactionMetricSetDefinition txn_def: ((PageMetricSetDefinition)page_def).getTransactionDefinitions()) {
							writer.print("\nTransaction: ");
							writer.print(txn_def.getName());
							writer.print("\n");
							data_model = new CustomMetricSetTabularModel(
									txn_def,
									_result.getMetricSetMap().getSet(txn_def.getSetId()),
									PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
							exporter = new MetricSetExporter(data_model);
							exporter.export(writer);
						}
					}
				}
				entry_index++;
			}
		}
		catch (IOException e) {
			// The exception is logged and rethrown, so callers learn the file was not written.
			Debug.log.out("TestResultsExporter.export()", e);
			throw e;
		}
		finally {
			if (writer != null) {
				// Closing the writer flushes everything the exporters printed.
				writer.close();
			}
			if (outstream != null) {
				outstream.close();
			}
		}
	}
}
