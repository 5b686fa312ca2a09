package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceAnalysisResultRenderer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.net.http.HttpTransaction;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The analyzer objects are stateful and live inside the metric definitions. Every analysis built
 * from the same definition shares the same analyzer instances, one per column.
 */
public class PerformanceAnalysisMetricSetFactory
{
    public static MetricSetDefinition createMetricSetDefinition(List<PerformanceAnalyzer> analyzers)
    {
        // Column 0 is always USER_LEVEL. Analyzer columns follow in the order of the list, so with
        // 3 analyzers the definition has 4 columns.
        MetricSetDefinition mtdef = new MetricSetDefinition(0);
        mtdef.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
        for (PerformanceAnalyzer a : analyzers) {
            PerformanceAnalysisMetricDefinition md = new PerformanceAnalysisMetricDefinition(
                    a.getId(), a.getName(), a.getDescription(), Color.BLACK, false,
                    PerformanceAnalysisResultRenderer.INSTANCE, a
            );
            mtdef.addDefinition(md);
        }
        return mtdef;
    }

    /**
     * For each sample in the input metric set, analyze them against all of the analyzers in the metric set definition.
     * Return the performance analysis results in a metric set for those samples.
     * 
     * @param pga_metricset_definition
     * @param input_metricset_definition
     * @param metric_set
     * @param test_case
     * @param page_class_instance_being_evaluated
     * @param ctx - the transaction being evaluated, or null to evaluate the page
     * @param performance_goal_group_instances
     * @return 
     */
    public static MetricSet analyzePerformance(MetricSetDefinition pga_metricset_definition, MetricSetDefinition input_metricset_definition, MetricSet metric_set, HTTPTestCase test_case, WebPage page_class_instance_being_evaluated, HttpTransaction ctx, ArrayList<PerformanceGoal> performance_goal_group_instances)
    {
        // Produces one output sample per input sample, in the same order.
        MetricSet output_metricset= new MetricSet(pga_metricset_definition);

        // Each input sample is analyzed on its own. clearMethods resets every analyzer first, so
        // results never carry over from the previous sample.
        for (Sample s : metric_set.getSampleList()) {

            // prepare the perf algorithms to analyze the set
            clearMethods(pga_metricset_definition);

            // analyze the input sample based on its user-level category
            if (ctx == null) {
                // The page's own duration goal, if it has one, is added to the goal list only for
                // this call.
                analyzeSample(pga_metricset_definition, input_metricset_definition, s, performance_goal_group_instances, test_case, page_class_instance_being_evaluated);
            }
            else {
                analyzeSample(pga_metricset_definition, input_metricset_definition, s, performance_goal_group_instances, test_case, ctx);
            }
            
            // add the sample to the result set
            Sample addition = buildPerformanceGoalComplianceSample(pga_metricset_definition, input_metricset_definition, s);
            // The compliance sample must be built before the next clearMethods call, because it
            // reads the analyzers' current state.
            output_metricset.addSample(addition);
        }
        
        return output_metricset;
    }

    
    /**
     * Analyze the Performance Goal Analysis metrics over a profile entry--not an already-chosen page or transaction.
     * 
     * @param pga_metricset_definition
     * @param pea
     * @param pgroup_agg - the goals used for the pages
     * @param transaction_pool - the goals used for the transactions
     * @return 
     */
    public static MetricSet analyzePerformance(MetricSetDefinition pga_metricset_definition, ProfileEntryAnalysisFacade pea, List<PerformanceGoal> pgroup_agg, List<PerformanceGoal> transaction_pool)
    {
        // Combines all pages and transactions of one profile entry into a single result per sample
        // index.
        MetricSet output_metricset = new MetricSet(pga_metricset_definition);
        
        // Requires at least one page. Every page and transaction is expected to have at least as
        // many user-level samples as the first page.
        int num_samples = ((PageAnalysisFacade)pea.getPages().get(0)).getUserLevelMetricSet().getNumberSamples();

        HTTPTestCase tc = pea.getProfileEntry().getTestcase();
        // Analyzers are reset once per sample index, not once per page. The result for index i
        // therefore accumulates every page goal and every transaction checked at that index.
        for (int i = 0; i < num_samples; ++i) {

            // prepare the perf algorithms to analyze the set
            clearMethods(pga_metricset_definition);

            // prepare these so they can be passed outside of the loop scope, if necessary
            MetricSetDefinition input_metricset_definition  = null;
            Sample s = null;
            
            // Pages without a goal are not analyzed, but their transactions still are.
            for (PageAnalysisFacade pframe : pea.getPages()) {
                
                PageDurationGoal pgoal = tc.getPageDurationGoal(pframe.getPage());
                
                // test the Page Goal Group's i-th Sample
                if (!(pgoal instanceof NoPageDurationGoal)) {
                    s = pframe.getUserLevelMetricSet().getSample(i);
                    input_metricset_definition = pframe.getUserLevelMetricSetDefinition();
                    analyzeSample(pga_metricset_definition, input_metricset_definition, s, pgroup_agg, tc, pframe.getPage());
                }
                
                List<TransactionAnalysisFacade> txs = pframe.getTransactions();
                // Every transaction is passed to the analyzers. The transaction goal is added only
                // if one exists, on top of the shared transaction_pool goals.
                for (TransactionAnalysisFacade tx : txs) {
                    s = tx.getUserLevelMetricSet().getSample(i);
                    input_metricset_definition = tx.getUserLevelMetricSetDefinition();
                    analyzeSample(pga_metricset_definition, input_metricset_definition, s, transaction_pool, tc, tx.getTransaction());
                }
            }

            // build this metric's result set
            if (input_metricset_definition != null) {
                // Non-analysis columns, such as the user level, are copied from the last sample
                // analyzed at this index. If nothing was analyzed at index i, no sample is added,
                // so later output samples move down by one position.
                Sample addition = buildPerformanceGoalComplianceSample(pga_metricset_definition, input_metricset_definition, s);
                output_metricset.addSample(addition);
            }
            
            
        } // for each Sample-Number, a comparison begins here.


        return output_metricset;
    } // analyzePerformance(profile entry)

    
    /**
     * Analyze the Performance Goal Analysis metrics over a loadtest-result--not an already-chosen page or transaction or even profile entry.
     * 
     * @param pga_metricset_definition
     * @param ltcx
     * @return 
     */
    public static MetricSet analyzePerformance(MetricSetDefinition pga_metricset_definition, LoadtestAnalysisFacade ltcx)
    {
        MetricSet output_metricset = new MetricSet(pga_metricset_definition);

        int num_samples = ltcx.getUserLevelMetricSet().getNumberSamples();

        List<PerformanceGoal> pooled_goals = new ArrayList<PerformanceGoal>();
        // Only the profile's failure-rate goal applies at the test level. Without it, nothing is
        // analyzed and the returned set is empty.
        if (ltcx.getResult().getParentProfile().getFailureRateGoal() != null) {
            pooled_goals.add(ltcx.getResult().getParentProfile().getFailureRateGoal());
        }
        
            
        for (int i = 0; i < num_samples; ++i) {

            // prepare the perf algorithms to analyze the set
            clearMethods(pga_metricset_definition);

            // prepare these so they can be passed outside of the loop scope, if necessary
            MetricSetDefinition input_metricset_definition  = null;
            Sample s = null;
            
            // test the load test's i-th Sample against the test-level goals
            if (pooled_goals.size() > 0) {
                // The list of pooled goals never changes inside the loop, so each index either
                // always gets a sample or never does.
                s = ltcx.getUserLevelMetricSet().getSample(i);
                input_metricset_definition = ltcx.getUserLevelMetricSetDefinition();
                analyzeSample(pga_metricset_definition, input_metricset_definition, s, pooled_goals);
            }
            
            // build this metric's result set
            if (input_metricset_definition != null) {
                Sample addition = buildPerformanceGoalComplianceSample(pga_metricset_definition, input_metricset_definition, s);
                output_metricset.addSample(addition);
            }
            
        } // for each Sample-Number, a comparison begins here.


        return output_metricset;
    } // analyzePerformance(load-test)

    
    /**
     * Temporarily adds the page goal to the caller's list for this one analysis, then removes it
     * again. The list is the same object the caller passed in and is changed while this call runs.
     */
    private static void analyzeSample(MetricSetDefinition definition, MetricSetDefinition input_metricset_definition, Sample s,  List<PerformanceGoal> performance_goal_group_instances, HTTPTestCase test_case, WebPage page_class_instance_being_evaluated)
    {
        // find the page goal for this page
        PageDurationGoal page_goal = test_case.getPageDurationGoal(page_class_instance_being_evaluated);

        // add / remove goal as appropriate for this input sample
        if (page_goal instanceof NoPageDurationGoal) {
            page_goal = null;
        }
        else {
            // The list is expected to be modifiable.
            performance_goal_group_instances.add(page_goal);
        }
        
        // perform all the goal analysis
        analyzeSample(definition, input_metricset_definition, s, performance_goal_group_instances);

        // cleanup goal analysis
        if (page_goal != null) {
            // remove() takes out the first entry equal to the page goal. This restores the
            // caller's list as long as the goal was not already in it before the add.
            performance_goal_group_instances.remove(page_goal);
        }
    } // analyzeSample(WebPage)

    
    /**
     * Transaction counterpart of the page version above. It follows the same add, analyze and
     * remove pattern on the caller's list.
     */
    private static void analyzeSample(MetricSetDefinition definition, MetricSetDefinition input_metricset_definition, Sample s,  List<PerformanceGoal> performance_goal_group_instances, HTTPTestCase test_case, HttpTransaction ctx)
    {
        // find the transaction goal for this transaction
        TransactionDurationGoal tx_goal = test_case.getTransactionDurationGoal(ctx);

        // add / remove goal as appropriate for this input sample
        if (tx_goal instanceof NoTransactionDurationGoal) {
            tx_goal = null;
        }
        else {
            performance_goal_group_instances.add(tx_goal);
        }
        
        // perform all the goal analysis
        analyzeSample(definition, input_metricset_definition, s, performance_goal_group_instances);

        // cleanup goal analysis
        if (tx_goal != null) {
            performance_goal_group_instances.remove(tx_goal);
        }
        
    } // analyzeSample(transaction)


    /**
     * Perform performance analysis against the passed parameters.
     * 
     * <p>Every analyzer of the analysis metric set definition analyzes the input sample against the goals.</p>
     * 
     * @param definition - the analysis metric set definition
     * @param input_metricset_definition - the definition of the input sample
     * @param s - the sample to analyze
     * @param pregoals - the goals to analyze against
     */
    private static void analyzeSample(MetricSetDefinition definition, MetricSetDefinition input_metricset_definition, Sample s, List<PerformanceGoal> pregoals)
    {
        // perform performance goal analysis
        for (int j = 0; j < definition.getNumberDefinitions(); ++j) {

            // Columns that are not analyzers, such as the user level, are left untouched here.
            MetricDefinition md = definition.getDefinition(j);
            if (md instanceof PerformanceAnalysisMetricDefinition) {
                PerformanceAnalyzer aa = ((PerformanceAnalysisMetricDefinition)md).getAnalyzer();
                aa.analyze(input_metricset_definition, s, pregoals);
            }
        }
    } //analyzeSample
    
    /**
     * Builds an output row aligned with the analysis definition. Analyzer columns hold each
     * analyzer's current result; every other column is copied from the input sample at the index
     * of that same definition.
     */
    static private Sample buildPerformanceGoalComplianceSample(MetricSetDefinition definition, MetricSetDefinition input_metricset_definition, Sample input_sample)
    {
        int sz = definition.getNumberDefinitions();
        Sample answer = new Sample(sz);
        for (int j = 0; j < sz; ++j) {
            MetricDefinition md = definition.getDefinition(j);
            if (md instanceof PerformanceAnalysisMetricDefinition) {
                PerformanceAnalyzer aa = ((PerformanceAnalysisMetricDefinition)md).getAnalyzer();
                // The result must be read before the next init() call, which resets the analyzer's
                // state.
                PerformanceAnalysisResult pgca = aa.getResult();
                answer.setMetric(j, pgca);
            }
            else {
                // The input definition must contain every non-analysis column. For example,
                // USER_LEVEL at column 0 of the output may come from any column of the input.
                Object input_metric = input_sample.getMetric(input_metricset_definition.findDefinitionIndex(md));
                answer.setMetric(j, input_metric);
            }
        }
        return answer;
    }


    /**
     * Runs init() on every analyzer in the definition. This must happen before the first analyze()
     * call for each sample.
     */
    private static void clearMethods(MetricSetDefinition input_metricset_definition)
    {
        Collection<MetricDefinition> ds = input_metricset_definition.getDefinitionList();
        for (MetricDefinition d : ds) {
            if (d instanceof PerformanceAnalysisMetricDefinition) {
                ((PerformanceAnalysisMetricDefinition)d).getAnalyzer().init();
            }
            // else skip
        }
    }
    
    
    /**
     * Merge a list of --possibly sparse--analysis results into a brand new metric set.
     * 
     * @param analysis_metricset_defintion
     * @param analysis_result_definitions
     * @param analysis_result_sets
     * @return 
     */
    public static MetricSet mergePerformanceAnalysis(MetricSetDefinition analysis_metricset_defintion, List<MetricSetDefinition> analysis_result_definitions, List<MetricSet> analysis_result_sets)
    {
        // The definition and set lists are paired by position. The definition list's length
        // decides how many pairs are read.
        MetricSet answer = new MetricSet(analysis_metricset_defintion);
        
        // Merge precedence for each cell is FAILED over PASSED over NOT_EVALUATED. For example,
        // three sources giving PASSED, NOT_EVALUATED and FAILED for the same cell merge to FAILED.
        // Sources giving PASSED and then NOT_EVALUATED merge to PASSED.
        for (int a = 0; a < analysis_result_definitions.size(); ++a) {
            MetricSetDefinition current_def = analysis_result_definitions.get(a);
            MetricSet current_set           = analysis_result_sets.get(a);
            
            for (int i = 0; i < current_set.getNumberSamples(); ++i) {
                Sample analysis_sample = current_set.getSample(i);

                // make sure there is a sample in the metric set
                Sample analysis_result_sample = null;
                // Output sample i is created by the first source that has an i-th sample. Its user
                // level comes from that source and is not overwritten by later sources.
                if (answer.getNumberSamples() <= i) {
                    analysis_result_sample = new Sample(analysis_metricset_defintion.getNumberDefinitions());
                    for (int j = 0; j < analysis_metricset_defintion.getNumberDefinitions(); ++j) {
                        MetricDefinition farget_md = analysis_metricset_defintion.getDefinition(j);
                        
                        // we want to propagate the user levels
                        if (farget_md.equals(PredefinedMetricDefinition.USER_LEVEL)) {
                            // get the user-level of the incoming source metric...
                            int source_ix = current_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
                            // The source must contain USER_LEVEL. Otherwise the index is -1.
                            analysis_result_sample.setMetric(j, analysis_sample.getMetric(source_ix));
                        }
                        else {
                            // initialize all analysis results
                            analysis_result_sample.setMetric(j, new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED));
                        }
                    }
                    answer.addSample(analysis_result_sample);
                }
                else  {
                    analysis_result_sample = answer.getSample(i);
                }
                
                
                // The source cell is read at the source's own index of the target column's
                // definition, so source columns need not line up with the target definition.
                for (int j = 0; j < analysis_metricset_defintion.getNumberDefinitions(); ++j) {
                    MetricDefinition target_md = analysis_metricset_defintion.getDefinition(j);
                    
                    // skip if the current source metric set didn't track this target metric...
                    int source_j = current_def.findDefinitionIndex(target_md);
                    if (source_j == -1) {
                        // This skips only the target column the source lacks.
                        continue;
                    }
                    
                    // skip analysis results with no-analysis
                    Object input_metric = analysis_sample.getMetric(source_j);
                    // A null source cell leaves the current merged value unchanged.
                    if (input_metric == null) {
                        continue;
                    }
                    else if (input_metric instanceof PerformanceAnalysisResult) {
                        PerformanceAnalysisResult incoming_analysis_result = (PerformanceAnalysisResult)input_metric;

                        // current metric uses a sparse flags for passes fails and non-analyzed samples
                        PerformanceAnalysisResult current_result = (PerformanceAnalysisResult)analysis_result_sample.getMetric(j);

                        // A source cell that is an analysis result is expected to line up with an
                        // analysis cell in the target, which was initialized above.
                        switch (incoming_analysis_result.getStatus()) {
                            case PASSED:
                                // current result doesn't know anything--it'll be a pass, upgrade to pass
                                if (((PerformanceAnalysisResult)analysis_result_sample.getMetric(j)).getStatus() == PerformanceAnalysisResult.Status.NOT_EVALUATED) {
                                    // Only a NOT_EVALUATED cell is upgraded to PASSED. An existing
                                    // PASSED or FAILED is kept.
                                    analysis_result_sample.setMetric(j, incoming_analysis_result);
                                }
                                // else current is a pass--do nothing
                                // else current is a fail-nothing.
                                break;

                            // Leaves the cell as it is, so an earlier PASSED or FAILED still wins.
                            case NOT_EVALUATED:
                                // we already initialized all analysis cells in result sets as NOT_EVALUATED--so just do nothing.
                                break;

                            // FAILED always replaces the current value, whatever its status, so
                            // one failing source is enough.
                            case FAILED:
                                // if the input is a failure, and the current definition evaluates to either pass or NA, update to failure.
                                if (current_result.getStatus() == PerformanceAnalysisResult.Status.PASSED || current_result.getStatus() == PerformanceAnalysisResult.Status.NOT_EVALUATED) {
                                    analysis_result_sample.setMetric(j, incoming_analysis_result);
                                }

                                // always set failures into current result
                                analysis_result_sample.setMetric(j, incoming_analysis_result);

                                break;
                        }
                    }
                    else if (input_metric instanceof UserLevel) {
                        // keep the user-level result in the target--great, nothing to do here
                    } 
                    else {
                        // Unknown cell types are logged and the cell keeps its current value.
                        Debug.log.out("PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis() - unexpected type in Sample: " + input_metric.getClass().getSimpleName() + "=" + input_metric);
                    }
                } // for each output metric set definition the new result samples must support.
            } // for each sample in the current input metric set
        } // for each heterogeneous metric set and its own definition
        
        return answer;
    }
}
