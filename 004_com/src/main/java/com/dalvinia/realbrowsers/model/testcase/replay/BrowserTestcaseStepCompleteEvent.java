/*
 * Records the end of one step during a replay as a Finish step event carrying a completion status
 * and, for failures, the exception. The TestcaseFailure constructor forces the status to Failure,
 * while the status-only constructor leaves the failure null even when given Failure. The message
 * text is looked up by status name, and on serialization a failure whose cause is a
 * WebDriverException is swapped for a SafelySerializableException before the event is written.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.SafelySerializableException;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;

import java.io.ObjectStreamException;

import org.openqa.selenium.WebDriverException;

public class BrowserTestcaseStepCompleteEvent extends BrowserTestcaseStepEvent {
	public BrowserTestcaseStepCompleteEvent(Step step, CompletionStatus status) {
		super(BrowserTestcaseStepEventType.Finish, step);
		_status = status;
	}
	public BrowserTestcaseStepCompleteEvent(Step step, TestcaseFailure failure) {
		super(BrowserTestcaseStepEventType.Finish, step);
		_status = CompletionStatus.Failure;
		_failure = failure;
	}
	/**
	 * Return the nature of the step completion
	 * @return
	 */
	public CompletionStatus getStatus() {
		return _status;
	}
	/**
	 * If status is failed, return the failure
	 * @return
	 */
	public Exception getFailure() {
		return _failure;
	}
	/*
	 * (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent#getBaseMessage()
	 */
	@Override
	public String getBaseMessage() {
		String message = "";
		// Only a Failure that holds an exception contributes its message; Success, Interrupted, or
		// a Failure built without an exception pass an empty string as the text parameter.
		if (_status.equals(CompletionStatus.Failure) && _failure != null) {
			message = _failure.getMessage();
		}
		// The key ends with the status name, so an Interrupted event looks up
		// "BrowserTestcaseStepCompleteEvent.message.Interrupted".
		return TextFactory.getText(
			"BrowserTestcaseStepCompleteEvent.message."+_status.name(), new Object[] { message }
		);
	}
	public enum CompletionStatus {
		Success, Failure, Interrupted
	};
	private CompletionStatus _status;
	private Exception _failure;
	private static final long serialVersionUID = 3685194745932150689L;
	/**
	 * Java serialization calls this before writing; it returns this, so the same event is written,
	 * but the _failure change persists on the live object and later getFailure calls see the
	 * substitute.
	 */
	private Object writeReplace() throws ObjectStreamException {
		if (_failure != null) {
			System.out.println("_exception is a "+_failure.getClass().getSimpleName());
		}
		// Only the direct cause is examined; a WebDriverException that is the failure itself or
		// lies deeper in the cause chain is left in place.
		if (_failure != null && _failure.getCause() instanceof WebDriverException) {
			Debug.log.out(
					"BrowserStepError.writeReplace()",
					new Exception("Preventing a WebDriverException from being serialized...but it should not have made it this far")
					);
			_failure = new SafelySerializableException(_failure.getCause());
		}
		return this;
	}
}
