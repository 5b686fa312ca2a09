/*
 * Presents one load test result to reports: it formats totals and peaks from the test summary
 * metric set as text, and builds and caches the sub-analyses that the report pages ask for. Data
 * comes from the result's definition and its metric set map. Child facades for servers, hosts,
 * profile entries, peak pages, errors, testcases, user capacity and goal summary are each given
 * this object, so they can reach back to its result and sets. Most getters fill a field on first
 * use and return it afterwards. settingsUpdated drops only the error and user capacity caches, and
 * getTestcase depends on getTestcaseList filling two arrays together.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.report.failures.ErrorFilter;
import com.dalvinia.report.failures.ErrorModel;
import com.dalvinia.report.failures.ErrorModeler;
import com.dalvinia.report.failures.ErrorSummarizer;
import com.dalvinia.report.loadtest.LoadTestConfigurationModel;
import com.dalvinia.report.loadtest.ProfileEntryTable;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LoadtestAnalysisFacade extends MetricSetAnalysisFacade
{
    private LoadtestResult                                _result;
    private List<ServerAnalysisFacade>                    _servers;
    private List<ServerMetricAnalysisFacade>              _server_metrics;
    private List<HostAnalysisFacade>                      _hosts;
    private PerformanceGoalSummary                        _goal_summary;
    private UserCapacity2AnalysisFacade            _usercap;
    private ArrayList<ProfileEntryAnalysisFacade>          _entries;
    /**
     * Peak page analyses cached by metric definition, one map for each value of the boolean passed
     * to PeakPageAnalysisFacade, so each metric is analyzed at most once per map.
     */
    private HashMap<MetricDefinition,PeakPageAnalysisFacade>  _peak_analysis = new HashMap<MetricDefinition,PeakPageAnalysisFacade>();
    private HashMap<MetricDefinition,PeakPageAnalysisFacade>  _peak_analysis_byusers = new HashMap<MetricDefinition,PeakPageAnalysisFacade>();
    private List<ErrorModel>                              _errors;
    private LoadtestErrorsAnalysisFacade                  _errors_analysis;
    /**
     * Never built here; it stays null until setServerMetricCharts is called.
     */
    private List<ServerMetricChart>                     _server_metric_chart_names;
    private TestcasesAnalysisFacade                       _testcase_analysis;
    
    /**
     * Filled together with _userlevel_metric_set by initUserLevelMetrics, whichever of the two
     * getters runs first.
     */
    private MetricSetDefinition 			_userlevel_definition = null;
    private IMetricSet 					_userlevel_metric_set = null;
    private List<UserLevel>				_user_levels;
    
    /**
     * Filled together with _perfgoal_metric_set by initPerformanceGoalMetrics.
     */
    private MetricSetDefinition 			_perfgoal_definition = null;
    private IMetricSet 					_perfgoal_metric_set = null;
    private ProfileEntryTable                          _profile_entry_table;
    /**
     * Filled with _testcase_model_list by getTestcaseList, index for index in load profile entry
     * order.
     */
    private HTTPTestCase[]                             _testcase_list;
    private TestcaseReportModel[]                      _testcase_model_list;
    
    /**
     * Delegates with the analysis settings stored on the result itself.
     */
    public LoadtestAnalysisFacade(LoadtestResult result)
    {
        this(result, result.getAnalysisSettings());
    }

    public LoadtestAnalysisFacade(LoadtestResult result, LoadtestAnalysisSettings settings)
    {
        // The parent facade works on the summary definition and on the set that the metric set map
        // holds under that definition's set id.
        super(result.getDefinition().getTestSummaryDefinition(), 
        		result.getMetricSetMap().getSet(result.getDefinition().getTestSummaryDefinition().getSetId()));
        _result = result;
    }
    
    public String getName()
    {
        return _result.getName();
    }
    
    public String getStartTime()
    {
        return DateUtil.toTimeDateString(_result.getStartTime());
    }
    
    public String getDuration()
    {
        return DateUtil.toDurationString(_result.getDuration(), 1);
    }
    
    public String getTotalHits()
    {
        // Hits can only be rendered when the summary set defines the metric; otherwise the
        // localized "n/a" text is shown.
        if (_set_def.hasMetric(PredefinedMetricDefinition.HITS))
            return renderMetric(Integer.MAX_VALUE, PredefinedMetricDefinition.HITS);
        return TextFactory.getText("n/a");
    }
    
    public String getTotalFailuresLabel()
    {
        // Follows the same preference as getTotalFailures, so label and value match, but falls
        // back to the pages-failed name even when neither metric exists, in which case the value
        // reads "n/a".
        if (_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_ERRORS))
            return PredefinedMetricDefinition.TOTAL_ERRORS.getName();
        return PredefinedMetricDefinition.TOTAL_PAGES_FAILED.getName();
    }
    
    public String getTotalFailures()
    {
        // Total errors are preferred; pages failed is the fallback, and "n/a" is used when the set
        // has neither.
        if (_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_ERRORS)) 
            return renderMetric(Integer.MAX_VALUE, PredefinedMetricDefinition.TOTAL_ERRORS);
        else if (_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_PAGES_FAILED))
            return renderMetric(Integer.MAX_VALUE, PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
        return TextFactory.getText("n/a");
    }
    
    public String getTotalRepeatsLabel()
    {
        // Pairs with getTotalRepeats: the pages-completed label goes with its summed value, and
        // the repeats label goes with the repeats summed over child sets.
        if (_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED))
            return PredefinedMetricDefinition.PAGES_COMPLETED.getName();
        return PredefinedMetricDefinition.REPEATS.getName();
    }
    
    public String getTotalRepeats()
    {
        if (_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED))
            return renderMetricSummation(PredefinedMetricDefinition.PAGES_COMPLETED);
        // Without pages completed, repeats are summed over the child sets found in the result's
        // metric set map rather than over the summary set.
        return renderChildSummationMetric(PredefinedMetricDefinition.REPEATS, _result.getMetricSetMap());
    }
    
    public Number getTotalRepeatsValue()
    {
        // Unlike getTotalRepeats, there is no repeats fallback here: a set without pages completed
        // yields 0.
        if (_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED))
            return computeMetricSummation(PredefinedMetricDefinition.PAGES_COMPLETED);
        return 0;
    }
    
    public String getMaxUsers()
    {
        return renderMetricMaximum(PredefinedMetricDefinition.TOTAL_USERS);
    }

    public int getMaxUsersValue()
    {
        return computeMetricMaximum(PredefinedMetricDefinition.TOTAL_USERS).intValue();
    }
    
    /**
     * Returns the users of the first sample whose elapsed time is at or after tmill. With samples
     * at elapsed 0, 10 and 20 and tmill 15, the sample at 20 answers. Past the last sample, or
     * with no samples, it returns 0.
     */
    public int getTotalUsersAtTimeValue(long tmill)
    {
        List<ISample> slist = _set.getSampleList();
        // Column offsets are looked up once, and each sample's metric is then read by position.
        int eloffset = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        int useroffset = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        for (ISample s : slist)
        {
            if (((Number)s.getMetric(eloffset)).longValue() >= tmill)
                return ((Number)s.getMetric(useroffset)).intValue();
        }
        return 0;
    }
    
    public String getPeakHitsSec()
    {
        if (_set_def.hasMetric(PredefinedMetricDefinition.HITS_SEC))
            return renderMetricMaximum(PredefinedMetricDefinition.HITS_SEC);
        return TextFactory.getText("n/a");
    }
    
    public String getPeakTransferSpeed()
    {
       if (_set_def.hasMetric(PredefinedMetricDefinition.BANDWIDTH_OUT))
           return renderMetricMaximum(PredefinedMetricDefinition.BANDWIDTH_OUT);
       return TextFactory.getText("n/a");
    }
    
    public String getPeakCasesMin()
    {
        if (_set_def.hasMetric(PredefinedMetricDefinition.CASES_PER_MIN))
            return renderMetricMaximum(PredefinedMetricDefinition.CASES_PER_MIN);
        return TextFactory.getText("n/a");
    }
    
    /**
     * Counts page steps over every profile entry, building the entry list first if needed.
     */
    public int getTotalPageCount()
    {
        int psize = 0;
        for (ProfileEntryAnalysisFacade pentry : getProfileEntries())
        {
            psize += pentry.getPages().size();
        }
        return psize;
    }
    
    public List<ServerAnalysisFacade> getServers()
    {
        // Built on first call, with one facade per server metric definition, each paired with the
        // set held under that definition's set id.
        if (_servers == null)
        {
            ArrayList<ServerAnalysisFacade> servers = new ArrayList<ServerAnalysisFacade>();
            for (ServerMetricDefinition smd : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
            {
            	servers.add(new ServerAnalysisFacade(this, smd, _result.getMetricSetMap().getSet(smd.getSetId())));
            }
            _servers = servers;
        }
        return _servers;
    }
    
    public List<ServerMetricAnalysisFacade> getServerMetrics()
    {
        if (_server_metrics == null)
        {
            List<ServerMetricAnalysisFacade> metrics = new ArrayList<ServerMetricAnalysisFacade>();
            // Elapsed time is removed from the discovered set and also skipped in the loop, so no
            // server metric facade is made for it.
            Set<MetricDefinition> md_set = getResult().getDefinition().getServerDefinition().discoverAvailableDefinitions();
            md_set.remove(PredefinedMetricDefinition.ELAPSED_TIME);
            for (MetricDefinition smd : md_set) 
            {
                if (smd.equals(PredefinedMetricDefinition.ELAPSED_TIME))
                    continue;
                metrics.add(new ServerMetricAnalysisFacade(this, smd));
            }
            _server_metrics = metrics;
            
        }
        return _server_metrics;
    }
    
    public List<HostAnalysisFacade> getHosts()
    {
        if (_hosts == null)
        {
            // Host analysis is delegated to HostAnalysisFacade and cached on first call.
            _hosts = HostAnalysisFacade.analyzeHosts(this);
        }
        
        return _hosts;
    }
    
    public List<ServerMetricChart> getServerMetricCharts()
    {
        return _server_metric_chart_names;
    }
    
    public void setServerMetricCharts(List<ServerMetricChart> metric_chart_names)
    {
        _server_metric_chart_names = metric_chart_names;
    }
    
    public ArrayList<ProfileEntryAnalysisFacade> getProfileEntries()
    {
        if (_entries == null)
        {
            ArrayList<ProfileEntryAnalysisFacade> elist = new ArrayList<ProfileEntryAnalysisFacade>();
            // Each entry gets its position in definition order, starting at 0, along with the
            // whole set map for finding its child sets.
            int i = 0;
            MetricSetMap sets = _result.getMetricSetMap();
            for (ProfileEntryMetricSetDefinition psdef : _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions())
            {
                IMetricSet mset = sets.getSet(psdef.getSetId());
                ProfileEntryAnalysisFacade pentry = new ProfileEntryAnalysisFacade(psdef, mset, i++, sets, this);
                elist.add(pentry);
            }
            _entries = elist;
        }
        return _entries;
    }
    
    protected MetricSetMap getMetricSets()
    {
        return _result.getMetricSetMap();
    }
    
    public LoadTestConfigurationModel getConfig()
    {
        // A new configuration model is built on each call; it is not cached like the profile entry
        // table.
        return new LoadTestConfigurationModel(_result.getLoadProfile());
    }
    
    public TabularDataProvider getProfileEntryProvider()
    {
        if (_profile_entry_table == null)
        {
            _profile_entry_table = new ProfileEntryTable(_result.getLoadProfile());
        }
        return _profile_entry_table;   
    }
    
    public HTTPTestCase[] getTestcaseList()
    {
        // Both arrays are built together on the first call. The early return keeps later calls
        // from rebuilding them.
        if (_testcase_list != null)
            return _testcase_list;
        // The array size equals the load profile's entry count, so slot i holds entry i's testcase
        // and its report model.
        int tcount = _result.getLoadProfile().getNumberEntries();
        _testcase_list = new HTTPTestCase[tcount];
        _testcase_model_list = new TestcaseReportModel[tcount];
        for (int i = 0; i < _testcase_list.length; i++)
        {
            _testcase_list[i] = _result.getLoadProfile().getEntry(i).getTestcase();
            _testcase_model_list[i] = new TestcaseReportModel(_testcase_list[i]);
        }
        return _testcase_list;
    }
    
    public int getNumberTestcases()
    {
        // Counted from the report model array, which getTestcase makes sure is filled.
        return getTestcase().length;
    }
    
    public int getNumberPages()
    {
        int num = 0;
        for (TestcaseReportModel t : getTestcase())
        {
            // Each testcase adds its composite size, so two testcases of sizes 3 and 4 give 7
            // pages.
            num += t.getTestcase().getCompositeSize();
        }
        return num;
    }
    
    public TestcaseReportModel[] getTestcase()
    {
        // Called only for its side effect of filling _testcase_model_list; its return value is
        // ignored.
        getTestcaseList();
        return _testcase_model_list;
    }

    
    public PeakPageAnalysisFacade getPeakPageAnalysis(MetricDefinition mdef)
    {
        // A facade is created and stored on the first request for a metric, and the same instance
        // is returned after that.
        PeakPageAnalysisFacade fac = _peak_analysis.get(mdef);
        if (fac == null)
        {
            fac = new PeakPageAnalysisFacade(this, mdef, false);
            _peak_analysis.put(mdef, fac);
        }
        return fac;
    }
    
    public PeakPageAnalysisFacade getPeakPageAnalysisByUsers(MetricDefinition mdef)
    {
        PeakPageAnalysisFacade fac = _peak_analysis_byusers.get(mdef);
        if (fac == null)
        {
            // The same caching as getPeakPageAnalysis, but with the flag set to true and a
            // separate map, so the two kinds never share an instance.
            fac = new PeakPageAnalysisFacade(this, mdef, true);
            _peak_analysis_byusers.put(mdef, fac);
        }
        return fac;
    }
    
    public List<ErrorModel> getErrors()
    {
        if (_errors == null)
        {
            // Built once with the default modeler for the result. It is cleared by settingsUpdated
            // so that the next call rebuilds it.
            _errors = ErrorModeler.createDefaultTestErrors(_result).createModels();
        }
        return _errors;
    }

    /**
     * Models the errors of the result that pass the filter (if any), summarized by the given
     * summarizer (none: one model per error).
     */
    public List<ErrorModel> analyzeErrors(ErrorSummarizer summarizer, ErrorFilter filter)
    {
        // A new modeler is made on each call, so nothing here is cached, unlike getErrors.
        ErrorModeler modeler = new ErrorModeler(_result, summarizer);
        if (filter != null)
            modeler.addFilter(filter);
        return modeler.createModels();
    }

    /**
     * @return the analysis of the transaction whose metric set has the given id, or null.
     */
    public TransactionAnalysisFacade findTransactionAnalysisFor(int set_id)
    {
        // Searches entries, then pages, then transactions in order and returns the first
        // transaction whose set id matches. Pages that are not PageAnalysisFacade have no
        // transactions to search.
        for (ProfileEntryAnalysisFacade entry : getProfileEntries())
            for (PageStepAnalysisFacade page : entry.getPages())
                if (page instanceof PageAnalysisFacade)
                    for (TransactionAnalysisFacade txn : ((PageAnalysisFacade) page).getTransactions())
                        if (txn.getSetDefinition().getSetId() == set_id)
                            return txn;
        return null;
    }

    /**
     * True while the application runs in lite mode, in which reports leave out the analyses that
     * need a licence.
     */
    public boolean areLiteRestrictionsEnabled()
    {
        // Read from the application-wide mode on each call rather than stored.
        return ApplicationMode.getInstance().isLite();
    }
    
    public LoadtestErrorsAnalysisFacade getErrorAnalysis()
    {
        if (_errors_analysis == null)
        {
            _errors_analysis = new LoadtestErrorsAnalysisFacade(this);
        }
        return _errors_analysis;
    }

    public void settingsUpdated()
    {
        // Only these two caches are reset. User levels, peak analyses and the goal and user-level
        // metric sets keep their earlier values.
        _errors = null;
        _usercap = null;
    }
    
    public UserCapacity2AnalysisFacade getUserCapacity()
    {
        if (_usercap == null)
        {
            // Created on first use, and again after settingsUpdated clears it.
            _usercap = new UserCapacity2AnalysisFacade(this);
        }
        return _usercap;
    }
    
    /**
     * Finds the sample whose elapsed time is nearest the request and returns its user count.
     */
    public int getUsersAtTime(long elapsed_time)
    {
        int elapsed_time_offset = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        
        ISample closest = null;
        // Starting from Long.MAX_VALUE, the first sample always counts as closer.
        long closest_time = Long.MAX_VALUE;
        
        // linear search for the sample closest to the requested time
        for (ISample sample : getMetricSet().getSampleList())
        {
            long t = ((Number)sample.getMetric(elapsed_time_offset)).longValue();
            
            // The strict comparison keeps the earlier sample on a tie. For samples at 10 and 20
            // and a request of 15, both are 5 away and the sample at 10 is kept.
            if (Math.abs(t-elapsed_time) < Math.abs(closest_time-elapsed_time)) 
            {
                closest = sample;
                closest_time = t;
            }
            
            // The scan stops at the first sample after the requested time. For samples at 0, 10
            // and 20 and a request of 14, the sample at 10 (4 away) beats 20 (6 away) and the loop
            // ends at 20.
            if (t > elapsed_time)
                break; // found or not found, we've passed it
        }
        
        // no samples means no users
        if (closest == null)
            return 0;
        
        int user_offset = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        return ((Number)closest.getMetric(user_offset)).intValue();
    }
    
    public List<UserLevel> getAnalysisUserLevels()
    {
        if (_user_levels == null)
        {
            UserLevelSelector selector = _result.getUserLevelSelector();
            
            if (selector != null)
            {
                // A selector that exists but analyzes no user levels is treated like a missing
                // one, so the default selector is used.
                if (UserLevelSelector.countUserLevelsAnalyzed(selector, _result) == 0)
                {
                    // if a selector exists but has no enabled user levels, 
                    // we just silently replace it with a sane selector
                    selector = null;
                }
            }
                
            if (selector == null)
            {
                selector = UserLevelSelector.createDefault(_result.getLoadProfile(), _result);
            }
            // The chosen levels are cached. settingsUpdated does not clear them.
            _user_levels = selector.getLevels(_result);
        }
        return _user_levels;
    }
    
    public List<PerformanceAnalyzer> getSummaryAnalysisMethods()
    {
        // The analyzer lists come from the result's stored settings, not from the settings passed
        // to the constructor.
        return _result.getAnalysisSettings().getSelectedSummaryAnalysisMethods(_result);
    }
    
    public List<PerformanceAnalyzer> getPageAnalysisMethods(PerformanceGoal goal)
    {
        return _result.getAnalysisSettings().getSelectedPageAnalysisMethods(_result, goal);
    }
    
    public List<PerformanceAnalyzer> getTransactionAnalysisMethods(PerformanceGoal goal)
    {
        return _result.getAnalysisSettings().getSelectedTransactionAnalysisMethods(_result, goal);
    }
    
    public LoadtestResult getResult()
    {
        return _result;
    }

    public boolean hasPagesPerSecondMetric()
    {
        // Checks the test summary definition taken from the result's definition.
        if (_result.getDefinition().getTestSummaryDefinition().hasMetric(PredefinedMetricDefinition.PAGES_PER_SEC))
            return true;
        return false;
    }
    
    public boolean hasAveragePageDurationMetric()
    {
        if (_result.getDefinition().getTestSummaryDefinition().hasMetric(PredefinedMetricDefinition.AVG_PAGE_DUR))
            return true;
        return false;
    }
    
    public boolean hasDetailedPageDurationMetrics()
    {
        // Only the first page of the first profile entry is checked, and the answer is taken to
        // hold for all pages. List.get(0) throws if either list is empty.
        ProfileEntryMetricSetDefinition entry0_def =
                _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
        PageStepMetricSetDefinition page0_def =
                entry0_def.getPageStepMetricDefinitions().get(0);
        
        if (!page0_def.hasMetric(PredefinedMetricDefinition.PAGE_DURATION_DETAIL))
            return false;
        return true;
    }
    
    public TestcasesAnalysisFacade getTestcaseAnalysis()
    {
        if (_testcase_analysis == null)
        {
            _testcase_analysis = new TestcasesAnalysisFacade(this);
        }
        return _testcase_analysis;
    }
    
    public IMetricSet getUserLevelMetricSet()
    {
        // Either getter may trigger initialization, which fills both the definition and the set.
        if (_userlevel_metric_set == null)
        {
            initUserLevelMetrics();
        }
        
        return _userlevel_metric_set;
    }
    
    public MetricSetDefinition getUserLevelMetricSetDefinition()
    {
        if (_userlevel_definition == null)
        {
            initUserLevelMetrics();
        }
        
        return _userlevel_definition;
    }
    
    private void initUserLevelMetrics()
    {
        // The user level definition is built from the summary definition. The merged set then
        // combines the summary samples by the analysis user levels.
        _userlevel_definition = new MetricSetDefinition(0, _set_def);
        
        // getAnalysisUserLevels may choose a default selector here, and its cached levels decide
        // how the samples are merged.
        UserLevelMergedMetricSetFactory ulmfactory = new UserLevelMergedMetricSetFactory(getAnalysisUserLevels());
        _userlevel_metric_set = ulmfactory.createMergedMetricSet(_userlevel_definition, getMetricSet(), getResult()); 
    }
    
    /**
     * Gets the metric set summarizing the performance goal analysis
     */
    public IMetricSet getPerformanceGoalMetricSet()
    {
        if (_perfgoal_metric_set == null)
        {
            initPerformanceGoalMetrics();
        }
        
        return _perfgoal_metric_set;
    }
    
    /**
     * Gets the definition of the performance goal metric set.
     */
    public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
    {
        if (_perfgoal_definition == null)
        {
            initPerformanceGoalMetrics();
        }
        
        return _perfgoal_definition;
    }
    
    private void initPerformanceGoalMetrics()
    {
        // The definition must exist before the analysis runs, since analyzePerformance fills a set
        // of that shape using this facade's data.
        List<PerformanceAnalyzer> analyzers = getSummaryAnalysisMethods();
        // Its columns come from the selected summary analyzers, so changing the selected methods
        // changes the set's shape.
        _perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(analyzers);
        _perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance(_perfgoal_definition, this);
    }

    @Override
    public MetricDefinition[] getDefaultMetrics()
    {
        // Whether the summary set has average page duration decides which of the two predefined
        // default metric lists is returned.
        if (_set_def.hasMetric(PredefinedMetricDefinition.AVG_PAGE_DUR))
            return PredefinedMetricDefinition.REPORT_SUMMARY_METRICS;
        else
            return PredefinedMetricDefinition.PRE34_SUMMARY_METRICS;
    }

    public PerformanceGoalSummary getPerformanceGoalSummary()
    {
        if (_goal_summary == null)
        {
            // Built on first request, with this facade as its source, and kept for later calls.
            _goal_summary = new PerformanceGoalSummary(this);
        }
        return _goal_summary;
    }
}
