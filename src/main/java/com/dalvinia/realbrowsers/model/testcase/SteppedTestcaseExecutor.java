/*
 * Drives a SteppedTestcase one step at a time, using the execution context's step context stack as
 * the cursor. startTestcase is called once to stamp the start time, open the testcase in the
 * metrics accumulator and start the replay. executeNextStep is then called while hasMoreSteps
 * holds; each call runs the current step, times it with a StepMetricRecorder, notifies the
 * VUEventListener, and returns most failures as a TestcaseFailure rather than throwing them.
 * finishTestcase closes the testcase in the accumulator and records FinishTestcase only once, and
 * step edits make the stack adjust itself.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.actions.DoNothingAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserCommunicationFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.exceptions.UnexpectedAlertFailure;
import com.dalvinia.realbrowsers.model.exceptions.UnsupportedCommandFailure;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepCompleteEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepScreenshotEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepStartEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.DefaultStepMetricRecorder;
import com.dalvinia.realbrowsers.model.testcase.replay.StepMetricRecorder;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Set;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.UnsupportedCommandException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

public class SteppedTestcaseExecutor implements SteppedTestcaseChangeListener
{

  public SteppedTestcaseExecutor(SteppedTestcaseExecutionContext execution_context,
                                 VUEventListener listener)
  {
    _execution_context = execution_context;
    _listener = listener;

    // The testcase is taken from the metric set definition's profile entry; any testcase that is
    // not a SteppedTestcase is rejected here.
    final ITestcase testcase = _execution_context.getTestcaseMetricSetDef().getProfileEntry().getITestcase();
    if (testcase instanceof SteppedTestcase)
      _testcase = (SteppedTestcase)testcase;
    else
      throw new IllegalArgumentException("SteppedTestcaseExecutor can only execute a SteppedTestcase");
  }


  public boolean isStarted()
  {
    // The start time stays 0 until startTestcase stamps it with System.nanoTime.
    return _testcase_start_time > 0;
  }


  public boolean hasMoreSteps()
  {
    // A null current step means the stack has run past the last step.
    return getCurrentStep() != null;
  }


  public Step getCurrentStep()
  {
    return _execution_context.getStepContextStack().getCurrentStep();
  }


  public void gotoStep(Step step)
  {
    _execution_context.getStepContextStack().gotoStep(step);
  }


  public TestcaseFailure executeNextStep()
    throws InterruptedException
  {
    Step this_step = getCurrentStep();
    // With no current step this returns null, the same as a success, so callers tell the two apart
    // with hasMoreSteps.
    if (this_step == null)
      return null;

    // A fresh recorder is made for each step; finishStep in the finally block closes it on every
    // path.
    StepMetricRecorder metric_recorder = DefaultStepMetricRecorder.create(_execution_context, _testcase, this_step);
    try
    {
      // Fetching the browser first makes a missing browser fail as TestcaseFailure before any step
      // start event is recorded.
      _execution_context.getBrowserInstance();
      _execution_context.recordEvent(new BrowserTestcaseStepStartEvent(this_step));
      _listener.pageStarted(this_step.toStepID());
      boolean retry;
      int retries = 0;
      // Each attempt reruns startLocator and prepareStep, so a retried step locates its element
      // again.
      do
      {
        retry = false;
        metric_recorder.startLocator();
        this_step.prepareStep(_execution_context);
        try
        {
          metric_recorder.startAction();
          this_step.performStep(_execution_context);
          metric_recorder.finishAction();
          _execution_context.recordEvent(new BrowserTestcaseStepCompleteEvent(this_step, 
            BrowserTestcaseStepCompleteEvent.CompletionStatus.Success));
          _listener.pageEnded(this_step.toStepID(), true);
        }
        catch (TestcaseFailure e)
        {
          // A stale element is retried after a 100 ms sleep. Retries count from 0, so after 100
          // retries the next stale failure throws with a count of 101: at most 101 attempts and
          // about 10 seconds of sleeping.
          if (e.getCause() instanceof StaleElementReferenceException)
          {
            if (retries >= 100)
              throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.element_changing",
                new Object[]{Integer.valueOf(retries + 1)}));
            retry = true;
            retries++;
            metric_recorder.executeStaleReferenceRetry();
            _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.ElementStale));
            Thread.sleep(100);
          }
          else
            throw e;  // this will be caught and handled down below
        }
      } while (retry);
      // We only get here on a successful step, skipping the catches below
      recordScreenshot();
      // Only a successful step advances the stack; after a failure the failed step stays current.
      advanceToNextStep();
      return null;
    }
    catch (UnsupportedCommandException e)
    {
      // The three Selenium exceptions caught before WebDriverException are its subclasses, so they
      // must come first to get their own failure types.
      UnsupportedCommandFailure failure = new UnsupportedCommandFailure();
      handleTestcaseFailure(metric_recorder, failure);
      return failure;
    }
    catch (UnhandledAlertException e)
    {
      // The alert text is read on a best-effort basis and stays null if the browser cannot be
      // reached.
      String alert_text = null;
      try
      {
        alert_text = _execution_context.getBrowserInstance().getAlertText();
      }
      catch (TestcaseFailure tcf) {}
      UnexpectedAlertFailure failure = new UnexpectedAlertFailure(alert_text);
      handleTestcaseFailure(metric_recorder, failure);
      return failure;
    }
    catch (UnreachableBrowserException e)
    {
      BrowserCommunicationFailure failure = new BrowserCommunicationFailure(
        TextFactory.getText("SteppedBrowserVirtualUser.browser_failure"), e);
      handleTestcaseFailure(metric_recorder, failure);
      return failure;
    }
    catch (TestcaseFailure e)
    {
      handleTestcaseFailure(metric_recorder, e);
      return e;
    }
    catch (InterruptedException e)
    {
      // Just let this one go up, nothing really caused this to fail
      _execution_context.recordEvent(new BrowserTestcaseStepCompleteEvent(getCurrentStep(), 
                                                 BrowserTestcaseStepCompleteEvent.CompletionStatus.Interrupted));
      throw e;
    }
    catch (WebDriverException e)
    {
      // Only the first line of the WebDriver message goes into the failure text; the full
      // exception is kept as the cause.
      TestcaseFailure tcf = new TestcaseFailure(TextFactory.getText("TestcaseFailure.webdriver", 
        new Object[]{StringUtils.getFirstLine(e.getLocalizedMessage())}),
        e);
      handleTestcaseFailure(metric_recorder, tcf);
      return tcf;
    }
    finally
    {
      // finishStep runs after finishAction or finishWithFailure on every path, including an
      // interrupt.
      metric_recorder.finishStep();
    }
  }


  /**
   * Runs before advanceToNextStep, so getCurrentStep still names the step that just completed.
   */
  private void recordScreenshot()
  {
    // Only capture in interactive mode
    if (_execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE))
    {
      try
      {
        long start = System.currentTimeMillis();
        byte[] screenshot = _execution_context.getBrowserInstance().captureScreenshot();
        // The capture is timed in milliseconds. A null image or any exception is recorded as
        // ScreenshotFailed instead, so a screenshot problem never fails a step that succeeded.
        long duration = System.currentTimeMillis() - start;
        if (screenshot == null)
          _execution_context.recordEvent(new BrowserTestcaseStepEvent(
              BrowserTestcaseStepEventType.ScreenshotFailed, getCurrentStep())); 
        else
          _execution_context.recordEvent(new BrowserTestcaseStepScreenshotEvent(
              getCurrentStep(), new ScreenShot(screenshot), duration));
      }
      catch (Exception tcf)
      {
        _execution_context.recordEvent(new BrowserTestcaseStepEvent(
            BrowserTestcaseStepEventType.ScreenshotFailed, getCurrentStep()));
      }
    }
  }


  private void advanceToNextStep()
  {
    UserContext user_context = _execution_context.getVirtualUser().getUserContext();
    if (user_context.getReplayMode().equals(ReplayMode.INTERACTIVE))
    {
      // In step-control mode, think and do-nothing steps are skipped over
      boolean skip_think_steps = com.dalvinia.net.http.PlayMode.upgradePlayMode(user_context.getPlayMode()).isStepControl();
      do
      {
        _execution_context.getStepContextStack().advanceToNextStep();
      } while (skip_think_steps && 
               hasMoreSteps() && 
               ((getCurrentStep().getAction() instanceof ThinkAction) ||
                (getCurrentStep().getAction() instanceof DoNothingAction)));
    }
    else
      _execution_context.getStepContextStack().advanceToNextStep();
  }


  /**
   * Closes the recorder with a failure before recording events. With no current step, a generic
   * StepEvent carrying the message is recorded, and pageEnded is skipped.
   */
  private void handleTestcaseFailure(StepMetricRecorder metric_recorder, TestcaseFailure tfe)
  {
    metric_recorder.finishWithFailure();
    Step this_step = getCurrentStep();
    if (this_step == null)
      _execution_context.recordEvent(new BrowserTestcaseEvent(
        BrowserTestcaseEventType.StepEvent, tfe.getLocalizedMessage()));
    else
      _execution_context.recordEvent(new BrowserTestcaseStepCompleteEvent(this_step, tfe));
    metric_recorder.recordError(tfe);
    if (this_step != null)
      _listener.pageEnded(this_step.toStepID(), false);
  }


  public void finishTestcase(boolean success)
  {
    // Repeated calls do nothing, so the accumulator never sees the same testcase finished twice.
    if (_finished)
      return;
    try
    {
      // Exceptions from the accumulator are only logged, so the FinishTestcase event and the
      // finished flag are still set.
      _execution_context.getAccumulator().finishTestcase(
        _execution_context.getTestcaseMetricSetDef().getSetId(),
        _testcase_start_time,
        System.nanoTime(),
        0,
        success,
        success);
    }
    catch (Exception e)
    {
      Debug.log.out("SteppedTestcaseExecutor.finishTestcase()", e);
    }
    _execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.FinishTestcase));
    _finished = true;
  }


  public boolean isFinished()
  {
    return _finished;
  }


  public void startTestcase()
    throws TestcaseFailure
  {
    // An executor can be started once; a second call fails before touching the accumulator.
    if (isStarted())
      throw new IllegalStateException("Cannot start TestcaseExecutor that has already been started!");
    _testcase_start_time = System.nanoTime();
    _execution_context.getAccumulator().startTestcase(
      _execution_context.getTestcaseMetricSetDef().getSetId(), _testcase_start_time);
    _execution_context.recordEvent(new BrowserTestcaseEvent(
      BrowserTestcaseEventType.StartTestcase, _testcase.getName()));
    // The StartTestcase event is recorded before startReplay, which resets the logger and starts
    // the step stack; the testcase then keeps a reference to this replay.
    _execution_context.startReplay();
    _testcase.setLastReplay(_execution_context.getReplay());
  }


  @Override
  public void stepsEdited(Modification<Step> change)
  {
    // Any edit to the steps makes the stack re-align its current position.
    _execution_context.getStepContextStack().adjustToEdit();
  }


  @Override
  public void bringUserAttentionToSteps(Set<Step> steps)
  {
  }


  /**
   * Set in nanoseconds by startTestcase and passed back to the accumulator when the testcase
   * finishes.
   */
  private long _testcase_start_time = 0;
  private boolean _finished = false;
  private final SteppedTestcaseExecutionContext _execution_context;
  private final VUEventListener _listener;
  private final SteppedTestcase _testcase;

}
