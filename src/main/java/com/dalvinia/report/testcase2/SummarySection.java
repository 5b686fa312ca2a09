package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

/**
 * The Class SummarySection is a summary section for a HTTP Testcase Report.
 */
public class SummarySection extends ReportSection
{
	/** The model. */
	private TestcaseReportModel _model;

	/** The Constant NAME. */
	public static final String NAME = "Summary";

	/**
	 * Instantiates a new summary section.
	 * 
	 * @param parent the parent
	 * @param model the model
	 */
	public SummarySection(ReportSection parent, TestcaseReportModel model)
	{
		// NAME is also the key TestcaseReport2.getDefaultSection uses to find this section, so
		// changing it changes which section opens first.
		super(parent, NAME);
		_model = model;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvinia.report.builder.ReportSection#getTitle()
	 */
	@Override
	public String getTitle()
	{
		return TextFactory.getText("Summary");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return TextFactory.getText("TestcaseReport.summary.description");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getTemplateName()
	 */
	@Override
	protected String getTemplateName()
	{
		return "testcase/Summary.html";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalvinia.report.builder.ReportSection#initializeDataProvider
	 * (com.dalvinia.report.provider.ReportSectionDataProvider)
	 */
	@Override
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		// The base entries stay, and the summary values are added after them.
		super.initializeDataProvider(provider);

		// Each key must match the name the Summary.html template reads, so renaming a key here
		// means renaming it in the template too.
		provider.addString("tot_dur", _model.getTotalDuration());

		provider.addString("num_pages", _model.getNumberPages());
		provider.addString("num_txns", _model.getNumberTransactions());
		provider.addString("num_imgs", _model.getNumberImages());

		// All values come from the model as strings, formatted before they reach the template.
		provider.addString("tot_size", _model.getTotalSize());
		provider.addString("avg_pgsz", _model.getAveragePageSize());
		provider.addString("avg_img", _model.getAverageImageSize());
		provider.addString("tot_img", _model.getTotalImageSize());
	}
}
