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

/**
 * Builds metric sets whose samples hold a user level plus one PerformanceAnalysisResult per
 * analyzer.
 */
public class PerformanceAnalysisMetricSetFactory
{	
	/**
	 * Layout is the user level at index 0, then one definition per analyzer in list order. Each
	 * definition carries its analyzer, so the analyzer's state links analyzeSample to
	 * buildPerformanceGoalComplianceSample.
	 */
	public	static	MetricSetDefinition	createMetricSetDefinition(List<PerformanceAnalyzer> methods)
	{
		MetricSetDefinition	set_def = new MetricSetDefinition(0);
		
		set_def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
		
		for	(PerformanceAnalyzer method : methods) {
			CustomMetricDefinition metric_def = new PerformanceAnalysisMetricDefinition(
				method.getId(), 
				method.getName(), 
				method.getDescription(), 
				Color.BLACK, 
				false, 
				PerformanceAnalysisResultRenderer.INSTANCE,
				method);
			
			set_def.addDefinition(metric_def);
		}				
		
		return set_def;
	}
	
	/**
	 * Produces one output sample per input sample. For each sample the analyzers are reset, run
	 * and then read, in that order. The transaction goal is used when txn is non-null, otherwise
	 * the page goal.
	 */
	public	static	IMetricSet	analyzePerformance(MetricSetDefinition	performance_goal_compliance_setdef, 
		MetricSetDefinition	setdef_to_analyze,
		IMetricSet	target_set,
		HTTPTestCase	testcase,
		WebPage	page,
		HttpTransaction txn,
		ArrayList<PerformanceGoal>	goals)
	{
		IMetricSet	set = new MetricSet(performance_goal_compliance_setdef);
		
		for	(ISample sample : target_set.getSampleList()) {
			// Analyzers keep state between calls, so they must be reset before each sample or
			// earlier results would carry over.
			clearMethods(performance_goal_compliance_setdef);
			if	(txn == null)
				analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, goals, testcase, page);
			else {
				analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, goals, testcase, txn);
			}
			set.addSample(buildPerformanceGoalComplianceSample(performance_goal_compliance_setdef, setdef_to_analyze, sample));
		}
		
		return set;
	}
	
	public	static	IMetricSet	analyzePerformance(MetricSetDefinition	performance_goal_compliance_setdef, 
		MetricSetDefinition	setdef_to_analyze,
		IMetricSet	target_set,
		SteppedTestcase	testcase,
		Step	step,
		ArrayList<PerformanceGoal>	goals)
	{
		IMetricSet	set = new MetricSet(performance_goal_compliance_setdef);
		
		for	(ISample sample : target_set.getSampleList()) {
			clearMethods(performance_goal_compliance_setdef);
			analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, goals, testcase, step);
			set.addSample(buildPerformanceGoalComplianceSample(performance_goal_compliance_setdef, setdef_to_analyze, sample));
		}
		
		return set;
	}
	
	/**
	 * Combines all pages and transactions of a profile entry. Each analyzer accumulates over every
	 * page and transaction for one sample index before its result is read. The sample count comes
	 * from the first page, so there must be at least one page, and every page and transaction must
	 * have at least that many samples. Pages with a NoPageDurationGoal are skipped, but their
	 * transactions are still analyzed.
	 */
	public	static	IMetricSet	analyzePerformance(MetricSetDefinition	performance_goal_compliance_setdef, 
		ProfileEntryAnalysisFacade	profile_entry_analysis,
		List<PerformanceGoal>	page_goals,
		List<PerformanceGoal>	txn_goals)
	{
		IMetricSet	performance_goal_compliance = new MetricSet(performance_goal_compliance_setdef);
		int	number_samples = profile_entry_analysis.getPages().get(0).getUserLevelMetricSet().getNumberSamples();		
		ITestcase	testcase = profile_entry_analysis.getProfileEntry().getITestcase();
		
		for	(int sample_num = 0; sample_num < number_samples; sample_num ++) {
			clearMethods(performance_goal_compliance_setdef);
			
			ISample	sample = null;
			MetricSetDefinition	setdef_to_analyze = null;			
			for	(PageStepAnalysisFacade	page : profile_entry_analysis.getPages()) {											
				PageDurationGoal	performance_goal = testcase.getDurationGoal(page.getPerformanceGoalTarget());
				if	(! (performance_goal instanceof NoPageDurationGoal)) {
					sample = page.getUserLevelMetricSet().getSample(sample_num);
					setdef_to_analyze = page.getUserLevelMetricSetDefinition();
										
					analyzeSample(performance_goal_compliance_setdef,
						setdef_to_analyze,
						sample,
						page_goals,
						testcase, 
						page.getPerformanceGoalTarget());
				}
				
				if	(page instanceof PageAnalysisFacade) {
					// The testcase is cast to HTTPTestCase only here, where the page is a
					// PageAnalysisFacade.
					for	(TransactionAnalysisFacade	txn : ((PageAnalysisFacade)page).getTransactions()) {
						// VERIFY - should I combine the actual page and txn goals?
						sample = txn.getUserLevelMetricSet().getSample(sample_num);
						setdef_to_analyze = txn.getUserLevelMetricSetDefinition();
						analyzeSample(performance_goal_compliance_setdef, setdef_to_analyze, sample, txn_goals, 
							(HTTPTestCase)testcase, txn.getTransaction());
					}
				}
			}
			// If nothing was analyzed at this index, no sample is added, so the output can have
			// fewer samples than the input. Non-analysis metrics are copied from the last sample
			// analyzed.
			if	(setdef_to_analyze != null) {
				performance_goal_compliance.addSample(buildPerformanceGoalComplianceSample(performance_goal_compliance_setdef, setdef_to_analyze, sample));
			}
		}
		return performance_goal_compliance;
	}

	/**
	 * The only goal checked is the parent profile's failure rate goal. Without one, the returned
	 * set is empty.
	 */
	public	static	IMetricSet	analyzePerformance(MetricSetDefinition	analysis_results_setdef, 
		LoadtestAnalysisFacade	test_analysis)
	{
		IMetricSet	set = new MetricSet(analysis_results_setdef);
		int	number_samples = test_analysis.getUserLevelMetricSet().getNumberSamples();		
		List<PerformanceGoal>	summary_goals = new ArrayList<>();
		
		if	(test_analysis.getResult().getParentProfile().getFailureRateGoal() != null)
			summary_goals.add(test_analysis.getResult().getParentProfile().getFailureRateGoal());
		
		for	(int sample_num = 0; sample_num < number_samples; sample_num ++) {
			clearMethods(analysis_results_setdef);
			
			ISample	sample = null;
			MetricSetDefinition	setdef_to_analyze = null;			
			if	(summary_goals.size() > 0) {
				sample = test_analysis.getUserLevelMetricSet().getSample(sample_num);
				setdef_to_analyze = test_analysis.getUserLevelMetricSetDefinition();
				
				analyzeSample(analysis_results_setdef, setdef_to_analyze, sample, summary_goals);
			}
			if	(setdef_to_analyze != null) {
				set.addSample(buildPerformanceGoalComplianceSample(analysis_results_setdef, setdef_to_analyze, sample));
			}
		}
		return set;
	}
	
	/**
	 * Adds the target's duration goal to the shared list only for the duration of the call and
	 * then removes it, so the caller's list ends as it began. A NoPageDurationGoal counts as no
	 * goal.
	 */
	private static void	analyzeSample(MetricSetDefinition	performance_goal_compliance_setdef, 
		MetricSetDefinition	target_set_def,
		ISample	sample,
		List<PerformanceGoal>	goals,
		ITestcase testcase, Object target)
	{
		PageDurationGoal	goal = testcase.getDurationGoal(target);
				
		if	(goal instanceof NoPageDurationGoal)
			goal = null;
		else
			goals.add(goal);
		
		analyzeSample(performance_goal_compliance_setdef, target_set_def, sample, goals);
		
		if	(goal != null)
			goals.remove(goal);
	}
		
	private static void	analyzeSample(MetricSetDefinition	performance_goal_compliance_setdef, 
		MetricSetDefinition	target_set_def,
		ISample	sample,
		List<PerformanceGoal>	goals,
		HTTPTestCase	testcase, HttpTransaction txn)
	{
		TransactionDurationGoal	goal = testcase.getTransactionDurationGoal(txn);
				
		if	(goal instanceof NoTransactionDurationGoal)
			goal = null;
		else
			goals.add(goal);
		
		analyzeSample(performance_goal_compliance_setdef, target_set_def, sample, goals);
		
		if	(goal != null)
			goals.remove(goal);
	}
		
	/**
	 * Runs every analyzer on the sample. The results stay in the analyzers until
	 * buildPerformanceGoalComplianceSample reads them.
	 */
	private static void	analyzeSample(MetricSetDefinition	performance_goal_compliance_setdef, 
		MetricSetDefinition	target_set_def,
		ISample	sample,
		List<PerformanceGoal>	goals)
	{
		int	num_metrics = performance_goal_compliance_setdef.getNumberDefinitions();
		
		for	(int i = 0; i < num_metrics; i ++) {
			MetricDefinition metric_def = performance_goal_compliance_setdef.getDefinition(i);
			
			if	(metric_def instanceof PerformanceAnalysisMetricDefinition) {
				// analyzer is placed in metric as a convenience
				// we'll run the analysis and obtain the result
				// later, when building the sample
				((PerformanceAnalysisMetricDefinition)metric_def).getAnalyzer().analyze(target_set_def, sample, goals);
			}
		}
	}
	
	/**
	 * Analysis metrics take each analyzer's state since its last init. Every other metric is
	 * looked up by definition in setdef_to_analyze and copied from the source sample.
	 */
	private	static	ISample	buildPerformanceGoalComplianceSample(MetricSetDefinition	performance_goal_compliance_setdef,
		MetricSetDefinition	setdef_to_analyze,
		ISample	page_sample)
	{
		int	num_metrics = performance_goal_compliance_setdef.getNumberDefinitions();
		ISample	sample = new Sample(num_metrics);

		for	(int i = 0; i < num_metrics; i ++) {
			MetricDefinition metric_def = performance_goal_compliance_setdef.getDefinition(i);

			// analysis metrics take the analyzer's result; others keep the original values
			if	(metric_def instanceof PerformanceAnalysisMetricDefinition) {
				sample.setMetric(i, ((PerformanceAnalysisMetricDefinition)metric_def).getAnalyzer().getResult());
			} else {
				sample.setMetric(i, page_sample.getMetric(setdef_to_analyze.findDefinitionIndex(metric_def)));
			}				
		}
		
		return sample;
	}
	
	/**
	 * Must run before each sample is analyzed.
	 */
	private	static	void	clearMethods(MetricSetDefinition	result_set_def)
	{
		for	(MetricDefinition	metric_def : result_set_def.getDefinitionList()) {
			if	(metric_def instanceof PerformanceAnalysisMetricDefinition) {
				((PerformanceAnalysisMetricDefinition)metric_def).getAnalyzer().init();
			}
		}
	}
	
	/**
	 * Merges results by sample index across all sets. The first set that has a given index creates
	 * the result sample: its user level is copied, and every other metric starts as NOT_EVALUATED.
	 * The user level is taken only from that first set, so all sets should list the same user
	 * levels at the same indices. Precedence is FAILED over PASSED over NOT_EVALUATED, so PASSED,
	 * FAILED, PASSED merge to FAILED.
	 */
	public	static	IMetricSet	mergePerformanceAnalysis(MetricSetDefinition performance_goal_compliance_setdef, 
		List<MetricSetDefinition>	merge_setdefs,
		List<IMetricSet>	merge_sets)
	{
		IMetricSet	result_set = new MetricSet(performance_goal_compliance_setdef);
		
		for	(int merge_set_index = 0; merge_set_index < merge_setdefs.size(); merge_set_index ++) {
			MetricSetDefinition merge_setdef = merge_setdefs.get(merge_set_index);
			IMetricSet merge_set = merge_sets.get(merge_set_index);
			
			for	(int sample_index = 0; sample_index < merge_set.getNumberSamples(); sample_index++) {
				ISample	merge_sample = merge_set.getSample(sample_index);
				ISample	result_sample;
			
				if	(result_set.getNumberSamples() <= sample_index) {
					result_sample = new Sample(performance_goal_compliance_setdef.getNumberDefinitions());
				
					for	(int i = 0; i < performance_goal_compliance_setdef.getNumberDefinitions(); i ++) {
						if	(performance_goal_compliance_setdef.getDefinition(i).equals(PredefinedMetricDefinition.USER_LEVEL)) {
							result_sample.setMetric(i, merge_sample.getMetric(merge_setdef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL)));
						} else {
							result_sample.setMetric(i, new PerformanceAnalysisResult(Status.NOT_EVALUATED));
						}
					}
					result_set.addSample(result_sample);
				} else {
					result_sample = result_set.getSample(sample_index);
				}
				
				for	(int metric_index = 0; metric_index < performance_goal_compliance_setdef.getNumberDefinitions(); metric_index ++) {
					MetricDefinition 	merged_def = performance_goal_compliance_setdef.getDefinition(metric_index);
					// skip metric I if it is not in the set to be merged
					int	page_metric_index = merge_setdef.findDefinitionIndex(merged_def);
					// Skips only the result definition this merge set lacks; that metric keeps its
					// current result.
					if	(page_metric_index == -1) {
						continue;
					}
					
					Object	metric = merge_sample.getMetric(page_metric_index);
					if	(metric != null) {
						if	(metric instanceof PerformanceAnalysisResult) {
							PerformanceAnalysisResult	result = (PerformanceAnalysisResult)metric;
							PerformanceAnalysisResult	current_result = (PerformanceAnalysisResult)result_sample.getMetric(metric_index);
							
							// FAILED always replaces the current result; PASSED replaces only
							// NOT_EVALUATED; NOT_EVALUATED never changes anything.
							switch	(result.getStatus()) {
							case FAILED:
								if	(current_result.getStatus() == Status.PASSED
								|| 	current_result.getStatus() == Status.NOT_EVALUATED)
									result_sample.setMetric(metric_index, result);
								result_sample.setMetric(metric_index, result);
								break;
							case PASSED:
								current_result = (PerformanceAnalysisResult)result_sample.getMetric(metric_index);
								if	(current_result.getStatus() == Status.NOT_EVALUATED) 
									result_sample.setMetric(metric_index, result);
								break;
							}
						} else if (metric instanceof UserLevel) {
							// user level values are expected and need no merging
						} else {
							// Values of any other type are logged and left out of the merge.
							Debug.log.out("PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis() - unexpected type in Sample: " + 
								metric.getClass().getSimpleName() + "=" + metric);
						}
					}
				}
			}
		}
		return result_set;
	}				
}
