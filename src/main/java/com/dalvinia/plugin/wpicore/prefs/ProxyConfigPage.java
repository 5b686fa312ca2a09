package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.proxy.ProxySettingsEditor;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This is a preference page for configuring the values of the proxy used
 * during recording and release. This is simply a thin wrapper that creates a
 * PreferenceWidget and passes calls to apply() and setDefaults() to it.
 * 
 */
public class ProxyConfigPage extends WPPreferencePage implements
        IWorkbenchPreferencePage
{

    /**
     * Constructor for a new ProxyConfigPage
     */
    public ProxyConfigPage()
    {
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(
                "logo16.png"));
    }

    /**
     * Creates the UI controls
     */
    protected Control createContents(Composite parent)
    {
        // Runs before topLabel and getMainComposite() are used below, so it must stay the first
        // step.
        super.createContents(parent);
        topLabel.setText(TextFactory.getText("Proxy_configurations"));
        pref_widget = new ProxySettingsEditor(this, parent);
        pref_widget.initialize("com.dalvinia.analyzer.help.proxy_prefs_help");
        pref_widget.setPage(this);
        return getMainComposite();
    }

    /**
     * Applies the changes made in the UI to our proxy settings.
     *
     */
    protected void performApply()
    {
        // Unlike performOk, this does not turn warnings off, so Apply can still show them.
        pref_widget.apply();
    }

    @Override
    public boolean performOk()
    {
        /* During OK no warning dialog should appear */
        pref_widget.setShowWarnings(false);
        // performOk always returns true, so the page closes whatever apply() does.
        boolean bResult = true;
        pref_widget.apply();
        return bResult;
    }


    /**
     * Reverts our proxy settings to their defaults
     */
    protected void performDefaults()
    {
        pref_widget.setDefaults();
    }

    /**
     * Stays null until createContents runs, and the perform methods dereference it.
     */
    private PreferenceWidget pref_widget = null;

    public void okPressed() {
    }

}
