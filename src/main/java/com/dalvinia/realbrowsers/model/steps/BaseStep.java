package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEventType;
import com.dalvinia.util.SerializationUtils;

import java.util.HashSet;
import java.util.List;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.support.ui.UnexpectedTagNameException;

/**
 * Represents a step in a test script.
 */
public abstract class BaseStep implements Step {
  /**
   * Creates an empty, unconfigured step.
   */
  protected BaseStep() {
  }

  /**
   * Creates a step with common values configured from the given {@code copy_constructor} step.
   * 
   * @param copy_constructor step template, may be {@code null} to peform default construction
   */
  protected BaseStep(final BaseStep copy_constructor) {
    // A null template leaves every field at its default, including a fresh ID. Otherwise the ID is
    // copied too, so the new step equals the template and hashes the same until one of them gets a
    // new ID.
    if (copy_constructor != null) {
      // Goes through the setter because the recorded event ID is stored by the subclass, not here.
      this.setRecordedEventId(copy_constructor.getRecordedEventId());
      this._id = copy_constructor._id;
      this._name = copy_constructor._name;
      this._metrics_enabled = copy_constructor._metrics_enabled;
      this._fail_on_locator_failure = copy_constructor._fail_on_locator_failure;
      this._breakpoint = copy_constructor._breakpoint;
      this._duration = copy_constructor._duration;
      this._duration_goal = copy_constructor._duration_goal;
      this._last_edited_millis = copy_constructor._last_edited_millis;
    }
  }

  @Override
  public void prepareStep(SteppedTestcaseExecutionContext context) throws TestcaseFailure,
      InterruptedException {
    try {
      // Set to true before preparing so that only a locator failure clears it. Any other exception
      // propagates with the flag still true.
      context.getStepState(this).setPrepareSucceeded(true);
      this.prepareActions(context);
    } catch (final ElementLocatorFailure finished) {
      // Cleared even when the failure is rethrown, so performStep skips this step in either case.
      context.getStepState(this).setPrepareSucceeded(false);
      if (this._fail_on_locator_failure) {
        throw finished;
      }
      // The step is tolerated and recorded as continued, but performStep will do nothing for it.
      context.recordEvent(new BrowserTestcaseStepEvent(
          BrowserTestcaseStepEventType.ContinueOnLocatorFailure, this));
    }
  }

  /**
   * Locate any required page elements and otherwise get ready to perform this step. Steps may
   * track state information in the step state held by the execution context.
   * 
   * @param execution_context replay engine state
   * @throws TestcaseFailure the step could not be prepared, e.g. an element could not be located
   * @throws InterruptedException thread interrupted
   */
  protected abstract void prepareActions(SteppedTestcaseExecutionContext execution_context)
      throws TestcaseFailure, InterruptedException;

  @Override
  public void performStep(final SteppedTestcaseExecutionContext context) throws TestcaseFailure,
      InterruptedException {
    // Prepare failed with a tolerated locator failure, so there is nothing located to act on.
    if (context.getStepState(this).isPrepareSucceeded()) {
      try {
        this.performActions(context);
      } catch (final StaleElementReferenceException unrecoverable_dom_issue) {
        throw new TestcaseFailure(
            "DOM changed after element was located, so the element reference is no longer valid. Try waiting for pending operations to complete.",
            unrecoverable_dom_issue);
      } catch (final ElementLocatorFailure finished) {
        // Unlike in prepareStep, a tolerated locator failure here is swallowed without recording
        // an event.
        if (this._fail_on_locator_failure) {
          throw finished;
        }
      } catch (final UnexpectedTagNameException unrecoverable_script_problem) {
        throw new TestcaseFailure("Unable to complete action: "
            + unrecoverable_script_problem.getLocalizedMessage(), unrecoverable_script_problem);
      }
    }
  }

  /**
   * Performs the actions of this step. Only called when
   * {@link #prepareActions(SteppedTestcaseExecutionContext)} succeeded.
   * 
   * @param execution_context replay engine state
   * @throws TestcaseFailure the step failed
   * @throws InterruptedException thread interrupted
   */
  protected abstract void performActions(SteppedTestcaseExecutionContext execution_context)
      throws TestcaseFailure, InterruptedException;

  @Override
  public String getDescription() {
    final String custom_description = this.getCustomDescription();
    // Null and empty both fall back to the default description.
    if ((custom_description != null) && (custom_description.length() > 0)) {
      return custom_description;
    }
    return this.getDefaultDescription();
  }

  /**
   * @return the custom description string provided by the user, may be {@code null}
   */
  @Override
  public String getCustomDescription() {
    return this._name;
  }

  /**
   * @param description custom user-provided description/name for the action, {@code null} or empty
   *          to use default description
   * @return this object
   */
  @Override
  public BaseStep setCustomDescription(final String description) {
    // An empty description is stored as null, so getCustomDescription never returns "".
    if ((description != null) && (description.length() == 0)) {
      this._name = null;
    } else {
      this._name = description;
    }
    return this;
  }

  @Override
  public void setMetricsEnabled(final boolean enabled) {
    this._metrics_enabled = enabled;
  }

  @Override
  public boolean isMetricsEnabled() {
    return this._metrics_enabled;
  }

  @Override
  public Long getDuration() {
    return this._duration;
  }

  @Override
  public void setDuration(final Long duration) {
    this._duration = duration;
  }

  @Override
  public PageDurationGoal getDurationGoal() {
    // The stored goal is kept but hidden while metrics are off; each call then returns a new
    // NoPageDurationGoal.
    if (!this.isMetricsEnabled()) {
      return new NoPageDurationGoal();
    }
    return this._duration_goal;
  }

  @Override
  public void setDurationGoal(final PageDurationGoal goal) {
    this._duration_goal = goal;
  }

  @Override
  public void setFailOnLocatorError(final boolean fail) {
    this._fail_on_locator_failure = fail;
  }

  @Override
  public boolean isFailOnLocatorError() {
    return this._fail_on_locator_failure;
  }

  @Override
  public Step copy() {
    // Deep copy through serialization. Transient fields come back at their defaults: the edit time
    // is 0 and compound ID caches are empty. The IDs of the whole subtree are then replaced so the
    // copy never equals the original.
    final Step copy = (Step)SerializationUtils.copy(this);
    for (final Step s : Steps.getAllDescendants(copy)) {
      if (s instanceof BaseStep) {
        ((BaseStep)s)._id = new StepID();
      }
    }
    // Replaces the zero edit time left by serialization.
    copy.touch();
    return copy;
  }

  @Override
  public StepID toStepID() {
    // Assigns an ID if none is set. Once set, only copy() or repairInvalidIds replaces it.
    if (this._id == null) {
      this._id = new StepID();
    }
    return this._id;
  }

  @Override
  public Step toStep() {
    return this;
  }

  @Override
  public void touch() {
    this._last_edited_millis = System.currentTimeMillis();
  }

  @Override
  public long lastEditedMillis() {
    return this._last_edited_millis;
  }

  @Override
  public boolean isBreakpoint() {
    return this._breakpoint;
  }

  @Override
  public void setBreakpoint(final boolean on) {
    this._breakpoint = on;
  }

  @Override
  public boolean equals(final Object other) {
    // Requires the other object to be an instance of this object's class, then compares step IDs
    // only. Two steps with the same ID are equal whatever their content.
    if (!this.getClass().isInstance(other)) {
      return false;
    }
    return this.toStepID().equals(((ToStepID)other).toStepID());
  }

  @Override
  public int hashCode() {
    // XOR to make sure classes don't accidentally return the same hash code if they
    // both return a step ID with the same hash value.
    return this.getClass().hashCode() ^ this.toStepID().hashCode();
  }

  @Override
  public final boolean contains(final ToStepID step) {
    // For compound steps this reads the cached ID set, which can be stale after IDs change in the
    // subtree.
    return this.getAllIds().contains(step.toStepID());
  }

  /**
   * Assigns fresh IDs to steps in the tree whose ID duplicates that of an earlier step.
   */
  @Deprecated
  public static void repairInvalidIds(final Step root) {
    // Walks the tree in getAllDescendants order. The first step with a given ID keeps it and later
    // duplicates get new IDs, so the cast assumes those steps are BaseStep.
    final List<Step> flattened = Steps.getAllDescendants(root);
    // discover bad IDs
    final HashSet<StepID> ids = new HashSet<>();
    for (final Step s : flattened) {
      if (ids.contains(s.toStepID())) {
        ((BaseStep)s)._id = new StepID();
      }
      // Adds the replacement ID too, so a new ID is also checked against later steps.
      ids.add(s.toStepID());
    }
    // ID cache may now be stale and incorrect
    CompoundStep.resetStepIDCache(root);
  }

  private StepID _id = new StepID();

  private String _name;
  private boolean _metrics_enabled = false;
  /**
   * Locator failures fail the testcase unless this is turned off.
   */
  private boolean _fail_on_locator_failure = true;
  private boolean _breakpoint;
  private Long _duration;
  private PageDurationGoal _duration_goal;

  /**
   * Not serialized, so deserialized and copied steps start at 0 until touched.
   */
  private transient long _last_edited_millis = 0;

  /** Explicit Serial Version UID for compatibility across versions. */
  private static final long serialVersionUID = 5208810217957512882L;
}
