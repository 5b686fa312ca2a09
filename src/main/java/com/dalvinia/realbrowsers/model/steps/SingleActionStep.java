package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.HandleAlertAction;
import com.dalvinia.realbrowsers.model.actions.WaitAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ElementClickableCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocatedInNextStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Represents a single action in a test script.
 */
public class SingleActionStep extends BaseStep {
  /**
   * Creates a step around the given action.
   * 
   * @param action browser action to configure this step for
   * @throws NullPointerException {@code action} is {@code null}
   */
  public SingleActionStep(final BrowserAction action) {
    // The constructors enforce that _action is never null.
    if (action == null) {
      throw new NullPointerException("action");
    }

    this._action = action;
  }

  public SingleActionStep(final Step copy_step, final BrowserAction action) {
    super((BaseStep)copy_step);
    if (action == null) {
      throw new NullPointerException("action");
    }
    this._action = action;
  }

  /**
   * Creates a step around the given action.
   * 
   * @param action browser action to configure this step for
   * @param description custom step description, can be {@code null}
   * @throws NullPointerException {@code action} is {@code null}
   */
  public SingleActionStep(final BrowserAction action, final String description) {
    this(action);
    // An empty description is stored as null, so the default description is used.
    this.setCustomDescription(description);
  }

  @Override
  protected void prepareActions(final SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
    this._action.prepareAction(execution_context);
  }

  @Override
  protected void performActions(final SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
    // Order is fixed: the action, then the alert handler, then waiting for the completion
    // condition.
    this._action.performAction(execution_context);

    if (this._alert_handler != null) {
      this._alert_handler.performAction(execution_context);
    }

    // Null in NONE mode, because setCompletionModel stores the model's condition and none() has
    // none.
    if (this._completion_condition != null) {
      final WaitAction action = new WaitAction(this._completion_condition);
      action.performAction(execution_context);
    }
  }

  @Override
  public void getDatasources(final Collection<DataSource<RealBrowser>> sources) {
    // collect data sources of the action
    this._action.getDatasources(sources);
  }

  @Override
  public void replaceDatasources(final DataSourceReplacementContext references) {
    // replace data sources in the action
    this._action.replaceDatasources(references);
  }

  @Override
  public BrowserAction getAction() {
    return this._action;
  }

  @Override
  public String getDefaultDescription() {
    if (this._action == null) {
      return "empty action";
    }
    return this._action.toString();
  }

  public StepCompletionModel getCompletionModel() {
    // A null mode is treated as MANUAL and written back, unlike the NONE default of a new step.
    if (this._completion_mode == null) {
      // a missing mode is treated as manual
      this._completion_mode = StepCompletionMode.MANUAL;
    }
    switch (this._completion_mode) {
      case NONE:
        return StepCompletionModel.none();
      case MANUAL:
        return StepCompletionModel.manual(this._completion_condition);
      default:
        // AUTO reaches here only if it escaped the conversion in readObject.
        throw new IllegalArgumentException("unreachable code");
    }
  }

  public void setCompletionModel(final Condition condition) {
    final StepCompletionModel model;
    // Takes either a whole model or a bare condition. A bare or null condition becomes MANUAL, and
    // MANUAL with a null condition completes immediately.
    if (condition instanceof StepCompletionModel) {
      model = (StepCompletionModel)condition;
    } else {
      model = StepCompletionModel.manual(condition);
    }
    this._completion_mode = model.getMode();
    this._completion_condition = model.getCondition();
  }

  public HandleAlertAction getAlertHandler() {
    return this._alert_handler;
  }

  public void setAlertHandler(final HandleAlertAction alert_handler) {
    this._alert_handler = alert_handler;
  }

  @Override
  public void setRecordedEventId(final Object id) {
    this._recorded_event_id = id;
  }

  @Override
  public Object getRecordedEventId() {
    return this._recorded_event_id;
  }

  @Override
  public List<Step> getChildSteps() {
    return Collections.emptyList();
  }

  @Override
  public Step getStep(final ToStepID step_id) {
    if (this.toStepID().equals(step_id)) {
      return this;
    }
    return null;
  }

  @Override
  public Set<StepID> getAllIds() {
    return Collections.singleton(this.toStepID());
  }

  /**
   * The browser action this step performs. Never {@code null}.
   */
  private BrowserAction _action;

  /**
   * The mode in which this action completes. Defaults to {@link StepCompletionMode#NONE}.
   */
  private StepCompletionMode _completion_mode = StepCompletionMode.NONE;

  /**
   * Condition waited for after the action, if any.
   */
  private Condition _completion_condition;

  /**
   * Alert handling action that runs after the action, or {@code null} for none.
   */
  private HandleAlertAction _alert_handler;

  /**
   * Identifies the recorded event this step was created from.
   */
  private Object _recorded_event_id;

  /**
   * Explicit Serial Version UID for compatibility across versions.
   */
  private static final long serialVersionUID = 6490117917818888476L;

  /**
   * Converts the obsolete automatic completion mode into an equivalent manual condition.
   */
  private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
    // Fields must be read before the mode can be checked and converted.
    stream.defaultReadObject();

    // The obsolete AUTO mode becomes MANUAL, waiting until the element located in the next step is
    // clickable. After this, getCompletionModel never sees AUTO.
    if (StepCompletionMode.AUTO.equals(this._completion_mode)) {
      this._completion_condition = new ElementClickableCondition(ElementLocatedInNextStep.ELEMENT_LOCATED_IN_NEXT_STEP);
      this._completion_mode = StepCompletionMode.MANUAL;
    }
  }
}
