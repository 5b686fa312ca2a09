package com.dalvinia.plugin.wpicore.view.engines;

import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;

/**
 * In the workbench, the Engines view: Add Engine adds the local engine, which is enabled and
 * listed, and shows its log; a remote engine (127.0.0.1) stops at the licence check in the
 * unlicensed program.
 */
public class EnginesInWorkbench {

    @Test
    public void addsTheLocalEngineShowsItsLogAndARemoteEngineStopsAtTheLicence() throws Exception {
        // the engine takes a free port, as an install's SystemProperties.properties can say
        SystemProperties.getInstance().setIntProperty("RmiEnginePort", 0);
        AtomicReference<String> refusal = new AtomicReference<String>();
        IEditorPart log = ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            EnginesView view = (EnginesView) page.showView(EnginesView.ID);
            Button add = find(page.getWorkbenchWindow().getShell(), Button.class, TextFactory.getText("EngineView.add_engine"));
            inDialog(shell -> {
                choose(find(shell, Button.class, TextFactory.getText("AddEngine.add_local")));
                press(shell.getDefaultButton());
                if (!waitFor(shell::isDisposed, 60))
                    press(find(shell, Button.class, org.eclipse.jface.dialogs.IDialogConstants.CANCEL_LABEL));
            });
            press(add);
            assertTrue(waitFor(() -> LocalEngineConfiguration.INSTANCE.isEnabled(), 60));
            assertEquals(1, view._table.getViewer().getTable().getItemCount());
            assertEquals(LocalEngineConfiguration.INSTANCE.getEngineName(), view._table.getViewer().getTable().getItem(0).getText(0));

            inDialog(shell -> {
                AddEngineDialog dialog = (AddEngineDialog) shell.getData();
                choose(find(shell, Button.class, TextFactory.getText("AddEngine.add_remote")));
                // the address: the empty field one can type in
                for (Text field : findAll(shell, Text.class))
                    if (field.getEditable() && field.getText().isEmpty())
                        field.setText("127.0.0.1");
                press(shell.getDefaultButton());
                waitFor(() -> dialog.getErrorMessage() != null, 30);
                refusal.set(dialog.getErrorMessage());
                press(find(shell, Button.class, org.eclipse.jface.dialogs.IDialogConstants.CANCEL_LABEL));
            });
            press(add);
            assertEquals(1, EngineConfigurationManager.INSTANCE.getConfigurations().length);

            view._table.getViewer().setSelection(new StructuredSelection(LocalEngineConfiguration.INSTANCE));
            for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
                if (((ActionContributionItem) item).getAction() instanceof ShowEngineLogAction)
                    ((ActionContributionItem) item).getAction().run();
            return page.getActiveEditor();
        });
        assertTrue(refusal.get(), refusal.get().contains("professional license"));
        assertEquals(LocalEngineConfiguration.INSTANCE.getEngineName(), ui(() -> log.getTitle()));
    }
}
