package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * A locator whose search value comes from one datasource.
 */
public interface ElementLocatorWithSingleDatasource extends ElementLocator
{
	public DataSource<RealBrowser> getDatasource();

	public void setDatasource(DataSource<RealBrowser> source);
}
