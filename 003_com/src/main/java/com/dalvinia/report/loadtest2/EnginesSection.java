/*
 * Groups one EnginesMetricSection per engine metric under a compound section that uses the Engines
 * template. Users, total capacity, CPU and memory are always added. Bandwidth in, bandwidth out
 * and CPU steal are added only when the first engine's metric set definition contains them. After
 * all subsections are added, setShowInParent(false) is called.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class EnginesSection extends CompoundSection
{

    public final static String REPORT_ID = "engines";

    public EnginesSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);
        // Subsections are added in this fixed order, always-present metrics first and optional
        // ones last.
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_USERS));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_TOTAL_CAP));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.CPU_PCT));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.MEMORY_PCT));

        // These are not always available
        EngineMetricSetDefinition engine_def = analysis.getResult().getDefinition().getEngineDefinition().getEngineMetricDefinition(0);
        // Only engine metric definition 0 is checked. Each optional metric is therefore added for
        // all engines or for none, based on that one definition. A negative index means the metric
        // is absent.
        if (engine_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN));
        }

        if (engine_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT));
        }

        if (engine_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.CPU_STEAL_PCT));
        }

        // Called after every subsection has been added.
        setShowInParent(false);
    }

    public String getTitle()
    {
        return TextFactory.getText("Load_Engines");
    }

    public String getHeading()
    {
        return getTitle();
    }

    public String getDescription()
    {
        return TextFactory.getText("EnginesSection.description"); //$NON-NLS-1$
    }

    protected String getTemplateName()
    {
        return "loadtest/Engines.html";
    }

    /**
     * Adds nothing beyond what the parent class registers.
     */
    protected void registerData(HashMap data)
    {
        super.registerData(data);
    }
}
