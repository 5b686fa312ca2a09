/*
 * Builds a metric-set analysis over the pages of an HTTP test case, with one sample per page. The
 * static factory defines seven per-page metrics, each with a display label and renderer, and reads
 * each page's values in page order into a new MetricSet. It then hands the definition and the
 * filled set to the inherited facade. The constructor only passes its arguments on, so a
 * definition and set built elsewhere can be wrapped the same way.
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

/**
 * A factory for creating TestcaseAnalysisFacade objects.
 */
public class TestcaseAnalysisFacade extends MetricSetAnalysisFacade
{
	/**
	 * Instantiates a new testcase analysis facade.
	 * 
	 * @param set_def the set_def
	 * @param set the set
	 */
	public TestcaseAnalysisFacade(MetricSetDefinition set_def, IMetricSet set)
	{
		// Both arguments go unchanged to MetricSetAnalysisFacade, which does all the analysis.
		super(set_def, set);
	}

	/**
	 * Creates the analysis facade.
	 * 
	 * @param testcase the testcase
	 * @return the testcase analysis facade
	 */
	public static TestcaseAnalysisFacade createAnalysisFacade(HTTPTestCase testcase)
	{
		MetricSetDefinition set_def = new MetricSetDefinition(0);
		// Definitions take indexes in the order they are added: title 0, duration 1, size 2,
		// status 3, urls 4, pagesize 5, think 6. The setMetric indexes below depend on this order.
		set_def.addDefinition(new CustomMetricDefinition("title", TextFactory.getText("Title"), null, null, false, MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("duration", TextFactory.getText("Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
		set_def.addDefinition(new CustomMetricDefinition("size", TextFactory.getText("Size"), null, null, true, BytesRenderer.INSTANCE));
		set_def.addDefinition(new CustomMetricDefinition("status", TextFactory.getText("Status"), null, null, true, MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("urls", TextFactory.getText("#_URLs"), null, null, true, MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("pagesize", TextFactory.getText("Page_Size"), null, null, true, BytesRenderer.INSTANCE));
		set_def.addDefinition(new CustomMetricDefinition("think", TextFactory.getText("Think_time"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));

		IMetricSet set = new MetricSet(set_def);
		// A test case with zero pages yields an empty set, but a facade is still returned.
		for (int i = 0; i < testcase.getNumberPages(); i++)
		{
			WebPage page = testcase.getPage(i);
			// The sample is sized from the definition count, so a new definition above adds a slot
			// that needs its own setMetric call.
			ISample sample = new Sample(set_def.getNumberDefinitions());

			sample.setMetric(0, testcase.getTitle(page));
			sample.setMetric(1, page.getDuration());
			sample.setMetric(2, page.getSize());
			// The status code comes from the page's own transaction, by way of its response status
			// line.
			sample.setMetric(3, page.getPageTransaction().getResponse().getStatusLine().getStatusCode());
			sample.setMetric(4, page.getCompositeSize());
			sample.setMetric(5, page.getPageTransaction().getMetrics().getSize());
			sample.setMetric(6, page.getTimeDelay());

			// Samples are added in page index order, so sample i describes page i.
			set.addSample(sample);
		}

		return new TestcaseAnalysisFacade(set_def, set);
	}
}
