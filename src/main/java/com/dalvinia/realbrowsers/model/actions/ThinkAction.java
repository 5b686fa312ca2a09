/*
 * Pauses a virtual user for a think time derived from a configured duration, marking the user as
 * thinking for the length of the sleep. The duration defaults to five seconds and can be read or
 * replaced directly, or through the DURATION selector, which works on a step that holds this
 * action. The prepare and data-source hooks do nothing. The display text fills the THINK
 * descriptor's template with a human-readable form of the duration.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;
import com.dalvinia.util.HumanReadableDuration;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class ThinkAction implements BrowserAction
{
  /**
   * Constructor.
   */
  public ThinkAction()
  {
    this(new Duration(5L, Duration.Unit.SECONDS));
  }
  
  /**
   * Constructor.
   * 
   * @param duration The duration parameter.
   */
  public ThinkAction(Duration duration)
  {
    _duration = duration;
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#prepareAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
   */
  @Override
  public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure,
      InterruptedException
  {
    // Nothing to do.
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
   */
  @Override
  public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure,
      InterruptedException
  {
    // The configured duration, converted to milliseconds, goes to the user context's think-time
    // generator, which picks the actual pause. With the default of five seconds the generator
    // receives 5000.
    long time = execution_context.getVirtualUser().getUserContext().getThinkTimeGenerator()
        .getThinkTime(_duration.getValue(TimeUnit.MILLISECONDS));
    // The user is marked with the chosen time before sleeping, and the finally block resets the
    // mark to 0. That way an interrupted sleep still clears the thinking state before the
    // exception leaves.
    execution_context.getVirtualUser().setThinking(time);
    try
    {
      Thread.sleep(time);
    }
    finally
    {
      execution_context.getVirtualUser().setThinking(0L);
    }
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#getDatasources(java.util.Collection)
   */
  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources)
  {
    // Nothing to do.
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
   */
  @Override
  public void replaceDatasources(DataSourceReplacementContext references)
  {
    // Nothing to do.
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#toString()
   */
  @Override
  public String toString()
  {
    // The duration is rendered in human-readable form and passed as the template's single
    // argument.
    return TranslatableTemplate.format(StepDescriptor.THINK.getTranslatableTemplate(),
        HumanReadableDuration.fromDuration(_duration).toString());
  }
  
  /**
   * @return the duration
   */
  public Duration getDuration()
  {
    return _duration;
  }
  
  /**
   * @param duration the duration to set
   */
  public void setDuration(Duration duration)
  {
    _duration = duration;
  }
  
  /**
   * Both methods cast without checking. The step must be a SingleActionStep whose action is a
   * ThinkAction, or a ClassCastException follows. The set method changes that action in place and
   * returns the same step object.
   */
  public static final Selector<Step, Duration> DURATION = new Selector<Step, Duration>()
  {
    @Override
    public Step set(Step step, Duration duration)
    {
      SingleActionStep single = (SingleActionStep)step;
      ((ThinkAction)single.getAction()).setDuration(duration);
      return single;
    }
    
    @Override
    public Duration get(Step step)
    {
      SingleActionStep single = (SingleActionStep)step;
      return ((ThinkAction)single.getAction()).getDuration();
    }
  };
  
  private static final long serialVersionUID = -5726613762590290119L;
  
  /**
   * This field is package-private, so code in the same package can read or replace it without
   * going through the setter.
   */
  Duration _duration;
}
