package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.report.baseline2.BaselineReport2;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

/**
 * Panel that holds composite scorecard view
 * 
 */
public class BaselineReportEditorPanel extends ReportEditorPanel
{
    // ------------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /** Create the panel. */
    public BaselineReportEditorPanel(Composite parent)
    {
        super(parent);
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    /** Load the loadtest. */
    public void setLoadProfile(LoadProfile loadtest, PropertyMap storage)
    {
        // Both fields are assigned before updateReport, because the report is built and restored
        // from them.
        _load_profile = loadtest;
        _state_storage = storage;
        updateReport();
        return;
    }

    /** Save the report state and the selected section into the given settings. */
    public void saveState(PropertyMap prior_settings)
    {
        // Nothing is saved before the first report has been generated.
        if (_report == null)
        {
            return;
        }

        _report.saveState(prior_settings);

        // The key is the report key plus a fixed suffix. getStartingReportSection reads a literal
        // "baseline2" key, so the two only match when getReportKey returns "baseline2".
        prior_settings.setString(_report.getReportKey() + ".#.selected_section",
            getCurrentSection().getId());
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Let the user edit the analysis settings; true if they were changed. */
    protected boolean editSettings()
    {
        BaselineAnalysisSettingsDialog dialog = new BaselineAnalysisSettingsDialog(
            getShell(),
            _load_profile, _load_profile.getAnalysisSettings());

        // isChanged is read after open returns. It is true only if OK was pressed.
        dialog.open();
        if (dialog.isChanged())
        {
            // The edited settings replace the profile's settings. Returning true tells the caller
            // they were replaced.
            _load_profile.setAnalysisSettings(dialog.getSettings());
            return true;
        }

        return false;
    }

    /** Create the report that will be displayed. */
    protected CompoundReport generateReport()
    {
        // -- Make sure we have a model for the report.
        _report = new BaselineReport2(_load_profile);

        // -- Restore the prior report state.
        _report.restoreState(_state_storage);

        // -- build the report
        return _report;
    }

    /** Starting section-key to display */
    protected String getStartingReportSection()
    {
        // This literal must match the key that saveState writes.
        return _state_storage.getString("baseline2.#.selected_section");
    }

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    /**
     * Loadtest being displayed.
     */
    private LoadProfile _load_profile;

    /** Holder of prior report state. */
    private PropertyMap _state_storage;

    /**
     * The report being displayed.
     */
    protected BaselineReport2 _report;

}
