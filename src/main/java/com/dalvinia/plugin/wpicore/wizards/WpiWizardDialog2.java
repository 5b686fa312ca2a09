package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

import com.dalvinia.jface.WpiWizardDialog;

/**
 * Wizard dialog of the configuration wizards; its wizards register page-changing listeners on it
 * to validate a page before it is left.
 */
public class WpiWizardDialog2 extends WpiWizardDialog {

    public WpiWizardDialog2(Shell parentShell, IWizard newWizard) {
        super(parentShell, newWizard);
    }
}
