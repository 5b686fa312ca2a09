package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class PerformanceGoalUserLevelSummary
{
    public PerformanceGoalUserLevelSummary(UserLevel level)
    {
        _level = level;
    }

    /**
     * Count the item as passed, failed or not evaluated, based on the analysis results of the samples for this user level.
     * 
     * @param item
     * @param pga_metricset_definition
     * @param pga_metricset 
     */
    public void analyze(Object item, MetricSetDefinition pga_metricset_definition, MetricSet pga_metricset)
    {
        // analyze the metric samples for the current user level
        int levelx = pga_metricset_definition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        // Every sample for this summary's user level is scanned in order. The first non-passing
        // analysis cell found decides the outcome, so an item is counted exactly once. A
        // NOT_EVALUATED cell met before a FAILED cell makes the item not evaluated.
        for (int i = 0; i < pga_metricset.getNumberSamples(); ++i) {
            Sample s3 = pga_metricset.getSample(i);
            UserLevel level = (UserLevel)s3.getMetric(levelx);
            // Samples for other user levels are ignored. If no sample matches this level, the item
            // falls through and counts as passed.
            if (level.equals(_level)) {
                for (int j = 0; j < pga_metricset_definition.getNumberDefinitions(); ++j) {
                    MetricDefinition d = pga_metricset_definition.getDefinition(j);
                    // Only analysis columns are tested; the user-level column is skipped.
                    if (d instanceof PerformanceAnalysisMetricDefinition) {
                        PerformanceAnalysisResult m = (PerformanceAnalysisResult)s3.getMetric(j);
                        if (m.getStatus() == PerformanceAnalysisResult.Status.NOT_EVALUATED) {
                            ++_not_evaled;
                            _items_not_evaled.add(item);
                            return;
                        }
                        else if (m.getStatus() == PerformanceAnalysisResult.Status.FAILED) {
                            ++_failures;
                            _items_failed.add(item);
                            return;
                        }
                    }
                }
            }
        } // outer for-loop

        // Reached only when every analysis cell of every matching sample is PASSED, or when there
        // are none.
        ++_passes;
    } // analyze()

    
    public int getNumberItemsPassed()        { return _passes; }
    public int getNumberItemsFailed()        { return _failures; }
    public int getNumberItemsNotEvaluated()  { return _not_evaled; }

    @Override
    public String toString()
    {
        return "Users: " + _level + ", passed=" + _passes + ", failed=" + _failures + ", n/a=" + _not_evaled;
    }
    
    public UserLevel getUserLevel()  { return _level; }

    /**
     * These are the live lists, filled in the order items were analyzed.
     */
    public List<Object> getItemsFailed()       { return _items_failed; }
    public List<Object> getItemsNotEvaluated() { return _items_not_evaled; }
    
    
    private int _passes     = 0;
    private int _failures   = 0;
    private int _not_evaled = 0;
    
    List<Object> _items_failed    = new ArrayList<Object>();
    List<Object> _items_not_evaled = new ArrayList<Object>();
    
    private UserLevel _level;
}
