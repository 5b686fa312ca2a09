/*
 * Resolves an element nested inside another: the context locator finds a scope element, and the
 * target locator then searches only within that element's web element. Data source collection and
 * reference replacement are passed to both inner locators, context first. Replacement builds a new
 * SubLocator around the two replaced locators instead of changing this one.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.SearchContext;

public class SubLocator implements ElementLocator {

	public SubLocator(ElementLocator context, ElementLocator target) {
		_context = context;
		_target = target;
	}

	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure {
		// If the context locator throws, the target is never searched, so the failure reported is
		// the outer one.
		DOMElement scope = _context.locate(execution_context, search_context);
		return _target.locate(execution_context, scope.getWebElement());
	}
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		_context.getDatasources(sources);
		_target.getDatasources(sources);
	}

	
	public SubLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references) {
		return new SubLocator(_context.replaceReferences(references), _target.replaceReferences(references));
	}

	public String getDescription(String parameter) {
		// The parameter is not used, and the text gets target then context, the same order
		// toString uses.
		return TextFactory.getText("SubLocator.description", _target, _context);
	}
	
	public String toString() {
		return "Element " + _target + " within element " + _context;
	}

	/**
	 * The outer locator; the target is always resolved relative to the element this one finds.
	 */
	private ElementLocator _context;
	private ElementLocator _target;
	private static final long serialVersionUID = 7471316351082169951L;

}
