/*
 * Navigation action that runs a JavaScript snippet in the browser and treats any non-null return
 * value as a failure, using that value's text as the message. The script text comes from a data
 * source resolved at perform time, and a plain string is wrapped in a fixed value source. The
 * default script returns null, so it passes unless the driver throws. The DATASOURCE selector
 * reads and writes the script source on a step.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.JavascriptExecutor;

public class ExecuteScriptAction extends BaseBrowserAction implements NavigationAction
{
	public ExecuteScriptAction()
	{
		this("return null;");
	}
	
	public ExecuteScriptAction(String script)
	{
		_source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), script);
	}	
	
	public ExecuteScriptAction(DataSource source)
	{
		_source = source;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		String script = execution_context.getValueAsString(_source);
		// The script runs with no arguments; Selenium returns null when the script returns nothing
		// or null.
		Object result = ((JavascriptExecutor) execution_context.getBrowserInstance().getDriver()).executeScript(script);
		
		// Only null passes, so a check script should return null on success and a message such as
		// "Total missing" on failure; a returned false or 0 also fails the step.
		if (result != null)
			throw new TestcaseFailure(result.toString());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		sources.add(_source);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void replaceDatasources(DataSourceReplacementContext references)
	{
		// replaceReferences may return a different source, so the field is reassigned.
		_source = _source.replaceReferences(references);
	}
	
	@Override
	public String toString()
	{
		return TranslatableTemplate.format(StepDescriptor.INJECT_SCRIPT.getTranslatableTemplate(), StringUtils.limit(_source.toString(), 80));
	}
	
	public DataSource getSource()
	{
		return _source;
	}
	
	public void setSource(DataSource source)
	{
		_source = source;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>()
	{
		@Override
		public DataSource<RealBrowser> get(Step e)
		{
			// Assumes a SingleActionStep whose action is an ExecuteScriptAction; other steps fail
			// the casts.
			return ((ExecuteScriptAction) ((SingleActionStep) e).getAction()).getSource();
		}

		@Override
		public Step set(Step e, DataSource<RealBrowser> t)
		{
			SingleActionStep single = (SingleActionStep) e;
			((ExecuteScriptAction) single.getAction()).setSource(t);
			return e;
		}
	};
	
	/**
	 * Held as a raw DataSource, which is why several methods suppress unchecked warnings.
	 */
	private DataSource _source;
	
	private static final long serialVersionUID = -4669425377229811547L;
}
