package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.ISample;

import java.util.List;

/**
 * An instance of this class is a stateful object: it is initialized, analyzes samples, and then reports its result.
 */
public interface PerformanceAnalyzer
{
    /**
     * Get the analyzer ready, since it's a stateful object.  This will be called before any calls to {@link #analyze}.
     */
    public void init();


    /**
     * Get the result of the analysis stored in instance state, after all calls to analyze() have been made.
     * @return 
     */
    public PerformanceAnalysisResult getResult();


    /**
     * Lifecycle: init(), then analyze() calls, then getResult(). In the factory, one instance per
     * analysis column is reused for every sample, with init() run before each sample.
     */
    public String getName();

    public String getDescription();

    /**
     * Used as the metric definition id of the analyzer's column.
     */
    public String getId();


    /**
     * Analyze a sample against the given performance goals, updating the instance state.
     * 
     * <p>getResult() must be called after all calls to analyze(), to get the state of the analysis.</p>
     * 
     * @param metric_set_definition - the definition of the input sample
     * @param input_samples - the sample to analyze
     * @param performance_goals - the goals to analyze against
     */
    public void analyze(MetricSetDefinition metric_set_definition, ISample input_samples, List<PerformanceGoal> performance_goals);

}
