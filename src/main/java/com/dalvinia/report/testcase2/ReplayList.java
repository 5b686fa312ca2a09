/*
 * Builds the legend table that maps run numbers to names for the replay trend tables. Row "0" is
 * always the original recording, followed by one row per replay numbered from "1". These numbers
 * match the column headers used by ReplayDurationTrendAnalysisFacade and
 * ReplaySizeTrendAnalysisFacade.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

public class ReplayList extends MetricSetAnalysisFacade
{
	public ReplayList(HTTPTestCase testcase)
	{
		int num_replays = testcase.getNumberReplays();

		MetricSetDefinition set_def = new MetricSetDefinition(0);
		set_def.addDefinition(new CustomMetricDefinition("number", TextFactory.getText("Number"), null, null, false, MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("name", TextFactory.getText("Name"), null, null, false, MetricRenderer.DEFAULT));

		IMetricSet set = new MetricSet(set_def);

		ISample sample = new Sample(set_def.getNumberDefinitions());
		
		// Numbers are stored as strings, and both columns use the default renderer.
		sample.setMetric(0, Integer.toString(0));
		sample.setMetric(1, TextFactory.getText("original_recording"));
		
		set.addSample(sample);
		
		// For 2 replays the table has three rows, numbered "0", "1" and "2"; with no replays it
		// holds only the original recording.
		for (int replay_num = 0; replay_num < num_replays; replay_num++)
		{
			HTTPTestCase replay = testcase.getReplayTestcase(replay_num);
			
			sample = new Sample(set_def.getNumberDefinitions());
			sample.setMetric(0, Integer.toString(replay_num + 1));
			sample.setMetric(1, replay.getName());
			
			set.addSample(sample);
		}
		
		setData(set_def, set);
	}
}
