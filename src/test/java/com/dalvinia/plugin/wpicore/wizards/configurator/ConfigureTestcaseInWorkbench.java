package com.dalvinia.plugin.wpicore.wizards.configurator;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.uiTrue;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.chooseMode;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.WindowUser;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editor.WPEditorMenuActionManager;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.playback.StartFastPlaybackAction;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench, in the Demo mode, the Configure menu of the testcase editor on a testcase
 * recorded from a small site: the dynamic fields wizard asks once for the Demo mode (the Pro mode
 * ends at the licence request); the configuration wizard with guided validation adds validators and
 * marks the testcase configured; the user identity wizard finds the recorded login and makes a
 * dataset of the credentials; the HTTP authentication leaves its sharing page without error in a
 * repository with no dataset; the replay configuration dialog of the editor renames a replay; the
 * file upload preferences make a dataset field of the files to upload through its wizard.
 */
public class ConfigureTestcaseInWorkbench {

    @Test
    public void dynamicFieldsAskForTheDemoModeAndTheProModeEndsAtTheLicenceRequest() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("asm").toFile(), "asm.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                configure(repository, testcase, "Application State...");
                Shell mode = waitForDialog("ApplicationModeDialog");
                later(() -> chooseMode(mode, Mode.PROFESSIONAL));
                Shell licence = waitForDialog("MultipleChoiceDialog");
                later(() -> press(find(licence, Button.class, IDialogConstants.CANCEL_LABEL)));
                waitFor(() -> dialog("MultipleChoiceDialog") == null, 10000);
                later(() -> chooseMode(mode, Mode.DEMO));
                Shell wizard = waitForDialog("WizardDialog");
                later(() -> press(find(wizard, Button.class, IDialogConstants.FINISH_LABEL)));
                // the Demo mode chosen for the testcase holds at Finish: no second mode dialog
                waitFor(() -> dialog("ApplicationModeDialog") != null || uiTrue(wizard::isDisposed), 60000);
                boolean askedAgain = dialog("ApplicationModeDialog") != null;
                demoUntilClosed(wizard);
                assertFalse("Finish asks for no mode again", askedAgain);
                assertEquals(Mode.DEMO, ApplicationMode.getInstance().getCurrentMode());
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    @Test
    public void configurationWithGuidedValidationAddsValidatorsAndMarksTheTestcaseConfigured() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("configure").toFile(), "configure.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                configure(repository, testcase, "Configure for Replay...");
                Shell wizard = waitForDialog("WizardDialog");
                step(() -> {
                    Button advanced = find(wizard, Button.class, TextFactory.getText("WizardLaunchPage.noviceWizards.advanced_toggle"));
                    advanced.setSelection(true);
                    press(advanced);
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL));
                });
                step(() -> {
                    choose(find(wizard, Button.class, TextFactory.getText("WizardLaunchPage.validator.option_guided")));
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL));
                });
                step(() -> press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL))); // the rules
                later(() -> press(find(wizard, Button.class, IDialogConstants.FINISH_LABEL)));
                demoUntilClosed(wizard);
                assertTrue(testcase.isConfigured());
                int validators = 0;
                for (HttpTransaction txn : testcase.getTransactions())
                    validators += txn.getValidators().size();
                assertTrue(validators > 0);
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    @Test
    public void userIdentityFindsTheRecordedLoginAndMakesADatasetOfCredentials() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("login").toFile(), "login.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop", "/", "/login?username=alice&password=secret", "/catalog");
                configure(repository, testcase, "User Identity...");
                Shell wizard = waitForDialog("WizardDialog");
                later(() -> {
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL)); // web form login
                    java.util.List<Text> prompts = findAll(wizard, Text.class);
                    prompts.removeIf(t -> !t.isVisible());
                    prompts.get(0).setText("alice");
                    prompts.get(1).setText("secret");
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL)); // found: where the credentials come from
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL)); // a new dataset
                    press(find(wizard, Button.class, IDialogConstants.FINISH_LABEL));
                });
                demoUntilClosed(wizard);
                assertEquals(1, repository.getDatasetList().size());
                assertNotNull(testcase.getIdentity(null));
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    @Test
    public void httpAuthenticationWithNoDatasetLeavesTheSharingPageWithoutError() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("http").toFile(), "http.wpt"));
            java.util.List<org.eclipse.core.runtime.IStatus> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
            org.eclipse.core.runtime.ILogListener listener = (status, plugin) -> errors.add(status);
            org.eclipse.core.runtime.Platform.addLogListener(listener);
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                configure(repository, testcase, "User Identity...");
                Shell wizard = waitForDialog("WizardDialog");
                step(() -> {
                    for (Button option : findAll(wizard, Button.class))
                        if ((option.getStyle() & SWT.CHECK) != 0 && option.isVisible()) {
                            option.setSelection(!option.getSelection()); // web form off, HTTP on
                            option.notifyListeners(SWT.Selection, new Event());
                        }
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL)); // the sharing of identities
                    press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL)); // the same identity for every user
                });
                ui(() -> { wizard.close(); return null; });
                assertEquals("[]", errors.toString());
            } finally {
                org.eclipse.core.runtime.Platform.removeLogListener(listener);
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    @Test
    public void replayConfigurationRenamesAReplay() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("replays").toFile(), "replays.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                IWorkbenchWindow window = ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
                later(() -> {
                    StartFastPlaybackAction replay = new StartFastPlaybackAction();
                    replay.init(window);
                    replay.run(new TestcaseSelection(testcase, repository, null));
                });
                Shell wizard = waitForDialog("WizardDialog");
                later(() -> press(find(wizard, Button.class, IDialogConstants.FINISH_LABEL)));
                demoUntilClosed(wizard);
                Shell success = waitForDialog("ReplaySuccessDialog");
                ui(() -> { success.close(); return null; });
                WPEditor editor = ui(() -> EditorManager.getInstance().openWPEditor(repository, testcase));
                later(() -> {
                    for (Combo replays : findAll(editor.getViewer().getControl().getParent().getParent(), Combo.class))
                        if (replays.getItem(replays.getItemCount() - 1).equals(TextFactory.getText("Edit_Replays..."))) {
                            replays.select(replays.getItemCount() - 1);
                            replays.notifyListeners(SWT.Selection, new Event());
                        }
                });
                Shell dialog = waitForDialog("ReplayConfigurationDialog");
                step(() -> {
                    Table table = find(dialog, Table.class, null);
                    table.setSelection(0);
                    table.notifyListeners(SWT.Selection, new Event());
                    find(dialog, Text.class, null).setText("First replay");
                    press(find(dialog, Button.class, TextFactory.getText("Apply")));
                    press(find(dialog, Button.class, IDialogConstants.OK_LABEL));
                });
                waitFor(() -> dialog("ReplayConfigurationDialog") == null, 10000);
                assertEquals("First replay", testcase.getReplay(0).getTestcase().getName());
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    @Test
    public void theFilesToUploadMakeADatasetFieldThroughItsWizard() throws Exception {
        WptRepository repository = newRepository(new File(Files.createTempDirectory("upload").toFile(), "upload.wpt"));
        try {
            File photo = new File(Files.createTempDirectory("files").toFile(), "photo.jpg");
            Files.write(photo.toPath(), new byte[] {1, 2, 3});
            UploadFileManager.addFile(photo);
            Shell window = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            PreferenceDialog preferences = ui(() -> PreferencesUtil.createPreferenceDialogOn(window, "com.dalvinia.plugin.wpicore.prefs.fileupload", null, null));
            preferences.setBlockOnOpen(false);
            later(() -> {
                preferences.open();
                press(find(preferences.getShell(), Button.class, TextFactory.getText("FileUploadConfigPage.create_dataset")));
            });
            Shell wizard = waitForDialog("WizardDialog");
            step(() -> {
                java.util.List<Combo> choices = findAll(wizard, Combo.class); // repository, dataset, field
                choices.get(0).select(choices.get(0).indexOf(repository.getFilePath()));
                choices.get(0).notifyListeners(SWT.Selection, new Event());
                choices.get(1).setText("uploads");
                choices.get(2).setText("file");
                press(find(wizard, Button.class, IDialogConstants.NEXT_LABEL));
            });
            step(() -> press(find(wizard, Button.class, IDialogConstants.FINISH_LABEL)));
            ui(() -> preferences.close());
            assertEquals(1, repository.getDataset("uploads").getNumberRows());
        } finally {
            RepositoryManager.getInstance().closeWithoutSave(repository);
        }
    }

    /** Opens the testcase in its editor and chooses the item of the Configure menu of its menu button. */
    private static void configure(WptRepository repository, HTTPTestCase testcase, String item) throws Exception {
        WPEditor editor = ui(() -> EditorManager.getInstance().openWPEditor(repository, testcase));
        ui(() -> {
            editor.getSite().getPage().activate(editor);
            Field manager = WPEditor.class.getDeclaredField("_menuManager");
            manager.setAccessible(true);
            Menu menu = (Menu) WindowUser.call(manager.get(editor), WPEditorMenuActionManager.class, "getMenu", new Class<?>[0]);
            for (MenuItem configure : menu.getItems())
                if (configure.getText().equals(TextFactory.getText("Configure")))
                    for (MenuItem wizard : configure.getMenu().getItems())
                        if (wizard.getText().equals(item))
                            wizard.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    /** Answers each application mode dialog with the Demo mode until the wizard has closed. */
    private static void demoUntilClosed(Shell wizard) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!uiTrue(wizard::isDisposed) && System.currentTimeMillis() < end) {
            Shell mode = dialog("ApplicationModeDialog");
            if (mode != null)
                later(() -> { if (!mode.isDisposed()) chooseMode(mode, Mode.DEMO); });
            Thread.sleep(1000);
        }
        assertTrue("the wizard closed", uiTrue(wizard::isDisposed));
    }

    /** Runs the step in the display's thread without waiting: it may open a dialog that waits for an answer. */
    private static void later(Runnable step) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(step);
    }

    /** A step of the user, and the pause the window takes to show its outcome. */
    private static void step(Runnable step) throws InterruptedException {
        later(step);
        Thread.sleep(2000);
    }

    private static Shell waitForDialog(String type) throws InterruptedException {
        waitFor(() -> dialog(type) != null, 30000);
        return dialog(type);
    }

    /** The open dialog of the type (the simple name of its class or a superclass). */
    private static Shell dialog(String type) {
        try {
            return ui(() -> {
                for (Shell shell : Display.getCurrent().getShells())
                    for (Class<?> c = shell.isVisible() && shell.getData() != null ? shell.getData().getClass() : null; c != null; c = c.getSuperclass())
                        if (c.getSimpleName().equals(type))
                            return shell;
                return null;
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
