/*
 * A metric definition that also carries a PerformanceAnalyzer. PerformanceGoalUserLevelSummary
 * recognises these definitions by type and reads their sample values as PerformanceAnalysisResult
 * statuses.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;

import java.awt.Color;

public class PerformanceAnalysisMetricDefinition extends CustomMetricDefinition {
   public PerformanceAnalysisMetricDefinition(String id,
                                              String name,
                                              String description,
                                              Color color,
                                              boolean numeric,
                                              MetricRenderer renderer,
                                              PerformanceAnalyzer analyzer)
   {
      super(id, name, description, color, numeric, renderer);
      // The analyzer is stored as given and only exposed through getAnalyzer; nothing here invokes
      // it.
      _analyzer = analyzer;
   }
   public PerformanceAnalyzer getAnalyzer() { return _analyzer; }

   private PerformanceAnalyzer _analyzer;
}
