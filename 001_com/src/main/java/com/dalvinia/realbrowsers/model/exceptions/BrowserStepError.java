/*
 * Records a failed browser test step as a playback error. It carries the step's ID and
 * description, the test case name and, when they can be obtained, the page HTML, a screenshot and
 * the finalized replay. The constructor gathers all of this at failure time. Callers then read it
 * through the getters, or drop the bulky parts with clearDetailedPageInformation. Both
 * setException and writeReplace swap WebDriver exceptions for SafelySerializableException so the
 * error can go through Java serialization.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;

import java.io.ObjectStreamException;

import org.openqa.selenium.WebDriverException;

public class BrowserStepError extends PlaybackError {
	public BrowserStepError(long time, BrowserTestcase testcase, TestcaseFailure failure, int metric_set_id, Step step, SteppedTestcaseExecutionContext execution_context) {
		super(time, failure.getLocalizedMessage(), metric_set_id);
		_step_id = step.toStepID();
		_step_description = step.getDescription();
		_testcase_name = testcase.getName();
		BrowserInstance browser = null;
		// After a communication failure, don't try to talk to the browser again.
		if (!(failure instanceof BrowserCommunicationFailure)) {
			// Any failure while fetching the browser is swallowed, which leaves browser null, so
			// no capture is attempted.
			try {
				browser = execution_context.getBrowserInstance();
			} catch (Throwable ex) {
			}
		}
		if (browser != null) {
			// The HTML is captured first, so if the screenshot then throws, the HTML is kept and
			// the screenshot stays null.
			try {
				_html_capture = browser.captureHtml();
				_screenshot = browser.captureScreenshot();
			} catch (Throwable ex) {
				Debug.log.out("BrowserStepError.BrowserStepError() - unable to capture HTML and/or screenshot", ex);
			}
		}
		// This runs whether or not capture happened, so the replay is finalized for every error
		// built.
		_replay = execution_context.finalizeReplay();
	}

	@Override
	public String getURL(LoadtestResult result) {
		return _step_description;
	}

	/**
	 * Without a test case name, the title is just the step description; otherwise both fill the
	 * BrowserStepError.title text.
	 */
	@Override
	public String getTxnTitle(LoadtestResult result) {
		if (_testcase_name == null) {
			return _step_description;
		}
		return TextFactory.getText("BrowserStepError.title", _step_description, _testcase_name);
	}

	public StepID getStepId() {
		return _step_id;
	}

	public byte[] getScreenshot() {
		return _screenshot;
	}

	public String getHTML() {
		return _html_capture;
	}

	@Override
	public boolean hasDetailedPageInformation() {
		if (super.hasDetailedPageInformation()) {
			return true;
		}
		return _screenshot != null || _html_capture != null;
	}

	/**
	 * This also drops the replay, although hasDetailedPageInformation does not look at it.
	 */
	@Override
	public void clearDetailedPageInformation() {
		super.clearDetailedPageInformation();
		_screenshot = null;
		_html_capture = null;
		_replay = null;
	}

	public BrowserTestcaseReplay getReplay() {
		return _replay;
	}

	@Override
	public void setException(Throwable exception) {
		// WebDriverExceptions are wrapped so that the error can be serialized safely.
		if (exception instanceof WebDriverException) {
			exception = new SafelySerializableException(exception);
		}
		super.setException(exception);
	}

	/**
	 * This Java serialization hook runs before the object is written. It catches a
	 * WebDriverException in _exception, held directly or as its immediate cause, wraps it, and
	 * returns this same instance.
	 */
	private Object writeReplace() throws ObjectStreamException {
		if (_exception != null) {
			System.out.println("_exception is a " + _exception.getClass().getSimpleName());
		}
		if ((_exception instanceof WebDriverException) || ((_exception != null) && _exception.getCause() instanceof WebDriverException)) {
			Debug.log.out("BrowserStepError.writeReplace()", new Exception("Preventing a WebDriverException from being serialized...but it should not have made it this far"));
			_exception = new SafelySerializableException(_exception);
		}
		return this;
	}

	private StepID _step_id;
	private String _step_description;
	private String _testcase_name;
	private byte[] _screenshot = null;
	private String _html_capture = null;
	private BrowserTestcaseReplay _replay = null;

	private static final long serialVersionUID = 5494821306701801401L;
}
