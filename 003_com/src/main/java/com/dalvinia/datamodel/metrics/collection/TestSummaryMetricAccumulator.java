package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects metrics for an entire Test and emits Sample's that summerize
 * Testwide metrics.
 * 
 */
public class TestSummaryMetricAccumulator implements MetricAccumulator
{

    /**
     * Initialize collector.
     * 
     * @param config
     *            VUConfigurationData that defines the playing-back test.
     * @param context
     *            ReplayContext whose error saving is enabled or disabled
     *            as errors are recorded. May be null.
     */
    public TestSummaryMetricAccumulator(VUConfigurationData config,
        ReplayContext context)
    {
        // config must be non-null because its test description and load profile are read at once;
        // only context may be null.
        _config_data = config;
        _set_def = config.getTestDescription().getTestDefinitions();
        LoadProfile load_profile = config.getLoadProfile();
        _max_errors_to_record = load_profile.getMaxRecordedErrors();
        _max_error_pages_to_record = load_profile.getMaxRecordedErrorPages();
        _context = context;

        // Load up metric_index[] to quickly find column index
        // Fill with illegal column number, indicating that the data is
        // not included in SampleSetDefinition
        {
            int len = _metric_index.length;
            for (int i = 0; i < len; i++)
                _metric_index[i] = -1;
        }
        // Each slot number here is a fixed key into _metric_index and must match the slot
        // extractSample reads. All slots must stay below the array length of 152, and unset slots
        // hold -1.
        _metric_index[0] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[2] = _set_def
            .findDefinitionIndex(PredefinedMetricDefinition.HITS);
        _metric_index[7] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        _metric_index[3] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        _metric_index[8] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT);
        _metric_index[138] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN);
        _metric_index[9] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN);
        _metric_index[24] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC);
        _metric_index[51] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);
        _metric_index[132] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
        _metric_index[28] = _set_def
            .findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        _metric_index[126] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        _metric_index[137] = _set_def
            .findDefinitionIndex(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);
        _metric_index[151] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);
        _metric_index[150] = _set_def
            .findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);

        _average_page_wait_calc =
            new AverageWaitTimeCalculator(_set_def,
                PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME,
                PredefinedMetricDefinition.BUSY_PAGE_USERS);

        _page_duration_calc =
            LongSampleCalculator.createCalculator(_set_def,
                PredefinedMetricDefinition.MIN_PAGE_DUR,
                PredefinedMetricDefinition.AVG_PAGE_DUR,
                PredefinedMetricDefinition.MAX_PAGE_DUR,
                PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);

        // Notice we have no completions or total completions for pages
        _page_success_fail_calc =
            new SuccessFailCompletionCalculator(
                _set_def,
                // No completions/total_completions at *page* level
                null,
                null, PredefinedMetricDefinition.PAGES_SUCCEEDED,
                PredefinedMetricDefinition.PAGES_FAILED,
                PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
                PredefinedMetricDefinition.PAGE_FAILURE_RATE);

        // Only allocate CAN duration calculator if it's needed
        if (_metric_index[150] >= 0)
        {
            // A null calculator is checked before every use in finishTransaction and
            // extractSample.
            _can_duration_calc = new MinAveMaxCalculator(_set_def,
            // No min/max CAN duration columns
                null,
                null, PredefinedMetricDefinition.AVG_CAN_DUR,
                // No standard deviation column
                null,
                // No TOTAL_CAN_DURATION column
                null);
        }
        else
            _can_duration_calc = null;
    }

    //
    // --------------- listener events implementation -----------------
    //

    public synchronized void userStarted()
    {
        ++_users;
        if (_child != null)
            _child.userStarted();
    }

    public synchronized void userStopped()
    {
        // The count is clamped at zero so an unmatched stop never makes it negative.
        if (_users > 0)
            _users--;

        if (_child != null)
            _child.userStopped();
    }

    /**
     * @param state
     *            UrlState for request that just finished.
     * @param terminationState
     *            Indicates the disposition of the transaction when finished. Will
     *            be Success, Failure, or Abandoned
     */
    public synchronized void finishTransaction(UrlState state,
        TransactionTerminationState terminationState)
    {
        // _hits counts only the current interval and is cleared at each sample for the hits/sec
        // rate. _total_hits keeps running for the whole test.
        ++_hits;

        // Always a hit, including abandoned ones
        ++_total_hits;

        // Count CAN attempts if not abandoned and CAN was attempted.
        if ((terminationState != TransactionTerminationState.ABANDONED)
            && state.isCANTransactionExecuted())
        {
            // Attempts are counted even for incomplete hits; only the duration needs a complete
            // hit.
            ++_can_attempts;

            // CAN duration only calculated for complete hits, otherwise
            // we do not have complete timing info.
            if (state.isCompleteHit() && (_can_duration_calc != null))
                _can_duration_calc.record(state.getCANDuration());
        }

        if (_child != null)
            _child.finishTransaction(state, terminationState);
    }

    public synchronized void abandonedTransaction()
    {
        ++_abandoned_transactions;

        if (_child != null)
            _child.abandonedTransaction();
    }

    public synchronized void finishPage(long started_at, long finished_at,
        boolean is_success, boolean finished_all_resources)
    {
        _average_page_wait_calc.resourceFinishedAt(started_at, finished_at);

        // Record as success this page before incrementing _pages_completed.
        _page_success_fail_calc.record(finished_all_resources, is_success);

        // Only pages whose resources all finished count toward completions and duration. A page
        // that stops partway is still recorded by the success/fail calculator above.
        if (finished_all_resources)
        {
            ++_pages_completed;

            _page_duration_calc.recordDurationMs(started_at, finished_at);
        }

        if (_child != null)
            _child.finishPage(started_at, finished_at, is_success,
                finished_all_resources);
    }

    public synchronized void startPage(long nanoTimeAtStart)
    {
        _average_page_wait_calc.resourceStartedAt(nanoTimeAtStart);

        if (_child != null)
            _child.startPage(nanoTimeAtStart);
    }

    public synchronized void finishTestcase()
    {
        ++_testcases;

        if (_child != null)
            _child.finishTestcase();
    }

    /**
     * The counts keep rising past the limits; only the context's saving flags change.
     */
    public synchronized void recordError(Error error)
    {
        ++_error_count;

        if (error.hasDetailedPageInformation())
            ++_error_page_count;

        // The child is told before the context checks, so it still counts the error when this
        // context has stopped saving.
        if (_child != null)
            _child.recordError(error);

        // Some unit tests do not need a context.
        if (_context == null)
            return;
        
        // Saving is checked before the limits are applied, so the error that reaches a limit is
        // still saved. With a maximum of 10, the tenth error is stored and then saving turns off.
        if (_context.isErrorSavingEnabled())
            addErrorObject(error);

        // Disable saving page information if enough page info has been
        // generated.
        if (_error_page_count >= _max_error_pages_to_record)
            _context.setErrorPageSavingEnabled(false);

        // Stop recording errors if enough fatal errors recorded
        if (_error_count >= _max_errors_to_record)
        {
            _context.setErrorSavingEnabled(false);
        }
    }

    //
    // --------------------------- Implementation ---------------------------
    //

    private void addErrorObject(Error error)
    {
        _errors.add(error);

        if (_child != null)
            _child.addErrorObject(error);
    }

    @Override
    public synchronized SampleIdWrapper extractSample(long now)
    {
        // Be sure never to divide by 0 or negative numbers.
        double seconds_elapsed =
            Math.max((now - _last_sample_time) / 1000.0, 0.001);

        // Record bits from different TestMetric's
        Sample s = new Sample(_set_def.getNumberDefinitions());

        // ELAPSED_TIME uses setMetric, not setOptionalMetric, so the set definition is expected to
        // contain it.
        s.setMetric(_metric_index[0], now);

        // We store total hits here just to keep it handy.
        s.setOptionalMetric(
            _metric_index[2], _total_hits);

        s.setOptionalMetric(
            _metric_index[7],
            (float) (_hits / seconds_elapsed));
        _hits = 0;

        s.setOptionalMetric(
            _metric_index[3],
            _users);

        if (_errors.size() > 0)
        {
            // ERROR_LIST is written with setMetric, not the optional form. The list is handed to
            // the Sample and replaced, so errors recorded later never change a sample already
            // emitted.
            s.setMetric(
                _metric_index[28],
                _errors);
            _errors = new ArrayList<Error>();
        }

        // These counters are shared with _bandwidth, so getAndSet(0) reads and clears each one in
        // a single step rather than a separate read and reset.
        s.setOptionalMetric(
            _metric_index[8],
            Math.round(_bytes_received.getAndSet(0) / seconds_elapsed));

        s.setOptionalMetric(
            _metric_index[138],
            Math.round(_bytes_written.getAndSet(0) / seconds_elapsed));

        // For example, 3 testcases over 30 s gives 3 * 60 / 30 = 6.0 per minute.
        s.setOptionalMetric(
            _metric_index[9],
            (float) (_testcases * 60.0 / seconds_elapsed));
        _testcases = 0;

        // Now setup page-level metrics.
        s.setOptionalMetric(_metric_index[51], _pages_completed);
        // This must be computed before _pages_completed is reset below.
        s.setOptionalMetric(_metric_index[24], (float) (_pages_completed / seconds_elapsed));
        s.setOptionalMetric(_metric_index[137], _abandoned_transactions);
        _abandoned_transactions = 0;

        // Record metrics stored in specialized calculators
        _page_duration_calc.extractAndReset(s);
        _page_success_fail_calc.extractAndReset(s);
        _pages_completed = 0;
        // The wait calculator uses extract, not extractAndReset, so its state carries across
        // samples.
        _average_page_wait_calc.extract(s);

        s.setOptionalMetric(_metric_index[151], _can_attempts);
        _can_attempts = 0;

        if (_can_duration_calc != null)
            _can_duration_calc.extractAndReset(s);

        // This marks the start of the next rate interval.
        _last_sample_time = now;
        return new SampleIdWrapper(s, _set_def.getSetId());
    }

    /**
     * @return The underlying VUConfigurationData that we are collecting
     *         metrics for.
     */
    public VUConfigurationData getConfiguration()
    {
        return _config_data;
    }

    public int getUsers()
    {
        return _users;
    }

    //
    // -------------------------------- Downstream chain support ---------------------
    //
    // These methods allow the TestSummaryMetricAccumulator to exist in a
    // chain: every message received is forwarded to the child, which in
    // turn forwards it to its own child.
    //

    @Override
    public MetricAccumulator getChild()
    {
        return _child;
    }

    @Override
    public synchronized void setChild(MetricAccumulator child)
    {
        if (child == null)
        {
            _child = null;
            _bandwidth.setChild(null);
        }
        else
        {
            if (!(child instanceof TestSummaryMetricAccumulator))
                throw new IllegalArgumentException(
                    "child must be instanceof TestSummaryMetricAccumulator, not a "
                        + child.getClass().getName());

            // The child takes over the running totals from this accumulator so its figures
            // continue from here instead of from zero: total hits, users, error count, and wait
            // and success/fail state. Interval counters such as _hits and _testcases are not
            // copied.
            _child = (TestSummaryMetricAccumulator) child;

            // All forward pointing parent transmit a little of their state
            _child._total_hits = _total_hits;
            _child._users = _users;
            _child._error_count = _error_count;
            _child._average_page_wait_calc
                .copyStateFrom(_average_page_wait_calc);
            _child._page_success_fail_calc.copyStateFrom(_page_success_fail_calc);

            // Bandwidth is chained separately, through the listeners rather than through _child.
            _bandwidth.setChild(_child.getBandwidthListener());
            _child._test_start_time = _test_start_time;
        }
    }

    @Override
    public void setTestStartTime(long test_start_time)
    {
        _test_start_time = test_start_time;
    }

    /**
     * Return a Sample whose values act as placeholders TestMetrics. These all
     * start off with values of 0 but can be filled in later.
     */
    public static Sample createEmptySample(LoadtestResult results)
    {
        // A throwaway accumulator extracted once at the test start time yields a sample whose
        // tracked columns hold their initial values.
        TestSummaryMetricAccumulator collector =
            new TestSummaryMetricAccumulator(new VUConfigurationData(results),
                new ReplayContext());
        SampleIdWrapper sample_wrapper =
            collector.extractSample(results.getStartTime());
        return sample_wrapper.getSample();
    }

    /**
     * This class acts as a pass-through of sort for the MetricAccumulatorTree
     * simply for keeping the bandwidth metric collection logic separate from
     * MetricAccumulator collection logic. A TestSummaryMetricAccumulator owns
     * the BandwidthListener so the listener is guaranteed to exist for the
     * lifetime of the accumulator.
     */
    public BandwidthListener getBandwidthListener()
    {
        return _bandwidth;
    }

    private int _hits = 0;
    private int _total_hits = 0;
    private int _abandoned_transactions = 0;
    private int _users = 0;
    private int _pages_completed = 0;
    private final AtomicLong _bytes_received = new AtomicLong(0);
    private final AtomicLong _bytes_written = new AtomicLong(0);
    private int _testcases = 0;
    private ArrayList<Error> _errors = new ArrayList<Error>(50);
    private int _error_count = 0;
    private int _error_page_count = 0;
    private int _can_attempts = 0;

    private long _test_start_time = 0;
    private TestSummaryMetricAccumulator _child = null;
    private final AverageWaitTimeCalculator _average_page_wait_calc;
    private final LongSampleCalculator _page_duration_calc;
    private final SuccessFailCompletionCalculator _page_success_fail_calc;
    private final MinAveMaxCalculator _can_duration_calc;
    private final VUConfigurationData _config_data;
    private final MetricSetDefinition _set_def;
    private int[] _metric_index = new int[152];
    private int _max_errors_to_record;
    private int _max_error_pages_to_record;
    private ReplayContext _context;
    private final BandwidthListener _bandwidth =
        new BandwidthListener(_bytes_received, _bytes_written);
    private long _last_sample_time = 0;
}
