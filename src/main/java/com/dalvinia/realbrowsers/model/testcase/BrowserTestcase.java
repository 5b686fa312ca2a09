package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/**
 * A testcase that is replayed in a real browser. It has a name, a default duration goal for its
 * measured steps, and datasources that its steps read.
 */
public abstract class BrowserTestcase implements ITestcase, Serializable
{
	@Override
	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * @return the number of measured statistics (pages) one run produces
	 */
	public abstract int getNumberStats();

	/**
	 * Adds every datasource the testcase reads to {@code sources}.
	 */
	public abstract void getDatasources(Collection<DataSource<RealBrowser>> sources);

	/**
	 * Replaces the datasources of the testcase as the context says.
	 */
	public abstract void replaceDatasources(DataSourceReplacementContext<RealBrowser> references);

	/**
	 * Measured steps without a goal of their own get the application's default page goal.
	 */
	@Override
	public PageDurationGoal getDefaultDurationGoal()
	{
		return PageDurationGoal.getDefault();
	}

	private String _name;

	private static final long serialVersionUID = -4461829187093517410L;
}
