/*
 * Wraps one step of a testcase by its StepID and answers questions about it through its parent
 * BrowserTestcaseFacade. It can give the live Step, the step's last screenshot and error from the
 * parent's last replay, its duration goal, and whether it is the step now replaying. Only the id
 * and the parent are held, and each step-reading call resolves the Step again through the parent's
 * reference testcase. Equality and hashing use the step id alone, so two facades for the same step
 * compare equal whatever their parent.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;

import java.util.ArrayList;
import java.util.List;

public class BrowserStepFacade implements ToStep {
    /**
     * Only the id is taken from the given step; the step object itself is not kept.
     */
    BrowserStepFacade(ToStep reference_step, BrowserTestcaseFacade parent) {
        _reference_step_id = reference_step.toStep().toStepID();
        _parent = parent;
    }

    public boolean equals(Object other) {
        if(!(other instanceof BrowserStepFacade)) {
            return false;
        }
        BrowserStepFacade o = (BrowserStepFacade) other;
        return _reference_step_id.equals(o._reference_step_id);
    }

    public int hashCode() {
        return _reference_step_id.hashCode();
    }

    /**
     * Scans the testcase log of the parent's last replay from newest to oldest for this step's
     * latest completion event. If that completion was not a Failure, the step counts as error-free
     * and null is returned. If it failed, or no completion is logged, the search moves on to the
     * replay's error list. Returns null when there is no replay.
     */
    public Error getErrorForLastExecution() {
        if(_parent.getReplay() == null) {
            return null;
        }
        List<BrowserTestcaseEvent> events = _parent.getReplay().getTestcaseLog().getEvents();
        for(int i = events.size() - 1; i >= 0; i--) {
            BrowserTestcaseEvent event = events.get(i);
            if(event instanceof BrowserTestcaseStepCompleteEvent &&
               ((BrowserTestcaseStepEvent)event).getStepId().equals(toStep().toStepID())) {
                if(((BrowserTestcaseStepCompleteEvent) event).getStatus().equals(BrowserTestcaseStepCompleteEvent.CompletionStatus.Failure)) {
                    // Leaves only the event scan; the matching error is looked up below.
                    break;
                } else {
                    return null;
                }
            }
        }
        // Takes the newest BrowserStepError for this step id, so with such errors at positions 2
        // and 5 the one at 5 is returned; errors of other kinds are skipped.
        List<Error> errors = _parent.getReplay().getErrors();
        for(int error_index = errors.size() - 1; error_index >= 0 ; error_index--) {
            Error error = errors.get(error_index);
            if(error instanceof BrowserStepError && ((BrowserStepError)error).getStepId().equals(_reference_step_id)) {
                return error;
            }
        }
        return null;
    }

    /**
     * Returns the screenshot of the newest screenshot event logged for this step in the last
     * replay, or null when there is no replay or no such event.
     */
    public ScreenShot getLastScreenshot() {
        if(_parent.getReplay() == null) {
            return null;
        }
        List<BrowserTestcaseEvent> events = _parent.getReplay().getTestcaseLog().getEvents();
        for(int i = events.size() - 1; i >= 0; i--) {
            BrowserTestcaseEvent event = events.get(i);
            if(event instanceof BrowserTestcaseStepScreenshotEvent &&
              ((BrowserTestcaseStepScreenshotEvent)event).getStepId().equals(toStep().toStepID())) {
                return ((BrowserTestcaseStepScreenshotEvent)event).getScreenshot();
            }
        }
        return null;
    }

    /**
     * Looks the step up by id in the parent's reference testcase on each call. A step no longer in
     * the testcase makes this throw NullPointerException, which getDuration, isBreakpoint,
     * getChildSteps and the other step-reading methods pass on.
     */
    public Step toStep() {
        Step result = _parent.getReferenceTestcase().getStep(_reference_step_id);
        if(result == null) {
            throw new NullPointerException("Step is missing.");
        }
        return result;
    }

    public StepID toStepID() {
        return _reference_step_id;
    }

    /**
     * Null when the step is not a SingleActionStep.
     */
    public BrowserAction getBrowserAction() {
        if(toStep() instanceof SingleActionStep) {
            return ((SingleActionStep)toStep()).getAction();
        }
        return null;
    }

    public BrowserTestcaseFacade getParent() {
        return _parent;
    }

    public Long getDuration() {
        return toStep().getDuration();
    }

    public DurationGoal getDurationGoal() {
        return getParent().toSteppedTestcase().getDurationGoal(toStep());
    }

    /**
     * The parent returns null when the replayer is not running this testcase, so this is false
     * then.
     */
    public boolean isReplaying() {
        return this.equals(getParent().getCurrentlyReplayingStep());
    }

    public boolean isBreakpoint() {
        return toStep().isBreakpoint();
    }

    /**
     * Builds new facades sharing this parent; they are not cached, but id-based equality makes
     * facades from repeated calls compare equal.
     */
    public List<BrowserStepFacade> getChildSteps() {
        List<Step> steps = toStep().getChildSteps();
        List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
        for(Step step: steps) {
            result.add(new BrowserStepFacade(step, _parent));
        }
        return result;
    }

    /**
     * Checks by id only, without toStep, so it can test for a removed step before the step-reading
     * methods would throw.
     */
    public boolean exists() {
        return _parent.contains(this);
    }

    private StepID _reference_step_id;
    private BrowserTestcaseFacade _parent;
}
