/*
 * Evaluates a check on one located element. evaluate locates the element through the locator and
 * context and passes it to the subclass's evaluateElementCondition. When the inverted flag is set,
 * it flips the truth of the result and keeps the subclass's description. A locator failure becomes
 * a false result, so an inverted condition turns a missing element into true. The static selectors
 * get or set a condition's locator, or the inverted flag of a step's condition.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;

import org.openqa.selenium.StaleElementReferenceException;

/**
 * Encapsulates a condition evaluated against a UI element.
 * The result may be inverted.
 */
public abstract class ElementCondition implements Condition, Serializable
{	
	public void setLocator(ElementLocator locator)
	{
		_locator = locator;
	}
	
	public ElementLocator getLocator()
	{
		return _locator;
	}
	
	/**
	 * All implementations of this condition require a locator at creation time.
	 * @param locator to be used to evaluate this condition 
	 */
	public ElementCondition(ElementLocator locator)
	{
		// Required because evaluate and getDescription both dereference the locator.
		if ( locator == null ) throw new NullPointerException();
		
		_locator = locator;
	}
	
	/**
	 * @return boolean - whether this is inverted.
	 */
	@Override
	public boolean isInverted()
	{
		return _invert;
	}
	
	@Override
	public void setInverted(boolean inverted)
	{
		_invert = inverted;
	}
	
	@Override
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext condition_context) throws TestcaseFailure, InterruptedException
	{
		// If the element goes stale while being evaluated, locate it
		// again and retry, up to 3 times.
		boolean element_changed = false;
		
		int retry_count = 0;
		
		SteppedTestcaseExecutionContext context = condition_context;

		ConditionEvaluationResult result = null;
		
		do
		{
			try
			{
				// Reset on each pass so a pass that does not go stale ends the loop.
				element_changed = false;
				result = evaluateElementCondition(context, ElementLocators.locate(_locator, context));
			}
			catch (ElementLocatorFailure ex)
			{
				// This also ends the loop, because element_changed stays false.
				result = new ConditionEvaluationResult(false, ex.getMessage());
			}
			catch (StaleElementReferenceException ex)
			{
				// Worked trace: stale on three passes gives retry_count 1, 2, then 3, and the loop
				// stops with result still null. That is at most three attempts, with a 100 ms
				// pause after each stale one.
				element_changed = true;
				retry_count++;
				Thread.sleep(100);
			}
		}
		while ( element_changed && retry_count < 3);
		
		// Null only when every attempt went stale, since both other paths assign result.
		if ( result == null)
		{
			throw new TestcaseFailure("Unable to evaluate condition because the element changed too many times.");
		}
		
		if ( _invert )
		{
			return new ConditionEvaluationResult(!result.isTrue(), result.getDescription());
		}
		else
		{
			return result;
		}
	}
	
	protected abstract ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element);
	

	@Override
	public String getDescription()
	{
		// For example, an inverted ElementVisibleCondition looks up
		// ElementVisibleCondition.inverted.description, formatted with the locator's description.
		StringBuilder key = new StringBuilder(getClass().getSimpleName());
		if ( this.isInverted())
		{
			key.append(".inverted");
		}
		key.append(".description");

		return TextFactory.getText(key.toString(), new Object[]{_locator.getDescription(null)});
	}
	
	private boolean _invert = false;

	protected ElementLocator _locator;
	
	private static final long serialVersionUID = -3219340616896026845L;
	
	public static final Selector<ElementCondition, ElementLocator> LOCATOR = new Selector<ElementCondition, ElementLocator>()
	{
		@Override
		public ElementLocator get(ElementCondition e)
		{
			// A null condition fails this test and gets IllegalArgumentException; any non-null
			// argument passes, since its type is already ElementCondition.
			if ( e instanceof ElementCondition)
			{
				return e.getLocator();
			}
			else
			{
				throw new IllegalArgumentException("This works for ElementLocators only.");
			}
		}
		
		@Override
		public ElementCondition set(ElementCondition e, ElementLocator t)
		{
			if ( e instanceof ElementCondition)
			{
				e.setLocator(t);
				return e;
			}
			else
			{
				throw new IllegalArgumentException("This works for ElementConditions only.");
			}
		}
	};

	/**
	 * Works through the step's condition of any kind, so for a ConstantCondition set throws
	 * UnsupportedOperationException; a null Boolean fails when unboxed.
	 */
	public static final Selector<StepCompletionModel,Boolean> IS_INVERTED = new Selector<StepCompletionModel, Boolean>()
	{
		@Override
		public Boolean get(StepCompletionModel e)
		{
			return e.getCondition().isInverted();
		}

		@Override
		public StepCompletionModel set(StepCompletionModel e, Boolean t)
		{
			e.getCondition().setInverted(t);
			return e;
		}
	};

}
