package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a facade designed for easy UI access to analyzed data for a webpage. It
 * is created with reference to its testcase analysis object and provides convenient
 * methods for computing values and formatting the information.
 * 
 * 
 */

public abstract class PageStepAnalysisFacade extends MetricSetAnalysisFacade
{
	/**
	 * Create a new web page facade object
	 * 
	 * @param set_def the definitions describing the metrics in this set
	 * @param set     the samples collected for each metric
	 * @param test    the test object associated with the metric set
	 * @param number  the sequence number of the page
	 */
	
	public PageStepAnalysisFacade(PageStepMetricSetDefinition set_def, IMetricSet set, ITestcase test, int number, LoadtestAnalysisFacade test_analysis, ProfileEntryAnalysisFacade entry)
	{
		// The parent constructor receives the same definition that is kept in _set_def below.
		super(set_def, set);
		
		_set_def        = set_def;
		_testcase        = test;
		
		_number         = number;
		_test_analysis  = test_analysis;
		_entry          = entry;
	}
	
	/**
	 * Returns the name of the web page
	 */
	
	public String getName()
	{
		// _name is never assigned in this class, so it stays null unless a subclass sets it.
		return _name;
	}
	
	/**
	 * Return the sequence number of the page within its testcase
	 */
	
	public int getNumber()
	{
		return _number;
	}
	
	/**
	 * Get the web page chart color
	 */
	
	public String getColor()
	{
		// The color is picked from the page's sequence number, so pages with equal numbers share a
		// chart color.
		return WpiChartFactory.getDefaultColorHtmlCode(_number);
	}
	
	/**
	 * Return the page's baseline duration, formatted and ready to print
	 */
	
	public abstract String getBaselineDuration();
	
	/**
	 * Return the page's business functional performance goal, formatted and ready to print
	 */
	
	public abstract String getPerformanceGoal();
	
	/**
	 * Return the page's baseline duration
	 */
	
	public abstract long getBaselineDurationValue();
	
	/**
	 * Return the page's baseline duration without any formatting
	 */
	
	public abstract String getBaselineDurationUnformatted();
	
	/**
	 * Return the page's performance goal target
	 */
	
	public abstract Object getPerformanceGoalTarget();
	
	/**
	 * Returns the number of attempts during the test, formatted and ready to print
	 */
	
	public String getAttempts()
	{
		// Fills the cached strings before one is read; the same pattern is used by every getter
		// below.
		getAttemptsValue();
		return _attempts;
	}

	/**
	 * Returns the descriptive label for the attempts metric included in the metric set (defaults to "Attempts"),
	 * formatted and ready to print
	 */
	
	public String getAttemptsLabel()
	{
		getAttemptsValue();
		return _attempts_label;
	}
	
	/**
	 * Returns the number of attempts during the test.  The metric set must include
	 * both a Successes and a Failures definition.  Returns -1 if either metric is missing.
	 */
	
	public long getAttemptsValue()
	{
		// A null string means not computed yet. The "n/a" branch sets it non-null, so a missing
		// metric is also looked up only once.
		if ( _attempts == null )
		{
			// Both SUCCESSES and FAILURES must be defined by those exact names. The REPEATS and
			// ERRORS fallbacks used by the success and failure getters are not accepted here.
			if ( getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) == - 1 || getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES) == - 1 )
			{
				_attempts_present = false;
				_attempts_value   = -1;
				_attempts         = "n/a";
				_attempts_label   = "n/a";
				return -1;
			}
			
			_attempts_present = true;
			// Attempts are derived, not read from a metric: 90 successes plus 10 failures give
			// 100.
			_attempts_value   = this.getSuccessesValue() + getFailuresValue();
			_attempts         = MetricRenderer.DEFAULT.render(_attempts_value, PlainContext.INSTANCE);
			_attempts_label   = PredefinedMetricDefinition.ATTEMPTS.getName();
		}
		
		return _attempts_value;
	}
	
	/**
	 * Returns true if this web page has a attempts metric, false otherwise
	 */
	
	public boolean hasAttemptsMetric()
	{
		getAttemptsValue();
		return _attempts_present;
	}
	
	/**
	 * Returns the number of completions during the test, formatted and ready to print
	 */
	
	public String getCompletions()
	{
		getCompletionsValue();
		return _completions;
	}

	/**
	 * Returns the descriptive label for the completions metric included in the metric set (defaults to "Completions"),
	 * formatted and ready to print
	 */
	
	public String getCompletionsLabel()
	{
		getCompletionsValue();
		return _completions_label;
	}
	
	/**
	 * Returns the number of completions during the test.  Returns -1 if the metric does not exist.
	 */
	
	public long getCompletionsValue()
	{
		// A null string means not computed yet. After the first call the value, label and presence
		// flag are fixed.
		if ( _completions == null )
		{
			int metric_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
			if (  metric_index < 0 )
			{
				_completions_present = false;
				_completions_value   = -1;
				_completions         = "n/a";
				_completions_label   = "n/a";
				return -1;
			}
			
			_completions_present = true;
			// The completion count is the summation of the metric over all samples.
			Number max          = computeMetricSummation(metric_index);
			_completions_value   = max.longValue();
			_completions         = MetricRenderer.DEFAULT.render(max, PlainContext.INSTANCE);
			// The label comes from the set's own definition, so it follows that definition's name.
			_completions_label   = getSetDefinition().getDefinition(metric_index).getName();
		}
		
		return _completions_value;
	}
	
	/**
	 * Returns true if this web page has a completions metric, false otherwise
	 */
	
	public boolean hasCompletionsMetric()
	{
		getCompletionsValue();
		return _completions_present;
	}
	
	/**
	 * Returns the number of successful repeats during the test, formatted and ready to print.
	 */
	
	public String getSuccesses()
	{
		getSuccessesValue();
		return _successes;
	}
	
	/**
	 * Returns the descriptive label for the successes metric included in the metric set (defaults to "Successes"),
	 * formatted and ready to print
	 */
	
	public String getSuccessesLabel()
	{
		getSuccessesValue();
		return _successes_label;
	}
	
	/**
	 * Returns the number of successes during the test.
	 */
	
	public long getSuccessesValue()
	{
		if ( _successes == null )
		{
			// Falls back to REPEATS when the set has no SUCCESSES metric.
			int metric_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
			if ( metric_index < 0 ) metric_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
			
			Number max      = computeMetricSummation(metric_index);
			_successes_value = max.longValue();
			_successes       = MetricRenderer.DEFAULT.render(max, PlainContext.INSTANCE);
			// The label names whichever metric was found, so it reads "Repeats" when the fallback
			// was used.
			_successes_label = getSetDefinition().getDefinition(metric_index).getName();
		}
		
		return _successes_value;
	}
	
	/**
	 * Returns the number of errors during the test, formatted and ready to print.
	 */
	
	public String getFailures()
	{
		getFailuresValue();
		return _failures;
	}
	
	/**
	 * Returns the descriptive label for the failures metric included in the metric set (defaults to "Failures"),
	 * formatted and ready to print
	 */
	
	public String getFailuresLabel()
	{
		getFailuresValue();
		return _failures_label;
	}
	
	/**
	 * Returns the number of failures during the test.
	 */
	
	public long getFailuresValue()
	{
		if ( _failures == null )
		{
			// Falls back to ERRORS when the set has no FAILURES metric.
			int metric_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
			if ( metric_index < 0 ) metric_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
			
			Number max     = computeMetricSummation(metric_index);
			_failures_value  = max.longValue();
			_failures        = MetricRenderer.DEFAULT.render(max, PlainContext.INSTANCE);
			_failures_label  = getSetDefinition().getDefinition(metric_index).getName();
		}
		
		return _failures_value;
	}
	
	/**
	 * Returns the web page failure rate as a Float value in the range of 0 - 1
	 */
	
	public float getFailureRateValue()
	{
		// The cast makes this a float division: 10 failures over 100 attempts gives 0.1. Zero
		// attempts gives NaN or Infinity, not an exception. Missing metrics make attempts -1,
		// which gives a negative rate.
		return (float) getFailuresValue() / getAttemptsValue();
	}
	
	/**
	 * Returns the average duration of the page, formatted and ready to print
	 */
	
	public String getAverageDuration()
	{
		analyzeDurations();
		return _avg_dur;
	}
	
	/**
	 * Returns the combined total time spent executing the web page, formatted and ready to print
	 */
	
	public String getTotalDuration()
	{
		analyzeDurations();
		return _total_dur;
	}
	
	/**
	 * Returns the average duration of the web page
	 */
	
	public long getAverageDurationValue()
	{
		analyzeDurations();
		return _avg_dur_value;
	}
	
	/**
	 * Returns the minimum duration of the web page, formatted and ready to print
	 */
	
	public String getMinimumDuration()
	{
		analyzeDurations();
		return _min_dur;
	}
	
	/**
	 * Returns the minimum duration of the web page
	 */
	
	public long getMinimumDurationValue()
	{
		analyzeDurations();
		return _min_dur_value;
	}
	
	/**
	 * Returns the maximum duration of the web page, formatted and ready to print
	 */
	
	public String getMaximumDuration()
	{
		analyzeDurations();
		return _max_dur;
	}
	
	/**
	 * Returns the maximum average duration of the page, formatted and ready to print
	 */
	
	public String getPeakAvgDuration()
	{
		analyzeDurations();
		return _max_avg_dur;
	}
	
	/**
	 * Returns the maximum number of busy users, formatted and ready to print
	 */
	
	public String getMaxUsers()
	{
		// Cached after the first call. The value is the rendered maximum of BUSY_USERS.
		if ( _max_users == null ) _max_users = renderMetricMaximum(PredefinedMetricDefinition.BUSY_USERS);
		return _max_users;
	}
	
	/**
	 * Perform analysis of the page duration values and format/render all the values
	 */
	
	public void analyzeDurations()
	{
		// All duration fields are computed together, once per instance.
		if ( _durations_analyzed ) return;
		// The flag is set before any work, so a failure part way leaves the fields as they stand
		// and is not retried.
		_durations_analyzed = true;
		
		DurationRenderer duration_renderer = DurationRenderer.INSTANCE_SHORT_MILLIS;
		// Min, average and total are computed against a counter metric. COMPLETIONS is used when
		// the set defines it, otherwise REPEATS.
		MetricDefinition counter_def       = PredefinedMetricDefinition.COMPLETIONS;
		
		if ( _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS) < 0 )
		{
			counter_def = PredefinedMetricDefinition.REPEATS;
		}
		
		Number min = computeMetricMinimum(PredefinedMetricDefinition.MIN_DUR, counter_def);
		// With no minimum, the numeric value is 0 and the text is "n/a".
		if ( min == null )
		{
			_min_dur_value = 0;
			_min_dur       = "n/a";
		}
		else
		{
			_min_dur_value = min.longValue();
			_min_dur       = duration_renderer.render(min, PlainContext.INSTANCE);
		}
		
		Number avg = computeMetricAverage(PredefinedMetricDefinition.AVG_DUR, counter_def);
		if ( avg == null )
		{
			_avg_dur_value = 0;
			_avg_dur       = "n/a";
		}
		else
		{
			_avg_dur_value = avg.longValue();
			_avg_dur       = duration_renderer.render(avg, PlainContext.INSTANCE);
		}
		
		// The total is derived from AVG_DUR together with the counter metric, not from a separate
		// total metric.
		long total = computeMetricTotal(PredefinedMetricDefinition.AVG_DUR, counter_def);
		_total_dur = duration_renderer.render(total, PlainContext.INSTANCE);
		
		int max_dur_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
		// Locates the single sample holding the highest MAX_DUR. Its elapsed time and user count
		// describe the peak.
		ISample sample = findSampleByMetricMaximum(max_dur_index);
		if ( sample == null )
		{
			_max_dur_value       = 0;
			_max_dur_noformat    = "n/a";
			_max_dur             = "n/a";
			_max_dur_time_noformat = "n/a";
			_max_dur_users       = "n/a";
			_max_dur_users_noformat = "n/a";
		}
		else
		{
			Number max_dur_value = (Number) sample.getMetric(max_dur_index);
			// If the peak sample has no value, the numeric value stays 0 and the texts keep their
			// "&nbsp;" defaults.
			if ( max_dur_value != null )
			{
				_max_dur_value    = max_dur_value.longValue();
				_max_dur_noformat = MetricRenderer.DEFAULT.render(max_dur_value, PlainContext.INSTANCE);
				_max_dur          = duration_renderer.render(max_dur_value, PlainContext.INSTANCE);
			}
			
			int time_index        = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			// ELAPSED_TIME must hold a Long in the peak sample. The cast and the unboxing at the
			// next reads fail otherwise.
			_max_dur_time_value   = (Long) sample.getMetric(time_index);
			// The unformatted time is rendered in CSV context, for export.
			_max_dur_time_noformat = MetricRenderer.DEFAULT.render(sample.getMetric(time_index), CsvContext.INSTANCE);
			long max_dur_time_value = (Long)sample.getMetric(time_index);
			_max_dur_time = DateUtil.toDurationString(max_dur_time_value, 1);
			
			// The user count is looked up from the load test at the peak sample's elapsed time.
			_max_dur_users_value = _test_analysis.getUsersAtTime(max_dur_time_value);
			_max_dur_users       = NumberUtil.formatInteger(_max_dur_users_value);
			_max_dur_users_noformat = Integer.toString(_max_dur_users_value);
		}
		
		int max_avg_dur_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
		// The peak average is the single sample with the highest AVG_DUR, found separately from
		// the peak maximum.
		sample = findSampleByMetricMaximum(max_avg_dur_index);
		if ( sample == null )
		{
			_max_avg_dur_value       = 0;
			_max_avg_dur_time_value  = 0;
			_max_avg_dur_users_value = 0;
			// Unlike the maximum, a missing peak average is rendered as a zero duration rather
			// than "n/a".
			_max_avg_dur             = duration_renderer.render(_max_avg_dur_value, PlainContext.INSTANCE);
		}
		else
		{
			Number max_avg_dur = (Number) sample.getMetric(max_avg_dur_index);
			if ( max_avg_dur != null )
			{
				_max_avg_dur_value = max_avg_dur.longValue();
				_max_avg_dur       = duration_renderer.render(_max_avg_dur_value, PlainContext.INSTANCE);
			}
			
			int    time_index        = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			_max_avg_dur_time_value  = (Long) sample.getMetric(time_index);
			
			long max_avg_dur_time_value = (Long) sample.getMetric(time_index);
			_max_avg_dur_users_value = _test_analysis.getUsersAtTime(max_avg_dur_time_value);
		}
	}
	
	/**
	 * Returns the maximum duration of the web page without any formatting
	 */
	
	public String getMaximumDurationUnformatted()
	{
		analyzeDurations();
		return _max_dur_noformat;
	}
	
	/**
	 * Returns the peak maximum duration of the web page
	 */
	
	public long getPeakMaxDurationValue()
	{
		analyzeDurations();
		return _max_dur_value;
	}
	
	/**
	 * Returns the peak number of waiting users over the course of the test
	 */
	
	public long getPeakWaitingUsersValue()
	{
		// -1 marks not computed. A real maximum of -1 would be recomputed on every call.
		if ( _max_waiting_users_value == -1 )
		{
			// Waiting users are read from the BUSY_USERS metric.
			_max_waiting_users_value = computeMetricMaximum(PredefinedMetricDefinition.BUSY_USERS).longValue();
		}
		
		return _max_waiting_users_value;
	}
	
	/**
	 * Returns the peak average wait time to acquire a web page over the course of the test
	 */
	
	public long getPeakAvgWaitingTimeValue()
	{
		if ( _max_avg_wait_time_value == -1 )
		{
			_max_avg_wait_time_value = computeMetricMaximum(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME).longValue();
		}
		
		return _max_avg_wait_time_value;
	}
	
	/**
	 * Returns the peak maximum average duration of the web page
	 */
	
	public long getPeakAvgDurationValue()
	{
		analyzeDurations();
		return _max_avg_dur_value;
	}
	
	/**
	 * Returns the time at which the maximum was reached
	 */
	
	public String getTimeAtMaxDuration()
	{
		analyzeDurations();
		return _max_dur_time;
	}
	
	/**
	 * Returns the time at which the peak maximum duration was reached
	 */
	
	public long getTimeValueAtPeakMaxDuration()
	{
		analyzeDurations();
		return _max_dur_time_value;
	}
	
	/**
	 * Returns the time at which the peak average duration was reached
	 */
	
	public long getTimeValueAtPeakAvgDuration()
	{
		analyzeDurations();
		return _max_avg_dur_time_value;
	}
	
	/**
	 * Returns the time at which the maximum was reached
	 */
	
	public String getTimeAtMaxDurationUnformatted()
	{
		analyzeDurations();
		return _max_dur_time_noformat;
	}
	
	/**
	 * Returns the number of users at the time duration max was reached
	 */
	
	public String getUsersAtMaxDuration()
	{
		analyzeDurations();
		return _max_dur_users;
	}
	
	/**
	 * Returns the number of users at the time peak max duration value was reached
	 */
	
	public int getUsersValueAtPeakMaxDuration()
	{
		analyzeDurations();
		return _max_dur_users_value;
	}
	
	/**
	 * Returns the number of users at the time peak average duration value was reached
	 */
	
	public int getUsersValueAtPeakAvgDuration()
	{
		analyzeDurations();
		return _max_avg_dur_users_value;
	}
	
	/**
	 * Returns the number of users at the time duration max was reached
	 */
	
	public String getUsersAtMaxDurationUnformatted()
	{
		analyzeDurations();
		return _max_dur_users_noformat;
	}

	/**
	 * Returns the testcase object
	 */
	
	public ITestcase getTestcase()
	{
		return _testcase;
	}
	
	/**
	 * Returns the default metrics that should be shown if the user does not choose for
	 * themselves.
	 */
	
	@Override
	public MetricDefinition[] getDefaultMetrics()
	{
		PredefinedMetricDefinition[] metrics = PredefinedMetricDefinition.REPORT_PAGE_METRICS;
		
		// Lite restrictions drop the busy-users and resource-wait columns from the defaults.
		if ( _test_analysis.areLiteRestrictionsEnabled() )
		{
			metrics = ArrayUtils.removeFrom(metrics, PredefinedMetricDefinition.BUSY_USERS);
			metrics = ArrayUtils.removeFrom(metrics, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		
		return metrics;
	}
	
	/**
	 * Return a metric set containing the web pages' user level performance metrics
	 */
	
	public IMetricSet getUserLevelMetricSet()
	{
		return getUserlevelAnalysis().getMetricSet();
	}
	
	/**
	 * Return a metric set definition containing the web pages' user level performance metrics
	 */
	
	public MetricSetDefinition getUserLevelMetricSetDefinition()
	{
		return getUserlevelAnalysis().getSetDefinition();
	}
	
	/**
	 * Return the analysis object containing user level performance metrics for this web page
	 */
	
	public UserLevelMetricSetAnalysisFacade getUserlevelAnalysis()
	{
		// Created on first use and reused afterwards. It wraps this page's definition and samples.
		if ( _userlevel_analysis == null )
		{
			_userlevel_analysis = new UserLevelMetricSetAnalysisFacade(_test_analysis, getSetDefinition(), getMetricSet());
		}
		
		return _userlevel_analysis;
	}
	
	/**
	 * Return a metric set containing the web page's performance goal metrics
	 */
	
	public IMetricSet getPerformanceGoalMetricSet()
	{
		// Either getter builds both the definition and the set together.
		if ( _perfgoal_metric_set == null ) initPerformanceGoalMetrics();
		return _perfgoal_metric_set;
	}
	
	/**
	 * Return the metric set definition containing the web page's performance goal metrics
	 */
	
	public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
	{
		if ( _perfgoal_definition == null ) initPerformanceGoalMetrics();
		return _perfgoal_definition;
	}
	
	/**
	 * Create and initialize the page's performance goal metrics
	 */
	
	private void initPerformanceGoalMetrics()
	{
		// The analysis methods depend on the testcase's duration goal for this page's target. The
		// definition is built from them before the set.
		List<PerformanceAnalyzer> methods = _test_analysis.getPageAnalysisMethods(_testcase.getDurationGoal(getPerformanceGoalTarget()));
		_perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(methods);
		
		ArrayList<PerformanceGoal> goals = new ArrayList<PerformanceGoal>();
		
		// The failure-rate goal is included only when page-level failure analysis is enabled;
		// otherwise the goal list stays empty.
		if ( _test_analysis.getResult().getAnalysisSettings().isPageLevelFailureAnalysisEnabled() )
		{
			goals.add(_test_analysis.getResult().getParentProfile().getFailureRateGoal());
		}
		
		_perfgoal_metric_set = createPerformanceGoalMetricSet(goals, _perfgoal_definition);
	}
	
	/**
	 * Subclasses build the goal set; its samples must fit perfgoal_def.
	 */
	protected abstract IMetricSet createPerformanceGoalMetricSet(ArrayList<PerformanceGoal> goals, MetricSetDefinition perfgoal_def);
	
	/**
	 * Get the load test analysis object this page analysis class was created with
	 */
	
	public LoadtestAnalysisFacade getTestAnalysis()
	{
		return _test_analysis;
	}
	
	private MetricSetDefinition _perfgoal_definition = null;
	private IMetricSet _perfgoal_metric_set          = null;
	private UserLevelMetricSetAnalysisFacade _userlevel_analysis = null;
	protected String _name;
	private int _number;
	
	private String _failures          = null;
	private String _failures_label    = null;
	private long _failures_value      = 0;
	
	private boolean _attempts_present = false;
	private String _attempts          = null;
	private String _attempts_label    = null;
	private long _attempts_value      = 0;
	
	private boolean _completions_present = false;
	private String _completions          = null;
	private String _completions_label    = null;
	private long _completions_value      = 0;
	
	private String _successes          = null;
	private String _successes_label    = null;
	private long _successes_value      = 0;
	
	private boolean _durations_analyzed = false;
	private String _min_dur             = null;
	private long   _min_dur_value       = 0;
	private String _avg_dur             = null;
	private long   _avg_dur_value       = 0;
	private String _total_dur           = null;
	/**
	 * "&nbsp;" is kept when the peak sample exists but holds no MAX_DUR value.
	 */
	private String _max_dur             = "&nbsp;";
	private long   _max_dur_value       = 0;
	private String _max_dur_noformat    = "&nbsp;";
	private int    _max_dur_users_value = 0;
	private String _max_dur_users       = null;
	private String _max_dur_users_noformat = null;
	private long   _max_dur_time_value  = 0;
	private String _max_dur_time        = null;
	private String _max_dur_time_noformat;
	private long   _max_avg_dur_value   = 0;
	private String _max_avg_dur         = null;
	private int    _max_avg_dur_users_value = 0;
	private long   _max_avg_dur_time_value  = 0;
	private String _max_users           = null;
	
	/**
	 * -1 means not yet computed; see the matching getters.
	 */
	private long _max_waiting_users_value   = -1;
	private long _max_avg_wait_time_value   = -1;
	
	protected PageStepMetricSetDefinition _set_def;
	protected LoadtestAnalysisFacade _test_analysis;
	protected ITestcase _testcase;
	
	protected ProfileEntryAnalysisFacade _entry;
}
