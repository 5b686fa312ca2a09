/*
 * Builds a table of page durations that compares the original recording with each of its replays,
 * one row per page of the test case. The columns are a color dot, the page title, the original
 * duration headed "0", and then one duration column per replay headed "1" to "n". Each row reads
 * the page at the same index from every replay, and the filled set is handed to the base class
 * through setData.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;

public class ReplayDurationTrendAnalysisFacade extends MetricSetAnalysisFacade
{
	public ReplayDurationTrendAnalysisFacade(HTTPTestCase testcase)
	{
		int num_replays = testcase.getNumberReplays();

		MetricSetDefinition set_def = new MetricSetDefinition(0);
		set_def.addDefinition(new CustomMetricDefinition("color", "", null, null, false, ColorDotRenderer.INSTANCE));
		set_def.addDefinition(new CustomMetricDefinition("title", TextFactory.getText("Web_Page"), null, null, false, MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("duration", Integer.toString(0), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
		// With 2 replays this adds columns headed "1" and "2", giving 5 columns in all, so replay
		// index r lands in column r + 3.
		for (int i = 0; i < num_replays; i++)
			set_def.addDefinition(new CustomMetricDefinition("duration" + (i + 1), Integer.toString(i + 1), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));

		IMetricSet set = new MetricSet(set_def);
		
		for (int page_num = 0; page_num < testcase.getNumberPages(); page_num++)
		{
			WebPage page = testcase.getPage(page_num);

			ISample sample = new Sample(set_def.getNumberDefinitions());
			
			// The color is picked from the page index, not from the page object.
			sample.setMetric(0, WpiChartFactory.getDefaultColorHtmlCode(page_num));
			sample.setMetric(1, testcase.getTitle(page));
			sample.setMetric(2, page.getDuration());
				
			for (int replay_num = 0; replay_num < num_replays; replay_num++)
			{
				HTTPTestCase replay = testcase.getReplayTestcase(replay_num);
				// Replays are matched to the original by page index. A replay with fewer pages
				// throws IndexOutOfBoundsException, and that cell is left unset while the other
				// replays still fill theirs.
				try
				{
					WebPage replay_page = replay.getPage(page_num);
					sample.setMetric(replay_num + 3, replay_page.getDuration());
				}
				catch (IndexOutOfBoundsException ex)
				{
					// Skip: missing page
				}
			}
			
			set.addSample(sample);
		}
		
		setData(set_def, set);
	}
}
