package com.dalvinia.plugin.wpicore.dialogs;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Utility methods for obtaining answers or information from users via dialogs.
 * 
 * 
 */
public class DialogUtils {

	/**
	 * Opens a warning dialog with OK and CANCEL buttons.
	 * 
	 * @param shell
	 *            parent shell of the dialog, or null if none
	 * @param dialogTitle
	 *            dialog's title, or null if none
	 * @param dialogMessage
	 *            the message
	 * @return true if the user presses the OK button, false otherwise
	 */
	public static boolean openWarningQuestion(Shell shell, String dialogTitle,
			String dialogMessage) {
		String[] buttonLabels = new String[] { IDialogConstants.OK_LABEL,
				IDialogConstants.CANCEL_LABEL };

		// Default button index 1 is Cancel, so pressing Enter cancels.
		int res = new MessageDialog(shell, dialogTitle, null, // accept
				// the
				// default
				// window
				// icon
				dialogMessage, MessageDialog.WARNING, buttonLabels,
				1) // cancel
				// is
				// the
				// default
				.open();
		// Only OK, at index 0, gives true; any other result, including closing the window, gives
		// false.
		return res == 0;
	}

    /**
     * Opens a question dialog with Yes and No buttons.
     * The question is called synchronously so the result can be returned immediately,
     * even when the call was not initiated from the UI thread.
     * @param shell parent shell of the dialog, or null if none
     * @param title dialog's title, or null if none
     * @param message the message
     * @return true if the user presses the Yes button, false otherwise
     */
    public static boolean syncExecQuestion(final Shell shell, final String title, final String message) {
        // Holder that the anonymous Runnable can write, since captured locals must be final.
        final AtomicBoolean result = new AtomicBoolean();
        Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec blocks the caller until the UI thread has run the dialog, so the result is set
        // before it is read below.
        display.syncExec(new Runnable() {
            public void run() {
                // A null shell falls back to the active workbench window's shell, if there is one.
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                Shell s = shell != null ? shell : (window != null ? window.getShell() : null);
                result.set(MessageDialog.openQuestion(s, title, message));
            }
        });
        return result.get();
    }
}
