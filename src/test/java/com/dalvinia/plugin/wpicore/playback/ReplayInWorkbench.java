package com.dalvinia.plugin.wpicore.playback;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.select;
import static com.dalvinia.plugin.wpicore.DesktopSite.uiTrue;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.WindowUser;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor;
import com.dalvinia.plugin.wpicore.product.ApplicationModeDialog;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench, as the user replays a testcase recorded from a small site on 127.0.0.1 from
 * the tool bar: Fast Replay has it configured for replay by the configuration wizard, requests its
 * pages from the site again, keeps the replay with the testcase, shows it in the testcase editor
 * (whose menu opens the report on it) and tells of its success in a dialog; Single Step, Page Step,
 * Pause and Replay step, pause and resume it as the replay view shows; Replay with Options...
 * replays every testcase and shows the replays report; a replay that fails shows the error dialog.
 */
public class ReplayInWorkbench {

    @Test
    public void fastReplayRequestsThePagesAgainAndTellsOfSuccess() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("replay").toFile(), "replay.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                select(repository, testcase);
                clickTool("Fast Replay");
                // the testcase isn't configured for replay yet: the configuration wizard comes first
                finishWizard();
                waitFor(() -> dialog(ReplaySuccessDialog.class) != null, 60000);
                assertEquals(site.requests.toString(), 4, site.requests.size());
                assertEquals(1, testcase.getReplays().size());
                assertTrue(testcase.isConfigured());
                Shell dialog = dialog(ReplaySuccessDialog.class);
                assertEquals("Replay", ui(dialog::getText));
                ui(() -> { press(dialog, IDialogConstants.OK_LABEL); return null; });
                // the testcase editor shows the replay; its menu opens the report on it
                WPEditor editor = (WPEditor) activeEditor();
                assertTrue(ui(editor::isShowingReplay));
                assertEquals(2, (int) ui(() -> editor.getViewer().getTree().getItemCount()));
                Button menu = ui(() -> findAll(editor.getViewer().getControl().getParent(), Button.class).stream()
                    .filter(b -> (b.getStyle() & SWT.ARROW) != 0).findFirst().get());
                chooseFromMenu(() -> click(menu, null), TextFactory.getText("Open_Report"));
                waitFor(() -> activeEditor() instanceof TestcaseReportEditor, 30000);
                assertEquals(testcase.getReplay(0).getName(), ui(() -> activeEditor().getTitle()));
                waitFor(() -> reportShows("Shop"), 30000);
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        }
    }

    @Test
    public void singleStepPageStepPauseAndResumeShowInTheReplayView() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("steps").toFile(), "steps.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Steps", "/", "/a", "/b", "/c");
                for (WebPage page : testcase.getWebPages())
                    page.setTimeDelay(3000);
                ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ReplayView.ID));
                select(repository, testcase);
                site.requests.clear();
                // Replay goes at the recorded pace; Pause while it thinks stops it after the next page
                clickTool("Replay");
                finishWizard();
                waitFor(() -> uiTrue(() -> findAll(window(), Label.class).stream().anyMatch(l -> l.getText().startsWith("thinking"))), 30000);
                assertEquals(site.requests.toString(), 1, site.requests.size());
                clickTool("Pause");
                waitFor(() -> site.requests.size() == 2 && shows("paused") && shows("2 of 4"), 30000);
                clickTool("Single Step");
                waitFor(() -> site.requests.size() == 3 && shows("paused") && shows("3 of 4"), 30000);
                clickTool("Page Step");
                waitFor(() -> dialog(ReplaySuccessDialog.class) != null, 60000);
                assertEquals(site.requests.toString(), 4, site.requests.size());
                assertTrue(shows("stopped") && shows("4 of 4"));
                assertEquals(1, testcase.getReplays().size());
                Shell dialog = dialog(ReplaySuccessDialog.class);
                ui(() -> { press(dialog, IDialogConstants.OK_LABEL); return null; });
                // the replay is told of once
                Thread.sleep(1000);
                assertEquals(null, dialog(ReplaySuccessDialog.class));
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        }
    }

    @Test
    public void replayWithOptionsReplaysEveryTestcaseAndShowsTheReplaysReport() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("replays").toFile(), "replays.wpt"));
            try {
                HTTPTestCase shop = site.record(repository, "Shop");
                HTTPTestCase other = site.record(repository, "Other");
                select(repository, shop);
                // the Replay button's arrow shows its menu
                ToolItem replay = ui(() -> toolItem(window(), "Replay"));
                chooseFromMenu(() -> {
                    Event arrow = new Event();
                    arrow.detail = SWT.ARROW;
                    replay.notifyListeners(SWT.Selection, arrow);
                }, TextFactory.getText("StartPlaybackAction.config"));
                waitFor(() -> dialog(StartReplayDialog.class) != null, 90000);
                Shell options = dialog(StartReplayDialog.class);
                ui(() -> {
                    WindowUser.choose(findAll(options, Button.class).stream().filter(b -> b.getText().startsWith("All testcases")).findFirst().get());
                    press(options, IDialogConstants.OK_LABEL);
                    return null;
                });
                waitFor(() -> dialog(MultipleReplayMonitorDialog.class) != null, 30000);
                Shell monitor = dialog(MultipleReplayMonitorDialog.class);
                waitFor(() -> uiTrue(() -> WindowUser.find(monitor, Button.class, IDialogConstants.OK_LABEL).isEnabled()), 60000);
                assertEquals(1, shop.getReplays().size());
                assertEquals(1, other.getReplays().size());
                ui(() -> { press(monitor, IDialogConstants.OK_LABEL); return null; });
                waitFor(() -> activeEditor() instanceof ReplaysReportEditor, 30000);
                waitFor(() -> reportShows(other.getReplay(0).getName()) && reportShows("Other"), 30000);
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        }
    }

    @Test
    public void aReplayOfASiteAnswering500ShowsTheErrorDialog() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("failing").toFile(), "failing.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                site.server.removeContext("/");
                site.server.createContext("/", ex -> {
                    byte[] b = "<html><body>failed</body></html>".getBytes();
                    ex.sendResponseHeaders(500, b.length);
                    ex.getResponseBody().write(b);
                    ex.close();
                });
                select(repository, testcase);
                clickTool("Fast Replay");
                finishWizard();
                waitFor(() -> dialog(ReplayErrorDialog.class) != null, 60000);
                Shell dialog = dialog(ReplayErrorDialog.class);
                assertTrue(uiTrue(() -> findAll(dialog, Text.class).stream().anyMatch(t -> t.getText().contains("2 error(s) in the replay."))));
                ui(() -> { press(dialog, IDialogConstants.OK_LABEL); return null; });
                assertEquals(1, testcase.getReplays().size());
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        }
    }

    private static Shell window() throws Exception {
        return ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
    }

    private static IEditorPart activeEditor() {
        try {
            return ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getActiveEditor());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the tool bar button once it is enabled, as the user does; a dialog it opens doesn't hold the test. */
    private static void clickTool(String text) throws Exception {
        ToolItem item = ui(() -> toolItem(window(), text));
        waitFor(() -> uiTrue(item::isEnabled), 30000);
        item.getDisplay().asyncExec(() -> click(item, null));
    }

    private static void finishWizard() throws Exception {
        waitFor(() -> dialog(WizardDialog.class) != null, 30000);
        Shell wizard = dialog(WizardDialog.class);
        wizard.getDisplay().asyncExec(() -> press(wizard, IDialogConstants.FINISH_LABEL));
        // its dynamic fields step asks for the Demo mode on a testcase that has none yet
        waitFor(() -> dialog(ApplicationModeDialog.class) != null, 30000);
        Shell mode = dialog(ApplicationModeDialog.class);
        wizard.getDisplay().asyncExec(() -> WindowUser.chooseMode(mode, ApplicationMode.Mode.DEMO));
    }

    /** Opens a pop-up menu as the runnable does and chooses its item with the label. */
    private static void chooseFromMenu(Runnable open, String label) throws Exception {
        List<Menu> shown = new CopyOnWriteArrayList<Menu>();
        Listener filter = e -> {
            if (e.widget instanceof Menu)
                shown.add((Menu) e.widget);
        };
        ui(() -> { Display.getCurrent().addFilter(SWT.Show, filter); open.run(); return null; });
        waitFor(() -> !shown.isEmpty(), 10000);
        MenuItem item = ui(() -> {
            Display.getCurrent().removeFilter(SWT.Show, filter);
            for (Menu menu : shown) {
                menu.setVisible(false);
                for (MenuItem candidate : menu.getItems())
                    if (candidate.getText().equals(label))
                        return candidate;
            }
            throw new AssertionError("no menu item " + label);
        });
        item.getDisplay().asyncExec(() -> click(item, null));
    }

    /** True when a label the window shows reads the text (the replay view's). */
    private static boolean shows(String text) {
        return uiTrue(() -> findAll(window(), Label.class).stream().anyMatch(l -> l.isVisible() && l.getText().equals(text)));
    }

    /** True when the report viewer the window shows holds the text. */
    private static boolean reportShows(String text) {
        return uiTrue(() -> findAll(window(), Browser.class).stream().anyMatch(b -> b.isVisible() && b.getText().contains(text)));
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
