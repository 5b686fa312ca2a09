package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The report comparing several replays: a summary, the pages of each replay, the performance
 * trends of their testcases and the errors of each replay.
 */
public class ReplaysReport2 extends CompoundReport
{
	public static final String REPORT_ID = "replays";

	public ReplaysReport2(HTTPTestCaseReplay[] replays)
	{
		this(new ReplaysReportModel(replays), replays);
	}

	private ReplaysReport2(ReplaysReportModel model, HTTPTestCaseReplay[] replays)
	{
		super(model.getName());

		ReportDataProvider provider = getReportDataProvider();
		provider.addString("header.title1", TextFactory.getText("Replays_Report"));
		provider.addString("header.title2", model.getName());

		initializeSharedDataProvider();

		setHeaderSection(new HeaderSection(getRootSection()));
		addSection(new SummarySection(getRootSection(), model));
		for (TestcaseReportModel replay_model : model.getReplays())
			addSection(new PagesSection(getRootSection(), replay_model));
		// One trend section per testcase, however many of its replays are compared.
		Set<HTTPTestCase> testcases = new LinkedHashSet<HTTPTestCase>();
		for (HTTPTestCaseReplay replay : replays)
			testcases.add(replay.getParent());
		addSection(new TrendMasterSection(getRootSection(), testcases.toArray(new HTTPTestCase[testcases.size()])));
		addSection(new ErrorMasterSection(getRootSection(), replays));
		setFooterSection(new FooterSection(getRootSection()));
	}

	@Override
	public ReportSection getDefaultSection()
	{
		return getRootSection().getSectionByName(SummarySection.NAME);
	}

	@Override
	public String getReportKey()
	{
		return REPORT_ID;
	}
}
