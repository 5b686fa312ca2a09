/*
 * Finds a visible element whose text, value or title matches a string that a datasource supplies
 * at run time. locate resolves the string, builds one XPath union over several element kinds, and
 * walks its matches in document order until one is displayed. If none is found, the result is an
 * ElementLocatorFailure carrying the description.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * This locator will seek HTML elements based on their text.
 *
 */
public class ByTextLocator extends BaseLocator
{
	private DataSource<RealBrowser> _source;
	
	private static final long serialVersionUID = -5077925170162913032L;

	public ByTextLocator(DataSource<RealBrowser> source)
	{
		_source = source;
	}

	@Override
	public ByTextLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		return new ByTextLocator(_source.replaceReferences(references));
	}

	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext context)
			throws TestcaseFailure
	{
		// Read through getDatasource() rather than the field, so a subclass that overrides it
		// supplies the text.
		String button_text = execution_context.getValueAsString(getDatasource());
		WebElement element = locateWithoutExceptions(context, button_text);
		
		// The failure has no cause because the lookup swallows NoSuchElementException and returns
		// null.
		if (element == null)
			throw new ElementLocatorFailure(getDescription(button_text), null);
		return new DOMElement(element, this, getDescription(button_text));
	}

	/**
	 * Unions six patterns: buttons, anchors and labels containing the text, inputs whose value
	 * equals it, and any element with that exact title or direct text node. The union is in
	 * document order without duplicates, and the trailing [index] is 1-based, so index 2 picks the
	 * second match overall.
	 */
	private static String constructXPathQuery(String text, int index)
	{
		String like_button = "//button[contains(., '" + escapeForXPath(text) + "')]";
		String like_input = "//input" + "[@value='" + escapeForXPath(text) + "']";
		String like_anchor = "//a[contains(., '" + escapeForXPath(text) + "')]";
		String like_label = "//label[contains(., '" + escapeForXPath(text) + "')]";
		String any_like_this_title = "//*[@title='" + escapeForXPath(text) + "']";
		String any_exact_text = "//*[text()='" + escapeForXPath(text) + "']"; 
		
		return "(" + like_button + "|" + like_input + "|" + like_anchor + "|" + like_label
				+ "|" + any_like_this_title + "|" + any_exact_text + ")[" + index + "]";
	}

	private static WebElement locateWithoutExceptions(SearchContext context, String text)
	{
		try
		{
			// Tries at most twelve candidates. If index i exceeds the number of matches,
			// findElement throws and the method returns null, so with three matches that are all
			// hidden the loop ends at i = 4.
			for (int i = 1; i <= 12; i++)
			{
				WebElement element = context.findElement(By.xpath(constructXPathQuery(text, i)));
				
				if ((element != null) && (element.isDisplayed()))
					return element;
			}
	
			return null;
		}
		catch (NoSuchElementException exception)
		{
			return null;
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> collection)
	{
		collection.add(_source);
	}

	@Override
	public DataSource<RealBrowser> getDatasource()
	{
		return _source;
	}

	@Override
	public void setDatasource(DataSource<RealBrowser> new_source)
	{
		_source = new_source;
	}

	@Override
	public String toString()
	{
		return "text[" + _source.toString() + "]";
	}
}
