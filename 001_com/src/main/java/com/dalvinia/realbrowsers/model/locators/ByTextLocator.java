/*
 * Finds a visible element whose text, value or title matches a string taken from a datasource at
 * playback time. locate resolves the string and builds a union XPath over buttons, inputs, links,
 * labels, titled elements and exact-text elements. It then tries the first twelve matches in
 * document order until one is displayed. A miss becomes an ElementLocatorFailure, and
 * replaceReferences returns a fresh locator rather than changing this one.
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
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure
	{
		// Reads the source through getDatasource() rather than the field, so a subclass that
		// overrides it supplies the text.
		String text = execution_context.getValueAsString(getDatasource());
		WebElement element = locateWithoutExceptions (search_context, text);
		if (element == null)
			throw new ElementLocatorFailure(getDescription(text),null);
		return new DOMElement(element, this, getDescription(text));
	}

	private static String constructXPathQuery (String text, int index)
	{
		String button = "//button[contains(., '" + escapeForXPath(text) + "')]";
		String input = "//input[@value='" + escapeForXPath(text) + "']";
		String anchor = "//a[contains(., '" + escapeForXPath(text) + "')]";
		String label = "//label[contains(., '" + escapeForXPath(text) + "')]";
		String title = "//*[@title='" + escapeForXPath(text) + "']";
		String by_text = "//*[text()='" + escapeForXPath(text) + "']";
		
		// The union is wrapped in parentheses so [index] picks the index-th match across all six
		// branches in document order, not per branch; for text Save and index 2 the query ends in
		// ...)[2].
		return "(" + button + "|" + input + "|" + anchor + "|" + label + "|" + title + "|"+by_text+")" + "["+index+"]"; 
	}
	
	private static WebElement locateWithoutExceptions(SearchContext context, String text)
	{
		try
		{
			// XPath positions start at 1. Once the index passes the last match, findElement throws
			// NoSuchElementException, which ends the search through the catch; a hidden match is
			// skipped and the next index is tried.
			for (int i = 1; i <= 12; i++)
			{
				WebElement element = context.findElement(By.xpath(constructXPathQuery(text, i)));
				if (element != null && element.isDisplayed())
					return element;
			}
			return null;
		}
		catch(NoSuchElementException nsee)
		{
			return null;
		}
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		sources.add(_source);
	}
	
	@Override
	public DataSource<RealBrowser> getDatasource()
	{
		return _source;
	}
	
	@Override
	public void setDatasource(DataSource<RealBrowser> source)
	{
		_source = source;
	}
	
	@Override
	public String toString()
	{
		return "text[" + _source.toString() + "]";
	}

}
