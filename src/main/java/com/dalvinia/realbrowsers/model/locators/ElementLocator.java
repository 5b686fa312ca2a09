package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

import org.openqa.selenium.SearchContext;

/**
 * Finds one element of the page.
 */
public interface ElementLocator extends Serializable
{
	/**
	 * @param execution_context replay state, used to resolve the locator's datasources
	 * @param search_context the page, or the element to search in
	 * @return the located element
	 * @throws TestcaseFailure the element could not be located
	 */
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure;

	public void getDatasources(Collection<DataSource<RealBrowser>> sources);

	/**
	 * @return a locator with its datasources replaced as the context says
	 */
	public ElementLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references);

	/**
	 * @param parameter optional parameter for the description, may be {@code null}
	 * @return text description of what this locator pursues
	 */
	public String getDescription(String parameter);
}
