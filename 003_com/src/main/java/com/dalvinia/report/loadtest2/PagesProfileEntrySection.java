/*
 * Groups the pages of one testcase: a TestcaseSection is added first, then one PagesPageSection
 * for each entry returned by entry.getPages(), in array order. Each child receives the same
 * load-test facade and profile entry.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class PagesProfileEntrySection extends CompoundSection {
	private ProfileEntryAnalysisFacade _entry;
	
	public static final String REPORT_ID = "pages-profile";

	protected String getTemplateName() {
		return "loadtest/Pages-ProfileEntry.html";	
	}
	
	public PagesProfileEntrySection(ReportSection parent, LoadtestAnalysisFacade test_analysis, ProfileEntryAnalysisFacade entry) {
		super(parent, REPORT_ID);
		_entry = entry;

		addSection(new TestcaseSection(this, test_analysis, entry));
		
		PageAnalysisFacade[] pages = entry.getPages();
		// An empty pages array leaves only the TestcaseSection.
		for (int i = 0; i < pages.length; i++)
			addSection(new PagesPageSection(this, test_analysis, entry, pages[i]));
	}
		
	/**
	 * The title joins the localized "Testcase:" label and the entry name with a space.
	 */
	public String getTitle() {
		return TextFactory.getText("Testcase:") + " " + _entry.getName();
	}
}
