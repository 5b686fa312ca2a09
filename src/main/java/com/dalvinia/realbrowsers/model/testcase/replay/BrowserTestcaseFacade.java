/*
 * Wraps a SteppedTestcase for replay display, building a BrowserStepFacade for each step and
 * linking them to the Replayer singleton and to the testcase's last recorded replay. Step facades
 * call back into this object for the reference testcase, the last replay and the currently
 * replaying step. Errors of a running replay are taken only in the constructor, and only when the
 * replayer's current user is a SteppedBrowserVirtualUser playing this same testcase object;
 * otherwise the error list stays empty. Equality and hashing follow the wrapped testcase.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.ITestcaseStep;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BrowserTestcaseFacade implements ToSteppedTestcase {

    public BrowserTestcaseFacade(ToSteppedTestcase reference_testcase) {
        _reference_testcase = reference_testcase.toSteppedTestcase();
        IVirtualUser vu = Replayer.getInstance().getVirtualUser();
        if(vu instanceof SteppedBrowserVirtualUser &&
          (vu.getTestCase() == _reference_testcase.toSteppedTestcase())) {
            _errors = Replayer.getInstance().getReplayErrors();
        }
    }

    public SteppedTestcase getReferenceTestcase() {
        return _reference_testcase;
    }

    /**
     * Top-level steps only; nested steps come from BrowserStepFacade.getChildSteps.
     */
    public List<BrowserStepFacade> getChildSteps() {
        List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
        for(Step s: _reference_testcase.getChildSteps()) {
            result.add(constructBrowserStepReplayFor(s));
        }
        return result;
    }

    /**
     * Matches by id against the testcase's root step, so any ToStepID works, a BrowserStepFacade
     * included.
     */
    public boolean contains(ToStepID step) {
        return _reference_testcase.toStep().contains(step.toStepID());
    }

    /**
     * Rejects a step outside this testcase here, rather than returning a facade whose toStep would
     * fail later.
     */
    public BrowserStepFacade find(ToStep step) {
        if(contains(step)) {
            return constructBrowserStepReplayFor(step);
        } else {
            throw new IllegalArgumentException("step not in testcase");
        }        
    }

    /**
     * Throws on the first step not in the testcase, so one such step aborts the whole list.
     */
    public List<BrowserStepFacade> find(Collection<? extends ToStep> steps) {
        List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
        for(ToStep s: steps) {
            result.add(find(s));
        }
        return result;
    }

    private BrowserStepFacade constructBrowserStepReplayFor(ToStep step) {
        return new BrowserStepFacade(step, this);
    }

    /**
     * Filters the errors captured at construction down to those not tied to a step; empty when no
     * matching replay was running then.
     */
    public List<Error> getNonStepErrors() {
        List<Error> result = new ArrayList<Error>();
        for(Error e: _errors) {
            if (! (e instanceof BrowserStepError)) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof BrowserTestcaseFacade)) {
            return false;
        }
        BrowserTestcaseFacade other = (BrowserTestcaseFacade)o;
        return _reference_testcase.equals(other._reference_testcase);
    }

    @Override
    public int hashCode() {
        return _reference_testcase.hashCode();
    }

    /* ToSteppedTestcase methods ------------------------------------------------------------ */
    public SteppedTestcase toSteppedTestcase() {
        return _reference_testcase;
    }

    public Step toStep() {
        return _reference_testcase.toStep();
    }

    public StepID toStepID() {
        return toStep().toStepID();
    }

    /**
     * Returns null unless the replayer's user is a SteppedBrowserVirtualUser running a testcase
     * equal to this one and its current step is a Step. find throws if that step is not in this
     * testcase.
     */
    public BrowserStepFacade getCurrentlyReplayingStep() {
        if(Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser &&
          Replayer.getInstance().getTestcase().equals(getReferenceTestcase())) {
            ITestcaseStep replaying_step = Replayer.getInstance().getVirtualUser().getCurrentTestcaseStep();
            if(!(replaying_step instanceof Step)) {
                return null;
            }
            return find((Step)replaying_step);
        }
        return null;
    }

    /**
     * Checks top-level steps in order and returns the first screenshot found; each
     * getLastScreenshot call rescans the replay log.
     */
    public ScreenShot getScreenshot() {
        for(BrowserStepFacade step : getChildSteps()) {
            if(step.getLastScreenshot() != null) {
                return step.getLastScreenshot();
            }
        }
        return null;
    }

    /**
     * Null when the testcase has no last replay; the step facades check this before reading logs.
     */
    public BrowserTestcaseReplay getReplay() {
        return _reference_testcase.getLastReplay();
    }

    private SteppedTestcase _reference_testcase;
    /**
     * Starts empty and is replaced only in the constructor.
     */
    private List<Error> _errors = new ArrayList<Error>();
}
