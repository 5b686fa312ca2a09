/*
 * Wraps a step's completion mode and optional condition into one Condition, so that waiting for a
 * step to finish is evaluated like any other condition. Instances come only from the none() and
 * manual() factories. The CONDITION selector converts between a model and a plain condition:
 * reading a manual model gives its inner condition, and writing a plain condition wraps it in a
 * manual model. Evaluation succeeds at once in NONE mode or when the manual condition is null, and
 * otherwise defers to the wrapped condition.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.conditions.ConstantCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.modification_listeners.Selector;

/**
 * Determines how a {@link Step} should finish running before moving on to the next step.
 * 
 * @see Condition
 */
public class StepCompletionModel implements Condition {
  /**
   * The completion mode.
   */
  private final StepCompletionMode _mode;

  /**
   * Condition evaluated in manual mode; {@code null} means the step completes immediately.
   */
  private final Condition _condition;

  /**
   * Selector to get / set the condition of a completion model.
   */
  public static final Selector<StepCompletionModel, Condition> CONDITION = new Selector<StepCompletionModel, Condition>() {
    @Override
    public Condition get(final StepCompletionModel e) {
      // NONE mode returns the model itself rather than its null condition, so passing the result
      // back to set keeps the NONE mode.
      if (e._mode == StepCompletionMode.MANUAL) {
        return e.getCondition();
      }
      return e;
    }

    @Override
    public StepCompletionModel set(final StepCompletionModel e, final Condition condition) {
      // The existing model e is ignored. A model passed in replaces it whole, and any other value,
      // including null, becomes manual(condition), which evaluates as true when the condition is
      // null.
      if (condition instanceof StepCompletionModel) {
        return (StepCompletionModel)condition;
      }
      return StepCompletionModel.manual(condition);
    }
  };

  private StepCompletionModel(final StepCompletionMode mode, final Condition condition) {
    this._mode = mode;
    this._condition = condition;
  }

  public StepCompletionMode getMode() {
    return this._mode;
  }

  public Condition getCondition() {
    return this._condition;
  }

  @Override
  public ConditionEvaluationResult evaluate(final SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    switch (this._mode) {
      case NONE:
        return ConstantCondition.TRUE.evaluate(context);
      case MANUAL:
        if (this._condition != null) {
          return this._condition.evaluate(context);
        }
        return ConstantCondition.TRUE.evaluate(context);
      // Only NONE and MANUAL are handled; any other mode value lands here and throws.
      default:
        throw new UnsupportedOperationException("unreachable code");
    }
  }

  @Override
  public boolean isInverted() {
    return false;
  }

  @Override
  public void setInverted(final boolean inverted) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDescription() {
    // A manual model with a condition takes that condition's description; otherwise the mode name
    // is used, as for none().
    if (this._condition != null) {
      return this._condition.getDescription();
    }
    return this._mode.toString();
  }

  public static StepCompletionModel manual(final Condition c) {
    return new StepCompletionModel(StepCompletionMode.MANUAL, c);
  }

  public static StepCompletionModel none() {
    return new StepCompletionModel(StepCompletionMode.NONE, null);
  }

  @Override
  public String toString() {
    return "StepCompletionModel { _mode=" + this._mode + "; _condition = " + this._condition + "}";
  }
}
