/*
 * Logs the end of a step with a completion status and, for failures, the TestcaseFailure behind
 * it. Its text is looked up by status name, with the failure message as the argument. Before
 * serialization, a failure whose cause is a WebDriverException is replaced by a
 * SafelySerializableException built from that cause.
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
    public static enum CompletionStatus {Success, Failure, Interrupted};

    // Constructors
    public BrowserTestcaseStepCompleteEvent(Step step, CompletionStatus status) {
        super(BrowserTestcaseStepEventType.Finish, step);
        _status = status;
    }
    /**
     * Always sets Failure, so getFailure returns the failure given here.
     */
    public BrowserTestcaseStepCompleteEvent(Step step, TestcaseFailure failure) {
        super(BrowserTestcaseStepEventType.Finish, step);
        _status = CompletionStatus.Failure;
        _failure = failure;
    }

    // Public interface
    public CompletionStatus getStatus() {
        return _status;
    }

    public Exception getFailure() {
        return _failure;
    }

    // Base class overrides
    public String getBaseMessage() {
        String message = "";
        // Only Failure adds the failure's message; other statuses pass an empty string to the text
        // lookup.
        if(_status.equals(CompletionStatus.Failure)) {
            message = _failure.getMessage();
        }
        return TextFactory.getText("BrowserTestcaseStepCompleteEvent.message." + _status.name(), message);
    }

    // Fields
    private CompletionStatus _status;
    private Exception _failure;

    // Serialization
    private static final long serialVersionUID = 3685194745932150689L;

    private Object writeReplace() throws ObjectStreamException {
        if(_failure != null) {
            System.out.println("_exception is a " + _failure.getClass().getSimpleName());
        }
        // Swaps in a wrapper around the cause, so after the event is written the stored exception
        // is no longer the original failure object.
        if(_failure != null && _failure.getCause() instanceof WebDriverException){
            Debug.log.out("BrowserStepError.writeReplace()", new Exception("Preventing a WebDriverException from being serialized...but it should not have made it this far"));
            _failure = new SafelySerializableException(_failure.getCause());
        }
        return this;
    }
}
