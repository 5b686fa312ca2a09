/*
 * Records the failure of one browser test step as a playback error. It keeps the step's ID and
 * description, the test case name and the finalized replay of the run, plus an HTML capture and a
 * screenshot when they can be taken. The step description stands in for the URL and feeds the
 * transaction title. Detailed page data can be dropped later through clearDetailedPageInformation,
 * and a WebDriverException is wrapped before it is stored or serialized.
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

public class BrowserStepError extends PlaybackError
{
	public BrowserStepError(long time, BrowserTestcase testcase, TestcaseFailure failure,
			int metric_set_id, Step step,
			SteppedTestcaseExecutionContext execution_context)
	{	
		super(time, failure.getLocalizedMessage(), metric_set_id);
		_step_id = step.toStepID();	//keep a StepID rather than the step itself
		_step_description = step.getDescription();
		_testcase_name = testcase.getName();
		BrowserInstance browser = null;
		// For a BrowserCommunicationFailure the browser lookup is skipped, leaving browser null so
		// no captures are taken; an error from the lookup itself also just leaves it null.
		if (!(failure instanceof BrowserCommunicationFailure))
		{
			try 
			{ 
				browser = execution_context.getBrowserInstance(); 
			}
			catch (Throwable e) { } //ignore any exceptions while just trying to get the browser
		}
		if (browser != null)
		{
			try
			{
				// HTML is captured first; if that throws, the screenshot is not attempted, while a
				// failed screenshot still keeps the HTML already captured. Failures are logged,
				// not thrown.
				_html_capture = browser.captureHtml();
				_screenshot = browser.captureScreenshot();
			}
			catch (Throwable e)
			{
				Debug.log.out("BrowserStepError.BrowserStepError() - unable to capture HTML and/or screenshot", e);
			}	
		}
		// finalizeReplay is called whether or not a browser was found.
		_replay = execution_context.finalizeReplay();
	}
//==========================================================================================================================================
	@Override
	public String getURL(LoadtestResult result)
	{
		return _step_description;	//the step description is returned in place of a URL
	}
//==========================================================================================================================================
	@Override
	public String getTxnTitle(LoadtestResult result)
	{	
		// Without a test case name only the description is shown; otherwise both go into the
		// localized title text.
		if (_testcase_name == null)
			return _step_description;
		return TextFactory.getText("BrowserStepError.title", _step_description, _testcase_name);
	}
//==========================================================================================================================================
	public StepID getStepId()
	{
		return _step_id;
	}
//==========================================================================================================================================
	public byte[] getScreenshot()
	{
		return _screenshot;
	}
//==========================================================================================================================================
	public String getHTML()
	{
		return _html_capture;
	}
//==========================================================================================================================================
	@Override
	public boolean hasDetailedPageInformation()
	{
		// Reports detail if the superclass has any or if either the screenshot or the HTML is
		// present; the replay alone does not count.
		if (super.hasDetailedPageInformation())
			return true;
		if (_screenshot == null && _html_capture == null)
			return false;
		return true;
	}
//==========================================================================================================================================
	@Override
	public void clearDetailedPageInformation()
	{
		super.clearDetailedPageInformation();
		_screenshot = null;
		_html_capture = null;
		// The replay is dropped along with the captures, so getReplay returns null afterwards.
		_replay = null;
	}
//==========================================================================================================================================
	public BrowserTestcaseReplay getReplay()
	{
		return _replay;
	}
	
	@Override
	public void setException(Throwable exception)
	{
		// Only a direct WebDriverException is wrapped; one nested as a cause is stored unchanged
		// and left to writeReplace.
		if (exception instanceof WebDriverException)
			exception = new SafelySerializableException(exception);
		super.setException(exception);
	}
	//keeps a WebDriverException (directly or as the cause) from being serialized
	private Object writeReplace() throws ObjectStreamException
	{
		if (_exception != null)
			System.out.println("_exception is a " + _exception.getClass().getSimpleName());
		// Checks the exception and its immediate cause only; a WebDriverException deeper in the
		// cause chain does not trigger this branch.
		if (_exception instanceof WebDriverException || _exception != null && _exception.getCause() instanceof WebDriverException)
		{
			Debug.log.out("BrowserStepError.writeReplace()", new Exception("Preventing a WebDriverException from being serialized...but it should not have made it this far"));			
			_exception = new SafelySerializableException(_exception);
		}
		// Returning this keeps the same object in the stream, now holding the wrapped exception.
		return this;
	}
//==========================================================================================================================================
	private StepID _step_id;
	private String _step_description;
	private byte[] _screenshot = null;
	private String _testcase_name;
	private String _html_capture = null;
	private BrowserTestcaseReplay _replay = null;
	private static final long serialVersionUID = 5494821306701801401L;	
}
