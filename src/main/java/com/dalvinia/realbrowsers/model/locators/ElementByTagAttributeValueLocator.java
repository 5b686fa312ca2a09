/*
 * Selects an element by an attribute name and value that are both read from datasources at run
 * time. Because there are two sources, the single-source accessors are inert and getDatasources
 * reports both, name first. The value is turned into an XPath literal, while the name is placed
 * into the expression as given.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;

/**
 * This takes an element attribute name and value, and will select any HTML element that matches these.
 */
public class ElementByTagAttributeValueLocator extends BaseLocator
{
	private DataSource<RealBrowser> _name_source;
	private DataSource<RealBrowser> _value_source;

	private static final long serialVersionUID = 1073809107513490839L;
	
	
	
	public ElementByTagAttributeValueLocator(DataSource<RealBrowser> attribute_name, DataSource<RealBrowser> attribute_value)
	{
		_name_source = attribute_name;
		_value_source = attribute_value;
	}

	@Override
	public ElementByTagAttributeValueLocator replaceReferences(DataSourceReplacementContext<RealBrowser> references)
	{
		// Returns a new locator with both sources replaced instead of changing this one.
		return new ElementByTagAttributeValueLocator(_name_source.replaceReferences(references), _value_source.replaceReferences(references));
	}

	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext context)
			throws TestcaseFailure
	{
		String name = execution_context.getValueAsString(_name_source);
		String expression = execution_context.getValueAsString(_value_source);

		try
		{
			String xpath = "//*[@" + name + "=" + toXPathLiteral(expression) + "]";
			By id_tabpanel_or_tabpane = By.xpath(xpath);
			
			return new DOMElement(context.findElement(id_tabpanel_or_tabpane), this, getDescription(name, expression));
		}
		catch (NoSuchElementException exception)
		{
			// Both the name and the value go into the failure message, so the report shows what
			// was sought.
			throw new ElementLocatorFailure(getDescription(name, expression), exception);
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> collection)
	{
		collection.add(_name_source);
		collection.add(_value_source);
	}

	@Override
	public DataSource<RealBrowser> getDatasource()
	{
		// Returns null because there is no single datasource; callers that need the sources should
		// use getDatasources.
		return null;
	}

	@Override
	public void setDatasource(DataSource<RealBrowser> new_source)
	{
		// Do nothing.
	}

	public String getDescription(String name, String value)
	{
		return TextFactory.getText("ElementByTagAttributeValueLocator.description", new Object[] {name, value});
	}

	/**
	 * Uses double quotes when the text has none, otherwise single quotes, otherwise splits on
	 * double quotes with concat: a"b'c becomes concat("a",'"',"b'c"). A null text throws
	 * NullPointerException.
	 */
	private static String toXPathLiteral(String text)
	{
		if (text.indexOf('"') < 0)
			return "\"" + text + "\"";
		if (text.indexOf('\'') < 0)
			return "'" + text + "'";
		return "concat(\"" + text.replace("\"", "\",'\"',\"") + "\")";
	}

	@Override
	public String toString()
	{
		return "element[attribute " + _name_source + "=" + _value_source + "]";
	}
}
