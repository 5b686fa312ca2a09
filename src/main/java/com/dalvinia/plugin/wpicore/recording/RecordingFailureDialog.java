package com.dalvinia.plugin.wpicore.recording;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used for displaying messages related to an active recording.
 *
 *
 */
class RecordingFailureDialog extends RememberChoiceDialog
{
    /**
     * OK is overridden to do nothing, so this dialog only shows the message with its
     * remember-choice option.
     */
    public RecordingFailureDialog(final Shell shell, final String message)
    {
        super(shell, message);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog#performOkAction()
     */
    @Override
    protected void performOkAction()
    {
        // Don't want "ok" to do anything.
    }
}
