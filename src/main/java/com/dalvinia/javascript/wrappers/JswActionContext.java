/*
 * Exposes a stepped testcase context to scripts: the user state, the WebDriver, a download helper,
 * and a way to log events into the testcase record. Each getter builds a new wrapper around the
 * same context, so the wrappers hold no state of their own.
 */
package com.dalvinia.javascript.wrappers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;

import org.openqa.selenium.WebDriver;

public class JswActionContext {
    private SteppedTestcaseExecutionContext _context;

    public JswActionContext(SteppedTestcaseExecutionContext context) {
        _context = context;
    }

    public JswUserState getUserState() {
        return new JswUserState(_context.getVirtualUser().getUserState());
    }

    public WebDriver getDriver() throws TestcaseFailure {
        return _context.getBrowserInstance().getDriver();
    }

    public BvuDownloadHelper getDownloadHelper() throws TestcaseFailure {
        // Throws TestcaseFailure when the browser is not Chrome.
        return new BvuDownloadHelper(_context);
    }

    public void logMessage(String message) {
        // Recorded as a UserDefined event, so the message appears among the replay events of the
        // testcase.
        _context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.UserDefined, message));
    }
}
