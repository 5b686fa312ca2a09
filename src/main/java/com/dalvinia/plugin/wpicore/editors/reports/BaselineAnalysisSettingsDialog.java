/*
 * Wraps BaselineAnalysisSettingsEditor in a titled dialog so a caller can edit one profile's
 * baseline analysis settings. The caller opens it, then checks isChanged and, if true, takes the
 * edited object from getSettings. Cancelling leaves the flag false, and getSettings then returns
 * the object passed in.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used to edit baseline analysis settings.
 * 
 */
public class BaselineAnalysisSettingsDialog extends WpiTitleAreaDialog
{
    // ------------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /** Parent shell is the argument. */
    public BaselineAnalysisSettingsDialog(Shell parent, LoadProfile profile,
        BaselineAnalysisSettings settings)
    {
        super(parent);
        _profile = profile;
        _settings = settings;
    }

    // ------------------------------------------------------------------------
    // SuperClass Overrides
    // ------------------------------------------------------------------------
    /** Create the settings editor panel. */
    @Override
    protected Control createDialogAreaControl(Composite parent)
    {
        // A null settings argument would put the editor into its global-defaults mode; otherwise
        // its widgets are filled from these settings.
        _editor = new BaselineAnalysisSettingsEditor(parent, _profile, _settings);
        return _editor;
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------
    /**
     * Members are set with the selected values when the "OK" button is pressed.
     */
    @Override
    protected void okPressed()
    {
        // Any OK press counts as a change, even if no value differs from the original.
        _changed = true;
        // Replaces the caller's object with the copy the editor returns, read before delegating to
        // the superclass's OK handling.
        _settings = _editor.getSettings();

        super.okPressed();
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------
    /** True if the settings were modified with user-input. */
    public boolean isChanged()
    {
        return _changed;
    }

    public BaselineAnalysisSettings getSettings()
    {
        return _settings;
    }

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    private boolean _changed = false;
    /**
     * Holds the caller's settings until OK, then the editor's copy.
     */
    private BaselineAnalysisSettings _settings;
    private LoadProfile _profile;
    private BaselineAnalysisSettingsEditor _editor;
}
