package com.dalvinia.plugin.wpicore.support;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench, the support request wizard as an error dialog opens it: with an email address
 * and the logs attached, the request goes to the support server (here a closed port on this
 * machine), and the refused connection ends on the page that tells the request was not sent.
 */
public class SupportInWorkbench {

    @Test
    public void supportRequestWithTheLogsEndsCleanlyOnARefusedConnection() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        SystemProperties.getInstance().setStringProperty("SupportRequestFormHOST", "127.0.0.1:" + closed);
        SupportWizard wizard = new SupportWizard("Internal error", "It failed", null, false);
        String description = ui(() -> {
            WpiWizardDialog dialog = new WpiWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
            dialog.setBlockOnOpen(false);
            dialog.open();
            findAll(dialog.getShell(), Text.class).stream().filter(t -> t.getEditable() && t.isVisible()).findFirst().get().setText("user@example.com");
            Button next = find(dialog.getShell(), Button.class, IDialogConstants.NEXT_LABEL);
            press(next);
            press(next);
            assertTrue(wizard._includeLogs);
            press(next);
            assertTrue(waitFor(() -> wizard._sendingPage.isPageComplete(), 120));
            press(next);
            String shown = wizard._finishedPage.getDescription();
            press(find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL));
            return shown;
        });
        assertFalse(wizard._success);
        assertEquals(TextFactory.getText("SupportFinishedPage.error.message"), description);
    }

    @Test
    public void choosingNoneLeavesThePreselectedTestcaseOut() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        SystemProperties.getInstance().setStringProperty("SupportRequestFormHOST", "127.0.0.1:" + closed);
        WptRepository repository = newRepository(new File(Files.createTempDirectory("support").toFile(), "support.wpt"));
        try {
            HTTPTestCase testcase = new HTTPTestCase("Shop");
            ui(() -> { repository.addTestcase(testcase); return null; });
            SupportWizard wizard = new SupportWizard("Internal error", "It failed", testcase, false);
            Object[] attached = ui(() -> {
                WpiWizardDialog dialog = new WpiWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
                dialog.setBlockOnOpen(false);
                dialog.open();
                findAll(dialog.getShell(), Text.class).stream().filter(t -> t.getEditable() && t.isVisible()).findFirst().get().setText("user@example.com");
                Button next = find(dialog.getShell(), Button.class, IDialogConstants.NEXT_LABEL);
                press(next);
                press(next);
                // the attach page offers the testcase the wizard was opened with; the user picks None
                Button none = find(dialog.getShell(), Button.class, TextFactory.getText("AttachPage.none"));
                boolean preselected = !none.getSelection();
                choose(none);
                press(next);
                Object[] left = {preselected, wizard._testcase, wizard._repository};
                assertTrue(waitFor(() -> wizard._sendingPage.isPageComplete(), 120));
                press(next);
                press(find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL));
                return left;
            });
            assertTrue(String.valueOf(attached[0]), (Boolean) attached[0]);
            assertNull(attached[1]);
            assertNull(attached[2]);
        } finally {
            RepositoryManager.getInstance().closeWithoutSave(repository);
        }
    }
}
