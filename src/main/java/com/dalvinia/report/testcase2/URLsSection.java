package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

/**
 * The Class URLsSection is an overview page for the pages available in the
 * HTTPTestCase.
 */
public class URLsSection extends CompoundSection
{
	/** The Constant NAME. */
	public static final String NAME = "URLs";

	/**
	 * Instantiates a new URLsSection section.
	 * 
	 * @param parent the parent
	 * @param model the model
	 */
	public URLsSection(ReportSection parent, TestcaseReportModel model)
	{
		// NAME is "URLs", the same as URLsGoalsSection.NAME.
		super(parent, NAME);

		// One UrlSection per page facade, in the order the model returns them. No facades means no
		// children.
		for (PageAnalysisFacade page : model.getPageAnalysisFacades())
			addSection(new UrlSection(this, page));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getTitle()
	 */
	@Override
	public String getTitle()
	{
		return TextFactory.getText("URL_Metrics"); // $NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return TextFactory.getText("TestcaseReport.urls.description"); // $NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getTemplateName()
	 */
	@Override
	protected String getTemplateName()
	{
		// This uses the generic template. The URL tables come from the child UrlSection entries.
		return "SimpleSection.html";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#isExpandedByDefault()
	 */
	@Override
	public boolean isExpandedByDefault()
	{
		// The section starts collapsed.
		return false;
	}
}
