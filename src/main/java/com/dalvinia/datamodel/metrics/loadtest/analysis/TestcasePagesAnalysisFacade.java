/*
 * Builds a table with one row per page of a profile entry. Each row holds the page color, a link
 * named after the page, the baseline duration, outcome counts, the average duration, the peak
 * number of busy users and the peak wait time. The first page decides the layout: if its set
 * definition contains SUCCESSES, the table has success, failure and failure rate columns;
 * otherwise it has repeat and error total columns. The column definition for each layout is built
 * once, kept in a static field and shared by all instances. The rows are filled in the constructor
 * and passed on through setData, and the export list and the table model read the same definition.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

/** 
 * Pages summary data for a single Testcase.  One row per Page.
 */
public class TestcasePagesAnalysisFacade extends MetricSetAnalysisFacade 
{

    public TestcasePagesAnalysisFacade(ProfileEntryAnalysisFacade analysis)
    {
        // The analysis has to be assigned before initializeSetData, which reads its pages.
        _analysis = analysis;
        initializeSetData();
    }
    
    
    private void initializeSetData()
    {
        _use_successes = false;
        // The first page decides the layout for every row, so this expects at least one page and a
        // non-null first entry, even though the loop below skips null pages.
        PageStepAnalysisFacade a_page = _analysis.getPages().get(0);
        if (a_page.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) >= 0) {
            _use_successes = true;
        }
        // One static definition is built per layout, on the first call that needs it. The
        // _use_successes value of this instance selects the layout.
        MetricSetDefinition set_def = getSetDefintion();
        // This is 9 with success columns and 8 without, which is the size of every sample below.
        int num_defs = set_def.getNumberDefinitions();
        IMetricSet set = new MetricSet(set_def);
        
        ISample sample;
        for (PageStepAnalysisFacade page : _analysis.getPages()) {
            if (page == null) continue;
            // With success columns the indices follow getSetDefintion: 0 color, 1 name, 2 base
            // duration, 3 successes, 4 failures, 5 failure rate, 6 average duration, 7 busy users,
            // 8 wait time. Without them: 3 total repeats, 4 total errors, 5 average duration,
            // 6 busy users, 7 wait time.
            int shift = _use_successes ? 0 : 1;
            // The shift keeps the last write at num_defs - 1. Without success columns 8 - 1 = 7,
            // the last index of 8 columns, so no write goes past the end of the sample.
            sample = new Sample(num_defs);
            sample.setMetric(0, page.getColor());
            sample.setMetric(1, new ReportSectionLinkMetric(page, page.getName()));
            sample.setMetric(2, page.getBaselineDurationValue());
            // Without success columns these two values fall back to the repeat and error totals.
            sample.setMetric(3, page.getSuccessesValue());
            sample.setMetric(4, page.getFailuresValue());
            // Index 5 exists only in the 9-column layout; without success columns index 5 is then
            // filled by the average duration through 6 - shift.
            if (_use_successes)
                sample.setMetric(5, page.getFailureRateValue());
            sample.setMetric(6 - shift, page.getAverageDurationValue());
            sample.setMetric(7 - shift, page.getPeakWaitingUsersValue());
            sample.setMetric(8 - shift, page.getPeakAvgWaitingTimeValue());
            
            set.addSample(sample);
        }
        // The definition given here is the shared static one, so every instance with the same
        // layout reports the same definition object.
        setData(set_def, set);
    }
    
    
    public MetricSetDefinition getSetDefintion()
    {
        // The check looks only at the slot for this instance's layout. An instance with success
        // columns and one without each build their own definition, 9 and 8 columns, the first time
        // either layout is requested.
        if ((_use_successes ? SET_DEF : SET_DEF_NO_SUCCESSES) == null) {
            MetricSetDefinition set_def = new MetricSetDefinition(0);
            set_def.addDefinition(getPageColorDefinition());
            set_def.addDefinition(getPageNameDefinition());
            set_def.addDefinition(getBaseDurationDefinition());

            if (_use_successes) {
                // These columns keep the predefined id, name and renderer but take their
                // description from the text resources.
                set_def.addDefinition( 
                    new CustomMetricDefinition(PredefinedMetricDefinition.SUCCESSES.getId(), 
                                               PredefinedMetricDefinition.SUCCESSES.getName(),
                                               TextFactory.getText("TestcaseSection.description.successes"), null, true,
                                               PredefinedMetricDefinition.SUCCESSES.getRenderer()));
                set_def.addDefinition( 
                    new CustomMetricDefinition(PredefinedMetricDefinition.FAILURES.getId(), 
                                               PredefinedMetricDefinition.FAILURES.getName(),
                                               TextFactory.getText("TestcaseSection.description.failures"), null, true,
                                               PredefinedMetricDefinition.FAILURES.getRenderer()));
                set_def.addDefinition( 
                    new CustomMetricDefinition(PredefinedMetricDefinition.FAILURE_RATE.getId(), 
                                               PredefinedMetricDefinition.FAILURE_RATE.getName(),
                                               PredefinedMetricDefinition.FAILURE_RATE.getName(), null, true,
                                               PredefinedMetricDefinition.FAILURE_RATE.getRenderer()));
            }
            else {
                // The repeat and error total definitions are added as the predefined objects
                // themselves, not as custom copies.
                set_def.addDefinition( PredefinedMetricDefinition.TOTAL_REPEATS);
                set_def.addDefinition( PredefinedMetricDefinition.TOTAL_ERRORS);
            }
            set_def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.AVG_DUR.getId(), 
                                                             PredefinedMetricDefinition.AVG_DUR.getName(),
                                                             TextFactory.getText("TestcaseSection.description.avg_dur"), null, true,
                                                             PredefinedMetricDefinition.AVG_DUR.getRenderer()));
            set_def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.BUSY_USERS.getId(), 
                                                             PredefinedMetricDefinition.BUSY_USERS.getName(),
                                                             PredefinedMetricDefinition.BUSY_USERS.getName(), null, true,
                                                             PredefinedMetricDefinition.BUSY_USERS.getRenderer()));
            set_def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME.getId(), 
                                                              PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME.getName(),
                                                              PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME.getName(), null, true,
                                                              PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME.getRenderer()));
                                                              
            // Once stored, this object is reused by all later instances with the same layout, so
            // any change to it affects all of them.
            if (_use_successes) SET_DEF = set_def;
            else SET_DEF_NO_SUCCESSES = set_def;
        }
        return _use_successes ? SET_DEF : SET_DEF_NO_SUCCESSES;
    }
    
    /**
     * Passes through to the profile entry analysis this table was built from.
     */
    public LoadtestAnalysisFacade getTestAnalysis()
    {
        return _analysis.getTestAnalysis();
    }

    /**
     * Each call builds a new definition object with the id "pagecolor" and an empty name; the
     * column uses ColorDotRenderer.
     */
    private static MetricDefinition getPageColorDefinition()
    {
        return new CustomMetricDefinition("pagecolor", "", TextFactory.getText("The_page_chart_color"), null, false,
                                          ColorDotRenderer.INSTANCE);
    }
    
    private static MetricDefinition getPageNameDefinition()
    {
        return new CustomMetricDefinition("pagename", TextFactory.getText("Page_Name"), null, null, false,
                                          ReportSectionLinkRenderer.INSTANCE);
    }

    private static MetricDefinition getBaseDurationDefinition()
    {
        return new CustomMetricDefinition("basedur", TextFactory.getText("Base_Dur"), 
                                          TextFactory.getText("Duration_of_the_page_as_recorded"), null, true, DurationRenderer.INSTANCE_SHORT_MILLIS);
    }
    
    /** @return MetricDefinitions in the order they should be shown on a report */
    public MetricDefinition[] getExportMetrics()
    {
        // The array follows the column order of the shared static definition for this instance's
        // layout.
        return getSetDefintion().getDefinitionList().toArray(new MetricDefinition[getSetDefintion().getDefinitionList().size()]);
    }

    /** @return table model for the list of Pages */
    public MetricSetTabularModel getPageListModel()
    {
        // The color and name definitions passed in the array are new objects, separate from the
        // ones stored in the shared set definition.
        return new CustomMetricSetTabularModel(getSetDefintion(), getMetricSet(),
                                               new MetricDefinition[] { getPageColorDefinition(),
                                                                        getPageNameDefinition()
                                                                      });
    }

    private ProfileEntryAnalysisFacade _analysis;
    /**
     * Used when the first page has SUCCESSES; it stays null until the first instance needing this
     * layout calls getSetDefintion.
     */
    private static MetricSetDefinition SET_DEF = null;
    private static MetricSetDefinition SET_DEF_NO_SUCCESSES = null;
    /**
     * Set in initializeSetData before getSetDefintion is called, and it picks both the layout and
     * which static definition getSetDefintion returns.
     */
    private boolean _use_successes;
}
