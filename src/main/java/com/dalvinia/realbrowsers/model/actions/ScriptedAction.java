/*
 * Runs a user-supplied script as a browser test step and turns any returned value or thrown error
 * into a TestcaseFailure. The script text lives in one DataSource field. At run time it is
 * resolved through the execution context. When listing data sources it is resolved through a
 * standalone DataSourceAssembler. getDatasources also reports one DatasetParameterSource per
 * dataset name the script declares, so callers see every dataset the script depends on. The
 * DATASOURCE selector lets step editors read and replace the script source of a SingleActionStep.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * This is an action that is specified using a scripting language, for example, JavaScript.
 * 
 */
public class ScriptedAction extends BaseBrowserAction implements NavigationAction
{
	public ScriptedAction(DataSource source)
	{
		_source = source;
	}

	public ScriptedAction()
	{
		// A new action starts from the template script in the config directory. If that file
		// cannot be read, it starts from a fixed placeholder text instead.
		this(getDefaultSource());
	}

 
	/**
	 * @see com.dalvinia.realbrowsers.model.actions.BaseBrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure 
	{
		// The script is resolved before the try block, so errors from resolving the value reach
		// the caller as thrown by getValueAsString and are not converted below.
		String script = execution_context.getValueAsString(_source);

		try
		{
			String doc_source = "script";
			 
			Object result = new VUActionScript(doc_source, script).execute(execution_context);
			 
			// A script signals failure by returning a value. Anything other than null or
			// JavaScript undefined becomes the failure message: returning "login failed" fails the
			// step with that text, while a script that returns nothing passes.
			if (result != null && !(result instanceof Undefined))
				throw new TestcaseFailure(result.toString());
		}
		catch (Throwable t)
		{
			// Rhino wraps Java exceptions thrown from code the script calls. Unwrapping lets a
			// TestcaseFailure raised that way, or the one thrown just above, pass through
			// unchanged instead of being wrapped again.
			if (t instanceof WrappedException) 
				t = ((WrappedException) t).getWrappedException();
			
			if (t instanceof TestcaseFailure)
				throw ((TestcaseFailure) t);
			// Every other throwable becomes a TestcaseFailure that keeps its message and the
			// original as cause.
			throw new TestcaseFailure(t.getMessage(), t);
		}
 	}

	/**
	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#getDatasources(java.util.Collection)
	 */
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources_used)
	{
		sources_used.add(_source);
		
		// A fresh UserState lets the script text be resolved outside any running test case.
		DataSourceAssembler ds = new DataSourceAssembler(new UserState());
		
		String script;
		
		try
		{ 
			script = DataSourceAssembler.getValueAsString(ds, _source);
		}
		catch (OutOfDataError e)
		{
			// If the script text cannot be resolved, only the script source itself is reported and
			// the dataset scan is skipped.
			Debug.log.out("ScriptedAction.getDatasources()", e);
			return;
		}
	 

		String[] dataset_names = new VUActionScript("script", script).getDatasetsRequired();  

		for (int i = 0; i < dataset_names.length; i++)
		{
			// Each dataset name the script requires is reported as its own dataset parameter
			// source after the script source.
			sources_used.add(new DatasetParameterSource(new ParamID(dataset_names[i], "abc"))); 
		}
		 
	}
  
	/**
	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	@Override
	public void replaceDatasources(DataSourceReplacementContext references)
	{
		_source = _source.replaceReferences(references);
	}

	/**
	 * @see com.dalvinia.realbrowsers.model.actions.SingleAction#toString()
	 */
	@Override
	public String toString()
	{
		// The description embeds the script source text, limited to 80 characters.
		return TranslatableTemplate.format(StepDescriptor.EXECUTE_SCRIPT.getTranslatableTemplate(), new Object[] { StringUtils.limit(_source.toString(), 80)});
 	 
	}

	public DataSource getSource()
	{
		return _source; 
	}

	public void setSource(DataSource script)
	{
		_source = script;
	}

	/**
	 * Convenience method for fetching the default script
	 */
	public static FixedValueSource getDefaultSource()
	{
		try
		{
			return new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), FileUtilities.loadTextFile(new File(SystemProperties.getConfigFileLocation(), "scripts/vuaction_template.js")));
		}
		catch (IOException e)
		{
			return new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "Unable to load script template.");
		}
	}
	
	/**
	 * Selector for the script source
	 */
	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>()
	{
		public DataSource<RealBrowser> get(Step e)
		{
			// Both casts assume the step is a SingleActionStep holding a ScriptedAction; any other
			// step makes get and set throw ClassCastException.
			return ((ScriptedAction) ((SingleActionStep) e).getAction()).getSource();
		}
		
		public Step set(Step e, DataSource<RealBrowser> t)
		{
			// The action is changed in place and the same step object is returned.
			SingleActionStep single = ((SingleActionStep) e);
			((ScriptedAction) single.getAction()).setSource(t);
			return e;
		}
		
	};
	private DataSource _source;

	private static final long serialVersionUID = 2731739793940574895L;
}
