package com.dalvinia.plugin.wpicore.wizards.composite;

/**
 * A page that lets the user choose which sub-wizards a CompoundWizard runs; the wizard takes the
 * page's options as its launch options when the page is added.
 */
public interface WizardSelectionPage
{
    public SubWizardOption[] getSubWizardOptions();
}
