package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * One choice on a wizard selection page: a sub-wizard or task the user can select to run when
 * the compound wizard finishes.
 */
public interface SubWizardOption
{
    /**
     * @return the sub-wizard whose pages this option adds, or null when it only runs a task
     */
    public SubWizard getWizard();

    /**
     * @return the first page to show when the option is selected, else null
     */
    public IWizardPage getPageToShow();

    public boolean canFinish();

    /**
     * Adds the tasks to run on finish when the option is selected.
     */
    public void flatten(ArrayList<PrioritizedFinishable> subwizards);

    /**
     * Adds the tasks the option runs with its default settings.
     */
    public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> subwizards);

    public Control createGroupControl(Composite parent);

    public void addSelectionListener(Listener listener);

    public void setEnabled(boolean enabled);

    public void restoreDefaultSelection();
}
