/*
 * Finds a link by its visible text, with the text read from a data source through the execution
 * context at playback time. A missing link becomes an ElementLocatorFailure whose description uses
 * the resolved text. replaceReferences returns a new locator, while setDatasource changes this one
 * in place.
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

public class LinkByTextLocator extends BaseLocator {

	/**
	 * Supplies the link text; its value is looked up each time locate runs.
	 */
	private DataSource<RealBrowser> _source;


	public LinkByTextLocator(DataSource<RealBrowser> source) {
		super();
		_source = source;
	}

	@Override
	public LinkByTextLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references) {
		return new LinkByTextLocator(_source.replaceReferences(references));
	}
	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure {
		// Resolved per call, so the same locator can match different links as the source's value
		// changes.
		String text = execution_context.getValueAsString(_source);
		try {
			// By.linkText matches an anchor's whole visible text exactly, not a substring, and
			// only within search_context.
			return new DOMElement(search_context.findElement(By.linkText(text)), this, getDescription(text));
		} catch(NoSuchElementException e) {
			// Keeps the Selenium exception as the cause, and the message uses the description
			// built from the text actually searched.
			throw new ElementLocatorFailure(getDescription(text), e);
		}

	}


	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		// Adds exactly one source, the same object this locator reads from.
		sources.add(_source);
	}

	@Override
	public String toString() {
		// Describes the data source, not a resolved text, since no execution context is available
		// here.
		return TextFactory.getText("LinkByTextLocator.description", _source);
	}
	/**
	 * @return the data source that supplies the link text
	 */
	public DataSource<RealBrowser> getDatasource() {
		return _source;
	}

	/**
	 * @param source the data source that supplies the link text
	 */
	public void setDatasource(DataSource<RealBrowser> source) {
		_source = source;
	}

	private static final long serialVersionUID = -2663681551675530154L;
}
