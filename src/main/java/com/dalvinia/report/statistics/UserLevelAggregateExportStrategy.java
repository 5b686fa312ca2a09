package com.dalvinia.report.statistics;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.UserLevelMetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * User-level aggregate export strategy that transforms time-based metrics into user-count-based format.
 * 
 * This strategy uses the UserLevelMetricSetAnalysisFacade to provide a user-level
 * perspective where metric values are grouped by the number of active users.
 * 
 */
public class UserLevelAggregateExportStrategy implements ServerMetricExportStrategy {
    
    /**
     * As in the time series strategy, a "Server:" line opens the block whatever follows.
     */
    @Override
    public void export(PrintWriter writer, ServerMetricDefinition server, IMetricSet metricSet, LoadtestResult result) 
            throws IOException {
        // Print server header
        writer.println("Server: " + server.getName());
        
        // Handle case where no metric data is available
        if (metricSet == null || metricSet.getNumberSamples() == 0) {
            writer.println("No metrics data available");
            return;
        }
        
        try {
            // The facade is built from the whole result, so user levels cover the whole test. Only
            // the aggregated set below is specific to this server.
            LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(result);
            List<UserLevel> userLevels = analysisFacade.getAnalysisUserLevels();
            
            // Check if user level data is available
            if (userLevels == null || userLevels.isEmpty()) {
                // With no user levels, the block holds a localized title and message, a blank line
                // and a fallback title, with no table.
                writer.println(TextFactory.getText("UserLevelExport.no_data.title"));
                writer.println(TextFactory.getText("UserLevelExport.no_data.message"));
                writer.println();
                writer.println(TextFactory.getText("UserLevelExport.fallback.title"));
                return;
            }
            
            // Create user-level analysis facade for this specific server
            UserLevelMetricSetAnalysisFacade userLevelAnalysis = 
                new UserLevelMetricSetAnalysisFacade(analysisFacade, server, metricSet);
            
            // Get the aggregated data
            MetricSetDefinition aggregatedDef = userLevelAnalysis.getSetDefinition();
            IMetricSet aggregatedSet = userLevelAnalysis.getMetricSet();
            
            // An aggregation with no rows gets a single not-applicable line instead of a table
            // with only a header.
            if (aggregatedDef == null || aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
                writer.println(TextFactory.getText("UserLevelExport.strategy_not_applicable"));
                return;
            }
            
            // Create data model from aggregated data
            MetricSetTabularModel dataModel = new SimpleMetricSetTabularModel(aggregatedDef, aggregatedSet);
            
            // Use CSV context for proper formatting
            MetricRenderingContext context = CsvContext.INSTANCE;
            
            // Export in tabular format with Users as the FIRST column (swapped orientation)
            int numberRows = dataModel.getNumberRows();
            int numberColumns = dataModel.getNumberColumns();
            
            // Print headers with "Users" as the first column
            int usersColumnIndex = numberColumns - 1; // "Users" is the last column in the definition
            // This relies on the aggregated definition putting Users in the last column. With
            // columns [A, B, C, Users], the header is "Users,A,B,C" and every row is reordered the
            // same way.
            writer.print(dataModel.getColumnTitle(usersColumnIndex, context));
            
            // Print other metric column headers  
            for (int col = 0; col < usersColumnIndex; col++) {
                writer.print(",");
                writer.print(dataModel.getColumnTitle(col, context));
            }
            writer.println();
            
            // Print data rows with user count first
            for (int row = 0; row < numberRows; row++) {
                // Print the user count (Users column) first
                writer.print(dataModel.getValue(row, usersColumnIndex, context));
                
                // Print other metric column values
                for (int col = 0; col < usersColumnIndex; col++) {
                    writer.print(",");
                    // Values are printed as CsvContext renders them. No further quoting is added
                    // here.
                    writer.print(dataModel.getValue(row, col, context));
                }
                writer.println();
            }
            
        } catch (Exception e) {
            Debug.log.out("Error exporting aggregated metrics for server " + server.getName(), e);
            // Any failure is logged and reported on one line with the server name, so the other
            // servers still export. Rows already printed stay above it.
            writer.println(TextFactory.getText("UserLevelExport.strategy_not_applicable") + ": " + server.getName());
        }
    }
    
    @Override
    public ExportFormat getFormat() {
        return ExportFormat.USER_LEVEL_AGGREGATE;
    }
    
    @Override
    public boolean isApplicable(LoadtestResult result, ServerMetricDefinition server) {
        // This strategy requires user-level data to be available
        if (result == null) {
            return false;
        }
        
        try {
            LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(result);
            List<UserLevel> userLevels = analysisFacade.getAnalysisUserLevels();
            // The server argument is not consulted: availability depends only on test-wide user
            // levels. Like export(), this builds a new LoadtestAnalysisFacade on each call.
            return userLevels != null && !userLevels.isEmpty();
        } catch (Exception e) {
            Debug.log.out("Error checking user level data availability", e);
            return false;
        }
    }
}
