package com.dalvinia.plugin.wpicore.wizards.composite;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The default implementation of a {@link SubWizardOption}.
 */
abstract class AbstractWizardOption implements SubWizardOption
{
    /**
     * Constructor.
     * @param group_name the basename of the TextFactory text keys that form this option
     * @param requires_pro is non-null if this option requires the Pro version to run 
     */
    public AbstractWizardOption(String group_name, ProRequirementSynchronizer requires_pro)
    {
        // group_name is a key prefix. Keys are built by appending to it directly (for example
        // "header", "option", "option_tooltip"), so any separator must already be part of it.
        _group_name = group_name;
        _requires_pro = requires_pro;
    }
    
    /**
     * Sets whether the run option should be selected when the wizard opens 
     * @param run_state is true if the run option should be selected by default
     */
    public void setDefaultRunState(boolean run_state)
    {
        _default_run_state = run_state;
    }
    
    /**
     * Returns whether the wizard option should be selected by default when the wizard page 
     * opens.
     * @return true if the run checkbox should be selected by default
     * @see #restoreDefaultSelection()
     */
    protected boolean getDefaultRunState()
    {
        // options that require Pro are only selected by default in demo mode
        return _default_run_state 
            && (_requires_pro == null 
                || ApplicationMode.getInstance().isDemo());
    }
    
    /**
     * Creates a run option of the specified style.
     * @param parent the parent of the run option, generally a group
     * @param label_text the label for the run option
     * @param style is the style of the button, which defaults to {@link SWT#CHECK}
     * @return the button created with the run option
     */
    public Button createRunOption(final Composite parent, 
        final String label_text, final int style)
    {
        // Replaces any earlier run button. Listeners registered through addSelectionListener
        // before this call are attached by doThingsToRunSelection, so registering before or after
        // creation gives the same result.
        _run_selection =
            ProRequirementSynchronizer.createProFlaggedButton(parent, style, _requires_pro)._button;
        doThingsToRunSelection(label_text);
        
        return _run_selection;
    }
    
    /**
     * Creates a run option of the specified style.
     * @param toolkit the form toolkit in use
     * @param parent the parent of the run option, generally a group
     * @param label_text the label for the run option
     * @param style is the style of the button, which defaults to {@link SWT#CHECK}
     * @return the button created with the run option
     */
    public Button createRunOption(final FormToolkit toolkit, final Composite parent, 
        final String label_text, final int style)
    {
        // In form mode the caller's style is combined with SWT.FLAT and the toolkit's orientation,
        // so the button matches the other form widgets.
        _run_selection =
            ProRequirementSynchronizer.createProFlaggedButton(parent, 
                style|SWT.FLAT|toolkit.getOrientation(), _requires_pro)._button;
        // The button is adapted to the toolkit before its text, selection and listeners are set.
        toolkit.adapt(_run_selection, true, true);
        doThingsToRunSelection(label_text);
        
        return _run_selection;
    }
    
    /**
     * Does things to the run selection.
     * @param label_text the label
     * @see #createRunOption(Composite, String, int)
     */
    protected void doThingsToRunSelection(final String label_text)
    {
        _run_selection.setText(label_text);
        _run_selection.setToolTipText(
            TextFactory.getText(_group_name + "option_tooltip"));
        // The initial state comes from getDefaultRunState, so an option that requires Pro starts
        // unselected unless the application is in demo mode.
        _run_selection.setSelection(getDefaultRunState());
        attachListeners(_run_selection);
        
        if (_requires_pro != null)
        {
            // The Pro synchronizer is connected only when this option requires Pro, and only after
            // the label text is set.
            _requires_pro.connectToButton(label_text, _run_selection, false);
        }
    }
    
    /**
     * Attaches the listeners.
     * @param button the button to attach listeners
     */
    protected void attachListeners(final Button button)
    {
        // Every listener collected so far is attached, including those registered before this
        // button existed.
        final Listener[] listeners = _listeners;
        for (Listener l : listeners)
            button.addListener(SWT.Selection, l);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        SwtUtils.setEnabledRecursive(getControl(), enabled);
    }
    
    @Override
    public void addSelectionListener(final Listener listener)
    {
        // Null listeners are rejected up front, so a null never enters the stored array.
        Assert.isNotNull(listener);
        
        // The listener is always stored, so a run button created later still receives it. It is
        // attached immediately only if a button already exists.
        _listeners = ArrayUtils.addTo(_listeners, listener);
        if (_run_selection == null)
            return;
        _run_selection.addListener(SWT.Selection, listener);
    }
    
    @Override
    public Control createGroupControl(final Composite parent)
    {
        _group = new Group(parent, SWT.NONE);
        _group.setText(
            TextFactory.getText(_group_name + "header"));
        // The vertical FillLayout stacks the group's buttons and gives each one an equal share of
        // the height.
        _group.setLayout(new FillLayout(SWT.VERTICAL));
        
        fillGroup(_group);
        
        return _group;
    }
    
    /**
     * Fills an already created nicely named group with the run option.
     * @param group the newly created group 
     */
    protected void fillGroup(final Group group)
    {
        createRunOption(group, 
            TextFactory.getText(_group_name + "option"), SWT.CHECK);
        // The default is applied again through the overridable method, so subclasses that add
        // buttons can set their state too.
        restoreDefaultSelection();
    }
    
    public Control getControl()
    {
        // Returns the group when one was created, otherwise the bare button. Before either exists
        // this returns null, so setEnabled must not be called that early.
        return _group != null ? _group : _run_selection;
    }
    
    /**
     * Returns whether the run selection is selected.
     * @return true if the run option is selected
     * @see Button#getSelection()
     */
    protected boolean isRunSelected()
    {
        // Before any control exists, the default state stands in. This lets canFinish, flatten and
        // getPageToShow work without a UI.
        if (_run_selection == null)
            return getDefaultRunState();
        return _run_selection.getSelection();
    }
    
    /**
     * Sets whether the configuration run option is selected
     * @param selected true if the run option is selected
     * @see Button#setSelection(boolean)
     */
    public void setRunSelected(boolean selected)
    {
        // Requires a created run button; _run_selection is dereferenced without a check.
        _run_selection.setSelection(selected);
    }
    
    @Override
    public void restoreDefaultSelection()
    {
        setRunSelected(getDefaultRunState());
    }
        
    /**
     * Run the given task in the wizard container.
     * @param container the container with a form in which to run the test
     * @param runnable the task to run
     * @return true if the task ran without error or cancellation
     */
    protected boolean runTask(final IWizardContainer container,
        final IRunnableWithProgress runnable)
    {
        String error;
        try
        {
            // Runs forked and cancelable. A cancel surfaces as InterruptedException, and a failure
            // inside the runnable surfaces as InvocationTargetException.
            container.run(true, true, runnable);
            return true;
        }
        catch (InvocationTargetException e)
        {
            Debug.log.out("BaseWizardOption - unable to run automatic configuration", e);
            error = ExceptionUtils.getMessageForUser(e);
        }
        catch (InterruptedException e)
        {
            error = TextFactory.getText("Operation_Canceled");
        }
           
        // The error is shown only in a TitleAreaDialog. Other containers learn of the failure only
        // through the false return value.
        if (container instanceof TitleAreaDialog)
            ((TitleAreaDialog) container).setErrorMessage(error);
        return false;
    }
    
    protected final String _group_name;
    private boolean _default_run_state;
    protected Button _run_selection;
    
    /** the requires pro text and button synchronizer or null if the test is always enabled */
    private ProRequirementSynchronizer _requires_pro;
    
    /** the group control if the button is rendered in a group */
    private Group _group;
    
    /** these listeners are attached to the configuration */
    private Listener[] _listeners = NO_LISTENERS;
    
    /**
     * A shared empty array means an option with no listeners attaches nothing and allocates
     * nothing.
     */
    private static final Listener[] NO_LISTENERS = new Listener[0];
}
