/*
 * Builds the report-options tab: error settings, analysis by users and/or time, chart size and an
 * optional custom logo. Values are loaded from a LoadtestAnalysisSettings in the constructor.
 * saveSettings writes them back into the given settings object and returns that same object. A
 * shared listener keeps at least one analysis domain checked. This class also listens to the logo
 * checkbox and chooser button, so the read-only path field is enabled, filled or cleared to match
 * the checkbox.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ColumnLayout;

public class LoadtestReportSettingsEditor extends Composite implements SelectionListener
{
	public LoadtestReportSettingsEditor(Composite parent, LoadtestAnalysisSettings settings)
	{
		super(parent, SWT.NONE);

		ColumnLayout layout = new ColumnLayout();
		// A single column stacks the groups vertically.
		layout.maxNumColumns = 1;
		setLayout(layout);

		Group group;
		{
			group = new Group(this, SWT.SHADOW_ETCHED_IN);
			group.setText(TextFactory.getText("Errors"));
			group.setLayout(new GridLayout());

			// Error options are delegated to ErrorSettingsEditor, which saveSettings calls first.
			_error_editor = new ErrorSettingsEditor(group, settings);
		}

		Label label;

		{  // analysis-by settings
			group = new Group(this, SWT.SHADOW_ETCHED_IN);
			group.setText(TextFactory.getText("LoadtestReportSettingsEditor.Analysis_Domain"));
			group.setLayout(new GridLayout(2, false));

			_users_domain = new Button(group, SWT.CHECK);
			_users_domain.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
			_users_domain.setText(TextFactory.getText("LoadtestReportSettingsEditor.users_domain_prompt"));
			_users_domain.setSelection(settings.isAnalyzeByUsersEnabled());

			// Fills the first column so the rampdown option sits indented in the second, under the
			// users option.
			new Spacer(group, 15, 1);

			_users_domain_ignore_rampdown = new Button(group, SWT.CHECK);
			_users_domain_ignore_rampdown.setText(TextFactory.getText("LoadtestReportSettingsEditor.ignore_rampdown"));
			_users_domain_ignore_rampdown.setSelection(settings.isIgnoreRampdownInUserAnalysisEnabled());

			_time_domain = new Button(group, SWT.CHECK);
			_time_domain.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
			_time_domain.setText(TextFactory.getText("LoadtestReportSettingsEditor.time_domain_prompt"));
			_time_domain.setSelection(settings.isAnalyzeByTimeEnabled());

			// at least one analysis domain must stay selected
			SelectionAdapter sa = new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent a_event)
				{
					// The event arrives after the click has toggled the box, so if the click left
					// both unchecked, the clicked box is rechecked; e.g. unchecking time while
					// users is off puts time back on.
					if( ! _users_domain.getSelection() && ! _time_domain.getSelection() )
					{
						Button button = (Button)a_event.widget;
						button.setSelection(true);
					}
				}
			};

			_users_domain.addSelectionListener(sa);
			_time_domain.addSelectionListener(sa);
		}

		{
			group = new Group(this, SWT.SHADOW_ETCHED_IN);
			group.setText(TextFactory.getText("User_Capacity"));
			group.setLayout(new GridLayout());

			label = new Label(group, SWT.NONE);
			label.setText(TextFactory.getText("UserCapacitySettingsEditor.usercap_moved"));
		}

		{  // chart size
			group = new Group(this, SWT.SHADOW_ETCHED_IN);
			group.setText(TextFactory.getText("Chart_size"));
			group.setLayout(new GridLayout(2, true));

			Dimension size = settings.getChartSize();

			label = new Label(group, SWT.NONE);
			label.setText(TextFactory.getText("width"));

			_width_field = new ValidatedText(group, SWT.BORDER);
			_width_field.setPreferredWidth(5);
			// Only typed input is filtered here; saveSettings still guards the parse against text
			// that is not a number.
			_width_field.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
			_width_field.setText(Integer.toString(size.width));

			label = new Label(group, SWT.NONE);
			label.setText(TextFactory.getText("height"));

			_height_field = new ValidatedText(group, SWT.BORDER);
			_height_field.setPreferredWidth(5);
			_height_field.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
			_height_field.setText(Integer.toString(size.height));
		}

		{  // custom logo
			group = new Group(this, SWT.SHADOW_ETCHED_IN);
			group.setText(TextFactory.getText("LoadtestReportSettingsEditor.logo_group"));
			group.setLayout(new GridLayout(2, false));

			String logo = settings.getCustomLogoPath();

			_use_custom_logo = new Button(group, SWT.CHECK);
			_use_custom_logo.setText(TextFactory.getText("LoadtestReportSettingsEditor.logo_prompt"));
			// A non-null stored path means the custom logo is on; the path field is read-only and
			// is filled only through the file chooser.
			_use_custom_logo.setSelection(logo != null);
			_use_custom_logo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
			_use_custom_logo.addSelectionListener(this);

			_logo_path = new Text(group, SWT.BORDER);
			_logo_path.setEditable(false);
			_logo_path.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

			if( logo != null )
			{
				_use_custom_logo.setSelection(true);
				_logo_path.setText(logo);
			}

			_logo_chooser = new Button(group, SWT.PUSH);
			_logo_chooser.addSelectionListener(this);
			_logo_chooser.setText(TextFactory.getText("Etc"));

			// Sets the path field and chooser button enabled to match the checkbox as loaded.
			enableLogoFields();
		}

	}

	public LoadtestAnalysisSettings saveSettings(LoadtestAnalysisSettings settings)
	{
		_error_editor.saveSettings(settings);

		settings.setAnalyzeByTimeEnabled(_time_domain.getSelection());
		settings.setAnalyzeByUsersEnabled(_users_domain.getSelection());

		settings.setIgnoreRampdownInUseAnalysisEnabled(_users_domain_ignore_rampdown.getSelection());

		try
		{
			// Width and height are parsed together, so if either fails neither changes.
			settings.setChartSize(new Dimension(Integer.parseInt(_width_field.getText()), Integer.parseInt(_height_field.getText())));
		}
		catch( NumberFormatException e1 )
		{
			// ignore, keep the previous chart size
		}

		// An unchecked box clears the stored path even if the field still shows one.
		if( _use_custom_logo.getSelection() )
		{
			settings.setCustomLogoPath(_logo_path.getText());
		}
		else
		{
			settings.setCustomLogoPath(null);
		}

		// Returns the same object it was given.
		return settings;
	}

	private void enableLogoFields()
	{
		_logo_path.setEnabled(_use_custom_logo.getSelection());
		_logo_chooser.setEnabled(_use_custom_logo.getSelection());
	}

	private void chooseFile()
	{
		// The chooser opens from this panel's shell and blocks until closed; open returns the
		// chosen path or null.
		FileDialog fdlog = new FileDialog(getShell(), SWT.OPEN);
		fdlog.setText(TextFactory.getText("LoadtestPreferencePage.select_dir"));
		String file = fdlog.open();
		// null means the chooser was cancelled. If no path is set either, the box is unchecked and
		// the fields disabled, so a checked box always comes with a chosen path.
		if( file == null && _logo_path.getText().length() == 0 )
		{
			_use_custom_logo.setSelection(false);
			_logo_path.setText("");
			enableLogoFields();
		}
		else if( file != null )
			_logo_path.setText(file);
	}

	/**
	 * Empty implementation of the SelectionListener method
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Checking the logo box enables the fields and opens the chooser at once; unchecking only
	 * disables them, leaving the old path visible but not saved.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		if( e.getSource() == _use_custom_logo )
		{
			enableLogoFields();

			if( _use_custom_logo.getSelection() )
				chooseFile();
		}
		else if( e.getSource() == _logo_chooser )
			chooseFile();
	}

	private ErrorSettingsEditor _error_editor;

	private Button _time_domain;

	private Button _users_domain;

	private Button _users_domain_ignore_rampdown;

	private Text _logo_path;

	private ValidatedText _width_field;

	private ValidatedText _height_field;

	private Button _logo_chooser;

	private Button _use_custom_logo;
}
