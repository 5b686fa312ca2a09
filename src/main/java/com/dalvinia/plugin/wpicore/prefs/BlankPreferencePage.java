/*
 * Placeholder preference page that shows only a localized message label, with no settings and no
 * Apply or Defaults buttons.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Empty preference page 
 */
public class BlankPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage{

    public BlankPreferencePage() {
        super();
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
        // WRAP lets a long message break across lines instead of widening the page.
        Label label = new Label(parent, SWT.LEFT | SWT.WRAP );
        label.setText(TextFactory.getText("BlankPreferencePage.message"));
        return label;
    }

    public void init(IWorkbench workbench) {
    }

}
