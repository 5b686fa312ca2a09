/*
 * Turns one HTTP transaction's aggregated load-test metrics into display-ready strings and numbers
 * for reports. Counts (errors, successes, failures, attempts, completions) are worked out lazily
 * from the inherited metric set on first request, and each is kept as a string field plus a
 * numeric field, with a null string meaning "not yet computed". Attempts is built from the
 * successes and failures getters. User-level merged metrics are built once on demand, and the
 * performance-goal metrics are derived from them, so their initializer always builds the
 * user-level data first.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

/**
Presentation facade for a transaction's aggregate metric data. 
*/
public
class TransactionAnalysisFacade extends MetricSetAnalysisFacade
{
	/**
	 * The set definition is kept here as well as passed to the superclass, so the
	 * transaction-specific accessor `getTransaction()` is available without casting.
	 */
	public TransactionAnalysisFacade
		( TransactionMetricSetDefinition set_def,
		  IMetricSet set,
		  HTTPTestCase testcase,
		  PageAnalysisFacade page,
		  ProfileEntryAnalysisFacade entry,
		  LoadtestAnalysisFacade test_analysis )
	{
		super( set_def, set );
		_set_def = set_def;
		_testcase = testcase;
		_page = page;
		_entry = entry;
		_test_analysis = test_analysis;
	}
	
	public String getName() {
		return _testcase.getTitle( _set_def.getTransaction() );
	}
	public String getTestcase() {
		return _entry.getName();
	}
	/**
	 * Returns "n/a" when the transaction has the no-goal marker; otherwise returns the goal's
	 * maximum duration formatted by `DateUtil` with a precision argument of 2.
	 */
	public String getPerformanceGoal() {
		TransactionDurationGoal goal = _testcase.getTransactionDurationGoal( _set_def.getTransaction() );
		if( goal instanceof NoTransactionDurationGoal )
			return TextFactory.getText( "n/a" );
		return DateUtil.toDurationString ( goal.getMaxDuration(), 2 );
	}
	public HTTPTestCase getTestcaseObject() {
		return _testcase;
	}
	public String getPage() {
		return _testcase.getTitle( _page.getPage() );
	}
	public HttpTransaction getTransaction() {
		return _set_def.getTransaction();
	}
	public String getUrl() {
		return _set_def.getTransaction().getRequest().getFullURL( _set_def.getTransaction().isSecure() );
	}
	public String getBaselineDuration() {
		return DateUtil.toDurationString( _set_def.getTransaction().getMetrics().getDuration(), 2 );
	}
	public String getRecordedSize() {
		// The byte count is formatted with "&nbsp;" as the separator, so the result is intended
		// for HTML output.
		return NumberUtil.formatBytes( _set_def.getTransaction().getMetrics().getSize(), "&nbsp;" );
	}
	
	/**
	 * Sums the FAILURES metric across the set, or the ERRORS metric when FAILURES is not defined,
	 * and keeps only the formatted string.
	 */
	public String getErrors() {
		if( _errors == null ) {
			int index = _set_def.findDefinitionIndex( PredefinedMetricDefinition.FAILURES );
			if( index < 0 )
				index = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ERRORS );
			Number sum = computeMetricSummation( index );
			_errors = NumberUtil.formatInteger( sum );
		}
		return _errors;
	}

	@Override
	public MetricDefinition[] getDefaultMetrics() {
		PredefinedMetricDefinition[] metrics = PredefinedMetricDefinition.REPORT_TXN_METRICS;
		if( _test_analysis.areLiteRestrictionsEnabled() ) {
			metrics = (PredefinedMetricDefinition[])ArrayUtils.removeFrom( metrics, PredefinedMetricDefinition.BUSY_USERS );
			metrics = (PredefinedMetricDefinition[])ArrayUtils.removeFrom( metrics, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME );
		}
		return metrics;
	}
	
	
	public boolean isPerformanceGoalAnalysisEnabled() {
		// Looks up the goal through the profile entry's testcase, not through the `_testcase`
		// field used by the other getters.
		HTTPTestCase testcase = (HTTPTestCase)_entry.getProfileEntry().getITestcase();
		TransactionDurationGoal goal = testcase.getTransactionDurationGoal( getTransaction() );
		
		// Any real duration goal enables analysis. Without one, analysis is enabled only when
		// transaction-level failure analysis is switched on and the parent profile has a
		// failure-rate goal.
		if( ! (goal instanceof NoTransactionDurationGoal) )
			return true;
		
		if( ! _test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() )
			return false;
		if( _test_analysis.getResult().getParentProfile().getFailureRateGoal() == null )
			return false;
		
		return true;
	}
	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test_analysis;
	}
	
	public IMetricSet getUserLevelMetricSet() {
		initUserLevelMetrics();
		return _userlevel_metric_set;
	}
	public MetricSetDefinition getUserLevelMetricSetDefinition() {
		initUserLevelMetrics();
		return _userlevel_definition;
	}
	/**
	 * Setting `_userlevel_definition` marks the initialization as done. The merged set is built
	 * from the base metric set, split by the user levels chosen for the load-test analysis.
	 */
	private void initUserLevelMetrics() {
		if( _userlevel_definition != null )
			return;
		
		_userlevel_definition = new MetricSetDefinition( 0, _set_def );
		
		List<UserLevel> user_levels = _test_analysis.getAnalysisUserLevels();
		_userlevel_metric_set = new UserLevelMergedMetricSetFactory( user_levels ).createMergedMetricSet( _userlevel_definition, getMetricSet(), _test_analysis.getResult() );
	}
	
	public IMetricSet getPerformanceGoalMetricSet() {
		initPerformanceGoalMetrics();
		return _perfgoal_metric_set;
	}
	public MetricSetDefinition getPerformanceGoalMetricSetDefinition() {
		initPerformanceGoalMetrics();
		return _perfgoal_definition;
	}
	private void initPerformanceGoalMetrics() {
		// Runs first because `analyzePerformance` below reads `_userlevel_definition` and
		// `_userlevel_metric_set`.
		initUserLevelMetrics();
		if( _perfgoal_definition != null )
			return;
		
		// The analysis methods depend on this transaction's duration goal, and the result
		// definition is derived from those methods.
		List<PerformanceAnalyzer> methods = _test_analysis.getTransactionAnalysisMethods( _testcase.getTransactionDurationGoal( _set_def.getTransaction() ) );
		_perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition( methods );
		
		// The goals list stays empty unless transaction-level failure analysis is enabled, in
		// which case it holds only the profile's failure-rate goal.
		ArrayList<PerformanceGoal> goals = new ArrayList<PerformanceGoal>();
		if( _test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() )
			goals.add( _test_analysis.getResult().getParentProfile().getFailureRateGoal() );
		
		_perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance( 
			_perfgoal_definition,
			_userlevel_definition,
			_userlevel_metric_set,
			_testcase,
			null, 
			_set_def.getTransaction(),
			goals );
	}
	
	public String getAttempts() {
		getAttemptsValue();
		return _attempts;
	}
	/**
	 * Attempts needs both SUCCESSES and FAILURES; if either is missing, the value is -1 and the
	 * string is "n/a". Otherwise it is their sum, e.g. 90 successes + 10 failures gives 100
	 * attempts.
	 */
	public long getAttemptsValue() {
		if( _attempts == null ) {
			if( getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.SUCCESSES ) == -1 ||
			    getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.FAILURES ) == -1 ) {
				_attempts_present = false;
				_attempts_value = -1;
				_attempts = "n/a";
				return -1;
			}
			
			
			_attempts_present = true;
			
			// Goes through the getters, so those values are computed first if needed; note that
			// they may fall back to REPEATS or ERRORS, but the presence check above already
			// requires both primary metrics.
			_attempts_value = getSuccessesValue() + getFailuresValue(); 
			_attempts = MetricRenderer.DEFAULT.render( _attempts_value, PlainContext.INSTANCE ); 
		}
		return _attempts_value;
	}
	/**
	 * Separates "metric absent" from a real count, because an absent metric reports -1 and "n/a"
	 * rather than zero.
	 */
	public boolean hasAttemptsMetric() {
		getAttemptsValue();
		return _attempts_present;
	}
	public String getCompletions() {
		getCompletionsValue();
		return _completions;
	}
	public long getCompletionsValue() {
		if( _completions == null ) {
			int metric_index = getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.COMPLETIONS );
			if( metric_index < 0 ) {
				_completions_present = false;
				_completions_value = -1;
				_completions = "n/a";
				return -1;
			}
			_completions_present = true;
			
			// Sums COMPLETIONS over the whole set; the variable name `max` does not mean a
			// maximum.
			Number max = computeMetricSummation( metric_index );
			_completions_value = max.longValue();
			_completions = MetricRenderer.DEFAULT.render( max, PlainContext.INSTANCE );
		}
		return _completions_value;
	}
	public boolean hasCompletionsMetric() {
		getCompletionsValue();
		return _completions_present;
	}
	public String getSuccesses() {
		getSuccessesValue();
		return _successes;
	}
	public String getSuccessesLabel() {
		getSuccessesValue();
		return _successes_label;
	}
	public long getSuccessesValue() {
		if( _successes == null ) {
			// Falls back to REPEATS when SUCCESSES is missing. The label records the name of
			// whichever metric was actually used, so the report can title the column correctly.
			int metric_index = getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.SUCCESSES );
			if( metric_index < 0 )
				metric_index = getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.REPEATS );
			
			Number max = computeMetricSummation( metric_index );
			_successes_value = max.longValue();
			_successes = MetricRenderer.DEFAULT.render( max, PlainContext.INSTANCE );
			_successes_label = getSetDefinition().getDefinition( metric_index ).getName();
		}
		return _successes_value;
	}
	public String getFailures() {
		getFailuresValue();
		return _failures;
	}
	public String getFailuresLabel() {
		getFailuresValue();
		return _failures_label;
	}
	public long getFailuresValue() {
		if( _failures == null ) {
			// Falls back to ERRORS when FAILURES is missing, with the label taken from the chosen
			// metric, as for successes.
			int metric_index = getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.FAILURES );
			if( metric_index < 0 )
				metric_index = getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.ERRORS );
			
			Number max = computeMetricSummation( metric_index );
			_failures_value = max.longValue();
			_failures = MetricRenderer.DEFAULT.render( max, PlainContext.INSTANCE );
			_failures_label = getSetDefinition().getDefinition( metric_index ).getName();
		}
		return _failures_value;
	}
	
	public void analyzeDurations() {
		if( _max_dur_noformat != null )
			return;
		
		DurationRenderer duration_renderer = DurationRenderer.INSTANCE_SHORT_MILLIS; 
		
		// Averages are weighted by COMPLETIONS when that metric exists, otherwise by REPEATS.
		MetricDefinition counter_def = PredefinedMetricDefinition.COMPLETIONS;
		if( _set_def.findDefinitionIndex( PredefinedMetricDefinition.COMPLETIONS ) < 0 )
			counter_def = PredefinedMetricDefinition.REPEATS;
		
		Number avg = computeMetricAverage( PredefinedMetricDefinition.AVG_DUR, counter_def );
		// A null average becomes "n/a". The total is always rendered, using the same
		// short-millisecond duration renderer.
		if( avg == null )
			_avg_dur = "n/a";
		else
			_avg_dur = duration_renderer.render( avg, PlainContext.INSTANCE );
		
		long total = computeMetricTotal( PredefinedMetricDefinition.AVG_DUR, counter_def );
		_total_dur = duration_renderer.render( total, PlainContext.INSTANCE );
	}
	public String getAverageDuration() {
		analyzeDurations();
		return _avg_dur;
	}
	public String getTotalDuration() {
		analyzeDurations();
		return _total_dur;
	}
	
	private TransactionMetricSetDefinition _set_def;
	private HTTPTestCase _testcase;
	private PageAnalysisFacade _page;
	private ProfileEntryAnalysisFacade _entry;
	private LoadtestAnalysisFacade _test_analysis;
	
	/**
	 * The user-level and performance-goal fields are filled by their init methods and stay null
	 * until one of their getters is called.
	 */
	private MetricSetDefinition _userlevel_definition = null;
	private IMetricSet _userlevel_metric_set = null;
	private MetricSetDefinition _perfgoal_definition = null;
	private IMetricSet _perfgoal_metric_set = null;
	
	private String _errors;
	/**
	 * Paired fields: a null string means the value has not been computed yet, and the numeric and
	 * label fields are only meaningful once the string is non-null.
	 */
	private String _failures = null;
	private String _failures_label = null;
	private long _failures_value = 0;
	
	/**
	 * The presence flags are set by the value getters, so they should be read through
	 * `hasAttemptsMetric` or `hasCompletionsMetric`, never directly.
	 */
	private boolean _attempts_present = false;
	private String _attempts = null;
	private long _attempts_value = 0;
	
	private boolean _completions_present = false;
	private String _completions = null;
	private long _completions_value = 0;
	
	private String _successes = null;
	private String _successes_label = null;
	private long _successes_value = 0;
	
	private String _avg_dur = null;
	private String _total_dur = null;
	private String _max_dur_noformat = null;
}
