package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline2.TransactionGoalsAnalysis;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * 
 * The Class UrlGoalsSection is a section for the URL goals of a page within a
 * HTTP Testcase Report.
 */
public class UrlGoalsSection extends ReportSection
{
	/** The analysis. */
	private TransactionGoalsAnalysis _analysis;

	/** The table model. */
	private MetricSetTabularModel _table_model;

	/** The Constant NAME. */
	public static final String NAME = "url";

	/**
	 * Instantiates a new URL goals section.
	 * 
	 * @param parent the parent
	 * @param analysis the transaction goals analysis
	 */
	public UrlGoalsSection(ReportSection parent, TransactionGoalsAnalysis analysis)
	{
		// Every instance shares the name "url", so sibling sections cannot be told apart by name.
		super(parent, NAME);

		_analysis = analysis;
		// The table model is fetched once, here. The on-page table and the export both use this
		// same instance, so they show the same rows.
		_table_model = _analysis.getTableModel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getTitle()
	 */
	@Override
	public String getTitle()
	{
		// The title joins the localized label with the analysis title, for example "label: page
		// title".
		return TextFactory.getText("URL_goals_for_page") + ": " + _analysis.getTitle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#isExpandedByDefault()
	 */
	@Override
	public boolean isExpandedByDefault()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#getTemplateName()
	 */
	@Override
	protected String getTemplateName()
	{
		// This template is shared with UrlSection, so the "table" and "export" keys below must
		// match the names it reads.
		return "testcase/url.html";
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
		// Here the table is given unabbreviated, unlike UrlSection.
		super.initializeDataProvider(provider);

		// Table
		provider.addTable("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext())); //$NON-NLS-1$

		// Excel Export
		provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "export", _table_model)))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
