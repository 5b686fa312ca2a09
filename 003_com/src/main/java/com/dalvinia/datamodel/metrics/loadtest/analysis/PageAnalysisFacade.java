/*
 * Presents one recorded page's load-test results for reports, turning its metric set into rendered
 * strings and raw numbers. Each statistic is computed on first request and cached in fields. The
 * count getters use a null string as the not-yet-computed marker. Every duration and peak getter
 * goes through analyzeDurations, which fills all duration fields in one pass guarded by a flag.
 * Attempts are derived from the successes and failures getters, and peak durations are paired with
 * the elapsed time and the user count that LoadtestAnalysisFacade reports for that moment.
 * Transaction facades, the user-level analysis and the performance-goal metric set are also built
 * lazily, the last one from the user-level analysis.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.ArrayList;
import java.util.List;

public class PageAnalysisFacade
    extends MetricSetAnalysisFacade
{

  /**
   * The page comes from the set definition, and the name is the title the testcase gives that
   * page; number picks the page's chart color in getColor.
   */
  public PageAnalysisFacade(PageMetricSetDefinition setdef, MetricSet set, HTTPTestCase testcase, int number, LoadtestAnalysisFacade test_analysis, ProfileEntryAnalysisFacade entry) {
    super(setdef, set);
    _set_def = setdef;
    _testcase = testcase;
    _page = _set_def.getPage();
    _name = testcase.getTitle(_page);
    _number = number;
    _test_analysis = test_analysis;
    _entry = entry;  
  }

  public String getName() {
    return _name;
  }
  public int getNumber() {
    return _number;
  }
  /**
   * Pages with the same number get the same default chart color.
   */
  public String getColor() {
    return WpiChartFactory.getDefaultColorHtmlCode(_number);
  }
  public String getBaselineDuration() {
    return DateUtil.toDurationString(_page.getDuration(), 2);
  }
  /**
   * Pages without a duration goal show the localized "n/a"; otherwise the goal's maximum duration
   * is formatted the same way as the baseline duration.
   */
  public String getPerformanceGoal() {
    PageDurationGoal goal = _testcase.getPageDurationGoal(_page);
    if (goal instanceof NoPageDurationGoal) {
      return TextFactory.getText("n/a");
    }
    else {
      return DateUtil.toDurationString(goal.getMaxDuration(), 2);
    }
  }
  public long getBaselineDurationValue() {
    return _page.getDuration();
  }
  public String getBaselineDurationUnformatted() {
    return Long.toString(_page.getDuration());
  }

  /**
   * Each string getter first calls its value getter, so the cached fields are filled before they
   * are read.
   */
  public String getAttempts() {
    getAttemptsValue();
    return _attempts;
  }
  public String getAttemptsLabel() {
    getAttemptsValue();
    return _attempts_label;
  }
  /**
   * Attempts exist only when the set defines both SUCCESSES and FAILURES, and then they are the
   * sum of the two; for example, 95 successes and 5 failures give 100. If either definition is
   * missing, the value is -1 and both strings are the untranslated "n/a". Because _attempts is set
   * on both paths, the check runs only once.
   */
  public long getAttemptsValue() {
    if (_attempts == null) {
      if ((getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) == -1) ||
          (getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES) == -1)) {
        _attempts_present = false;
        _attempts_value = -1;
        _attempts = "n/a";
        _attempts_label = "n/a";
        return -1;
      }
      _attempts_present = true;
      // SUCCESSES and FAILURES are known to be present here, so the REPEATS and ERRORS fallbacks
      // in those getters are not taken.
      _attempts_value = getSuccessesValue() + getFailuresValue();
      _attempts = MetricRenderer.DEFAULT.render(_attempts_value, PlainContext.INSTANCE);
      _attempts_label = PredefinedMetricDefinition.ATTEMPTS.getName();
    }
    return _attempts_value;
  }
  public boolean hasAttemptsMetric() {
    getAttemptsValue();
    return _attempts_present;
  }

  public String getCompletions() {
    getCompletionsValue();
    return _completions;
  }  
  public String getCompletionsLabel() {
    getCompletionsValue();
    return _completions_label;
  }  
  /**
   * Completions are the summation over the COMPLETIONS column, labelled with that definition's own
   * name. A missing definition gives -1 and "n/a", and because _completions is then non-null the
   * lookup does not repeat.
   */
  public long getCompletionsValue() {
    if (_completions == null) {
      int c = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
      if (c < 0) {
        _completions_present = false;
        _completions_value = -1;
        _completions = "n/a";
        _completions_label = "n/a";
        return -1;
      }
      _completions_present = true;
      Number num = computeMetricSummation(c);
      _completions_value = num.longValue();
      _completions = MetricRenderer.DEFAULT.render(num, PlainContext.INSTANCE);
      _completions_label = getSetDefinition().getDefinition(c).getName();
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
  /**
   * Falls back to the REPEATS column when the set has no SUCCESSES definition, and the label then
   * names REPEATS. Unlike completions, this getter has no branch for a set that defines neither.
   */
  public long getSuccessesValue() {
    if (_successes == null) {
      int c = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
      if (c < 0) {
        c = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
      }
      Number num = computeMetricSummation(c);
      _successes_value = num.longValue();
      _successes = MetricRenderer.DEFAULT.render(num, PlainContext.INSTANCE);
      _successes_label = getSetDefinition().getDefinition(c).getName();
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
  /**
   * Same pattern as successes, with ERRORS standing in when FAILURES is not defined.
   */
  public long getFailuresValue() {
    if (_failures == null) {
      int c = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
      if (c < 0) {
        c = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
      }
      Number num = computeMetricSummation(c);
      _failures_value = num.longValue();
      _failures = MetricRenderer.DEFAULT.render(num, PlainContext.INSTANCE);
      _failures_label = getSetDefinition().getDefinition(c).getName();
    }
    return _failures_value;
  }

  public String getAverageDuration() {
    analyzeDurations();
    return _avg_dur;
  }
  public String getTotalDuration() {
    analyzeDurations();
    return _total_dur;
  }
  public long getAverageDurationValue() {
    analyzeDurations();
    return _avg_dur_value;
  }
  public String getMinimumDuration() {
    analyzeDurations();
    return _min_dur;
  }
  public long getMinimumDurationValue() {
    analyzeDurations();
    return _min_dur_value;
  }
  public String getMaximumDuration() {
    analyzeDurations();
    return _max_dur;
  }
  public String getPeakAvgDuration() {
    analyzeDurations();
    return _max_avg_dur;
  }
  /**
   * Peak of the BUSY_USERS metric, rendered once and cached.
   */
  public String getMaxUsers() {
    if (_max_users == null) {
      _max_users = renderMetricMaximum(PredefinedMetricDefinition.BUSY_USERS);
    }
    return _max_users;
  }

  /**
   * The flag is set before any work, so later getters never recompute these fields.
   */
  public void analyzeDurations() {
    if (_durations_analyzed) {
      return;
    }
    _durations_analyzed = true;
    DurationRenderer renderer = DurationRenderer.INSTANCE_SHORT_MILLIS;
    // The count metric handed to the minimum, average and total calls is COMPLETIONS, or REPEATS
    // when the set has no COMPLETIONS definition.
    PredefinedMetricDefinition residual_metric = PredefinedMetricDefinition.COMPLETIONS;
    if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS) < 0) {
      residual_metric = PredefinedMetricDefinition.REPEATS;
    }
    Number num = computeMetricMinimum(PredefinedMetricDefinition.MIN_DUR, residual_metric);
    // A null minimum or average shows as "n/a" with a value of 0.
    if (num == null) {
      _min_dur = "n/a";
      _min_dur_value = 0;
    }
    else {
      _min_dur_value = num.longValue();
      _min_dur = renderer.render(num, PlainContext.INSTANCE);
    }
    num = computeMetricAverage(PredefinedMetricDefinition.AVG_DUR, residual_metric);
    if (num == null) {
      _avg_dur = "n/a";
      _avg_dur_value = 0;
    }
    else {
      _avg_dur_value = num.longValue();
      _avg_dur = renderer.render(num, PlainContext.INSTANCE);
    }
    // The total is derived from the AVG_DUR column with the same count metric.
    num = computeMetricTotal(PredefinedMetricDefinition.AVG_DUR, residual_metric);
    _total_dur = renderer.render(num, PlainContext.INSTANCE);
    // The peak is the sample holding the largest MAX_DUR. Its elapsed time, cast to Long, gives
    // the user count through getUsersAtTime. With no such sample, the formatted value, CSV time
    // and user strings become "n/a" and the numbers stay 0.
    int max_dur_s = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
    Sample samp = findSampleByMetricMaximum(max_dur_s);
    if (samp == null) {
      _max_dur_value = 0;
      _max_dur_noformat = "n/a";
      _max_dur = "n/a";
      _max_dur_time_noformat = "n/a";
      _max_dur_users = "n/a";
      _max_dur_users_noformat = "n/a";
    }
    else {
      num = (Number)samp.getMetric(max_dur_s);
      // If the peak sample has no MAX_DUR value, _max_dur and _max_dur_noformat keep their
      // "&nbsp;" defaults and the value stays 0.
      if (num != null) {
          _max_dur_value = num.longValue();
          _max_dur_noformat = MetricRenderer.DEFAULT.render(num, PlainContext.INSTANCE);
          _max_dur = renderer.render(num, PlainContext.INSTANCE);
      }
      int time_s = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      _max_dur_time_value = (Long)samp.getMetric(time_s);
      // The same elapsed time is kept three ways: raw, rendered for CSV, and as a duration string
      // for display.
      _max_dur_time_noformat = MetricRenderer.DEFAULT.render(samp.getMetric(time_s), CsvContext.INSTANCE);
      long elapsed = (Long)samp.getMetric(time_s);
      _max_dur_time = DateUtil.toDurationString(elapsed, 1);
      _max_dur_users_value = _test_analysis.getUsersAtTime(elapsed);
      _max_dur_users = NumberUtil.formatInteger(_max_dur_users_value);
      _max_dur_users_noformat = Integer.toString(_max_dur_users_value);      
    }
    // Same search over AVG_DUR. Only the rendered peak and the raw value, time and users are kept,
    // and a missing sample renders a zero duration rather than "n/a".
    int avg_dur_s = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
    samp = findSampleByMetricMaximum(avg_dur_s);
    if (samp == null) {
      _max_avg_dur_value = 0;
      _max_avg_dur_time_value = 0;
      _max_avg_dur_users_value = 0;
      _max_avg_dur = renderer.render(_max_avg_dur_value, PlainContext.INSTANCE);
    }
    else {
      num = (Number)samp.getMetric(avg_dur_s);
      if (num != null) {
          _max_avg_dur_value = num.longValue();
          _max_avg_dur = renderer.render(_max_avg_dur_value, PlainContext.INSTANCE);
      }
      int time_s = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      _max_avg_dur_time_value = (Long)samp.getMetric(time_s);
      long elapsed = (Long)samp.getMetric(time_s);
      _max_avg_dur_users_value = _test_analysis.getUsersAtTime(elapsed);
    }
  }
  public String getMaximumDurationUnformatted() {
    analyzeDurations();
    return _max_dur_noformat;
  }
  public long getPeakMaxDurationValue() {
    analyzeDurations();
    return _max_dur_value;
  }
  public long getPeakAvgDurationValue() {
    analyzeDurations();
    return _max_avg_dur_value;
  }
  public String getTimeAtMaxDuration() {
    analyzeDurations();
    return _max_dur_time;
  }
  public long getTimeValueAtPeakMaxDuration() {
    analyzeDurations();
    return _max_dur_time_value;
  }
  public long getTimeValueAtPeakAvgDuration() {
    analyzeDurations();
    return _max_avg_dur_time_value;
  }
  public String getTimeAtMaxDurationUnformatted() {
    analyzeDurations();
    return _max_dur_time_noformat;
  }
  public String getUsersAtMaxDuration() {
    analyzeDurations();
    return _max_dur_users;
  }
  public int getUsersValueAtPeakMaxDuration() {
    analyzeDurations();
    return _max_dur_users_value;
  }
  public int getUsersValueAtPeakAvgDuration() {
    analyzeDurations();
    return _max_avg_dur_users_value;
  }
  public String getUsersAtMaxDurationUnformatted() {
    analyzeDurations();
    return _max_dur_users_noformat;
  }

  public String getUrl() {
    return _page.getURL();
  }
  public String getRecordedSize() {
    return NumberUtil.formatBytes(_page.getSize(), "&nbsp;");
  }
  public int getNumberUrls() {
    return _page.getCompositeSize();
  }
  public WebPage getPage() {
    return _page;
  }

  public HTTPTestCase getTestcase() {
    return _testcase;
  }

  @Override
  public MetricDefinition[] getDefaultMetrics() {
    return PredefinedMetricDefinition.REPORT_PAGE_METRICS;
  }

  /**
   * Built once. The list stays empty when the first transaction definition holds no metric
   * definitions. That definition is read with get(0), so at least one transaction definition must
   * exist. Each facade receives the metric set whose id matches its definition, looked up in the
   * test's metric sets.
   */
  public List<TransactionAnalysisFacade> getTransactions() {
    if (_transactions != null) {
      return _transactions;
    }
    _transactions = new ArrayList<TransactionAnalysisFacade>();
    if (((TransactionMetricSetDefinition)_set_def.getTransactionDefinitions().get(0)).getNumberDefinitions() == 0) {
      return _transactions;
    }
    for (TransactionMetricSetDefinition tdef : _set_def.getTransactionDefinitions()) {
      TransactionAnalysisFacade taf = new TransactionAnalysisFacade(tdef, _test_analysis.getMetricSets().getSet(tdef.getSetId()),
                                                                    _testcase, this, _entry, _test_analysis);
      _transactions.add(taf);
    }
    return _transactions;
  }

  public MetricSet getUserLevelMetricSet() {
    return getUserlevelAnalysis().getMetricSet();
  }
  public MetricSetDefinition getUserLevelMetricSetDefinition() {
    return getUserlevelAnalysis().getSetDefinition();
  }
  /**
   * Created on first use from this page's definition and metric set, and shared by the user-level
   * getters and the performance-goal analysis.
   */
  public UserLevelMetricSetAnalysisFacade getUserlevelAnalysis() {
    if (_userlevel_analysis == null) {
        _userlevel_analysis = new UserLevelMetricSetAnalysisFacade(_test_analysis, getSetDefinition(), getMetricSet());
    }
    return _userlevel_analysis;    
  }

  /**
   * Both performance-goal getters fill both fields through initPerformanceGoalMetrics, so
   * whichever is called first builds the pair.
   */
  public MetricSet getPerformanceGoalMetricSet() {
    if (_perfgoal_metric_set == null) {
      initPerformanceGoalMetrics();
    }
    return _perfgoal_metric_set;
  }
  public MetricSetDefinition getPerformanceGoalMetricSetDefinition() {
    if (_perfgoal_definition == null) {
      initPerformanceGoalMetrics();
    }
    return _perfgoal_definition;
  }
  
  /**
   * The definition's analysis methods depend on the page's duration goal. The goal list holds the
   * profile's failure-rate goal only when page-level failure analysis is enabled, and is empty
   * otherwise. Analysis runs over the user-level metric set, so that facade is created here if it
   * does not exist yet.
   */
  private void initPerformanceGoalMetrics() {
    _perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(_test_analysis.getPageAnalysisMethods(_testcase.getPageDurationGoal(_set_def.getPage())));
    ArrayList list = new ArrayList();
    if (_test_analysis.getResult().getAnalysisSettings().isPageLevelFailureAnalysisEnabled()) {
      list.add(_test_analysis.getResult().getParentProfile().getFailureRateGoal());
    }
    _perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance(_perfgoal_definition, getUserLevelMetricSetDefinition(), getUserLevelMetricSet(), _testcase, _page, null, list);
  }

  private ArrayList<TransactionAnalysisFacade> _transactions = null;
  private UserLevelMetricSetAnalysisFacade _userlevel_analysis = null;
  private MetricSetDefinition _perfgoal_definition = null;
  private MetricSet _perfgoal_metric_set = null;
  private PageMetricSetDefinition _set_def;
  private LoadtestAnalysisFacade _test_analysis;
  private ProfileEntryAnalysisFacade _entry;
  private WebPage _page;
  private HTTPTestCase _testcase;
  private String _name;
  private int _number;

  /**
   * In each group a null string marks the group as not yet computed, and the _present flags record
   * whether the backing metric existed.
   */
  private String _failures = null;
  private String _failures_label = null;
  private long _failures_value = 0;
  private boolean _attempts_present = false;
  private String _attempts = null;
  private String _attempts_label = null;
  private long _attempts_value = 0;
  private boolean _completions_present = false;
  private String _completions = null;
  private String _completions_label = null;
  private long _completions_value = 0;
  private String _successes = null;
  private String _successes_label = null;
  private long _successes_value = 0;

  /**
   * Set by analyzeDurations before it computes anything, so the duration fields below are filled
   * together.
   */
  private boolean _durations_analyzed = false;
  private String _min_dur = null;
  private long _min_dur_value = 0;
  private String _avg_dur = null;
  private long _avg_dur_value = 0;
  private String _total_dur = null;
  /**
   * Defaults to "&nbsp;" so an HTML cell still has content when the peak sample has no MAX_DUR
   * value.
   */
  private String _max_dur = "&nbsp;";
  private long _max_dur_value = 0;
  private String _max_dur_noformat = "&nbsp;";
  private int _max_dur_users_value = 0;
  private String _max_dur_users = null;
  private String _max_dur_users_noformat = null;
  private long _max_dur_time_value = 0;
  private String _max_dur_time = null;
  private String _max_dur_time_noformat;
  private long _max_avg_dur_value = 0;
  private String _max_avg_dur = null;
  private int _max_avg_dur_users_value = 0;
  private long _max_avg_dur_time_value = 0;
  private String _max_users = null;

}
