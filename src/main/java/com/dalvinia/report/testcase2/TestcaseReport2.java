/*
 * Builds the compound report for an HTTP test case, either from the test case itself or from one
 * of its replays. Both constructors wrap their source in a TestcaseReportModel and share init.
 * init puts the header titles into the report data provider, then attaches a header, seven content
 * sections and a footer to the root section in display order. The Summary section is the default
 * section.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

/**
 * The Class TestcaseReport2 is a report for a HTTP Testcase.
 */
public class TestcaseReport2 extends CompoundReport
{
	/** The Constant REPORT_ID. */
	public static final String REPORT_ID = "testcase";

	/**
	 * Instantiates a new testcase report.
	 * 
	 * @param testcase the testcase
	 */
	public TestcaseReport2(HTTPTestCase testcase)
	{
		super(testcase.getName());

		TestcaseReportModel model = new TestcaseReportModel(testcase);

		init(model);
	}

	/**
	 * Instantiates a new testcase report.
	 * 
	 * @param replay the replay
	 */
	public TestcaseReport2(HTTPTestCaseReplay replay)
	{
		// A replay report is named after its parent test case, so it carries the same name as a
		// report built from the test case.
		super(replay.getParent().getName());

		TestcaseReportModel model = new TestcaseReportModel(replay);

		init(model);
	}

	/**
	 * Initialize this report
	 * 
	 * @param model the model
	 */
	private void init(TestcaseReportModel model)
	{
		ReportDataProvider provider = getReportDataProvider();
		provider.addString("header.title1", TextFactory.getText("Testcase_Report"));
		provider.addString("header.title2", model.getName());

		initializeSharedDataProvider();

		setHeaderSection(new HeaderSection(getRootSection()));
		// Sections are added in the order they appear in the report.
		addSection(new SummarySection(getRootSection(), model));
		addSection(new PagesSection(getRootSection(), model));
		addSection(new PageGoalsSection(getRootSection(), model));
		addSection(new URLsSection(getRootSection(), model));
		addSection(new URLsGoalsSection(getRootSection(), model));
		// The last two sections take the model's test case rather than the model.
		addSection(new ReplayTrendSection(getRootSection(), model.getTestcase()));
		addSection(new ErrorsSection(getRootSection(), model.getTestcase()));
		setFooterSection(new FooterSection(getRootSection()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.Report#getDefaultSection()
	 */
	@Override
	public ReportSection getDefaultSection()
	{
		// This lookup only succeeds while init adds a SummarySection under SummarySection.NAME.
		return getRootSection().getSectionByName(SummarySection.NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.Report#getReportKey()
	 */
	@Override
	public String getReportKey()
	{
		// The key is shared by both constructors, so replay reports and test case reports use the
		// same key.
		return REPORT_ID;
	}
}
