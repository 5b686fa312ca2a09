/*
 * Chooses an option in an HTML SELECT element located through ElementAction. The option text is
 * resolved from a DataSource at run time. It is then tried as an index, as visible text and as a
 * value, in that order, with only the attempts allowed by the Interpretation taking part. Each
 * attempt swallows its exception and reports false, so TestcaseFailure is raised only when every
 * allowed attempt fails. The OPTION and INTERPRETATION selectors let step editors read and write
 * the source and interpretation of a SingleActionStep.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * This action chooses an item in a SELECT box.
 * 
 */
public class SelectOptionAction extends ElementAction
{ 
	/**
	 * Allows the interpretation of the  option text to be specified. 
	 */
	public enum Interpretation
	{
		INDEX,
		TEXT,
		VALUE,
		AUTOMATIC;
		
		@Override
		public String toString()
		{
			// The display name is looked up under the key "SelectOptionAction." followed by the
			// constant name, such as "SelectOptionAction.INDEX".
			return TextFactory.getText("SelectOptionAction."+super.toString());
		}
		
	}
	

 
	/**
	 * Creates an empty select option action
	 */
	public SelectOptionAction()
	{
		this(ElementIdLocator.createExampleLocator()); 
	}
	
	public SelectOptionAction(ElementLocator locator)
	{
		super(locator);
		
		// Without an explicit source, the option text starts as the fixed value "option1".
		_source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "option1");
	}  

	public SelectOptionAction(ElementLocator locator, DataSource<RealBrowser> source )
	{
		super(locator);
		
		_source = source;
	}  

	/**
	 * @see com.dalvinia.realbrowsers.model.actions.ElementAction#performAction(com.dalvinia.realbrowsers.model.elements.DOMElement, com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
  		WebElement web_element = element.getWebElement();
		
		Select select = new Select(web_element);

		String option_text = execution_context.getValueAsString(_source);
		// Short-circuit evaluation stops at the first success. With AUTOMATIC and "2", parseInt
		// succeeds and index 2 is selected, so text and value are never tried. With "Red", parsing
		// fails, so text and then value are tried. With TEXT, only visible text is tried.
		if (!(interpretAt(Interpretation.INDEX) && selectByIndex(select, option_text)) &&
			!(interpretAt(Interpretation.TEXT) && selectByVisibleText(select, option_text)) &&
			!(interpretAt(Interpretation.VALUE) && selectByValue(select, option_text)))
			throw new TestcaseFailure(TextFactory.getText("SelectOptionAction.not_found", new Object[] { option_text}));   
	}
  
	/**
	 * Any exception, such as no option having that text, counts as no match, so the next
	 * interpretation can be tried.
	 */
	private static boolean selectByVisibleText(Select select, String option_text)
	{
		try
		{
			select.selectByVisibleText(option_text);
			return true;			
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns true if this action is performed at the given interpretation
	 */
	private boolean interpretAt(Interpretation interpretation)
	{
		// AUTOMATIC matches every interpretation, which is what enables all three attempts.
		return getInterpretation () == interpretation || getInterpretation() == Interpretation.AUTOMATIC;
	}
  
	private static boolean selectByIndex(Select select, String option_text)
	{
		try
		{
			// A non-numeric option text throws NumberFormatException, which is caught and reported
			// as false.
			select.selectByIndex(Integer.parseInt(option_text));
			return true;			
		}
		catch (Exception e)
		{
			return false;
		}
	}
 
	private static boolean selectByValue(Select select, String option_text)
	{
		try
		{
			select.selectByValue(option_text);
			return true;			
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public DataSource<RealBrowser> getSource()
	{
		return _source; 
	}

	public Interpretation getInterpretation()
	{
		// A null interpretation reads as TEXT, not the field's AUTOMATIC initial value, so
		// setInterpretation(null) limits matching to visible text.
		if (_interpretation == null)
			_interpretation = Interpretation.TEXT; //default
		return _interpretation;
	}

	public void setInterpretation(Interpretation interpretation)
	{
		_interpretation = interpretation;
	}

	/**
	 * @see com.dalvinia.realbrowsers.model.actions.DatasourceUsingAction#getDatasources(java.util.Collection)
	 */
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources_used)
	{
		// Only the option source is added; super.getDatasources is not called here.
		sources_used.add(_source);
		}
 
	/**
	 * @see com.dalvinia.realbrowsers.model.actions.ElementAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references)
	{
		// The superclass replaces its own references first, then the option source is replaced.
		super.replaceDatasources(references);
		
		_source = _source.replaceReferences(references);
	}

	/**
	 * @see com.dalvinia.realbrowsers.model.actions.SingleAction#toString()
	 */
	@Override
	public String toString()
	{
		String option = _source.toString();
		// The option and the locator text are each limited to 40 characters in the description.
		return TranslatableTemplate.format(StepDescriptor.SELECT_OPTION.getTranslatableTemplate(), new Object[] { StringUtils.limit(option, 40), StringUtils.limit(getLocator().toString(), 40)});
	}
 
 
	private DataSource<RealBrowser> _source = null;
	/**
	 * New actions try all three interpretations.
	 */
	private Interpretation _interpretation = Interpretation.AUTOMATIC;

	
	public static Selector<Step, DataSource<RealBrowser>> OPTION = new Selector<Step, DataSource<RealBrowser>>()
	{

        public DataSource<RealBrowser> get(Step e)
		{
			SingleActionStep step = (SingleActionStep) e;
			SelectOptionAction action = (SelectOptionAction) step.getAction();
			// The field is read directly, bypassing any getter.
			return action._source; 
		}

        public Step set(Step e, DataSource<RealBrowser> t)
		{
			SingleActionStep step = (SingleActionStep) e;
			SelectOptionAction action = (SelectOptionAction) step.getAction();
			action._source = t;
			return step;
		}
		
	};

	public static Selector<Step, Interpretation> INTERPRETATION = new Selector<Step, Interpretation>()
	{

        public Interpretation get(Step e)
		{
			SingleActionStep step = (SingleActionStep) e;
			
			// This goes through getInterpretation, so a null field shows as TEXT.
			return ((SelectOptionAction)step.getAction()).getInterpretation();
		}

        public Step set(Step e, Interpretation t)
		{
			SingleActionStep step = (SingleActionStep) e;
 			((SelectOptionAction)step.getAction()).setInterpretation(t);
  			return e;
		}
		
	};

	private static final long serialVersionUID = 5983510594236866760L;

}
