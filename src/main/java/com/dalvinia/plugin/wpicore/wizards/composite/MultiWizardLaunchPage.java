package com.dalvinia.plugin.wpicore.wizards.composite;

import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPageWithCompatibilityChart;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Provides single page menu selection for a {@link CompoundWizard} that combines one or more 
 * {@link SubWizard}s.
 */
public class MultiWizardLaunchPage extends PlainTextWizardPageWithCompatibilityChart 
    implements WizardSelectionPage
{
    /**
     * Constructor.
     * @param title the title of the page
     * @param creator the form toolkit creator
     * @param options a set of launch options that are both controlled and shown by this page
     */
    public MultiWizardLaunchPage(final String title, final FormToolkitCreator creator, 
        final SubWizardOption[] options)
    {
        super(title, creator);
        
        // The array is kept as given and later returned from getSubWizardOptions.
        // CompoundWizard.addPage uses it to register each option.
        Assert.isNotNull(options);
        
        _options = options;
    }

    @Override
    public void createControl(final Composite parent)
    {
        super.createControl(parent);
        // Listeners are attached after the controls exist and use the wizard this page belongs to
        // at that moment.
        attachListeners();
    }
    
    @Override
    protected Control createPlainControl(final Composite parent)
    {
        final Composite group = new Composite(parent, SWT.NONE);
        // In plain mode, the text control (with its suggested height) and the option groups share
        // one new composite, with the text first.
        createTextWrapData(super.createPlainControl(group), _suggested_height);
        addOptions(group);
        return group;
    }
    
    @Override
    protected Form createToolkitControl(final Composite parent)
    {
        Form form = super.createToolkitControl(parent);
        // In form mode the option groups go into the form body.
        addOptions(form.getBody());
        return form;
    }
    
    /**
     * Adds the options to the given parent.
     * @param parent the body of a form or a created plain control
     */
    private void addOptions(final Composite parent)
    {
        for (SubWizardOption option : _options)
        {
            final Control control = option.createGroupControl(parent);
            // Each option's control fills the available width through TableWrapData.FILL.
            control.setLayoutData(new TableWrapData(TableWrapData.FILL));
        }
    }
    
    /**
     * Attach listeners to the groups.
     */
    private void attachListeners()
    {
        // One listener instance is shared by every option on the page.
        final ButtonUpdateListener listener =
            new ButtonUpdateListener(getWizard());
        
        for (SubWizardOption option : _options)
            option.addSelectionListener(listener);
    }

    @Override
    public SubWizardOption[] getSubWizardOptions()
    {
        return _options;
    }
    
    /**
     * The options presented to the user.
     */
    private final SubWizardOption[] _options;
}
