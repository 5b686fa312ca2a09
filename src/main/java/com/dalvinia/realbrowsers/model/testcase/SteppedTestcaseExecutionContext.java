/*
 * Bundles what one stepped browser virtual user needs while replaying a testcase: the user, its
 * logger, a browser provider, the metrics accumulator and metric set definition, plus a data
 * source assembler, element hiliter, step context stack and replay record built from them. Events
 * passed to recordEvent go to a listener obtained from a method dispatcher, which also holds any
 * listeners registered later, starting with the replay's testcase log. getValueAsString resolves
 * data sources against this context and turns data errors into testcase failures. startReplay
 * resets the logger and starts the step stack, and finalizeReplay later attaches browser and
 * diagnostic logs to the same replay.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.actions.ElementHiliter;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepState;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventListener;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.DatasourceResolvedEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;

public class SteppedTestcaseExecutionContext implements RealBrowser
{

  public SteppedTestcaseExecutionContext(SteppedBrowserVirtualUser vuser, 
                                         ThreadLocalLogger logger,
                                         BrowserProvider browser_provider,
                                         VUMetricsAccumulator accumulator,
                                         ProfileEntryMetricSetDefinition set_def)
  {
    _vuser = vuser;
    _vu_logger = logger;
    _browser_provider = browser_provider;
    _accumulator = accumulator;
    _set_def = set_def;
    
    // The assembler is built from the virtual user's user state, so data sources resolve against
    // that user's state.
    _assembler = new DataSourceAssembler(_vuser.getUserState()); 
    
    _replay = new BrowserTestcaseReplay(_vuser);
    // Registering the replay's testcase log with the dispatcher here lets every event recorded
    // afterwards, including StartReplay, reach the replay.
    _listener_manger.addListener(_replay.getTestcaseLog());
  }
  
  
  public SteppedBrowserVirtualUser getVirtualUser()
  {
    return _vuser;
  }


  /**
   * Each call asks the provider again; it throws TestcaseFailure when no browser can be supplied.
   */
  public BrowserInstance getBrowserInstance() throws TestcaseFailure
  {
    return _browser_provider.getBrowser();
  }


  public BrowserContext getBrowserContext()
  {
    return _browser_provider.getContext();
  }


  public VUMetricsAccumulator getAccumulator()
  {
    return _accumulator;
  }


  public ProfileEntryMetricSetDefinition getTestcaseMetricSetDef()
  {
    return _set_def;
  }


  public StepState getStepState(Step step)
  {
    return _step_context_stack.getStepState(step);
  }


  /**
   * Passing null asks the stack for the state of whichever step is current.
   */
  public StepState getStepState() // current step
  {
    return _step_context_stack.getStepState(null);
  }


  public void startReplay() throws TestcaseFailure
  {
    // The logger is reset first so the VUDiagnostic log added by finalizeReplay covers only this
    // replay.
    _vu_logger.reset();
    recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StartReplay));
    _step_context_stack.start();
  }


  public BrowserTestcaseReplay getReplay()
  {
    return _replay;
  }


  public BrowserTestcaseReplay finalizeReplay()
  {
    List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();
    // A TestcaseFailure while getting the browser is swallowed, so the replay is still returned,
    // just without browser logs.
    try
    {
      BrowserInstance instance = _browser_provider.getBrowser();
      logs.addAll(instance.captureLogs(this));
    }
    catch (TestcaseFailure testcaseFailure)
    {
    }
    for (BrowserTestcaseLog log : logs)
      _replay.addLog(log);
    if (_vu_logger != null)
      _replay.addLog(new BrowserTestcaseLog(BrowserTestcaseReplayLogType.VUDiagnostic, _vu_logger.getLog()));
    return _replay;
  }


  public void recordEvent(BrowserTestcaseEvent event)
  {
    // The event goes to the listener obtained from _listener_manger, the same dispatcher that
    // addBrowserTestcaseEventListener adds targets to.
    _listener.eventReceived(event);
  }
  
  
  public void recordError(com.aldelix.util.Error error)
  {
    _accumulator.recordError(error);
  }

  
  public String getValueAsString(DataSource<? super SteppedTestcaseExecutionContext> source) throws TestcaseFailure
  {
    try
    {
      // Fixed value sources are not reported; any other source produces a DatasourceResolvedEvent
      // tagged with the user's current step and the resolved value.
      String value = DataSourceAssembler.getValueAsString(this, source);
      if (!(source instanceof FixedValueSource))
        recordEvent(new DatasourceResolvedEvent(_vuser.getCurrentTestcaseStep(), source, value));
      return value;
    }
    catch (DatasetExhaustedError dee)
    {
      // An exhausted dataset is raised as FatalBVUFailure, ending the virtual user rather than
      // only this testcase.
      throw new FatalBVUFailure(dee.toString(), dee);
    }
    catch (OutOfDataError ode)
    {
      // A TestcaseFailure wrapped inside the data error is rethrown as is, keeping its own
      // message; other causes get the generic one.
      if (ode.getCause() instanceof TestcaseFailure)
        throw (TestcaseFailure)ode.getCause();
      throw new TestcaseFailure("Unable to resolve datasource", ode);
    }
  }


  public ElementHiliter getHiliter()
  {
    return _hiliter; 
  }


  // RealBrowser interface
  @Override
  public DataSourceAssembler getAssembler()
  {
    return _assembler;
  }


  @Override
  public SteppedTestcaseExecutionContext getContext()
  {
    // Returning itself lets data sources typed on this context reach all of its members.
    return this;
  }
  
  
  @Override
  public WebDriver getDriver() throws TestcaseFailure
  {
    // Goes through getBrowserInstance, so it throws TestcaseFailure when no browser is available.
    return getBrowserInstance().getDriver();
  }
  // end: RealBrowser interface
  
  
  public StepContextStack getStepContextStack()
  {
    return _step_context_stack;
  }
  
  
  public void addBrowserTestcaseEventListener(BrowserTestcaseEventListener listener)
  {
    _listener_manger.addTarget(listener);
  }
  
  
  public void removeBrowserTestcaseEventListener(BrowserTestcaseEventListener listener)
  {
    _listener_manger.removeTarget(listener);
  }
  
  
  public SteppedTestcase getTestcase()
  {
    return _vuser.getTestCase();
  }


  private MethodDispatcher _listener_manger = new MethodDispatcher(BrowserTestcaseEventListener.class);
  /**
   * Field initializers run before the constructor body, so this listener already exists when the
   * constructor registers the replay log.
   */
  protected BrowserTestcaseEventListener _listener = 
    (BrowserTestcaseEventListener)MethodDispatcher.getImplementation(_listener_manger);
  private final BrowserProvider _browser_provider;
  private final SteppedBrowserVirtualUser _vuser;
  private final ThreadLocalLogger _vu_logger;
  private final VUMetricsAccumulator _accumulator;
  private final ProfileEntryMetricSetDefinition _set_def;
  private final DataSourceAssembler _assembler;
  /**
   * These two receive this during field initialization, before the constructor body has assigned
   * _vuser and the other final fields.
   */
  private final ElementHiliter _hiliter = new ElementHiliter(this);
  private final StepContextStack _step_context_stack = new StepContextStack(this);
  private BrowserTestcaseReplay _replay;


}
