package com.dalvinia.plugin.wpicore.view.engines;

import static com.dalvinia.plugin.wpicore.WindowUser.choose;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.settle;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.controller.engines.BaseRemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.util.TextFactory;

/**
 * In the workbench, the Engines view: Add Engine adds the local engine, which is enabled and
 * listed, and shows its log; a remote engine (127.0.0.1) stops at the licence check in the
 * unlicensed program. A remote engine started as its user does announces itself and is listed; its
 * log and upgrade stay off (its version and log come from the engine once enabled), and enabling it
 * stops at the licence check.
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

    @Test
    public void anAnnouncedRemoteEngineIsListedAndEnablingItStopsAtTheLicence() throws Exception {
        File dir = Files.createTempDirectory("engine").toFile();
        Process engine = startProgram(RemotePlaybackEngine.class, dir);
        int port = Integer.parseInt(new String(Files.readAllBytes(new File(dir, "port").toPath())).trim());
        AtomicReference<String> refusal = new AtomicReference<String>();
        AtomicReference<EngineConfiguration> remote = new AtomicReference<EngineConfiguration>();
        try {
            ui(() -> {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                EnginesView view = (EnginesView) page.showView(EnginesView.ID);
                assertTrue(waitFor(() -> {
                    for (EngineConfiguration c : EngineConfigurationManager.INSTANCE.getConfigurations())
                        if (c instanceof BaseRemoteEngineConfiguration && ((BaseRemoteEngineConfiguration) c).getAddress().getPort() == port)
                            remote.set(c);
                    return remote.get() != null && view._table.getViewer().testFindItem(remote.get()) != null;
                }, 60));
                view._table.getViewer().setSelection(new StructuredSelection(remote.get()));
                settle(500);
                assertFalse(find(page.getWorkbenchWindow().getShell(), Button.class, TextFactory.getText("Upgrade")).isEnabled());
                for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
                    assertFalse(((ActionContributionItem) item).getAction().isEnabled());

                TableItem row = (TableItem) view._table.getViewer().testFindItem(remote.get());
                row.setChecked(true);
                Event check = new Event();
                check.detail = SWT.CHECK;
                check.item = row;
                view._table.getViewer().getTable().notifyListeners(SWT.Selection, check);
                waitFor(() -> errorDialog() != null, 30);
                refusal.set(findAll(errorDialog(), Table.class).get(0).getItem(0).getText(1));
                // the errors told meanwhile are closed with the dialog
                settle(3000);
                for (Shell error = errorDialog(); error != null; error = errorDialog())
                    ((org.eclipse.jface.window.Window) error.getData()).close();
                return null;
            });
        } finally {
            engine.destroy();
            if (remote.get() != null)
                EngineConfigurationManager.INSTANCE.removeConfiguration(remote.get());
        }
        assertTrue(String.valueOf(refusal.get()), String.valueOf(refusal.get()).contains("professional license"));
    }

    /** The open dialog of engine errors, once it lists one. */
    static Shell errorDialog() {
        for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
            for (Table table : shell.isVisible() && shell.getParent() != null ? findAll(shell, Table.class) : new java.util.ArrayList<Table>())
                if (table.getItemCount() > 0 && table.getColumnCount() == 2)
                    return shell;
        return null;
    }

    /**
     * Starts an engine or agent main as its user does, from the install the workbench runs in
     * (config/ and ../classpath), in the folder given that holds its settings: the RMI registry on
     * a free port, also written to the file "port".
     */
    public static Process startProgram(Class<?> main, File dir) throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("RmiRegistryPort", Integer.toString(port));
        settings.setProperty("RmiEnginePort", Integer.toString(port));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "SystemProperties.properties"))) {
            settings.store(out, null);
        }
        Files.write(new File(dir, "port").toPath(), Integer.toString(port).getBytes());
        File install = new File("").getAbsoluteFile();
        Files.createSymbolicLink(new File(dir, "config").toPath(), new File(install, "config").toPath());
        String classpath = install + File.pathSeparator + new String(Files.readAllBytes(new File(install, "../classpath").toPath())).trim();
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + dir,
            "-Djava.rmi.server.hostname=127.0.0.1", "-cp", classpath, main.getName())
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.txt")).start();
    }
}
