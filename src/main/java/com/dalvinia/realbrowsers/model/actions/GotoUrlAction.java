package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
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

import org.openqa.selenium.WebDriverException;

/**
 * A navigation action that loads the URL supplied by a data source. The URL may be fixed text or
 * any other source.
 */
public class GotoUrlAction extends BaseBrowserAction implements NavigationAction {

	public GotoUrlAction() {
		this("http://");
	}
	
	public GotoUrlAction(String url) {
		// A plain string URL is wrapped in a fixed-value source, so every constructor leaves
		// _source set.
		_source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), url);
	}
	
	/**
	 * Constructor uses the given datasource for the URL.
	 * @param source Datasource that provides the URL.
	 */
	public GotoUrlAction(DataSource source) {
		_source = source;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	//! Implements BrowserAction.performAction().
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		// The URL is resolved on every run, so a variable source can give a different URL each
		// time.
		migrateUrl();
		String url = execution_context.getValueAsString(_source);
		try {
			execution_context.getBrowserInstance().getDriver().get(url);
		} catch (WebDriverException e) {
			// Only driver errors whose message mentions "URL" become a testcase failure naming the
			// URL. All other driver errors are rethrown unchanged.
			if (e.getMessage().contains("URL")) {
				throw new TestcaseFailure(TextFactory.getText("GotoUrlFailure.description", new Object[] {url} ), e);
			}
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#getDatasources(java.util.Collection)
	 */
	//! Implements Action.getDatasources().
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		migrateUrl();
		sources.add(_source);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	//! Implements Action.replaceDatasources().
	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		migrateUrl();
		_source = _source.replaceReferences(references);
	}
	
	/**
	 * A value still held in the deprecated _url field is converted into a fixed-value source.
	 * _url is then cleared so the conversion runs only once.
	 */
	private void migrateUrl() {
		if (_url != null) {
			_source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), _url);
			_url = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#toString()
	 */
	/**
	 * Provides a short description of the action's task.
	 * @return Short action description.
	 */
	@Override
	public String toString() {
		migrateUrl();
		// The source description is cut to 80 characters for display.
		return TranslatableTemplate.format(StepDescriptor.GOTO.getTranslatableTemplate(), StringUtils.limit(_source.toString(), 80));
	}

	/**
	 * @return the url datasource
	 */
	public DataSource getSource() {
		migrateUrl();
		return _source;
	}

	/**
	 * @param source the url datasource to set
	 */
	public void setSource(DataSource source) {
		this._source = source;
	}

	/**
	 * Assumes the step is a SingleActionStep holding a GotoUrlAction. It updates that action in
	 * place and returns the same step.
	 */
	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>() {
		@Override
		public DataSource<RealBrowser> get(Step e) {
			return ((GotoUrlAction) ((SingleActionStep) e).getAction()).getSource();	
		}
		@Override
		public Step set(Step e, DataSource<RealBrowser> t) {
			SingleActionStep single = (SingleActionStep) e;
			((GotoUrlAction) single.getAction()).setSource(t);
			return e;
		}
	};

	private static final long serialVersionUID = 4211514058573232325L;
	private DataSource _source;
	
	/**
	 * @deprecated Replaced by _source
	 */
	@Deprecated
	private String _url;
}
