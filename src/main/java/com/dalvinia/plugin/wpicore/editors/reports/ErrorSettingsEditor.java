/*
 * Builds a small form for the error-display options of load-test analysis settings. It holds a
 * checkbox for hiding duplicate errors, a checkbox that limits shown errors, and an indented count
 * field after it. useSettings copies a settings object into the widgets and saveSettings copies
 * widget values back, so callers read and write through these two methods. The limit checkbox
 * decides whether the count field is enabled, both when settings are loaded and on each click.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Acts as its own selection listener, but only the limit checkbox is registered with it.
 */
public class ErrorSettingsEditor extends Composite implements SelectionListener
{
    // ------------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /** Public constructor requires the analysis settings. */
    public ErrorSettingsEditor(Composite parent, LoadtestAnalysisSettings settings)
    {
        super(parent, SWT.NONE);
        _settings = settings;
        // Widgets are created and then filled from the settings given here.
        createControls();
    }

    private void createControls()
    {
        GridLayout layout = new GridLayout(1, false);
        setLayout(layout);

        _eliminate_duplicates = new Button(this, SWT.CHECK);
        _eliminate_duplicates.setText(TextFactory
            .getText("ErrorSettingsEditor.button.duplicates"));

        _limit_errors = new Button(this, SWT.CHECK);
        _limit_errors.setText(TextFactory.getText("ErrorSettingsEditor.button.limit"));
        // Only this checkbox is listened to; the duplicates checkbox is read only in saveSettings.
        _limit_errors.addSelectionListener(this);

        Composite limiter = new Composite(this, SWT.NONE);
        limiter.setLayout(new RowLayout());

        // A leading spacer sets the count row in from the checkboxes.
        new Spacer(limiter, 15, 1);

        Label label = new Label(limiter, SWT.NONE);
        label.setText(TextFactory.getText("Show_first") + " ");

        _max_errors = new ValidatedText(limiter, SWT.BORDER);
        _max_errors.setPreferredWidth(5);
        _max_errors.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);

        label = new Label(limiter, SWT.NONE);
        label.setText(" " + TextFactory.getText("errors"));

        Spacer spacer = new Spacer(this, 1, 1);
        GridData gdata = new GridData(64, 4, false, true, 2, 1);
        spacer.setLayoutData(gdata);

        // Constructor-time load; the same method refreshes the widgets whenever a caller passes
        // other settings.
        useSettings(_settings);
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    /** Name of the editor. */
    public String getEditorName()
    {
        return TextFactory.getText("Errors");
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Save the dialog-settings to the report. */
    public void saveSettings(LoadtestAnalysisSettings settings)
    {
        settings.setHideDuplicateErrors(_eliminate_duplicates.getSelection());
        settings.setLimitDisplayedErrors(_limit_errors.getSelection());
        // The count is saved even while limiting is off, so the last entered value is kept; an
        // empty field keeps the count held.
        if (_max_errors.getText().length() > 0)
            settings.setLimitErrorDisplay(Integer.parseInt(_max_errors.getText()));
    }

    // ------------------------------------------------------------------------
    // SelectionListener
    // ------------------------------------------------------------------------

    /** Do nothing special. */
    public void widgetDefaultSelected(SelectionEvent e)
    {}

    public void widgetSelected(SelectionEvent e)
    {
        // Enables the count field only while limiting is ticked; a disabled field still keeps its
        // text.
        _max_errors.setEnabled(_limit_errors.getSelection());
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Update the editor to be displayed. */
    public void useSettings(LoadtestAnalysisSettings settings)
    {
        // The limit checkbox is set before the enable state is taken from it, so the field matches
        // the new settings.
        _limit_errors.setSelection(settings.isLimitDisplayedErrors());

        // The held count is shown even when limiting is off, so re-enabling reveals the earlier
        // value.
        _max_errors.setText(Integer.toString(settings.getLimitErrorDisplay()));
        _max_errors.setEnabled(_limit_errors.getSelection());

        _eliminate_duplicates.setSelection(settings.isHideDuplicateErrors());
    }

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    private LoadtestAnalysisSettings _settings;

    private Button _eliminate_duplicates;

    private Button _limit_errors;
    /**
     * Count field; its text feeds saveSettings, and its enabled state follows the limit checkbox.
     */
    public ValidatedText _max_errors;
}
