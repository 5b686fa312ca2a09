/*
 * Builds a table with one row per HTTP transaction of a single web page, filled from the
 * transaction's metrics and its response status. The column definition is static: the first
 * instance creates it and later ones share it, so the indexes written in the loop must stay in the
 * order the definitions are added. The test case and page are kept only so that getTitle can name
 * the page.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.net.WebPage;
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
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.net.http.HttpTransaction;

public class PageAnalysisFacade extends MetricSetAnalysisFacade
{
	public PageAnalysisFacade(HTTPTestCase testcase, WebPage page)
	{
		_testcase = testcase;
		_page = page;
		
		// Later instances skip this block and reuse the definition built here, including the
		// header text that TextFactory returned at that time.
		if (SET_DEF == null)
		{
			SET_DEF = new MetricSetDefinition(0);
			SET_DEF.addDefinition(new CustomMetricDefinition("title", TextFactory.getText("Title"), null, null, false, MetricRenderer.DEFAULT));
			SET_DEF.addDefinition(new CustomMetricDefinition("duration", TextFactory.getText("Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
			SET_DEF.addDefinition(new CustomMetricDefinition("size", TextFactory.getText("Total_size"), null, null, true, BytesRenderer.INSTANCE));
			SET_DEF.addDefinition(new CustomMetricDefinition("status", TextFactory.getText("Status"), null, null, true, MetricRenderer.DEFAULT));
			SET_DEF.addDefinition(new CustomMetricDefinition("reqsize", TextFactory.getText("Request_Size"), null, null, true, BytesRenderer.INSTANCE));
			SET_DEF.addDefinition(new CustomMetricDefinition("ressize", TextFactory.getText("Response_Size"), null, null, true, BytesRenderer.INSTANCE));
			SET_DEF.addDefinition(new CustomMetricDefinition("reqdur", TextFactory.getText("Request_Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
			SET_DEF.addDefinition(new CustomMetricDefinition("resdur", TextFactory.getText("Response_Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
			SET_DEF.addDefinition(new CustomMetricDefinition("ttfb", TextFactory.getText("TTFB"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
		}
		
		IMetricSet set = new MetricSet(SET_DEF);
		
		// Transactions are read by position from index 0 up to getCompositeSize() - 1; a page with
		// no transactions yields an empty table.
		for (int i = 0; i < page.getCompositeSize(); i++)
		{
			HttpTransaction txn = page.getTransaction(i);
			ISample sample = new Sample(SET_DEF.getNumberDefinitions());

			// The indexes follow the definition order: 0 title, 1 duration, 2 size, 3 status, 4
			// and 5 request and response size, 6 and 7 request and response duration, 8 time to
			// first byte.
			sample.setMetric(0, testcase.getTitle(txn)); 
			sample.setMetric(1, txn.getMetrics().getDuration());
			sample.setMetric(2, txn.getMetrics().getSize());
			// Without a response the status cell (column 3) is left unset, while every other
			// metric is still filled.
			if (txn.getResponse() != null)
				sample.setMetric(3, txn.getResponse().getStatusLine().getStatusCode());
			sample.setMetric(4, txn.getMetrics().getRequestSize());
			sample.setMetric(5, txn.getMetrics().getResponseSize());
			sample.setMetric(6, txn.getMetrics().getRequestDuration());
			sample.setMetric(7, txn.getMetrics().getResponseDuration());
			sample.setMetric(8, txn.getMetrics().getTimeToFirstByte());

			set.addSample(sample);
		}
		
		setData(SET_DEF, set);	}
	
	public String getTitle()
	{
		return _testcase.getTitle(_page);
	}
		
	private HTTPTestCase _testcase;
	private WebPage _page;

	private static MetricSetDefinition SET_DEF = null;
}
