package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.dalvinia.swt.async.MessageDialogUpdate;

import org.eclipse.swt.widgets.Shell;

/**
 * This iProcessListener listens for iProcess Error events
 * and forwards the associated message to the
 * user via a popup
 */

public class ControllerErrorListener implements iProcessListener {

    /**
     * Create the listener.
     * @param shell : Shell to show error dialogs on
     */
    public ControllerErrorListener(Shell shell) {
        // A null shell is rejected here so displayError needs no check.
        if (shell == null)
            throw new NullPointerException();
        _shell = shell;
    }

    /*
     * (non-Javadoc)
     * @see com.aldelix.process.iProcessListener#update(com.aldelix.process.ProcessEvent)
     */
    public void update(ProcessEvent event) {
        switch(event.getType()) {
        case 2: // progress
            // The listener removes itself once progress reaches 100 percent, so errors arriving
            // after that are not shown. Event types other than 2 and 3 are ignored.
            if (event.getPercentFinished() >= 100)
                event.getSource().removeListener(this);
            break;
        case 3: // error
            displayError(event.getMessage());
            break;
        }
    }

    /**
     * Pop up a dialog on the correct thread with the given error message.
     * @param message : Error message to display
     */
    private void displayError(String message) {
        // A null message is replaced with localized text before it is embedded in the display
        // message.
        if (message == null)
            message = com.aldelix.util.TextFactory.getText("ControllerErrorListener.err_no_message");
        String s = com.aldelix.util.TextFactory.getText("ControllerErrorListener.err_display_message",
                new Object[]{ message });

        MessageDialogUpdate.openError(_shell, com.aldelix.util.TextFactory.getText("ControllerErrorListener.err_title"), s);
    }

    /** Shell that the listener is associated with */
    private final Shell _shell;
}
