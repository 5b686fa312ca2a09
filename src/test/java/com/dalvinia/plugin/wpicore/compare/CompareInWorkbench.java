package com.dalvinia.plugin.wpicore.compare;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.playback.ReplayErrorDialog;
import com.dalvinia.plugin.wpicore.playback.ReplaySuccessDialog;
import com.dalvinia.plugin.wpicore.playback.StartFastPlaybackAction;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: a testcase replayed against a site whose catalog page has changed; in the testcase
 * editor showing the replay, Transaction Compare opens the catalog page's response content, then its
 * response headers, against the recording in a compare editor, and Compare to... shows the
 * differences from the recorded testcase.
 */
public class CompareInWorkbench {

    @Test
    public void testcaseAndTransactionAgainstTheReplay() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("compare").toFile(), "compare.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                site.server.createContext("/catalog", ex -> {
                    byte[] b = "<html><head><title>Catalog</title></head><body>apple, plum, fig</body></html>".getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().add("Content-Type", "text/html");
                    ex.sendResponseHeaders(200, b.length);
                    ex.getResponseBody().write(b);
                    ex.close();
                });
                IWorkbenchWindow window = ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
                window.getShell().getDisplay().asyncExec(() -> {
                    StartFastPlaybackAction replay = new StartFastPlaybackAction();
                    replay.init(window);
                    replay.run(new TestcaseSelection(testcase, repository, null));
                });
                waitFor(() -> dialog(WizardDialog.class) != null, 30000);
                ui(() -> { click(find(dialog(WizardDialog.class), Button.class, IDialogConstants.FINISH_LABEL), null); return null; });
                // the replay ends telling of its outcome in a dialog
                waitFor(() -> dialog(ReplaySuccessDialog.class) != null || dialog(ReplayErrorDialog.class) != null, 60000);
                Shell outcome = dialog(ReplaySuccessDialog.class) != null ? dialog(ReplaySuccessDialog.class) : dialog(ReplayErrorDialog.class);
                ui(() -> { outcome.close(); return null; });
                assertEquals(1, testcase.getNumberReplays());

                // the editor shows the replay; Transaction Compare: its catalog page's response content, then its headers, against the recording
                WPEditor editor = ui(() -> EditorManager.getInstance().openWPEditor(repository, testcase));
                IEditorPart content = ui(() -> compareTransaction(editor, "Response_Content", testcase.getName()));
                assertTrue(String.valueOf(content), content.getEditorInput() instanceof CompareEditorInput);
                IEditorPart headers = ui(() -> compareTransaction(editor, "Response_Headers", testcase.getName()));
                assertTrue(String.valueOf(headers), headers.getEditorInput() instanceof CompareEditorInput && headers != content);
                // Compare to...: the recorded testcase, from the editor's tool bar drop-down
                ui(() -> {
                    selectRow(editor, 0);
                    Menu menu = dropDown(toolItem(window.getShell(), TextFactory.getText("WPEditorCompare.tip")));
                    for (MenuItem item : menu.getItems())
                        if (item.getText().equals(testcase.getName()))
                            click(item, null);
                    return null;
                });
                assertTrue(ui(() -> editor.getTableManager().isShowingDifference()));
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    /** Opens the drop-down menu of the tool bar button as a click on its arrow does. */
    private static Menu dropDown(ToolItem button) {
        Menu menu = ((ActionContributionItem) button.getData()).getAction().getMenuCreator().getMenu(button.getParent());
        menu.notifyListeners(SWT.Show, new Event());
        return menu;
    }

    /** Selects the row of the editor as a click on it does. */
    private static void selectRow(WPEditor editor, int row) {
        editor.getSite().getPage().activate(editor);
        editor.getViewer().setSelection(new StructuredSelection(editor.getViewer().getTree().getItem(row).getData()));
        editor.handleTableSelection();
    }

    /**
     * Compares the catalog page's transaction with the testcase through the Transaction Compare
     * drop-down's item; the compare editor that opens.
     */
    private static IEditorPart compareTransaction(WPEditor editor, String item_key, String testcase) {
        selectRow(editor, 1);
        Menu menu = dropDown(toolItem(editor.getSite().getShell(), TextFactory.getText("Transaction_Compare.tip")));
        for (MenuItem item : menu.getItems())
            if (item.getText().equals(TextFactory.getText(item_key))) {
                item.notifyListeners(SWT.Arm, new Event());
                for (MenuItem target : item.getMenu().getItems())
                    if (target.getText().equals(testcase))
                        click(target, null);
            }
        return editor.getSite().getPage().getActiveEditor();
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
