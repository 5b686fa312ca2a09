/*
 * Builds metric set definitions whose analyzer columns are performance analyzers, then runs those
 * analyzers over user-level samples to produce goal-compliance metric sets. For each sample index,
 * every analyzer is reset with init, fed the sample and the applicable goals with analyze
 * (possibly once per page and transaction), and then read with getResult into a new Sample. The
 * analyzers hold state between these calls, so the init, analyze, getResult order must be kept.
 * Page, step and transaction duration goals from the testcase are added to the caller's goal list
 * only for the duration of one analysis. mergePerformanceAnalysis combines several compliance sets
 * sample by sample, where a failure overrides anything and a pass only fills a not-evaluated slot.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceAnalysisResultRenderer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class PerformanceAnalysisMetricSetFactory
{
    /**
     * Produces a definition whose first column is USER_LEVEL, followed by one column per analyzer
     * in list order, each keyed by the analyzer's id and drawn with the shared result renderer.
     */
    public static MetricSetDefinition createMetricSetDefinition(List<PerformanceAnalyzer> methods)
    {
        MetricSetDefinition set_def = new MetricSetDefinition(0);
        // USER_LEVEL is not a PerformanceAnalysisMetricDefinition, so
        // buildPerformanceGoalComplianceSample copies it from the analysed sample and
        // mergePerformanceAnalysis seeds it from the merge samples, rather than asking an analyzer
        // for it.
        set_def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
        
        CustomMetricDefinition metric_def;
        for(PerformanceAnalyzer method : methods)
        {        	
            // The analyzer instance itself is stored in the definition, so every later analysis
            // that uses this definition works on that same object; this is why clearMethods runs
            // before each sample.
            metric_def = new PerformanceAnalysisMetricDefinition(method.getId(), method.getName(), method.getDescription(), Color.BLACK, false, PerformanceAnalysisResultRenderer.INSTANCE, method);
            set_def.addDefinition(metric_def);
        }
        
        return set_def;
    }
    
    /**
     * Produces one compliance sample per sample of target_set, in the same order; for example, 3
     * input samples give 3 output samples. When txn is non-null the transaction's duration goal is
     * used, otherwise the page's duration goal.
     */
    public static IMetricSet analyzePerformance(MetricSetDefinition performance_goal_compliance_setdef, MetricSetDefinition setdef_to_analyze, IMetricSet target_set, HTTPTestCase testcase, WebPage page, 
            HttpTransaction txn, ArrayList<PerformanceGoal> goals)
    {
        IMetricSet set = new MetricSet(performance_goal_compliance_setdef);
        
        for(ISample sample : target_set.getSampleList())
        {
            // Resets every analyzer before this sample's analyze calls, so this sample's results
            // are not mixed with the previous sample's state.
            clearMethods(performance_goal_compliance_setdef);
            if(txn == null)
                analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, goals, testcase, page);
            else
                analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, goals, testcase, txn);
            // getResult is read only after the analysis above, so the new sample holds this
            // sample's outcome.
            set.addSample(buildPerformanceGoalComplianceSample(performance_goal_compliance_setdef, setdef_to_analyze, sample));
        }
        
        return set;
    }  
    
    /**
     * Same per-sample flow as above, with the duration goal looked up for a step of a stepped
     * testcase.
     */
    public static IMetricSet analyzePerformance(MetricSetDefinition performance_goal_compliance_setdef, MetricSetDefinition setdef_to_analyze, IMetricSet target_set, SteppedTestcase testcase, Step step, 
            ArrayList<PerformanceGoal> goals)
    {
        IMetricSet set = new MetricSet(performance_goal_compliance_setdef);
        
        for(ISample sample : target_set.getSampleList())
        {
            clearMethods(performance_goal_compliance_setdef);
            analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, goals, testcase, step);
            set.addSample(buildPerformanceGoalComplianceSample(performance_goal_compliance_setdef, setdef_to_analyze, sample));
        }
        
        return set;
    }    

    /**
     * For each sample index, analyses every page or step of the profile entry and every
     * transaction of each page, all feeding the same analyzers, so one compliance sample sums up
     * the whole entry at that index. Page-level analysis is skipped for pages whose goal is
     * NoPageDurationGoal, but their transactions are still analysed.
     */
    public static IMetricSet analyzePerformance(MetricSetDefinition performance_goal_compliance_setdef, ProfileEntryAnalysisFacade profile_entry_analysis, List<PerformanceGoal> page_goals, List<PerformanceGoal> txn_goals)
    {
        IMetricSet performance_goal_compliance = new MetricSet(performance_goal_compliance_setdef);           
        
        // Requires at least one page. The first page's sample count is used for all pages and
        // transactions, so they are expected to hold matching samples at each index.
        int number_samples = profile_entry_analysis.getPages().get(0).getUserLevelMetricSet().getNumberSamples();
        ITestcase testcase = profile_entry_analysis.getProfileEntry().getITestcase();
        for(int sample_num=0; sample_num < number_samples; sample_num++)
        {
            clearMethods(performance_goal_compliance_setdef);
            
            ISample sample = null; 
            MetricSetDefinition setdef_to_analyze = null;
            for(PageStepAnalysisFacade page : profile_entry_analysis.getPages())
            {  
                // if performance goals aren't applied to the given page, we skip the analysis for the page
                PageDurationGoal performance_goal = testcase.getDurationGoal(page.getPerformanceGoalTarget());
                if(performance_goal instanceof NoPageDurationGoal == false)
                {
                    sample = page.getUserLevelMetricSet().getSample(sample_num);
                    setdef_to_analyze = page.getUserLevelMetricSetDefinition();
                    
                    analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, page_goals, testcase, page.getPerformanceGoalTarget());   
                }
                
                // Only PageAnalysisFacade carries transactions; other page-step kinds contribute
                // just their own page-level analysis.
                if(page instanceof PageAnalysisFacade)
                {
                    for(TransactionAnalysisFacade txn : ((PageAnalysisFacade)page).getTransactions())
                    {  
                        sample = txn.getUserLevelMetricSet().getSample(sample_num);
                        setdef_to_analyze = txn.getUserLevelMetricSetDefinition();
                        // Transactions take txn_goals plus their own transaction duration goal,
                        // separate from the page_goals used above.
                        analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, txn_goals, (HTTPTestCase)testcase, txn.getTransaction()); 
                    }                    
                }
            }
            
            // This stays null when every page was skipped and no page had transactions. No sample
            // is added for that index, so the result can hold fewer samples than number_samples.
            if(setdef_to_analyze != null)
            {
                // since sample and setdef_to_analyze will remain pointing at the last values set above, we know
                // those are exactly what we want
                performance_goal_compliance.addSample(buildPerformanceGoalComplianceSample(performance_goal_compliance_setdef, setdef_to_analyze, sample));
            }
        }
        
        return performance_goal_compliance;            
    }
    
    /**
     * Applies only the parent profile's failure rate goal to the test-wide user-level samples.
     * When the profile has no such goal, no analyzer runs and the returned set is empty.
     */
    public static IMetricSet analyzePerformance(MetricSetDefinition analysis_results_setdef, LoadtestAnalysisFacade test_analysis)
    {
        IMetricSet set = new MetricSet(analysis_results_setdef);  
        
        int number_samples = test_analysis.getUserLevelMetricSet().getNumberSamples();        
        List<PerformanceGoal> summary_goals = new ArrayList<PerformanceGoal>();
        if(test_analysis.getResult().getParentProfile().getFailureRateGoal() != null)
            summary_goals.add(test_analysis.getResult().getParentProfile().getFailureRateGoal());
        
        ISample sample;
        MetricSetDefinition setdef_to_analyze;
        for(int sample_num=0; sample_num < number_samples; sample_num++)
        {
            clearMethods(analysis_results_setdef);
            
            sample = null; 
            setdef_to_analyze = null;
            
            // With no summary goals, setdef_to_analyze stays null and the check below adds nothing
            // for this index.
            if(summary_goals.size() > 0)
            {
                sample = test_analysis.getUserLevelMetricSet().getSample(sample_num);
                setdef_to_analyze = test_analysis.getUserLevelMetricSetDefinition(); 
                analyzeSample(analysis_results_setdef, setdef_to_analyze, sample, summary_goals);
            } 
            
            if(setdef_to_analyze != null)
            {
                // since sample and setdef_to_analyze will remain pointing at the last values set above, we know
                // those are exactly what we want
                set.addSample(buildPerformanceGoalComplianceSample(analysis_results_setdef, setdef_to_analyze, sample));
            }
        }
        return set;            
    }       
    
    /**
     * Appends the testcase's page duration goal for target (a page or a step) to the caller's
     * list, analyses, and then removes it again, so the list must accept add and remove. A
     * NoPageDurationGoal adds nothing, but the analysis still runs with the remaining goals.
     */
    private static void analyzeSample(MetricSetDefinition performance_goal_compliance_setdef, MetricSetDefinition target_set_def, ISample sample, List<PerformanceGoal> goals, ITestcase testcase, Object target)
    {
        PageDurationGoal goal = testcase.getDurationGoal(target);
        if(goal instanceof NoPageDurationGoal)
            goal = null;
        else        
            goals.add(goal);
        analyzeSample(performance_goal_compliance_setdef, target_set_def, sample, goals);
        if(goal != null)
            goals.remove(goal);         
    }
    
    /**
     * Transaction counterpart of the method above: the transaction duration goal is present in
     * goals only while the analyzers run.
     */
    private static void analyzeSample(MetricSetDefinition performance_goal_compliance_setdef, MetricSetDefinition target_set_def, ISample sample, List<PerformanceGoal> goals, HTTPTestCase testcase, HttpTransaction txn)
    {
        TransactionDurationGoal goal = testcase.getTransactionDurationGoal(txn);
        if(goal instanceof NoTransactionDurationGoal)
            goal = null;
        else        
            goals.add(goal);
        analyzeSample(performance_goal_compliance_setdef, target_set_def, sample, goals);
        if(goal != null)
            goals.remove(goal);      
    }
    
    /**
     * Calls analyze on the analyzer of every analyzer column and ignores other columns such as
     * USER_LEVEL. Repeated calls for the same sample index add to the same analyzer state until
     * the next init.
     */
    private static void analyzeSample(MetricSetDefinition performance_goal_compliance_setdef, MetricSetDefinition target_set_def, ISample sample, List<PerformanceGoal> goals)
    {
        int num_metrics = performance_goal_compliance_setdef.getNumberDefinitions();
        MetricDefinition metric_def;
        for(int i=0; i < num_metrics; i++)
        {
            metric_def = performance_goal_compliance_setdef.getDefinition(i);
            if(metric_def instanceof PerformanceAnalysisMetricDefinition)
                ((PerformanceAnalysisMetricDefinition)metric_def).getAnalyzer().analyze(target_set_def, sample, goals);            
        }        
    }

    /**
     * Builds one column per definition. Analyzer columns take getResult. Every other column is
     * copied from the analysed sample by finding the same definition in setdef_to_analyze; for
     * example, if USER_LEVEL sits at index 4 of that set, column 0 receives the sample's metric 4.
     */
    private static ISample buildPerformanceGoalComplianceSample(MetricSetDefinition performance_goal_compliance_setdef, MetricSetDefinition setdef_to_analyze, ISample sample)
    {
        int num_metrics = performance_goal_compliance_setdef.getNumberDefinitions();        
        ISample new_sample = new Sample(num_metrics);
        MetricDefinition metric_def;
        for(int i=0; i < num_metrics; i++)
        {
            metric_def = performance_goal_compliance_setdef.getDefinition(i);
            if(metric_def instanceof PerformanceAnalysisMetricDefinition)
                new_sample.setMetric(i, ((PerformanceAnalysisMetricDefinition)metric_def).getAnalyzer().getResult());
            else
                new_sample.setMetric(i, sample.getMetric(setdef_to_analyze.findDefinitionIndex(metric_def)));
        }
        
        return new_sample;
    }
    
    private static void clearMethods(MetricSetDefinition result_set_def)
    {
        // each metric def supplies the object performing its analysis
        for(MetricDefinition metric_def : result_set_def.getDefinitionList())
        {
            if(metric_def instanceof PerformanceAnalysisMetricDefinition)
            {
                ((PerformanceAnalysisMetricDefinition)metric_def).getAnalyzer().init();   
            }
        }
    }    
    
    /**
     * @param result_set_def               result metric set definition where the numbers for all input metric sets should be rolled up into
     * @param merge_setdefs     several metric set definitions (equivalent to the list of metric sets in merge_sets list),
     *                                      and should contain the numbers to be rolled up into result_set
     * @param merge_sets                several metric sets to be rolled up into result_set
     * @return                          the rolled up metric set result
     */
    public static IMetricSet mergePerformanceAnalysis(MetricSetDefinition result_set_def, List<MetricSetDefinition> merge_setdefs, List<IMetricSet> merge_sets)
    {
        // Result samples are matched to merge samples by index, and result columns are matched to
        // merge columns by definition.
        IMetricSet result_set = new MetricSet(result_set_def);
        ISample result_sample;
        ISample merge_sample;
        MetricSetDefinition merge_setdef;
        int merge_set_index;
        IMetricSet merge_set;
        
        int metric_index;
        int page_metric_index;
        MetricDefinition merged_def;
        // merge_sets is read at the same index as merge_setdefs, so it must hold at least as many
        // entries.
        for(merge_set_index=0; merge_set_index < merge_setdefs.size(); merge_set_index++)
        {
            merge_setdef = merge_setdefs.get(merge_set_index);
            merge_set = merge_sets.get(merge_set_index);
            
            for(int sample_index=0; sample_index < merge_set.getNumberSamples(); sample_index++)
            {
                merge_sample = merge_set.getSample(sample_index);
                // The first merge set that reaches a given index creates the result sample, taking
                // USER_LEVEL from that merge sample and marking every other column NOT_EVALUATED.
                // For example, sets with 2 and 4 samples give 4 result samples, and indexes 2 and
                // 3 are seeded from the second set.
                if(result_set.getNumberSamples() <= sample_index)
                {
                    result_sample = new Sample(result_set_def.getNumberDefinitions());
                    for(int i=0; i < result_set_def.getNumberDefinitions(); i++)
                    {
                        if(result_set_def.getDefinition(i).equals(PredefinedMetricDefinition.USER_LEVEL))
                            result_sample.setMetric(i, merge_sample.getMetric(merge_setdef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL)));
                        else
                            result_sample.setMetric(i, new PerformanceAnalysisResult(Status.NOT_EVALUATED));
                    }
                    result_set.addSample(result_sample);
                }
                else
                    result_sample = result_set.getSample(sample_index);
                
                for(metric_index=0; metric_index < result_set_def.getNumberDefinitions(); metric_index++)
                {
                    merged_def = result_set_def.getDefinition(metric_index);
                    // Because lookup is by definition, a merge set may carry only some of the
                    // result columns, or carry them in another order.
                    page_metric_index = merge_setdef.findDefinitionIndex(merged_def);
                    if(page_metric_index == -1)
                        // can't roll this one up, no values to be added for this metric
                        continue;
                    
                    Object metric = merge_sample.getMetric(page_metric_index);
                    if(metric != null)
                    {
                        // Only PerformanceAnalysisResult values are merged; UserLevel values are
                        // skipped because that column was set when the sample was seeded, and any
                        // other type is only logged.
                        if(metric instanceof PerformanceAnalysisResult)
                        {
                            PerformanceAnalysisResult result = (PerformanceAnalysisResult)metric;
                            PerformanceAnalysisResult current_result = (PerformanceAnalysisResult)result_sample.getMetric(metric_index);
                            // NOT_EVALUATED never changes the result. FAILED always replaces it,
                            // so the last failing set's result and description are kept. PASSED
                            // only fills a NOT_EVALUATED slot. For example, PASSED then FAILED
                            // then PASSED yields FAILED.
                            switch(result.getStatus())
                            {
                                case NOT_EVALUATED:
                                    break;

                                case FAILED:
                                    if((current_result.getStatus() == Status.PASSED) || (current_result.getStatus() == Status.NOT_EVALUATED))
                                        result_sample.setMetric(metric_index, result);                                    
                                    
                                    result_sample.setMetric(metric_index, result);
                                    break;

                                case PASSED:
                                    current_result = (PerformanceAnalysisResult)result_sample.getMetric(metric_index);
                                    if(current_result.getStatus() == Status.NOT_EVALUATED)
                                        result_sample.setMetric(metric_index, result);
                                    break;
                            }
                        }  
                        else
                            if(metric instanceof UserLevel)
                                continue;
                            else
                                Debug.log.out("PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis() - unexpected type in Sample: "+metric.getClass().getSimpleName()+"="+metric);
                    }
                }
            }
        }
        
        return result_set;
    }    
}
