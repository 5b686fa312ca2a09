/*
 * Wraps one BrowserAction as a leaf step. Performing it runs the action, then the optional alert
 * handler, then waits on the completion condition when one is set. Completion is stored as a mode
 * plus a condition and exposed as a StepCompletionModel. On deserialization, the old AUTO mode is
 * migrated to a manual clickable condition. As a leaf it has no children, and its id set holds
 * only its own id.
 */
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

public class SingleActionStep 
	extends BaseStep
{
	private BrowserAction		_action;
	/**
	 * NONE by default; getCompletionModel treats a null mode as MANUAL.
	 */
	private StepCompletionMode	_completion_mode = StepCompletionMode.NONE;
	private Condition			_completion_condition;
	private HandleAlertAction	_alert_handler;
	private Object 				_recorded_event_id;
	
	private static final long serialVersionUID = 6490117917818888476L;
	
	
	/**
	 * The action is required; a null action throws NullPointerException.
	 */
	public SingleActionStep(BrowserAction action)
	{
		if(action == null)
			throw new NullPointerException("action");
		
		_action = action;
	}

	
	public SingleActionStep(Step base, BrowserAction action)
	{
		// base must be a BaseStep or null; its settings and id carry over, while the action is the
		// one given.
		super((BaseStep)base);
		
		if(action == null)
			throw new NullPointerException("action");
		
		_action = action;
	}

	
	public SingleActionStep(BrowserAction action, String name)
	{
		this(action);
		
		// An empty name ends up stored as null through setCustomDescription.
		setCustomDescription(name);
	}


	
	
	@Override
	protected void prepareActions(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException
	{
		// Only the action is prepared; the alert handler and completion condition are not.
		_action.prepareAction(context);
	}
	
	
	@Override
	protected void performActions(SteppedTestcaseExecutionContext context) 
		throws TestcaseFailure, InterruptedException
	{
		// perform this step's action
		_action.performAction(context);
		
		// allow alert handler to deal with any popups
		if(_alert_handler != null)
			_alert_handler.performAction(context);
		
		// wait for the completion condition, if any
		if(_completion_condition != null)
		{
			// The wait is built on each call from the stored condition and runs only after the
			// action and the alert handler.
			WaitAction wait_action = new WaitAction(_completion_condition);
			
			wait_action.performAction(context);
		}
	}

	
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> potential_datasources) 
	{
		// Only the action's data sources are reported; the alert handler and condition are not
		// consulted.
		_action.getDatasources(potential_datasources);
	}
	
	
	
	public BrowserAction getAction()
	{
		return _action;
	}

	
	
	public String getDefaultDescription()
	{
		if(_action != null)
			return _action.toString();
		else
			return "empty action";
	}

	
	
	public StepCompletionModel getCompletionModel() 
	{
		// A null mode is written back as MANUAL, so a null mode with condition C yields manual(C)
		// on this call and every later one.
		if(_completion_mode == null)
		{
			// assume manual if no completion mode is specified
			_completion_mode = StepCompletionMode.MANUAL;
		}

		switch(_completion_mode)
		{
		case NONE:
			return StepCompletionModel.none();
			
		case MANUAL:
			return StepCompletionModel.manual(_completion_condition);

		default:
			// Any other mode, such as AUTO, throws; readObject converts AUTO when a step is
			// loaded.
			throw new IllegalArgumentException("unreachable code");
		}
	}

	
	
	public void setCompletionModel(Condition completion_model) 
	{
		StepCompletionModel model;
		
		// A StepCompletionModel is unpacked as it is, while any other condition, null included,
		// becomes a manual model. So setCompletionModel(null) leaves MANUAL with no condition, and
		// performActions then skips the wait.
		if(completion_model instanceof StepCompletionModel)
			model = (StepCompletionModel)completion_model;
		else
			model = StepCompletionModel.manual(completion_model);
		
		_completion_mode = model.getMode();
		_completion_condition = model.getCondition();
	}

	
	
	public HandleAlertAction getAlertHandler()
	{
		return _alert_handler;
	}
	
	
	public void setAlertHandler(HandleAlertAction handler)
	{
		_alert_handler = handler;
	}
	
	
	



	@Override
	public void replaceDatasources(DataSourceReplacementContext context) 
	{
		_action.replaceDatasources(context);
	}

	
	/**
	 * Sets the id of the event this step came from in the testcase model.
	 */
	@Override
	public void setRecordedEventId(Object id)
	{
		_recorded_event_id = id;
	}
	
	
	public Object getRecordedEventId()
	{
		return _recorded_event_id;
	}


	public List<Step> getChildSteps()
	{
		return(Collections.emptyList());
	}

	
	public Step getStep(ToStepID id)
	{
		// As a leaf, it matches only its own id.
		if (toStepID().equals(id))
		{
			return(this);
		}
		else
		{
			return(null);
		}
	}
	
	
	public Set<StepID> getAllIds()
	{
		return(Collections.singleton(toStepID()));
	}
	
	
	
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException
	{
		// The saved fields are read first, so _completion_mode holds the stored value before
		// migration.
		in.defaultReadObject();
		
		// migrate steps with the auto completion mode to a manual clickable condition
		if(StepCompletionMode.AUTO.equals(_completion_mode))
		{
			// Old AUTO steps become MANUAL, waiting until the element located in the next step is
			// clickable.
			_completion_condition = new ElementClickableCondition(ElementLocatedInNextStep.ELEMENT_LOCATED_IN_NEXT_STEP);
			_completion_mode = StepCompletionMode.MANUAL;
		}
	}

}
