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

/**
 * <p>Storage for static instances and static access to pre-defined Conditions.
 *
 * <p>Correlates Condition instances with description strings.
 *
 */
public class ElementConditionDescriptor
{
	/**
	 * All static member models (EXISTS, NOT_EXISTS, etc ...) that are
	 * available to use are identified using this list.
	 */
	private static List<ElementConditionDescriptor> DESCRIPTORS;
	
	/**
	 * Provides access to such static member models. See the class description for 
	 * more info.
	 * @return List<ElementConditionDescriptor>
	 */
	public static List<ElementConditionDescriptor> getAll()
	{
		// Returns the shared static list itself, not a copy, so changes made by a caller are seen
		// by every other caller. Each positive descriptor is followed by its inverted partner.
		return DESCRIPTORS;
	}

	/**
	 * The short description, which is
	 * the textual readout that the 
	 * user will see as the description
	 * of the action that will be taken.
	 * @return String - short description
	 */
	public String getShortDescription()
	{
		return TranslatableTemplate.getTitleString(getTemplateString());
	}
	
	/**
	 * The longer description, which is
	 * the textual readout that the 
	 * user will see as the description
	 * of the action that will be taken.
	 * @return String - description
	 */
	public String getDescription()
	{
		// For example, "WebdriverExpectedCondition.description.not_visible".
		return TextFactory.getText("WebdriverExpectedCondition.description." + _text_key);
	}
	
	public String getTemplateString()
	{
		// For example, "ElementCondition.exists". The short description is also derived from this
		// text.
		return TextFactory.getText("ElementCondition."+_text_key);
	}
	
	/**
	 * Whether this is inverted or not.
	 * @return boolean
	 */
	public boolean isInverted()
	{
		return _inverted;
	}
	
	/**
	 * Compares this condition descriptor to a condition to recognize
	 * whether this descriptor describes the given condition, by its
	 * class and inversion.
	 * @param c Condition reference to recognize or not.
	 * @return Whether this ConditionDescription describes the Condition.
	 */
	public boolean recognize(Condition c)
	{
		// Class alone cannot tell EXISTS from NOT_EXISTS, so the inversion flag must match too.
		// isInstance also accepts subclasses of _class.
		return _class.isInstance(c) && c.isInverted() == isInverted();
	}

	
	/**
	 * Always returns a fresh copy of the prototype, with this descriptor's class and inversion. If
	 * given a StepCompletionModel or an ElementCondition, the copy takes over that condition's
	 * locator object, so changing the condition type keeps the chosen element. Any other object,
	 * including null, gives a copy with the blank id locator.
	 */
	public ElementCondition matchPrototype(Object o)
	{
		ElementCondition from = null;
		if ( o instanceof StepCompletionModel)
		{
			o = ((StepCompletionModel)o).getCondition();
		}
		if ( o instanceof ElementCondition ) from = ((ElementCondition) o);

		if ( from == null)
		{
			// No existing object, just clone the prototype.
			return SerializationUtils.clone(_prototype);
		}

		// The copy is made by serialization, so the prototype and its locator must be fully
		// Serializable.
		ElementCondition to = SerializationUtils.clone(_prototype);

		// Retain the locator info from the existing object.
		to.setLocator(from.getLocator());

		return to;
	}

	public ElementConditionDescriptor(ElementCondition prototype, Class<? extends ElementCondition> implementing_class , String text_key, boolean inverted)
	{
		_prototype = prototype;
		_class = implementing_class;
		_text_key = text_key;
		_inverted = inverted;

		// Overwrites the locator passed in with an id locator whose value is blank. Prototypes
		// therefore carry no real element until matchPrototype supplies one.
		_prototype.setLocator(new ElementIdLocator(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "")));

		// The prototype's inversion must match _inverted, or recognize() would reject copies made
		// from it.
		_prototype.setInverted(inverted);
	}
	
	/**
	 * The name key to be used to identify the text for the description 
	 * of this condition.
	 */
	private String _text_key;
	
	/**
	 * Whether or not this condition, as instantiated, is inverted from its natural descriptions
	 * of it not EXISTS or of it not VISIBLE.
	 * This is needed so that a condition descriptor can be identified for the purpose of
	 * recognizing an existing condition in order to match it's description.
	 */
	private boolean _inverted;

	private ElementCondition _prototype;
	
	/**
	 * The implementing class of this condition, so that a given condition
	 * instance can be recognized by an instance of this ConditionDescription.
	 */
	private Class<? extends ElementCondition> _class;
		
	/**
	 * The predefined static instances created by this class.
	 */
	
	private static final ElementLocator LOCATOR = new ElementIdLocator(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(),
			"id"));
	
	/**
	 * Each descriptor needs its own prototype instance, because the constructor changes the
	 * prototype's locator and inversion.
	 */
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
	
	/**
	 * This block must stay after the constants above, or it would add nulls. The order of these
	 * adds is the order getAll() returns.
	 */
	static
	{
		DESCRIPTORS = new ArrayList<ElementConditionDescriptor>();
		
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
