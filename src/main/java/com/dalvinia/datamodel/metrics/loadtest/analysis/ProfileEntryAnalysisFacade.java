package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A facade class representing the data for all pages/steps in a testcase definition.
 */

public class ProfileEntryAnalysisFacade extends MetricSetAnalysisFacade
{
    /**
     * Builds the facade for one profile entry. number is the zero-based position of the entry and
     * is used for the display name and the chart color.
     */
    public ProfileEntryAnalysisFacade (ProfileEntryMetricSetDefinition  set_def, 
                                       IMetricSet                       set,
                                       int                              number,
                                       MetricSetMap                     metric_sets,
                                       LoadtestAnalysisFacade           test_analysis) 
    {
        super(set_def, set);
        _number = number;
        // number is zero-based, so the display count is one higher. For example, an entry named
        // "Login" at number 0 is named "Login (1)".
        _name = set_def.getName() + " (" + (number+1) + ")";
        _metric_sets = metric_sets;
        _entry_def = set_def;
        _test_analysis = test_analysis;
    }
    
    /**
     * Returns the PageStepAnalysisFacade instances for all pages/steps in this profile entry.
     * @see com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade
     */
    @SuppressWarnings("unchecked")
    public List<PageStepAnalysisFacade> getPages() 
    {
        // The list is built on the first call and cached after that. Later calls return the same
        // list instance.
        if (_pages == null)
        {
            // index counts pages and steps together, in the order the definition lists them. Each
            // facade gets its position within this combined sequence.
            ArrayList pages = new ArrayList();
            int index = 0;
            for (Iterator iter=_entry_def.getPageStepMetricDefinitions().iterator(); iter.hasNext();)
            {
                PageStepMetricSetDefinition    pagestep_def = (PageStepMetricSetDefinition)iter.next();
                // A page definition requires the entry's testcase to be an HTTPTestCase. Otherwise
                // the cast throws ClassCastException.
                if (pagestep_def instanceof PageMetricSetDefinition)
                {
                    PageMetricSetDefinition page_def = (PageMetricSetDefinition)pagestep_def;
                    IMetricSet page_set = _metric_sets.getSet(pagestep_def.getSetId());
                    pages.add(new PageAnalysisFacade (page_def, 
                                                      page_set,
                                                      (HTTPTestCase)_entry_def
                                                              .getProfileEntry()
                                                              .getITestcase(), 
                                                      index++, 
                                                      _test_analysis,
                                                      this));
                }
                else
                {
                    // Every definition that is not a page is treated as a step. The testcase must
                    // then be a SteppedTestcase, or the cast throws.
                    StepMetricSetDefinition step_def = (StepMetricSetDefinition)pagestep_def;
                    IMetricSet pagestep_set = _metric_sets.getSet(pagestep_def.getSetId());
                    pages.add(new StepAnalysisFacade(step_def,
                                                     pagestep_set,
                                                     (SteppedTestcase)_entry_def
                                                             .getProfileEntry()
                                                             .getITestcase(),
                                                     index++,
                                                     _test_analysis,
                                                     this));
                }
            }
            _pages = pages;
        }
        return _pages;
    }

    /**
     * Returns summary information about the testcase's pages.
     */
    public TestcasePagesAnalysisFacade getPageSummary () 
    {
        if (_page_summary == null)
        {
            _page_summary = new TestcasePagesAnalysisFacade(this);
        }
        return _page_summary;
    }

    /**
     * Returns a name for this profile entry.
     */
    public String getName() 
    {
        return _name;
    }

    /**
     * Returns a number for this profile entry.
     */
    public int getNumber() 
    {
        return _number;
    }
    
    /**
     * Returns the color to use for graphing this profile entry.
     * @return A hex color code.
     */
    public String getColor()
    {
        // The color is chosen from the entry number, not the name, so renaming an entry does not
        // change its color.
        return WpiChartFactory.getDefaultColorHtmlCode(_number);
    }

    /**
     * Returns the peak number of users for this testcase for display in reports.
     */
    public String getPeakUsers () 
    {
        // getPeakUsersValue() sets _peak_users as a side effect. The string is then rendered again
        // here from the long value.
        if (_peak_users == null)
        {
            _peak_users = MetricRenderer.DEFAULT.render(getPeakUsersValue(),PlainContext.INSTANCE);
        }
        return _peak_users;
    }

    /**
     * Returns the peak number of users for this testcase.
     */
    public long getPeakUsersValue ()
    {
        // A null _peak_users is the only "not yet computed" flag for both the string and the
        // value. The initial -1 is never returned once this block has run.
        if (_peak_users == null)
        {
            Number peak_users = computeMetricMaximum(PredefinedMetricDefinition.USERS);
            // longValue() truncates a fractional maximum. For example, 12.7 becomes 12.
            _peak_users_value = peak_users.longValue();
            _peak_users = MetricRenderer.DEFAULT.render(peak_users,PlainContext.INSTANCE);
        }
        return _peak_users_value;
    }

    /**
     * Returns the total number of testcase repeats for display in reports.
     */
    public String getTotalRepeats () 
    {
        // The same pattern as getPeakUsers(): the value getter fills _total_repeats, and this line
        // overwrites it with a rendering of the long value.
        if (_total_repeats == null)
        {
            _total_repeats = MetricRenderer.DEFAULT.render(getTotalRepeatsValue(),PlainContext.INSTANCE);
        }
        return _total_repeats;
    }

    /**
     * Returns the total number of testcase repeats for this testcase.
     * Uses the maximum of the total completions metric when present, otherwise
     * the maximum of the total repeats metric.
     */
    public long getTotalRepeatsValue ()
    {
        if (_total_repeats == null)
        {
            Number total_repeats;
            // TOTAL_COMPLETIONS is used whenever the set definition contains it, even if
            // TOTAL_REPEATS is also present.
            if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS) >= 0)
            {
                total_repeats = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
            }
            else
            {
                total_repeats = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_REPEATS);
            }
            _total_repeats_value = total_repeats.longValue();
            _total_repeats = MetricRenderer.DEFAULT.render(total_repeats,PlainContext.INSTANCE);
        }
        return _total_repeats_value;
    }

    /**
     * Returns the profile entry that contains the testcase represented by this facade
     * instance.
     */
    public LoadProfileEntry getProfileEntry()
    {
        return _entry_def.getProfileEntry();
    }
    
    /**
     * Returns a merged IMetricSet of the Page and Step performance goal IMetricSets.
     * @return A IMetricSet for the page/step performance goal definition.
     */
    public IMetricSet getPerformanceGoalMetricSet()
    {
        // Either getter triggers a full rebuild, which sets both the definition and the metric
        // set.
        if (_perfgoal_metric_set == null)
        {
            initPerformanceGoalMetrics();
        }
        return _perfgoal_metric_set;
    }
    
    /**
     * Returns a merged MetricSetDefinition of the Page and Step performance goal MetricSetDefinitions.
     * @return A MetricSetDefinition for the page/step performance goal definition.
     */
    public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
    {
        if (_perfgoal_definition == null)
        {
            initPerformanceGoalMetrics();
        }
        return _perfgoal_definition;
    }

    /**
     * Initializes the Page and Step performance goal MetricSet and MetricSetDefinition objects.
     * @see #getPerformanceGoalMetricSet() 
     * @see #getPerformanceGoalMetricSetDefinition()
     */
    @SuppressWarnings("unchecked")
    private void initPerformanceGoalMetrics()
    {
        // The goal analyzers use the testcase's default duration goal for every page, step and
        // transaction in this entry.
        List<PerformanceAnalyzer> page_methods = _test_analysis.getPageAnalysisMethods(
                _entry_def.getProfileEntry().getITestcase().getDefaultDurationGoal());
        _perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(page_methods);
        ArrayList     goal_setdefs = new ArrayList();
        ArrayList     goal_sets = new ArrayList();
        // goal_setdefs and goal_sets are filled in lockstep. Element i of one list must stay
        // paired with element i of the other for the merge. Order is: each page or step, followed
        // by that page's goal-enabled transactions.
        for (Iterator iter=getPages().iterator(); iter.hasNext();)
        {
            PageStepAnalysisFacade     page_step = (PageStepAnalysisFacade)iter.next();
            goal_setdefs.add(page_step.getPerformanceGoalMetricSetDefinition());
            goal_sets.add(page_step.getPerformanceGoalMetricSet());
            // Only pages contribute transactions. Steps add just their own goal set.
            if (page_step instanceof PageAnalysisFacade)
            {
                PageAnalysisFacade     page = (PageAnalysisFacade)page_step;
                for (Iterator iter2=page.getTransactions().iterator(); iter2.hasNext();)
                {
                    TransactionAnalysisFacade     txn = (TransactionAnalysisFacade)iter2.next();
                    // Transactions without goal analysis enabled are left out of the merge
                    // entirely.
                    if (txn.isPerformanceGoalAnalysisEnabled())
                    {
                        goal_setdefs.add(txn.getPerformanceGoalMetricSetDefinition());
                        goal_sets.add(txn.getPerformanceGoalMetricSet());
                    }
                }
            }
        }
        _perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis(_perfgoal_definition,
                                                                                            goal_setdefs,
                                                                                            goal_sets);
    }

    /**
     * Returns the test analysis facade that contains this profile entry.
     */
    public LoadtestAnalysisFacade getTestAnalysis()
    {
        return _test_analysis;
    }
    
    /**
     * Returns the profile entry metric set definition represented by this Facade.
     */
    public ProfileEntryMetricSetDefinition getEntryDefinition()
    {
        return _entry_def;
    }
    
    private List<PageStepAnalysisFacade>   _pages;
    private TestcasePagesAnalysisFacade    _page_summary;
    private String                         _name;
    private int                            _number;
    private MetricSetMap                   _metric_sets;
    private ProfileEntryMetricSetDefinition  _entry_def;
    private LoadtestAnalysisFacade         _test_analysis;  
    
    private MetricSetDefinition            _perfgoal_definition = null;
    private IMetricSet                     _perfgoal_metric_set = null;
    
    private String                         _total_repeats = null;
    private long                           _total_repeats_value = -1;
    private String                         _peak_users = null;
    private long                           _peak_users_value = -1;
}
