package com.dalvinia.plugin.wpicore.playback;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.WindowUser;
import com.dalvinia.plugin.wpicore.product.ApplicationModeDialog;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: Fast Replay of a recorded testcase has it configured for replay by the
 * configuration wizard, requests its pages from the site again, keeps the replay with the testcase
 * and tells of its success in a dialog.
 */
public class ReplayInWorkbench {

    @Test
    public void fastReplayRequestsThePagesAgainAndTellsOfSuccess() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("replay").toFile(), "replay.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                IWorkbenchWindow window = ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
                window.getShell().getDisplay().asyncExec(() -> {
                    StartFastPlaybackAction replay = new StartFastPlaybackAction();
                    replay.init(window);
                    replay.run(new TestcaseSelection(testcase, repository, null));
                });
                // the testcase isn't configured for replay yet: the configuration wizard comes first
                waitFor(() -> dialog(WizardDialog.class) != null, 30000);
                Shell wizard = dialog(WizardDialog.class);
                wizard.getDisplay().asyncExec(() -> press(wizard, IDialogConstants.FINISH_LABEL));
                // its dynamic fields step asks for the Demo mode on a testcase that has none yet
                waitFor(() -> dialog(ApplicationModeDialog.class) != null, 30000);
                Shell mode = dialog(ApplicationModeDialog.class);
                wizard.getDisplay().asyncExec(() -> WindowUser.chooseMode(mode, ApplicationMode.Mode.DEMO));
                waitFor(() -> dialog(ReplaySuccessDialog.class) != null, 60000);
                assertEquals(site.requests.toString(), 4, site.requests.size());
                assertEquals(1, testcase.getReplays().size());
                assertTrue(testcase.isConfigured());
                Shell dialog = dialog(ReplaySuccessDialog.class);
                ui(() -> { dialog.close(); return null; });
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    private static void press(Composite composite, String label) {
        for (Control c : composite.getChildren()) {
            if (c instanceof Button && ((Button) c).getText().equals(label))
                c.notifyListeners(SWT.Selection, new Event());
            else if (c instanceof Composite)
                press((Composite) c, label);
        }
    }

    private static Shell dialog(Class<?> type) {
        try {
            return ui(() -> {
                for (Shell shell : Display.getCurrent().getShells())
                    if (type.isInstance(shell.getData()))
                        return shell;
                return null;
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
