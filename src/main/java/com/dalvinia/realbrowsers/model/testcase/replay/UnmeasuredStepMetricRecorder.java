/*
 * A StepMetricRecorder that takes no timings: the locator, action, retry and failure callbacks do
 * nothing, and only step completion and recorded errors reach the context's accumulator.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class UnmeasuredStepMetricRecorder implements StepMetricRecorder
{
  SteppedTestcaseExecutionContext _context;
  Step                            _step;

  
  public UnmeasuredStepMetricRecorder(SteppedTestcaseExecutionContext context, Step step)
  {
    _context = context;
    _step    = step;
  }

  
  @Override
  public void startLocator()
  {
    // Ignore
  }

  
  @Override
  public void startAction()
  {
    // Ignore
  }

  
  @Override
  public void finishAction()
  {
    // Ignore
  }

  
  @Override
  public void executeStaleReferenceRetry()
  {
    // Ignore
  }

  
  @Override
  public void finishStep()
  {
    // Passes null where recordError passes a BrowserStepError, so a success and a failure both end
    // the step through the same accumulator call.
    _context.getAccumulator().recordStepCompletion(null);
  }

  
  @Override
  public void finishWithFailure()
  {
    // Ignore
  }

  
  @Override
  public void recordError(TestcaseFailure tfe)
  {
    // The error is stamped with the current wall-clock time and carries the virtual user's
    // testcase, the metric set id and this step; the same failure is then also attached with
    // setException.
    BrowserStepError error = new BrowserStepError(System.currentTimeMillis(), _context.getVirtualUser().getTestCase(), tfe, _context.getTestcaseMetricSetDef().getSetId(), _step, _context);
    error.setException(tfe);
    _context.getAccumulator().recordStepCompletion(error);
  }
}
