/*
 * Adapts the page-level analysis facade to a single step of a stepped testcase. Name, baseline
 * duration, performance goal and goal target are all taken from a Step, and URL fields report
 * "n/a". Each lookup resolves the step again from the testcase by the id of the step stored in the
 * set definition, and uses the stored step if the testcase no longer has it. Goal metrics are
 * computed by PerformanceAnalysisMetricSetFactory from the user level metrics, the testcase, the
 * step and the given goals.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;

/**
 * Step version of PageStepAnalysisFacade.
 */
public class StepAnalysisFacade extends PageStepAnalysisFacade {

    public StepAnalysisFacade(StepMetricSetDefinition set_def, IMetricSet set, SteppedTestcase testcase, int number, 
                              LoadtestAnalysisFacade test_analysis, ProfileEntryAnalysisFacade entry) 
    {
        super(set_def, set, testcase, number, test_analysis, entry);
        // Kept as the fallback and as the source of the step id used by getStep.
        _step = set_def.getStep();
    }
    
    @Override
    public String getBaselineDuration()
    {
        Long duration = getStep().getDuration();
        // A missing or negative recorded duration is shown as "n/a"; any other value is formatted
        // as a duration string.
        if (duration == null || duration < 0) return "n/a";
        return DateUtil.toDurationString(duration.longValue(), 2);
    }

    @Override
    public String getPerformanceGoal()
    {
        PageDurationGoal goal = _testcase.getDurationGoal(getStep());
        // A step whose goal is a NoPageDurationGoal has no maximum duration, so the localized
        // "n/a" is returned instead.
        if (goal instanceof NoPageDurationGoal) {
            return TextFactory.getText("n/a");
        }
        return DateUtil.toDurationString(goal.getMaxDuration(), 2);
    }
    
    @Override
    public long getBaselineDurationValue()
    {
        // Only null maps to 0 here; a negative duration is returned unchanged, unlike the text
        // form.
        Long duration = getStep().getDuration();
        if (duration != null) {
            return duration.longValue();
        }
        return 0;
    }
    
    @Override
    public String getBaselineDurationUnformatted()
    {
        return "n/a";
    }
    
    public String getUrl()
    {
        return "n/a";
    }
    
    @Override
    public  String getName()
    {
        return getStep().getDescription();
    }
    
    @Override
    public Object getPerformanceGoalTarget()
    {
        return getStep();
    }
    
    @Override
    protected IMetricSet createPerformanceGoalMetricSet(ArrayList<PerformanceGoal> goals, 
                                                        MetricSetDefinition perfgoal_definition)
    {
        return PerformanceAnalysisMetricSetFactory.analyzePerformance(
            perfgoal_definition, 
            getUserLevelMetricSetDefinition(), 
            getUserLevelMetricSet(), 
            (SteppedTestcase)_testcase, getStep(), goals);
    }

    private Step getStep() {
        // The testcase's current step with the same id is preferred, so edits made to the step in
        // the testcase show up here.
        Step step = ((SteppedTestcase)getTestcase()).getStep(_step.toStepID());
        if (step == null) { // fall back to the step of the set definition
            step = _step;
        }
        return step;
    }

    private Step _step;

}
