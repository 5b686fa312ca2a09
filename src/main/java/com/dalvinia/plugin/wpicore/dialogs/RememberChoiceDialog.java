package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The abstract <code>RememberChoiceDialog</code> class represents a decision dialog whose choice can be
 * remembered.  The user is presented with a message, a check box and the dialog buttons.  The check box instructs
 * the system to remember the chosen action under the dialog's settings key.  When an action has been remembered,
 * <code>open()</code> performs that action without showing the dialog.
 */
public abstract class RememberChoiceDialog extends WpiTitleAreaDialog
{
    public RememberChoiceDialog(Shell shell, final String title)
    {
        super(shell, title);
        // The recorded choice is read at construction, so open() can act on it without showing the
        // dialog.
        checkRememberProperty();
    }
    
    @Override
    protected Control createDialogAreaControl(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, true));
        
        Label message = new Label(composite, SWT.WRAP);
        message.setText(getDetailedMessage());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalIndent = 10;
        gd.verticalIndent = 10;
        message.setLayoutData(gd);
        
        // The message label uses the same indent of 10, so subclass controls line up with it.
        int indent = 10;
        addAdditionalControls(composite, indent);
        
        // add a spacer
        Spacer spacer = new Spacer (composite, 1, 1);
        spacer.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true));
        
        // add a separator
        new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return composite;
    }
    
    protected String getDetailedMessage()
    {
        return getTextSubkey("detail");        
    }
    
    /**
     * Puts the remember check box in a two-column row to the left of the standard buttons. The
     * check box column takes the spare width, which pushes the buttons to the right.
     */
    @Override
    protected Control createButtonBar(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, GridData.END, false, false));
        
        GridLayout layout = new GridLayout(2, false);
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        composite.setLayout(layout);
        
        _remember = new Button(composite, SWT.CHECK);
        _remember.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
        _remember.setText(getRememberPrompt());
        
        // The superclass builds its buttons inside this composite, so they become the second
        // column.
        Control c = super.createButtonBar(composite);
        c.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        if (isYesNo())
        {
            createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
            createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, true);
        }
        else
        {
            super.createButtonsForButtonBar(parent);
        }
    }
    
    
    /**
     * By default, this method is a no-op.  Implementing classes can add controls to the composite to enhance
     * the information shown to the user.
     * 
     * @param composite the dialog area composite.
     * @param indent the horizontal indent used to adjust all controls contained in the parent.
     */
    protected void addAdditionalControls(Composite composite, int indent)
    {
        // do nothing
    }

    
    /**
     * Returns the message type used by default for this dialog.  Clients of this dialog can override the default
     * if necessary.
     */
    @Override
    protected int getDefaultMessageType()
    {
        return 2;
    }
    
   /**
    * Override open in order to determine if an action should be taken based on the recorded setting for
    * the remember property.  This method will either close the dialog and perform the remembered action
    * or will open the dialog for a user decision.
    * 
    * @return Window.OK if the remembered action is the OK action, Window.CANCEL for any other remembered
    * action, or the result of opening the dialog when no action is remembered.
    */
    public int open() 
    {
        // With nothing remembered the dialog opens normally. Otherwise the recorded value, mapped
        // by getRememberedAction(int), is acted on with no window shown. Any value other than
        // ACTION_OK counts as cancel.
        if (!isActionRemembered())
            return super.open();
        
        if (getRememberedAction(_remembered_action) == ACTION_OK)
        {
            performOkAction();
            // close() runs here on a dialog that was never opened.
            close();
            return OK;
        }
        else
        {
            performCancelAction();
            close();
            return CANCEL;
        }
    }
    
    
    /**
     * Returns the text shown next to the remember check box.  Override this method to provide alternative text.
     * 
     * @return a <code>String</code> with the text to use in the remember label.
     */
    protected String getRememberPrompt()
    {
        return TextFactory.getText("RememberChoiceDialog.remember");
    }
    
    protected abstract void performOkAction();
    
    
    /**
     * By default, this method is a no-op.  Implementing classes can override this method to act when the
     * dialog is cancelled or a cancel action is remembered.
     */
    protected void performCancelAction()
    {
        // do nothing
    }

    
    /**
     * Records the OK action if the remember check box is selected, closes the dialog and then performs
     * the OK action.
     */
    @Override
    protected void okPressed()
    {
        int actionToRemember = ACTION_OK;
        // The check box is read before super.okPressed(), which closes the dialog and disposes its
        // widgets.
        if (isRememberSelected())
        {
            rememberAction(actionToRemember);
        }
        
        super.okPressed();
        // performOkAction runs only after the dialog has closed.
        performOkAction();
    }
    
    
    @Override
    protected void cancelPressed()
    {
        // Cancel is recorded only when the subclass allows it. The cancel action itself is not run
        // here; it runs from handleDialogCancelled.
        if (isRememberSelected() && isRememberCancelAllowed())
        {
            rememberAction(ACTION_CANCEL);
        }
        
        super.cancelPressed();
    }
    
    @Override
    protected void handleDialogCancelled()
    {
    	performCancelAction();
    }
    
    @Override
    protected void buttonPressed(int buttonId)
    {
        // YES and NO go through okPressed and cancelPressed so the remember logic applies to them
        // too. The id is then passed on to the superclass as well.
        if (buttonId == IDialogConstants.YES_ID)
            okPressed();
        else if (buttonId == IDialogConstants.NO_ID)
            cancelPressed();
        
        super.buttonPressed(buttonId);
    }
    
    /**
     * Determines if the dialog shows yes and no buttons instead of the default buttons.  The default return
     * value is <code>false</code>.
     * 
     * @return <code>true</code> to show yes and no buttons.
     */
    protected boolean isYesNo()
    {
        return false;
    }
    
    /**
     * Determines if the type of this action allows it to be remembered when the user chooses cancel from the
     * action window.  The default return value is <code>true</code>.
     * 
     * @return <code>true</code> if the choice is allowed to be remembered when this action requested.
     */
    protected boolean isRememberCancelAllowed()
    {
        return true;
    }
    
    /**
     * Returns <code>true</code> if the remember check box should be honored by the system.  If this method returns
     * <code>true</code> the <code>rememberAction()</code> method will be called and the action will be recorded.
     * 
     * @return <code>true</code> if the user selected the remember check box.
     */
    private boolean isRememberSelected()
    {
        return(_remember.getSelection());
    }
    
    /**
     * Returns <code>true</code> if there is an action remembered for the settings key of this dialog.
     * 
     * @return <code>true</code> if there is an action present for the settings key of this dialog.
     * This method will return false if no record is found or the record is an invalid number format.
     */
    public boolean isActionRemembered()
    {
        return _is_action_remembered;
    }
    
    /**
     * <p>Returns the action to perform for the recorded action.  By default, the recorded action is
     * returned unchanged.</p>
     * @param actionId the recorded action 
     * 
     * <p>This method may be overridden by derived classes in order to map the recorded value to a
     * different action.</p>
     * 
     * @return the action to perform.
     */
    protected int getRememberedAction(int actionId)
    {
        return actionId;
    }
    
    /**
     * The NumberFormatException case also covers a stored value that is not an integer.
     * _remembered_action then keeps -1.
     */
    private void checkRememberProperty()
    {
        // get the dialog settings section for remembered choices
        IDialogSettings td_settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
        
        try
        {
            // an exception would indicate that there is no remember action recorded in the settings
            _remembered_action = td_settings.getInt(getSettingsKey());
            _is_action_remembered = true;
        }
        catch(NumberFormatException nfe)
        {
            _is_action_remembered = false;
        }
    }
    
    /**
     * Records the given action for the current dialog under its settings key, together with the dialog
     * description.
     * 
     * @param action the selected action, either ACTION_OK or ACTION_CANCEL.
     */
    private void rememberAction(final int action)
    {
        // The value goes through getActionToRemember, so a subclass can store something other than
        // ACTION_OK or ACTION_CANCEL.
        int actionToRemember = getActionToRemember(action);
        
        String dialogDescription = getDialogDescription();
        
        rememberAction(getSettingsKey(), actionToRemember, dialogDescription);
    }
    
    /**
     * Stores the action under settingsKey and appends "key|description" under the first free
     * RememberedN entry. For example, with Remembered0 and Remembered1 present, the new entry
     * becomes Remembered2. Remembering the same key again overwrites its action but adds another
     * entry.
     */
    public static void rememberAction(String settingsKey, int action, String actionDescription)
    {
        IDialogSettings td_settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
        
        td_settings.put(settingsKey, action);
        
        int index = 0;
        // Indexes are probed upward from 0 and the scan stops at the first gap, so a missing entry
        // in the middle is reused.
        while(td_settings.get(REMEMBERED_PREFIX + index) != null)
            index++;

        td_settings.put(REMEMBERED_PREFIX + index, settingsKey + "|" + actionDescription);        
    }

    
    /**
     * Returns null when the key holds no integer, so callers can tell "not remembered" apart from
     * a stored action.
     */
    public static Integer getRememberedAction(String settingsKey)
    {
        IDialogSettings td_settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
        
        try
        {
            return td_settings.getInt(settingsKey);
        }
        catch(NumberFormatException nfe)
        {
            return null;
        }
    }
    
    /**
     * Returns the value to record for the chosen action.  By default, the action is returned unchanged.
     * 
     * @param action will be captured by the dialog and passed to this method.
     * @return the value to record.
     */
    protected int getActionToRemember(final int action)
    {
        return action;
    }
        
    /**
     * Returns a descriptive sub-sentence noun to be used as the name of the task triggered by
     * the user choice about the dialog.
     * 
     * @return the task descriptive name.
     */
    protected String getDialogDescription()
    {
        return getTextSubkey("description");
    }
    
    
    private Button _remember;
    private boolean _is_action_remembered = false;
    /**
     * Holds -1 until a record has been read.
     */
    private int _remembered_action = -1;

    
    /**
     * Action value recorded when the user chooses the OK action.
     */
    protected static final int ACTION_OK = 1;
    
    /**
     * Action value recorded when the user chooses cancel and asks for the decision to be remembered.
     */
    protected static final int ACTION_CANCEL = 2;
    
    /**
     *  Dialog settings section and key prefix for remembered choices. 
     */
    public static final String SETTINGS_SECTION = "RememberChoiceDialog";
    public static final String REMEMBERED_PREFIX = "Remembered";
}
