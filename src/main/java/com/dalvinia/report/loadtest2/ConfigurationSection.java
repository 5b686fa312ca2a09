/*
 * Fills the load configuration section's template data from a load test analysis. When the result
 * has compacted test plan steps, it publishes keyed values for each step plus a list of the step
 * ids. Otherwise it sets old_profile and publishes the older duration and user-ramp strings from
 * the analysis configuration. Both paths then add the testcase table, built from the analysis's
 * profile entry provider.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.factories.TestPlanStepCompactor;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationSection extends ReportSection
  {
    private LoadtestAnalysisFacade _analysis;

    public ConfigurationSection(ReportSection parent, LoadtestAnalysisFacade analysis)
      {
        super(parent, REPORT_ID);
        _analysis = analysis;
      }

    protected String getTemplateName()
      { return "loadtest/Configuration.html"; }

    public String getTitle()
      { return TextFactory.getText("Load_Configuration"); }

    public String getDescription()
      { return TextFactory.getText("ConfigurationSection.description"); }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
      {
        // The superclass fills its values first, and this method adds to the same provider.
        super.initializeDataProvider(provider);

        // The raw plan steps pass through the compactor. A null or empty result selects the
        // old-profile branch below.
        List<IHumanReadableTestPlanStep> steps = TestPlanStepCompactor.compact(_analysis.getResult().getTestPlanSteps());
        if (steps != null && steps.size() > 0)
          {
            provider.addBoolean("old_profile", false);

            List<String> step_ids = new ArrayList<String>();
            int index = 0;
            for (IHumanReadableTestPlanStep step : steps)
              {
                // Ids run step0, step1 and so on in list order. Each id prefixes that step's keys,
                // for example step2.start_time.
                String step_id = "step" + index;
                step_ids.add(step_id);

                String start_time = DateUtil.toDurationString(step.getStartTimeMillis(), 3);
                // toDurationString can return an empty string. For the start time it is replaced
                // by 0:00 so the value is never blank. The duration below gets no such fallback.
                if (start_time.length() == 0)
                  start_time = "0:00";

                provider.addString(step_id + ".start_time", start_time);
                provider.addString(step_id + ".description", step.getName());
                provider.addString(step_id + ".duration", DateUtil.toDurationString(step.getDurationMillis(), 3));

                ++index;
              }

            // The ordered id list lets the template look up each step's keys.
            provider.addStringList("step_list", step_ids);
          }
        else
          {
            provider.addBoolean("old_profile", true);

            provider.addString("test_duration", _analysis.getConfig().getTestDuration());
            provider.addString("start_users", _analysis.getConfig().getStartUsers());
            provider.addString("increment", _analysis.getConfig().getIncrementDescription());
            provider.addString("limit_users", _analysis.getConfig().getLimitToUsers());
            // The estimated end-user count arrives as a long, so it is formatted here, unlike the
            // other values, which already come back as strings.
            provider.addString("est_users", NumberUtil.formatInteger(_analysis.getConfig().getEstimatedEndUsers()));
          }

        provider.addTable("testcase_table",
                          new TabularDataListProvider(_analysis.getProfileEntryProvider(), 
                                                      getReport().getMetricRenderingContext()));
      }

    /**
     * Given to the superclass as this section's id.
     */
    public static final String REPORT_ID = "configuration";
  }
