/*
 * Finds an element by its name attribute, with the name read from a data source through the
 * execution context at playback time. A missing element becomes an ElementLocatorFailure carrying
 * a description built from the resolved name. replaceReferences returns a new locator around the
 * replaced source, while setDatasource changes this one in place.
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

public class FieldNameLocator extends BaseLocator {

	/**
	 * Supplies the field name; it is read on every locate call, not when the locator is built.
	 */
	private DataSource<RealBrowser> _source;
	
	
	public FieldNameLocator(DataSource<RealBrowser> source) {
		super();
		_source = source;
	}

	@Override
	public FieldNameLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references) {
		return new FieldNameLocator(_source.replaceReferences(references));
		
	}
	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure {
		// The name is resolved from the context for each call, so the locator itself holds no
		// fixed name.
		String name = execution_context.getValueAsString(_source);
		try {
			// Selenium's findElement returns the first match within search_context only, so a
			// SubLocator scope limits the search; the result is wrapped with this locator and its
			// description.
			return new DOMElement(search_context.findElement(By.name(name)), this, getDescription(name));
		} catch(NoSuchElementException e) {
			// The Selenium exception is kept as the cause, and the message uses the same
			// description as a successful match would.
			throw new ElementLocatorFailure(getDescription(name), e);
		}
		
	}
	
	public String toString() {
		return TextFactory.getText("FieldNameLocator.description", _source);
	}
	
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		// Adds exactly one source; whether duplicates collapse depends on the collection the
		// caller passes.
		sources.add(_source);
	}

	/**
	 * @return the data source that supplies the field name
	 */
	public DataSource<RealBrowser> getDatasource() {
		return _source;
	}

	/**
	 * @param source the data source that supplies the field name
	 */
	public void setDatasource(DataSource<RealBrowser> source) {
		_source = source;
	}

	private static final long serialVersionUID = -4787731666150072316L;
	
}
