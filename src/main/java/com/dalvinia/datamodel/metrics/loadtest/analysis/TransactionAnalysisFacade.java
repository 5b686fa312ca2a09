/*
 * Presents one HTTP transaction's load-test results as text for report tables: its title, page,
 * URL, recorded baseline, duration and failure-rate goals, and summed counts and durations. Most
 * values are computed the first time a getter asks for them and are then stored in fields, where a
 * null value means "not yet computed". The performance-goal metric set is built from the
 * user-level merged metric set, so that set is always initialized first. Attempts are not read
 * from a metric; they are derived from the successes and failures values.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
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
 * Analysis of a transaction within a test case.  Main columns for the
 * section tables listed at the page level reports.
 */
public class TransactionAnalysisFacade extends MetricSetAnalysisFacade
{
    /**
     * Definition of the analysed transaction's metric set. The same object is passed to the
     * superclass, and its transaction backs the name, URL, baseline and goal lookups.
     */
    private TransactionMetricSetDefinition _set_def;
    private HTTPTestCase _testcase; 
    /**
     * Cached text of getErrors. A null value means not yet computed; "n/a" is cached as well, so a
     * missing metric is looked up only once.
     */
    private String _errors;
    private PageAnalysisFacade _page; 
    private ProfileEntryAnalysisFacade _entry; 
    /**
     * Supplies the analysis settings, parent profile, user levels and lite-restriction flag that
     * the goal and metric logic below consults.
     */
    private LoadtestAnalysisFacade _test_analysis;
    
    public TransactionAnalysisFacade(
        TransactionMetricSetDefinition set_def, 
        IMetricSet set,
        HTTPTestCase testcase,
        PageAnalysisFacade page, 
        ProfileEntryAnalysisFacade entry, 
        LoadtestAnalysisFacade test_analysis)
    {
        super(set_def, set);
        _set_def = set_def;
        _testcase = testcase;
        _page = page; 
        _entry = entry; 
        _test_analysis = test_analysis;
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
     * Identifies the max duration range that we are allowed for
     * a transaction.
     */
    public String getPerformanceGoal()
    {
        // The no-goal case is detected by type, not by null, so goal is dereferenced without a
        // null check.
        TransactionDurationGoal goal = _testcase.getTransactionDurationGoal(_set_def.getTransaction());
        if ( goal instanceof NoTransactionDurationGoal )
            return TextFactory.getText("n/a");
        else
        {
            return DateUtil.toDurationString(goal.getMaxDuration(),2);
        }
    }

    /**
     * Identifies the max failure rate (as a %).
     */
    public String getFailureRateGoal()
    {
        String none = TextFactory.getText("n/a");
        // When transaction-level failure analysis is off, "n/a" is returned even if a goal is
        // configured on the transaction or the profile.
        if ( !_test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() )
            return none;
        
        // check transaction
        FailureRateGoal goal = getTransaction().getFailureRateGoal();
        // Precedence: a non-null transaction goal wins, and a no-op one yields "n/a". Otherwise
        // the parent profile's goal is used, and if that is also null the result is "n/a".
        if ( goal != null )
        {
            if ( goal.isNoOp() )
                return none;
        }
        else
        {
            // check entire profile / test
            goal = _test_analysis.getResult().getParentProfile().getFailureRateGoal();
        }
        if ( goal != null )
        {
            // The rate is held as a fraction, so a max rate of 0.05 is handed to the percent
            // formatter as 0.05.
            return NumberUtil.formatFractionAsPercent(goal.getMaxRate());
        }
        return none;
    }
    
    /**
     * Test case object
     */
    public HTTPTestCase getTestcaseObject()
    {
        return _testcase;
    }    
    
    public String getPage()
    {
        return _testcase.getTitle(_page.getPage());
    }
    
    /**
     * Inner transaction
     */
    public HttpTransaction getTransaction()
    {
        return _set_def.getTransaction();
    }

    public String getUrl()
    {
        // isSecure is passed so the full URL reflects whether this transaction is secure.
        return _set_def.getTransaction().getRequest().getFullURL(
            _set_def.getTransaction().isSecure());
    }
    
    public String getBaselineDuration()
    {
        // The baseline comes from the recorded transaction's own metrics, not from the load-test
        // metric set.
        return DateUtil.toDurationString(_set_def.getTransaction().getMetrics().getDuration(),2); 
    }

    public String getRecordedSize()
    {
        // The second argument is an HTML non-breaking-space entity, so the result is meant for
        // HTML output.
        return com.aldelix.util.NumberUtil.formatBytes(
            _set_def.getTransaction().getMetrics().getSize(),"&nbsp;"); 
    }
    
    
    
    public String getErrors()
    {
        if ( _errors == null )
        {
            // The failures metric is preferred and the errors metric is only a fallback, the same
            // order getFailuresValue uses.
            int index = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            if ( index < 0 )
                index = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
            if ( index < 0 )
            {
                _errors = "n/a";
                return _errors;
            }
            Number sum = computeMetricSummation(index);
            // This is formatted with NumberUtil.formatInteger rather than the MetricRenderer used
            // by getFailures, so the two texts come from different formatters.
            _errors = NumberUtil.formatInteger(sum);
        }
        return _errors; 
    }
    
    @Override
    public MetricDefinition []getDefaultMetrics()
    {
        // which metrics to show by default
        PredefinedMetricDefinition []metrics = PredefinedMetricDefinition.REPORT_TXN_METRICS;
        // In lite mode the busy-users and resource-average-wait-time columns are dropped from the
        // defaults, and each removal's result is reassigned before it is returned.
        if ( _test_analysis.areLiteRestrictionsEnabled() )
        {
            metrics = ArrayUtils.removeFrom(metrics, PredefinedMetricDefinition.BUSY_USERS);
            metrics = ArrayUtils.removeFrom(metrics, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
        }
        return metrics;
    }

    public boolean isPerformanceGoalAnalysisEnabled()
    {
        // first check if duration goal set
        TransactionDurationGoal goal = ((HTTPTestCase) _entry.getProfileEntry().getITestcase()).
            getTransactionDurationGoal(this.getTransaction());
        // Order matters: a duration goal enables analysis even when the transaction's failure goal
        // is a no-op, because the no-op check comes after this one. The goal is read through the
        // profile entry's test case, cast to HTTPTestCase, not through the _testcase field.
        if ( !(goal instanceof NoTransactionDurationGoal) ) 
            return true;  // use entered duration goal
        
        // if explicitly disabled, don't report it
        if ( getTransaction().getFailureRateGoal() != null &&
            getTransaction().getFailureRateGoal().isNoOp() )
            return false;
        
        // second check for error rate goals
        if ( !_test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() )
            return false;
        
        // if one of the error goals is set, then analyze
        if ( _test_analysis.getResult().getParentProfile().getFailureRateGoal() != null )
            return true;
        // This point is reached only when failure analysis is enabled, the transaction goal is not
        // a no-op and the profile has no goal.
        if ( getTransaction().getFailureRateGoal() != null )
            return true;
        
        // no goals, so don't analyze
        return false;
    }
    
    /**
     * Analysis
     */
    public LoadtestAnalysisFacade getTestAnalysis()
    {
        return _test_analysis;
    }

    /**
     * The merged set is built on the first call; later calls return the same instance.
     */
    public IMetricSet getUserLevelMetricSet()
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
     * Runs once, guarded by the definition field. It merges this facade's metric set across the
     * test's analysis user levels into a new definition built from _set_def.
     */
    private void initUserLevelMetrics()
    {
        if ( _userlevel_definition != null )
            return;
        
        _userlevel_definition = new MetricSetDefinition(
            0, _set_def);
        List<UserLevel> user_levels = _test_analysis.getAnalysisUserLevels();
        _userlevel_metric_set = new UserLevelMergedMetricSetFactory(user_levels).
            createMergedMetricSet(_userlevel_definition, getMetricSet(), _test_analysis.getResult());
    }

    public IMetricSet getPerformanceGoalMetricSet()
    {
        initPerformanceGoalMetrics();
        return _perfgoal_metric_set;
    }
    public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
    {
        initPerformanceGoalMetrics();
        return _perfgoal_definition;
    }
    
    /**
     * Initializer for performance goal metrics  
     */
    private void initPerformanceGoalMetrics()
    {
        // User-level data must exist first, because analyzePerformance reads both the user-level
        // definition and the user-level metric set.
        initUserLevelMetrics();
        if ( _perfgoals_initialized )
            return;
        // The flag is set before the work, so the method runs only once even when it ends by
        // clearing the definition. In that case both performance-goal getters keep returning null.
        _perfgoals_initialized = true;
        
        // define performance methods 
        List<PerformanceAnalyzer> methods = _test_analysis.getTransactionAnalysisMethods(
            _testcase.getTransactionDurationGoal(_set_def.getTransaction()));
        
        // The analysis methods depend on the transaction's duration goal, so the definition is
        // built from that goal before any failure goal is chosen.
        _perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(methods);
        // goals to analyze the transaction against
        ArrayList<PerformanceGoal> goals = new ArrayList<>();
        // This is set only when the transaction's failure goal is a no-op. In that case
        // isPerformanceGoalAnalysisEnabled returns true exactly when a duration goal exists,
        // because its later no-op check would return false. For example, with a duration goal
        // present it becomes true, goals stays empty, and the analysis still runs.
        boolean duration_goal_only = false;

        // If this setting is disabled, goals stays empty and duration_goal_only stays false. No
        // performance-goal metrics are then produced, even when a duration goal exists.
        if ( _test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() )
        {
            // collect error goal for analysis
            FailureRateGoal txn_goal = getTransaction().getFailureRateGoal();
            // A null transaction goal falls back to the parent profile's goal, and that goal is
            // added unchecked. A no-op transaction goal adds no failure goal for this transaction;
            // its duration goal, if any, is still measured.
            if ( txn_goal == null )
            {
                // by default, the transaction goal is the same as the parent profile
                goals.add(_test_analysis.getResult().getParentProfile().getFailureRateGoal());
            }
            else if ( txn_goal.isNoOp() )
                duration_goal_only = isPerformanceGoalAnalysisEnabled();
            else
                goals.add(txn_goal);
        }
        
        // measure transaction metric set against performance goals
        if ( goals.size() > 0 || duration_goal_only )
        {
            // The goals list may be empty here when only the duration goal is being measured.
            _perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance(
                _perfgoal_definition,_userlevel_definition, _userlevel_metric_set,
                _testcase,
                null,  // not needed for transactions 
                _set_def.getTransaction(), goals);
        }
        else
            _perfgoal_definition = null;
    }
    
    
    /**
     * State for the two lazy initializers. User levels treat a null definition as "not built".
     * Performance goals keep their own flag, because their definition may legitimately end up
     * null.
     */
    private MetricSetDefinition _userlevel_definition = null;
    private IMetricSet _userlevel_metric_set = null; 
    private boolean _perfgoals_initialized = false; 
    private MetricSetDefinition _perfgoal_definition = null;
    private IMetricSet _perfgoal_metric_set = null; 
    

    //
    //  Successes / Failures / Attempts
    //
    public String getAttempts()
    {
        getAttemptsValue();
        return _attempts;
    }
    /**
     * Attempts are derived rather than read, and need both SUCCESSES and FAILURES to be defined.
     * Having only REPEATS or ERRORS yields "n/a" and -1, even though the successes and failures
     * getters would accept those metrics. For example, 90 successes and 10 failures give 100.
     */
    public long getAttemptsValue()
    {
        if ( _attempts == null )
        {
            if ( getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) == -1 ||
                 getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES) == -1 )
            {
                // some metrics missing
                _attempts_present = false;
                _attempts_value = -1;
                _attempts = "n/a";
            }
            else
            {
                // compute from successes / failures
                _attempts_present = true;
                _attempts_value = getSuccessesValue() + getFailuresValue();
                _attempts = MetricRenderer.DEFAULT.render(_attempts_value, PlainContext.INSTANCE);
            }
        }
        return _attempts_value;
    }
    /**
     * This separates a real count from the -1 value used when attempts cannot be derived.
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
    /**
     * A missing completions metric yields -1 and "n/a", whereas successes and failures fall back
     * to 0.
     */
    public long getCompletionsValue()
    {
        if ( _completions == null )
        {
            int metric_index = getSetDefinition().findDefinitionIndex(
                PredefinedMetricDefinition.COMPLETIONS);
            if ( metric_index < 0 )
            {
                _completions_present = false;
                _completions_value = -1;
                _completions = "n/a";
                return _completions_value;
            }
            // found completions
            _completions_present = true; 
            Number max = computeMetricSummation(metric_index);
            // The numeric getter gets the summation truncated to long, while the rendered text
            // uses the Number as returned.
            _completions_value = max.longValue();
            _completions = MetricRenderer.DEFAULT.render(
                max, PlainContext.INSTANCE);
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
        // name of the metric actually found (successes or repeats)
        getSuccessesValue();
        return _successes_label;
    }
    /**
     * Repeats stand in when no successes metric is defined. The label then takes that metric's own
     * name, so a report header matches the count shown.
     */
    public long getSuccessesValue()
    {
        if ( _successes == null )
        {
            int metric_index = getSetDefinition().findDefinitionIndex(
                PredefinedMetricDefinition.SUCCESSES);
            if ( metric_index < 0 )
                metric_index = getSetDefinition().findDefinitionIndex(
                    PredefinedMetricDefinition.REPEATS);
            if ( metric_index < 0 )
            {
                // A missing metric counts as zero for callers, and the label falls back to the
                // default "Successes".
                _successes_value = 0;
                _successes = "n/a";
                _successes_label = "Successes";
                return _successes_value;
            }
            // found successes 
            Number max = computeMetricSummation(metric_index);
            _successes_value = max.longValue();
            _successes =  MetricRenderer.DEFAULT.render(
                max, PlainContext.INSTANCE);
            _successes_label = getSetDefinition().getDefinition(metric_index).getName();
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
        // name of the metric actually found (failures or errors)
        getFailuresValue();
        return _failures_label;
    }
    public long getFailuresValue()
    {
        if ( _failures == null )
        {
            // look for either failures or errors metric def 
            int metric_index = getSetDefinition().findDefinitionIndex(
                PredefinedMetricDefinition.FAILURES);
            // Errors stand in for failures in the same way that repeats stand in for successes,
            // and the label again takes the metric's own name.
            if ( metric_index < 0 )
                metric_index = getSetDefinition().findDefinitionIndex(
                    PredefinedMetricDefinition.ERRORS);
            
            if ( metric_index < 0 )
            {
                _failures_value = 0;
                _failures = "n/a";
                _failures_label = "Failures";
                return _failures_value;
            }
            // found failures / errors  
            Number max = computeMetricSummation(metric_index);
            _failures_value = max.longValue();
            _failures = MetricRenderer.DEFAULT.render(
                max, PlainContext.INSTANCE);
            _failures_label = getSetDefinition().getDefinition(metric_index).getName();
        }
        return _failures_value;
    }
    /**
     * A null text field means the group has not been computed yet. Each group is filled in one
     * pass by its ...Value method, which the text and label getters call first.
     */
    private String _failures = null;
    private String _failures_label = null; 
    private long _failures_value = 0;  // assume zero if not provided
    
    /**
     * These flags record whether the metric exists, because the matching value fields hold -1 when
     * it does not.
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
    
    
    //
    //    Durations
    //
    public void analyzeDurations()
    {
        if ( _max_dur_noformat != null )
            return;  // already done 
        
        // compute average/total transaction duration
        DurationRenderer duration_renderer = DurationRenderer.INSTANCE_SHORT_MILLIS;
        
        // weighted average by completions, or repeats if completions are missing
        MetricDefinition counter_def = PredefinedMetricDefinition.COMPLETIONS;
        // Completions are the weight when _set_def defines them; otherwise the repeats metric is
        // used.
        if ( _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS) < 0 )
            counter_def = PredefinedMetricDefinition.REPEATS;
        Number avg = computeMetricAverage(
            PredefinedMetricDefinition.AVG_DUR, counter_def);
        // A null average is shown as "n/a", while the total is always rendered because
        // computeMetricTotal returns a primitive long.
        if ( avg == null )
            _avg_dur = "n/a";
        else
            _avg_dur = duration_renderer.render(avg, PlainContext.INSTANCE);
        
        // total:
        long total = computeMetricTotal(
            PredefinedMetricDefinition.AVG_DUR, counter_def);
        // Both texts use DurationRenderer.INSTANCE_SHORT_MILLIS with the plain context.
        _total_dur = duration_renderer.render(total, PlainContext.INSTANCE);
    }
    /**
     * Both duration getters call analyzeDurations first, so neither needs any setup by the caller.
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
    private String _avg_dur = null;
    private String _total_dur = null; 
    private String _max_dur_noformat = null; 

}
