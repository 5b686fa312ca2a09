/*
 * Groups child steps into a tree node that has no browser action of its own. Preparing and
 * performing it do nothing, while data-source collection and replacement, lookup by step ID and ID
 * sets recurse into the children. The child list is copied at construction and wrapped
 * unmodifiable, so the list of children is fixed once built. Entry state lives in the execution
 * context: exit records a "finished" flag that makes shouldEnter return false afterwards. The set
 * of IDs of this node and its descendants is cached lazily and must be cleared with
 * resetStepIDCache when IDs in the tree change.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups multiple steps together as a compound step / logical block. Compound steps have no
 * action of their own.
 */
public class CompoundStep extends BaseStep {
  /**
   * Steps this compound step groups together.
   */
  private final List<Step> _steps;

  /**
   * Creates a new compound step with the given steps.
   * 
   * @param steps steps to group together
   */
  public CompoundStep(final List<Step> steps) {
    // The list is copied before wrapping, so later changes to the caller's list do not reach this
    // step. The no-argument BaseStep constructor leaves the common settings at their defaults.
    this._steps = Collections.unmodifiableList(new ArrayList<Step>(steps));
  }

  public CompoundStep(final Step... steps) {
    final ArrayList<Step> steplets = new ArrayList<>();
    Collections.addAll(steplets, steps);
    this._steps = Collections.unmodifiableList(steplets);
  }

  /**
   * Common settings, including the step ID, come from copy_step through BaseStep. The new compound
   * therefore equals copy_step under BaseStep.equals when both are compound steps.
   */
  public CompoundStep(final Step copy_step, final List<Step> new_list) {
    // The cast throws ClassCastException for a Step that is not a BaseStep. A null copy_step
    // passes the cast, and BaseStep then applies default construction.
    super((BaseStep)copy_step);
    this._steps = Collections.unmodifiableList(new ArrayList<Step>(new_list));
  }

  @Override
  public CompoundStep setCustomDescription(final String s) {
    return (CompoundStep)super.setCustomDescription(s);
  }

  @Override
  protected void prepareActions(final SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
    // compound steps have no action
  }

  @Override
  protected void performActions(final SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
    // compound steps have no action
  }

  public boolean shouldEnter(final SteppedTestcaseExecutionContext execution_context) {
    // A missing or non-Boolean "finished" value counts as not finished, so a step that has not
    // exited in this context returns true.
    final Object value = execution_context.getStepState(this).getValue("finished");
    final Boolean finished = ((value != null) && (value instanceof Boolean)) ? ((Boolean)value).booleanValue() : false;
    return !finished;
  }

  /**
   * After this call, shouldEnter returns false for this step for as long as the context keeps this
   * step state.
   */
  public void exit(final SteppedTestcaseExecutionContext execution_context) {
    execution_context.getStepState(this).putValue("finished", Boolean.TRUE);
  }

  @Override
  public void getDatasources(final Collection<DataSource<RealBrowser>> sources) {
    // collect data sources of the steps this compound step contains
    for (final Step step : this._steps) {
      step.getDatasources(sources);
    }
  }

  @Override
  public void replaceDatasources(final DataSourceReplacementContext references) {
    // replace data sources in the steps this compound step contains
    for (final Step step : this._steps) {
      step.replaceDatasources(references);
    }
  }

  @Override
  public BrowserAction getAction() {
    return null;
  }

  @Override
  public List<Step> getChildSteps() {
    return Collections.unmodifiableList(this._steps);
  }

  @Override
  public Step getStep(final ToStepID step_id) {
    // Searches depth first: this node first, then each child in list order. The first match is
    // returned, and null when no node in the subtree has the ID.
    if (this.toStepID().equals(step_id)) {
      return this;
    }
    for (final Step step : this._steps) {
      final Step found_step = step.getStep(step_id);
      if (found_step != null) {
        return found_step;
      }
    }
    return null;
  }

  @Override
  public String getDefaultDescription() {
    return TranslatableTemplate.format(TextFactory.getText("step.composite"));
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
  public Set<StepID> getAllIds() {
    // Built once from the children's ID sets plus this step's own ID; a compound with two
    // single-action children yields three IDs. If IDs in the subtree are later reassigned, as
    // BaseStep.copy and repairInvalidIds do, the cached set is stale until reset.
    if (this._step_id_cache == null) {
      this._step_id_cache = new HashSet<>();
      for (final Step s : this._steps) {
        this._step_id_cache.addAll(s.getAllIds());
      }
      // toStepID assigns a fresh ID when none is set, so the set always contains this node.
      this._step_id_cache.add(this.toStepID());
    }
    return Collections.unmodifiableSet(this._step_id_cache);
  }

  public static void resetStepIDCache(final Step root) {
    // Each compound step in the tree gets its cache cleared, and its next getAllIds call rebuilds
    // it from the current IDs.
    final List<Step> steps = Steps.getAllDescendants(root);
    for (final Step s : steps) {
      if (s instanceof CompoundStep) {
        ((CompoundStep)s)._step_id_cache = null;
      }
    }
  }

  /**
   * Transient, so the cache is not part of the serialized form and is null after deserialization,
   * which forces a rebuild on first use.
   */
  private transient Set<StepID> _step_id_cache = null;

  /**
   * Identifies the recorded event this step was created from.
   */
  private Object _recorded_event_id;

  /**
   * Explicit Serial Version UID for compatibility across versions.
   */
  private static final long serialVersionUID = -837848635162752555L;
}
