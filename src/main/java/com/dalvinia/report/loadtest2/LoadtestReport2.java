/*
 * Builds the compound load-test report from a LoadtestResult. The constructor names the output
 * file from the result's creation time and name, and creates one LoadtestAnalysisFacade that every
 * section shares. It then adds the sections and fills the report-wide data provider with titles,
 * mode flags, test-case kind flags and links. Tests that collect bandwidth metrics only leave out
 * the summary, capacity, goals, slowest-pages, bottleneck and configuration sections.
 * getDefaultSection chooses its starting section from the same flag.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.FileUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * The Load Test Report
 * </p>
 */
public class LoadtestReport2 extends CompoundReport {
	/**
	 * The single analysis facade is passed to every section and returned by getAnalysis, so all
	 * parts of the report work from one analysis of the result.
	 */
	private LoadtestAnalysisFacade _analysis;
	
	public static final String REPORT_ID = "loadtest2";
	
	/**
	 * Creates the test report
	 * @param result test result
	 */
	public LoadtestReport2(LoadtestResult result) {
		// suggestFileName is static because it has to run before the superclass constructor, which
		// needs the file name first.
		super(suggestFileName(result));
		LoadtestAnalysisSettings analysis_settings = result.getAnalysisSettings();
		_analysis = new LoadtestAnalysisFacade(result);
		setDefaultChartSize(analysis_settings.getChartSize());
		setCustomLogo(analysis_settings.getCustomLogoPath());
		
		// This flag decides which sections are added below and which section getDefaultSection
		// returns.
		boolean bandwith_test = result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly();
		
		// add sections
		setHeaderSection(new HeaderSection(getRootSection()));

		// These sections are left out for bandwidth-only tests, while the errors, servers,
		// detailed metrics and engines sections are added in either case.
		if (!bandwith_test) {
			addSection(new ExecutiveSummarySection(getRootSection(), _analysis));
			addSection(new UserCapacity2Section(getRootSection(), _analysis));
			addSection(new PerformanceGoalsSection(getRootSection(), _analysis));
			addSection(new SlowestPagesSection(getRootSection(), _analysis));
			addSection(new EndpointBottleneckSection(getRootSection(), _analysis));
		}
		addSection(new ErrorsSection(getRootSection(), _analysis));
		addSection(new ServersSection(getRootSection(), _analysis));
		addSection(new DetailedMetricsSection(getRootSection(), _analysis));
		if (!bandwith_test) {
			addSection(new ConfigurationSection(getRootSection(), _analysis));
		}
		addSection(new EnginesSection(getRootSection(), _analysis));
		setFooterSection(new FooterSection(getRootSection()));
		
		EntireReportDataProvider provider = getReportDataProvider();
		provider.addString("header.title1", TextFactory.getText("Load_Test_Report"));
		provider.addString("header.title2", _analysis.getName());
		
		// Lite mode overrides the settings: with lite on and both settings enabled,
		// analyze_by_users becomes false and analyze_by_time becomes true.
		boolean islite = _analysis.areLiteRestrictionsEnabled();
		provider.addBoolean("mode_is_lite", islite);
		provider.addBoolean("analyze_by_users", !islite && _analysis.getResult().getAnalysisSettings().isAnalyzeByUsersEnabled());
		provider.addBoolean("analyze_by_time", islite || _analysis.getResult().getAnalysisSettings().isAnalyzeByTimeEnabled());
		
		boolean has_http_testcases = false;
		boolean has_rb_testcases = false;
		// Any entry whose test case is not an HTTPTestCase counts as the other kind. A mixed
		// profile therefore sets both flags, and an empty profile sets neither.
		for (LoadProfileEntry entry : _analysis.getResult().getLoadProfile().getEntries()) {
			if (entry.getITestcase() instanceof HTTPTestCase) {
				has_http_testcases = true;
			}
			else {
				has_rb_testcases = true;
			}
		}
		provider.addBoolean("has_http_testcases", has_http_testcases);
		provider.addBoolean("has_rb_testcases", has_rb_testcases);
		
		String sample_link = getRootSection().getPermlink("sample-loadtest-report");
		// A permalink without a trailing slash gets one appended, and one that already ends in a
		// slash is kept as it is.
		if (!sample_link.endsWith("/")) {
			sample_link = sample_link + "/";
		}
		provider.addLink("sample-loadtest-report", sample_link);
		
		// The two image resources are registered only in lite mode.
		if (islite) {
			provider.registerFileResource("sample-report-link.gif");
			provider.registerFileResource("loadtest/ProBanner.png");
		}
		provider.addLink("application-mode-comparison", getRootSection().getPermlink("application-mode-comparison"));

		// Called after every section and report-wide value above has been added.
		initializeSharedDataProvider();
	}
	
	/**
	 * Prefixes the result name with its creation timestamp, formatted as
	 * year_month_day_hourminutesecond in the default locale. FileUtilities.suggestFileName then
	 * adapts the combined string into a file name.
	 */
	private static String suggestFileName(LoadtestResult result) {
		StringBuilder builder = new StringBuilder();
		builder.append(new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault())
			.format(new Date(result.getMetadata().getCreationTimestamp())));
		builder.append("_");
		builder.append(result.getName());
		return FileUtilities.suggestFileName(builder.toString());
	}
	
	@Override
	public ReportSection getDefaultSection() {
		// Bandwidth-only reports never get an ExecutiveSummary section added, so the section named
		// Summary is looked up instead.
		if (_analysis.getResult().getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly()) {
			return getRootSection().getSectionByName("Summary");
		}
		else {
			return getRootSection().getSectionByName("ExecutiveSummary");
		}
	}
	
	@Override
	public String getReportKey() {
		return REPORT_ID;
	}

	public LoadtestAnalysisFacade getAnalysis() {
		return _analysis;
	}
}
