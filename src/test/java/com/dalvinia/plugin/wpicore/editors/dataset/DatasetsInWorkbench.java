package com.dalvinia.plugin.wpicore.editors.dataset;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.navigator.view.DatasetNode;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: New Dataset on the navigator's Datasets folder makes a dataset and opens it in
 * the dataset editor, whose Import File... reads a CSV file into it, Fill... fills a field, Shuffle
 * reorders the rows and Reload reads the file again; the saved repository holds the dataset.
 */
public class DatasetsInWorkbench {

    @Test
    public void newDatasetImportFillShuffleReloadAndSave() throws Exception {
        File dir = Files.createTempDirectory("datasets").toFile(), csv = new File(dir, "users.csv");
        Files.write(csv.toPath(), "login,password\nann,a1\nbob,b2\ncid,c3\n".getBytes());
        File file = new File(dir, "data.wpt");
        WptRepository repository = newRepository(file);
        try {
            ui(() -> {
                Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                assertTrue(waitFor(() -> datasetsItem(window) != null, 30));
                TreeItem datasets = datasetsItem(window);
                Tree tree = datasets.getParent();
                tree.setSelection(datasets);
                click(tree, datasets);
                inDialog(shell -> {
                    Text name = findAll(shell, Text.class).get(0);
                    name.setText("Users");
                    name.notifyListeners(SWT.KeyUp, new Event());
                    press(find(shell, Button.class, TextFactory.getText("Add")));
                    Text field = findAll(shell, Text.class).get(1);
                    field.setText("login");
                    Event enter = new Event();
                    enter.detail = SWT.TRAVERSE_RETURN;
                    field.notifyListeners(SWT.Traverse, enter);
                    press(find(shell, Button.class, IDialogConstants.OK_LABEL));
                });
                Menu menu = tree.getMenu();
                menu.notifyListeners(SWT.Show, new Event());
                for (MenuItem item : menu.getItems())
                    if (item.getText().equals(TextFactory.getText("New_Dataset...")))
                        click(item, null);
                return null;
            });
            DataSet dataset = repository.getDataset("Users");
            assertEquals("login", dataset.getField(0));
            assertTrue(ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()) instanceof DatasetEditor);
            Shell pane = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());

            // Import File...: the CSV file, its first row the names of the fields
            ui(() -> {
                inDialog(shell -> {
                    findAll(shell, Text.class).get(0).setText(csv.getPath());
                    Button first_row = find(shell, Button.class, TextFactory.getText("ImportConfigurationPanel.first_row"));
                    first_row.setSelection(true);
                    press(first_row);
                    press(find(shell, Button.class, IDialogConstants.OK_LABEL));
                });
                press(find(pane, Button.class, TextFactory.getText("Import_File...")));
                return null;
            });
            assertEquals("[login, password]", Arrays.toString(dataset.getFieldNames()));
            assertEquals("[ann, bob, cid] [a1, b2, c3]", rows(dataset));

            // Fill... the selected password field with random values
            ui(() -> {
                for (Table table : findAll(pane, Table.class))
                    if (table.getColumnCount() == 2 && table.getColumn(1).getText().equals("password"))
                        click(table.getColumn(1), null);
                inDialog(shell -> {
                    Text width = findAll(shell, Text.class).get(2);
                    width.setText("6");
                    width.notifyListeners(SWT.KeyUp, new Event());
                    press(find(shell, Button.class, TextFactory.getText("DatasetFillDialog.generate")));
                    press(find(shell, Button.class, IDialogConstants.OK_LABEL));
                });
                press(find(pane, Button.class, TextFactory.getText("Fill...")));
                return null;
            });
            String[] filled = dataset.getValues("password");
            assertEquals(3, filled.length);
            assertTrue(rows(dataset), !Arrays.asList(filled).contains("a1"));

            // Shuffle keeps each row whole; Reload reads the file again
            ui(() -> { press(find(pane, Button.class, TextFactory.getText("Shuffle"))); return null; });
            assertEquals(rows(dataset), 3, dataset.getNumberRows());
            for (int row = 0; row < 3; row++)
                assertEquals(filled[Arrays.asList("ann", "bob", "cid").indexOf(dataset.getValues("login")[row])], dataset.getValues("password")[row]);
            ui(() -> { press(find(pane, Button.class, TextFactory.getText("Reload"))); return null; });
            assertEquals("[ann, bob, cid] [a1, b2, c3]", rows(dataset));

            // saved and opened again, the repository holds the dataset
            AtomicBoolean saved = new AtomicBoolean();
            RepositoryManager.getInstance().addSaveProgressListener(new RepositorySaveListener() {
                public void saveScheduled(int count) {}
                public void saveStarted(WptRepository started) {}
                public void saveCompleted(int count) { saved.set(true); }
            });
            ui(() -> { click(toolItem(pane, "Save Repository"), null); return null; });
            DesktopSite.waitFor(saved::get, 30000);
            ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            ui(() -> { ((NavigatorView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(NavigatorView.ID)).openRepo(file.getPath()); return null; });
            DesktopSite.waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
            assertEquals("[ann, bob, cid] [a1, b2, c3]", rows(RepositoryManager.getInstance().getRepository(file.getPath()).getDataset("Users")));
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
        }
    }

    /** The navigator takes out the row of a removed dataset that is the topmost row shown. */
    @Test
    public void removedDatasetAtTheTopOfTheNavigatorLeavesIt() throws Exception {
        File file = new File(Files.createTempDirectory("datasets").toFile(), "data.wpt");
        WptRepository repository = newRepository(file);
        try {
            for (int i = 0; i < 60; i++)
                repository.addDataset(new DataSet("Set" + i, new String[] {"login"}, new String[][] {{"ann"}}));
            ui(() -> {
                Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                assertTrue(waitFor(() -> datasetsItem(window) != null, 30));
                TreeItem datasets = datasetsItem(window);
                NavigatorView navigator = (NavigatorView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(NavigatorView.ID);
                navigator.getViewer().expandToLevel(datasets.getData(), 1);
                assertTrue(waitFor(() -> datasets.getItemCount() == 60, 30));
                Tree tree = datasets.getParent();
                TreeItem first = datasets.getItem(0);
                tree.setTopItem(first);
                assertTrue(waitFor(() -> tree.getTopItem() == first, 10));
                ((DatasetNode) datasets.getData()).removeItem(repository.getDataset(first.getText()), navigator.getViewer());
                assertEquals(59, datasets.getItemCount());
                return null;
            });
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
        }
    }

    /** Cancel in the file dialog of the import dialog's "..." keeps the file named before. */
    @Test
    public void cancelInTheFileDialogKeepsTheFileNamed() throws Exception {
        File file = new File(Files.createTempDirectory("datasets").toFile(), "data.wpt"), csv = new File(file.getParentFile(), "users.csv");
        WptRepository repository = newRepository(file);
        try {
            String named = ui(() -> {
                DatasetImportDialog dialog = new DatasetImportDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), repository);
                dialog.setBlockOnOpen(false);
                dialog.open();
                Text name = findAll(dialog.getShell(), Text.class).get(0);
                name.setText(csv.getPath());
                // Escape, again every two seconds until the file dialog has closed
                AtomicBoolean closed = new AtomicBoolean();
                Display display = Display.getCurrent();
                display.timerExec(2000, new Runnable() {
                    public void run() {
                        if (closed.get())
                            return;
                        for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                            Event key = new Event();
                            key.type = type;
                            key.keyCode = key.character = SWT.ESC;
                            display.post(key);
                        }
                        display.timerExec(2000, this);
                    }
                });
                press(find(dialog.getShell(), Button.class, "..."));
                closed.set(true);
                String text = name.getText();
                dialog.close();
                return text;
            });
            assertEquals(csv.getPath(), named);
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
        }
    }

    private static String rows(DataSet dataset) {
        return Arrays.toString(dataset.getValues("login")) + " " + Arrays.toString(dataset.getValues("password"));
    }

    /** The navigator's Datasets folder of the repository, its repository opened as a click does. */
    private static TreeItem datasetsItem(Shell window) {
        for (Tree tree : findAll(window, Tree.class))
            for (TreeItem top : tree.getItems())
                if (top.getText().equals("data.wpt")) {
                    Event expand = new Event();
                    expand.item = top;
                    tree.notifyListeners(SWT.Expand, expand);
                    top.setExpanded(true);
                    for (TreeItem node : top.getItems())
                        if (node.getData() instanceof DatasetNode)
                            return node;
                }
        return null;
    }
}
