/*
 * Moves the WebDriver's focus from whatever frame is selected back to the page's top-level
 * document. The step needs no preparation and reads no data sources, so its data-source methods
 * leave their arguments untouched. Its description comes from a template with no values filled in.
 * It is the counterpart to SelectFrameAction: later steps act on the main page again.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class SelectDefaultFrameAction implements BrowserAction
{
  	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#prepareAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
 	 */
 	@Override
 	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
 	{
 	 
 	}

 	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
 	 */
 	@Override
 	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
 	{
 		// defaultContent selects the main document however deeply the current frame is nested, so
 		// a single step leaves any stack of frames.
 		execution_context.getBrowserInstance().getDriver().switchTo().defaultContent();
 	}

   	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#getDatasources(java.util.Collection)
 	 */
 	@Override
 	public void getDatasources(Collection<DataSource<RealBrowser>> sources_used)
 	{
 		// empty
 	}

 	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
 	 */
 	@Override
 	public void replaceDatasources(DataSourceReplacementContext references)
 	{
 		// empty 
 	}

 	/**
 	 * @see com.dalvinia.realbrowsers.model.actions.SingleAction#toString()
 	 */
 	@Override
 	public String toString()
 	{
 		// No values are substituted, so the description is the template text as translated.
 		Object[] args = { };
 		
  		return TranslatableTemplate.format(StepDescriptor.SELECT_DEFAULT_FRAME.getTranslatableTemplate(), args);
 	}

	private static final long serialVersionUID = 2157407233329847481L;
}
