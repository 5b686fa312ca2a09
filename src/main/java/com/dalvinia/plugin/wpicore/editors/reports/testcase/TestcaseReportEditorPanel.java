package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.testcase2.TestcaseReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows the report on a testcase, or on one replay of it.
 */
public class TestcaseReportEditorPanel extends ReportEditorPanel
{
    public TestcaseReportEditorPanel(Composite parent)
    {
        super(parent);
    }

    /**
     * @param replay null for the report on the testcase itself
     */
    public void setTestcase(HTTPTestCase testcase, HTTPTestCaseReplay replay, PropertyMap state_properties)
    {
        _testcase = testcase;
        _replay = replay;
        _state_storage = state_properties;
        updateReport();
    }

    public void saveState(PropertyMap map)
    {
        if (_report == null || getCurrentSection() == null)
            return;
        _report.saveState(map);
        map.setString(_report.getReportKey() + PROP_SELECTED_SECTION, getCurrentSection().getId());
    }

    protected CompoundReport generateReport()
    {
        TestcaseReport2 report = _replay != null ? new TestcaseReport2(_replay) : new TestcaseReport2(_testcase);
        report.restoreState(_state_storage);
        return report;
    }

    protected String getStartingReportSection()
    {
        return _state_storage.getString(TestcaseReport2.REPORT_ID + PROP_SELECTED_SECTION, null);
    }

    /** The testcase report has no settings of its own. */
    protected boolean hasSettings()
    {
        return false;
    }

    protected boolean editSettings()
    {
        return false;
    }

    private HTTPTestCase _testcase;
    private HTTPTestCaseReplay _replay;
    private PropertyMap _state_storage;
}
