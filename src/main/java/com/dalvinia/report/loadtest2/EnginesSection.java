/*
 * Groups one EnginesMetricSection per engine metric under the load engines heading. Five metrics
 * are always added. Four more are added, in a fixed order, only when the first engine metric set
 * definition contains them. If getEngineMetricDefinition(0) returns null, the first
 * findDefinitionIndex call throws.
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
    public static final String REPORT_ID = "engines";

    public EnginesSection(ReportSection parent, LoadtestAnalysisFacade analysis)
      {
        super(parent, REPORT_ID);

        // default metrics
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_USERS));
        // Sections appear in the order they are added, so these five always come before the
        // optional ones.
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_TOTAL_CAP));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.CPU_PCT));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.VM_MEMORY_PCT));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.MEMORY_PCT));

        // optional metrics
        EngineMetricSetDefinition set_def = analysis.getResult().getDefinition().getEngineDefinition().getEngineMetricDefinition(0);

        // findDefinitionIndex gives a negative value when the metric is absent, so a section is
        // added only for a metric the definition contains.
        if (set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) >= 0)
          addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.DISK_PCT_IOTIME));

        if (set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN) >= 0)
          addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN));

        if (set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT) >= 0)
          addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT));

        if (set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT) >= 0)
           addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.CPU_STEAL_PCT));

       // Set once every child has been added; the group is not shown inside its parent.
       setShowInParent(false);
     }

    public String getTitle()
      { return TextFactory.getText("Load_Engines"); }

    /**
     * The heading is the same localized text as the title.
     */
    public String getHeading()
      { return getTitle(); }

    public String getDescription()
      { return TextFactory.getText("EnginesSection.description"); }

    protected String getTemplateName()
      { return "loadtest/Engines.html"; }

    /**
     * Only delegates to the superclass and adds no data of its own.
     */
    protected void registerData(HashMap report_data)
      {
        super.registerData(report_data);
      }

  }
