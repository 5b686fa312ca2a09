/*
 * Turns the model's peak-user bandwidth analysis into a four-column metric set with one row per
 * testcase, and hands it to the MetricSetAnalysisFacade base so callers can obtain a table model.
 * The constructor fixes the column order: testcase name, average bandwidth consumed, users and
 * simulated network speed. It then builds the samples against that definition and stores both with
 * setData.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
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
        // Columns are addressed by position in analyze, so the addDefinition order here must match
        // the setMetric indexes 0 to 3 used there.
        MetricSetDefinition set_def = new MetricSetDefinition(0);
        set_def.addDefinition(getTestcaseNameDefinition());
        set_def.addDefinition(getAvgBandConsumedDefinition());
        set_def.addDefinition(PredefinedMetricDefinition.USERS);
        set_def.addDefinition(getSpeedDefinition());
        // _model must already be assigned at this point, because analyze reads it.
        IMetricSet set = analyze(set_def);
        setData(set_def,set);
    }

    /**
     Build one sample per testcase with: testcase name, bandwidth required, number of users
     and simulated user network speed.
     */

    private IMetricSet analyze(MetricSetDefinition set_def)
    {
        IMetricSet metric_set = new MetricSet(set_def);
        for (BandwidthAnalysisTestcaseModel testcase_model : _model.getPeakUserAnalysis().getTestcaseBandwidthAnalysis())
        {
            // Each sample is sized from the definition, so a column added above also needs a
            // matching setMetric call here.
            ISample sample = new Sample(set_def.getNumberDefinitions());
            sample.setMetric(0,testcase_model.getName());
            long      bandwidth = testcase_model.getBandwithReq();
            // The bandwidth is stored as a raw long; the column's BandwidthRenderer.INSTANCE_BYTES
            // renderer formats it for display.
            sample.setMetric(1,bandwidth);
            int users = testcase_model.getNumberUsersValue();
            sample.setMetric(2,users);
            // Only the speed setting's name is stored, so this column holds text rather than a
            // number.
            sample.setMetric(3,testcase_model.getEntry().getSpeed().getName());
            metric_set.addSample(sample);
        }
        return metric_set;
    }

    private MetricDefinition getTestcaseNameDefinition()
    { return new CustomMetricDefinition("testcase",TextFactory.getText("Testcase"),null,null,false, MetricRenderer.DEFAULT); }
    private MetricDefinition getAvgBandConsumedDefinition()
    { return new CustomMetricDefinition("bandwidth",TextFactory.getText("Avg_Bandwidth_Consumed"),null,null,true, BandwidthRenderer.INSTANCE_BYTES); }
    private MetricDefinition getSpeedDefinition()
    { return new CustomMetricDefinition("speed",TextFactory.getText("Simulated_User_Network_Speed"),null,null,true, MetricRenderer.DEFAULT); }

    private BaselineReportModel _model;
}
