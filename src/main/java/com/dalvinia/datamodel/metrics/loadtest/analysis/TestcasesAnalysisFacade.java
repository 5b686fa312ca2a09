package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

/**
 * Summary data for the testcases (profile entries) of a load test. One row per testcase: its
 * chart color, its name, its peak users and its total repeats.
 */
public class TestcasesAnalysisFacade extends MetricSetAnalysisFacade
{
    public TestcasesAnalysisFacade(LoadtestAnalysisFacade analysis)
    {
        _analysis = analysis;
        MetricSetDefinition set_def = getSetDefinitionTemplate();
        IMetricSet set = new MetricSet(set_def);
        for (ProfileEntryAnalysisFacade entry : analysis.getProfileEntries())
        {
            ISample sample = new Sample(set_def.getNumberDefinitions());
            sample.setMetric(0, entry.getColor());
            sample.setMetric(1, new ReportSectionLinkMetric(entry, entry.getName()));
            sample.setMetric(2, entry.getPeakUsersValue());
            sample.setMetric(3, entry.getTotalRepeatsValue());
            set.addSample(sample);
        }
        setData(set_def, set);
    }

    public LoadtestAnalysisFacade getTestAnalysis()
    {
        return _analysis;
    }

    /** @return table model of the testcases: color and name, e.g. as a chart legend */
    public MetricSetTabularModel getTestcaseListModel()
    {
        return new CustomMetricSetTabularModel(getSetDefinition(), getMetricSet(),
            new MetricDefinition[] { COLOR, NAME });
    }

    private static MetricSetDefinition getSetDefinitionTemplate()
    {
        MetricSetDefinition set_def = new MetricSetDefinition(0);
        set_def.addDefinition(COLOR);
        set_def.addDefinition(NAME);
        set_def.addDefinition(PEAK_USERS);
        set_def.addDefinition(REPEATS);
        return set_def;
    }

    private static final MetricDefinition COLOR = new CustomMetricDefinition("testcasecolor", "",
        TextFactory.getText("The_testcase_chart_color"), null, false, ColorDotRenderer.INSTANCE);
    private static final MetricDefinition NAME = new CustomMetricDefinition("testcasename",
        TextFactory.getText("Testcase"), null, null, false, ReportSectionLinkRenderer.INSTANCE);
    private static final MetricDefinition PEAK_USERS = new CustomMetricDefinition("testcasepeakusers",
        TextFactory.getText("Peak_Users"), null, null, true, MetricRenderer.DEFAULT);
    private static final MetricDefinition REPEATS = new CustomMetricDefinition("testcaserepeats",
        TextFactory.getText("Total_Repeats"), null, null, true, MetricRenderer.DEFAULT);

    private final LoadtestAnalysisFacade _analysis;
}
