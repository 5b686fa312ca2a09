package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline2.TransactionGoalsAnalysis;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.List;

/**
 * The Class URLsGoalsSection is an overview of the URL goals for the pages
 * available in the HTTPTestCase.
 */
public class URLsGoalsSection extends CompoundSection
{
	/** The Constant NAME. */
	public static final String NAME = "URLs";

	/**
	 * Instantiates a new URLsGoalsSection section.
	 * 
	 * @param parent the parent
	 * @param model the model
	 */
	public URLsGoalsSection(ReportSection parent, TestcaseReportModel model)
	{
		// NAME is "URLs", the same as URLsSection.NAME, and both sections sit under the same root.
		super(parent, NAME);

		// One UrlGoalsSection per analysis, in list order. An empty list leaves this section with
		// no children.
		List<TransactionGoalsAnalysis> analyses = TransactionGoalsAnalysis.createAnalysis(model.getTestcase());
		for (TransactionGoalsAnalysis txn : analyses)
			addSection(new UrlGoalsSection(this, txn));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getTitle()
	 */
	@Override
	public String getTitle()
	{
		return TextFactory.getText("URL_Goals"); // $NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getDescription()
	 */
	@Override
	public String getDescription()
	{
		// This shares its description key with URLsSection, so both sections show the same text.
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
		// This uses the generic template. The per-page tables come from the child sections.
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
