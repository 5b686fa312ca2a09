/*
 * Puts a LoadtestAnalysisSelectionEditor, built from the default analysis settings, directly on
 * the preference page. performOk gives that editor's saveSettings result to the dialog. A false
 * result means the OK is not accepted.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestAnalysisSelectionEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PerformanceAnalysisPage extends org.eclipse.jface.preference.PreferencePage implements
		IWorkbenchPreferencePage {
	
	public PerformanceAnalysisPage() {
		super();
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	/**
	 * Package-private and null until createContents assigns it.
	 */
	LoadtestAnalysisSelectionEditor _editor;

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		// The editor is itself the page control and is created directly on parent with no
		// size-limited wrapper.
		_editor = new LoadtestAnalysisSelectionEditor(parent, LoadtestAnalysisSettings.getDefaultSettings());
		return _editor;
	}


	/**
	 * Used to store the settings
	 */
	@Override
	public boolean performOk() {
		return _editor.saveSettings(LoadtestAnalysisSettings.getDefaultSettings());
	}

}
