package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.Arrays;

public class TransactionMetricAccumulator implements MetricAccumulator
{
    private final LongSampleCalculator _ttfb_calc;
    private final MinAveMaxCalculator _can_duration_calc;
    private final MinAveMaxCalculator _duration_calc;
    private final MinAveMaxCalculator _size_calc;
    private final AverageWaitTimeCalculator _wait_calc;
    private final SuccessFailCompletionCalculator _success_fail_calc;

    /**
     * Each slot number is a fixed key into _metric_index and must match the slot extractSample
     * reads. A slot stays -1 when maindef lacks the column.
     */
    public TransactionMetricAccumulator(TransactionMetricSetDefinition maindef)
    {
        _set_def = maindef;
        Arrays.fill(_metric_index, -1);
        _metric_index[0] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

        _metric_index[127] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);

        _metric_index[129] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);

        _metric_index[128] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);

        _metric_index[131] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);

        _metric_index[11] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);

        _metric_index[12] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);

        _metric_index[13] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);

        _metric_index[137] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);

        _metric_index[151] =
            _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);

        _metric_index[150] =
            _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);

        _ttfb_calc =
            LongSampleCalculator.createCalculator(_set_def,
                PredefinedMetricDefinition.MIN_TTFB,
                PredefinedMetricDefinition.AVG_TTFB,
                PredefinedMetricDefinition.MAX_TTFB,
                PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);

        _duration_calc =
            LongSampleCalculator
                .createCalculator(_set_def,
                    PredefinedMetricDefinition.MIN_DUR,
                    PredefinedMetricDefinition.AVG_DUR,
                    PredefinedMetricDefinition.MAX_DUR,
                    PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);

        _size_calc =
            new MinAveMaxCalculator(_set_def,
                // No min/max size indicators
                null,
                null, PredefinedMetricDefinition.SIZE_AVG,
                // No AVG_STDEV column
                null, PredefinedMetricDefinition.SIZE_TOTAL);

        // Wait calculator uses column-assignments already initialized.
        _wait_calc = new AverageWaitTimeCalculator(_set_def);

        _success_fail_calc =
            new SuccessFailCompletionCalculator(_set_def,
                PredefinedMetricDefinition.COMPLETIONS,
                PredefinedMetricDefinition.TOTAL_COMPLETIONS,
                PredefinedMetricDefinition.SUCCESSES,
                PredefinedMetricDefinition.FAILURES, null, // No total_failures
                                                           // calculated
                PredefinedMetricDefinition.FAILURE_RATE);

        // Only allocate CAN duration calculator if it's needed
        if (_metric_index[150] >= 0)
        {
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
    // -------------------------- Metrics for functional transactions -----------------------
    //

    /**
     * Records the start time of a transaction.
     */
    public synchronized void startTransaction(long nano_time_at_start)
    {
        _wait_calc.resourceStartedAt(nano_time_at_start);

        if (_child != null)
            _child.startTransaction(nano_time_at_start);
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
        // Wait time is recorded for every transaction, including abandoned ones.
        _wait_calc.resourceFinishedAt(state.getNanoTimeAtStart(),
            state.getNanoTimeAtStop());

        // Calculate timing/size information for transactions that were
        // not abandoned.
        if (terminationState != TransactionTerminationState.ABANDONED)
        {
            // Abandoned transactions skip success/fail and all timing; they only raise
            // _transactions_abandoned.
            _success_fail_calc.record(state.isCompleteHit(),
                (terminationState == TransactionTerminationState.SUCCESS));

            // Attempts count even when the transaction did not complete; the CAN duration below
            // needs a complete one.
            if (state.isCANTransactionExecuted())
                ++_can_attempts;

            if (state.isCompleteHit())
            {
                // The minimum TTFB for a complete transaction can be fetched from 
                // the UrlState reliably
                _ttfb_calc.record(state.getTTFBMs());

                // Although we could calculate durations using just the
                // first/last start/stop time for a complete transaction,
                // this must be done with min/max durations figured in to have
                // meaning. So, we tally up durations as we go.
                _duration_calc.record(state.getDurationMs());

                _size_calc.record(state.getBytesTransfered());

                // CAN duration only calculated for complete transactions,
                // otherwise we do not have complete timing info.
                if (state.isCANTransactionExecuted() && (_can_duration_calc != null))
                {
                    _can_duration_calc.record(state.getCANDuration());
                }

            }
        }
        else
            ++_transactions_abandoned;

        if (_child != null)
            _child.finishTransaction(state, terminationState);
    }

    //
    // --------------------------- MetricAccumulator implementation ---------------------------
    //

    @Override
    public synchronized SampleIdWrapper extractSample(long now)
    {
        ISample s = new Sample(_set_def.getNumberDefinitions());
        s.setOptionalMetric(_metric_index[0], now);

        _wait_calc.extract(s);

        // While getCompletions() is 0, the TTFB, duration and size calculators are neither written
        // to the sample nor reset, so their data carries into the next sample.
        if (_success_fail_calc.getCompletions() > 0)
        {
            int avg_speed_index =
                _metric_index[13];
            if (avg_speed_index >= 0)
            {
                // The speed is bytes per second from bytes over total milliseconds. For example,
                // 50,000 bytes over 2,000 ms gives 1000 * 50000 / 2000 = 25,000. The
                // multiplication comes first in long arithmetic, and the result stays 0 when no
                // duration was recorded.
                long avg_transfer_speed = 0;
                long total_duration = _duration_calc.getTotalRecorded();
                if (total_duration > 0)
                    avg_transfer_speed =
                        1000 * _size_calc.getTotalRecorded() / total_duration;
                s.setMetric(avg_speed_index, avg_transfer_speed);
            }

            // These calls must follow the speed calculation, which reads the duration and size
            // totals before the calculators reset.
            _ttfb_calc.extractAndReset(s);
            _duration_calc.extractAndReset(s);
            _size_calc.extractAndReset(s);
        }

        // This runs outside the completions check, so success/fail state is extracted and reset on
        // every sample.
        _success_fail_calc.extractAndReset(s);

        // Record abandoned transactions and attempted CAN executions
        s.setOptionalMetric(
            _metric_index[137], _transactions_abandoned);
        // Abandoned and CAN attempt counts cover a single interval and restart at zero after each
        // sample.
        _transactions_abandoned = 0;
        s.setOptionalMetric(_metric_index[151], _can_attempts);
        _can_attempts = 0;

        if (_can_duration_calc != null)
            _can_duration_calc.extractAndReset(s);

        return new SampleIdWrapper(s, _set_def.getSetId());
    }

    //
    // -------------------------------- Downstream chain support ---------------------
    //
    // These methods allow the TransactionMetricAccumulator to exist in a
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
            _child = null;
        else
        {
            if (!(child instanceof TransactionMetricAccumulator))
                throw new IllegalArgumentException(
                    "child must be instanceof TransactionMetricAccumulator, not a "
                        + child.getClass().getName());

            _child = (TransactionMetricAccumulator) child;
            // TTFB and CAN duration state are not copied, so the child starts them empty.
            _child._wait_calc.copyStateFrom(_wait_calc);
            _child._size_calc.copyStateFrom(_size_calc);
            _child._duration_calc.copyStateFrom(_duration_calc);
            _child._success_fail_calc.copyStateFrom(_success_fail_calc);
        }
    }

    /**
     * No implementation needed for TransactionMetricAccumulator.
     */
    @Override
    public void setTestStartTime(long elapsed_millis_at_start)
    {
    }

    public TransactionMetricSetDefinition getSetDefinition()
    {
        return _set_def;
    }

    private int _transactions_abandoned = 0;
    private int _can_attempts = 0;

    private TransactionMetricAccumulator _child;
    private TransactionMetricSetDefinition _set_def;
    private int[] _metric_index = new int[152];
}
