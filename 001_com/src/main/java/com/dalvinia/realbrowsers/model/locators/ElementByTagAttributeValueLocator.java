/*
 * Locates the first element in document order whose attribute, named by one datasource, equals the
 * value from a second datasource. locate resolves both strings and turns the value into an XPath
 * string literal. A failed lookup becomes an ElementLocatorFailure that carries the Selenium
 * cause. Because there are two sources, the single-datasource accessors return null or ignore
 * their input, while getDatasources reports both.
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
		return new ElementByTagAttributeValueLocator(_name_source.replaceReferences(references), _value_source.replaceReferences(references));
	}
	
	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context) throws TestcaseFailure
	{
		String name = execution_context.getValueAsString(_name_source);
		String value = execution_context.getValueAsString(_value_source);
		try
		{
			return new DOMElement(search_context.findElement(By.xpath("//*[@"+name+"="+toXPathLiteral(value)+"]")), this, getDescription(name,value));
		}
		catch(NoSuchElementException nsee)
		{
			throw new ElementLocatorFailure(getDescription(name,value),nsee);
		}
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		sources.add(_name_source);
		sources.add(_value_source);
	}
	
	@Override
	public DataSource<RealBrowser> getDatasource()
	{
		return null;
	}
	
	@Override
	public void setDatasource(DataSource<RealBrowser> datasource)
	{
		// Does nothing: this locator uses two datasources
	}
	
	/**
	 * This overload builds every description in this class, so the inherited one-argument form,
	 * which falls back on getDatasource() when given null, is not used here.
	 */
	public String getDescription(String name, String value)
	{
		return TextFactory.getText("ElementByTagAttributeValueLocator.description", new Object[]{ name, value });
	}
	
	/**
	 * Picks a quoting the text cannot break: double quotes if it has none, else single quotes if
	 * it has none, else a concat() that emits each double quote as a single-quoted piece, so a"b'c
	 * becomes concat("a",'"',"b'c").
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
		return "element[attribute "  +_name_source + "=" + _value_source+"]";
	}
}
