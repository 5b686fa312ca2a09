/*
 * Groups the detailed metric sections of a load test report. A top-level metrics section is always
 * added first. Unless the load profile collects bandwidth metrics only, it is followed by a
 * testcase summary and then one pages section per profile entry, in the analysis's order.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class DetailedMetricsSection extends CompoundSection
  {
    public static final String REPORT_ID = "metrics";

    public DetailedMetricsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
      {
        super(parent, REPORT_ID);

        addSection(new TopLevelMetricsSection(this, analysis));
        
        // Read from the load profile's metric collection config. When this is true, only the
        // top-level section is added.
        boolean bandwith_test = analysis.getResult().getLoadProfile().
                                   getMetricCollectionConfig().isBandwidthMetricsOnly();
        
        if (!bandwith_test)
            {
              addSection(new TestcasesSummarySection(this, analysis));

              for (ProfileEntryAnalysisFacade entry : analysis.getProfileEntries())
                {
                  addSection(new PagesProfileEntrySection(this, analysis, entry));
                }
            }

        // Set after the children are added; marks this group as not shown inside its parent.
        setShowInParent(false);
      }

    public String getTitle()
      { return TextFactory.getText("Detailed_Metrics"); }

    /**
     * This group always reports itself as expanded by default.
     */
    public boolean isExpandedByDefault()
      { return true; }

  }
