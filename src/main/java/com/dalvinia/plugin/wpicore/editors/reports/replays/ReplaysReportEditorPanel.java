package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.replays2.ReplaysReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows the report comparing several replays.
 */
public class ReplaysReportEditorPanel extends ReportEditorPanel
{
    public ReplaysReportEditorPanel(Composite parent)
    {
        super(parent);
    }

    public void setReplays(HTTPTestCaseReplay[] replays, PropertyMap state_properties)
    {
        _replays = replays;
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
        ReplaysReport2 report = new ReplaysReport2(_replays);
        report.restoreState(_state_storage);
        return report;
    }

    protected String getStartingReportSection()
    {
        return _state_storage.getString(ReplaysReport2.REPORT_ID + PROP_SELECTED_SECTION, null);
    }

    /** The replays report has no settings of its own. */
    protected boolean hasSettings()
    {
        return false;
    }

    protected boolean editSettings()
    {
        return false;
    }

    private HTTPTestCaseReplay[] _replays;
    private PropertyMap _state_storage;
}
