/*
 * Collects edits to an immutable step tree as one combined Modification, applied when modify(Step)
 * is called with the root step. Builders form a chain up to the root: an edit made on any builder
 * is merged into its own _edit and, through the parent's modifyStructure, wrapped as a
 * ModifyFromParent that rewrites the matching child in the parent's list, so every edit reaches
 * the root builder's _edit. Child builders from getChildSteps and find are created fresh on each
 * call; what matters is their parent chain. Call the root's modify(Step) after all edits are made.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The user needs a way of making multiple edits to an immutable object.
 * This is that.
 */
public final class SteppedTestcaseModificationBuilder implements ToStep, Modification<Step> {
	private final Step _this;
	public SteppedTestcaseModificationBuilder(ToStep this_step) {
		_this = this_step.toStep();
		_parent = null;
	}
	public Step modify(Step step) {
		// Only the step this builder was built for is accepted; passing any other step, such as a
		// child of the root, throws.
		if (!step.toStepID().equals(toStepID())) {
			throw new IllegalArgumentException(
				new StringBuilder("Attempting to modify a different step. Expected ")
				.append(toStepID()).append(" but found ")
				.append(step.toStepID()).append(". Did you build this with the root step?")
				.toString()
			);
		}
		// Applies every edit accumulated so far, including those that travelled up from descendant
		// builders.
		return _edit.modify(step);
	}
	public void modify(final Modification<Step> modification) {
		// The edit is recorded here first, then handed to the parent as a change to the parent's
		// own child list.
		_edit = Modifications.merge(_edit, modification);
		if (getParent() != null) {
			getParent().modifyStructure(new ModifyFromParent(_this, new Modification<Step>() {
				public Step modify(Step step) {
					// Goes through the static modify, which copies a compound step before applying
					// the edit.
					return SteppedTestcaseModificationBuilder.modify(modification, step);
				}
			}));
		}
	}
	public void modifyStructure(final Modification<List<Step>> modification) {
		modify(new Modification<Step>() {
			public Step modify(Step step) {
				if (step instanceof CompoundStep) {
					// The children are copied into a fresh list because ModifyFromParent sets
					// elements in place, which keeps the original step's list untouched.
					List<Step> steps = new ArrayList<Step>(step.getChildSteps());
					steps = modification.modify(steps);
					return new CompoundStep(step, steps);
				} else {
					// Structural edits on a non-compound step return it unchanged.
					return step;
				}
			}
		});
	}
	/**
	* <p>
	* Applies a modification to every step in <code>Collection</code> <code>items</code>
	* </p>
	*/
	public void modify(Collection<? extends ToStepID> items, Modification<Step> modification) {
		modify_(StepID.resolveAll(items), modification);
	}
	private void modify_(Collection<StepID> items, Modification<Step> modification) {
		// Skips the whole subtree when none of the requested ids occur in it.
		if (Collections.disjoint(items, getIds())) return;
		// Descendants are handled before this step, so their edits are merged into the accumulated
		// edit ahead of this step's own.
		for (SteppedTestcaseModificationBuilder builder : getChildSteps()) {
			builder.modify_(items, modification);
		}
		if (items.contains(toStepID())) {
			modify(modification);
		}
	}
	private final class ModifyFromParent implements Modification<List<Step>> {
		private final Modification<Step> _modification;
		private final StepID _step_id;
		public ModifyFromParent(ToStepID to_step, Modification<Step> child) {
			_step_id = to_step.toStepID();
			_modification = child;
		}
		/**
		* <p>
		* WARNING: Modifies steps in place
		* </p>
		* @param steps
		* @return
		*/
		public List<Step> modify(List<Step> steps) {
			for (int i = 0; i < steps.size(); i++) {
				// Matches any child whose subtree contains the id, so a deeper step is reached
				// through the direct child that contains it.
				if (steps.get(i).getAllIds().contains(_step_id)) {
					steps.set(i, _modification.modify(steps.get(i)));
				}
			}
			return steps;
		}
	}
	/**
	 * A reflexive variant of the normal Modifications.modify:
	 * a compound step has the modification applied to a copy of itself,
	 * any other step is passed to Modifications.modify.
	 * @param modification
	 * @param step
	 * @return
	 */
	public static Step modify(Modification<Step> modification, Step step) {
		if (step instanceof CompoundStep) {
			// A compound step gets the edit on a copy rebuilt from its children; any other step
			// goes to Modifications.modify.
			return modification.modify(new CompoundStep(step, step.getChildSteps()));
		} else {
			return Modifications.modify(modification, step);
		}
	}
	private Modification<Step> _edit = Modifications.identity();
	private final SteppedTestcaseModificationBuilder _parent;
	public SteppedTestcaseModificationBuilder getParent() {
		return _parent;
	}
	private SteppedTestcaseModificationBuilder(SteppedTestcaseModificationBuilder parent, ToStep step) {
		_this = step.toStep();
		_parent = parent;
	}
	@Override
	public List<SteppedTestcaseModificationBuilder> getChildSteps() {
		List<SteppedTestcaseModificationBuilder> result = new ArrayList<SteppedTestcaseModificationBuilder>();
		for (ToStep child : _this.getChildSteps()) {
			result.add(new SteppedTestcaseModificationBuilder(this, child.toStep()));
		}
		return result;
	}
	public Set<StepID> getIds() {
		return toStep().getAllIds();
	}
	@Override
	public StepID toStepID() {
		return toStep().toStepID();
	}
	@Override
	public Step toStep() {
		return _this;
	}
	private SteppedTestcaseModificationBuilder fromPath(List<Step> path) {
		Iterator<Step> i = path.iterator();
		// The first path element is taken to be this builder's own step; each later element
		// becomes a new builder parented by the previous one, so the path [A, B, C] yields a
		// builder for C whose parent is B, whose parent is this.
		i.next(); // pop root
		SteppedTestcaseModificationBuilder result = this;
		while (i.hasNext()) {
			result = new SteppedTestcaseModificationBuilder(result, i.next());
		}
		return result;
	}
	public SteppedTestcaseModificationBuilder find(ToStepID id) {
		// The path found by Steps.search is turned into a builder chain whose edits travel back up
		// to this builder.
		return fromPath(Steps.search(toStep(), id));
	}
	public List<SteppedTestcaseModificationBuilder> find(Collection<? extends ToStepID> filter) {
		List<SteppedTestcaseModificationBuilder> result = new ArrayList<SteppedTestcaseModificationBuilder>();
		for (List<Step> path : Steps.search(toStep(), filter)) {
			result.add(fromPath(path));
		}
		return result;
	}
	public void delete() {
		// For C under B under root A, C.delete() gives B a delete edit, which reaches A as a
		// ModifyFromParent on B; applying A's edit later rebuilds B without C. On the root,
		// getParent() is null, so delete and the insert methods need a builder below the root.
		getParent().modifyStructure(Modifications.delete(toStep()));
	}
	public void delete(Collection<? extends ToStepID> tosteps) {
		// Each found step deletes itself through its own chain, so all deletions merge into this
		// builder's edit.
		for (SteppedTestcaseModificationBuilder step : find(tosteps)) {
			step.delete();
		}
	}
	public void insertBefore(List<? extends ToStep> tosteps) {
		List<Step> steps = Steps.toSteps(tosteps);
		// Inserts the given steps just before this step in its parent's child list; insertAfter
		// below does the same on the other side.
		getParent().modifyStructure(Modifications.insertBefore(toStep(), steps));
	}
	public void insertAfter(List<? extends ToStep> tosteps) {
		List<Step> steps = Steps.toSteps(tosteps);
		getParent().modifyStructure(Modifications.insertAfter(toStep(), steps));
	}
}
