package com.dalvinia.report.statistics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Time series export strategy that provides traditional time-based metric export.
 * 
 * This strategy exports all time series data from the metric set
 * without any aggregation or transformation.
 * 
 */
public class TimeSeriesExportStrategy implements ServerMetricExportStrategy {
    
    /**
     * Every server block starts with a "Server:" line, even with no data or a failed export, so
     * the file always holds one block per server.
     */
    @Override
    public void export(PrintWriter writer, ServerMetricDefinition server, IMetricSet metricSet, LoadtestResult result) 
            throws IOException {
        // Print server header
        writer.println("Server: " + server.getName());
        
        // Handle case where no metric data is available
        if (metricSet == null || metricSet.getNumberSamples() == 0) {
            // A null set and an empty set produce the same single line. The data model is never
            // built for them.
            writer.println("No metrics data available");
            return;
        }
        
        try {
            // Get all metric definitions from the server
            MetricDefinition[] metricDefs = getServerMetricDefinitions(server);
            
            // Create data model for the metrics
            MetricSetTabularModel dataModel = new CustomMetricSetTabularModel(
                server,
                metricSet,
                metricDefs
            );
            
            // Export the tabular model data
            MetricSetExporter exporter = new MetricSetExporter(dataModel);
            exporter.export(writer);
            
        } catch (Exception e) {
            // Failures are limited to this server, so the remaining servers are still written.
            // Rows printed before the failure stay in the output, above this message.
            Debug.log.out("Error exporting server " + server.getName(), e);
            writer.println("Error exporting metrics for this server");
        }
    }
    
    @Override
    public ExportFormat getFormat() {
        return ExportFormat.TIME_SERIES;
    }
    
    @Override
    public boolean isApplicable(LoadtestResult result, ServerMetricDefinition server) {
        // Time series export is applicable as long as a metric set exists
        if (result == null || server == null) {
            return false;
        }
        
        try {
            // Check if metric set exists for this server
            IMetricSet metricSet = result.getMetricSetMap().getSet(server.getSetId());
            // This only checks that the set exists. An empty set still counts as applicable, and
            // export() then prints the no-data line.
            return metricSet != null;
        } catch (Exception e) {
            Debug.log.out("Error checking applicability", e);
            return false;
        }
    }
    
    /**
     * Gets the metric definitions for the server, using defaults if none are configured.
     * 
     * @param server the server definition
     * @return array of metric definitions to export
     */
    private MetricDefinition[] getServerMetricDefinitions(ServerMetricDefinition server) {
        List<MetricDefinition> defs = server.getDefinitionList();
        MetricDefinition[] metricDefs = defs.toArray(new MetricDefinition[0]);
        
        // If no specific metrics are defined, use defaults
        if (metricDefs == null || metricDefs.length == 0) {
            // When the server defines no metrics, the summary defaults are exported, so the table
            // always has metric columns.
            metricDefs = PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS;
        }
        
        return metricDefs;
    }
}
