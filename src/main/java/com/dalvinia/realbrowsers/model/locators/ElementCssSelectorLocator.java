/*
 * Locates the first element that matches a CSS selector read from a datasource when locate runs.
 * The selector goes straight to Selenium's CSS strategy from the given search context. The match
 * is wrapped in a DOMElement described by the selector. replaceReferences returns a new locator
 * over the replaced source and leaves this one unchanged.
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
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;

public class ElementCssSelectorLocator extends BaseLocator
{
	private DataSource<RealBrowser> _source;
	
	private static final long serialVersionUID = -8073751912966137304L;

	public ElementCssSelectorLocator(DataSource<RealBrowser> source)
	{
		_source = source;
	}
	
	@Override
	public ElementCssSelectorLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		return new ElementCssSelectorLocator(_source.replaceReferences(references));
	}
	
	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure
	{
		String selector = execution_context.getValueAsString(_source);
		try
		{
			// The selector is passed unchanged, so it may use compound syntax such as div.menu >
			// a.
			return new DOMElement(search_context.findElement(By.cssSelector(selector)), this, getDescription(selector));
		}
		catch(NoSuchElementException nsee)
		{
			// Both Selenium errors are reported the same way, with the raw selector as message and
			// the Selenium exception as cause.
			throw new ElementLocatorFailure(selector,nsee);
		}
		catch(InvalidElementStateException iese)
		{
			throw new ElementLocatorFailure(selector, iese);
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
	public void setDatasource(DataSource<RealBrowser> datasource)
	{
		_source = datasource;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("ElementCssSelectorLocator.description", new Object[]{ _source.toString() });
	}
}
