package com.dalvinia.jface;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base class of the program's wizards. Its help comes from the help button of the wizard dialog,
 * so a help context is offered whenever the wizard names one.
 */
public abstract class WpiWizard extends Wizard {

    public WpiWizard() {
        super();
        setHelpAvailable(true);
    }
}
