/*
 * Builds the preference page for load-test defaults: the sample period, the live chart sample
 * count, data collection metrics, the playback and autosave checkboxes, session logging users and
 * folder, and an HTTP timeout. createContents reads each current value from the SystemProperties
 * singleton into a widget kept in a field. performOk reads those fields back and writes them to
 * SystemProperties, so it depends on createContents having run first. The sample period is shown
 * in seconds whatever unit it was stored with, and it is saved back as seconds.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DefaultDataCollectionConfiguration;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.loadtest.SimpleProfileDataCollectionModifier;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LoadTestPreferencePage extends org.eclipse.jface.preference.PreferencePage implements
		IWorkbenchPreferencePage {
	
	/**
	 * Uses the plugin's preference store and removes the Default and Apply buttons, so values
	 * reach SystemProperties only when performOk runs.
	 */
	public LoadTestPreferencePage() {
		super();
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	
	/**
	 * These widget fields are null until createContents runs and are read back by performOk.
	 */
	private ValidatedText _samplePeriod;
	private ValidatedText _numberUsers;
	private ValidatedText _numberChartPoints;
	private Text _location;
	private Button _stop_playback;
	private Button _autosave_results;
	private DurationWidget _timeout;
	private SimpleProfileDataCollectionModifier<DefaultDataCollectionConfiguration> _data_collection_settings;
	
	/**
	 * Width passed to setPreferredWidth for the sample period and user count fields.
	 */
	private static final int numTextChars = 8;

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		SystemProperties props = SystemProperties.getInstance();
		Composite comp = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
		GridLayout gl = new GridLayout(1, false);
		// The outer grid has one column, so each section or group sits on its own row with 15
		// pixels between them.
		gl.verticalSpacing = 15;
		comp.setLayout(gl);
		
		
		// Section 1
		Composite section1 = new Composite(comp, SWT.NONE);
		// Two columns: a label on the left and its field on the right; widgets given a horizontal
		// span of 2 take a whole row.
		section1.setLayout(new GridLayout(2, false));
		section1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		Label datafile_lbl = new Label(section1, SWT.NONE);
		datafile_lbl.setText(TextFactory
				.getText("LoadtestPreferencePage.sample_period"));
		datafile_lbl
				.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		_samplePeriod = new ValidatedText(section1, SWT.BORDER);
		_samplePeriod.setPreferredWidth(numTextChars);
		_samplePeriod.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		// The verifier limits what can be typed, but performOk still rejects a period of zero.
		_samplePeriod.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_samplePeriod.setToolTipText(TextFactory.getText("LoadtestPreferencePage.sample_period_tooltip"));
		int period = SystemProperties.getInstance().getDefaultSamplePeriod();
		int units = SystemProperties.getInstance().getDefaultSampleUnits();
		// Units: -1 = use default, 1 = minutes, anything else = seconds
		Duration time;
		// The stored period is in seconds unless units is 1. With -1, minutes are picked only when
		// the period is a whole, non-zero number of minutes.
		if (units == -1) {
			// The default is that it should pick whichever is most appropriate
			boolean useMinutes = false;
			// Integer division drops any remainder. For 120, 120/60*60 is 120 and 120/60 is 2, so
			// it becomes 2 minutes. For 90, 90/60*60 is 60, so it stays 90 seconds. For 30, 30/60
			// is 0, so it also stays in seconds.
			if ((period / 60 * 60) == period && (period/ 60 > 0)) {
				period = period / 60;
				useMinutes = true;
			}
			// Now we pick units based on this
			if (useMinutes) {
				time = new Duration(period, Duration.Unit.MINUTES);
			} else {
				time = new Duration(period, Duration.Unit.SECONDS);
			}
		} else {
			if (units == 1) {
				time = new Duration(period, Duration.Unit.MINUTES);
			} else {
				time = new Duration(period, Duration.Unit.SECONDS);
			}
		}
		// Sample period should be in seconds
		_samplePeriod.setText(Long.toString(time.toMilliSeconds()/1000));
		
		// Section 2
		Label chart_lbl = new Label(section1, SWT.NONE);
		chart_lbl.setText(TextFactory
				.getText("LoadtestPreferencePage.chart_samples"));
		chart_lbl
				.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		_numberChartPoints = new ValidatedText(section1, SWT.BORDER);
		// The chart sample field is narrower than the other numeric fields.
		_numberChartPoints.setPreferredWidth(4);
		_numberChartPoints.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_numberChartPoints.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_numberChartPoints.setText(Integer.toString(props.getLiveChartSamples()));
		_numberChartPoints
				.setToolTipText(TextFactory
						.getText("LoadtestPreferencePage.chart_samples_tooltip"));
		
		
		// The metrics editor starts from a new DefaultDataCollectionConfiguration and spans both
		// columns. Its edits are written only when performOk calls commitChanges.
		_data_collection_settings = new SimpleProfileDataCollectionModifier<DefaultDataCollectionConfiguration>(section1, false, TextFactory.getText("LoadtestPreferencePage.metrics"));
		_data_collection_settings.setConfiguration(new DefaultDataCollectionConfiguration());
		_data_collection_settings.getControl().setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, false, 2, 1));
		
		// Section 3
		_stop_playback = new Button(section1, SWT.CHECK);
		// Each checkbox spans both columns of section1, so it takes a full row.
		_stop_playback.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		_stop_playback.setText(TextFactory.getText("LoadtestPreferencePage.stop_playback_immediately"));
		_stop_playback.setSelection(SystemProperties.getInstance().willPlaybackStopImmediately());
		
		_autosave_results = new Button(section1, SWT.CHECK);
		_autosave_results.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		_autosave_results.setText(TextFactory.getText("LoadtestPreferencePage.autosave_results"));
		_autosave_results.setSelection(SystemProperties.getInstance().getAutoSave());
		
		// Section 4 - Session Logging
		Group logging_section = new Group(comp, SWT.NONE);
		logging_section.setText(TextFactory.getText("LoadtestPreferencePage.trace_log"));
		logging_section.setLayout(new GridLayout(2, false));
		logging_section.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		Composite number_users_comp = new Composite(logging_section, SWT.NONE);
		// The nested zero-margin composite keeps the users label and field side by side while it
		// spans both columns of the group.
		number_users_comp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		GridLayout number_users_layout = new GridLayout(2, false);
		number_users_layout.verticalSpacing = 0;
		number_users_layout.marginHeight = 0;
		number_users_layout.marginWidth = 0;
		number_users_comp.setLayout(number_users_layout);

		
		Label nusers_lbl = new Label(number_users_comp, SWT.NONE);
		nusers_lbl.setText(TextFactory
				.getText("LoadtestPreferencePage.num_users"));
		nusers_lbl
				.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		_numberUsers = new ValidatedText(number_users_comp, SWT.BORDER);
		_numberUsers.setPreferredWidth(numTextChars);
		_numberUsers.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_numberUsers.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_numberUsers.setText(Integer.toString(props.getSessionLoggingNumUsers()));
		
		
		Label location_lbl = new Label(logging_section, SWT.NONE);
		location_lbl.setText(TextFactory
				.getText("LoadtestPreferencePage.loc"));
		location_lbl
				.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2,1));

		// Holds the read-only path field and the browse button on one row.
		Composite location_comp = new Composite(logging_section, SWT.NONE);
		location_comp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		GridLayout location_layout = new GridLayout(2, false);
		location_layout.verticalSpacing = 0;
		location_layout.marginHeight = 0;
		location_layout.marginWidth = 0;
		location_comp.setLayout(location_layout);
		
		_location = new Text(location_comp, SWT.BORDER);
		// Because the field is read-only, the location changes only through the directory dialog.
		_location.setEditable(false);
		_location.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_location.setText(props.getSessionLoggingLocation());

		Button select_dir_btn = new Button(location_comp, SWT.PUSH);
		select_dir_btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.OPEN);
				dd.setMessage(TextFactory.getText("LoadtestPreferencePage.select_dir"));
				String res = dd.open();
				// open returns null when the dialog is cancelled, and then the previous path is
				// kept.
				if (res != null)
					_location.setText(res);
			}
		});
		select_dir_btn.setText(TextFactory.getText("Etc"));
		
		// Created last, so the timeout group is the bottom row of the one-column page.
		Group timeout_sect = createTimeoutGroup(comp);		// This section is across the whole page
		timeout_sect.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		return comp;
	}

	/**
	 * Sets the _timeout field that performOk reads. EnumSet.range includes every Duration.Unit
	 * constant from SECONDS to MINUTES in declaration order, both ends included, as the units the
	 * widget offers.
	 */
	private Group createTimeoutGroup(Composite parent) {
		Group comp = new Group(parent, SWT.NONE);
		comp.setText(TextFactory.getText("Timeout"));
		comp.setLayout(new GridLayout(2, false));
		
		Label label = new Label(comp, SWT.WRAP);
		label.setText(TextFactory.getText("LoadtestPreferencePage.timeout_desc"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_timeout = new DurationWidget(comp, SWT.NONE, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_timeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_timeout.setSelection(SystemProperties.getInstance().getVuHttpTimeout());
		
		return comp;
	}

	
	/**
	 * Used to store the settings
	 */
	@Override
	public boolean performOk() {
		// For each text field, trimmed empty text leaves the stored value unchanged. A number too
		// large for an int makes Integer.parseInt throw NumberFormatException, which leaves
		// performOk.
		SystemProperties props = SystemProperties.getInstance();
		
		// Sample period
		String sample_period_str = _samplePeriod.getText().trim();
		if (null != sample_period_str && ! sample_period_str.equals("")) {
			// Stored in seconds
			int sample_period = Integer.parseInt(sample_period_str);
			// Zero is ignored, and units 0 marks the stored period as seconds to match the field.
			if (sample_period > 0) {
				props.setDefaultSamplePeriod(sample_period);
				props.setDefaultSampleUnits(0);
			}
		}
				
		// Number of users
		String number_users_str = _numberUsers.getText().trim();
		if (null != number_users_str && ! number_users_str.equals("")) {
			int num_users = Integer.parseInt(number_users_str);
			// Unlike the sample period, zero users is accepted.
			if (num_users >= 0) {
				props.setSessionLoggingNumUsers(num_users);
			}
		}
		
		// Location
		String location_str = _location.getText().trim();
		if (null != location_str && ! location_str.equals("")) {
			props.setSessionLoggingLocation(location_str);
		}
		
		// Number Data Points
		String number_chartpoints_str = _numberChartPoints.getText().trim();
		if (null != number_chartpoints_str && ! number_chartpoints_str.equals("")) {
			// The chart sample count is stored without any range check.
			props.setLiveChartSamples(Integer.parseInt(number_chartpoints_str));
		}

		// Other settings
		props.setPlaybackStopImmediately(_stop_playback.getSelection());
		props.setAutoSave(_autosave_results.getSelection());

		props.setVuHttpTimeout(_timeout.getSelection());
		
		// Writes the metrics editor's changes, which are not saved in SystemProperties above.
		_data_collection_settings.commitChanges();
		
		// Returning true lets the preference dialog accept the OK.
		return true;
	}

}
