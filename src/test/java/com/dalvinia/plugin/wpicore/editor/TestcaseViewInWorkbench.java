package com.dalvinia.plugin.wpicore.editor;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.content.ContentView;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: a recorded testcase opens in the testcase editor with a row for each page, and
 * the page selected there shows in the content view.
 */
public class TestcaseViewInWorkbench {

    @Test
    public void editorRowsAndTheSelectedPageInTheContentView() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("view").toFile(), "view.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                WPEditor editor = ui(() -> EditorManager.getInstance().openWPEditor(repository, testcase));
                ui(() -> editor.getSite().getPage().showView(ContentView.ID));
                assertEquals(2, (int) ui(() -> editor.getViewer().getTree().getItemCount()));
                ui(() -> {
                    editor.getSite().getPage().activate(editor);
                    editor.getViewer().setSelection(new StructuredSelection(editor.getViewer().getTree().getItem(1).getData()));
                    editor.handleTableSelection();
                    return null;
                });
                waitFor(() -> labelWith(TextFactory.getText("Response_content_for:") + " Catalog"), 10000);
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    /** True when a label of the window reads the text (the content view's title). */
    private static boolean labelWith(String text) {
        try {
            return ui(() -> find(editorShellChildren(), text));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Control[] editorShellChildren() {
        return org.eclipse.ui.PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getChildren();
    }

    private static boolean find(Control[] controls, String text) {
        for (Control c : controls) {
            if (c instanceof Label && ((Label) c).getText().equals(text))
                return true;
            if (c instanceof Composite && find(((Composite) c).getChildren(), text))
                return true;
        }
        return false;
    }
}
