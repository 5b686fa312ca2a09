package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * An option bound to exactly one non-null sub-wizard. Its run selection decides whether that
 * wizard's pages are shown and what it contributes when the wizard finishes.
 */
public class BaseWizardOption extends AbstractWizardOption
{
    /**
     * Constructor.
     * @param wizard the wizard that this option groups
     * @param group_name the basename of the TextFactory text keys that form this option
     * @param requires_pro is non-null if this option requires the Pro version to run
     */
    public BaseWizardOption(final SubWizard wizard, 
        final String group_name, final ProRequirementSynchronizer requires_pro)
    {
        super(group_name, requires_pro);
        Assert.isNotNull(wizard);
        _wizard = wizard;
    }
    
    @Override
    public SubWizard getWizard()
    {
        return _wizard;
    }
    
    @Override
    public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> list)
    {
        _wizard.flattenWithDefaultSettings(list);
    }
    
    @Override
    public boolean canFinish()
    {
        // An unselected option never blocks finishing. A selected one blocks finishing until its
        // sub-wizard is complete.
        return !isRunSelected() || _wizard.isComplete();
    }
    
    @Override
    public IWizardPage getPageToShow()
    {
        if (!isRunSelected())
            return null;
        IWizardPage[] pages = _wizard.getPages();
        // Returns null when the option is unselected or the sub-wizard has no pages, so navigation
        // moves on to the next option.
        if (pages.length <= 0)
            return null;
        return pages[0];
    }
    
    @Override
    public void flatten(final ArrayList<PrioritizedFinishable> dest)
    {
        // When selected, the option contributes what the user configured. Otherwise it contributes
        // the sub-wizard's defaults.
        if (isRunSelected())
            _wizard.flatten(dest);
        else
            flattenWithDefaultSettings(dest);
    }
    
    /** The wizard that is linked to this option. */
    protected final SubWizard _wizard;
}
