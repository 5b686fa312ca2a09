/*
 * Shows the default load-test report settings in a LoadtestReportSettingsEditor and saves them
 * back as defaults. createContents builds the editor from the current defaults. performOk gets the
 * defaults again, lets the editor write its values into them, and then stores them with
 * saveAsDefault.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestReportSettingsEditor;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LoadtestReportPreferencePage extends org.eclipse.jface.preference.PreferencePage implements
		IWorkbenchPreferencePage {
	
	private LoadtestReportSettingsEditor _editor;

	public LoadtestReportPreferencePage() {
		super();
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	public void init(IWorkbench workbench) {
		
	}

	protected Control createContents(Composite parent) {
		Composite comp = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
		comp.setLayout(new FillLayout());
		// The editor is kept in a field because performOk calls it later. It fills the
		// size-limited composite through FillLayout.
		_editor = new LoadtestReportSettingsEditor(comp, LoadtestAnalysisSettings.getDefaultSettings());
		return comp;
	}

	@Override
	public boolean performOk() {
		LoadtestAnalysisSettings settings = LoadtestAnalysisSettings.getDefaultSettings();
		// The editor writes its widget values into settings before they are persisted on the next
		// line.
		_editor.saveSettings(settings);
		LoadtestAnalysisSettings.saveAsDefault(settings);
		
		return true;
	}

	
}
