/*
 * Builds a six-column table with one row per testcase from the single-user bandwidth analysis of a
 * baseline report model, and hands it to the inherited analysis facade. Each row holds the name,
 * the average bandwidth requirement, the network speed name, the testcase size, the estimated
 * duration and the repeat delay. The constructor builds the definitions first, fills the rows in
 * analyze(), and then calls setData. The setMetric indexes depend on the order in which the
 * definitions are added.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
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

        // Columns 0 to 5 follow this order of addDefinition calls; reordering them requires
        // matching indexes in analyze().
        MetricSetDefinition definition = new MetricSetDefinition(0);
        definition.addDefinition(getTestcaseNameDefinition());
        definition.addDefinition(getAvgBandConsumedDefinition());
        definition.addDefinition(getSpeedDefinition());
        definition.addDefinition(getSizeDefinition());
        definition.addDefinition(getDurationDefinition());
        definition.addDefinition(getRepeatDelayDefinition());
        MetricSet data = analyze(definition);
        
        setData(definition, data);
    }

    private MetricSet analyze(MetricSetDefinition definition)
    {
        MetricSet minimum_analysis = new MetricSet(definition);

        // Rows come from the single-user analysis, not the peak-user one used by
        // MinimumBandwidthAnalysisFacade; an empty array gives an empty set.
        BandwidthAnalysisTestcaseModel[] testcases =
            _model.getSingleUserAnalysis().getTestcaseBandwidthAnalysis();
        for (BandwidthAnalysisTestcaseModel testcase : testcases)
        {
            Sample testcase_analysis = new Sample(definition.getNumberDefinitions());
            testcase_analysis.setMetric(0, testcase.getName()); // TESTCASE
            testcase_analysis.setMetric(1, testcase.getBandwithReq()); // AVG BAND CONSUM
            testcase_analysis.setMetric(2, testcase.getEntry().getSpeed().getName()); // SPEED
            // Size, speed and repeat delay are read from the load profile entry behind the
            // testcase model, not from the bandwidth model itself.
            testcase_analysis.setMetric(3, testcase.getEntry().getTestcase().getSize()); // SIZE
            testcase_analysis.setMetric(4, testcase.getTestcaseDurationValue()); // DURATION
            // The delay is taken in milliseconds and is displayed by the same medium duration
            // renderer as column 4.
            testcase_analysis.setMetric(5, testcase.getEntry().getIterationDelayMs()); // REPEAT DELAY
            minimum_analysis.addSample(testcase_analysis);
        }

        return minimum_analysis;
    }

    private MetricDefinition getTestcaseNameDefinition()
    {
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
        // Rendered by BytesRenderer, the same renderer PageGoalsAnalysis uses for page sizes.
        return new CustomMetricDefinition("size", TextFactory.getText("Size_(bytes)"), null, null, true, BytesRenderer.INSTANCE);
    }
    
    private MetricDefinition getDurationDefinition()
    {
        // Duration and repeat delay share DurationRenderer.INSTANCE_MEDIUM, and their labels name
        // a minutes-and-seconds layout.
        return new CustomMetricDefinition("duration", TextFactory.getText("Estimated_Duration_(MM:SS)"), null, null, true, DurationRenderer.INSTANCE_MEDIUM);
    }

    private MetricDefinition getRepeatDelayDefinition()
    {
        return new CustomMetricDefinition("delay", TextFactory.getText("Repeat_Delay_(MM:SS)"), null, null, true, DurationRenderer.INSTANCE_MEDIUM);
    }

    private BaselineReportModel _model;
}
