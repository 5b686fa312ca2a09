/*
 * Moves the WebDriver's focus to another browser window. The window name comes from a DataSource
 * resolved at run time. An empty name lets the browser instance pick the new window itself; any
 * other name is passed to the driver's window switch. A missing window is reported as a
 * TestcaseFailure naming the window.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.NoSuchWindowException;

public class SelectWindowAction extends BaseBrowserAction
{ 
	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.BaseBrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
 	 */
 	@Override
 	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
 	{
 		String window_name = execution_context.getValueAsString(_window_name); 
 		try
 		{ 
 			// The empty string is the marker for the browser instance's switchToNewWindow
 			// behaviour.
 			if (window_name.equals(""))
 			{
 				execution_context.getBrowserInstance().switchToNewWindow(); // default behaviour
 			}
 			else
 			{
  				execution_context.getBrowserInstance().getDriver().switchTo().window(window_name);
 			}
 		}
 		catch (NoSuchWindowException e)
 		{
 			// Only NoSuchWindowException is converted; other exceptions from switching propagate
 			// unchanged.
 			throw new TestcaseFailure("Window '"+window_name+"' was not found");
 		}
  	}
 
   	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#getDatasources(java.util.Collection)
 	 */
 	@Override
 	public void getDatasources(Collection<DataSource<RealBrowser>> sources_used)
 	{
 		// The window name source is the only data source this action reports.
 		sources_used.add(_window_name); 
 	}

 	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
 	 */
 	@Override
 	public void replaceDatasources(DataSourceReplacementContext references)
 	{
 		_window_name = _window_name.replaceReferences(references); 
	}
 
 	public DataSource getSource()
	{
		return _window_name; 
	}


 	/**
 	 * The window name source is required; there is no constructor without it.
 	 */
 	public SelectWindowAction(DataSource name)
	{
		_window_name = name;
	}
 	
 	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.SingleAction#toString()
 	 */
 	@Override
 	public String toString()
 	{
  		// The description shows the data source object itself, not a resolved window name.
  		return TextFactory.getText("SelectWindowAction.event", new Object[] { _window_name });
 	}
 
 	private DataSource _window_name;

	private static final long serialVersionUID = 5202310768741441610L;
}
