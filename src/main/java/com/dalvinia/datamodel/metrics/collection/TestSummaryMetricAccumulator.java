/*
 * Counts load-test playback events (users, transactions, pages, test cases, steps, errors and
 * bytes) and turns them into periodic summary samples. Each event method updates counters and
 * calculators, then forwards the event to an optional child of the same class; setChild seeds that
 * child with the current cumulative state. extractSample converts per-period counts into rates
 * over the time since the previous extraction and resets them, while running totals such as total
 * hits and users carry over. Error recording also limits how many errors and error pages the
 * replay context keeps saving.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This accumulator collects statistics typically needed to display testing progress and other high level metrics.
 */
public class
TestSummaryMetricAccumulator implements MetricAccumulator
{
    public
    TestSummaryMetricAccumulator(VUConfigurationData config, ReplayContext context)
    {
        // The error limits are read once here; resetErrorLimiter can replace them later.
        _config_data = config;
        _set_def = config.getTestDescription().getTestDefinitions();
        final LoadProfile profile = config.getLoadProfile();
        this._max_errors_to_record = profile.getMaxRecordedErrors();
        this._max_error_pages_to_record = profile.getMaxRecordedErrorPages();
        _context = context;

        // Every slot starts at -1, and only the slots assigned below receive a definition index,
        // so each slot maps a fixed position to where its metric sits in the set definition.
        for (int i = 0; i < _metric_index.length; i++)
        {
            this._metric_index[i] = -1;
        }

        this._metric_index[0] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        this._metric_index[2] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.HITS);
        this._metric_index[7] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        this._metric_index[3] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        this._metric_index[8] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT);
        this._metric_index[138] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN);
        this._metric_index[153] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
        this._metric_index[154] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
        this._metric_index[9] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN);
        this._metric_index[24] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC);
        this._metric_index[132] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
        this._metric_index[28] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        this._metric_index[126] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        this._metric_index[137] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);
        this._metric_index[151] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);
        this._metric_index[150] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);

        _average_page_wait_calc = new AverageWaitTimeCalculator(_set_def, PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME, PredefinedMetricDefinition.BUSY_PAGE_USERS);
        _page_duration_calc = LongSampleCalculator.createCalculator(_set_def, PredefinedMetricDefinition.MIN_PAGE_DUR, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.MAX_PAGE_DUR, PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
        _page_success_fail_calc = new SuccessFailCompletionCalculator(_set_def, PredefinedMetricDefinition.PAGES_COMPLETED, null, PredefinedMetricDefinition.PAGES_SUCCEEDED, PredefinedMetricDefinition.PAGES_FAILED, PredefinedMetricDefinition.TOTAL_PAGES_FAILED, PredefinedMetricDefinition.PAGE_FAILURE_RATE);
        // A CAN duration calculator exists only when the set defines AVG_CAN_DUR; every later use
        // checks it for null.
        if (this._metric_index[150] >= 0) //todo: find a better way than explicitly checking for AVG_CAN_DUR index here
        {
            _can_duration_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR, null, null);
        }
        else
            _can_duration_calc = null;
    }


    public
    void setPerformanceMonitor(SystemPerformanceMonitor monitor)
    {
        _monitor = monitor;
    }


    public synchronized
    void userStarted()
    {
        // Users are counted here and never reset by extractSample, so the value reported is the
        // current number of running users, not a per-period count.
        _users++;
        if (_child!=null)
        {
            _child.userStarted();
        }
    }


    public synchronized
    void userStopped()
    {
        // The count is floored at zero, so an extra stop call cannot drive it negative.
        if (_users>0)
            _users--;
        if (_child!=null)
        {
            _child.userStopped();
        }
    }

    public synchronized
    void finishTransaction(UrlState url, TransactionTerminationState termination)
    {
        // Every finished transaction counts as a hit, both in the per-period count used for hits
        // per second and in the running total.
        _hits++; //TODO increment this only for web page hits
        _total_hits++;

        // CAN attempts count only transactions that were not abandoned and actually ran a CAN
        // transaction. Durations go to the calculator only for complete hits, and only if the
        // calculator was created.
        if (termination != TransactionTerminationState.ABANDONED && url.isCANTransactionExecuted())
        {
            _can_attempts++;
            if (url.isCompleteHit() && _can_duration_calc!=null)
            {
                _can_duration_calc.record(url.getCANDuration());
            }
        }

        if (_child!=null)
        {
            _child.finishTransaction(url, termination);
        }
    }

    public synchronized
    void abandonedTransaction()
    {
        _abandoned_transactions++;

        if (_child!=null)
        {
            _child.abandonedTransaction();
        }
    }

    public synchronized
    void finishPage(long pg_start_NT, long pg_stop_NT, boolean success, boolean complete)
    {
        // The wait-time calculator receives both timestamps for every page, but duration
        // statistics include only complete pages.
        _average_page_wait_calc.resourceFinishedAt(pg_start_NT, pg_stop_NT);
        _page_success_fail_calc.record(complete, success);
        if (complete)
        {
            _page_duration_calc.recordDurationMs(pg_start_NT, pg_stop_NT);
        }

        if (_child!=null)
        {
            _child.finishPage(pg_start_NT, pg_stop_NT, success, complete);
        }
    }

    public synchronized
    void startPage(long pg_start_NT)
    {
        _average_page_wait_calc.resourceStartedAt(pg_start_NT);
        if (_child!=null)
        {
            _child.startPage(pg_start_NT);
        }
    }

    public synchronized
    void finishTestcase()
    {
        _testcases++;

        if (_child!=null)
        {
            _child.finishTestcase();
        }
    }

    public synchronized
    void recordError(com.aldelix.util.Error error)
    {
        // The public entry point always forwards to the child. The private overload lets
        // recordStepCompletion skip forwarding.
        recordError(error, true);
    }

    /**
     * forward is false when the child receives the error through its own step completion.
     * Callers hold the lock.
     */
    private void recordError(com.aldelix.util.Error error, boolean forward)
    {
        // Counting happens before the context check, so the limits see every error even when no
        // ReplayContext is attached.
        _error_count++;
        if (error instanceof PlaybackError && ((PlaybackError)error).hasDetailedPageInformation())
            _error_page_count++;

        if (forward && _child!=null)
            _child.recordError(error);

        if (_context == null)
            return;

        // The object is stored only while saving is still enabled. The checks below disable saving
        // afterwards, so the error that reaches a limit is itself still kept.
        if  (_context.isErrorSavingEnabled())
        {
            addErrorObject(error);
        }



        // The page limit uses a strict comparison. With a limit of 2, the third detailed error
        // makes the count 3, which turns off page saving and strips this error's page details. The
        // stored list holds the same object, so the stored copy loses them too.
        if (_error_page_count > _max_error_pages_to_record)
        {
            _context.setErrorPageSavingEnabled(false);

            if (error instanceof PlaybackError)
                ((PlaybackError)error).clearDetailedPageInformation();
        }

        // The total limit uses >=. With a limit of 5, the fifth error is stored and then saving is
        // switched off for the ones that follow.
        if (_error_count >= _max_errors_to_record)
        {
            _context.setErrorSavingEnabled(false);
        }
    }

    private void addErrorObject(com.aldelix.util.Error error)
    {
        // The list collects errors until the next extractSample hands it to a sample.
        this._errors.add(error);

        // The live child has no ReplayContext, so its own recordError stores nothing; it gets the
        // error object only from here.
        if (_child!=null)
            _child.addErrorObject(error);
    }

    public synchronized
    void recordStepCompletion(com.aldelix.util.Error error)
    {
        if (error!=null)
        {
            // forward is false because the child receives this same error through its own
            // recordStepCompletion call below, which prevents double counting.
            recordError(error, false);
        }
        // Each step counts as one complete page, a success only when no error was reported.
        _page_success_fail_calc.record(true, (error == null));
        if (_child!=null)
            _child.recordStepCompletion(error);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Extract and Clear
    //

    public synchronized
    SampleIdWrapper extractSample(long time)
    {
        // The period is the time since the last extraction in seconds, floored at 1 ms to avoid
        // dividing by zero. For example, with the last sample at 3000 and time 5000, the period is
        // 2.0 s, and 10 hits give 5.0 hits per second.
        double period_secs = Math.max((time - _last_sample_time) / 1000.0, 0.001);
        final ISample sample = new Sample(this._set_def.getNumberDefinitions());
        sample.setMetric(this._metric_index[0], time);
        sample.setOptionalMetric(this._metric_index[2], _total_hits);

        sample.setOptionalMetric(this._metric_index[7], (float)(_hits / period_secs));
        // Per-period counters are cleared right after they are read. Total hits and users are not
        // cleared.
        _hits = 0;

        sample.setOptionalMetric(this._metric_index[3], _users);

        if (_errors.size()>0)
        {
            // The sample takes the list itself, and a new list replaces it, so errors added later
            // do not end up in an already extracted sample.
            sample.setMetric(this._metric_index[28], this._errors);
            this._errors = new ArrayList<>();
        }

        // getAndSet(0) reads and clears each byte counter in one atomic step. Bytes added
        // concurrently through the shared AtomicLongs are therefore kept for the next period, not
        // lost.
        sample.setOptionalMetric(this._metric_index[8], Math.round(_bytes_received.getAndSet(0) / period_secs));
        sample.setOptionalMetric(this._metric_index[138], Math.round(_bytes_written.getAndSet(0) / period_secs));
        try
        {
            if (_monitor!=null)
            {
                // A counter with no value arrives here as -1, which lookupLastValue returns in
                // that case.
                sample.setOptionalMetric(this._metric_index[153], (long)lookupLastValue(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC));
                sample.setOptionalMetric(this._metric_index[154], (long)lookupLastValue(PredefinedCounterDescriptor.NET_BYTES_TX_PERSEC));
            }
        }
        catch(PerformanceMonitorException e)
        {
            Debug.log.out("TestSummaryMetricAccumulator.extractSample() - unable to monitor bandwidth", e);
        }

        // The test-case count is scaled to a per-minute rate: 3 test cases in a 2 s period give 3
        // * 60 / 2 = 90.
        sample.setOptionalMetric(this._metric_index[9], (float)(this._testcases * 60.0 / period_secs));
        _testcases = 0;
        // Completions are read before the same calculator's extractAndReset call a few steps
        // below, so the order of these calls matters.
        sample.setOptionalMetric(this._metric_index[24], (float)(this._page_success_fail_calc.getCompletions() / period_secs));
        sample.setOptionalMetric(this._metric_index[137], _abandoned_transactions);
        _abandoned_transactions = 0;
        this._page_duration_calc.extractAndReset(sample);
        this._page_success_fail_calc.extractAndReset(sample);
        _average_page_wait_calc.extract(sample);

        sample.setOptionalMetric(this._metric_index[151], _can_attempts);
        _can_attempts = 0;
        if (_can_duration_calc!=null)
            _can_duration_calc.extractAndReset(sample);


        // This time becomes the start of the next period.
        _last_sample_time = time;

        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    protected int
    lookupLastValue(CounterDescriptor counter)
    throws PerformanceMonitorException
    {
        Number value = null;
        // The method returns -1 when there is no monitor or the counter has no value. After each
        // read it asks the monitor to refresh the counter.
        if (_monitor!=null)
        {
        value = _monitor.getLastValueFromCounter(counter);
        _monitor.requestCounterUpdateIn(ISystemPerformanceMonitor.SUGGESTED_POST_READ_REFRESH_LATENCY);
        }
        int ivalue = -1;
        if (value != null)
        {
            ivalue = value.intValue();
        }
        return ivalue;
    }



    public VUConfigurationData
    getConfiguration()
    {
        return this._config_data;
    }

    public int
    getUsers()
    {
        return this._users;
    }


    public MetricAccumulator getChild()
    {
        return _child;
    }


    public synchronized
    void setChild(MetricAccumulator child)
    {
        // Clearing the child also unlinks the child's bandwidth listener from this one.
        if (child == null)
        {
            _child = null;
            _bandwidth.setChild(null);
        }
        else
        {
            // Only this class is accepted, because the code below writes the child's private
            // fields directly.
            if (!(child instanceof TestSummaryMetricAccumulator))
                throw new IllegalArgumentException("child must be instanceof TestSummaryMetricAccumulator, not a " + child.getClass().getName());
            _child = (TestSummaryMetricAccumulator)child;
            // Cumulative state is copied so the new child continues the running totals (hits,
            // users, error count, wait and success/fail calculator state, test start time) instead
            // of starting from zero. Per-period counters are not copied.
            _child._total_hits = this._total_hits;
            _child._users = _users;
            _child._error_count = _error_count;
            _child._average_page_wait_calc.copyStateFrom(_average_page_wait_calc);
            _child._page_success_fail_calc.copyStateFrom(_page_success_fail_calc);
            _bandwidth.setChild(_child.getBandwidthListener());
            _child._test_start_time = _test_start_time;
        }
    }

    public void setTestStartTime(long time)
    {
        _test_start_time = time;
    }

    public static ISample createEmptySample(LoadtestResult result)
    {
        // The sample comes from a fresh accumulator, so every counter is zero. Because the last
        // sample time is 0, the rate period equals the result's start time divided by 1000
        // seconds.
        return new TestSummaryMetricAccumulator(new VUConfigurationData(result), new ReplayContext()).extractSample(result.getStartTime()).getSample();
    }


    public BandwidthListener getBandwidthListener()
    {
        return this._bandwidth;
    }


    public void resetErrorLimiter(int page_errors, int total_errors)
    {
        // New limits are set and both counts restart from zero, including on the child. Saving
        // that was already switched off on the context is not turned back on here.
        this._max_errors_to_record = total_errors;
        this._max_error_pages_to_record = page_errors;

        this._error_count = 0;
        this._error_page_count = 0;

        if (this._child != null)
            this._child.resetErrorLimiter(page_errors, total_errors);
    }

    /**
     * Hits for the current period only, cleared by extractSample. _total_hits below is never
     * cleared.
     */
    private int _hits = 0;
    private int _total_hits = 0;
    private int _abandoned_transactions = 0;
    private int _users = 0;
    private final AtomicLong _bytes_received = new AtomicLong(0L);
    private final AtomicLong _bytes_written = new AtomicLong(0L);
    private int _testcases = 0;
    /**
     * Errors awaiting the next sample. The list is replaced at each extraction that finds errors.
     */
    private ArrayList<com.aldelix.util.Error> _errors = new ArrayList<com.aldelix.util.Error>(50);
    private int _error_count = 0;
    private int _error_page_count = 0;
    private int _can_attempts = 0;
    private long _test_start_time = 0;

    /**
     * Receives every forwarded event, so it tracks the same activity as this accumulator.
     */
    private TestSummaryMetricAccumulator _child = null;

    private final AverageWaitTimeCalculator _average_page_wait_calc;
    private final LongSampleCalculator _page_duration_calc;
    private final SuccessFailCompletionCalculator _page_success_fail_calc;
    private final MinAveMaxCalculator _can_duration_calc; //this is only allocated if the metric set does in fact contain the appropriate metric (AVG_CAN_DUR)

    private final VUConfigurationData _config_data;
    private final MetricSetDefinition _set_def;
    /**
     * 156 slots, addressed by the fixed positions assigned in the constructor.
     */
    private int[] _metric_index = new int[156];
    private int _max_errors_to_record;
    private int _max_error_pages_to_record;
    private ReplayContext _context;
    /**
     * The listener gets the same AtomicLong objects that extractSample drains, so bytes it records
     * show up in this accumulator's bandwidth metrics.
     */
    private final BandwidthListener _bandwidth = new BandwidthListener(_bytes_received, _bytes_written);
    /**
     * Starts at 0, so the first extraction measures its period from time zero.
     */
    private long _last_sample_time = 0;
    private SystemPerformanceMonitor _monitor = null;
}
