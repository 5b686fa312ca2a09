package com.dalvinia.plugin.wpicore.wizards.composite;

import com.aldelix.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

/**
 * Adds the automatic selection option to the guided option.
 */
public class GuidedAndAutomaticOption extends BaseWizardOption
{
    /**
     * Constructor.
     * @see BaseWizardOption#BaseWizardOption(SubWizard, String, ProRequirementSynchronizer)
     */
    public GuidedAndAutomaticOption(final SubWizard reference_wizard, 
        final String group_name, final ProRequirementSynchronizer requires_pro)
    {
        super(reference_wizard, group_name, requires_pro);
    }

    @Override
    protected void fillGroup(final Group group)
    {
        // Two radio buttons: automatic first, then guided. Guided acts as the run selection, so
        // choosing automatic means the sub-wizard contributes only its defaults.
        _automatic_selection = new Button(group, SWT.RADIO);
        _automatic_selection.setText(
            TextFactory.getText(_group_name + "option_automatic"));
        attachListeners(_automatic_selection);
        
        // The guided button is created here as a plain radio rather than through createRunOption.
        // doThingsToRunSelection still applies the tooltip, default, listeners and Pro
        // synchronizer.
        _run_selection = new Button(group, SWT.RADIO);
        doThingsToRunSelection(
            TextFactory.getText(_group_name + "option_guided"));
        
        restoreDefaultSelection();
    }

    @Override
    public void restoreDefaultSelection()
    {
        super.restoreDefaultSelection();
        // SWT does not deselect sibling radios when setSelection is called, so the automatic
        // button is set explicitly to the complement.
        _automatic_selection.setSelection(!isRunSelected());
    }

    @Override
    public void addSelectionListener(final Listener listener)
    {
        super.addSelectionListener(listener);
        // Before fillGroup runs, the listener is only stored; attachListeners adds it to the
        // automatic button when that button is created.
        if (_automatic_selection == null)
            return;
        _automatic_selection.addListener(SWT.Selection, listener);
    }
    
    /**
     * Sets whether the automatic run option should be selected when the wizard opens.
     * @param automatic the default state of the automatic option
     */
    public void setDefaultAutomatic(boolean automatic)
    {
        // Stored as the inverse run state. getDefaultRunState also forces guided off for Pro
        // options outside demo mode, so those options default to automatic.
        setDefaultRunState(!automatic);
    }
    
    private Button _automatic_selection;
}
