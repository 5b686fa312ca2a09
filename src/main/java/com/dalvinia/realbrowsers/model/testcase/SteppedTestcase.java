package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.RealBrowserRecording;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Modification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A real-browser testcase made of steps. The steps hang below one root compound step, which is
 * replaced as a whole on every edit: edits are collected in a
 * {@link SteppedTestcaseModificationBuilder} and applied by {@link #commit}, and the change
 * listeners (e.g. a replay in progress) hear of each edit.
 */
public class SteppedTestcase extends BrowserTestcase implements ToSteppedTestcase, RepositoryItemReferrer
{
	/**
	 * An unnamed testcase without steps.
	 */
	public SteppedTestcase()
	{
		this(new ArrayList<Step>(), null);
	}

	/**
	 * @param steps the top-level steps
	 * @param name name of the testcase, may be {@code null}
	 */
	public SteppedTestcase(List<Step> steps, String name)
	{
		_root = new CompoundStep(steps);
		setName(name);
	}

	// ToSteppedTestcase

	@Override
	public SteppedTestcase toSteppedTestcase()
	{
		return this;
	}

	/**
	 * @return the root compound step holding all steps of the testcase
	 */
	@Override
	public synchronized Step toStep()
	{
		return _root;
	}

	@Override
	public StepID toStepID()
	{
		return toStep().toStepID();
	}

	@Override
	public List<Step> getChildSteps()
	{
		return toStep().getChildSteps();
	}

	/**
	 * @return the step of this testcase with the given id, {@code null} if there is none
	 */
	public Step getStep(ToStepID id)
	{
		return toStep().getStep(id);
	}

	// Editing

	/**
	 * Appends a step after the last top-level step.
	 */
	public void addStep(Step step)
	{
		final List<Step> added = new ArrayList<Step>();
		added.add(step);
		Modification<Step> append = new Modification<Step>()
		{
			public Step modify(Step root)
			{
				List<Step> children = new ArrayList<Step>(root.getChildSteps());
				children.addAll(added);
				return new CompoundStep(root, children);
			}
		};
		synchronized (this)
		{
			_root = append.modify(_root);
		}
		fireStepsEdited(append);
	}

	/**
	 * @return a builder to collect edits of this testcase, applied by {@link #commit}
	 */
	public SteppedTestcaseModificationBuilder newModificationBuilder()
	{
		return new SteppedTestcaseModificationBuilder(this);
	}

	/**
	 * Applies the edits collected in the builder to the current steps and tells the listeners.
	 */
	public void commit(SteppedTestcaseModificationBuilder modification)
	{
		synchronized (this)
		{
			_root = modification.modify(_root);
		}
		fireStepsEdited(modification);
	}

	public void addSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener)
	{
		getListeners().add(listener);
	}

	public void removeSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener)
	{
		getListeners().remove(listener);
	}

	/**
	 * Asks the listeners (e.g. an editor) to show the given steps to the user.
	 */
	public void bringUserAttentionToSteps(Set<Step> steps)
	{
		for (SteppedTestcaseChangeListener listener : getListeners())
		{
			listener.bringUserAttentionToSteps(steps);
		}
	}

	private void fireStepsEdited(Modification<Step> change)
	{
		for (SteppedTestcaseChangeListener listener : getListeners())
		{
			listener.stepsEdited(change);
		}
	}

	private synchronized List<SteppedTestcaseChangeListener> getListeners()
	{
		if (_listeners == null)
		{
			_listeners = new CopyOnWriteArrayList<SteppedTestcaseChangeListener>();
		}
		return _listeners;
	}

	// Recording and replay

	/**
	 * Keeps the recorded events with the testcase; steps refer to them by their recorded event id.
	 */
	public void setRecording(RealBrowserRecording recording)
	{
		_recording = recording;
	}

	/**
	 * @return the most recent replay of this testcase, {@code null} if it was not replayed; it is
	 *         saved with the testcase
	 */
	public BrowserTestcaseReplay getLastReplay()
	{
		return _last_replay;
	}

	public void setLastReplay(BrowserTestcaseReplay replay)
	{
		_last_replay = replay;
	}

	/**
	 * @return whether each repeat of the testcase in a load test starts a new browser, as a new
	 *         user would
	 */
	public boolean isUseNewBrowserForEachRepeat()
	{
		return _use_new_browser_for_each_repeat;
	}

	// ITestcase / BrowserTestcase

	/**
	 * Each step with metrics enabled is measured as a page.
	 */
	@Override
	public int getNumberPages()
	{
		int pages = 0;
		for (Step step : Steps.getAllDescendants(toStep()))
		{
			if (step.isMetricsEnabled())
			{
				pages++;
			}
		}
		return pages;
	}

	@Override
	public int getNumberStats()
	{
		return getNumberPages();
	}

	/**
	 * Sums the durations measured for the single action steps; steps that were never measured
	 * count as 0. The speeds and think times do not change how long a browser step takes here.
	 */
	@Override
	public long estimateDuration(double speed, double recorded_speed, ThinkTimeGenerator generator)
	{
		long duration = 0;
		for (Step step : Steps.getAllDescendants(toStep()))
		{
			if (step instanceof SingleActionStep && step.getDuration() != null)
			{
				duration += step.getDuration().longValue();
			}
		}
		return duration;
	}

	/**
	 * A step's own goal applies; a step without one, or any other target, gets the default goal.
	 */
	@Override
	public PageDurationGoal getDurationGoal(Object target)
	{
		if (target instanceof ToStep)
		{
			PageDurationGoal goal = ((ToStep)target).toStep().getDurationGoal();
			if (goal != null)
			{
				return goal;
			}
		}
		return getDefaultDurationGoal();
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		toStep().getDatasources(sources);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references)
	{
		toStep().replaceDatasources(references);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		// A testcase saved without steps gets an empty root.
		if (_root == null)
		{
			_root = new CompoundStep(new ArrayList<Step>());
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		RepositorySaveContext.writeObject(this, stream);
	}

	private Step _root;
	private RealBrowserRecording _recording;
	private boolean _use_new_browser_for_each_repeat = true;
	private BrowserTestcaseReplay _last_replay;
	private transient List<SteppedTestcaseChangeListener> _listeners;

	private static final long serialVersionUID = 3166294563137617862L;

	/**
	 * The id under which the repository's item storage knows this object as a referrer; created
	 * on first use and saved with the object.
	 */
	public RepositoryItemID getId()
	{
		if (_repository_item_id == null)
			_repository_item_id = new UuidItemId();
		return _repository_item_id;
	}

	private RepositoryItemID _repository_item_id;
}
