/*
 * Wraps one recorded HTTP transaction's load-test results for a report, turning its metric set,
 * test case and the parent page, profile entry and test-analysis facades into display strings and
 * derived metric sets. Count figures (successes, failures, attempts, completions, errors) are
 * summed from the metric set through the base class, then rendered and cached in paired text and
 * number fields, where a null text field means not yet computed. User-level metrics are built
 * lazily by merging the raw set over the test's analysis user levels. Performance-goal metrics are
 * built from those, so the goal path first initializes the user-level path.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionAnalysisFacade extends MetricSetAnalysisFacade
{
    /**
     * The transaction definition goes both to the base class and into _set_def for
     * transaction-specific lookups; nothing is computed here, as every derived value is filled on
     * first use.
     */
    public TransactionAnalysisFacade(TransactionMetricSetDefinition transacdef, MetricSet metset, HTTPTestCase tc, PageAnalysisFacade pg, ProfileEntryAnalysisFacade ent, LoadtestAnalysisFacade anal)
    {
        super(transacdef, metset);
        
        _set_def = transacdef;
        _testcase = tc;
        _page = pg;
        _entry = ent;
        _test_analysis = anal;
    }
    
    public String getName()
    {
        return _testcase.getTitle(_set_def.getTransaction());
    }
    
    public String getTestcase()
    {
        return _entry.getName();
    }
    
    /**
     * A test case with no duration goal for this transaction returns the NoTransactionDurationGoal
     * marker, shown as the localized "n/a" text instead of a duration.
     */
    public String getPerformanceGoal()
    {
        TransactionDurationGoal goal =  _testcase.getTransactionDurationGoal(_set_def.getTransaction());
        if (goal instanceof NoTransactionDurationGoal)
        {
            return TextFactory.getText("n/a");
        }
        return DateUtil.toDurationString(goal.getMaxDuration(), 2);
    }
    
    public HTTPTestCase getTestcaseObject()
    {
        return _testcase;
    }
    
    public String getPage()
    {
        return _testcase.getTitle(_page.getPage());
    }
    
    public HttpTransaction getTransaction()
    {
        return _set_def.getTransaction();
    }
    
    public String getUrl()
    {
        return _set_def.getTransaction().getRequest().getFullURL(_set_def.getTransaction().isSecure());
    }
    
    /**
     * Comes from the transaction's recorded metrics, not from the load-test results in the metric
     * set.
     */
    public String getBaselineDuration()
    {
        return DateUtil.toDurationString(_set_def.getTransaction().getMetrics().getDuration(), 2);
    }
    
    public String getRecordedSize()
    {
        // The "&nbsp;" separator makes this text meant for HTML output.
        return NumberUtil.formatBytes(_set_def.getTransaction().getMetrics().getSize(), "&nbsp;");
    }
    
    /**
     * Sums the FAILURES column over the set, or ERRORS when the definition has no FAILURES metric,
     * and caches the text in _errors. If neither exists, the index stays negative and is passed on
     * as it is.
     */
    public String getErrors()
    {
        if (_errors == null)
        {
            int idx = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            if (idx < 0)
            {
                idx = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
            }
            Number value = computeMetricSummation(idx);
            _errors = NumberUtil.formatInteger(value);
        }
        return _errors;
    }

    @Override
    public MetricDefinition[] getDefaultMetrics()
    {
        return PredefinedMetricDefinition.REPORT_TXN_METRICS;
    }
    
    /**
     * True when the test case reached through the profile entry has a real duration goal for this
     * transaction. It is also true when transaction-level failure analysis is enabled and the
     * parent profile has a failure-rate goal.
     */
    public boolean isPerformanceGoalAnalysisEnabled()
    {
        if (!(_entry.getProfileEntry().getTestcase().getTransactionDurationGoal(getTransaction()) instanceof NoTransactionDurationGoal))
        {
            return true;
        }
        if (_test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() && _test_analysis.getResult().getParentProfile().getFailureRateGoal() != null)
        {
            return true;
        }
        return false;
    }
    
    public MetricSet getUserLevelMetricSet()
    {
        initUserLevelMetrics();
        return _userlevel_metric_set;
    }
    
    public MetricSetDefinition getUserLevelMetricSetDefinition()
    {
        initUserLevelMetrics();
        return _userlevel_definition;
    }
    
    /**
     * The non-null definition is the "already built" guard. The merged set is created from this
     * facade's raw metric set and the test's analysis user levels, so both fields are set together
     * on the first call.
     */
    private void initUserLevelMetrics()
    {
        if (_userlevel_definition != null) return;
        
        _userlevel_definition = new MetricSetDefinition(0, _set_def);
        
        List analysis_ranges = _test_analysis.getAnalysisUserLevels();
        
        _userlevel_metric_set = new UserLevelMergedMetricSetFactory(analysis_ranges).createMergedMetricSet(_userlevel_definition, getMetricSet(), _test_analysis.getResult());
    }
    
    public MetricSet getPerformanceGoalMetricSet()
    {
        initPerformanceGoalMetrics();
        return _perfgoal_metric_set;
    }
    
    public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
    {
        initPerformanceGoalMetrics();
        return _perfgoal_definition;
    }

    private void initPerformanceGoalMetrics()
    {
        // Must run first: analyzePerformance below reads _userlevel_definition and
        // _userlevel_metric_set, which are null until this has run.
        initUserLevelMetrics();
        
        if (_perfgoal_definition != null) return;
       
        // The test analysis picks which analysis methods apply, based on this transaction's
        // duration goal.
        List<String> perfmetrics = _test_analysis.getTransactionAnalysisMethods(_testcase.getTransactionDurationGoal(_set_def.getTransaction()));
        _perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(perfmetrics);        
        
        // Stays empty unless transaction-level failure analysis is enabled, in which case it holds
        // the parent profile's failure-rate goal, which is not checked for null here.
        List failure_goals = new ArrayList();
        if (_test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled())
        {
            failure_goals.add(_test_analysis.getResult().getParentProfile().getFailureRateGoal());
        }
        
        _perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance(_perfgoal_definition, _userlevel_definition, _userlevel_metric_set, _testcase, null, _set_def.getTransaction(), failure_goals);
    }

    private TransactionMetricSetDefinition _set_def;
    private HTTPTestCase _testcase;
    private PageAnalysisFacade _page;
    private ProfileEntryAnalysisFacade _entry;
    private LoadtestAnalysisFacade _test_analysis;
    
    /**
     * Lazy caches filled by initUserLevelMetrics and initPerformanceGoalMetrics; null means not
     * yet built.
     */
    private MetricSetDefinition _userlevel_definition = null;
    private MetricSet _userlevel_metric_set = null;
    private MetricSetDefinition _perfgoal_definition = null;
    private MetricSet _perfgoal_metric_set = null;
    
    private String _errors;
    
    /**
     * Each count keeps a rendered text (null until computed), its numeric value and, for successes
     * and failures, the name of the metric definition it was read from.
     */
    private String _failures = null;
    private String _failures_label = null;
    private long _failures_value = 0; 
    
    /**
     * When attempts or completions cannot be computed, the present flag stays false and the value
     * is set to -1.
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
    
    public String getAttempts()
    {
        getAttemptsValue();
        return _attempts;
    }
    
    /**
     * Attempts are not stored as a metric but derived as successes plus failures, e.g. 90
     * successes and 10 failures give 100. Both SUCCESSES and FAILURES must be defined, or the
     * result is -1 with the text "n/a"; the check means neither getter below falls back to REPEATS
     * or ERRORS here.
     */
    public long getAttemptsValue()
    {
        if (_attempts == null)
        {
            if (getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) == -1 || getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES) == -1 )
            {
                _attempts_present = false;
                _attempts_value = -1;
                // A literal "n/a", unlike getPerformanceGoal, which gets its "n/a" through
                // TextFactory.
                _attempts = "n/a";
                return _attempts_value;
            }
            
            _attempts_present = true;
            _attempts_value = getSuccessesValue() + getFailuresValue();
            _attempts = MetricRenderer.DEFAULT.render(_attempts_value, PlainContext.INSTANCE); 
        }
        return _attempts_value;
    }
    
    /**
     * Calling getAttemptsValue first makes sure _attempts_present has been set before it is read.
     */
    public boolean hasAttemptsMetric()
    {
        getAttemptsValue();
        return _attempts_present;
    }
    
    public String getCompletions()
    {
        getCompletionsValue();
        return _completions;
    }
   
   public long getCompletionsValue()
   {
      // Value and text both come from the same summed Number, so they always agree; a missing
      // COMPLETIONS metric yields -1 and "n/a".
      if (_completions == null)
      {
          int idx = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
          if (idx < 0)
          {
              _completions_present = false;
              _completions_value = -1;
              _completions = "n/a";
              return _completions_value;
          }
          _completions_present = true;
          Number value = computeMetricSummation(idx);
          _completions_value = value.longValue();
          _completions = MetricRenderer.DEFAULT.render(value, PlainContext.INSTANCE);
      }
      return _completions_value;
   }
   
   public boolean hasCompletionsMetric()
   {
       getCompletionsValue();
       return _completions_present;
   }
    
    public String getSuccesses()
    {
        getSuccessesValue();
        return _successes;
    }
    
    public String getSuccessesLabel()
    {
        getSuccessesValue();
        return _successes_label;
    }
    
    /**
     * The value, text and label are cached together, keyed on _successes being null.
     */
    public long getSuccessesValue()
    {
       if (_successes == null)
       {
           int idx = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
           if (idx < 0)
           {
               // If the Successes metric is not present, fall back to using the repeat count as a total results count
               idx = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
           }
           Number value = computeMetricSummation(idx);
           _successes_value = value.longValue();
           _successes = MetricRenderer.DEFAULT.render(value, PlainContext.INSTANCE);
           // The label names whichever metric was actually summed, so the report shows "Repeats"
           // rather than "Successes" when the fallback was used.
           _successes_label = getSetDefinition().getDefinition(idx).getName();
       }
       return _successes_value;
    }
    
    public String getFailures()
    {
        getFailuresValue();
        return _failures;
    }
    
    public String getFailuresLabel()
    {
        getFailuresValue();
        return _failures_label;
    }
    
    /**
     * Uses the same FAILURES-then-ERRORS choice as getErrors, but renders through MetricRenderer
     * instead of NumberUtil.formatInteger and also caches the number and label.
     */
    public long getFailuresValue()
    {
        if (_failures == null)
        {
            int idx = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            if (idx < 0)
            {
                idx = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
            }
            Number value = computeMetricSummation(idx);
            _failures_value = value.longValue();
            _failures = MetricRenderer.DEFAULT.render(value, PlainContext.INSTANCE);
            _failures_label = getSetDefinition().getDefinition(idx).getName();
        }
        return _failures_value;
    }

    private String _avg_dur = null;
    private String _total_dur = null;
    private String _max_dur_noformat = null;

    public void analyzeDurations()
    {
        if (_max_dur_noformat != null) return;

        // The short-millis renderer formats both the average and the total.
        DurationRenderer renderer = DurationRenderer.INSTANCE_SHORT_MILLIS;
        
        // The per-row AVG_DUR values are weighted by completions, or by repeats when the
        // definition has no COMPLETIONS metric.
        PredefinedMetricDefinition denom_metric = PredefinedMetricDefinition.COMPLETIONS;
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS) < 0)
        {
            denom_metric = PredefinedMetricDefinition.REPEATS;
        }
        
        Float duration = computeMetricAverage(PredefinedMetricDefinition.AVG_DUR, denom_metric);
        // A null average from the base class is shown as "n/a"; the total below is rendered
        // without a null check.
        if (duration == null)
        {
            _avg_dur = "n/a";
        }
        else
        {
            _avg_dur = renderer.render(duration, PlainContext.INSTANCE);
        }
        _total_dur = renderer.render(computeMetricTotal(PredefinedMetricDefinition.AVG_DUR, denom_metric), PlainContext.INSTANCE);
    }

    /**
     * Both duration getters call analyzeDurations before reading the cached text.
     */
    public String getAverageDuration()
    {
        analyzeDurations();
        return _avg_dur;
    }
    
    public String getTotalDuration()
    {
        analyzeDurations();
        return _total_dur;
    }
}
