/*
 * Preference page that hosts a BaselineAnalysisSettingsEditor. On OK, it saves the editor's
 * settings as the default BaselineAnalysisSettings. The page has no Apply or Restore Defaults
 * button, so OK is the only way to save.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineAnalysisSettingsEditor;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BaselineReportPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage {
    
    private BaselineAnalysisSettingsEditor _editor;

    public BaselineReportPreferencePage() {
        super();
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
        // Because there is no Apply button, performOk is the only save path.
        noDefaultAndApplyButton();
    }

    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(final Composite parent) {
        // place the editor inside a size-limited Composite
        // so that the editor will be unable to collapse completely
        Composite limitedComposite = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
        // FillLayout stretches the single editor over the whole size-limited area.
        limitedComposite.setLayout(new FillLayout());
        // The editor is kept in a field so that performOk can read its settings later.
        _editor = new BaselineAnalysisSettingsEditor(limitedComposite);

        return limitedComposite;
    }

    @Override
    public boolean performOk() {
        // This relies on createContents having run, and it returns true so the preference dialog
        // can close.
        BaselineAnalysisSettings.saveAsDefault(_editor.getSettings());
        return true;
    }
}
