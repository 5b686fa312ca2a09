package com.dalvinia.plugin.wpicore.navigator;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.select;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.menuItem;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.settle;
import static com.dalvinia.plugin.wpicore.WindowUser.testcaseItem;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WindowUser.type;
import static com.dalvinia.plugin.wpicore.WindowUser.chooseFile;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.WptRepository;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;

/**
 * In the workbench, through the navigator's context menu and the File and Edit menus: a recorded
 * testcase is copied and pasted, renamed in the tree, given properties, cut and pasted back,
 * deleted; the repository is closed without saving and reopened from Recently Used. The
 * Repositories view copies, pastes, renames, deletes, saves, closes and opens through its own
 * context menu.
 */
public class RepositoryActionsInWorkbench {

    @Test
    public void navigatorCopiesRenamesCutsDeletesClosesAndReopens() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            File file = new File(Files.createTempDirectory("navigator").toFile(), "actions.wpt");
            WptRepository repository = newRepository(file);
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                NavigatorView navigator = select(repository, testcase);
                Tree tree = ui(() -> navigator.getViewer().getTree());
                ui(() -> {
                    use(menuItem(tree.getMenu(), "Copy"));
                    use(menuItem(tree.getMenu(), "Paste"));
                    return null;
                });
                assertEquals(2, repository.getTestcaseList().size());

                select(repository, testcase);
                ui(() -> {
                    use(menuItem(tree.getMenu(), "Rename..."));
                    Text name = find(tree, Text.class, null);
                    name.setText("Shop visit");
                    Event enter = new Event();
                    enter.detail = SWT.TRAVERSE_RETURN;
                    name.notifyListeners(SWT.Traverse, enter);
                    inDialog(dialog -> {
                        find(dialog, Spinner.class, null).setSelection(3);
                        press(find(dialog, Button.class, "OK"));
                    });
                    use(menuItem(window(), "File", "Properties..."));
                    return null;
                });
                assertEquals("Shop visit", testcase.getName());
                assertEquals(3, testcase.getNumberConnectionsPerHost());

                ui(() -> {
                    use(menuItem(tree.getMenu(), "Cut"));
                    return null;
                });
                assertEquals(1, repository.getTestcaseList().size());
                select(repository, repository.getTestcaseList().get(0));
                ui(() -> {
                    use(menuItem(tree.getMenu(), "Paste"));
                    return null;
                });
                assertEquals("Shop visit", repository.getTestcaseList().get(1).getName());
                select(repository, repository.getTestcaseList().get(0));
                ui(() -> {
                    use(menuItem(window(), "Edit", "Delete"));
                    return null;
                });
                assertEquals(1, repository.getTestcaseList().size());

                select(repository, repository);
                ui(() -> {
                    inDialog(dialog -> press(find(dialog, Button.class, "No")));
                    use(menuItem(tree.getMenu(), "Close Repository"));
                    return null;
                });
                assertEquals(null, RepositoryManager.getInstance().getRepository(file.getPath()));
                ui(() -> {
                    // the tool bar's Recently Used opened first (its menu as a click on its arrow gets it), then
                    // File's opened and closed, then chosen from
                    ToolItem recent = toolItem(window(), "Recently Used");
                    menuItem(((ActionContributionItem) recent.getData()).getAction().getMenuCreator().getMenu(recent.getParent()), file.getName());
                    menuItem(window(), "File", "Recently Used", file.getName()).getParent().notifyListeners(SWT.Hide, new Event());
                    settle(500);
                    use(menuItem(window(), "File", "Recently Used", file.getName()));
                    return null;
                });
                waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
                assertNotNull(RepositoryManager.getInstance().getRepository(file.getPath()));
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
            }
        }
    }

    @Test
    public void repositoriesViewCopiesRenamesDeletesClosesAndReopens() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            File file = new File(Files.createTempDirectory("repositories").toFile(), "view2.wpt");
            WptRepository repository = newRepository(file);
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                Tree tree = ui(() -> {
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(Navigator2.class.getName());
                    for (Tree candidate : findAll(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Tree.class))
                        if (candidate.getItemCount() > 0 && candidate.getItem(0).getData() instanceof NavigatorTreeElement)
                            return candidate;
                    return null;
                });
                ui(() -> {
                    pick(tree, testcaseItem(tree, file.getName()));
                    use(menuItem(tree.getMenu(), "Copy"));
                    use(menuItem(tree.getMenu(), "Paste"));
                    return null;
                });
                waitFor(() -> repository.getTestcaseList().size() == 2, 10000);
                ui(() -> {
                    pick(tree, testcaseItem(tree, file.getName()));
                    inDialog(dialog -> {
                        find(dialog, Text.class, null).setText("Shop visit");
                        press(find(dialog, Button.class, "OK"));
                    });
                    use(menuItem(tree.getMenu(), "Rename"));
                    inDialog(dialog -> {
                        find(dialog, Spinner.class, null).setSelection(4);
                        press(find(dialog, Button.class, "OK"));
                    });
                    use(menuItem(tree.getMenu(), "Properties..."));
                    use(menuItem(tree.getMenu(), "Delete"));
                    return null;
                });
                assertEquals("Shop visit", testcase.getName());
                assertEquals(4, testcase.getNumberConnectionsPerHost());
                assertEquals(1, repository.getTestcaseList().size());
                assertFalse(repository.getTestcaseList().contains(testcase));
                String left = repository.getTestcaseList().get(0).getName();

                AtomicBoolean saved = new AtomicBoolean();
                RepositoryManager.getInstance().addSaveProgressListener(new RepositorySaveListener() {
                    public void saveScheduled(int count) {}
                    public void saveStarted(WptRepository started) {}
                    public void saveCompleted(int count) { saved.set(true); }
                });
                ui(() -> {
                    pick(tree, tree.getItem(0));
                    use(menuItem(tree.getMenu(), "Save Repository"));
                    return null;
                });
                waitFor(saved::get, 30000);
                ui(() -> {
                    inDialog(dialog -> press(find(dialog, Button.class, "Don't Save")));
                    use(menuItem(tree.getMenu(), "Close Repository..."));
                    return null;
                });
                assertEquals(null, RepositoryManager.getInstance().getRepository(file.getPath()));
                ui(() -> {
                    // the file dialog takes the repository's path
                    chooseFile(file.getPath(), () -> use(menuItem(tree.getMenu(), "Open Repository...")));
                    return null;
                });
                waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
                assertEquals(left, RepositoryManager.getInstance().getRepository(file.getPath()).getTestcaseList().get(0).getName());
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
            }
        }
    }

    private static Shell window() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    /** Clicks the item of the tree: it becomes the selected one. */
    private static void pick(Tree tree, TreeItem item) {
        tree.setSelection(item);
        click(tree, item);
    }

    /** Clicks the menu item, which has to be enabled. */
    private static void use(MenuItem item) {
        assertTrue(item.getText(), item.isEnabled());
        click(item, null);
    }
}
