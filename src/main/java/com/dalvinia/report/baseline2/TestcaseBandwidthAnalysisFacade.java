/*
 * Builds a six-column metric table with one row per testcase of the model's single-user bandwidth
 * analysis. The constructor defines the columns, fills a MetricSet from the model, and passes both
 * to the inherited setData, so all data is computed once at construction and later readers get the
 * finished table. Each column pairs an id and a localized header with a renderer that formats the
 * raw value as bandwidth, bytes, a medium duration or plain text.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.report.baseline.BandwidthAnalysisTestcaseModel;
import com.dalvinia.report.baseline.BaselineReportModel;

public class TestcaseBandwidthAnalysisFacade extends MetricSetAnalysisFacade
{
	public TestcaseBandwidthAnalysisFacade(BaselineReportModel model)
	{
		_model = model;
		
		// Definitions are added in the same order as the sample indexes written in analyze: name
		// 0, bandwidth 1, speed 2, size 3, duration 4 and delay 5. Reordering these lines without
		// changing analyze would put values under the wrong headers.
		MetricSetDefinition set_def = new MetricSetDefinition(0);	
		set_def.addDefinition(getTestcaseNameDefinition());
		set_def.addDefinition(getAvgBandConsumedDefinition());
		set_def.addDefinition(getSpeedDefinition());
		set_def.addDefinition(getSizeDefinition());
		set_def.addDefinition(getDurationDefinition());
		set_def.addDefinition(getRepeatDelayDefinition());
		
		IMetricSet set = analyze(set_def);
		setData(set_def, set);
	}
	
	private IMetricSet analyze(MetricSetDefinition set_def)
	{
		IMetricSet metric_set = new MetricSet(set_def);
		for (BandwidthAnalysisTestcaseModel testcase_model : _model.getSingleUserAnalysis().getTestcaseBandwidthAnalysis())
		{
			// Each sample is sized from the definition count, six here, so every index from 0 to 5
			// below has a slot.
			ISample sample = new Sample(set_def.getNumberDefinitions());
			sample.setMetric(0, testcase_model.getName());
			long bandwidth = testcase_model.getBandwithReq();
			sample.setMetric(1, bandwidth);
			sample.setMetric(2, testcase_model.getEntry().getSpeed().getName());
			// The entry's testcase is cast to HTTPTestCase to read its size, so an entry holding
			// any other testcase type makes this throw ClassCastException.
			sample.setMetric(3, ((HTTPTestCase) testcase_model.getEntry().getITestcase()).getSize());
			sample.setMetric(4, testcase_model.getTestcaseDurationValue());
			sample.setMetric(5, testcase_model.getEntry().getIterationDelayMs());
			metric_set.addSample(sample);
		}	
		return metric_set;
	}
	
	private MetricDefinition getTestcaseNameDefinition()
	{
		// Only this column passes false as the fifth argument, and it uses the default renderer
		// for the plain name string.
		return new CustomMetricDefinition("testcase", TextFactory.getText("Testcase"), null, null, false, MetricRenderer.DEFAULT);
	}

	private MetricDefinition getAvgBandConsumedDefinition()
	{
		return new CustomMetricDefinition("bandwidth", TextFactory.getText("Avg_Bandwidth_Consumed"), null, null, true, BandwidthRenderer.INSTANCE_BYTES);
	}
	
	private MetricDefinition getSpeedDefinition()
	{
		return new CustomMetricDefinition("speed", TextFactory.getText("Simulated_User_Network_Speed"), null, null, true, MetricRenderer.DEFAULT);
	}

	private MetricDefinition getSizeDefinition()
	{
		return new CustomMetricDefinition("size", TextFactory.getText("Size_(bytes)"), null, null, true, BytesRenderer.INSTANCE);
	}
	
	private MetricDefinition getDurationDefinition()
    {
		return new CustomMetricDefinition("duration", TextFactory.getText("Estimated_Duration_(MM:SS)"), null, null, true, DurationRenderer.INSTANCE_MEDIUM);
    }
	
	private MetricDefinition getRepeatDelayDefinition()
    {
		return new CustomMetricDefinition("delay", TextFactory.getText("Repeat_Delay_(MM:SS)"), null, null, true, DurationRenderer.INSTANCE_MEDIUM);
    }

	private BaselineReportModel _model;
}
