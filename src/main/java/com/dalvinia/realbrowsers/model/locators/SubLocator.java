/*
 * Chains two locators: the context locator runs against the given search context, and the target
 * locator then runs inside the element it found. Datasource collection and reference replacement
 * both recurse into the two parts, context first.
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

/**
 * Locates a child node within a parent.
 *
 */
public class SubLocator implements ElementLocator
{
	private ElementLocator _context;
	private ElementLocator _target;
	
	private static final long serialVersionUID = 7471316351082169951L;

	public SubLocator(ElementLocator context, ElementLocator target)
	{
		_context = context;
		_target = target;
	}

	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext context)
			throws TestcaseFailure
	{
		// A TestcaseFailure from the context lookup propagates, so the target is never searched.
		DOMElement scope = _context.locate(execution_context, context);
		return _target.locate(execution_context, scope.getWebElement());
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> collection)
	{
		_context.getDatasources(collection);
		_target.getDatasources(collection);
	}

	@Override
	public SubLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		// Builds a new SubLocator from replaced copies; this instance stays unchanged.
		return new SubLocator(_context.replaceReferences(references),
				_target.replaceReferences(references));
	}

	@Override
	public String getDescription(String source_value)
	{
		// Ignores source_value; the message arguments are the target first, then the context.
		return TextFactory.getText("SubLocator.description", new Object[] {_target, _context});
	}

	@Override
	public String toString()
	{
		return "Element " + _target + " within element " + _context;
	}
}
