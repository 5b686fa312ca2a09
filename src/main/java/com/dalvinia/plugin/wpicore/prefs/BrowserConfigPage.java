/*
 * Preference page for browser configurations that hands all real work to a BrowserSettingsEditor,
 * used through the PreferenceWidget interface. createContents builds the widget inside the base
 * page's layout. Apply, OK and Restore Defaults are each forwarded to that widget. All three calls
 * need createContents to have run first.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.proxy.BrowserSettingsEditor;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for browser configurations.
 * 
 */
public class BrowserConfigPage extends WPPreferencePage implements IWorkbenchPreferencePage
{
    private PreferenceWidget pref_widget = null;

    public BrowserConfigPage() {
        super();
        this.setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }

    @Override
    protected Control createContents(Composite parent)
    {
        // The base class builds topLabel and the main composite, so it must run before either is
        // used below.
        super.createContents(parent);

        // set the page heading
        this.topLabel.setText(TextFactory.getText("Browser_configurations"));

        // create content using the browser settings editor
        pref_widget = new BrowserSettingsEditor(this, parent);
        // The string is the context help id that is passed to the widget.
        pref_widget.initialize("com.dalvinia.analyzer.help.browser_prefs_help");
        // set page after initializing widget
        pref_widget.setPage(this);

        // return the page's main composite
        return this.getMainComposite();
    }

    @Override
    protected void performApply()
    {
        // Apply keeps the widget's warnings enabled.
        pref_widget.apply();
    }

    @Override
    public void okPressed()
    {
        // Warnings are turned off before applying on OK.
        pref_widget.setShowWarnings(false);
        pref_widget.apply();
    }

    @Override
    protected void performDefaults()
    {
        // Restoring defaults is left entirely to the widget.
        pref_widget.setDefaults();
    }
}
