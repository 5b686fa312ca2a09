/*
 * Deprecated text locator that renders itself as button[...] and keeps its own datasource field;
 * the inherited locate reads the search text through getDatasource, so it uses this field.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

@Deprecated
public class ButtonByTextLocator extends ByTextLocator
{
	private DataSource _source;
	
	private static final long serialVersionUID = -5077925170162913032L;

	private ButtonByTextLocator(DataSource source)
	{
		super(source);
		// The parent's field and this one both start with the same source.
		_source = source;
	}
	
	@Override
	public DataSource getDatasource()
	{
		return _source;
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		sources.add(_source);
	}
	
	@Override
	public void setDatasource(DataSource source)
	{
		_source = source;
	}
	
	@Override
	public String toString()
	{
		return "button[" + _source.toString() + "]";
	}

}
