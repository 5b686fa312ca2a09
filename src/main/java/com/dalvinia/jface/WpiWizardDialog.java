package com.dalvinia.jface;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog the program's wizards open in: a resizable wizard dialog.
 */
public class WpiWizardDialog extends WizardDialog {

    public WpiWizardDialog(Shell parentShell, IWizard newWizard) {
        super(parentShell, newWizard);
        setShellStyle(getShellStyle() | org.eclipse.swt.SWT.RESIZE);
    }
}
