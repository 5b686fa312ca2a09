/*
 * A preference page shown inside a ReplayConfigurationDialog that hosts a
 * ReplayConfigurationEditor over its table. The constructor hides the default and apply buttons
 * and makes the table bordered and multi-select. createContents then builds the inherited page
 * before creating the editor, which reads that table. okPressed pushes any pending rename, and
 * close lets the editor shut the dialog after a promotion.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Replay testcase pane.  Provides modifiable properties for a replay testcase object.
 */
public class ReplayConfigurationPage extends WPPreferencePage implements IWorkbenchPreferencePage {
    private PreferenceWidget pref_widget = null;
    private IEditorPart _editor;
    private ReplayConfigurationDialog _dialog;

    public ReplayConfigurationPage(IEditorPart editor, ReplayConfigurationDialog dialog) {
        super();
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
		// Multi-select lets the editor delete several replays in one action.
		tableStyle = SWT.BORDER | SWT.MULTI;
        _editor = editor;
        _dialog = dialog;
    }

    public Control initialLayout(Composite parent) {
        super.createControl(parent);
        return super.getControl();
    }

    protected Control createContents(Composite parent) {
        super.createContents(parent);

        topLabel.setText(TextFactory.getText("Replays"));

        pref_widget = new ReplayConfigurationEditor(this, parent, _editor);
        pref_widget.initialize("com.dalvinia.analyzer.help.replayEdit_help");
        pref_widget.setPage(this);

        return super.getControl();
    }

    public void okPressed() {
        // Save any current updates
        pref_widget.setShowWarnings(false);
        pref_widget.applyPressed();
    }

	public void close() {
		_dialog.close();
    }
}
