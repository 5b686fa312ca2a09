/*
 * Renders a data source as display text by using its own toString.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.trainer.playback.datasource2.DataSource;

public class DataSourceRenderer
{
	public static String renderToText(DataSource _source) {
		return _source.toString();
	}
}
