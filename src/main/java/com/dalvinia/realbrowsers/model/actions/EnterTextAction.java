/*
 * Element action that types text into the located element. The text comes from a data source that
 * the execution context resolves at perform time, and the constructors wrap plain strings in a
 * fixed value source. A field is cleared before typing unless the clear flag is set to false. A
 * null or empty resolved value skips the step entirely, clearing included. When _text is non-null,
 * the first toString call turns it into a fixed value source and clears it. The DATASOURCE and
 * CLEAR_FIELD_CONTENTS_BEFORE_TYPING selectors read and write the source and clear flag on a step.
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
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

public class EnterTextAction extends ElementAction
{
	public EnterTextAction()
	{
		// Default example step: an id locator with value "id" and the text "abc".
		this(new ElementIdLocator(new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "id")), "abc");
	}

	public EnterTextAction(ElementLocator locator, String text)
	{
		super(locator);
		_source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), text);
	}

	public EnterTextAction(ElementLocator locator, DataSource<RealBrowser> source)
	{
		super(locator);
		_source = source;
	}

	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		String keys = execution_context.getValueAsString(_source);
		
		// Returns before the clear, so an empty value leaves existing field content in place even
		// in overwrite mode.
		if ((keys == null) || keys.length() == 0)
			return;

		if (isClearFieldContentsBeforeTyping())
			element.getWebElement().clear();
		
		element.getWebElement().sendKeys(keys);
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		sources.add(_source);
	}
	
	public String getText()
	{
		return _text;
	}
	
	public DataSource<RealBrowser> getSource()
	{
		return _source;
	}
	
	public void setSource(DataSource<RealBrowser> source)
	{
		_source = source;
	}
	
	public boolean isClearFieldContentsBeforeTyping()
	{
		// A null flag is treated as true and stored, so overwrite is the default.
		if (_clear_first == null)
			_clear_first = true;
			
		return _clear_first;
	}
	
	public void setClearFieldContentsBeforeTyping(boolean clear_field)
	{
		_clear_first = clear_field;
	}
	
	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references)
	{
		// The superclass replaces the locator's references first, then the text source is replaced
		// as well.
		super.replaceDatasources(references);
		_source = _source.replaceReferences(references);
	}

	@Override
	public String toString()
	{
		// toString has a side effect: it moves a non-null _text into _source once, so later calls
		// use the source.
		if (_text != null)
		{
			_source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), _text);
			_text = null;
		}
		
		return TranslatableTemplate.format(StepDescriptor.TYPE.getTranslatableTemplate(), 
		                                   StringUtils.limit(_source.toString(), 80),
		                                   StringUtils.limit(getLocator().toString(), 80),
		                                   TextFactory.getText(isClearFieldContentsBeforeTyping() ? "action.type.overwrite" : "action.type.append"));
	}

	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>()
	{
		@Override
		public DataSource<RealBrowser> get(Step e)
		{
			// Assumes a SingleActionStep holding an EnterTextAction; other steps fail the casts.
			SingleActionStep single = (SingleActionStep) e;
			return ((EnterTextAction) single.getAction()).getSource();
		}
		
		@Override
		public Step set(Step e, DataSource<RealBrowser> t)
		{
			SingleActionStep single = (SingleActionStep) e;
			((EnterTextAction) single.getAction()).setSource(t);
			return single;
		}
	};

	public static final Selector<Step, Boolean> CLEAR_FIELD_CONTENTS_BEFORE_TYPING = new Selector<Step, Boolean>()
	{
		@Override
		public Boolean get(Step e)
		{
			SingleActionStep single = (SingleActionStep) e;
			return ((EnterTextAction) single.getAction()).isClearFieldContentsBeforeTyping();
		}
		
		@Override
		public Step set(Step e, Boolean t)
		{
			SingleActionStep single = (SingleActionStep) e;
			((EnterTextAction) single.getAction()).setClearFieldContentsBeforeTyping(t);
			return single;
		}
	};
	
	private String _text;
	private DataSource<RealBrowser> _source;
	/**
	 * Boxed so that null can mean not yet set, which isClearFieldContentsBeforeTyping resolves to
	 * true.
	 */
	private Boolean _clear_first;
	
	private static final long serialVersionUID = 8993619220566234641L;
}
