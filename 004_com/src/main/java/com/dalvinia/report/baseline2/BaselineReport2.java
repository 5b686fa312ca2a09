/*
 * Assembles the baseline performance report for one load profile. A single BaselineReportModel,
 * built from the profile and its analysis settings, is shared by the summary, bandwidth, goals and
 * security sections, which sit between a header and a footer. The header titles go into the
 * report's data provider before the shared data provider is initialized.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class BaselineReport2 extends CompoundReport {

	public static final String REPORT_ID = "baseline2";
	
	public BaselineReport2(LoadProfile load_profile) {
		super(load_profile.getName());
		BaselineReportModel model= new BaselineReportModel(load_profile, load_profile.getAnalysisSettings());
		setHeaderSection( new HeaderSection(getRootSection()));
		addSection(new SummarySection(getRootSection(), model));
		addSection(new BandwidthSection(getRootSection(), model));
		addSection(new GoalsSection(getRootSection(), model));
		addSection(new SecurityOpsSection(getRootSection(), model));
		setFooterSection( new FooterSection(getRootSection()));
		
		ReportDataProvider provider= getReportDataProvider();
		provider.addString("header.title1", TextFactory.getText("Baseline_Performance_Analysis"));
		provider.addString("header.title2", load_profile.getName());
		
		initializeSharedDataProvider();
		
	}
	

	/**
	 * Looked up by the literal name "Summary", which has to match the name that one of the
	 * sections added in the constructor is registered under.
	 */
	public ReportSection getDefaultSection() {
		return getRootSection().getSectionByName("Summary");
	}


	@Override
	public String getReportKey() {
		return REPORT_ID;
	}

}
