package com.dalvinia.plugin.wpicore.editors.loadtest;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.select;
import static com.dalvinia.plugin.wpicore.DesktopSite.uiTrue;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;

/**
 * In the workbench: New Load Configuration on a testcase selected in the navigator makes a load
 * configuration of that testcase and opens it in the load configuration editor.
 */
public class LoadConfigurationInWorkbench {

    @Test
    public void newConfigurationOfTheSelectedTestcaseOpensInItsEditor() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("load").toFile(), "load.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                NavigatorView navigator = select(repository, testcase);
                IEditorPart editor = ui(() -> {
                    navigator.handleNewProfile();
                    return navigator.getSite().getPage().getActiveEditor();
                });
                LoadProfile profile = repository.getProfileList().get(0);
                assertSame(testcase, profile.getEntry(0).getTestcase());
                waitFor(() -> uiTrue(() -> ((LoadtestConfigEditor) editor).getLoadtest() == profile), 10000);
                assertEquals(1, profile.getNumberEntries());
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    /** Sets the spinner as typing in it does. */
    static void set(Spinner spinner, int value) {
        spinner.setSelection(value);
        spinner.notifyListeners(SWT.Modify, new Event());
    }

    /**
     * The create-configuration dialog (Open Baseline Report on a testcase) makes a configuration of
     * the users typed; in the editor of a new configuration the users, the duration and, in the
     * properties dialog its More... link opens, the failure rate goal and URL metrics are edited,
     * the testcase's speed in its table cell: saved with Save Repository, the repository reopened
     * holds them.
     */
    @Test
    public void editedConfigurationIsSavedAndReopened() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            File file = new File(Files.createTempDirectory("load").toFile(), "load.wpt");
            WptRepository repository = newRepository(file);
            HTTPTestCase testcase = site.record(repository, "Shop");
            NavigatorView navigator = select(repository, testcase);
            StringBuilder shown = new StringBuilder(), speed = new StringBuilder();
            CountDownLatch saved = new CountDownLatch(1);
            RepositorySaveListener saving = new RepositorySaveListener() {
                public void saveScheduled(int queued) {}
                public void saveStarted(WptRepository any) {}
                public void saveCompleted(int queued) {
                    saved.countDown();
                }
            };
            IEditorPart editor = ui(() -> {
                navigator.getSite().getPage().closeAllEditors(false);
                inDialog(shell -> {
                    findAll(shell, Text.class).get(1).setText("20");
                    press(shell.getDefaultButton());
                });
                navigator.handleViewBaselineReport();
                navigator.handleNewProfile();
                return navigator.getSite().getPage().getActiveEditor();
            });
            waitFor(() -> uiTrue(() -> ((LoadtestConfigEditor) editor).getLoadtest() == repository.getProfileList().get(1)), 10000);
            ui(() -> {
                Shell window = navigator.getSite().getShell();
                Composite users = find(window, VirtualUsersEditPanel.class, null);
                set(findAll(users, Spinner.class).get(0), 5);
                Button increase = find(users, Button.class, null);
                increase.setSelection(false);
                click(increase, null);
                set(findAll(find(window, TestDurationEditPanel.class, null), Spinner.class).get(0), 2);
                // the speed of the testcase chosen in its cell's drop-down, Return commits it
                Table testcases = find(find(window, LoadtestConfigEditPanel.class, null), Table.class, null);
                Rectangle cell = testcases.getItem(0).getBounds(ProfileEditTable.COLUMN_SPEED);
                Event twice = new Event();
                twice.x = cell.x + 2;
                twice.y = cell.y + 2;
                testcases.notifyListeners(SWT.MouseDoubleClick, twice);
                CCombo speeds = find(testcases, CCombo.class, null);
                speeds.select(0);
                speed.append(speeds.getItem(0));
                Event enter = new Event();
                enter.detail = SWT.TRAVERSE_RETURN;
                speeds.notifyListeners(SWT.Traverse, enter);
                inDialog(shell -> {
                    findAll(shell, Label.class).forEach(l -> shown.append(l.getText()).append('\n'));
                    findAll(shell, Button.class).forEach(b -> shown.append(b.getText()).append('\n'));
                    Button goal = find(shell, Button.class, TextFactory.getText("LoadProfilePropertiesDialog.goal_enable"));
                    goal.setSelection(true);
                    click(goal, null);
                    set(findAll(shell, Spinner.class).get(0), 500);
                    Button urls = find(shell, Button.class, TextFactory.getText("Individual_URL_Metrics"));
                    urls.setSelection(false);
                    click(urls, null);
                    press(shell.getDefaultButton());
                });
                click(find(find(window, LoadtestConfigEditPanel.class, null), Link.class, null), null);
                // the editor's own checkbox, changed after the dialog, keeps the dialog's URL metrics
                Button detailed = find(find(window, LoadtestConfigEditPanel.class, null), Button.class, TextFactory.getText("Detailed_Page_Durations"));
                detailed.setSelection(false);
                click(detailed, null);
                RepositoryManager.getInstance().getSaveManager().addSaveListener(saving);
                click(toolItem(window, "Save Repository"), null);
                return null;
            });
            assertTrue(saved.await(30, TimeUnit.SECONDS));
            RepositoryManager.getInstance().getSaveManager().removeSaveListener(saving);
            ui(() -> {
                RepositoryManager.getInstance().closeWithoutSave(repository);
                navigator.openRepo(file.getPath());
                return null;
            });
            waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
            WptRepository reopened = (WptRepository) RepositoryManager.getInstance().getRepository(file.getPath());
            try {
                assertTrue(shown.toString(), shown.indexOf(TextFactory.getText("Load_Configuration_Properties")) >= 0 && shown.indexOf("){") < 0);
                assertEquals(20, reopened.getProfileList().get(0).getEstimatedMaxUsers());
                LoadProfile edited = reopened.getProfileList().get(1);
                assertEquals(5, ((VUProfileStep) edited.getVUProfile()).getStartUsers());
                assertEquals(5, edited.getEstimatedMaxUsers());
                assertEquals(new Duration(2, Duration.Unit.MINUTES).toMilliSeconds(), edited.getTestDurationConfiguration().getEstimatedDuration(edited).toMilliSeconds());
                assertEquals(0.05f, edited.getFailureRateGoal().getMaxRate(), 0.0001f);
                assertFalse(edited.getMetricCollectionConfig().isAllTransactionMetricsEnabled());
                assertFalse(edited.getMetricCollectionConfig().isDetailedPageDurationsEnabled());
                assertEquals(speed.toString(), edited.getEntry(0).getSpeed().getName());
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(reopened); return null; });
            }
        }
    }
}
