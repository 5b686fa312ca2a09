package com.dalvinia.plugin.wpicore.wizards.composite;

import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Manages {@link SubWizardOption}s in the context of a {@link SubWizard}.  This wizard is the base 
 * class for both the derivation wizard and the full test wizard.
 */
public abstract class CompoundWizard extends SubWizard
{
    @Override
    public void flatten(final ArrayList<PrioritizedFinishable> finishables)
    {
        // Iteration starts at _finished_wizards, so options before that index are skipped. At 0,
        // every option contributes.
        final ListIterator<SubWizardOption> it =
            _launch_options.listIterator(_finished_wizards);
        while (it.hasNext())
            it.next().flatten(finishables);
    }
    
    @Override
    public boolean isComplete()
    {
        // The wizard is complete only when its own pages are complete and every launch option can
        // finish.
        if (!super.isComplete())
            return false;
        for (SubWizardOption option : _launch_options)
            if (!option.canFinish())
                return false;
        return true;
    }

    @Override
    public void flattenWithDefaultSettings(final ArrayList<PrioritizedFinishable> list)
    {
        // Defaults are collected from every option regardless of its run selection.
        for (SubWizardOption option : _launch_options)
            option.flattenWithDefaultSettings(list);
    }
    
    @Override
    public void addPage(final IWizardPage page)
    {
        super.addPage(page);
    
        // The page is added before its options are registered, so this wizard's own page precedes
        // the pages the options' sub-wizards add.
        if (page instanceof WizardSelectionPage)
        {
            WizardSelectionPage selection_page = (WizardSelectionPage) page;
            final SubWizardOption[] options = selection_page.getSubWizardOptions();
            for (SubWizardOption option : options)
                addLaunchOption(option);
        }
    }
    
    /**
     * Adds a {@link SubWizardOption} to the set of options that will result in completion of the 
     * wizard.
     * @param option a non-null launch option
     */
    protected void addLaunchOption(final SubWizardOption option)
    {
        Assert.isNotNull(option);
        
        _launch_options.add(option);
        
        option.addSelectionListener(
            new ButtonUpdateListener(this));
        
        final SubWizard wizard = option.getWizard();
        if (wizard == null)
            // this just becomes "get pages to show" on the select page
            return;
        
        // Both flags only ever become true here. If any child needs a monitor or forced navigation
        // buttons, the whole compound wizard gets them.
        if (wizard.needsProgressMonitor())
            setNeedsProgressMonitor(true);
        
        wizard.setParentWizard(this);
        wizard.addPages();
        
        if (wizard.needsPreviousAndNextButtons())
            setForcePreviousAndNextButtons(true);
    }

    @Override
    protected IWizardPage findNextPage(final IWizardPage page)
    {
        // This wizard's own pages come first. Sub-wizards are searched only after they run out;
        // with no current page, super's answer is returned unchanged.
        IWizardPage next = super.findNextPage(page);
        if (next != null || page == null)
            return next;

        ListIterator<SubWizardOption> it = 
            findWizard(page.getWizard());
        if (it == null)
            return null;

        // The option just before the iterator owns the page's wizard, so it is asked first. For a
        // nested CompoundWizard this recurses into its own options.
        if (it.hasPrevious())
        {
            int wizard_index = it.previousIndex();
            final SubWizardOption option = _launch_options.get(wizard_index);
            final SubWizard sub_wizard = option.getWizard();
            if (sub_wizard != null)
                next = sub_wizard.findNextPage(page);
        }

        // The remaining options are then tried in order. Unselected options return null from
        // getPageToShow and are skipped.
        while (next == null && it.hasNext())
            next = it.next().getPageToShow();
        return next;
    }
    
    /**
     * Finds the specified wizard and returns an iterator pointing to the following element if the 
     * wizard is found, otherwise <code>null</code> is returned.
     * @param wizard the wizard that has been finished
     * @return a list iterator pointing to the next launch option after the found wizard
     */
    protected ListIterator<SubWizardOption> findWizard(final IWizard wizard)
    {
        final ListIterator<SubWizardOption> it = _launch_options.listIterator();
        // For this wizard itself, the iterator stays at the start. hasPrevious is then false and
        // every option is a candidate.
        if (wizard == this)
            return it;
        
        while (it.hasNext())
        {
            final SubWizard sub_wizard = it.next().getWizard();
            if (sub_wizard == null)
                continue;
            if (sub_wizard == wizard)
                return it;
            // A match anywhere inside a nested compound wizard returns the iterator for the option
            // that contains it, so the nested wizard resolves positions within itself.
            if (sub_wizard instanceof CompoundWizard)
            {
                final ListIterator<SubWizardOption> child_it =
                    ((CompoundWizard) sub_wizard).findWizard(wizard);
                if (child_it != null)
                    return it; // we found a child node in our list of launch options, so return us
            }
        }
        // Returns null when the wizard is neither this one nor any descendant.
        return null;
    }
    
    /** Sub-wizard options that may have a running class under them that can be finished. */
    private final List<SubWizardOption> _launch_options = new ArrayList<SubWizardOption>();
    
    /** The number of wizards that have been finished. */
    private int _finished_wizards = 0;
}
