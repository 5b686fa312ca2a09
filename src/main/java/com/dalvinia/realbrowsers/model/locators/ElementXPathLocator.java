/*
 * Locates an element with an XPath expression that a datasource provides when the step runs, so
 * the query can change between executions. The resolved expression also becomes the description
 * stored on the found DOMElement or on the failure. createXPathForID is a static helper for
 * writing id-based expressions.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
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

/**
 * This uses an Xpath to identify the element for interaction.
 *
 */
public class ElementXPathLocator extends BaseLocator
{
	private DataSource<RealBrowser> _source;
	
	private static final long serialVersionUID = 479573111377713891L;

	public ElementXPathLocator(DataSource<RealBrowser> source)
	{
		_source = source;
	}

	@Override
	public ElementXPathLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		return new ElementXPathLocator(_source.replaceReferences(references));
	}

	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext context)
			throws TestcaseFailure
	{
		// Resolved on every call, so a source tied to test data yields a fresh expression each
		// time.
		String xpath = execution_context.getValueAsString(_source);

		try
		{
			return new DOMElement(context.findElement(By.xpath(xpath)), this, getDescription(xpath));
		}
		catch (NoSuchElementException exception)
		{
			// Selenium's NoSuchElementException is kept as the cause of the failure.
			throw new ElementLocatorFailure(getDescription(xpath), exception);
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
		// Describes the datasource object rather than a resolved value, since there is no
		// execution context here.
		return TextFactory.getText("ElementXPathLocator.description", new Object[] {_source});
	}
	
	/**
	 * Helper for quickly constructing an xpath to find an element by ID.
	 * 
	 * @param id Element <code>id</code> element, without any '#' prefix.
	 * @return An xpath pre-configured to locate the HTML element with the specified id.
	 */
	public static String createXPathForID(String id)
	{
		return "//*[@id=\"" + id + "\"]";
	}
}
