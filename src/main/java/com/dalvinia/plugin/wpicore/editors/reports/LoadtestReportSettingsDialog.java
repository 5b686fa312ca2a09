/*
 * Dialog that edits a load test result's analysis settings across three tabs: analysis methods,
 * user levels and report options. The two settings editors read and write the result's own
 * LoadtestAnalysisSettings object, so OK changes it in place and getSettings returns that same
 * object. The user-level editor reports whether saving is currently allowed. In response, the
 * dialog enables or disables OK and shows or hides a red message at the bottom.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LoadtestReportSettingsDialog extends WpiTitleAreaDialog implements OkToSaveListener
{
	public LoadtestReportSettingsDialog(Shell shell, LoadtestResult result)
	{
		super(shell);

		_result = result;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog#createDialogAreaControl(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new BorderLayout());

		{
			CTabFolder folder = new CTabFolder(composite, SWT.TOP);
			folder.setLayoutData(BorderLayout.CENTER);

			CTabItem ti;

			ti = new CTabItem(folder, SWT.NONE);
			ti.setText(TextFactory.getText("Performance_Analysis_Methods"));
			_analysis_methods_editor = new LoadtestAnalysisSelectionEditor(folder, _result.getAnalysisSettings());
			ti.setControl(_analysis_methods_editor);

			ti = new CTabItem(folder, SWT.NONE);
			ti.setText(TextFactory.getText("User_Levels"));
			_user_level_editor = new UserLevelSelectorEditor(folder, _result);
			// Only the user-level tab can block saving, so only it is wired to saveStateChanged.
			_user_level_editor.addOkToSaveListener(this);
			ti.setControl(_user_level_editor);

			ti = new CTabItem(folder, SWT.NONE);
			ti.setText(TextFactory.getText("Report_Settings"));
			_report_settings_editor = new LoadtestReportSettingsEditor(folder, _result.getAnalysisSettings());
			ti.setControl(_report_settings_editor);
		}

		_save_disabled_message = new Label(composite, SWT.NONE);
		_save_disabled_message.setLayoutData(BorderLayout.SOUTH);
		_save_disabled_message.setForeground(ColorCache.RED);
		// Hidden until the user-level editor reports that saving is not allowed.
		_save_disabled_message.setVisible(false);

		return composite;
	}

	protected void okPressed()
	{
		// Set before the editors write, so isChanged is true after any OK even if no value
		// actually differs.
		_changed = true;

		_report_settings_editor.saveSettings(_result.getAnalysisSettings());
		_analysis_methods_editor.saveSettings(_result.getAnalysisSettings());
		_user_level_editor.saveSettings();

		super.okPressed();
	}

	/**
	 * Returns true if the settings were saved with OK
	 */
	public boolean isChanged()
	{
		return _changed;
	}

	public LoadtestAnalysisSettings getSettings()
	{
		return _result.getAnalysisSettings();
	}

	public void saveStateChanged(boolean is_ok_to_save, String message)
	{
		// message is shown only when saving is blocked; it is not read when is_ok_to_save is true.
		setOkEnabled(is_ok_to_save);
		if( is_ok_to_save )
			_save_disabled_message.setVisible(false);
		else
		{
			_save_disabled_message.setText(message);
			_save_disabled_message.setVisible(true);
		}
	}

	/**
	 * Flag internally to show that the settings were changed
	 */
	private boolean _changed = false;

	private LoadtestResult _result;

	private LoadtestReportSettingsEditor _report_settings_editor;

	private UserLevelSelectorEditor _user_level_editor;

	private LoadtestAnalysisSelectionEditor _analysis_methods_editor;

	private Label _save_disabled_message;
}
