/*
 * Builds a fixed catalogue of eight element-condition descriptors, one plain and one inverted for
 * each of the exists, visible, clickable and selected checks. Each descriptor holds a prototype
 * condition, the class it stands for, a text key and an inverted flag, and the text key picks the
 * localized title, template and description. recognize finds the descriptor that fits an existing
 * condition. matchPrototype turns a descriptor back into a fresh condition and carries over the
 * locator of the condition being replaced.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class ElementConditionDescriptor
{
	/**
	 * Returns the shared static list itself, in declaration order: EXISTS, NOT_EXISTS, VISIBLE,
	 * NOT_VISIBLE, CLICKABLE, NOT_CLICKABLE, SELECTED, NOT_SELECTED.
	 */
	public static List<ElementConditionDescriptor> getAll()
	{
		return DESCRIPTORS;
	}
//==============================================================================
	public String getShortDescription()
	{
		// The title is derived from the template text, so it follows the same key; for VISIBLE
		// that key is ElementCondition.visible.
		return TranslatableTemplate.getTitleString(getTemplateString());
	}
//==============================================================================
	public String getDescription()
	{
		return TextFactory.getText("WebdriverExpectedCondition.description." + _text_key);
	}
//==============================================================================	
	public String getTemplateString()
	{
		return TextFactory.getText("ElementCondition." + _text_key);
	}
//==============================================================================
	public boolean isInverted()
	{
		return _inverted;
	}
//==============================================================================
	public boolean recognize(Condition c)
	{
		// isInstance also accepts subclasses of the implementing class, and the inverted flag must
		// match too, so an inverted ElementVisibleCondition is recognized by NOT_VISIBLE but not
		// by VISIBLE.
		if (_class.isInstance(c) && c.isInverted() == isInverted())
			return true;
		return false;
	}
//==============================================================================
	public ElementCondition matchPrototype(Object o)	//if given an ElementCondition (or a StepCompletionModel holding one), return a copy of the prototype with that locator
	{
		// Anything that is neither an ElementCondition nor a StepCompletionModel holding one,
		// including null, leaves from null and yields a bare copy of the prototype.
		ElementCondition from = null;
		if (o instanceof StepCompletionModel)
			o = ((StepCompletionModel)o).getCondition();
		if (o instanceof ElementCondition)
			from = (ElementCondition)o;
		// The prototype is deep-copied through serialization on each call, so callers never share
		// or change the prototype itself; only the locator comes from the given condition, while
		// the class and inverted flag come from this descriptor.
		if (from == null)
			return (ElementCondition)SerializationUtils.clone(_prototype);
		else
		{
			ElementCondition to = (ElementCondition)SerializationUtils.clone(_prototype);
			to.setLocator(from.getLocator());
			return to;
		}
	}
//==============================================================================	
	public ElementConditionDescriptor(ElementCondition prototype, Class<? extends ElementCondition> implementing_class, String text_key, boolean inverted)
	{
		_prototype = prototype;
		_class = implementing_class;
		_text_key = text_key;
		_inverted = inverted;
		// The prototype's locator is replaced by an id locator with an empty fixed value, and its
		// inverted flag is forced to match the descriptor, so each copy handed out by
		// matchPrototype starts from this state.
		_prototype.setLocator(new ElementIdLocator(new FixedValueSource<String>(
				DataSourceInitializer.createUserInitiatedContext(), "")));
		_prototype.setInverted(inverted);		
	}
//==============================================================================
	private boolean _inverted;
	private String _text_key;
	private ElementCondition _prototype;
	private Class<? extends ElementCondition> _class;
//==============================================================================
	private static final ElementLocator LOCATOR = new ElementIdLocator(new FixedValueSource<String>(
			DataSourceInitializer.createUserInitiatedContext(), "id"));
//==============================================================================
	public static final ElementConditionDescriptor EXISTS = new ElementConditionDescriptor(
			new ElementExistsCondition(LOCATOR),
			ElementExistsCondition.class, "exists", false);
	public static final ElementConditionDescriptor NOT_EXISTS = new ElementConditionDescriptor(
			new ElementExistsCondition(LOCATOR),
			ElementExistsCondition.class, "not_exists", true);
	public static final ElementConditionDescriptor VISIBLE = new ElementConditionDescriptor(
			new ElementVisibleCondition(LOCATOR),
			ElementVisibleCondition.class, "visible", false);
	public static final ElementConditionDescriptor NOT_VISIBLE = new ElementConditionDescriptor(
			new ElementVisibleCondition(LOCATOR),
			ElementVisibleCondition.class, "not_visible", true);
	public static final ElementConditionDescriptor CLICKABLE = new ElementConditionDescriptor(
			new ElementClickableCondition(LOCATOR),
			ElementClickableCondition.class, "clickable", false);
	public static final ElementConditionDescriptor NOT_CLICKABLE = new ElementConditionDescriptor(
			new ElementClickableCondition(LOCATOR),
			ElementClickableCondition.class, "not_clickable", true);
	public static final ElementConditionDescriptor SELECTED = new ElementConditionDescriptor(
			new ElementSelectedCondition(LOCATOR),
			ElementSelectedCondition.class, "selected", false);
	public static final ElementConditionDescriptor NOT_SELECTED = new ElementConditionDescriptor(
			new ElementSelectedCondition(LOCATOR),
			ElementSelectedCondition.class, "not_selected", true);
//==============================================================================
	private static List<ElementConditionDescriptor> DESCRIPTORS = new ArrayList<ElementConditionDescriptor>();
	static
	{
		DESCRIPTORS.add(EXISTS);
		DESCRIPTORS.add(NOT_EXISTS);
		DESCRIPTORS.add(VISIBLE);
		DESCRIPTORS.add(NOT_VISIBLE);
		DESCRIPTORS.add(CLICKABLE);
		DESCRIPTORS.add(NOT_CLICKABLE);
		DESCRIPTORS.add(SELECTED);
		DESCRIPTORS.add(NOT_SELECTED);
	}
}
