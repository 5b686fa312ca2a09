/*
 * Times one step of a stepped testcase and reports it to the execution context's accumulator as a
 * page under the step's metric set id. The calls run startLocator, startAction, then finishAction.
 * finishStep records a failed page if finishAction was never reached, and recordError turns a
 * TestcaseFailure into a BrowserStepError for the context. create returns this recorder only for a
 * step with metrics enabled and a matching definition, and an UnmeasuredStepMetricRecorder
 * otherwise.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.util.List;

public class DefaultStepMetricRecorder implements StepMetricRecorder {

    public DefaultStepMetricRecorder(SteppedTestcaseExecutionContext context, SteppedTestcase testcase, Step step) {
        _context = context;
        _testcase = testcase;
        _step = step;

        List<PageStepMetricSetDefinition> definitions = _context.getTestcaseMetricSetDef().getPageStepMetricDefinitions();
        // If several definitions match this step's id, the last one wins.
        for (int i=0; i<definitions.size(); i++) {
            PageStepMetricSetDefinition def = definitions.get(i);
            if (def instanceof StepMetricSetDefinition) {
                StepMetricSetDefinition step_def = (StepMetricSetDefinition) def;
                if(step_def.getStep().toStepID().equals(step.toStepID())) {
                    _metric_set_id = step_def.getSetId();
                }
            }
        }
        // -1 means no step definition matched; create catches this exception and falls back.
        if(_metric_set_id == -1 ) {
            throw new IllegalArgumentException("Unable to find PageStepMetricSetDefinition for this step in the TestcaseMetricSetDefinition!");
        }
    }

    /**
     * Used as the page start only when no action was started; see finishWithFailure.
     */
    public void startLocator() {
        _locator_start = System.nanoTime();
    }

    public void startAction() {
        // Zero means no action yet. The first call opens the page in the accumulator, and
        // _action_start is set only if startPage did not throw.
        if(_action_start == 0) {
            try {
                long action_start = System.nanoTime();
                _context.getAccumulator().startPage(_metric_set_id, action_start);
                _action_start = action_start;
            } catch (IndexOutOfBoundsException e) {
                if (! _context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
                    Debug.log.out("SteppedBrowserVirtualUser.run()", e);
                    _context.getAccumulator().recordError(
                        new PlaybackError(System.currentTimeMillis(),
                        TextFactory.getText("SteppedBrowserVirtualUser.unexpected_testcase_modification"), -1)
                    );
                 }
            }
        } else {
            // A repeat call outside a stale-reference retry is only logged. Either way the action
            // start moves to now, without opening the page again.
            if(!_retrying) {
                Debug.log.out("DefaultStepMetricRecorder.startAction() - startAction() called again but not with a executeStaleReferenceRetry()!");
            }
            _action_start = System.nanoTime();
        }
        _retrying = false;
    }

    public void finishAction() {
        _finished = true;
        try {
            // _finished is already set, so finishStep adds no failed page even if the accumulator
            // throws here.
            _context.getAccumulator().finishPage(_context.getTestcaseMetricSetDef().getSetId(),
                                                 _metric_set_id, _action_start, System.nanoTime(),
                                                 0, true, true);
        } catch (IndexOutOfBoundsException e) {
            if (! _context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
                Debug.log.out("SteppedBrowserVirtualUser.run()", e);
                _context.getAccumulator().recordError(
                    new PlaybackError(System.currentTimeMillis(),
                    TextFactory.getText("SteppedBrowserVirtualUser.unexpected_testcase_modification"), -1)
                );
            }
        }
    }

    public void executeStaleReferenceRetry() {
        _retrying = true;
    }

    @Override
    public void finishStep() {
        if(!_finished) {
            finishWithFailure();
        }
    }

    public void finishWithFailure() {
        _finished = true;
        long start_time;
        // A step that failed before startAction gets its page opened here and ends as a failed
        // page starting at startLocator.
        if(_action_start > 0) {
            start_time = _action_start;
        } else {
            start_time = _locator_start;
            _context.getAccumulator().startPage(_metric_set_id, start_time);
        }
        _context.getAccumulator().finishPage(_context.getTestcaseMetricSetDef().getSetId(), _metric_set_id,
                                             start_time, System.nanoTime(), 0, false, false);
    }

    @Override
    public void recordError(TestcaseFailure tfe) {
        // The error carries the testcase, failure, step metric set id, step and context, and is
        // handed to the context, not the accumulator.
        BrowserStepError error = new BrowserStepError(System.currentTimeMillis(), _testcase, tfe, _metric_set_id,
                                                      _step, _context);
        error.setException(tfe);
        _context.recordError(error);
    }

    public static StepMetricRecorder create(SteppedTestcaseExecutionContext context,
                                            SteppedTestcase testcase, Step step) {
        // Steps with metrics off, and steps with no matching definition, both get an
        // UnmeasuredStepMetricRecorder. The missing-definition case is logged except in
        // interactive mode.
        if(step.isMetricsEnabled()) {
            try {
                return new DefaultStepMetricRecorder(context, testcase, step);
            } catch (IllegalArgumentException e) {
                if (! context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
                    Debug.log.out("Unable to find the metrics in the set!", e);
                }
            }
        }
        return new UnmeasuredStepMetricRecorder(context, step);
    }

    int _metric_set_id = -1;
    long _locator_start = 0;
    /**
     * nanoTime values, where 0 is read as not started.
     */
    long _action_start = 0;
    boolean _finished = false;
    boolean _retrying = false;
    SteppedTestcaseExecutionContext _context;
    SteppedTestcase _testcase;
    Step _step;
}
