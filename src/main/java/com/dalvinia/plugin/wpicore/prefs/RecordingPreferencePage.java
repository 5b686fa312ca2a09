package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanel;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A Preference page for managing the RecordingPreferencePage options associated
 * with WpiCore.
 */
public class RecordingPreferencePage extends org.eclipse.jface.preference.PreferencePage implements
        IWorkbenchPreferencePage, SelectionListener
{

    public RecordingPreferencePage()
    {
        super();

        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(
                "logo16.png"));
        // The page has only OK and Cancel, so performOk is the one place where settings are
        // written.
        noDefaultAndApplyButton();
        if (_debug_progress)
            Debug.log.out("PreferencePage() - ");
    }

    protected Control createContents(Composite parent)
    {

        if (_debug_progress)
            Debug.log.out("PreferencePage.createContents() -");

        SystemProperties sys_props = SystemProperties.getInstance();

        // Each checkbox state is copied into a field here, widgetSelected keeps the field in step,
        // and only performOk writes it back. Cancel therefore discards changes.
        _activity_based_grouping = sys_props.isActivityBasedGroupingEnabled();
        _page_analysis_grouping = sys_props.isPageAnalysisGroupingEnabled();
        _streaming_enabled = sys_props.isStreamingEnabled();
        _use_sni = sys_props.useSNIDuringRecording();

        /*
         * Main panel
         */
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout(1, false));
        // _workbench comes from init(), which must have run before this call.
        _workbench.getHelpSystem()
                .setHelp(panel, "com.dalvinia.analyzer.help.general_prefs_help");

        /*
         * Left-hand column of related referers
         */
        _recording_analysis_button = new Button(panel, SWT.CHECK);
        _recording_analysis_button.setText(TextFactory
                .getText("RecordingPreferencePage.recording.referrer"));
        _recording_analysis_button.addSelectionListener(this);

        _recording_activity_button = new Button(panel, SWT.CHECK);
        _recording_activity_button.setText(TextFactory
                .getText("RecordingPreferencePage.recording.activity"));
        _recording_activity_button.addSelectionListener(this);

        /*
         * Threshold edit box and label
         */
        RowLayout row_layout = new RowLayout(SWT.HORIZONTAL);

        Composite threshold_panel = new Composite(panel, SWT.NONE);
        threshold_panel.setLayout(row_layout);

        Label label_prompt = new Label(threshold_panel, SWT.NONE);
        label_prompt
                .setText(TextFactory
                        .getText("RecordingPreferencePage.threshold.prompt"));
        label_prompt
                .setToolTipText(TextFactory
                        .getText("RecordingPreferencePage.threshold.tooltip"));

        /* Spacer */
        new Spacer(threshold_panel, 5, 5);

        _recording_activity_threshold = new ValidatedText(threshold_panel, SWT.BORDER);
        _recording_activity_threshold.setPreferredWidth(10);
        _recording_activity_threshold
                .setToolTipText(TextFactory
                        .getText("RecordingPreferencePage.threshold.tooltip"));
        // Typed input is limited to positive integer characters, because performOk parses the text
        // with Integer.parseInt.
        _recording_activity_threshold.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _recording_activity_threshold.setText(Integer.toString(SystemProperties.getInstance().getActivityBasedGroupingTimeout()));

        Label label_units = new Label(threshold_panel, SWT.NONE);
        label_units
                .setText(TextFactory
                        .getText("RecordingPreferencePage.threshold.units"));

        /*
         * Add ports configuration panel. Specify data so it should not grab
         * more space than assigned. Vertical space is not needed after the
         * table is as large as possible.
         */
        _portConfig = new PortConfigurationPanel(panel, SWT.NONE);
        // Fills the width and grabs extra horizontal space but no extra vertical space, matching
        // the comment above.
        _portConfig.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        /*
         * Add streaming
         */
        _enable_streaming_button = new Button(panel, SWT.CHECK);
        _enable_streaming_button
                .setText(TextFactory.getText("RecordingPreferencePage.recording.streaming"));
        _enable_streaming_button.addSelectionListener(this);

        _use_sni_button = new Button (panel, SWT.CHECK);
        _use_sni_button.setText (TextFactory.getText ("sni.enable"));
        _use_sni_button.addSelectionListener (this);

        // Initial selections are applied only after every control exists, so the threshold
        // enablement below can use the same flag.
        _recording_analysis_button.setSelection(_page_analysis_grouping);
        _recording_activity_button.setSelection(_activity_based_grouping);

        /* Disable recording_activity_threshold if not using timer */
        _recording_activity_threshold.setEnabled(_activity_based_grouping);

        _enable_streaming_button.setSelection(_streaming_enabled);
        _use_sni_button.setSelection (_use_sni);

        return panel;
    }

    /**
     * Called when user presses OK, the RecordingPreferencePage options are
     * stored in the base System capability. All options are stored in the Wpi
     * Core preferences.
     */
    public boolean performOk()
    {

        SystemProperties sys_props = SystemProperties.getInstance();

        /* Read the timeout value before anything is saved; a value that does not parse keeps the page open */
        String threshold_text = _recording_activity_threshold.getText();
        int threshold = 0;
        if (threshold_text.length() > 0)
        {
            try
            {
                threshold = Integer.parseInt(threshold_text);
            } catch (NumberFormatException ex)
            {
                return false;
            }
        }

        /* Update ports configuration page */
        _portConfig.saveSettings();

        /* Save out activity based grouping option */
        sys_props.setActivityBasedGroupingEnabled(_activity_based_grouping);

        /* Save out the related referers */
        sys_props.setPageAnalysisGroupingEnabled(_page_analysis_grouping);

        /* Save out the timeout value; an empty field leaves the stored one unchanged */
        if (threshold_text.length() > 0)
            sys_props
                .setActivityBasedGroupingTimeout(threshold);

        sys_props.setStreamingEnabled(_streaming_enabled);
        sys_props.setUseSNIDuringRecording (_use_sni);

        return true;
    }

    /**
     * Setup the PreferencePage
     */
    public void init(IWorkbench workbench)
    {
        _workbench = workbench;
    }

    /**
     * Empty method
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    /**
     * Handling the case where a checkbox is selected
     */
    public void widgetSelected(SelectionEvent e)
    {

        // One listener serves all four checkboxes and dispatches on the event source. Unchecking
        // either grouping box forces the other back on, so performOk never saves both groupings
        // disabled.
        if (e.getSource() == _recording_analysis_button)
        {
            if (_debug_progress)
                Debug.log.out("PreferencePage.widgetSelected() - recording referrer selected");
            // The field must be updated together with the checkbox, because performOk reads the
            // fields and not the buttons.
            _page_analysis_grouping = _recording_analysis_button.getSelection();

            /* At least one grouping checkbox must stay selected */
            if (!_recording_activity_button.getSelection())
            {
                _recording_activity_button.setSelection(true);
                _activity_based_grouping = true;
                /* Enable recording_activity_threshold since the timer is now used */
                _recording_activity_threshold.setEnabled(true);
            }
        } else if (e.getSource() == _recording_activity_button)
        {
            if (_debug_progress)
                Debug.log.out("PreferencePage.widgetSelected() - recording activity selected");
            // The threshold field is enabled exactly when activity-based grouping is on.
            _activity_based_grouping = _recording_activity_button.getSelection();
            /* Enable if using timer */
            _recording_activity_threshold.setEnabled(_activity_based_grouping);
            /* At least one grouping checkbox must stay selected */
            if (!_recording_analysis_button.getSelection())
            {
                _recording_analysis_button.setSelection(true);
                _page_analysis_grouping = true;
            }
        } else if (e.getSource() == _enable_streaming_button)
        {
            // Streaming and SNI simply mirror their checkboxes and are written only on OK.
            _streaming_enabled = _enable_streaming_button.getSelection();
        } 
        else if (e.getSource () == _use_sni_button)
        {
            _use_sni = _use_sni_button.getSelection();
        }

    }

    /* Debug action variable for test purposes only */
    public static boolean _debug_progress = DebugProperties.getDebugState("PreferencePage.progress");

    /*
     * General Recording UI controls
     */

    private Button _recording_analysis_button;

    private Button _recording_activity_button;

    private Button _enable_streaming_button;
    private Button _use_sni_button;
    private boolean _activity_based_grouping;

    private boolean _page_analysis_grouping;

    private boolean _streaming_enabled;

    /**
     * Text control for activity-based-grouping threshold time
     */
    private ValidatedText _recording_activity_threshold;

    private PortConfigurationPanel _portConfig;

    private boolean _use_sni;

    /* References */
    private IWorkbench _workbench;

} /* End of RecordingPreferencePage */
