package com.dalvinia.plugin.wpicore.view.servers;

import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.util.TextFactory;

/**
 * In the workbench, the Servers view: adding a server-monitor agent (on 127.0.0.1) stops at the
 * licence check of the unlicensed program, told in the add dialog.
 */
public class ServersInWorkbench {

    @Test
    public void addingAnAgentStopsAtTheLicence() throws Exception {
        AtomicReference<String> refusal = new AtomicReference<String>();
        ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            page.showView(ServersView.ID);
            inDialog(shell -> {
                ServerMonitorAddDialog dialog = (ServerMonitorAddDialog) shell.getData();
                choose(find(shell, Button.class, TextFactory.getText("ServerMonitor.agent")));
                for (Text field : findAll(shell, Text.class))
                    if (field.getEditable() && field.isEnabled() && field.getText().isEmpty())
                        field.setText("127.0.0.1");
                press(shell.getDefaultButton());
                waitFor(() -> dialog.getErrorMessage() != null, 30);
                refusal.set(String.valueOf(dialog.getErrorMessage()));
                press(find(shell, Button.class, IDialogConstants.CANCEL_LABEL));
            });
            Button add = find(page.getWorkbenchWindow().getShell(), Button.class, TextFactory.getText("Add..."));
            assertTrue(waitFor(add::isEnabled, 30));
            // the add dialog does not hold the window
            press(add);
            waitFor(() -> refusal.get() != null, 60);
            return null;
        });
        assertTrue(refusal.get(), String.valueOf(refusal.get()).contains("professional license"));
    }
}
