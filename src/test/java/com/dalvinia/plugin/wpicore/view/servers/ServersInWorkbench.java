package com.dalvinia.plugin.wpicore.view.servers;

import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.plugin.wpicore.view.engines.EnginesInWorkbench;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

/**
 * In the workbench, the Servers view: adding a server-monitor agent (on 127.0.0.1) stops at the
 * licence check of the unlicensed program, told in the add dialog; OK with no monitor type chosen
 * adds none. An agent started as its user does
 * announces itself and is listed; its log and upgrade stay off (they come from the agent once
 * enabled), and enabling it stops at the licence check.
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

    @Test
    public void okWithNoMonitorTypeChosenAddsNoMonitor() throws Exception {
        AtomicReference<String> told = new AtomicReference<String>();
        String before = String.valueOf(ServerMonitorConfigurationManager.INSTANCE.getConfigurations());
        ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            page.showView(ServersView.ID);
            inDialog(shell -> {
                ServerMonitorAddDialog dialog = (ServerMonitorAddDialog) shell.getData();
                // the host only: no type of monitor is chosen
                for (Text field : findAll(shell, Text.class))
                    if (field.getEditable() && field.isEnabled() && field.getText().isEmpty())
                        field.setText("127.0.0.1");
                press(shell.getDefaultButton());
                waitFor(() -> shell.isDisposed() || dialog.getErrorMessage() != null
                    || !before.equals(String.valueOf(ServerMonitorConfigurationManager.INSTANCE.getConfigurations())), 10);
                told.set(shell.isDisposed() ? "closed" : String.valueOf(dialog.getErrorMessage()));
                if (!shell.isDisposed())
                    press(find(shell, Button.class, IDialogConstants.CANCEL_LABEL));
            });
            Button add = find(page.getWorkbenchWindow().getShell(), Button.class, TextFactory.getText("Add..."));
            assertTrue(waitFor(add::isEnabled, 30));
            press(add);
            waitFor(() -> told.get() != null, 60);
            return null;
        });
        assertEquals("null", told.get());
        assertEquals(before, String.valueOf(ServerMonitorConfigurationManager.INSTANCE.getConfigurations()));
    }

    @Test
    public void anAnnouncedAgentIsListedAndEnablingItStopsAtTheLicence() throws Exception {
        File dir = Files.createTempDirectory("agent").toFile();
        Process agent = EnginesInWorkbench.startProgram(ServerMonitorAgent.class, dir);
        int port = Integer.parseInt(new String(Files.readAllBytes(new File(dir, "port").toPath())).trim());
        AtomicReference<String> refusal = new AtomicReference<String>();
        AtomicReference<TableItem> row = new AtomicReference<TableItem>();
        try {
            ui(() -> {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                ServersView view = (ServersView) page.showView(ServersView.ID);
                assertTrue(waitFor(() -> {
                    for (TableItem item : view._server_table.getViewer().getTable().getItems())
                        if (item.getData() instanceof RemoteAgentServerMonitorConfiguration && ((RemoteAgentServerMonitorConfiguration) item.getData()).getPort() == port)
                            row.set(item);
                    return row.get() != null;
                }, 60));
                view._server_table.getViewer().setSelection(new StructuredSelection(row.get().getData()));
                assertFalse(find(page.getWorkbenchWindow().getShell(), Button.class, TextFactory.getText("Upgrade...")).isEnabled());
                for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
                    assertFalse(((ActionContributionItem) item).getAction().isEnabled());

                inDialog(shell -> {
                    StringBuilder told = new StringBuilder();
                    for (Label label : findAll(shell, Label.class))
                        told.append(label.getText());
                    refusal.set(told.toString());
                    press(shell.getDefaultButton());
                });
                row.get().setChecked(true);
                Event check = new Event();
                check.detail = SWT.CHECK;
                check.item = row.get();
                view._server_table.getViewer().getTable().notifyListeners(SWT.Selection, check);
                waitFor(() -> refusal.get() != null, 30);
                ServerMonitorConfigurationManager.INSTANCE.removeConfiguration((RemoteAgentServerMonitorConfiguration) row.get().getData());
                return null;
            });
        } finally {
            agent.destroy();
        }
        assertTrue(String.valueOf(refusal.get()), String.valueOf(refusal.get()).contains("professional license"));
    }
}
