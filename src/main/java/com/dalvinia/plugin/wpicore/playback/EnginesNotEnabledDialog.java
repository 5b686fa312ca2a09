package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog displayed when engines are not enabled.
 * The dialog presents the user with information explaining the problem
 * and a Yes/No choice whether to continue.
 */
public class EnginesNotEnabledDialog 
    extends RememberChoiceDialog
{
    /**
     * Creates the dialog.
     *
     * @param shell Shell.
     */
    public EnginesNotEnabledDialog(Shell shell)
    {
        // Each RememberChoiceDialog subclass passes its own id string; LoadTestNoReplaysDialog
        // uses a different one.
        super(shell, "c.w.p.w.p.EnginesNotEnabledDialog"); //$NON-NLS-1$
    }
    
    /** {@inheritDoc} */
    @Override
    protected String getDetailedMessage() 
    {
        return com.aldelix.util.TextFactory.getText("EnginesNotEnabledDialog.detail"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    protected String getDefaultMessage() 
    {
        return com.aldelix.util.TextFactory.getText("EnginesNotEnabledDialog.prompt"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    protected String getDefaultWindowTitle() 
    {
        return com.aldelix.util.TextFactory.getText("Attention!"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    protected String getDefaultFormTitle() 
    {
        return com.aldelix.util.TextFactory.getText("EnginesNotEnabledDialog.message"); //$NON-NLS-1$
    }
    
    /** {@inheritDoc}. Returns true, since this is a Yes/No dialog. */
    @Override
    protected boolean isYesNo() 
    {
        // The dialog shows Yes/No buttons rather than OK/Cancel.
        return true;
    }    
    
    /** {@inheritDoc}. Returns false, since this is purely a warning. */
    @Override
    protected boolean isRememberCancelAllowed() 
    {
        // A "No" answer cannot be remembered; only a choice to continue can be.
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void performOkAction() 
    {
        // Only the OK/Yes path clears the flag. Any other way of closing leaves _cancelled true.
        _cancelled = false;
    }    
    
    /**
     * Indicates whether the user has cancelled this dialog or not.
     *
     * @return a boolean, <code>true</code> if the user has cancelled.
     */
    public boolean isCancelled() 
    {
        // Read this after the dialog has closed.
        return _cancelled;
    }

    /** Were we cancelled.  Defaults to true, because we only set false when Ok pressed */
    private boolean _cancelled = true;
}
