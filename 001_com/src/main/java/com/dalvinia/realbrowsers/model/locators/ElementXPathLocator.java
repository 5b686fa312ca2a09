/*
 * Locates an element with an XPath expression read from a datasource when locate runs, so the
 * expression can change between playbacks. The first match in document order is wrapped in a
 * DOMElement. No match becomes an ElementLocatorFailure whose description includes the expression.
 * replaceReferences builds a new locator over the replaced source and leaves this one as it is.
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
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context)
			throws TestcaseFailure
	{
		String xpath = execution_context.getValueAsString(_source);
		try
		{
			// findElement starts from the given context, but an expression beginning with // still
			// matches from the document root.
			return new DOMElement(search_context.findElement(By.xpath(xpath)), this, getDescription(xpath));
		}
		catch(NoSuchElementException nsee)
		{
			throw new ElementLocatorFailure(getDescription(xpath), nsee);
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
		return TextFactory.getText("ElementXPathLocator.description", new Object[]{_source});
	}

	public static String createXPathForID(String id)
	{
		return "//*[@id=\"" + id + "\"]";
	}

}
