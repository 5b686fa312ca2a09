package com.dalvinia.chart;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.analysis.PerformanceTrendDatasource;
import com.dalvinia.datamodel.analysis.TabularDatasource;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisItem;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.report.baseline.BandwidthAnalysisModel;
import com.dalvinia.report.baseline.BandwidthRequirementAnalysisFacade;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.SparseArrayList;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Static builders that turn metric set definitions into chart and series descriptors. Each series
 * names its set, its x column, its y column and an axis number. Axis 0 holds the main data, and
 * Total Users usually sits on axis 1, or on axis 3 in the server charts.
 */
public class WpiChartFactory {

	/**
	 * Stays null until getDefaultColorList() first fills it. Code that reads this field directly
	 * must allow for null.
	 */
	public static Color COLORS[] = null;

	/** Creates a chart for the specified metric sets and definitions using the specified label for the X-Axis (categories) */
	public static WpiChart createChart(MetricSetDefinition metricSetDefinition, IMetricSet metricSet, MetricDefinition xDefinitions[], MetricDefinition yDefinition, boolean showLegend, boolean showTooltips, boolean plotInTime, boolean plotPoints){
		return createChart(metricSetDefinition, metricSet, xDefinitions, null, yDefinition, showLegend, showTooltips, plotInTime, plotPoints);
	}
	
	/** Creates a chart for the specified metric sets and definitions using the specified label for the X-Axis (categories) */
	public static WpiChart createChart(MetricSetDefinition metricSetDefinition, IMetricSet metricSet, MetricDefinition xDefinitions[], String axisLabel[], MetricDefinition yDefinition, boolean showLegend, boolean showTooltips, boolean plotInTime, boolean plotPoints){
		// Identify the index for the Y Definitions (for the X axis it is calculated later)
		int yIndex = metricSetDefinition.findDefinitionIndex(yDefinition);
		
		// Create the desired number of chart descriptors and populate
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[xDefinitions.length];
		for (int i = 0; i < xDefinitions.length; i++){
			int xIndex = metricSetDefinition.findDefinitionIndex(xDefinitions[i]);
			// Item i is put on axis i, so every xDefinitions entry gets its own axis. axisLabel,
			// when given, is matched to those axes by position.
			itemDescriptors[i] = new ChartItemDescriptor(metricSetDefinition, metricSet, yIndex, xIndex, i);
			itemDescriptors[i]._plot_shapes = plotPoints;
		}
		
		// Set up the overall chart parameters
		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, 
				showTooltips,
				yDefinition);
		if (axisLabel != null){
			chartDescriptor.setAxisLabels(axisLabel, true);
		}

		// set rolling chart setting
		SystemProperties systemProperties = SystemProperties.getInstance();
		// Whether the chart rolls depends on plotInTime. The window size comes from the live chart
		// samples system property.
		chartDescriptor.setRollingChart(plotInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart for the specified metric sets and definitions using the
	 * specified label for the X-Axis (categories) and the second metric for a
	 * second Y axis
	 */
	public static WpiChart createChart(MetricSetDefinition metricSetDefinition, IMetricSet metricSet, MetricDefinition xDefinitions[], String axisLabel, MetricDefinition secondYDefinition, MetricDefinition yDefinition,
			boolean showLegend, boolean showTooltips, boolean plotInTime, boolean plotPoints) {
		// Identify the index for the Y Definitions (for the X axis it is
		// calculated later)
		int yIndex = metricSetDefinition.findDefinitionIndex(yDefinition);

		// Create the desired number of chart descriptors and populate.
		// Additional descriptor (+1) if the second axis is used.
		int numberOfItems;
		numberOfItems = xDefinitions.length;
		if (secondYDefinition != null) {
			numberOfItems++;
		}
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[numberOfItems];

		// first set of items is on the first axis
		for (int i = 0; i < xDefinitions.length; i++) {
			int xIndex = metricSetDefinition.findDefinitionIndex(xDefinitions[i]);
			itemDescriptors[i] = new ChartItemDescriptor(metricSetDefinition, metricSet, yIndex, xIndex, 0);
			itemDescriptors[i]._plot_shapes = plotPoints;
		}

		// and the second item is on the second axis
		String secondYLabel = null;
		if (secondYDefinition != null) {
			int secondYIndex = metricSetDefinition.findDefinitionIndex(secondYDefinition);
			itemDescriptors[xDefinitions.length] = new ChartItemDescriptor(metricSetDefinition, metricSet, yIndex, secondYIndex, 1);
			itemDescriptors[xDefinitions.length]._plot_shapes = plotPoints;
			secondYLabel = secondYDefinition.getName();
		}
		// Set up the overall chart parameters
		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, yDefinition);
		// set rolling chart setting
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(plotInTime, systemProperties.getLiveChartSamples());

		// add labels
		if (axisLabel != null) {
			if (secondYLabel == null) {
				chartDescriptor.setAxisLabels(new String[] { axisLabel }, true);
			} else {
				chartDescriptor.setAxisLabels(new String[] { axisLabel, secondYLabel }, true);
			}
		}

		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/** Creates a chart for the specified detail metric set and definition */
	public static WpiChart createChart(IMetricSet metricSet, MetricSetDefinition metricSetDefinition, int columnIndex, boolean showLegend, boolean showTooltips, boolean plotInTime) {
		// A single series of the columnIndex column plotted against elapsed time on axis 0.
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[1];
		itemDescriptors[0] = new ChartItemDescriptor(
				metricSetDefinition, 
				metricSet, 
				metricSetDefinition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
				columnIndex, 
				0);
		
		// Use a single point scatter plot only for pages data points
		if (metricSetDefinition.getDefinition(columnIndex).equals(PredefinedMetricDefinition.PAGE_DURATION_DETAIL)){
			itemDescriptors[0]._scatter_chart = true;
		}
		
		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, 
				showTooltips,
				PredefinedMetricDefinition.ELAPSED_TIME);
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(plotInTime, systemProperties.getLiveChartSamples());
		
		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart for the specified detail metric sets and definitions, across multiple tests but simply using the elapsed time for the "x" axis
	 */
	public static WpiChart createChart(MetricSetMap metricSetMap, MetricSetDefinition[] metricSetDefinitions, MetricDefinition metricDefinition, boolean showLegend, boolean showTooltips, boolean plotInTime) {
		ArrayList<ChartItemDescriptor> detailItems = new ArrayList<ChartItemDescriptor>();
		for (int i = 0; i < metricSetDefinitions.length; i++) {
			int index = metricSetDefinitions[i].findDefinitionIndex(metricDefinition);
			// Set definitions without the metric are skipped. The color index still uses the
			// position in the input array, so a set keeps its color when earlier sets are skipped.
			if (index >= 0) {
				ChartItemDescriptor itemDescriptor = new ChartItemDescriptor(metricSetDefinitions[i], metricSetMap.getSet(metricSetDefinitions[i].getSetId()),
						metricSetDefinitions[i].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), index, 0);
				// use name from definition, not default (ELAPSED_TIME)
				itemDescriptor._name = metricSetDefinitions[i].getName();
				itemDescriptor._color = getDefaultColor(i);
				detailItems.add(itemDescriptor);
			}
		}

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		// set rolling chart setting
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(plotInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, detailItems.toArray(new ChartItemDescriptor[detailItems.size()]));
	}

	/** Creates a chart which shows the average, minimum, and maximum page durations. */
	public static WpiChart createLoadtestPageDurationMinMaxAvgChart(LoadtestAnalysisFacade analysis, MetricSetDefinition definition, IMetricSet metricSet, MetricDefinition yMetricAxis2, MetricDefinition xMetric, boolean showLegend,
			boolean showTooltips, boolean plotInTime, boolean plotPoints) {
		// Average, maximum and minimum page duration share axis 0. Optional yMetricAxis2 goes on
		// axis 1. xMetric is the domain column.
		MetricDefinition yDefinitions[] = new MetricDefinition[] { PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.MAX_PAGE_DUR, PredefinedMetricDefinition.MIN_PAGE_DUR };
		WpiChart chart = createChart(definition, metricSet, yDefinitions, PredefinedMetricDefinition.GENERAL_DURATION_TITLE_IN_SECONDS, yMetricAxis2, xMetric, showLegend, showTooltips, plotInTime, plotPoints);
		addPageDurationGoalMarker(analysis.getResult(), chart.getChartDescriptor());
		return chart;
	}

	/** Creates a chart with the page summary for a single profile entry */
	public static WpiChart createLoadtestTestcasePageSummaryChart(ProfileEntryAnalysisFacade entryAnalysis, MetricSetMap metricSetMap, MetricDefinition metricDefinition, String yAxisLabel, boolean showLegend,
			boolean showTooltips) {

		// The elapsed time and REPEATS column indexes are looked up once in the profile-entry
		// definition and reused for every page set. They must sit at the same column positions in
		// each page definition.
		ProfileEntryMetricSetDefinition definition = entryAnalysis.getEntryDefinition();
		int xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		List<PageStepMetricSetDefinition> pageMetricSetDefinitions = definition.getPageStepMetricDefinitions();
		int pages = pageMetricSetDefinitions.size();
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[pages];
		for (int i = 0; i < pages; i++) {
			PageStepMetricSetDefinition mswp = pageMetricSetDefinitions.get(i);
			int yIndex = mswp.findDefinitionIndex(metricDefinition);
			itemDescriptors[i] = new ChartItemDescriptor(mswp, metricSetMap.getSet(mswp.getSetId()), xIndex, yIndex, 0);
			itemDescriptors[i]._control_metric_index = definition.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
			itemDescriptors[i]._color = getDefaultColor(i);
		}

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		chartDescriptor.setAxisLabels(new String[] { yAxisLabel }, true);

		// The goal marker comes from the entry's test case default page goal. If that goal is null
		// or a NoPageDurationGoal, no marker is added.
		addPageDurationGoalMarker(definition.getProfileEntry().getITestcase(), chartDescriptor);

		return new SingleStatMultiSourceChart(chartDescriptor, itemDescriptors);
	}

	/** Creates a chart that let's the user visually identify peak page durations. */
	public static WpiChart createPeakPageDurationSummaryChart(PeakPageAnalysisFacade analysisFacade, MetricDefinition metricDefinition, String yAxisLabel, boolean showLegend, boolean showTooltips, boolean isUserLevel) {
		// The array is sized from getNumberPages() and filled from getPageList(), so the two must
		// agree on the page count.
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[analysisFacade.getNumberPages()];
		int index = 0;
		for (PeakPageAnalysisItem item : analysisFacade.getPageList()) {
			PageStepAnalysisFacade page = item.getPage();
			MetricSetDefinition thisMetricSetDefinition;
			IMetricSet thisMetricSet;
			if (isUserLevel) {
				thisMetricSetDefinition = page.getUserLevelMetricSetDefinition();
				thisMetricSet = page.getUserLevelMetricSet();
			} else {
				thisMetricSetDefinition = page.getSetDefinition();
				thisMetricSet = page.getMetricSet();
			}
			// User-level data uses the user level column as the domain, and time-level data uses
			// elapsed time. The domain passed to ChartDescriptor below must match.
			int xIndex;
			if (isUserLevel) {
				xIndex = thisMetricSetDefinition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
			} else {
				xIndex = thisMetricSetDefinition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			}

			int yIndex = thisMetricSetDefinition.findDefinitionIndex(metricDefinition);
			itemDescriptors[index] = new ChartItemDescriptor(thisMetricSetDefinition, thisMetricSet, xIndex, yIndex, 0);
			// Shapes are plotted only at user level, where the points are separate load levels
			// rather than a time series.
			itemDescriptors[index]._plot_shapes = isUserLevel;
			itemDescriptors[index]._color = getDefaultColor(index);
			index++;
		}

		ChartDescriptor chartDescriptor;
		if (isUserLevel) {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
		} else {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);

		}
		chartDescriptor.setAxisLabels(new String[] { yAxisLabel }, true);
		addPageDurationGoalMarker(analysisFacade.getTestAnalysis().getResult(), chartDescriptor);

		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/** Creates a chart of transaction average, minimum, and maximum durations. */
	public static WpiChart createTransactionDurationMinMaxAvgChart(TransactionAnalysisFacade facade, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips,
			boolean isUserLevel) {
		// Passes false so that no test-wide page goal is drawn, then adds the transaction's own
		// duration goal.
		WpiChart chart = createDurationMinMaxAvgChart(facade.getTestAnalysis().getResult(), definition, metricSet, showLegend, showTooltips, isUserLevel, false);
		addTransactionDurationGoalMarker(facade, chart.getChartDescriptor());
		return chart;
	}

	/** Creates a chart with the Maximum, Minimum and Average durations. */
	private static WpiChart createDurationMinMaxAvgChart(LoadtestResult result, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean isUserLevel, boolean addGoalMarker) {
		int numberOfItems;
		int xIndex;
		ChartItemDescriptor itemDescriptors[];
		// Average, minimum and maximum share axis 0. Time level adds a fourth item for Total Users
		// on axis 1, so the array holds 3 items at user level and 4 at time level.
		if (isUserLevel) {
			numberOfItems = 3;
			xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
			itemDescriptors = new ChartItemDescriptor[numberOfItems];
		} else {
			numberOfItems = 4;
			xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			itemDescriptors = new ChartItemDescriptor[numberOfItems];
		}

		// REPEATS is the control metric for all three duration series.
		int repeatsIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);

		int itemDescriptorIndex = 0;

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, metricSet, xIndex, definition.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR), 0);
		itemDescriptors[itemDescriptorIndex]._control_metric_index = repeatsIndex;
		itemDescriptorIndex++;

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, metricSet, xIndex, definition.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR), 0);
		itemDescriptors[itemDescriptorIndex]._control_metric_index = repeatsIndex;
		itemDescriptorIndex++;

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, metricSet, xIndex, definition.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR), 0);
		itemDescriptors[itemDescriptorIndex]._control_metric_index = repeatsIndex;
		itemDescriptorIndex++;

		TestSummaryMetricDefinition tsd;
		if (!isUserLevel) {
			// add extra descriptor for summary level data
			tsd = result.getDefinition().getTestSummaryDefinition();
			int testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			// The x column index is taken from the test summary definition, because this item
			// reads the test summary set.
			itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), testTimeIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS),
					1);
			itemDescriptorIndex++;
		}

		// This covers every slot, including Total Users, so shapes follow the level for all
		// series.
		for (int i = 0; i < itemDescriptors.length; i++) {
			// for user level charts, plot the shapes as well as the lines
			itemDescriptors[i]._plot_shapes = isUserLevel;
		}

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor;
		if (isUserLevel) {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
		} else {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		}
		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("Duration_(min:sec)") }, true);

		if (addGoalMarker) {
			addPageDurationGoalMarker(result, chartDescriptor);
		}

		return new SimpleChart(chartDescriptor, itemDescriptors);

	}

	/** Creates a chart which shows the average, minimum, and maximum page durations. */
	public static WpiChart createPageDurationMinMaxAvgChart(PageStepAnalysisFacade facade, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips,
			boolean isUserLevel) {

		// Passes false so that no test-wide marker is drawn, then adds this page's own goal.
		WpiChart chart = createDurationMinMaxAvgChart(facade.getTestAnalysis().getResult(), definition, metricSet, showLegend, showTooltips, isUserLevel, false);
		addPageDurationGoalMarker(facade, chart.getChartDescriptor());

		return chart;

	}

	/** Creates a chart with graphs showing both the number of failures and the failure rate. */
	public static WpiChart createTestFailuresChart(LoadtestAnalysisFacade analysis, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean isUserLevel) {
		LoadtestResult result = analysis.getResult();
		// The marker follows the summary-level page failure analysis setting.
		return createFailuresChart(result, definition, metricSet, showLegend, showTooltips, isUserLevel, result.getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled() ? result.getParentProfile().getFailureRateGoal() : null);
	}

	/** Creates a chart with graphs showing both the number of failures and the failure rate. */
	public static WpiChart createPageFailuresChart(LoadtestAnalysisFacade analysis, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean isUserLevel) {
		LoadtestResult result = analysis.getResult();
		// The marker follows the page-level failure analysis setting.
		return createFailuresChart(result, definition, metricSet, showLegend, showTooltips, isUserLevel, result.getAnalysisSettings().isPageLevelFailureAnalysisEnabled() ? result.getParentProfile().getFailureRateGoal() : null);
	}

	/** Creates a chart with graphs showing both the number of failures and the failure rate. */
	public static WpiChart createTransactionFailuresChart(LoadtestAnalysisFacade analysis, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean isUserLevel, FailureRateGoal goal) {
		LoadtestResult result = analysis.getResult();
		// The marker follows the transaction-level failure analysis setting.
		return createFailuresChart(result, definition, metricSet, showLegend, showTooltips, isUserLevel, result.getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled() ? goal : null);
	}

	/** Creates a chart with graphs showing both the number of failures and the failure rate. */
	private static WpiChart createFailuresChart(LoadtestResult result, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean isUserLevel, FailureRateGoal goal) {

		// Which form of failures to target. Note, PredefinedMetricDefinition.FAILURES most preferred.
		// If not found, fall back to using PAGES_FAILED, then ERRORS.
		int failuresIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
		if (failuresIndex == -1) {
			failuresIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.PAGES_FAILED);
		}

		// If the index for potential forms of failures is not found, then decrease number of data points by 1; no failures can mean no failure
		// rate either...
		int numberOfData = (failuresIndex < 0 ? 2 : 3);

		// Don't include Test Summary Descriptor at UserLevel
		if (isUserLevel) {
			numberOfData--;
		}

		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[numberOfData];

		int xIndex;
		if (isUserLevel) {
			xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		} else {
			xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		}

		// The slot layout is: 0 is the failures series, 1 is Total Users from the test summary
		// (time level only), and 2 is the failure rate. Each item's axis number equals its slot
		// number, so failures, users and rate each get their own axis.
		int failuresItemDescriptorIndex = 0;
		int testharnessItemDescriptorIndex = 1;
		int failureRateItemDescriptorIndex = 2;

		if (failuresIndex < 0) {
			failuresIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
		}
		itemDescriptors[failuresItemDescriptorIndex] = new ChartItemDescriptor(definition, metricSet, xIndex, failuresIndex, failuresItemDescriptorIndex);

		// At user level there is no Total Users slot, so the rate takes slot 1 and therefore axis
		// 1.
		if (isUserLevel) {
			// no test summary descriptor, so the failure rate moves up one slot
			failureRateItemDescriptorIndex--;
		} else {
			TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();
			int testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			itemDescriptors[testharnessItemDescriptorIndex] = new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), testTimeIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS),
					testharnessItemDescriptorIndex);
		}

		// The rate is looked up as FAILURE_RATE, then PAGE_FAILURE_RATE. When neither exists,
		// failureRateIndex stays -1 and no goal marker is drawn.
		int failureRateMetricDefinitionIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE);
		if (failureRateMetricDefinitionIndex == -1) {
			failureRateMetricDefinitionIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
		}

		int failureRateIndex = -1;
		if (failureRateMetricDefinitionIndex >= 0) {
			failureRateIndex = failureRateItemDescriptorIndex;
			itemDescriptors[failureRateIndex] = new ChartItemDescriptor(definition, metricSet, xIndex, failureRateMetricDefinitionIndex, failureRateItemDescriptorIndex);
			itemDescriptors[failureRateIndex]._name = definition.getDefinition(failureRateMetricDefinitionIndex).getName() + " (%)";
		}

		for (int i = 0; i < itemDescriptors.length; i++) {
			// for user level charts, plot the shapes as well as the lines
			itemDescriptors[i]._plot_shapes = isUserLevel;
		}

		ChartDescriptor chartDescriptor;
		if (isUserLevel) {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
		} else {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		}

		// The goal marker is drawn on the failure rate's own axis, which is its slot number, so it
		// scales with the rate series and not with the failure counts. The goal is null when the
		// analysis setting chosen by the public wrapper is off.
		if (failureRateIndex >= 0) {
			// add a failure rate goal marker on the failure rate axis
			addFailureRateGoalMarker(goal, chartDescriptor, failureRateIndex);
		}

		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart with the <b>Page Duration Detail</b> data points for this test.
	 */
	public static WpiChart createPageDurationDetailChart(LoadtestAnalysisFacade loadtestAnalysisFacade, boolean showLegend, boolean showTooltips, boolean useDurationGoals, boolean plotForProfileEntry) {

		WpiChart chart;

		// With plotForProfileEntry true, the pages of every profile entry are flattened and merged
		// into one scatter series. Otherwise each profile entry becomes its own series, with its
		// pages combined.
		if (plotForProfileEntry) {
			List<MetricSetDefinition> metricSetDefinitions = new ArrayList<MetricSetDefinition>();
			List<IMetricSet> metricSets = new ArrayList<IMetricSet>();

			for (ProfileEntryAnalysisFacade entryAnalysis : loadtestAnalysisFacade.getProfileEntries()) {
				for (PageStepAnalysisFacade pageAnalysis : entryAnalysis.getPages()) {
					metricSetDefinitions.add(pageAnalysis.getSetDefinition());
					metricSets.add(pageAnalysis.getMetricSet());
				}
			}

			chart = createMultiPageDurationDetailChart(loadtestAnalysisFacade.getResult(), metricSetDefinitions, metricSets, showLegend, showTooltips, plotForProfileEntry);

		} else {
			List<List<MetricSetDefinition>> metricSetDefinitions = new ArrayList<List<MetricSetDefinition>>();
			List<List<IMetricSet>> metricSets = new ArrayList<List<IMetricSet>>();

			for (ProfileEntryAnalysisFacade entryAnalysis : loadtestAnalysisFacade.getProfileEntries()) {
				List<MetricSetDefinition> definitions = new ArrayList<MetricSetDefinition>();
				List<IMetricSet> sets = new ArrayList<IMetricSet>();
				for (PageStepAnalysisFacade pageAnalysis : entryAnalysis.getPages()) {
					definitions.add(pageAnalysis.getSetDefinition());
					sets.add(pageAnalysis.getMetricSet());
				}
				metricSetDefinitions.add(definitions);
				metricSets.add(sets);

			}

			// The list-of-lists form always turns the legend off, so showLegend has no effect on
			// this branch.
			chart = createMultiPageDurationDetailChart(loadtestAnalysisFacade.getResult(), metricSetDefinitions, metricSets, showTooltips);

		}

		if (useDurationGoals) {
			addPageDurationGoalMarker(loadtestAnalysisFacade.getResult(), chart.getChartDescriptor());
		}

		return chart;
	}

	/**
	 * Creates a chart with the <b>Page Duration</b> over time for this test.
	 */
	public static WpiChart createPageDurationDetailChart(LoadtestAnalysisFacade analysis, ProfileEntryAnalysisFacade entryAnalysis, boolean showLegend, boolean showTooltips, boolean useDurationGoals, boolean plotInTime) {
		LoadtestResult loadtestResult = analysis.getResult();

		List<MetricSetDefinition> metricSetDefinitions = new ArrayList<MetricSetDefinition>();
		List<IMetricSet> metricSets = new ArrayList<IMetricSet>();

		for (PageStepAnalysisFacade pageAnalysis : entryAnalysis.getPages()) {
			metricSetDefinitions.add(pageAnalysis.getSetDefinition());
			metricSets.add(pageAnalysis.getMetricSet());
		}

		// plotInTime is passed as the combine flag: true merges all pages into a single scatter
		// series, and false gives one colored series per page.
		WpiChart chart = createMultiPageDurationDetailChart(loadtestResult, metricSetDefinitions, metricSets, showLegend, showTooltips, plotInTime);

		if (useDurationGoals) {
			addPageDurationGoalMarker(loadtestResult, chart.getChartDescriptor());
		}

		return chart;
	}

	/**
	 * Creates a chart with the Page Duration Detail data points for this page.
	 */
	public static WpiChart createPageDurationDetailChart(LoadtestResult loadtestResult, PageStepAnalysisFacade pageAnalysis, boolean showLegend, boolean showTooltips) {
		List<MetricSetDefinition> metricSetDefinitions = new ArrayList<MetricSetDefinition>();
		metricSetDefinitions.add(pageAnalysis.getSetDefinition());
		List<IMetricSet> metricSets = new ArrayList<IMetricSet>();
		metricSets.add(pageAnalysis.getMetricSet());

		WpiChart chart = createMultiPageDurationDetailChart(loadtestResult, metricSetDefinitions, metricSets, showLegend, showTooltips, true);

		// Adds this page's own goal rather than the test-wide goal.
		addPageDurationGoalMarker(pageAnalysis, chart.getChartDescriptor());

		return chart;
	}

	/** Creates a chart with the Page Duration Detail data points. */
	private static WpiChart createMultiPageDurationDetailChart(LoadtestResult loadtestResult, List<MetricSetDefinition> metricSetDefinitions, List<IMetricSet> metricSets, boolean showLegend, boolean showTooltips,
			boolean combine) {

		ChartItemDescriptor itemDescriptors[];

		// Combining needs only two slots: Total Users and one merged series. Otherwise there is
		// one slot per page set, plus the summary.
		if (combine) {
			itemDescriptors = new ChartItemDescriptor[2];

		} else {
			// Note, the extra "1" is for the Test Summary Descriptor
			itemDescriptors = new ChartItemDescriptor[1 + metricSetDefinitions.size()];
		}

		// Test Summary Descriptor
		TestSummaryMetricDefinition tsd = loadtestResult.getDefinition().getTestSummaryDefinition();
		int testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		// Slot 0 is always Total Users on axis 1. The page data go on axis 0.
		itemDescriptors[0] = new ChartItemDescriptor(tsd, loadtestResult.getMetricSetMap().getSet(tsd.getSetId()), testTimeIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);

		// The elapsed time and PAGE_DURATION_DETAIL column indexes are taken from the first
		// definition and used for all sets. At least one definition is required, because get(0) on
		// an empty list throws IndexOutOfBoundsException.
		int xIndex = metricSetDefinitions.get(0).findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		if (combine) {
			itemDescriptors[1] = new ChartItemDescriptor(metricSetDefinitions, metricSets, xIndex, metricSetDefinitions.get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
			itemDescriptors[1]._scatter_chart = true;

		} else {
			for (int i = 0; i < metricSetDefinitions.size(); i++) {
				itemDescriptors[i + 1] = new ChartItemDescriptor(metricSetDefinitions.get(i), metricSets.get(i), xIndex, metricSetDefinitions.get(i).findDefinitionIndex(
						PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
				itemDescriptors[i + 1]._scatter_chart = true;
				// Colors start at palette 0 for the first page set, not for the summary slot.
				itemDescriptors[i + 1]._color = getDefaultColor(i);
			}
		}

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		// Labels are matched to axes by position: duration on axis 0 and users on axis 1.
		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("Duration_(min:sec)"), PredefinedMetricDefinition.USERS.getName() }, true);

		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/** Creates a chart with the Test Level Page Duration Detail data points. For multiple profile entries. */
	private static WpiChart createMultiPageDurationDetailChart(LoadtestResult loadtestResult, List<List<MetricSetDefinition>> metricSetDefinitions, List<List<IMetricSet>> metricSets, boolean showTooltips) {

		// One slot per profile entry, plus Total Users in slot 0.
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[1 + metricSetDefinitions.size()];

		// Test Summary Descriptor
		TestSummaryMetricDefinition tsd = loadtestResult.getDefinition().getTestSummaryDefinition();
		int testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		itemDescriptors[0] = new ChartItemDescriptor(tsd, loadtestResult.getMetricSetMap().getSet(tsd.getSetId()), testTimeIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);

		// The column indexes come from the first page of the first entry and are reused for every
		// entry. Each entry list must be non-empty, and the first list is required.
		int xIndex = metricSetDefinitions.get(0).get(0).findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

		for (int i = 0; i < metricSetDefinitions.size(); i++) {
			itemDescriptors[i + 1] = new ChartItemDescriptor(metricSetDefinitions.get(i), metricSets.get(i), xIndex, metricSetDefinitions.get(i).get(0)
					.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
			itemDescriptors[i + 1]._scatter_chart = true;
			itemDescriptors[i + 1]._color = getDefaultColor(i);
		}

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor = new ChartDescriptor(false, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("Duration_(min:sec)"), PredefinedMetricDefinition.USERS.getName() }, true);

		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	public static WpiChart createWaitingUsersChart(PageStepAnalysisFacade pageAnalysis, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean isUserLevel,
			boolean showTooltips) {
		// Passes false so that no test-wide marker is drawn, then adds the page's own goal.
		WpiChart chart = createWaitingUsersChart(pageAnalysis.getTestAnalysis(), definition, metricSet, showLegend, showTooltips, isUserLevel, false);
		addPageDurationGoalMarker(pageAnalysis, chart.getChartDescriptor());
		return chart;
	}

	public static WpiChart createWaitingUsersChart(TransactionAnalysisFacade transactionAnalysisFacade, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean isUserLevel,
			boolean showTooltips) {
		// Passes false so that no test-wide marker is drawn, then adds the transaction's own goal.
		WpiChart chart = createWaitingUsersChart(transactionAnalysisFacade.getTestAnalysis(), definition, metricSet, showLegend, showTooltips, isUserLevel, false);
		addTransactionDurationGoalMarker(transactionAnalysisFacade, chart.getChartDescriptor());
		return chart;
	}

	/**
	 * The slots are: wait time and average duration on axis 0, Total Users on axis 1 (time level
	 * only), and busy users on axis 1. That gives 3 items at user level and 4 at time level.
	 */
	public static WpiChart createWaitingUsersChart(LoadtestAnalysisFacade analysis, MetricSetDefinition definition, IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean isUserLevel, boolean addGoalMarker) {
		LoadtestResult result = analysis.getResult();
		int itemDescriptorIndex = 0;
		int numberOfItems;
		if (isUserLevel) {
			numberOfItems = 3;
		} else {
			numberOfItems = 4;
		}
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[numberOfItems];

		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		MetricSetDefinition thisDefinition;

		int xIndex;
		if (isUserLevel) {
			xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		} else {
			xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		}

		thisDefinition = definition;
		int waitingTimeIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		// When the set has no resource wait time, the page wait time column is used and the item's
		// definition becomes the test summary definition. The item still reads metricSet.
		if (waitingTimeIndex < 0) {
			waitingTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
			thisDefinition = tsd;
		}
		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(thisDefinition, metricSet, xIndex, waitingTimeIndex, 0);
		itemDescriptorIndex++;

		thisDefinition = definition;
		int averageTimeIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
		// When there is no AVG_DUR, both the column index and the definition come from the test
		// summary, using AVG_PAGE_DUR.
		if (averageTimeIndex < 0) {
			averageTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
			thisDefinition = tsd;
		}
		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(thisDefinition, metricSet, xIndex, averageTimeIndex, 0);
		itemDescriptorIndex++;

		int testTimeIndex;

		if (isUserLevel) {
			testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		} else {
			testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		}

		if (!isUserLevel) {
			// add extra descriptor for summary level data
			itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), testTimeIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS),
					1);
			itemDescriptorIndex++;
		}

		// Fall back to the test summary busy page users when the set has no busy users
		thisDefinition = definition;
		int busyUsersIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
		if (busyUsersIndex < 0) {
			busyUsersIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS);
			thisDefinition = tsd;
		}
		// Busy users shares axis 1 with Total Users. At user level it fills the third and last
		// slot.
		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(thisDefinition, metricSet, xIndex, busyUsersIndex, 1);

		for (int i = 0; i < itemDescriptors.length; i++) {
			// for user level charts, plot the shapes as well as the lines
			itemDescriptors[i]._plot_shapes = isUserLevel;
		}

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor;
		if (isUserLevel) {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
		} else {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		}
		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("Duration_(min:sec)") }, true);

		if (addGoalMarker) {
			addPageDurationGoalMarker(result, chartDescriptor);
		}

		return new SimpleChart(chartDescriptor, itemDescriptors);

	}

	/** Creates a chart with the CPU and Memory usage for all of the servers in this loadtest. */
	public static WpiChart createServerStatsChart(LoadtestResult result, ServerMetricDefinition svrDef, boolean showLegend, boolean showTooltips, boolean chartInTime) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();
		int testTimeIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[3];
		// The elapsed time index from the test summary is used as the x column for the server set
		// too. Both sets must hold elapsed time at the same position.
		itemDescriptors[0] = new ChartItemDescriptor(svrDef, result.getMetricSetMap().getSet(svrDef.getSetId()), testTimeIndex, svrDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT), 0);
		itemDescriptors[1] = new ChartItemDescriptor(svrDef, result.getMetricSetMap().getSet(svrDef.getSetId()), testTimeIndex, svrDef.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT), 0);
		// CPU and memory share axis 0, and Total Users is on axis 1.
		itemDescriptors[2] = new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), testTimeIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);

		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("CPU_%") + " / " + TextFactory.getText("Memory_%") }, true);

		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());
		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart with the advanced server averages.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level
	 * @return chart
	 */
	public static WpiChart createServerSummaryChartAdvanced(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		MetricSetDefinition workingDef;
		IMetricSet workingSet;
		int xIndex;
		PredefinedMetricDefinition x;

		if (isUserLevel) {
			workingDef = analysis.getUserlevelSetDefinition();
			workingSet = analysis.getUserlevelMetricSet();
			x = PredefinedMetricDefinition.USER_LEVEL;
			xIndex = workingDef.findDefinitionIndex(x);
		} else {
			workingDef = analysis.getServerDefinition();
			workingSet = result.getMetricSetMap().getSet(workingDef.getSetId());
			x = PredefinedMetricDefinition.ELAPSED_TIME;
			// At time level the x index comes from the test summary definition but is applied to
			// the server set.
			xIndex = tsd.findDefinitionIndex(x);
		}

		// The fixed axis layout is: 0 for CPU and memory, 1 for network transmit, 2 for disk I/O
		// time, and 3 for Total Users. Metrics the server lacks are left out, without renumbering
		// the axes.
		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT) >= 0) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT), 0));
		}
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT) >= 0) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT), 0));
		}
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC) >= 0) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC), 1));
		}
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) >= 0) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME), 2));
		}
		if (!isUserLevel) {
			dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 3));
		}
		ChartItemDescriptor[] itemDescriptors = dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]);
		for (ChartItemDescriptor item : dataCollection) {
			item._plot_shapes = isUserLevel;
		}

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, x);

		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("CPU_%") + " / " + TextFactory.getText("Memory_%") }, true);

		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());
		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart with disk statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @return created chart
	 */
	public static WpiChart createServerDiskChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		MetricSetDefinition workingDef;
		IMetricSet workingSet;
		int xIndex;
		PredefinedMetricDefinition x;

		if (isUserLevel) {
			workingDef = analysis.getUserlevelSetDefinition();
			workingSet = analysis.getUserlevelMetricSet();
			x = PredefinedMetricDefinition.USER_LEVEL;
			xIndex = workingDef.findDefinitionIndex(x);
		} else {
			workingDef = analysis.getServerDefinition();
			workingSet = result.getMetricSetMap().getSet(workingDef.getSetId());
			x = PredefinedMetricDefinition.ELAPSED_TIME;
			xIndex = tsd.findDefinitionIndex(x);
		}

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();
		List<String> labels = new SparseArrayList<String>();
		int itemIndex = 0;
		int index;
		if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME)) > 0) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			labels.add(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME.getName());
			itemIndex++;
		}
		// Reads and writes share one axis and one label. itemIndex moves on once, even when both
		// are present.
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_READS_PERSEC) > 0 || workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_WRITES_PERSEC) > 0) {
			// PredefinedMetricDefinition.DISK_READS_PERSEC or DISK_WRITES_PERSEC found
			String readWrites = TextFactory.getText("Read_/_Writes_per_sec");
			if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_READS_PERSEC)) > 0) {
				dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			}
			if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_WRITES_PERSEC)) > 0) {
				dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			}
			labels.add(readWrites);
			itemIndex++;
		}
		if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME)) > 0) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			labels.add(PredefinedMetricDefinition.DISK_PCT_IOTIME.getName());
			itemIndex++;
		}
		// Total Users never takes axis 2. With two disk groups found it moves to axis 3. With one
		// group it takes axis 1, and with three it takes axis 3.
		if (itemIndex == 2) {
			itemIndex++;
		}
		if (!isUserLevel) {
			dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), itemIndex));
			labels.set(itemIndex, PredefinedMetricDefinition.TOTAL_USERS.getName());
		}

		for (ChartItemDescriptor item : dataCollection) {
			item._plot_shapes = isUserLevel;
		}
		ChartItemDescriptor[] itemDescriptors = dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]);

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, x);

		// Disk labels are appended in the order their groups were found; Total Users is placed at its axis number.
		chartDescriptor.setAxisLabels(labels.toArray(new String[labels.size()]), true);

		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());
		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart with network traffic statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @return created chart
	 */
	public static WpiChart createServerNetworkTrafficChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		MetricSetDefinition workingDef;
		IMetricSet workingSet;
		int xIndex;
		PredefinedMetricDefinition x;

		if (isUserLevel) {
			workingDef = analysis.getUserlevelSetDefinition();
			workingSet = analysis.getUserlevelMetricSet();
			x = PredefinedMetricDefinition.USER_LEVEL;
			xIndex = workingDef.findDefinitionIndex(x);
		} else {
			workingDef = analysis.getServerDefinition();
			workingSet = result.getMetricSetMap().getSet(workingDef.getSetId());
			x = PredefinedMetricDefinition.ELAPSED_TIME;
			xIndex = tsd.findDefinitionIndex(x);
		}

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();
		// Labels are set by axis index rather than appended, so each label stays tied to its axis
		// number.
		List<String> labels = new SparseArrayList<String>();
		int itemIndex = 0;
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC) >= 0) {
			// PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC found
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC), itemIndex));
			// The transmit rate is added without its own check. It is expected to be present
			// whenever the receive rate is.
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC), itemIndex));
			labels.set(itemIndex, TextFactory.getText("Bandwidth"));
			itemIndex++;
		}
		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC) >= 0) {
			// PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC found
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC), itemIndex));
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC), itemIndex));
			labels.set(itemIndex, TextFactory.getText("Packets_/_sec"));
			itemIndex++;
		}

		// Examples: with no network groups, Total Users takes axis 1; with one group, axis 1; with
		// both groups, axis 3.
		if (itemIndex == 0 || itemIndex == 2) {
			// skip axes 0 and 2 for Total Users
			itemIndex++;
		}
		if (!isUserLevel) {
			dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), itemIndex));
			labels.set(itemIndex, PredefinedMetricDefinition.TOTAL_USERS.getName());
		}

		for (ChartItemDescriptor item : dataCollection) {
			item._plot_shapes = isUserLevel;
		}
		ChartItemDescriptor[] itemDescriptors = dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]);

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, x);

		chartDescriptor.setAxisLabels(labels.toArray(new String[labels.size()]), true);

		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());
		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart with network traffic errors statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @return created chart
	 */
	public static WpiChart createServerNetworkErrorChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		MetricSetDefinition workingDef;
		IMetricSet workingSet;
		int xIndex;
		PredefinedMetricDefinition x;

		if (isUserLevel) {
			workingDef = analysis.getUserlevelSetDefinition();
			workingSet = analysis.getUserlevelMetricSet();
			x = PredefinedMetricDefinition.USER_LEVEL;
			xIndex = workingDef.findDefinitionIndex(x);
		} else {
			workingDef = analysis.getServerDefinition();
			workingSet = result.getMetricSetMap().getSet(workingDef.getSetId());
			x = PredefinedMetricDefinition.ELAPSED_TIME;
			xIndex = tsd.findDefinitionIndex(x);
		}

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();
		List<String> labels = new SparseArrayList<String>();
		int itemIndex = 0;
		int index;
		if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS)) >= 0) {
			// PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS found
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			labels.set(itemIndex, PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS.getName());
			itemIndex++;
		}

		if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC)) >= 0) {
			// PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC found
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			labels.set(itemIndex, PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC.getName());
			itemIndex++;
		}

		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_RX_ERRORS) >= 0) {
			// PredefinedMetricDefinition.NETWORK_RX_ERRORS found
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_RX_ERRORS), itemIndex));
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_TX_ERRORS), itemIndex));
			labels.set(itemIndex, TextFactory.getText("Network_Transmit/Receive_Errors"));
			itemIndex++;
		}
		// Examples: with one error group, Total Users takes axis 1; with two, axis 3; with three,
		// axis 3.
		if (itemIndex == 0 || itemIndex == 2) {
			// skip axes 0 and 2 for Total Users
			itemIndex++;
		}
		if (!isUserLevel) {
			dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), itemIndex));
		}

		for (ChartItemDescriptor item : dataCollection) {
			item._plot_shapes = isUserLevel;
		}
		ChartItemDescriptor[] itemDescriptors = dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]);

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, x);
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());
		chartDescriptor.setAxisLabels(labels.toArray(new String[labels.size()]), true);
		return new SimpleChart(chartDescriptor, itemDescriptors);
	}

	/**
	 * Creates a chart with .NET Garbage Collection statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @return created chart
	 */
	public static WpiChart createDotNetGarbageCollectionChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		MetricSetDefinition workingDef;
		IMetricSet workingSet;
		int xIndex;
		PredefinedMetricDefinition x;

		if (isUserLevel) {
			workingDef = analysis.getUserlevelSetDefinition();
			workingSet = analysis.getUserlevelMetricSet();
			x = PredefinedMetricDefinition.USER_LEVEL;
			xIndex = workingDef.findDefinitionIndex(x);
		} else {
			workingDef = analysis.getServerDefinition();
			workingSet = result.getMetricSetMap().getSet(workingDef.getSetId());
			x = PredefinedMetricDefinition.ELAPSED_TIME;
			xIndex = tsd.findDefinitionIndex(x);
		}

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();
		List<String> labels = new SparseArrayList<String>();
		int itemIndex = 0;
		int index;
		if ((index = workingDef.findDefinitionIndex(PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME)) >= 0) {
			// PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME found
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, index, itemIndex));
			labels.set(itemIndex, PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME.getName());
			itemIndex++;
		}

		if (workingDef.findDefinitionIndex(PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS[0]) >= 0) {
			String legendTitle = TextFactory.getText("Garbage_Collections");
			// All collection counts found in the set share one axis and one label.
			createItemsOnSameChartAxis(workingDef, workingSet, dataCollection, xIndex, itemIndex, PredefinedMetricDefinition.CLR_GC_COLLECTION_METRICS);
			labels.set(itemIndex, legendTitle);
			itemIndex++;
		}

		// With only the GC time series, Total Users moves to axis 1. With none, it still takes
		// axis 1.
		if (itemIndex == 0 || itemIndex == 2) {
			// skip axes 0 and 2 for Total Users
			itemIndex++;
		}
		if (!isUserLevel) {
			dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), itemIndex));
		}

		for (ChartItemDescriptor item : dataCollection) {
			item._plot_shapes = isUserLevel;
		}

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, x);
		chartDescriptor.setAxisLabels(labels.toArray(new String[labels.size()]), true);
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]));
	}

	/**
	 * Creates a chart with .NET Applications performance statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @return created chart
	 */
	public static WpiChart createDotNetApplicationsChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();
		int xIndex = tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();

		// Here Total Users is on axis 0, and each CLR loading metric gets its own axis from 1
		// upward. No axis labels are set.
		dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 0));

		MetricSetDefinition workingDef = analysis.getServerDefinition();
		// The data come from the analysis facade's own metric set, not from the result's set map.
		IMetricSet workingSet = analysis.getMetricSet();

		createItemsOnOwnChartAxes(workingDef, workingSet, dataCollection, xIndex, 1, PredefinedMetricDefinition.CLR_LOADING_METRICS);

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]));
	}

	/**
	 * Creates a chart with for specified server statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @param metrics
	 *            metrics to include in the chart
	 */
	public static WpiChart createServerMetricsChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel,
			MetricDefinition metrics[]) {
		return createServerMetricsChart(result, analysis, showLegend, showTooltips, chartInTime, isUserLevel, metrics, false, null);
	}

	/**
	 * Creates a chart with for specified server statistics.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @param metrics
	 *            metrics to include in the chart
	 * @param sameAxis
	 *            <code>true</code> if metrics should be on the same axis
	 * @param sameAxisLabel
	 *            title of the same axis
	 */
	public static WpiChart createServerMetricsChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel,
			MetricDefinition metrics[], boolean sameAxis, String sameAxisLabel) {
		return createServerMetricsChart(result, analysis, showLegend, showTooltips, chartInTime, isUserLevel, metrics, sameAxis, sameAxisLabel, null);

	}

	/**
	 * Creates a chart with for specified server statistics. Second set of metrics is placed on the same axis.
	 * 
	 * @param result
	 *            loadtest result
	 * @param analysis
	 *            server analysis facade
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 *            data for user level or time level point
	 * @param metrics
	 *            metrics to include in the chart
	 * @param sameAxis
	 *            <code>true</code> if metrics should be on the same axis
	 * @param sameAxisLabel
	 *            title of the same axis
	 * @param sameAxisMetrics
	 *            metrics to draw on the same axis
	 */
	public static WpiChart createServerMetricsChart(LoadtestResult result, ServerAnalysisFacade analysis, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel,
			MetricDefinition metrics[], boolean sameAxis, String sameAxisLabel, MetricDefinition sameAxisMetrics[]) {
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();

		MetricSetDefinition workingDef;
		IMetricSet workingSet;
		int xIndex;
		PredefinedMetricDefinition x;

		if (isUserLevel) {
			workingDef = analysis.getUserlevelSetDefinition();
			workingSet = analysis.getUserlevelMetricSet();
			x = PredefinedMetricDefinition.USER_LEVEL;
			xIndex = workingDef.findDefinitionIndex(x);
		} else {
			workingDef = analysis.getServerDefinition();
			workingSet = result.getMetricSetMap().getSet(workingDef.getSetId());
			x = PredefinedMetricDefinition.ELAPSED_TIME;
			xIndex = tsd.findDefinitionIndex(x);
		}

		int sameAxisIndex = -1;
		// next available chart axis index
		int nextAxisIndex = 0;
		// With no sameAxisMetrics, every metric shares axis 0. Otherwise each metric gets its own
		// axis, and sameAxisMetrics share the next free axis.
		if (sameAxis) {
			if (sameAxisMetrics == null) {
				// add all metrics
				sameAxisIndex = nextAxisIndex;
				createItemsOnSameChartAxis(workingDef, workingSet, dataCollection, xIndex, nextAxisIndex++, metrics);
			} else {
				// add metrics on separate axis
				nextAxisIndex += createItemsOnOwnChartAxes(workingDef, workingSet, dataCollection, xIndex, nextAxisIndex, metrics);
				sameAxisIndex = nextAxisIndex;
				createItemsOnSameChartAxis(workingDef, workingSet, dataCollection, xIndex, nextAxisIndex++, sameAxisMetrics);
			}
		} else {
			nextAxisIndex = createItemsOnOwnChartAxes(workingDef, workingSet, dataCollection, xIndex, nextAxisIndex, metrics);
		}

		if (!isUserLevel) {
			// Total Users never takes axis 2. For example, two metrics on their own axes put Total
			// Users on axis 3.
			if (nextAxisIndex == 2) {
				// skip axis 2 for Total Users
				nextAxisIndex = 3;
			}
			dataCollection.add(new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), xIndex, tsd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), nextAxisIndex++));
		}

		for (ChartItemDescriptor item : dataCollection) {
			item._plot_shapes = isUserLevel;
		}

		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, x);

		if (sameAxisIndex >= 0) {
			// same axis labels
			String labels[] = new String[dataCollection.size()];
			labels[sameAxisIndex] = sameAxisLabel;
			chartDescriptor.setAxisLabels(labels, true);
		}

		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, dataCollection.toArray(new ChartItemDescriptor[dataCollection.size()]));
	}

	/**
	 * Metrics missing from the set are dropped first, so they use no axis. Found metrics take
	 * consecutive axes from startIndex. Returns the number of items added.
	 */
	private static int createItemsOnOwnChartAxes(MetricSetDefinition workingDef, IMetricSet workingSet, List<ChartItemDescriptor> dataCollection, int xIndex, int startIndex, MetricDefinition metricDefinition[]) {
		int axisIndex = startIndex;
		int itemsCreated = 0;
		for (MetricDefinition md : findDefinitions(workingDef, metricDefinition)) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(md), axisIndex++));
			itemsCreated++;
		}

		return itemsCreated;
	}

	/**
	 * Every found metric goes on axisIndex. The count returned is the number of items added.
	 */
	private static int createItemsOnSameChartAxis(MetricSetDefinition workingDef, IMetricSet workingSet, List<ChartItemDescriptor> dataCollection, int xIndex, int axisIndex, MetricDefinition metricDefinition[]) {
		int itemsCreated = 0;
		for (MetricDefinition md : findDefinitions(workingDef, metricDefinition)) {
			dataCollection.add(new ChartItemDescriptor(workingDef, workingSet, xIndex, workingDef.findDefinitionIndex(md), axisIndex));
			itemsCreated++;
		}

		return itemsCreated;
	}

	/**
	 * Keeps the order of searchDef, and keeps duplicates, so a repeated definition yields repeated
	 * items.
	 */
	private static List<MetricDefinition> findDefinitions(MetricSetDefinition workingDef, MetricDefinition searchDef[]) {
		List<MetricDefinition> definitionsFound = new ArrayList<MetricDefinition>();
		for (MetricDefinition definition : searchDef) {
			int definitionIndex = workingDef.findDefinitionIndex(definition);

			if (definitionIndex >= 0) {
				definitionsFound.add(definition);
			}
		}
		return definitionsFound;
	}

	/** Creates a chart with for specified server statistics. */
	public static WpiChart createServerMetricChart(LoadtestResult result, MetricDefinition svrMetric, boolean showLegend, boolean showTooltips, boolean chartInTime, MetricDefinition lineMetric, boolean isUserLevel) {
		AllServersMetricDefinition asmd = result.getDefinition().getServerDefinition();

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();

		int xIndex;

		int serverNumber = 0;
		for (ServerMetricDefinition smd : asmd.getServerMetricDefinitions()) {
			int index;
			if ((index = smd.findDefinitionIndex(svrMetric)) >= 0) {
				if (isUserLevel) {
					xIndex = smd.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
				} else {
					xIndex = smd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
				}
				ChartItemDescriptor itemDescriptor = new ChartItemDescriptor(smd, result.getMetricSetMap().getSet(smd.getSetId()), xIndex, index, 0);

				// The offset of 10 starts the servers at the eleventh palette entry, wrapping when
				// the palette is shorter. This keeps server colors apart from series that use low
				// indexes such as getDefaultColor(0).
				itemDescriptor._color = getDefaultColor(serverNumber + 10);
				itemDescriptor._name = smd.getName();

				dataCollection.add(itemDescriptor);
			}
			// The counter advances for every server, including those without the metric. This ties
			// a server's color to its position in the full server list, not to how many servers
			// were charted.
			serverNumber++;
		}
		// Returns null rather than an empty chart when no server records svrMetric, so callers
		// must check for null.
		if (dataCollection.size() == 0) {
			// nothing to report
			return null;
		}

		// add the test summary items: total users and the optional line metric
		TestSummaryMetricDefinition tsd = result.getDefinition().getTestSummaryDefinition();

		// The array holds the server items plus one slot for Total Users at time level and one for
		// lineMetric when it is given. For example, 3 servers at time level with a line metric
		// gives 5 slots.
		int arrayLen = dataCollection.size();
		if (!isUserLevel) {
			arrayLen++;
		}
		if (lineMetric != null) {
			arrayLen++;
		}
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[arrayLen];

		// The fill order is fixed: Total Users first on axis 1, then the dashed line metric on
		// axis 0, then the servers from slot targetIndex onward.
		int targetIndex = 0;
		if (!isUserLevel) {
			itemDescriptors[targetIndex++] = new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), tsd
					.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
		}
		if (lineMetric != null) {
			ChartItemDescriptor itemDescriptor = new ChartItemDescriptor(tsd, result.getMetricSetMap().getSet(tsd.getSetId()), tsd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), tsd
					.findDefinitionIndex(lineMetric), 0);
			itemDescriptor.setDashedLine(true);
			// The last palette color is used, with a dashed line, so the test-summary line stands
			// apart from the per-server series.
			itemDescriptor._color = getLastColor();
			itemDescriptors[targetIndex++] = itemDescriptor;
		}
		for (int i = 0; i < dataCollection.size(); i++) {
			itemDescriptors[i + targetIndex] = dataCollection.get(i);
		}

		for (int i = 0; i < itemDescriptors.length; i++) {
			// for user level charts, plot the shapes as well as the lines
			itemDescriptors[i]._plot_shapes = isUserLevel;
		}

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor;
		if (isUserLevel) {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
		} else {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		}

		// svr metric axis
		ChartAxisDescriptor axDesc = new ChartAxisDescriptor();
		// Axis descriptors are added in order, so the first becomes axis 0 (the server metric) and
		// the second becomes axis 1, which the Total Users item uses.
		axDesc.setLabel(svrMetric.getName());
		chartDescriptor.addAxisDescriptor(axDesc);

		// Total Users axis
		axDesc = new ChartAxisDescriptor();
		axDesc.setLabel(PredefinedMetricDefinition.TOTAL_USERS.getName());
		chartDescriptor.addAxisDescriptor(axDesc);

		// set rolling chart setting
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, itemDescriptors);

	}

	/**
	 * Creates a chart with for all the data points included in the metric sets.
	 * 
	 * @param msDefinition
	 *            metric definition
	 * @param metricSet
	 *            metric set
	 * @param statLabel
	 *            chart label
	 * @param showLegend
	 * @param showTooltips
	 * @param chartInTime
	 * @param isUserLevel
	 */
	public static WpiChart createMultipleServersMetricChart(MetricSetDefinition msDefinition, IMetricSet metricSet, String statLabel, boolean showLegend, boolean showTooltips, boolean chartInTime, boolean isUserLevel) {

		int xIndex;

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();
		if (isUserLevel) {
			xIndex = msDefinition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		} else {
			xIndex = msDefinition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			// At time level, Total Users is read from this same set and put on axis 1.
			dataCollection.add(new ChartItemDescriptor(msDefinition, metricSet, xIndex, msDefinition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1));
		}

		for (int i = 0; i < msDefinition.getNumberDefinitions(); i++) {
			MetricDefinition md = msDefinition.getDefinition(i);
			// The domain columns and Total Users are left out so that every other column becomes a
			// series on axis 0.
			if (!md.equals(PredefinedMetricDefinition.USER_LEVEL) && !md.equals(PredefinedMetricDefinition.ELAPSED_TIME) && !md.equals(PredefinedMetricDefinition.TOTAL_USERS)) {
				dataCollection.add(new ChartItemDescriptor(msDefinition, metricSet, xIndex, i, 0));
			}
		}

		for (int i = 0; i < dataCollection.size(); i++) {
			// for user level charts, plot the shapes as well as the lines
			dataCollection.get(i)._plot_shapes = isUserLevel;
		}

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor;
		if (isUserLevel) {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
		} else {
			chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		}

		// svr metric axis
		ChartAxisDescriptor axDesc = new ChartAxisDescriptor();
		axDesc.setLabel(statLabel);
		chartDescriptor.addAxisDescriptor(axDesc);

		// The second axis is added only when the Total Users item exists.
		if (!isUserLevel) {
			// Total Users axis
			axDesc = new ChartAxisDescriptor();
			axDesc.setLabel(PredefinedMetricDefinition.TOTAL_USERS.getName());
			chartDescriptor.addAxisDescriptor(axDesc);
		}
		// set rolling chart setting
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());
		return new SimpleChart(chartDescriptor, dataCollection);

	}

	/** Creates a chart with for specified server statistics that are stored in the detail records. */
	public static WpiChart createMultipleServersChart(LoadtestResult result, MetricDefinition svrMetric, MetricSetMap metricSetMap, boolean showLegend, boolean showTooltips, boolean chartInTime, double minAxis,
			double maxAxis) {
		AllServersMetricDefinition asmd = result.getDefinition().getServerDefinition();

		List<ChartItemDescriptor> dataCollection = new ArrayList<ChartItemDescriptor>();

		int serverNumber = 0;
		for (ServerMetricDefinition smd : asmd.getServerMetricDefinitions()) {
			int index;
			if ((index = smd.findDefinitionIndex(svrMetric)) >= 0) {
				int itemIndex = smd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
				ChartItemDescriptor itemDescriptor = new ChartItemDescriptor(smd, metricSetMap.getSet(smd.getSetId()), itemIndex, index, 0);

				itemDescriptor._color = getDefaultColor(serverNumber);
				itemDescriptor._name = smd.getName();

				dataCollection.add(itemDescriptor);
			}
			// As in createServerMetricChart, the color index counts every server, so a server
			// keeps its color whether or not earlier servers had the metric.
			serverNumber++;
		}
		// Returns null when no server has svrMetric, so callers must check for null.
		if (dataCollection.size() == 0) {
			// nothing to report
			return null;
		}

		// Copies into an array because this SimpleChart constructor takes ChartItemDescriptor[].
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[dataCollection.size()];
		for (int i = 0; i < dataCollection.size(); i++) {
			itemDescriptors[i] = dataCollection.get(i);
		}

		// svr metric axis
		ChartAxisDescriptor axDesc = new ChartAxisDescriptor();
		axDesc.setLabel(svrMetric.getName());
		if (minAxis >= 0) {
			// a negative minimum leaves the range automatic
			axDesc.setRange(minAxis, maxAxis);
		}
		// Configure the chart descriptor
		ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
		chartDescriptor.addAxisDescriptor(axDesc);
		// set rolling chart setting
		SystemProperties systemProperties = SystemProperties.getInstance();
		chartDescriptor.setRollingChart(chartInTime, systemProperties.getLiveChartSamples());

		return new SimpleChart(chartDescriptor, itemDescriptors);

	}

	/**
	 * Creates a bar chart with the total number of goals passed, failed, and not evaluated for each specified projected number of Users.
	 */
	public static WpiChart createUserCapacity2Chart(UserCapacity2AnalysisFacade analysisAnalysis) {

		int xIndex;
		// Passed, failed and not-evaluated goals, each with a fixed color, so the three bars read
		// the same in every report. The legend and tooltips are always on.
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[3];
		int itemDescriptorIndex = 0;

		MetricSetDefinition definition = analysisAnalysis.getSetDefinition();
		xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, analysisAnalysis.getMetricSet(), xIndex, definition.findDefinitionIndex(UserCapacity2AnalysisFacade
				.getGoalsPassedDefinition()), 0);
		itemDescriptors[itemDescriptorIndex]._color = Color.GREEN.darker().darker();
		itemDescriptorIndex++;

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, analysisAnalysis.getMetricSet(), xIndex, definition.findDefinitionIndex(UserCapacity2AnalysisFacade
				.getGoalsFailedDefinition()), 0);
		itemDescriptors[itemDescriptorIndex]._color = Color.RED;
		itemDescriptorIndex++;

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, analysisAnalysis.getMetricSet(), xIndex, definition.findDefinitionIndex(UserCapacity2AnalysisFacade
				.getGoalsNotEvaluatedDefinition()), 0);
		itemDescriptors[itemDescriptorIndex]._color = Color.BLUE;

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor = new ChartDescriptor(true, true, PredefinedMetricDefinition.USER_LEVEL);

		ChartAxisDescriptor axDesc = new ChartAxisDescriptor();
		axDesc.setLabel(TextFactory.getText("Goals"));
		chartDescriptor.addAxisDescriptor(axDesc);

		return new BarChart(chartDescriptor, itemDescriptors);

	}

	/**
	 * Get the default color of a data series
	 * 
	 * @param dataSeriesIndex
	 *            zero based index representing the position of the data series
	 * @return the pre-configured default color to be used when plotting the data.  The same series number will always map to the same color.
	 */
	public static Color getDefaultColor(int dataSeriesIndex) {
		Color[] defaultColors = getDefaultColorList();
		// The index wraps around the palette, so series i and i + length share a color. Whatever
		// the palette length, the same index always gives the same color. A negative index is not
		// expected here.
		return defaultColors[dataSeriesIndex % defaultColors.length];
	}

	/**
	 * Return the last color in the list
	 */
	public static Color getLastColor() {
		Color[] defaultColors = getDefaultColorList();
		return defaultColors[defaultColors.length - 1];
	}

	/**
	 * Convert the default HTML code of a data series so it can be used when displaying it on HTML.
	 * 
	 * @param dataSeriesIndex
	 *            zero based index representing the position of the data series
	 * @return the pre-configured default color in a format suitable for use in an HTML file
	 */
	public static String getDefaultColorHtmlCode(int dataSeriesIndex) {
		return ColorUtils.getHtmlColorCode(getDefaultColor(dataSeriesIndex));
	}

	/**
	 * Returns an array of colors used for successive data series.
	 * 
	 * @return the array of colors that can be matched with a zero based series number to have that series color.
	 */
	public static synchronized Color[] getDefaultColorList() {
		// Builds the palette once and caches it in COLORS. Every later caller gets the same array
		// instance, so writing into the returned array changes the colors for every chart. The
		// method is synchronized so that two first callers cannot both build it.
		if (COLORS != null) {
			return COLORS;
		}
		Paint[] defaultColors = ChartColor.createDefaultPaintArray();
		Color[] standardColors = new Color[defaultColors.length];
		for (int i = 0; i < defaultColors.length; i++) {
			// The cast assumes every default paint from JFreeChart is a Color. A gradient or other
			// non-Color Paint would throw ClassCastException.
			standardColors[i] = (Color) defaultColors[i];
		}

		COLORS = standardColors;

		return COLORS;
	}

	public static WpiChart createBandwidthRequirementsChart(BaselineReportModel baseline) {
		int xIndex;
		ChartItemDescriptor itemDescriptors[] = new ChartItemDescriptor[1];
		int itemDescriptorIndex = 0;

		MetricSetDefinition definition = baseline.getMetricSetDefinition();

		IMetricSet metricSet = baseline.getMetricSet();

		// Bandwidth is plotted against Total Users, which also serves as the chart domain.
		xIndex = definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

		itemDescriptors[itemDescriptorIndex] = new ChartItemDescriptor(definition, metricSet, xIndex, definition.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT), 0);

		// Configure the chart descriptor
		ChartDescriptor chartDescriptor = new ChartDescriptor(false, true, PredefinedMetricDefinition.TOTAL_USERS);

		// add bandwidth markers
		BandwidthRequirementAnalysisFacade analysis = baseline.getBandwidthRequirementAnalysis();
		// convert bytes to bits when configured
		long min = analysis.getMinimumBandwidth();
		long max = analysis.getMaximumBandwidth();
		SystemProperties properties = SystemProperties.getInstance();
		if (properties.isConvertBandwidthBytesToBitsEnabled()) {
			// The analysis values are multiplied by 8 to change bytes to bits: 125000 bytes
			// becomes 1000000 bits. Only min and max are converted for the range test.
			min *= 8;
			max *= 8;
		}

		int numberBandwidthMarkers = baseline.getProfile().getAnalysisSettings().getNumberBandwidthMarkers();
		// Add highest marker first
		for (int i = BandwidthAnalysisModel.NET_SPEEDS.length - 1; i >= 0; i--) {
			long currentMarker = BandwidthAnalysisModel.NET_SPEEDS[i];
			if (currentMarker > min && currentMarker < max) {
				if (numberBandwidthMarkers > 0) {
					MarkerDescriptor marker = new MarkerDescriptor(BandwidthAnalysisModel.NET_SPEED_DESCRIPTIONS[i], BandwidthAnalysisModel.NET_SPEEDS[i], PredefinedMetricDefinition.BANDWIDTH_OUT.getDefaultColor(), true, 0);
					chartDescriptor.addMarker(marker);
					numberBandwidthMarkers--;
				}
			}
		}

		// add single axis for required bandwidth
		chartDescriptor.setAxisLabels(new String[] { TextFactory.getText("Minimum_Required_Bandwidth") }, true);

		return new SimpleChart(chartDescriptor, itemDescriptors);

	}

	// //////////////////////////////////////////
	// Rendering of historical charts.

	/**
	 * Generates a JFreeChart.
	 * 
	 * @param testCase
	 * @param md
	 * @param rowDescription
	 *            label for row values
	 * @param colDescription
	 *            label for column values
	 * @return chart
	 */
	public static JFreeChart createTrendChart(HTTPTestCase testCase, int md, String rowDescription, String colDescription) {
		JFreeChart chart = ChartFactory.createLineChart(null, // chart title
				rowDescription, // domain axis label
				colDescription, // range axis label
				createDataset(new PerformanceTrendDatasource(md, new PropertyMap(), testCase)), // data
				PlotOrientation.VERTICAL, // orientation
				false, // include legend
				true, // tooltips
				false // urls
				);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		// A zero offset makes the axes meet the plot area with no gap.
		plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
		plot.setDomainGridlinesVisible(true);

		LineChart.setAxisAppearance(plot.getRangeAxis());
		LineChart.setAxisAppearance(plot.getDomainAxis());

		chart.setBackgroundPaint(Color.white);

		// The cast holds because createLineChart gives a category plot with a
		// LineAndShapeRenderer. Shapes are switched on so each point is visible.
		LineAndShapeRenderer rend = (LineAndShapeRenderer) plot.getRenderer();
		rend.setShapesVisible(true);
		rend.setShapesFilled(true);

		return chart;
	}

	private static DefaultCategoryDataset createDataset(TabularDatasource myData) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int i = 0; i < myData.getNumberRows(); i++) {
			// Rows that are not graphable are skipped. Null cells are skipped, which leaves gaps
			// in the line.
			if (myData.isRowGraphable(i)) {
				String rowKey = myData.getRowLabel(i);
				for (int j = 0; j < myData.getNumberColumns(); j++) {
					if (myData.getValueObject(i, j) != null) {
						String columnKey = myData.getColumnLabel(j);
						// The value is parsed from the display string, not taken from the value
						// object. A string that does not parse as a double throws
						// NumberFormatException.
						Double value = Double.valueOf(myData.getValueString(i, j));
						dataset.addValue(value, rowKey, columnKey);
					}

				}
			}
		}

		return dataset;
	}

	// ///////////////////////////////////////
	// Drawing of the Goals Guides on the charts

	private static void addPageDurationGoalMarker(LoadtestResult result, ChartDescriptor chartDescriptor) {

		// only compare goals with those that make sense to verify.
		PageDurationGoal commonGoal = null;

		// Draws a marker only when every profile entry, up to the first one without a default
		// goal, has an equal goal. Entries after a goal-less entry are not looked at. For goals A,
		// A, none, B the A marker is drawn; for A, B it is not. An empty profile, or a first entry
		// without a goal, leaves commonGoal null, so no marker is added.
		boolean isCommon = true;
		for (LoadProfileEntry entry : result.getLoadProfile().getEntries()) {

			PageDurationGoal goal = entry.getITestcase().getDefaultDurationGoal();
			if (goal == null) {
				// stop at the first entry without a goal
				break;
			}

			if (commonGoal == null) {
				commonGoal = goal;
			} else {
				if (!commonGoal.equals(goal)) {
					// uncommon goals
					isCommon = false;
					break;
				}
			}
		}

		// A NoPageDurationGoal stands for "no goal" here, so a shared NoPageDurationGoal draws
		// nothing.
		if (isCommon && commonGoal != null && !(commonGoal instanceof NoPageDurationGoal)) {
			// The goal duration is narrowed to float for the marker.
			MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float) commonGoal.getMaxDuration(), Color.RED, true, 0);
			chartDescriptor.addMarker(marker);
		}
	}

	private static void addPageDurationGoalMarker(com.dalvinia.realbrowsers.model.testcase.ITestcase testCase, ChartDescriptor chartDescriptor) {
		PageDurationGoal goal = testCase.getDefaultDurationGoal();
		if (goal != null && !(goal instanceof NoPageDurationGoal)) {
			MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float) goal.getMaxDuration(), Color.RED, true, 0);
			chartDescriptor.addMarker(marker);
		}
	}

	private static void addPageDurationGoalMarker(PageStepAnalysisFacade pageAnalysis, ChartDescriptor chartDescriptor) {
		PageDurationGoal pageDurationGoal = pageAnalysis.getTestcase().getDurationGoal(pageAnalysis.getPerformanceGoalTarget());
		if (pageDurationGoal != null && !pageDurationGoal.isNoOp()) {
			MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float) pageDurationGoal.getMaxDuration(), Color.RED, true, 0);
			chartDescriptor.addMarker(marker);
		}
	}

	private static void addTransactionDurationGoalMarker(TransactionAnalysisFacade transactionAnalysisFacade, ChartDescriptor chartDescriptor) {
		// A NoTransactionDurationGoal means no marker.
		TransactionDurationGoal transactionGoal = transactionAnalysisFacade.getTestcaseObject().getTransactionDurationGoal(transactionAnalysisFacade.getTransaction());
		if (!(transactionGoal instanceof NoTransactionDurationGoal)) {
			MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Transaction_Duration_Goal"), (float) transactionGoal.getMaxDuration(), Color.RED, true, 0);
			chartDescriptor.addMarker(marker);
		}
	}

	/**
	 * Adds a goal marker for the default failure rate goal.
	 * 
	 * @param result
	 * @param chartDescriptor
	 * @param axis
	 *            axis to draw the marker
	 */
	private static void addFailureRateGoalMarker(FailureRateGoal goal, ChartDescriptor chartDescriptor, int axis) {

		if (goal != null && !goal.isNoOp()) {
			// The goal rate is multiplied by 100 so that it lines up with the rate series named
			// "(%)". A max rate of 0.05 draws at 5.0. A null goal draws nothing.
			MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Failure_Rate_Goal"), goal.getMaxRate() * 100.0F, Color.RED, true, axis);
			chartDescriptor.addMarker(marker);
		}
	}
}
