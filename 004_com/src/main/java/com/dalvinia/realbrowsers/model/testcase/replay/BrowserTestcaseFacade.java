/*
 * Wraps a stepped testcase in a read-only view whose child steps, lookups and screenshots come
 * back as BrowserStepFacade objects built on demand around this facade. The constructor copies the
 * replayer's errors only when the replayer's current virtual user is a SteppedBrowserVirtualUser
 * running this same testcase object; otherwise the error list stays empty.
 * getCurrentlyReplayingStep asks the Replayer singleton on every call, so its answer follows the
 * replay as it moves. Equality and hashing go through the reference testcase, so two facades over
 * equal testcases compare equal.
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

/**
 * Immutable - a sanitized replay class for TestCase, not an interface
 * We will give the user STAIRS-friendly/IDE-friendly access to
 * the model.
 *
 */
public class BrowserTestcaseFacade implements ToSteppedTestcase {
	private SteppedTestcase _reference_testcase;
	public BrowserTestcaseFacade(ToSteppedTestcase reference_testcase) {
		// Reduces any ToSteppedTestcase to the underlying testcase, so equals, hashCode and the
		// identity check below all work on that one object.
		_reference_testcase = reference_testcase.toSteppedTestcase();
		IVirtualUser vu = Replayer.getInstance().getVirtualUser();
		if (vu instanceof SteppedBrowserVirtualUser) { // in case we're fetching while replaying
			// This is an identity comparison (==), not equals: errors are taken only if the
			// replaying virtual user holds this exact testcase object.
			if (vu.getTestCase() == _reference_testcase.toSteppedTestcase()) { // make sure it's the test case we're looking at
				// Field initializers run before the constructor body, so _errors already holds an
				// empty list here and this replaces it; when either check fails the empty list
				// remains and getNonStepErrors returns an empty result.
				_errors = Replayer.getInstance().getReplayErrors();
			}
		}
	}
	public SteppedTestcase getReferenceTestcase() {
		return _reference_testcase;
	}
	@Override
	public List<BrowserStepFacade> getChildSteps() {
		// A new BrowserStepFacade is built for each child on every call; nothing is cached between
		// calls.
		List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
		for (Step s : _reference_testcase.getChildSteps()) {
			result.add(constructBrowserStepReplayFor(s));
		}
		return result;
	}
	public boolean contains(ToStepID step) {
		// Containment is checked by id against the testcase's whole step tree, not just its direct
		// children.
		return _reference_testcase.toStep().contains(step.toStepID());
	}
	public BrowserStepFacade find(ToStep step) {
		// A step outside this testcase throws IllegalArgumentException; the collection overload
		// below throws on the first such step and drops the results built so far.
		if (contains(step)) {
			return constructBrowserStepReplayFor(step);
		}
		throw new IllegalArgumentException("step not in testcase");
	}
	public List<BrowserStepFacade> find(Collection<? extends ToStep> steps) {
		List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
		for (ToStep s : steps) {
			result.add(find(s));
		}
		return result;
	}
	private BrowserStepFacade constructBrowserStepReplayFor(ToStep step) {
		return new BrowserStepFacade(step, this);
	}
	public List<Error> getNonStepErrors() {
		List<Error> result = new ArrayList<Error>();
		for (Error e : _errors) {
			// Keeps only errors that are not tied to a single step; for example, from a
			// BrowserStepError and one general Error, only the general Error is returned.
			if (!(e instanceof BrowserStepError)) {
				result.add(e);
			}
		}
		return result;
	}
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BrowserTestcaseFacade)) return false;
		BrowserTestcaseFacade other = (BrowserTestcaseFacade) o;
		return _reference_testcase.equals(other._reference_testcase);
	}
	@Override
	public int hashCode() {
		return _reference_testcase.hashCode();
	}
	@Override
	public SteppedTestcase toSteppedTestcase() {
		return _reference_testcase;
	}
	@Override
	public Step toStep() {
		return _reference_testcase.toStep();
	}
	@Override
	public StepID toStepID() {
		return toStep().toStepID();
	}
	/**
	 * May return null
	 * @return
	 */
	public BrowserStepFacade getCurrentlyReplayingStep() {
		if (Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser) {
			// Unlike the constructor's identity check, this compares the replaying testcase with
			// equals.
			if (Replayer.getInstance().getTestcase().equals(getReferenceTestcase())) {
				ITestcaseStep replaying_step = Replayer.getInstance().getVirtualUser().getCurrentTestcaseStep();
				// A current step that is not a Step, including null, yields null; a Step is then
				// resolved through find, which throws if it is not in this testcase.
				if (!(replaying_step instanceof Step)) { return null; }
				return find((Step) replaying_step);
			}
		}
		return null;
	}
	/**
	 * Returns the last screenshot of the first child step that has one. May return null.
	 * @return
	 */
	public ScreenShot getScreenshot() {
		// Direct child steps are checked in order, and the first one with a non-null last
		// screenshot decides the result.
		for (BrowserStepFacade step : getChildSteps()) {
			if (step.getLastScreenshot() != null) {
				return step.getLastScreenshot();
			}
		}
		return null;
	}
	public BrowserTestcaseReplay getReplay() {
		// The replay is read from the testcase on every call rather than stored in the facade.
		return _reference_testcase.getLastReplay();
	}
	private List<Error> _errors = new ArrayList<Error>();
}
