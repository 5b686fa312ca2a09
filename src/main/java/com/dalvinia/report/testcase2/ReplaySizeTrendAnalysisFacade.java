/*
 * Builds a table with one row per page of a test case for charting how page total sizes change
 * across replays. Rows hold a color code chosen by page index, the page title, the original total
 * size, and one size per replay rendered as bytes. Replay pages are matched by position.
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
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;

/**
 * Constructs a data model for charting size trends.
 *
 */
public class ReplaySizeTrendAnalysisFacade
   extends MetricSetAnalysisFacade
{
   public ReplaySizeTrendAnalysisFacade(HTTPTestCase testcase)
   {
      int num_replays = testcase.getNumberReplays();
      MetricSetDefinition set_def = new MetricSetDefinition(0);
      set_def.addDefinition(new CustomMetricDefinition("color", "", null,
         null, false, ColorDotRenderer.INSTANCE));
      set_def.addDefinition(new CustomMetricDefinition("title",
         TextFactory.getText("Web_Page"), null, null, false,
         MetricRenderer.DEFAULT));
      // Headers run "0" for the original and "1" to N for the replays. With 3 replays there are 6
      // columns, from color through size3.
      set_def.addDefinition(new CustomMetricDefinition("size",
         Integer.toString(0), null, null, true, BytesRenderer.INSTANCE));
      for (int i=0; i<num_replays; i++) {
         set_def.addDefinition(new CustomMetricDefinition("size" +
            (i+1),
            Integer.toString(i+1), null, null, true, BytesRenderer.INSTANCE));
      }
      IMetricSet set = new MetricSet(set_def);
      for (int page_num=0; page_num<testcase.getNumberPages(); page_num++) {
         WebPage page = testcase.getPage(page_num);
         ISample sample = new Sample(set_def.getNumberDefinitions());
         sample.setMetric(0,
            WpiChartFactory.getDefaultColorHtmlCode(page_num));
         sample.setMetric(1, testcase.getTitle(page));
         sample.setMetric(2, page.getTotalSize());
         for (int replay_num=0; replay_num<num_replays; replay_num++) {
            HTTPTestCase replay = testcase.getReplayTestcase(replay_num);
            try {
               WebPage replay_page = replay.getPage(page_num);
               // Replay r fills index r+3. A replay lacking this page index throws
               // IndexOutOfBoundsException, which leaves its cell unset.
               sample.setMetric(replay_num+3, replay_page.getTotalSize());
            } catch (IndexOutOfBoundsException e) {
               continue;
            }
         }
         // Every page of the original gets a row, even if no replay has that page.
         set.addSample(sample);
      }
      setData(set_def, set);
   }
}
