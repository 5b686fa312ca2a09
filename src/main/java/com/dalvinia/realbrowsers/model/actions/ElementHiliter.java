/*
 * Highlights a DOM element in the browser by injecting JavaScript that saves the element's inline
 * background, border and outline, applies a yellow background and red borders, and later restores
 * the saved values. At most one element is highlighted at once: show removes the previous
 * highlight first, and a non-null _state_json marks that one is active. preview locates an element
 * and leaves it highlighted, while flash blinks it on and off with pauses. preview is called from
 * the live edit queue's thread and flash from replay, so both public methods are synchronized.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;

public class ElementHiliter
{

	/**
	 * Scrolls the element into view, then returns its earlier inline style values as JSON so that
	 * REMOVE_SCRIPT can put them back exactly.
	 */
	public final static String APPLY_SCRIPT = "var element = arguments[0];" +
			                                   "element.scrollIntoView(false);" +
			                                   "var state = {};" +
			                                   "state.background = element.style.backgroundColor;" +
			                                   "state.border = element.style.border;" +
			                                   "state.outline = element.style.outline;" +
			                                   "element.style.backgroundColor = \"#FDFF47\";" +
			                                   "element.style.border = \"2px solid red\";" +
			                                   "element.style.outline = \"2px solid red\";" +
			                                   "return JSON.stringify(state);";

	/**
	 * Takes the element and the JSON returned by APPLY_SCRIPT as its two arguments.
	 */
	public final static String REMOVE_SCRIPT = "var element = arguments[0];" +
		                                        "var state = JSON.parse(arguments[1]);" +
		                                        "element.style.backgroundColor = state.background;" +
		                                        "element.style.border = state.border;" +
		                                        "element.style.outline = state.outline;";

	/**
	 * Flash timing in milliseconds; each entry is used as both the on time and the off time of one
	 * blink, so the two blinks take 2*50 + 2*200 = 500 ms.
	 */
	private int[] _flash_duration = new int[]{50, 200};
	private SteppedTestcaseExecutionContext _execution_context;
	private DOMElement _element;
	private String _state_json;

	public ElementHiliter(SteppedTestcaseExecutionContext execution_context, DOMElement element)
	{
		this(execution_context);
		_element = element;
	}

	public ElementHiliter(SteppedTestcaseExecutionContext execution_context)
	{
		_execution_context = execution_context;
	}

	private void show(DOMElement element) throws TestcaseFailure
	{
		remove();
		// The element is recorded before the checks, so with highlighting disabled _state_json
		// stays null and remove will leave the element alone.
		_element = element;
		
		try
		{
			BrowserInstance browser = _execution_context.getBrowserInstance();
			
			if (!browser.isHighlightEnabled())
				return;

			if (_element == null)
				return;

			WebElement e = _element.getWebElement();

			_state_json = (String) ((JavascriptExecutor) browser.getDriver()).executeScript(APPLY_SCRIPT, e);
		}
		catch (Exception e)
		{
			// A static flag lets only the first failure be logged; later failures are ignored
			// without logging.
			if (!HIGHLIGHT_EXCEPTION_LOGGED)
			{
				Debug.log.out("ElementHiliter.apply() - Unable to execute apply highlight", e);
				HIGHLIGHT_EXCEPTION_LOGGED = true;
			}
		}
	}

	private void remove() throws TestcaseFailure
	{
		// There is nothing to undo unless APPLY_SCRIPT succeeded and returned saved state.
		if (_state_json != null)
		{
			WebElement element = _element.getWebElement();
			BrowserInstance browser = _execution_context.getBrowserInstance();

			try
			{
				((JavascriptExecutor) browser.getDriver()).executeScript(REMOVE_SCRIPT, element, _state_json);
			}
			catch (Exception e)
			{
				if (!UNHIGHLIGHT_EXCEPTION_LOGGED)
				{
					Debug.log.out("ElementHiliter.remove() - Unable to execute remove highlight", e);
					UNHIGHLIGHT_EXCEPTION_LOGGED = true;
				}
			}

			// Cleared even if the restore script failed, so the same restore is not tried again.
			_element = null;
			_state_json = null;
		}
	}

	public synchronized void preview(ElementLocator locator) throws TestcaseFailure
	{
		remove();
		// If the locator fails, TestcaseFailure propagates after the old highlight has already
		// been removed, leaving nothing highlighted.
		show(locator.locate(_execution_context, _execution_context.getBrowserInstance().getDriver()));
	}

	public synchronized void flash(DOMElement element) throws TestcaseFailure
	{
		remove();

		for (int i = 0; i < _flash_duration.length; i++)
		{
			show(element);

			try
			{
				Thread.sleep(_flash_duration[i]);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag instead of stopping, so the blink sequence finishes
				// and the caller can still see the interrupt.
				Thread.currentThread().interrupt();
			}

			remove();

			try
			{
				Thread.sleep(_flash_duration[i]);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean HIGHLIGHT_EXCEPTION_LOGGED = false;
	private static boolean UNHIGHLIGHT_EXCEPTION_LOGGED = false;
}
