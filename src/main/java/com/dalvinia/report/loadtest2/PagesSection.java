/*
 * Top-level "Web Pages" section that adds one PagesProfileEntrySection for each profile entry of
 * the test, using the generic SimpleSection template. The heading repeats the title, and the
 * description comes from the text resources.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class PagesSection extends CompoundSection {
	public static final String REPORT_ID = "pages";

	protected String getTemplateName() {
		return "SimpleSection.html";	
	}
	
	public PagesSection(ReportSection parent, LoadtestAnalysisFacade test) {
		super(parent, REPORT_ID);
		
		// Children are added in the order getProfileEntries() yields them; with no entries the
		// section has no children.
		for (ProfileEntryAnalysisFacade profile_entry : test.getProfileEntries())
			addSection(new PagesProfileEntrySection(this, test, profile_entry));
	}
		
	public String getTitle() {
		return TextFactory.getText("Web_Pages");
	}

	public String getHeading() {
		return getTitle();
	}

	public String getDescription() {
		return TextFactory.getText("PagesSection.description");
	}
}
