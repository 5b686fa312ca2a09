package com.dalvinia.report.statistics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;

/**
 * ServerMetricsExporter is responsible for exporting the server metrics data 
 * associated with the LoadTesting Result to a disk csv file
 * 
 */
public class ServerMetricsExporter {
	private LoadtestResult _result;
	private File _export_destination;
	private ExportConfiguration _configuration;
	private ServerMetricExportStrategy _exportStrategy;
	
	/**
	 * Construct a server metric exporter with the specified result that will be
	 * written to the specified file destination. Uses the default Time Series format.
	 * 
	 * @param result
	 * @param export_destination
	 */
	public ServerMetricsExporter(LoadtestResult result, File export_destination) {
		// result must not be null. Its name becomes the default base filename, and a null or blank
		// name makes ExportConfiguration throw IllegalArgumentException.
		_result = result;
		_export_destination = export_destination;
		
		// Create default configuration
		_configuration = new ExportConfiguration(
			ExportFormat.TIME_SERIES,
			export_destination,
			sanitizeFilename(result.getName()),
			false
		);
		
		// Default to time series strategy
		_exportStrategy = new TimeSeriesExportStrategy();
	}
	
	/**
	 * Construct a server metric exporter with the specified configuration.
	 * 
	 * @param result the loadtest result to export
	 * @param configuration the export configuration specifying format and destination
	 */
	public ServerMetricsExporter(LoadtestResult result, ExportConfiguration configuration) {
		_result = result;
		_configuration = configuration;
		// export() writes to this destination as given. The suffixed form from
		// getDestinationWithFormatSuffix() is not applied.
		_export_destination = configuration.getDestination();
		
		// Create appropriate strategy based on configuration
		switch (configuration.getFormat()) {
			case TIME_SERIES:
				_exportStrategy = new TimeSeriesExportStrategy();
				break;
			case USER_LEVEL_AGGREGATE:
				_exportStrategy = new UserLevelAggregateExportStrategy();
				break;
			default:
				// Fallback to time series strategy for any unsupported formats
				_exportStrategy = new TimeSeriesExportStrategy();
				break;
		}
	}
	
	/**
	 * Sets a custom export strategy for this exporter.
	 * 
	 * @param strategy the export strategy to use
	 */
	public void setExportStrategy(ServerMetricExportStrategy strategy) {
		// This replaces the strategy chosen from the configuration. The configuration's format
		// stays as it was.
		_exportStrategy = strategy;
	}

	/**
	 * This method wraps the Loadtest export to include all server metrics
	 * 
	 * @throws IOException
	 */
	public void export() throws IOException {
		FileOutputStream outstream = null;
		PrintWriter writer = null;
		
		try {
			// An existing file is kept unless the configuration allows overwriting it. When it
			// does, the stream is opened without appending, so the file is truncated.
			if (_export_destination.exists() && !_configuration.isOverwriteExisting()) {
				throw new FileAlreadyExistsException(_export_destination.getPath());
			}
			outstream = new FileOutputStream(_export_destination);
			// PrintWriter does not throw IOException on write errors, so failures while writing
			// rows do not reach the catch block below.
			writer = new PrintWriter(outstream);
			AllServersMetricDefinition serverDef = _result.getDefinition().getServerDefinition();
			List<ServerMetricDefinition> servers = serverDef.getServerMetricDefinitions();
			boolean firstServer = true;
			
			for (ServerMetricDefinition server: servers) {
				// Add spacing between servers
				if (!firstServer) {
					// A blank line separates servers. None comes before the first server or after
					// the last.
					writer.println();
				}
				firstServer = false;
				
				// Get metric data for this server
				IMetricSet metricSet = _result.getMetricSetMap().getSet(server.getSetId());
				
				// Use the configured export strategy
				_exportStrategy.export(writer, server, metricSet, _result);
			}
		}
		catch (IOException e) {
			Debug.log.out("ServerMetricsExporter.export()", e);
			// The exception is logged and rethrown, so the caller still sees the failure. The
			// finally block closes the streams in both cases.
			throw e;
		}
		finally {
			if (writer != null) {
				// Closing the writer flushes buffered output and also closes outstream. The second
				// close below then has no further effect.
				writer.close();
			}
			if (outstream != null) {
				outstream.close();
			}
		}
	}
	
	/**
	 * Sanitizes a filename by replacing invalid characters with underscores.
	 * 
	 * @param filename the filename to sanitize
	 * @return the sanitized filename
	 */
	public static String sanitizeFilename(String filename) {
		if (filename == null || filename.isEmpty()) {
			// Null and empty names are returned unchanged.
			return filename;
		}
		
		// Replace characters that are invalid in filenames
		String sanitized = filename
			.replace('<', '_')
			.replace('>', '_')
			.replace(':', '_')
			.replace('"', '_')
			.replace('/', '_')
			.replace('\\', '_')
			.replace('|', '_')
			.replace('?', '_')
			.replace('*', '_');
		
		return sanitized;
	}
	
	/**
	 * Create a sanitized CSV filename for server metrics export.
	 * 
	 * @param testName the test name to use in the filename
	 * @return sanitized filename for the CSV export
	 */
	public static String generateFilename(String testName) {
		String sanitizedName = sanitizeFilename(testName);
		// "Load: 10/20" gives "Load_ 10_20-server-metrics.csv". Unlike
		// ExportConfiguration.generateFilename, this never adds a format suffix.
		return sanitizedName + "-server-metrics.csv";
	}
}
