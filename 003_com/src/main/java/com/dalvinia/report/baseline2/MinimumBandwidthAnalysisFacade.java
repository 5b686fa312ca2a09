/*
 * Builds a four-column table with one row per testcase from the peak-user bandwidth analysis of a
 * baseline report model, and hands it to the inherited analysis facade. The constructor first
 * builds the column definitions, then fills the rows in analyze(), then passes both to setData.
 * Each row holds the testcase name, its average bandwidth requirement, the user count and the name
 * of the simulated network speed. The column indexes written in analyze() depend on the order in
 * which the definitions are added.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.report.baseline.BandwidthAnalysisTestcaseModel;
import com.dalvinia.report.baseline.BaselineReportModel;

public class MinimumBandwidthAnalysisFacade extends MetricSetAnalysisFacade
{
    public MinimumBandwidthAnalysisFacade(BaselineReportModel model)
    {
        _model = model;

        // Columns 0 to 3 come from this order of addDefinition calls, so any reordering needs
        // matching setMetric indexes in analyze().
        MetricSetDefinition definition = new MetricSetDefinition(0);
        definition.addDefinition(getTestcaseNameDefinition());
        definition.addDefinition(getAvgBandConsumedDefinition());
        definition.addDefinition(PredefinedMetricDefinition.USERS);
        definition.addDefinition(getSpeedDefinition());
        // Runs only once the definition is complete, because each Sample is sized from
        // getNumberDefinitions().
        MetricSet data = analyze(definition);
        
        setData(definition, data);
    }

    private MetricSet analyze(MetricSetDefinition definition)
    {
        MetricSet minimum_analysis = new MetricSet(definition);

        // Rows come from the peak-user analysis, in array order, one per testcase; an empty array
        // leaves the set with no samples.
        BandwidthAnalysisTestcaseModel[] testcases =
            _model.getPeakUserAnalysis().getTestcaseBandwidthAnalysis();
        for (BandwidthAnalysisTestcaseModel testcase : testcases)
        {
            Sample testcase_analysis = new Sample(definition.getNumberDefinitions());
            testcase_analysis.setMetric(0, testcase.getName()); // TESTCASE
            testcase_analysis.setMetric(1, testcase.getBandwithReq()); // AVG BAND CONSUM
            testcase_analysis.setMetric(2, testcase.getNumberUsersValue()); // USERS
            testcase_analysis.setMetric(3, testcase.getEntry().getSpeed().getName()); // SPEED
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
        // The bandwidth column is rendered with the bytes-based bandwidth renderer; the flag is
        // false only for the name column.
        return new CustomMetricDefinition("bandwidth", TextFactory.getText("Avg_Bandwidth_Consumed"), null, null, true, BandwidthRenderer.INSTANCE_BYTES);
    }

    private MetricDefinition getSpeedDefinition()
    {
        return new CustomMetricDefinition("speed", TextFactory.getText("Simulated_User_Network_Speed"), null, null, true, MetricRenderer.DEFAULT);
    }
    
    private BaselineReportModel _model;
}
