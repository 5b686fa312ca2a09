package com.dalvinia.plugin.wpicore.recording;

import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Button;
import org.junit.Test;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;

/**
 * In the workbench, with no repository chosen to record into: Retry on the dialog that tells of a
 * site's SNI failure turns SNI off and asks where to record, as Record does.
 */
public class RecordingFailureInWorkbench {

    @Test
    public void retryAfterAnSniFailureAsksWhereToRecord() throws Exception {
        List<Object> opened = new CopyOnWriteArrayList<Object>();
        List<String> errors = new CopyOnWriteArrayList<String>();
        ILogListener log = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR)
                errors.add(status.getMessage() + " " + status.getException());
        };
        Platform.addLogListener(log);
        boolean sni = SystemProperties.getInstance().useSNIDuringRecording();
        SystemProperties.getInstance().setUseSNIDuringRecording(true);
        try {
            ui(() -> {
                inDialog(failure -> {
                    // the dialog Retry opens next is cancelled
                    inDialog(next -> { opened.add(next.getData()); next.close(); });
                    press(find(failure, Button.class, TextFactory.getText("RecordingFailureDialog.retry")));
                });
                new RecordingFailureListener().openSniAlertFailure("www.example.test");
                return null;
            });
            waitFor(() -> !opened.isEmpty() || !errors.isEmpty(), 30000);
            assertEquals(new ArrayList<String>(), errors);
            assertTrue(opened.toString(), opened.get(0) instanceof StartRecordingDialog);
            assertFalse(SystemProperties.getInstance().useSNIDuringRecording());
        } finally {
            Platform.removeLogListener(log);
            SystemProperties.getInstance().setUseSNIDuringRecording(sni);
        }
    }
}
