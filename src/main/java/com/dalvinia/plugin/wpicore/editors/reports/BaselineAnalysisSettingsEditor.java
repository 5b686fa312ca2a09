/*
 * Builds a single-column form that shows and edits baseline analysis settings. It has a bandwidth
 * group with a marker-count field and a recording-speed combo, plus a Restore Defaults button. The
 * constructor picks the settings object, lays out the widgets, then fills them from that object
 * with initValues. getSettings writes the widgets back into the held object and returns a copy,
 * while the restore button swaps the held object and refills the widgets. With no settings given
 * it edits global defaults, which also changes what restore uses.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ColumnLayout;

/**
 * Editor for baseline analysis settings.
 * 
 */
public class BaselineAnalysisSettingsEditor extends Composite implements SelectionListener
{
    // ------------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /**
     * Populate the composite for editing the global baseline analysis settings.
     */
    public BaselineAnalysisSettingsEditor(Composite parent)
    {
        // Passes null for both profile and settings, which selects global mode below.
        this(parent, null, null);
    }

    public BaselineAnalysisSettingsEditor(Composite parent, LoadProfile profile,
        BaselineAnalysisSettings settings)
    {
        super(parent, SWT.NONE);
        _profile = profile;
        _editing_global = false;
        _settings = settings;
        // A null settings argument means global editing: the held object comes from
        // getDefaultSettings, and restore later uses a freshly constructed object instead.
        if (_settings == null)
        {
            _editing_global = true;
            _settings = BaselineAnalysisSettings.getDefaultSettings();
        }

        // -- Layout...
        ColumnLayout layout = new ColumnLayout();
        // One column stacks the bandwidth group above the restore row.
        layout.maxNumColumns = 1;
        this.setLayout(layout);

        Group bandwidth_group = new Group(this, SWT.SHADOW_ETCHED_IN);
        bandwidth_group.setText(TextFactory.getText("Bandwidth_Analysis"));
        // Two columns pair each label with its input widget on one row.
        bandwidth_group.setLayout(new GridLayout(2, false));

        Label label = new Label(bandwidth_group, SWT.NONE);
        label.setText(TextFactory.getText("Maximum_bandwidth_markers"));
        GridData ldata = new GridData(SWT.FILL, 4, true, false);
        label.setLayoutData(ldata);

        _num_markers = new ValidatedText(bandwidth_group, SWT.BORDER);
        _num_markers.setPreferredWidth(6);
        // Keystrokes pass through the positive-integer verifier before reaching the text.
        _num_markers.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        GridData gdata = new GridData(SWT.FILL, SWT.FILL, false, false);
        _num_markers.setLayoutData(gdata);

        label = new Label(bandwidth_group, SWT.NONE);
        label.setText(TextFactory.getText("Bandwidth_of_original_recording"));
        ldata = new GridData(SWT.FILL, 4, true, false);
        label.setLayoutData(ldata);

        _network_speed = new NetworkSpeedCombo(bandwidth_group);
        _network_speed.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        Composite restore_area = new Composite(this, SWT.NONE);
        restore_area.setLayout(new RowLayout());

        Button restore_defaults = new Button(restore_area, SWT.PUSH);
        restore_defaults.setText(TextFactory.getText("Restore_Defaults"));
        // The editor itself handles the press in widgetSelected.
        restore_defaults.addSelectionListener(this);

        // Runs last, once every widget it writes to exists.
        initValues();
    }

    /**
     * Initialize values of the widgets.
     */
    private void initValues()
    {
        _num_markers.setText(Integer.toString(_settings.getNumberBandwidthMarkers()));

        // The lookup receives the profile, which is null when the editor is built through the
        // one-argument constructor.
        NetworkSpeedSetting speed = _settings.getRecordingBandwidth(_profile);
        _network_speed.setSelection(speed);
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    /** Return the new settings. */
    public BaselineAnalysisSettings getSettings()
    {
        // Widget values are written into the held settings first, so the returned copy includes
        // them.
        // An empty field keeps the number held.
        if (_num_markers.getText().length() > 0)
            _settings.setNumberBandwidthMarkers(Integer.parseInt(_num_markers.getText()));
        // The combo selection is always written, unlike the marker count, which is skipped when
        // its field is empty.
        _settings.setRecordingBandwidth(_network_speed.getSelection());

        // -- return a copy
        return new BaselineAnalysisSettings(_settings);
    }

    // ------------------------------------------------------------------------
    // Event Handlers
    // ------------------------------------------------------------------------
    // SelectionListener
    public void widgetDefaultSelected(SelectionEvent e)
    {}

    // Restore Defaults button
    public void widgetSelected(SelectionEvent e)
    {

        // Global mode resets to a newly constructed settings object, and profile mode resets to
        // the object getDefaultSettings returns. Either way the held object is replaced, so later
        // getSettings calls write into the new one, and initValues refreshes the widgets from it.
        if (_editing_global)
        {
            _settings = new BaselineAnalysisSettings();
        }
        else
        {
            _settings = BaselineAnalysisSettings.getDefaultSettings();
        }
        initValues();
    }

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    /** The profile being displayed. */
    private LoadProfile _profile;

    /**
     * Object the widgets are read from and written to; it is replaced on restore.
     */
    private BaselineAnalysisSettings _settings;

    /**
     * True only when no settings were passed in; it is fixed at construction.
     */
    private boolean _editing_global;

    /** Input widgets for the settings. */
    private ValidatedText _num_markers;
    private NetworkSpeedCombo _network_speed;
}
