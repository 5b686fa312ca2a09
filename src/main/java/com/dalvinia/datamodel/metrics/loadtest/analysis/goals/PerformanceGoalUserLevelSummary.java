/*
 * Classifies analysed items (the test, page or transaction facades) against a single user level,
 * counting each analyze call as exactly one pass, failure or not-evaluated outcome and keeping the
 * items that did not pass. analyze scans the samples of the item's metric set whose USER_LEVEL
 * value equals this level and inspects every column defined by a
 * PerformanceAnalysisMetricDefinition; the first non-passing result decides the outcome.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class PerformanceGoalUserLevelSummary {
    public PerformanceGoalUserLevelSummary(UserLevel level) {
        _level = level;
    }
    
    /**
     * Samples are checked in order and, within a sample, definitions in order, so a NOT_EVALUATED
     * column ahead of a FAILED one makes the item not evaluated. If no sample matches this level,
     * nothing is checked and the item counts as passed.
     */
    public void analyze(Object item, MetricSetDefinition set_def, IMetricSet metric_set) {
        // The user level column's position is looked up in the set definition, so metric sets with
        // different column layouts can be passed in.
        int userlevel_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        for (int sample_index=0; sample_index < metric_set.getNumberSamples(); sample_index++) {
            ISample sample = metric_set.getSample(sample_index);
            UserLevel sample_level = (UserLevel) sample.getMetric(userlevel_index);
            if (sample_level.equals(_level)) {
                /*
                 * sample matches user level we are analyzing
                 * - check each analysis metric for a not evaluated or failed result
                 */
                for (int metric_index = 0; metric_index < set_def.getNumberDefinitions(); metric_index++) {
                    MetricDefinition metric_def = set_def.getDefinition(metric_index);
                    
                    if (metric_def instanceof PerformanceAnalysisMetricDefinition) {
                        // Only columns whose definition is a PerformanceAnalysisMetricDefinition
                        // are read, as PerformanceAnalysisResult values; all other columns are
                        // ignored.
                        PerformanceAnalysisResult result = (PerformanceAnalysisResult) sample.getMetric(metric_index);
                        if (result.getStatus() == PerformanceAnalysisResult.Status.NOT_EVALUATED) {
                            _not_evaled++;
                            _items_not_evaled.add(item);
                            // Returning at once keeps each call counted once and its item in at
                            // most one list, even when several samples or columns fail.
                            return;
                        }
                        
                        if (result.getStatus() == PerformanceAnalysisResult.Status.FAILED) {
                            _failures++;
                            _items_failed.add(item);
                            return;
                        }
                    }
                }
            }
        }
        
        /*
         * no analysis result at this user level was not evaluated or failed, so the item passed
         */
        _passes++;
    }
    
    public int getNumberItemsPassed() {
        return _passes;
    }
    
    public int getNumberItemsFailed() {
        return _failures;
    }
    
    public int getNumberItemsNotEvaluated() {
        return _not_evaled;
    }
    
    @Override
    public String toString() {
        return "Users: " + _level + 
                ", passed=" + _passes +
                ", failed=" + _failures +
                ", n/a=" + _not_evaled;
    }
    
    public UserLevel getUserLevel() {
        return _level;
    }
    
    public List<Object> getItemsFailed() {
        return _items_failed;
    }
    
    public List<Object> getItemsNotEvaluated() {
        return _items_not_evaled;
    }
    
    private UserLevel _level;
    private int _passes = 0;
    private int _failures = 0;
    private int _not_evaled = 0;
    /**
     * Package-visible lists of the objects passed to analyze, in call order.
     */
    List<Object> _items_failed = new ArrayList<>();
	List<Object> _items_not_evaled = new ArrayList<>();
}
