/*
 * Holds the state and lifecycle shared by every step: an id, an optional custom name, metrics and
 * duration-goal settings, a breakpoint flag and an in-memory edit time. Execution runs in two
 * phases through the context's per-step StepState: prepareStep records whether prepareActions
 * succeeded, and performStep runs performActions only when it did. Locator failures either
 * propagate or are tolerated, depending on the fail-on-locator flag. Equality, hashing,
 * containment and copying all work through the StepID.
 */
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
 * Base class for single action and compound steps.
 */
public abstract class BaseStep 
	implements Step
{
	/**
	 * New steps get a fresh random id; copy() and repairInvalidIds replace it, while the copy
	 * constructor shares it.
	 */
	private StepID 				_id = new StepID();
	private String				_name;
	private boolean				_metrics_enabled = false;
	/**
	 * Defaults to true, so locator failures abort the testcase unless setFailOnLocatorError(false)
	 * is called.
	 */
	private boolean				_fail_on_locator_failure = true;
	private boolean				_breakpoint;
	private Long				_duration;
	private PageDurationGoal	_duration_goal;
	/**
	 * As a transient field it reads 0 after deserialization until touch() is called.
	 */
	private transient long  	_last_edited_millis = 0;  // intentionally not saved!
	

	private static final long serialVersionUID = 5208810217957512882L;

	
	protected BaseStep()
	{
	}
	
	/**
	 * A null source leaves every default in place; otherwise all settings are copied and the same
	 * StepID object is kept, so the new step resolves to the source's id.
	 */
	protected BaseStep(BaseStep step)
	{
		if(step != null)
		{
			// Goes through the overridable setter so the subclass's own recorded-event field
			// receives the value.
			setRecordedEventId(step.getRecordedEventId());
			_id = step._id;
			_name = step._name;
			_metrics_enabled = step._metrics_enabled;
			_fail_on_locator_failure = step._fail_on_locator_failure;
			_breakpoint = step._breakpoint;
			_duration = step._duration;
			_duration_goal = step._duration_goal;
			_last_edited_millis = step._last_edited_millis;
		}
	}
	
	
	
	/**
	 * Prepares the step's actions.  A locator failure marks the preparation as failed;
	 * unless the step fails on locator errors, the failure is recorded as an event instead.
	 */
	public void prepareStep(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException
	{
		try
		{
			// Reset to true before preparing, so a false left by an earlier run does not block
			// this one.
			context.getStepState(this).setPrepareSucceeded(true);
			
			prepareActions(context);
		}
		catch (ElementLocatorFailure lf)
		{
			// Marking preparation as failed makes performStep skip this step's actions, even when
			// the failure is tolerated below.
			context.getStepState(this).setPrepareSucceeded(false);
			
			if(_fail_on_locator_failure)
			{
				throw lf;
			}
			else
			{
				// When tolerated, the failure is recorded as an event and execution carries on
				// without rethrowing.
				context.recordEvent(new BrowserTestcaseStepEvent(BrowserTestcaseStepEventType.ContinueOnLocatorFailure, this));
			}
		}
	}
	
	
	
	protected abstract void prepareActions(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException;
	
	
	
	public void performStep(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException
	{
		// The step is skipped without error when preparation failed, e.g. after a tolerated
		// locator failure in prepareStep.
		if( context.getStepState(this).isPrepareSucceeded() )
		{
			try
			{
				performActions(context);
			}
			catch(StaleElementReferenceException e)
			{
				throw new TestcaseFailure("DOM changed after element was located, so the element reference is no longer valid. Try waiting for pending operations to complete.", e);
			}
			catch(ElementLocatorFailure lf)
			{
				// With the flag off, a locator failure during the actions is swallowed without
				// recording an event, unlike in prepareStep.
				if(_fail_on_locator_failure)
				{
					throw lf;
				}
			}
			catch(UnexpectedTagNameException e)
			{
				throw new TestcaseFailure("Unable to complete action: " + e.getLocalizedMessage(), e);
			}
		}
	}
	
	protected abstract void performActions(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException;
	
	

	public String getDescription()
	{
		String description = getCustomDescription();
		// A null or empty custom name falls back to the subclass's default description.
		if( description != null && description.length() > 0 )
		{
			return description;
		}
		else
		{
			return getDefaultDescription();
		}
	}


	
	public String getCustomDescription()
	{
		return _name;
	}



	public BaseStep setCustomDescription(String name)
	{
		// An empty name is stored as null, so getCustomDescription never returns an empty string.
		if(name != null && name.length() == 0)
		{
			_name = null;
		}
		else
		{
			_name = name;
		}
		
		return this;
	}



	public void setMetricsEnabled(boolean enabled)
	{
		_metrics_enabled = enabled;
	}



	public boolean isMetricsEnabled()
	{
		return _metrics_enabled;
	}

	
	public Long getDuration()
	{
		return _duration;
	}

	
	public void setDuration(Long duration)
	{
		_duration = duration;
	}

	
	public PageDurationGoal getDurationGoal()
	{
		// With metrics off, a fresh NoPageDurationGoal is returned instead of the stored goal; the
		// stored goal is kept and comes back once metrics are re-enabled.
		if(!isMetricsEnabled())
		{
			return new NoPageDurationGoal();
		}
		else
		{
			return _duration_goal;
		}
	}

	
	public void setDurationGoal(PageDurationGoal duration_goal)
	{
		_duration_goal = duration_goal;
	}



	public void setFailOnLocatorError(boolean fail_on_locator_error)
	{
		_fail_on_locator_failure = fail_on_locator_error;
	}

	
	
	public boolean isFailOnLocatorError()
	{
		return _fail_on_locator_failure;
	}
	
	

	public Step copy()
	{
		// Each BaseStep that Steps.getAllDescendants returns for the copy then gets a fresh
		// StepID, so the copied steps do not share ids with the originals.
		Step s = (Step) SerializationUtils.copy(this);
		
		// give the duplicate step entirely new ids
		for (Step d : Steps.getAllDescendants(s))
		{
			if (d instanceof BaseStep)
			{
				((BaseStep)d)._id = new StepID();
			}
		}
		
		// Stamps the copy's last-edited time with the current time.
		s.touch();
		
		return(s);
	}
	
	
	public StepID toStepID()
	{
		// Lazily assigns an id when the field is null, so callers never get a null StepID.
		if ( _id == null )
		{
			_id = new StepID();
		}
		
		return(_id);
	}

	public Step toStep()
	{
		return(this);
	}

	
	public void touch()
	{
		_last_edited_millis = System.currentTimeMillis();
	}
	
	
	public long lastEditedMillis()
	{
		return(_last_edited_millis);
	}
	
	
	public boolean isBreakpoint()
	{
		return(_breakpoint);
	}
	
	public void setBreakpoint(boolean breakpoint)
	{
		_breakpoint = breakpoint;
	}


	
	public boolean equals(Object o)
	{
		// o must be an instance of this step's class (subclasses pass); the two steps are then
		// compared by StepID alone.
		if ( !( getClass().isInstance(o) ) ) return(false);

		return(toStepID().equals(((ToStepID)o).toStepID()));
	}
	
	
	public int hashCode()
	{
		// Mixes the class hash with the id hash; steps that equals() accepts share an id.
		return( getClass().hashCode() ^ toStepID().hashCode() );
	}
	
	
	/**
	 * Non-virtual method, so it cannot be overridden in a subclass.
	 * <p>
	 * Use overridable getAllIds() in subclasses instead.
	 */
	@Override
	public final boolean contains(ToStepID id)
	{
		// The id is resolved to a StepID and looked up in getAllIds, which for compound steps
		// includes every sub step.
		return(getAllIds().contains(id.toStepID()));
	}
	
	
	/**
	 * Traverses the whole tree and gives a new unique id to every step
	 * whose id was already used by an earlier step.
	 */
	@Deprecated
	public static void repairInvalidIds(Step top)
	{
		// The first occurrence keeps its id and later duplicates get new ones: A(id1), B(id1),
		// C(id2) leaves A and C as they are and gives B a fresh id. Cached id sets are then
		// cleared because ids may have changed.
		List<Step> descendants = Steps.getAllDescendants(top);
		HashSet<StepID> seen_ids = new HashSet<>();
		
		for (Step d : descendants)
		{
			if (seen_ids.contains(d.toStepID()))
			{
				((BaseStep)d)._id = new StepID();
			}
			// Added after any reassignment, so the new id is tracked as well.
			seen_ids.add(d.toStepID());
		}

		// reset all descendant StepID caches
		CompoundStep.resetStepIDCache(top);
	}
}
