package com.dalvinia.report.statistics;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Strategy interface for exporting server metrics in different formats.
 * 
 * This interface follows the Strategy pattern to allow different export formats
 * (e.g., time series vs. user-level aggregated) to be implemented independently.
 * 
 */
public interface ServerMetricExportStrategy {
    
    /**
     * Exports the server metrics for a single server to the provided PrintWriter.
     * 
     * @param writer the PrintWriter to write the exported data to
     * @param server the server metric definition containing server information
     * @param metricSet the metric set containing the actual metric data
     * @param result the loadtest result containing test metadata (may be needed for user level data)
     * @throws IOException if an I/O error occurs during export
     */
    void export(PrintWriter writer, ServerMetricDefinition server, IMetricSet metricSet, LoadtestResult result) 
            throws IOException;
    
    /**
     * Returns the format type that this strategy handles.
     * 
     * @return the ExportFormat this strategy implements
     */
    ExportFormat getFormat();
    
    /**
     * Checks if this export strategy is applicable for the given test result.
     * 
     * For user-level export strategies, this typically requires that user-level 
     * load test data is available to construct the user-level aggregated view.
     * 
     * @param result the loadtest result to check
     * @param server the server metric definition to check
     * @return true if this strategy can handle the given data
     */
    boolean isApplicable(LoadtestResult result, ServerMetricDefinition server);
}
