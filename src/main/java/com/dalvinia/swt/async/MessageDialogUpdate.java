/*
 * Builds and opens either a JFace message dialog or an error dialog from values captured at
 * construction, as a Runnable that the static helpers queue for later. The status constructor
 * selects the error dialog; the other two leave the status null and select the message dialog. The
 * shell is read from the shell provider only inside run(), so a provider that tracks the active
 * window sees the window active at that moment.
 */
package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MessageDialogUpdate implements Runnable {
    
    /**
     * Status severities are bit flags; ORing OK, INFO, WARNING and ERROR lets the error dialog
     * show child statuses of any of these severities.
     */
    public static final int DEFAULT_ERROR_MASK = IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR;
    
    /**
     * Message dialog with no title image, the first button as the default and a non-blocking open;
     * openError, for example, passes ERROR and a single OK label.
     */
    public MessageDialogUpdate(Shell shell, String dialogTitle, String message, int type, String ... buttons) {
        this(shell, dialogTitle, null, message, type, buttons, 0, false);
    }
    
    /**
     * The shell is wrapped in a SameShellProvider so run() can fetch it the same way as in the
     * status constructor.
     */
    public MessageDialogUpdate(Shell shell, String dialogTitle, Image img, String message, int type, String[] buttons, int defaultIndex, boolean modal) {
        _sheller       = new SameShellProvider(shell);
        _title         = dialogTitle;
        _message       = message;
        _title_image   = img;
        _image_type    = type;
        _button_labels = buttons;
        _default_button= defaultIndex;
        _block         = modal;
        _error_status  = null;
        _error_status_mask = 0;
    }
    
    public MessageDialogUpdate(IShellProvider sheller, String dialogTitle, String message, IStatus status, int statusMask) {
        _sheller       = sheller;
        _title         = dialogTitle;
        _message       = message;
        _title_image   = null;
        _image_type    = 0;
        _button_labels = null;
        _default_button= 0;
        _block         = true;
        // A null status would send run() down the message-dialog branch, so it is rejected here
        // with an assertion failure.
        Assert.isNotNull(status);
        _error_status  = status;
        _error_status_mask = statusMask;
    }
    
    @Override
    public void run() {
        Shell shell = _sheller.getShell();
        Dialog dialog;
        // A null status marks message-dialog mode, and only that dialog takes the stored blocking
        // flag.
        if (_error_status == null) {
            dialog = new MessageDialog(shell, _title, _title_image, _message, _image_type, _button_labels, _default_button);
            dialog.setBlockOnOpen(_block);
        } else {
            dialog = new ErrorDialog(shell, _title, _message, _error_status, _error_status_mask);
        }
        dialog.open();
    }
    
    //convenience methods that post the dialog to the UI thread
    public static void openError(Shell shell, String title, String message) {
        AsyncUpdater.asyncIfNotDisposed(shell, new MessageDialogUpdate(shell, title, message, MessageDialog.ERROR, IDialogConstants.OK_LABEL));
    }
    
    public static void openError(Shell shell, String title, String message, IStatus status) {
        openError(shell, title, message, status, DEFAULT_ERROR_MASK);
    }
    
    public static void openError(Shell shell, String title, String message, IStatus status, int mask) {
        AsyncUpdater.asyncIfNotDisposed(shell, new MessageDialogUpdate(new SameShellProvider(shell), title, message, status, mask));
    }
    
    /**
     * No shell is given, so this posts straight to the workbench display with asyncExec and lets
     * the provider pick the active window's shell when run() executes.
     */
    public static void openErrorInActiveWindow(String title, String message, IStatus status) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(
                new MessageDialogUpdate(ActiveWindowShellProvider.INSTANCE, title, message, status, DEFAULT_ERROR_MASK));
    }
    
    public static void openInformation(Shell shell, String title, String message) {
        AsyncUpdater.asyncIfNotDisposed(shell, new MessageDialogUpdate(shell, title, message, MessageDialog.INFORMATION, IDialogConstants.OK_LABEL));
    }
    
    public static void openWarning(Shell shell, String title, String message) {
        AsyncUpdater.asyncIfNotDisposed(shell, new MessageDialogUpdate(shell, title, message, MessageDialog.WARNING, IDialogConstants.OK_LABEL));
    }

    private final IShellProvider _sheller;
    private final String         _title;
    private final String         _message;
    private final Image          _title_image;
    private final String[]       _button_labels;
    private final int            _image_type;
    private final int            _default_button;
    private final IStatus        _error_status;
    private final int            _error_status_mask;
    private final boolean        _block;
}
