/*
 * Saves an HTTP message's full content to a file the user picks. A save dialog opens with the
 * message name filled in. A cancelled dialog does nothing, the content bytes are written, and any
 * IOException is shown in an error dialog that names the path.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ContentExportAction {

    public static void export(Shell shell_, HttpMessageStorage hms_) {
        // The dialog is parented to the active workbench window's shell, while errors are shown on
        // shell_.
        FileDialog save_dialog = new FileDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                SWT.SAVE);
        save_dialog.setText(
                TextFactory.getText("ContentExportAction.dialog.title"));
        save_dialog.setFileName(hms_.getName());
        // open returns null when the user cancels.
        String path = save_dialog.open();
        if (path == null) return;
        try (FileOutputStream fos = new FileOutputStream(path)) {
            ByteArrayBuffer content = hms_.getFullContent();
            byte[] data = content.peekByteArray();
            if (data != null) {
                // Only the first getDataLength bytes are written, because the backing array can be
                // longer than the data.
                fos.write(data, 0, content.getDataLength());
            }
            fos.close();
        } catch (IOException e) {
            // The status carries the plugin id and a localized message built with the chosen path.
            ErrorDialog.openError(
                    shell_, null, null,
                    new Status(
                            Status.ERROR,
                            "com.dalvinia.wpicore",
                            0,
                            TextFactory.getText(
                                    "ContentExportAction.save_error",
                                    new Object[] { path }), e));
        }
    }

}
