package com.dalvinia.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable modal dialog whose window title comes from getTitle.
 */
public abstract class WPModalDialog extends Dialog
{
    public WPModalDialog(Shell parent)
    {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    /**
     * @return the title of the dialog's window
     */
    public abstract String getTitle();

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(getTitle());
    }
}
