package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * 
 * The Class UrlSection is a section for the URLs of a page within a HTTP
 * Testcase Report.
 */
public class UrlSection extends ReportSection
{
	/** The table model. */
	private MetricSetTabularModel _table_model;

	/** The analysis. */
	private PageAnalysisFacade _analysis;

	/** The Constant NAME. */
	public static final String NAME = "url";

	/**
	 * Instantiates a new URL section.
	 * 
	 * @param parent the parent
	 * @param analysis the page analysis
	 */
	public UrlSection(ReportSection parent, PageAnalysisFacade analysis)
	{
		// Every instance shares the name "url", the same as UrlGoalsSection.NAME.
		super(parent, NAME);

		_analysis = analysis;
		// The table model is fetched once at construction and reused for both the displayed table
		// and the export.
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
		// The title joins the localized label with the page title from the analysis.
		return TextFactory.getText("URLs_for_page") + ": " + _analysis.getTitle();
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
		// This template is shared with UrlGoalsSection, so both sections must provide "table" and
		// "export".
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
		// The displayed table wraps the model in AbbreviatedTabularDataProvider, but the export
		// gets the raw model. The exported file therefore holds the full table, not the
		// abbreviated one.
		super.initializeDataProvider(provider);

		// Table
		provider.addTable("table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(_table_model), getReport().getMetricRenderingContext())); //$NON-NLS-1$

		// Excel Export
		provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "export", _table_model)))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
