/*
 * Locates the first element that carries a CSS class whose name is read from a datasource when
 * locate runs. The lookup uses Selenium's class-name strategy from the supplied search context.
 * The result is wrapped in a DOMElement described by the class name. Two Selenium errors are
 * mapped to ElementLocatorFailure in different ways, and toString renders the unresolved source
 * through a text key.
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

public class ElementCssClassLocator extends BaseLocator
{
	private DataSource<RealBrowser> _source;
	
	private static final long serialVersionUID = -8073751912966137304L;

	public ElementCssClassLocator(DataSource<RealBrowser> source)
	{
		_source = source;
	}
	
	@Override
	public ElementCssClassLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		return new ElementCssClassLocator(_source.replaceReferences(references));
	}
	
	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure
	{
		String css_class = execution_context.getValueAsString(_source);
		try
		{
			return new DOMElement(search_context.findElement(By.className(css_class)), this, getDescription(css_class));
		}
		catch(NoSuchElementException nsee)
		{
			// A missing element is reported with the bare class name as message, not the text from
			// getDescription.
			throw new ElementLocatorFailure(css_class,nsee);
		}
		catch(InvalidElementStateException iese)
		{
			// An invalid element state gets its own message key, with the class name passed
			// alongside it and the Selenium exception as cause.
			throw new ElementLocatorFailure("ElementLocatorFailure.cssclass.InvalidElementStateException.message",css_class,iese);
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
		return TextFactory.getText("ElementCssClassLocator.description", new Object[]{ _source.toString() });
	}
}
