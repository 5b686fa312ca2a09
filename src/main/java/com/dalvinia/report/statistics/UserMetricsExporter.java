package com.dalvinia.report.statistics;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.UserLevelMetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;

/**
 * Renders WebLoadTest user level metrics in a number of different formats.  
 *
 */
public class UserMetricsExporter {

	private LoadtestResult _result;
	
	private File _exportDestination;
	
	/** Export configuration */
	private ExportConfiguration _config;
	
	/**
	 * Passing a null config is allowed: export() then writes to exportDestination as it is, in
	 * TIME_SERIES format.
	 */
	public UserMetricsExporter(LoadtestResult result, 
			File exportDestination,
			ExportConfiguration config) 
	{
		_result = result;
		_exportDestination = exportDestination;
		_config = config;
	}
	
	/**
	 * Convenience constructor (defaults to TIME_SERIES format).
	 * 
	 * @param result the loadtest result to export
	 * @param exportDestination the custom export location file
	 */
	public UserMetricsExporter(LoadtestResult result, 
			File exportDestination) 
	{
		// Default to TIME_SERIES
		this(result, exportDestination, new ExportConfiguration(
				ExportFormat.TIME_SERIES, exportDestination, result.getName(), true));
	}
	
	/**
	 * Render the user level metrics.
	 * 
	 * @throws IOException
	 */
	public void export() throws IOException {
		FileOutputStream outstream = null;
		PrintWriter writer = null;
		
		// Get the actual file location (with format-specific suffix)
		File actualDestination = (_config != null) 
			? _config.getDestinationWithFormatSuffix()
			: _exportDestination;
		
		// Without a configuration, the time series format is used
		ExportFormat format = (_config != null) ? _config.getFormat() : ExportFormat.TIME_SERIES;
		
		try {
			// An existing file at the destination is overwritten, unless the configuration says
			// not to. If it cannot be opened, the FileNotFoundException (an IOException) is
			// logged and rethrown below.
			if (_config != null && !_config.isOverwriteExisting() && actualDestination.exists()) {
				throw new FileAlreadyExistsException(actualDestination.getPath());
			}
			outstream = new FileOutputStream(actualDestination);
			writer = new PrintWriter(outstream);
			
			// Dispatch to appropriate export method based on format
			Debug.log.out("UserMetricsExporter: Selected format = " + format);
			Debug.log.out("UserMetricsExporter: USER_LEVEL_AGGREGATE? " + (format == ExportFormat.USER_LEVEL_AGGREGATE));
			
			// Any format other than USER_LEVEL_AGGREGATE produces the time-series layout.
			if (format == ExportFormat.USER_LEVEL_AGGREGATE) {
				Debug.log.out("UserMetricsExporter: Calling exportUserLevelAggregate()");
				exportUserLevelAggregate(writer);
			} else {
				// Default to TIME_SERIES format
				Debug.log.out("UserMetricsExporter: Calling exportTimeSeries()");
				exportTimeSeries(writer);
			}
			
		} catch (IOException e) {
			Debug.log.out("UserMetricsExporter.export()", e);
			throw e;
		} finally {
			// Closing the writer also closes outstream, so the second close has no effect. The
			// separate outstream check covers the case where the writer was never created.
			if (writer != null) {
				writer.close();
			}
			if (outstream != null) {
				outstream.close();
			}
		}
	}
	
	/**
	 * Exports time-series metrics (summary table + table per testcase/page/transaction).
	 * This format shows metrics over time, with one row per sample.
	 * 
	 * @param writer the output stream
	 * @throws IOException
	 */
	private void exportTimeSeries(PrintWriter writer) throws IOException {
		// Export the loadtest metric set
		TestSummaryMetricDefinition summary_def = _result.getDefinition().getTestSummaryDefinition();
		// The summary table is written first. Each testcase, page and transaction table follows on
		// the same writer in definition order, each under its own heading line.
		MetricSetTabularModel data_model = new CustomMetricSetTabularModel(
				summary_def, _result.getMetricSetMap().getSet(summary_def.getSetId()), 
				PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
		
		MetricSetExporter exporter = new MetricSetExporter(data_model);
		exporter.export(writer);
		
		// Define an index so we can name each testcase relative to its order
		int entry_index = 0;
		
		// Now export each testcase
		for (ProfileEntryMetricSetDefinition entry_def : summary_def.getProfileEntryDefinitions()) {
			// Make sure each entry is named relative to its order.
			writer.print("\nTestcase: ");
			// The printed number starts at 1, so testcases that share a name stay distinguishable,
			// e.g. "Login (1)" and "Login (2)".
			writer.print(entry_def.getName() + " (" + (entry_index + 1) + ")");
			writer.print("\n");
			// Now export the testcase metric set
			data_model = new CustomMetricSetTabularModel(
					entry_def, _result.getMetricSetMap().getSet(	entry_def.getSetId()), 
					PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
			// A new model and exporter are built for every set. Only the writer is shared across
			// sections.
			exporter = new MetricSetExporter(data_model);
			exporter.export(writer);
			
			// Now export each page
			for (PageStepMetricSetDefinition page_def : entry_def.getPageStepMetricDefinitions()) {
				writer.print("\nPage: ");
				writer.print(page_def.getName());
				writer.print("\n");
				// Export page metric set
				data_model = new CustomMetricSetTabularModel(
						page_def, _result.getMetricSetMap().getSet(page_def.getSetId()), 
						PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);
				exporter = new MetricSetExporter(data_model);
				exporter.export(writer);
				
				// Only PageMetricSetDefinition carries transactions. Other page steps get a page
				// table and nothing below it.
				if (page_def instanceof PageMetricSetDefinition) {
					// Now export each transaction on the page
					for (TransactionMetricSetDefinition txn_def : ((PageMetricSetDefinition) page_def).getTransactionDefinitions()) {
						writer.print("\nTransaction: ");
						writer.print(txn_def.getName());
						writer.print("\n");
						data_model = new CustomMetricSetTabularModel(
								txn_def, _result.getMetricSetMap().getSet(txn_def.getSetId()), 
								PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
						exporter = new MetricSetExporter(data_model);
						exporter.export(writer);					
					}
				}
			}
			
			// This is incremented only after all pages of the entry, so every table of one
			// testcase is written under the same number.
			entry_index++;
		}
	}
	
	/**
	 * Exports user level aggregated metrics (user capacity analysis).
	 * This format shows metrics aggregated by concurrent user count, providing
	 * a capacity planning view.
	 * 
	 * @param writer the output stream
	 * @throws IOException
	 */
	private void exportUserLevelAggregate(PrintWriter writer) throws IOException {
		// Create analysis facade to get user levels
		LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(_result);
		// A null or empty list means no capacity analysis exists. The whole export then falls back
		// to time series.
		List<UserLevel> userLevels = analysisFacade.getAnalysisUserLevels();
		
		// Check if user level analysis is available
		if (userLevels == null || userLevels.isEmpty()) {
			// No user level data available - write message and fall back to TIME_SERIES
			writer.println(TextFactory.getText("UserLevelExport.no_data.title"));
			writer.println(TextFactory.getText("UserLevelExport.no_data.message"));
			writer.println();
			writer.println(TextFactory.getText("UserLevelExport.fallback.title"));
			writer.println(TextFactory.getText("UserLevelExport.fallback.message"));
			writer.println();
			
			// Fall back to TIME_SERIES export
			exportTimeSeries(writer);
			// The file now holds the explanatory lines followed by the time-series layout, even
			// though USER_LEVEL_AGGREGATE was requested.
			return;
		}
		
		// Export summary metrics aggregated by user level
		TestSummaryMetricDefinition summary_def = _result.getDefinition().getTestSummaryDefinition();
		IMetricSet summary_set = _result.getMetricSetMap().getSet(summary_def.getSetId());
		
		writer.println("Test Summary - Aggregated by User Level");
		// A set that cannot be aggregated does not stop the export. The helper writes a one-line
		// message in its place, and the remaining sets still follow.
		exportMetricSetByUserLevel(writer, analysisFacade, summary_def, summary_set, "Summary");
		
		// Define an index so we can name each testcase relative to its order
		int entry_index = 0;
		
		// Export user level metrics for each testcase
		for (ProfileEntryMetricSetDefinition entry_def : summary_def.getProfileEntryDefinitions()) {
			IMetricSet entry_set = _result.getMetricSetMap().getSet(entry_def.getSetId());
			
			// Testcases are numbered the same way as in the time-series layout.
			writer.println("\nTestcase: " + entry_def.getName() + " (" + (entry_index + 1) + ") - Aggregated by User Level");
			exportMetricSetByUserLevel(writer, analysisFacade, entry_def, entry_set, "Testcase");
			
			// Export user level metrics for each page
			for (PageStepMetricSetDefinition page_def : entry_def.getPageStepMetricDefinitions()) {
				IMetricSet page_set = _result.getMetricSetMap().getSet(page_def.getSetId());
				
				writer.println("\nPage: " + page_def.getName() + " - Aggregated by User Level");
				exportMetricSetByUserLevel(writer, analysisFacade, page_def, page_set, "Page");
				
				// Export user level metrics for each transaction
				if (page_def instanceof PageMetricSetDefinition) {
					for (TransactionMetricSetDefinition txn_def : ((PageMetricSetDefinition) page_def).getTransactionDefinitions()) {
						IMetricSet txn_set = _result.getMetricSetMap().getSet(txn_def.getSetId());
						
						writer.println("\nTransaction: " + txn_def.getName() + " - Aggregated by User Level");
						exportMetricSetByUserLevel(writer, analysisFacade, txn_def, txn_set, "Transaction");
					}
				}
			}
			
			entry_index++;
		}
	}
	
	/**
	 * Helper method to export a metric set aggregated by user level.
	 * If user level aggregation is not applicable or fails, writes a message and continues.
	 * 
	 * @param writer the output stream
	 * @param analysisFacade the analysis facade
	 * @param setDef the metric set definition
	 * @param metricSet the metric set
	 * @param metricType the type of metric set (for error messages)
	 */
	private void exportMetricSetByUserLevel(PrintWriter writer,
											LoadtestAnalysisFacade analysisFacade,
											MetricSetDefinition setDef,
											IMetricSet metricSet,
											String metricType)
	{
		// Exception is caught broadly so that a failure in one set leaves the rest of the file
		// intact. The failure is logged and also noted inline in the output.
		try {
			// Create user level aggregated analysis
			UserLevelMetricSetAnalysisFacade userLevelAnalysis = 
					new UserLevelMetricSetAnalysisFacade(analysisFacade, setDef, metricSet);
			
			// Get the aggregated metric set
			MetricSetDefinition aggregatedDef = userLevelAnalysis.getSetDefinition();
			// A set with zero samples is reported as not applicable, the same as a missing
			// definition or set.
			IMetricSet aggregatedSet = userLevelAnalysis.getMetricSet();
			
			// Check if aggregation produced valid results
			if (aggregatedDef == null || aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
				// User level aggregation not applicable - write message and continue
				writer.println(TextFactory.getText("UserLevelExport.strategy_not_applicable") + " (" + metricType + ")");
				return;
			}
			
			// Create table model for the aggregated data
			MetricSetTabularModel dataModel = new SimpleMetricSetTabularModel(aggregatedDef, aggregatedSet);
			
			// Export as CSV
			MetricRenderingContext context = CsvContext.INSTANCE;
			int rows = dataModel.getNumberRows();
			int columns = dataModel.getNumberColumns();
			
			// Move user level column to beginning
			int userLevelCol = columns - 1;
			// The user level is taken to be the last column and is written first. With 4 columns,
			// for example, the order is 3, 0, 1, 2. CsvContext renders each cell, and the commas
			// are added here.
			writer.print(dataModel.getColumnTitle(userLevelCol, context));
			for (int col = 0; col < userLevelCol; col++) {
				writer.print(",");
				writer.print(dataModel.getColumnTitle(col, context));
			}
			writer.println();
			
			for (int row = 0; row < rows; row++) {
				writer.print(dataModel.getValue(row, userLevelCol, context));
				for (int col = 0; col < userLevelCol; col++) {
					writer.print(",");
					writer.print(dataModel.getValue(row, col, context));
				}
				writer.println();
			}
			
		} catch (Exception e) {
			// Error during aggregation - write message and continue
			Debug.log.out("Error exporting " + metricType + " metrics by user level", e);
			// When the exception has no message, string concatenation writes "null" after the
			// dash.
			writer.println(TextFactory.getText("UserLevelExport.strategy_not_applicable") + " - " + e.getMessage());
		}
	}
}
