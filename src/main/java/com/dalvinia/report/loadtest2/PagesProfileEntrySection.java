/*
 * Builds a compound section for one profile entry. The constructor adds a TestcaseSection first
 * and then one PagesPageSection for each page of the entry, in the order getPages returns them, so
 * the testcase part always comes before the page parts. The title joins the localized Testcase:
 * label to the entry name.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

/**
 * This section acts as a compound subsection within the Pages report,
 * presenting all the analysis for one profile entry.
 */
public class PagesProfileEntrySection extends CompoundSection 
{
  /**
   * Kept only for the title. The analysis is handed to the subsections and is not stored.
   */
  private ProfileEntryAnalysisFacade _entry;
  
  static public final String REPORT_ID = "pages-profile";
  
  public PagesProfileEntrySection(ReportSection parent, 
                                  LoadtestAnalysisFacade analysis, 
                                  ProfileEntryAnalysisFacade entry)
  {
    super(parent, REPORT_ID);
    
    _entry = entry;

    addSection(new TestcaseSection(this, analysis, entry));
    
    for(PageStepAnalysisFacade page : entry.getPages())
    {
      addSection(new PagesPageSection(this, analysis, entry, page));
    }
  }
  
  protected String getTemplateName() { return "loadtest/Pages-ProfileEntry.html"; }
  
  public String getTitle()
  {
    return TextFactory.getText("Testcase:") + " " + _entry.getName();
  }
}
