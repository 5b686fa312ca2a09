/*
 * Copies a value produced by a browser datasource into a named variable of the virtual user's
 * state, storing it as bytes. performAction resolves the source through DataSourceAssembler. It
 * escalates an exhausted dataset to FatalBVUFailure and turns other missing-data errors into
 * TestcaseFailure. The two Selector constants let callers read and write the source and variable
 * name of a step that wraps this action.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

public class ExtractAction extends BaseBrowserAction {

	public ExtractAction() {
		// The no-argument form uses the page-title source and the variable name foo.
		this(getDefaultSource(), "foo");
	}
	
	public ExtractAction(DataSource<RealBrowser> source, String variable_name) {
		_source = source;
		_variable_name = variable_name;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		try {
			byte[] bytes = DataSourceAssembler.getValueAsByteArray(execution_context, _source);
			execution_context.getVirtualUser().getUserState().setVariable(_variable_name, bytes);
		} catch (DatasetExhaustedError exhausted) {
			throw new FatalBVUFailure(exhausted.toString(), exhausted);
		} catch (OutOfDataError e) {
			// A TestcaseFailure carried as the cause is rethrown unchanged, so its own message
			// survives; any other cause is wrapped in a generic failure.
			if (e.getCause() instanceof TestcaseFailure) {
				throw (TestcaseFailure) e.getCause();
			} else {
				throw new TestcaseFailure("Unable to resolve datasource", e);
			}
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		// Adds the one source this action reads, so callers gathering datasources see it.
		sources.add(_source);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references) {
		// replaceReferences returns the source to use from now on, so the field must be
		// reassigned.
		_source = _source.replaceReferences(references);
	}
	
	@Override
	public String toString() {
		// Source text and variable name are each cut to 80 characters for display.
		return TranslatableTemplate.format(StepDescriptor.EXTRACT.getTranslatableTemplate(), 
				StringUtils.limit(_source.toString(), 80), 
				StringUtils.limit(getVariableName(), 80));
	}
	
	public DataSource<RealBrowser> getSource() {
		return _source;
	}
	
	public void setSource(DataSource<RealBrowser> source) {
		_source = source;
	}
	
	public String getVariableName() {
		// A null name is replaced by foo and stored, so the default persists after the first call.
		if (_variable_name == null) {
			_variable_name = "foo";
		} 
		return _variable_name;
	}
	
	public void setVariableName(String name) {
		_variable_name = name;
	}
	
	/**
	 * Assumes the step is a SingleActionStep holding an ExtractAction; any other step fails with
	 * ClassCastException. set changes the action in place and returns the same step.
	 */
	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>() {
		@Override
		public DataSource<RealBrowser> get(Step e) {
			return ((ExtractAction) ((SingleActionStep) e).getAction()).getSource();	
		}
		@Override
		public Step set(Step e, DataSource<RealBrowser> t) {
			SingleActionStep single = (SingleActionStep) e;
			((ExtractAction) single.getAction()).setSource(t);
			return e;
		}
	};
	
	/**
	 * Same casting rule as DATASOURCE; get goes through getVariableName, so it never returns null.
	 */
	public static final Selector<Step, String> VARIABLE_NAME = new Selector<Step, String>() {
		@Override
		public String get(Step e) {
			return ((ExtractAction) ((SingleActionStep) e).getAction()).getVariableName();	
		}
		@Override
		public Step set(Step e, String t) {
			SingleActionStep single = (SingleActionStep) e;
			((ExtractAction) single.getAction()).setVariableName(t);
			return e;
		}
	};
	
	public static DataSource<RealBrowser> getDefaultSource() {
		return BrowserSources.TITLE;
	}
	
	private static final long serialVersionUID = 2731739793940574895L;
	private DataSource<RealBrowser> _source;
	private String _variable_name;
}
