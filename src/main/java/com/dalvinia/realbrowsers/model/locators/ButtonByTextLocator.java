/*
 * A deprecated variant of the text locator that keeps its own datasource field and renders as
 * "button[...]"; the lookup itself comes from ByTextLocator.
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
		_source = source;
	}

	/**
	 * The inherited locate reads its value through this override, so setDatasource here changes
	 * what the lookup searches for.
	 */
	@Override
	public DataSource getDatasource()
	{
		return _source;
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> collection)
	{
		collection.add(_source);
	}

	@Override
	public void setDatasource(DataSource new_source)
	{
		_source = new_source;
	}

	@Override
	public String toString()
	{
		return "button[" + _source.toString() + "]";
	}
}
