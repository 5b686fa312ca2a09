/*
 * Builds the report section for one profile entry (testcase). The constructor adds a
 * TestcaseSection first and then one PagesPageSection per page step the entry returns, so the
 * child order follows that listing. The title joins the localized "Testcase:" label with the entry
 * name.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

/**
 * Report section for a single profile entry
 */
public class PagesProfileEntrySection 
	extends CompoundSection
{
	/**
	 * Within this class the entry is read again only by getTitle, for its name.
	 */
	private ProfileEntryAnalysisFacade _entry;
	public static final String REPORT_ID = "pages-profile";
	
	public PagesProfileEntrySection(ReportSection parent, LoadtestAnalysisFacade result_analysis, ProfileEntryAnalysisFacade entry)
	{
		super(parent, REPORT_ID);
		_entry = entry;

		// Add the section to display testcase settings
		addSection( new TestcaseSection(this, result_analysis, entry) );

		// Add a section for each page in this testcase
		for (PageStepAnalysisFacade page : entry.getPages()) {
			addSection (new PagesPageSection(this, result_analysis, entry, page));
		}
	}
	
	protected String getTemplateName()
	{
		return "loadtest/Pages-ProfileEntry.html";
	}
	
	public String getTitle()
	{
		return new StringBuilder().append(TextFactory.getText("Testcase:")).append(" ").append(_entry.getName()).toString();
	}
}
