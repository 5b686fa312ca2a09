/*
 * Locates an element by its id attribute, with the id read from a datasource when locate runs. The
 * match from the search context is wrapped in a DOMElement. A miss becomes an
 * ElementLocatorFailure whose message comes from getDescription with the resolved id and whose
 * cause is the Selenium exception. toString renders the source through DataSourceRenderer rather
 * than the source's own toString, and a static factory supplies a ready-made example.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.DataSourceRenderer;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;

public class ElementIdLocator extends BaseLocator
{
	private DataSource<RealBrowser> _source;
	
	private static final long serialVersionUID = 2471649719476331301L;

	public ElementIdLocator(DataSource<RealBrowser> source)
	{
		_source = source;
	}
	
	@Override
	public ElementIdLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		return new ElementIdLocator(_source.replaceReferences(references));
	}
	
	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context)
		throws TestcaseFailure
	{
		String id = execution_context.getValueAsString(_source);
		try
		{
			// By.id compares the whole id as resolved, so an id of login finds id="login" but not
			// an id that only contains it.
			return new DOMElement(search_context.findElement(By.id(id)), this, getDescription(id));
		}
		catch(NoSuchElementException nsee)
		{
			throw new ElementLocatorFailure(getDescription(id),nsee);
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
		return TextFactory.getText("ElementIdLocator.description", new Object[]{DataSourceRenderer.renderToText(_source)});
	}

	/**
	 * Creates an example locator that looks for the element with the fixed id "id".
	 */
	public static ElementLocator createExampleLocator()
	{
		// The fixed value source gets a newly created datasource context with a human author.
		return new ElementIdLocator(new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "id"));
	}
}
