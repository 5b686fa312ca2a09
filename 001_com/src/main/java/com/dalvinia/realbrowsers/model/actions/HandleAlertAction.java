/*
 * Waits for a browser alert and answers it by dismissing it, accepting it, or typing text and then
 * accepting. performAction polls the driver until the wait duration runs out, sleeping
 * DEFAULT_POLL_PERIOD after each miss. On the first alert found it applies _response, returns
 * focus to the top-level document and stops. If no alert appears in time, a TestcaseFailure naming
 * the duration is raised. Typed text is resolved from a DataSource through the execution context.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;

import java.util.Collection;

import org.openqa.selenium.Alert;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.NoAlertPresentException;

public class HandleAlertAction extends BaseBrowserAction {

	public enum AlertResponse {DISMISS, ACCEPT, TYPE_AND_ACCEPT}
	
	public HandleAlertAction(AlertResponse response) {
		_response = response;
		_text_to_type = null;
	}
	
	/**
	 * Supplying text always selects TYPE_AND_ACCEPT.
	 */
	public HandleAlertAction(DataSource text_to_type) {
		_response = AlertResponse.TYPE_AND_ACCEPT;
		_text_to_type = text_to_type;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		Duration wait_duration = getWaitDuration();
		// The deadline is fixed once, before the first check; with the five-second default and 100
		// ms sleeps that allows about 50 checks, fewer when driver calls are slow.
		long end_time = System.currentTimeMillis() + wait_duration.toMilliSeconds();
		while (System.currentTimeMillis() < end_time) {
			try {
				Alert alert = execution_context.getBrowserInstance().getDriver().switchTo().alert();
				// In interactive replay the alert stays visible for one second before it is
				// answered, and again after text is typed.
				if (execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
					Thread.sleep(1000);
				}
				switch (_response) {
				case ACCEPT:
					alert.accept();
					break;
				case DISMISS:
					alert.dismiss();
					break;
				case TYPE_AND_ACCEPT:
					String text = execution_context.getValueAsString(_text_to_type);
					// An ElementNotVisibleException from typing becomes a TestcaseFailure, which
					// the polling catch does not handle, so the action ends at once instead of
					// retrying.
					try {
						alert.sendKeys(text);
					} catch (ElementNotVisibleException e) {
						throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.cannot_type_text_to_dialog"));
					}
					if (execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
						Thread.sleep(1000);
					}
					alert.accept();
					break;
				}
				// Focus goes back to the main document so later steps address the page, not the
				// closed dialog.
				execution_context.getBrowserInstance().getDriver().switchTo().defaultContent();
				return;
			} catch (NoAlertPresentException e) {
				Thread.sleep(DEFAULT_POLL_PERIOD);
			}
		}
		throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.alert_not_found", wait_duration.toString()));
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#toString()
	 */
	public String toString() {
		return TextFactory.getText("HandleAlertAction.event");
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#getDatasources(java.util.Collection)
	 */
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {}

	
	public Duration getWaitDuration() {
		if (_wait_duration == null) {
			return new Duration(DEFAULT_WAIT_PERIOD);
		}
		return _wait_duration;
	}
	
	public AlertResponse getResponse() {
		return _response;
	}
	
	public DataSource getTextToType() {
		return _text_to_type;
	}
	
	/**
	 * Both values are set together; with ACCEPT or DISMISS the datasource is kept but
	 * performAction never reads it.
	 */
	public void setResponse(AlertResponse response, DataSource text_to_type) {
		_response = response;
		_text_to_type = text_to_type;
	}
	
	private AlertResponse _response = AlertResponse.DISMISS;
	private boolean _optional = false;
	private Duration _wait_duration;
	private DataSource _text_to_type;
	
	/**
	 * Milliseconds slept between alert checks; it is public and not final, so a change applies to
	 * every instance.
	 */
	public static long DEFAULT_POLL_PERIOD = 100;
	
	private static Duration DEFAULT_WAIT_PERIOD = new Duration(5, Duration.Unit.SECONDS);
	
	private static final long serialVersionUID = 5202310768741441610L;
}
