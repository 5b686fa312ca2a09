/*
 * Groups child steps into a fixed, unmodifiable list and forwards tree queries to them: data
 * sources, lookup by id and the set of every id in the subtree. The group's own prepare and
 * perform phases do nothing. Whether the group is still entered is tracked by a "finished" value
 * in the context's StepState, which exit() sets. The id set is cached on first use and has to be
 * cleared with resetStepIDCache after any id in the subtree changes.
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
 * Represents a grouping of other steps.
 */
public class CompoundStep 
extends BaseStep 
{
	/**
	 * Copied from the caller's list at construction, so later changes to that list do not reach
	 * the group.
	 */
	private final List<Step>			_steps;
	/**
	 * Null means not yet built; getAllIds fills it on demand.
	 */
	private transient Set<StepID>		_step_id_cache = null;  // intentionally not saved!
	private Object 						_recorded_event_id;
	
	private static final long serialVersionUID = -837848635162752555L;
	
	
	public CompoundStep(Step existing_step, List<Step> steps)
	{
		// existing_step must be a BaseStep or null; its settings and id carry over, and the
		// children come from steps.
		super((BaseStep)existing_step);
		_steps = Collections.unmodifiableList( new ArrayList<Step>(steps) );
	}
	
	public CompoundStep(List<Step> steps)
	{
		_steps = Collections.unmodifiableList( new ArrayList<Step>(steps) );
	}
	
	public CompoundStep(Step... steps)
	{
		ArrayList<Step> children = new ArrayList<Step>();
		Collections.addAll(children, steps);
		
		_steps = Collections.unmodifiableList(children);
	}
	
	
	
	@Override
	public CompoundStep setCustomDescription(String description)
	{
		return (CompoundStep) super.setCustomDescription(description);
	}
	
	
	
	/**
	 * The group does no browser work of its own when prepared or performed.
	 */
	protected void prepareActions(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException
	{
	}
	
	
	protected void performActions(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException
	{
	}
	
	

	public boolean shouldEnter(SteppedTestcaseExecutionContext context) 
	{
		// the group step is entered until it has been marked as finished
		Object finished = context.getStepState(this).getValue("finished");
		
		// An absent value, or anything other than Boolean.TRUE under "finished", means the group
		// is still entered.
		return !(finished != null && finished instanceof Boolean && ((Boolean)finished).booleanValue());
	}


	
	public void exit(SteppedTestcaseExecutionContext context) 
	{
		// mark the group step as finished
		context.getStepState(this).putValue("finished", Boolean.TRUE);
	}

	
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> potential_datasources) 
	{
		// Children are asked in list order, each adding to the same collection.
		for (Step step : _steps)
			step.getDatasources(potential_datasources);
	}


	@Override
	public void replaceDatasources(DataSourceReplacementContext  context)
	{
		for (Step step : _steps)
			step.replaceDatasources(context);
	}



	public BrowserAction getAction() 
	{
		return null;
	}



	public List<Step> getChildSteps()
	{
		return Collections.unmodifiableList(_steps);
	}
	
	
	public Step getStep(ToStepID id)
	{
		// Searches depth-first: this step first, then each child subtree in order. The first match
		// wins, and null is returned when nothing matches.
		if (toStepID().equals(id))
		{
			return(this);
		}
		else
		{
			for (Step s : _steps)
			{
				Step found = s.getStep(id);
				if (found != null)
				{
					return(found);
				}
			}
		}

		return(null);
	}




	@Override
	public String getDefaultDescription()
	{
		return TranslatableTemplate.format(TextFactory.getText("step.composite"));
	}
	
	
	
	@Override
	public void setRecordedEventId(Object id)
	{
		_recorded_event_id = id;
	}
	
	
	
	public Object getRecordedEventId()
	{
		return _recorded_event_id;
	}

	
	
	/**
	 * Returns the ID of this step and all ids of all sub steps.
	 * Is recursive and uses a cache, so calling this
	 * might incur a performance hit the first time it's called.
	 */
	@Override
	public Set<StepID> getAllIds() 
	{
		// Built once from the children's id sets plus this step's id; for group G with children A
		// and B it holds {A, B, G}. Later id changes are not seen until resetStepIDCache clears
		// it.
		if (_step_id_cache == null)
		{
			_step_id_cache = new HashSet<>();
			for (Step s : _steps)
			{
				_step_id_cache.addAll(s.getAllIds());
			}
			_step_id_cache.add(toStepID());
		}
		return(Collections.unmodifiableSet(_step_id_cache));
	}
	
	
	public static void resetStepIDCache(Step top)
	{
		// Clears the cache of every CompoundStep among the descendants of top, so the next
		// getAllIds call rebuilds it.
		for (Step d : Steps.getAllDescendants(top))
		{
			if (d instanceof CompoundStep)
			{
				((CompoundStep)d)._step_id_cache = null;
			}
		}
	}
}
