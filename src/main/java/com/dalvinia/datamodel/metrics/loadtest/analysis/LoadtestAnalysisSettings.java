/*
 * Holds user preferences for load test analysis as string-keyed entries in a PropertyMap, with
 * typed getters that return a fixed default when a key is absent and setters that write the entry
 * back. A single shared instance is loaded lazily from the preferences directory by
 * getDefaultSettings and replaced by saveAsDefault, which also writes it to disk. The three
 * getSelected...AnalysisMethods methods combine the enabled flags and stored lists with lookups in
 * the load test result's metric definitions, and return PerformanceAnalyzer objects in a fixed
 * order. List settings such as standard deviation factors and duration percentages are stored as
 * one encoded integer string each.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.DetailedPageDurationAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.FailureRateAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.SimpleDurationGoalAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.StandardDeviationAnalyzer;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class LoadtestAnalysisSettings extends PropertyMap {

    /**
     * User capacity analysis - Identifies the max
     * duration specified in the scenario items (pages and transactions).
     */
    @SuppressWarnings("unused")
    private static final String ANALYSIS_MAX_DURATION = "analysis.max_duration";

    /**
     * User capacity analysis - Identifies the average
     * duration specified in the scenario items (pages and transactions).
     */
    @SuppressWarnings("unused")
    private static final String ANALYSIS_AVG_DURATION = "analysis.avg_duration";

    /**
     * User capacity analysis - Identifies the average
     * wait time as a duration goal that scenario items (e.g. pages) must meet.
     */
    @SuppressWarnings("unused")
    private static final String ANALYSIS_AVG_WAIT = "analysis.avg_wait";

    /**
     * User capacity analysis - Identifies whether to
     * define a different duration goal conditions based on the average + standard
     * deviation response time.  E.g. 1 std dev, 2 std dev, etc.
     *
     * Any number combination of std dev factors may be specified.  All will be
     * saved and evaluated
     */
    @SuppressWarnings("unused")
    private static final String ANALYSIS_AVG_PLUS_STDDEV = "analysis.avg_plus_stddev";

    /**
     * Stores the factor list read by getStandardDeviationFactors as a single encoded string; each
     * factor yields its own StandardDeviationAnalyzer when the avg-plus-stddev flag is on.
     */
    @SuppressWarnings("unused")
    private static final String STANDARD_DEVIATION_FACTORS = "analysis.avg_plus_stddev.factors";

    /**
     * Once the cache is set it is returned as is, so the file is not read again unless
     * DEFAULT_SETTINGS is reassigned; callers that change the returned object change the shared
     * default for everyone.
     */
    public static LoadtestAnalysisSettings getDefaultSettings() {
        if (DEFAULT_SETTINGS != null) {
            return DEFAULT_SETTINGS;
        }
        File file = new File(SystemProperties.getPreferencesFileLocation(), LoadtestAnalysisSettings.FILENAME);

        // Fall back to the former settings file name when only the old file exists

        File old_file = new File(SystemProperties.getPreferencesFileLocation(), LoadtestAnalysisSettings.OLD_FILENAME);
        // The old name is used only when the current file is missing, so once saveAsDefault has
        // written the current file the old one is ignored.
        if (!file.exists() && old_file.exists()) {
            file = old_file;
        }

        LoadtestAnalysisSettings settings = new LoadtestAnalysisSettings();
        if (file.exists()) {
            try {
                // A load failure is only logged: the instance is still cached and returned, and
                // the read is not retried on later calls.
                settings.load(file);
            } catch (IOException ex) {
                Debug.log.out("LoadtestAnalysisSettings.getDefaultSettings()", ex);
            }
        } else {
            // Neither file exists at this point, so the source file recorded here is always the
            // current FILENAME.
            settings.setSourceFile(file);
        }
        DEFAULT_SETTINGS = settings;
        return DEFAULT_SETTINGS;
    }

    /**
     * Always writes to the current file name, even if the defaults came from the old file. The
     * source file and cache are updated after the try block, so a failed write still makes
     * settings the in-memory default.
     */
    public static void saveAsDefault(LoadtestAnalysisSettings settings) {
        File file = new File(SystemProperties.getPreferencesFileLocation(), LoadtestAnalysisSettings.FILENAME);
        try {
            settings.save(file, LoadtestAnalysisSettings.class.getSimpleName());
        } catch (IOException ex) {
            Debug.log.out("LoadtestAnalysisSettings.saveAsDefault()", ex);
        }
        settings.setSourceFile(file);
        DEFAULT_SETTINGS = settings;
    }

    public LoadtestAnalysisSettings() {
    }

    public LoadtestAnalysisSettings(LoadtestAnalysisSettings copy) {
        super(copy);
    }

    /**
     * Defaults: max duration and avg-plus-stddev analysis are off unless stored, while average
     * duration and average wait analysis are on.
     */
    public boolean isMaxDurationAnalysisEnabled() {
        return getBoolean(ANALYSIS_MAX_DURATION, false);
    }

    public void setMaxDurationAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_MAX_DURATION, enabled);
    }

    public boolean isAvgDurationAnalysisEnabled() {
        return getBoolean(ANALYSIS_AVG_DURATION, true);
    }

    public void setAvgDurationAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_AVG_DURATION, enabled);
    }

    public boolean isAvgWaitAnalysisEnabled() {
        return getBoolean(ANALYSIS_AVG_WAIT, true);
    }

    public void setAvgWaitAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_AVG_WAIT, enabled);
    }

    public boolean isAvgPlusStdDevAnalysisEnabled() {
        return getBoolean(ANALYSIS_AVG_PLUS_STDDEV, false);
    }

    public void setAvgPlusStdDevAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_AVG_PLUS_STDDEV, enabled);
    }

    /**
     * Builds a fresh list from the stored encoded string on each call, using the encoded default
     * "2" when the key is unset; editing the returned list changes nothing until it is passed to
     * setStandardDeviationFactors.
     */
    public List<Integer> getStandardDeviationFactors() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        ArrayUtils.addAllToCollection(StringUtils.decodeIntegerArray(getString(STANDARD_DEVIATION_FACTORS, "2")), list);
        return list;
    }

    /**
     * Factors offered for selection; setStandardDeviationFactors does not check values against
     * this array.
     */
    public static final int[] AVAILABLE_STDDEV_FACTORS = new int[]{1, 2, 3, 4};

    /**
     * Overwrites the whole stored list rather than merging with it.
     */
    public void setStandardDeviationFactors(List<Integer> factors) {
        this.setString(STANDARD_DEVIATION_FACTORS, StringUtils.encodeIntegerArray(ArrayUtils.toIntArray(factors)));
    }

    /**
     * Duration goal thresholds at different percentages, based on the summary detailed duration metric.
     * The percentages are stored in tenths of a percent, e.g. 999 is 99.9%.
     */
    private static final String ANALYSIS_PERCENT_DURATION = "analysis.percentage_duration";

    public boolean isPercentageDurationAnalysisEnabled() {
        return getBoolean(ANALYSIS_PERCENT_DURATION, false);
    }

    public void setPercentageDurationAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_PERCENT_DURATION, enabled);
    }

    private static final String DETAILED_DURATION_PERCENTAGES = "analysis.percentage_duration.list";

    /**
     * Values are tenths of a percent, with the encoded default "999";
     * getSelectedPageAnalysisMethods divides each by 1000 to get the fraction passed to
     * DetailedPageDurationAnalyzer.
     */
    public List<Integer> getDetailedDurationPercentages() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        ArrayUtils.addAllToCollection(StringUtils.decodeIntegerArray(getString(DETAILED_DURATION_PERCENTAGES, "999")), list);
        return list;
    }

    public void setDetailedDurationPercentages(List<Integer> percentages) {
        this.setString(DETAILED_DURATION_PERCENTAGES, StringUtils.encodeIntegerArray(ArrayUtils.toIntArray(percentages)));
    }

    /**
     * Choices in tenths of a percent, from 500 (50.0%) to 999 (99.9%); the setter accepts values
     * outside this array too.
     */
    public static final int[] AVAILABLE_DETAILED_PERCENTAGES = new int[]{500, 700, 800, 850, 900, 950, 970, 980, 985, 990, 995, 999};

    /**
     * Failure Analysis Settings, by default all will be enabled for analysis
     */
    @SuppressWarnings("unused")
    private static final String ANALYSIS_SUMMARY_PAGE_FAILURES = "analysis.failure.summary_pages";

    @SuppressWarnings("unused")
    private static final String ANALYSIS_PAGE_FAILURES = "analysis.failure.pages";

    @SuppressWarnings("unused")
    private static final String ANALYSIS_SUMMARY_TXN_FAILURES = "analysis.failure.txns";

    /**
     * All three failure analysis flags default to on.
     */
    public boolean isSummaryLevelPageFailureAnalysisEnabled() {
        return getBoolean(ANALYSIS_SUMMARY_PAGE_FAILURES, true);
    }

    public void setSummaryLevelPageFailureAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_SUMMARY_PAGE_FAILURES, enabled);
    }

    public boolean isPageLevelFailureAnalysisEnabled() {
        return getBoolean(ANALYSIS_PAGE_FAILURES, true);
    }

    public void setPageLevelFailureAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_PAGE_FAILURES, enabled);
    }

    public boolean isTransactionLevelFailureAnalysisEnabled() {
        return getBoolean(ANALYSIS_SUMMARY_TXN_FAILURES, true);
    }

    public void setTransactionLevelFailureAnalysisEnabled(boolean enabled) {
        this.setBoolean(ANALYSIS_SUMMARY_TXN_FAILURES, enabled);
    }

    /**
     * Returns at most one analyzer, on the page failure rate, added only when the summary flag is
     * on and findDefinitionIndex for that metric returns more than zero. failure_def is assigned
     * inside the short-circuiting condition, but the analyzer is built only when both parts pass,
     * so it never receives null.
     */
    public List<PerformanceAnalyzer> getSelectedSummaryAnalysisMethods(LoadtestResult result) {
        ArrayList<PerformanceAnalyzer> methods = new ArrayList<PerformanceAnalyzer>();
        MetricDefinition failure_def = null;
        if (this.isSummaryLevelPageFailureAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(failure_def = PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
            methods.add(new FailureRateAnalyzer(failure_def));
        }
        return methods;
    }

    /**
     * Builds the page-level list in a fixed order: max duration, average duration, average wait,
     * one per stddev factor, one per detailed percentage, then failure rate. A NoPageDurationGoal
     * suppresses every duration-based analyzer but not the failure-rate one, which depends only on
     * its own flag and the page failure rate metric.
     */
    public List<PerformanceAnalyzer> getSelectedPageAnalysisMethods(LoadtestResult result, PerformanceGoal duration_goal) {
        ArrayList<PerformanceAnalyzer> methods = new ArrayList<PerformanceAnalyzer>();
        if (!(duration_goal instanceof NoPageDurationGoal) && isMaxDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.MAX_DUR));
        }
        if (!(duration_goal instanceof NoPageDurationGoal) && isAvgDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.AVG_DUR));
        }
        if (!(duration_goal instanceof NoPageDurationGoal) && isAvgWaitAnalysisEnabled()) {
            // The wait analyzer is added only when the test summary lists the page average wait
            // time metric, though the analyzer itself is built on the resource average wait time
            // metric.
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME) > 0) {
                methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, true));
            }
        }

        if (!(duration_goal instanceof NoPageDurationGoal) && isAvgPlusStdDevAnalysisEnabled()) {
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION) > 0) {
                // Each configured factor becomes a separate analyzer, so stored factors 1 and 3
                // add two StandardDeviationAnalyzer entries.
                for (Integer factor : getStandardDeviationFactors()) {
                    methods.add(new StandardDeviationAnalyzer(factor));
                }
            }
        }

        if (!(duration_goal instanceof NoPageDurationGoal) && isPercentageDurationAnalysisEnabled()) {
            // The detailed duration metric is looked up in the first page step of the first
            // profile entry rather than in the test summary; both lists must be non-empty or
            // get(0) throws IndexOutOfBoundsException.
            int def_index = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
            if (def_index > 0) {
                for (Integer percent_setting : getDetailedDurationPercentages()) {
                    // Converts tenths of a percent to a fraction: 999 / 1000.00f gives 0.999, and
                    // 500 gives 0.5.
                    float percent = percent_setting / 1000.00f;
                    methods.add(new DetailedPageDurationAnalyzer(percent));
                }
            }
        }

        // The presence check uses PAGE_FAILURE_RATE in the test summary while the analyzer is
        // built on FAILURE_RATE.
        if (isPageLevelFailureAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
            methods.add(new FailureRateAnalyzer(PredefinedMetricDefinition.FAILURE_RATE));
        }
        return methods;
    }

    /**
     * Follows the page-level selection with NoTransactionDurationGoal as the suppressing goal and
     * without detailed percentage analyzers; the metric checks still look up page-named metrics in
     * the test summary, and failure analysis is gated by the transaction-level flag.
     */
    public List<PerformanceAnalyzer> getSelectedTransactionAnalysisMethods(LoadtestResult result, PerformanceGoal duration_goal) {
        ArrayList<PerformanceAnalyzer> methods = new ArrayList<PerformanceAnalyzer>();
        if (!(duration_goal instanceof NoTransactionDurationGoal) && isMaxDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.MAX_DUR));
        }
        if (!(duration_goal instanceof NoTransactionDurationGoal) && isAvgDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.AVG_DUR));
        }
        if (!(duration_goal instanceof NoTransactionDurationGoal) && isAvgWaitAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME) > 0) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, true));
        }
        if (!(duration_goal instanceof NoTransactionDurationGoal) && isAvgPlusStdDevAnalysisEnabled()) {
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION) > 0) {
                for (Integer factor : getStandardDeviationFactors()) {
                    methods.add(new StandardDeviationAnalyzer(factor));
                }
            }
        }
        if (isTransactionLevelFailureAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
            methods.add(new FailureRateAnalyzer(PredefinedMetricDefinition.FAILURE_RATE));
        }
        return methods;
    }


    //------------------------------------  Capacity Analysis Settings ---------------------------
    private static final String USERCAP_DUR_THRESHOLD = "usercap.duration_threshold";
    private static final String USERCAP_DUR_COMPLIANCE = "usercap.duration_compliance";
    private static final String USERCAP_ERROR_THRESHOLD = "usercap.error_threshold";
    private static final String USERCAP_METRIC = "usercap.metric";


    public int getDurationThreshold() {
        return getInt(USERCAP_DUR_THRESHOLD, 6000);
    }

    public void setDurationThreshold(int threshold) {
        setInt(USERCAP_DUR_THRESHOLD, threshold);
    }

    public float getDurationCompliance() {
        return getFloat(USERCAP_DUR_COMPLIANCE, 1);
    }

    public void setDurationCompliance(float threshold) {
        setFloat(USERCAP_DUR_COMPLIANCE, threshold);
    }

    public float getErrorThreshold() {
        return getFloat(USERCAP_ERROR_THRESHOLD, 0f);
    }

    public void setErrorThreshold(float threshold) {
        setFloat(USERCAP_ERROR_THRESHOLD, threshold);
    }

    /**
     * Only the PredefinedMetricDefinition type code is stored, and a new definition is built from
     * it on each call; 15 is the code used when nothing is stored.
     */
    public MetricDefinition getAnalysisMetric() {
        int type = getInt(USERCAP_METRIC, 15);
        return new PredefinedMetricDefinition(type);
    }

    /**
     * Accepts only PredefinedMetricDefinition instances; any other MetricDefinition makes the cast
     * throw ClassCastException.
     */
    public void setAnalysisMetric(MetricDefinition metric) {
        setInt(USERCAP_METRIC, ((PredefinedMetricDefinition) metric).getType());
    }

    //------------------------------------  Error Analysis Settings ---------------------------
    private static final String LIMIT_ERRORS = "errors.limit";
    private static final String LIMIT_ERROR_AMOUNT = "errors.limit.value";
    private static final String ERRORS_HIDE_DUPLICATES = "errors.hidedupes";

    /**
     * Error display options: limiting is off by default with a stored limit of 100, and duplicate
     * errors are hidden by default.
     */
    public boolean isLimitDisplayedErrors() {
        return getBoolean(LIMIT_ERRORS, false);
    }

    public void setLimitDisplayedErrors(boolean limit) {
        setBoolean(LIMIT_ERRORS, limit);
    }


    public int getLimitErrorDisplay() {
        return getInt(LIMIT_ERROR_AMOUNT, 100);
    }

    public void setLimitErrorDisplay(int limit) {
        setInt(LIMIT_ERROR_AMOUNT, limit);

    }

    public boolean isHideDuplicateErrors() {
        return getBoolean(ERRORS_HIDE_DUPLICATES, true);
    }

    public void setHideDuplicateErrors(boolean hide) {
        setBoolean(ERRORS_HIDE_DUPLICATES, hide);
    }

    //------------------------------------  General Settings ---------------------------
    private static final String ANALYZE_BY_TIME = "analysis.by_time";
    private static final String ANALYZE_BY_USERS = "analysis.by_users";
    private static final String ANALYZE_BY_USERS_IGNORE_RAMPDOWN = "analysis.by_users.ignore_rampdown";


    /**
     * All three general analysis flags default to on.
     */
    public boolean isAnalyzeByTimeEnabled() {
        return getBoolean(ANALYZE_BY_TIME, true);
    }

    public void setAnalyzeByTimeEnabled(boolean enabled) {
        setBoolean(ANALYZE_BY_TIME, enabled);
    }

    public boolean isAnalyzeByUsersEnabled() {
        return getBoolean(ANALYZE_BY_USERS, true);
    }

    public void setAnalyzeByUsersEnabled(boolean enabled) {
        setBoolean(ANALYZE_BY_USERS, enabled);
    }

    public boolean isIgnoreRampdownInUserAnalysisEnabled() {
        return getBoolean(ANALYZE_BY_USERS_IGNORE_RAMPDOWN, true);
    }

    public void setIgnoreRampdownInUseAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYZE_BY_USERS_IGNORE_RAMPDOWN, enabled);
    }

    //------------------------------------  Chart Settings ---------------------------
    private static final String CHART_WIDTH = "chart.width";
    private static final String CHART_HEIGHT = "chart.height";
    private static final String CUSTOM_LOGO_PATH = "custom_logo_path";

    /**
     * The catch relies on getInt throwing NoSuchElementException for a missing key; if either
     * width or height is missing, both fall back to 730 by 400, so a stored width without a height
     * is discarded.
     */
    public Dimension getChartSize() {
        try {
            int width = getInt(CHART_WIDTH);
            int height = getInt(CHART_HEIGHT);
            return new Dimension(width, height);
        } catch (NoSuchElementException e) {
            return new Dimension(730, 400);
        }
    }

    /**
     * Both dimensions are written together, so a size saved here is read back whole by
     * getChartSize.
     */
    public void setChartSize(Dimension size) {
        setInt(CHART_WIDTH, size.width);
        setInt(CHART_HEIGHT, size.height);

    }

    /**
     * Path to a local image for reports.  A value of null indicates use the default image
     */
    public String getCustomLogoPath() {
        return getString(CUSTOM_LOGO_PATH, null);
    }

    public void setCustomLogoPath(String path) {
        setString(CUSTOM_LOGO_PATH, path);
    }

    /**
     * Filled by getDefaultSettings and saveAsDefault; assigning null makes the next
     * getDefaultSettings call read the preferences file again.
     */
    public static LoadtestAnalysisSettings DEFAULT_SETTINGS = null;

    public static final String FILENAME = "LoadtestAnalysisSettings.properties";
    /**
     * Read by getDefaultSettings only when FILENAME is missing; saveAsDefault never writes it.
     */
    public static final String OLD_FILENAME = "LoadTestReportSettings.properties";

    static final long serialVersionUID = -8984970697949431458L;
}
