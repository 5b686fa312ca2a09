package com.dalvinia.plugin.wpicore.editor;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.uiTrue;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.answerDialogs;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.menuItem;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.settle;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.WindowUser;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.transaction.TransactionEditor2;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.view.search.SearchView;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench, on a recorded testcase in the testcase editor: its context menu shows the
 * catalog page in the headers and fields views, cuts it and undoes that, copies and pastes a page
 * and renames one in its properties; the search view finds the catalog's text; Edit > Restore
 * undoes a sort by title; the catalog's
 * transaction opens in the transaction editor from the Tools menu, where a new path is saved, and
 * gets a content validator from the actors view. The errors view lists the errors of a replay that
 * found the site gone and shows the failed page in the testcase editor.
 */
public class TestcaseEditingInWorkbench {

    @Test
    public void editorMenuViewsSearchAndTransactionEditor() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("edit").toFile(), "edit.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                WPEditor editor = ui(() -> EditorManager.getInstance().openWPEditor(repository, testcase));
                Tree rows = ui(() -> editor.getViewer().getTree());
                ui(() -> {
                    pick(editor, rows.getItem(1));
                    use(menuItem(rows.getMenu(), "Edit / View In", "Headers View"));
                    return null;
                });
                waitFor(() -> shows("GET /catalog HTTP/1.1"), 10000);
                ui(() -> {
                    pick(editor, rows.getItem(1));
                    use(menuItem(rows.getMenu(), "Edit / View In", "Fields View"));
                    settle(2000);
                    return null;
                });
                assertTrue(shows("Fields of page Catalog"));

                ui(() -> {
                    pick(editor, rows.getItem(1));
                    use(menuItem(rows.getMenu(), "Cut"));
                    settle(500);
                    return null;
                });
                assertEquals(1, testcase.getNumberPages());
                ui(() -> {
                    use(menuItem(rows.getMenu(), "Undo"));
                    settle(500);
                    return null;
                });
                assertEquals(2, testcase.getNumberPages());
                ui(() -> {
                    pick(editor, rows.getItem(0));
                    use(menuItem(rows.getMenu(), "Copy"));
                    settle(500);
                    use(menuItem(rows.getMenu(), "Paste"));
                    settle(500);
                    return null;
                });
                assertEquals(3, testcase.getNumberPages());
                ui(() -> {
                    pick(editor, rows.getItem(0));
                    inDialog(dialog -> {
                        for (Text name : findAll(dialog, Text.class))
                            if (name.getText().equals("Shop home"))
                                name.setText("Start");
                        press(find(dialog, Button.class, "OK"));
                    });
                    use(menuItem(rows.getMenu(), "Properties..."));
                    settle(2000);
                    return null;
                });
                assertEquals("Start", testcase.getTitle(testcase.getPage(0)));

                // the search view finds the catalog's text in the catalog page
                Shell window = ui(() -> {
                    editor.getSite().getPage().showView(SearchView.ID);
                    pick(editor, rows.getItem(2));
                    Shell shell = editor.getSite().getWorkbenchWindow().getShell();
                    for (Text field : findAll(shell, Text.class))
                        if (field.getEditable() && field.isVisible())
                            field.setText("apple");
                    return shell;
                });
                waitFor(() -> uiTrue(() -> find(window, Button.class, "Start").isEnabled()), 10000);
                ui(() -> { press(find(window, Button.class, "Start")); return null; });
                waitFor(() -> shows("1 matches found"), 10000);

                // a click on the Title header sorts the pages by title; Edit > Restore puts them back in order
                assertEquals("Catalog", ui(() -> {
                    for (int i = 0; i < 2 && !rows.getItem(0).getText().equals("Catalog"); i++)
                        click(rows.getColumn(0), null);
                    return rows.getItem(0).getText();
                }));
                assertEquals("Start", ui(() -> {
                    use(menuItem(window, "Edit", "Restore"));
                    return rows.getItem(0).getText();
                }));

                // the catalog's transaction in the transaction editor, and a validator added in the actors view
                ui(() -> {
                    pick(editor, rows.getItem(2));
                    use(menuItem(window, "Tools", "Transaction Editor"));
                    return null;
                });
                waitFor(() -> uiTrue(() -> editor.getSite().getPage().getActiveEditor() instanceof TransactionEditor2), 10000);
                // a new path typed in the transaction editor and saved with File > Save leaves the editor clean
                assertEquals("true false", ui(() -> {
                    TransactionEditor2 transaction = (TransactionEditor2) editor.getSite().getPage().getActiveEditor();
                    for (Tree nodes : findAll(window, Tree.class))
                        for (TreeItem item = nodes.getItemCount() > 0 ? nodes.getItem(0) : null; item != null; item = item.getItemCount() > 0 ? item.getItem(0) : null)
                            if (item.getText().equals("URL") && item.getItemCount() == 3) {
                                nodes.setSelection(item.getItem(2));
                                click(nodes, item.getItem(2));
                            }
                    settle(500);
                    findAll(window, StyledText.class).stream().filter(t -> t.isVisible() && t.getEditable()).findFirst().get().setText("/catalog?x=1");
                    boolean edited = transaction.isDirty();
                    use(menuItem(window, "File", "Save"));
                    String dirty = edited + " " + transaction.isDirty();
                    editor.getSite().getPage().closeEditor(transaction, false);
                    return dirty;
                }));
                ui(() -> {
                    editor.getSite().getPage().showView("com.dalvinia.plugin.wpicore.actors.ActorsView");
                    pick(editor, rows.getItem(2));
                    settle(1000);
                    inDialog(dialog -> {
                        findAll(dialog, Text.class).stream().filter(Text::getEditable).findFirst().get().setText("apple");
                        press(find(dialog, Button.class, "OK"));
                    });
                    for (ToolBar bar : findAll(window, ToolBar.class))
                        for (ToolItem item : bar.getItems())
                            if (bar.isVisible() && String.valueOf(item.getToolTipText()).startsWith("Add a"))
                                click(item, null);
                    return null;
                });
                assertEquals(1, testcase.getPage(2).getTransaction(0).getValidators().size());
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        }
    }

    @Test
    public void errorsViewListsTheErrorsOfAFailedReplay() throws Exception {
        WptRepository repository = newRepository(new File(Files.createTempDirectory("errors").toFile(), "errors.wpt"));
        try {
            HTTPTestCase testcase;
            try (DesktopSite site = new DesktopSite()) {
                testcase = site.record(repository, "Shop");
            }
            // the site is gone: Fast Replay, after the configuration wizard, fails
            WPEditor editor = ui(() -> EditorManager.getInstance().openWPEditor(repository, testcase));
            Shell window = ui(() -> editor.getSite().getWorkbenchWindow().getShell());
            List<String> answered = new ArrayList<String>();
            Runnable stop = ui(() -> {
                pick(editor, editor.getViewer().getTree().getItem(0));
                Runnable answering = answerDialogs(answered, window);
                click(toolItem(window, "Fast Replay"), null);
                return answering;
            });
            try {
                // the configuration wizard, then the replay's error dialog, are answered
                assertTrue(ui(() -> WindowUser.waitFor(() -> testcase.getReplays().size() == 1 && answered.size() >= 2, 60)));
                assertTrue(ui(() -> {
                    editor.getSite().getPage().showView(ErrorView.ID);
                    pick(editor, editor.getViewer().getTree().getItem(0));
                    return WindowUser.waitFor(() -> shows("Connection refused"), 10);
                }));
            } finally {
                stop.run();
            }
            // the error's Display in Testcase Editor selects the failed page's row; Edit Replays...
            // cancelled leaves the replay shown in the replay list
            assertTrue(ui(() -> {
                pick(editor, editor.getViewer().getTree().getItem(1));
                for (Table table : findAll(window, Table.class))
                    if (table.getItemCount() > 0 && table.getItem(0).getText(1).contains("Connection refused")) {
                        table.setSelection(0);
                        click(table, table.getItem(0));
                    }
                click(toolItem(window, "Display in Testcase Editor"), null);
                return editor.getViewer().getTree().getSelection()[0] == editor.getViewer().getTree().getItem(0);
            }));
            assertEquals(testcase.getReplayTestcase(0).getName(), ui(() -> {
                Combo replays = findAll(window, Combo.class).stream()
                    .filter(c -> c.getItemCount() > 0 && c.getItem(c.getItemCount() - 1).equals("Edit Replays...")).findFirst().get();
                inDialog(dialog -> press(find(dialog, Button.class, "Cancel")));
                replays.select(replays.getItemCount() - 1);
                click(replays, null);
                return replays.getText();
            }));
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
        }
    }

    /** Clicks the row of the editor: it becomes the selected one. */
    private static void pick(WPEditor editor, TreeItem row) {
        editor.getSite().getPage().activate(editor);
        editor.getViewer().setSelection(new StructuredSelection(row.getData()));
        editor.handleTableSelection();
    }

    /** True when a label, text or row of the window reads the text. */
    private static boolean shows(String text) {
        return uiTrue(() -> {
            for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
                for (Control c : findAll(shell, Control.class)) {
                    if (c instanceof Label && ((Label) c).getText().contains(text)
                        || c instanceof Text && ((Text) c).getText().contains(text)
                        || c instanceof StyledText && ((StyledText) c).getText().contains(text))
                        return true;
                    if (c instanceof Table)
                        for (TableItem item : ((Table) c).getItems())
                            for (int i = 0; i < Math.max(1, ((Table) c).getColumnCount()); i++)
                                if (item.getText(i).contains(text))
                                    return true;
                }
            return false;
        });
    }

    /** Clicks the menu item, which has to be enabled. */
    private static void use(MenuItem item) {
        assertTrue(item.getText(), item.isEnabled());
        click(item, null);
    }
}
