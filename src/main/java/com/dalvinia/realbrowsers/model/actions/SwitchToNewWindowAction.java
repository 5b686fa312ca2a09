/*
 * Waits for a new browser window to appear and switches to it, polling the browser instance until
 * the shared WaitAction timeout runs out. The action reads no data sources, so both data-source
 * hooks are empty. Its display text comes from the NEW_WINDOW step descriptor's template, which
 * keeps it in step with the label shown for that step type.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class SwitchToNewWindowAction extends BaseBrowserAction
{
  /**
   * Constructor.
   */
  public SwitchToNewWindowAction()
  {
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
   */
  @Override
  public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
  {
    // The deadline is fixed once from wall-clock time and checked before each attempt, so a
    // timeout of zero or less makes no attempt and fails at once.
    long end_time = System.currentTimeMillis() + WaitAction.DEFAULT_TIMEOUT;
    
    while(System.currentTimeMillis() < end_time)
    {
      // True ends the action; false means no new window yet, so the loop sleeps one poll period
      // and tries again. An interrupt during that sleep propagates to the caller as
      // InterruptedException.
      if(execution_context.getBrowserInstance().switchToNewWindow())
      {
        return;
      }
      
      Thread.sleep(WaitAction.DEFAULT_POLL_PERIOD);
    }
    
    // Reached only when the deadline passes without a successful switch.
    throw new TestcaseFailure(TextFactory.getText("SwitchToNewWindowAction.not_found"));
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#getDatasources(java.util.Collection)
   */
  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> sources)
  {
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
   */
  @Override
  public void replaceDatasources(DataSourceReplacementContext references)
  {
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BaseBrowserAction#toString()
   */
  @Override
  public String toString()
  {
    return TranslatableTemplate.format(StepDescriptor.NEW_WINDOW.getTranslatableTemplate());
  }
  
  private static final long serialVersionUID = -3368723295481785043L;
}
