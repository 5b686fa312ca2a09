package com.dalvinia.plugin.wpicore.wizards;

import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.menuItem;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.testcaseItem;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.view.nettools.NetworkToolsView;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench, the Tools menu on a repository's testcase: the bandwidth test wizard opens on
 * its first page (all its pages built), the cleanup wizard runs to its end and writes the backup,
 * DNS Lookup resolves localhost; the network tools view checks the routes to a URL.
 */
public class ToolsInWorkbench {

    @Test
    public void toolsMenuWizardsDnsLookupAndRouteFinder() throws Exception {
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        site.start();
        String home = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        File file = new File(Files.createTempDirectory("tools").toFile(), "tools.wpt");
        WptRepository built = WptRepository.createNewRepository(file);
        new UrlListTestcaseBuilder(built, "Home", new String[] {home}).build();
        built.save(file);
        built.close();
        AtomicReference<String> bandwidth_page = new AtomicReference<String>();
        String[] dns = new String[1];
        String routes = ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            Shell window = page.getWorkbenchWindow().getShell();
            NavigatorView navigator = (NavigatorView) page.showView(NavigatorView.ID);
            navigator.openRepo(file.getPath());
            assertTrue(waitFor(() -> testcaseItem(window, file.getName()) != null, 30));
            Tree tree = testcaseItem(window, file.getName()).getParent();
            tree.setSelection(testcaseItem(window, file.getName()));
            click(tree, testcaseItem(window, file.getName()));

            inDialog(shell -> {
                bandwidth_page.set(((WizardDialog) shell.getData()).getCurrentPage().getName());
                press(find(shell, Button.class, IDialogConstants.CANCEL_LABEL));
            });
            click(menuItem(window, "Tools", "Bandwidth Test"), null);

            inDialog(shell -> {
                while (!find(shell, Button.class, IDialogConstants.FINISH_LABEL).isEnabled())
                    press(find(shell, Button.class, IDialogConstants.NEXT_LABEL));
                press(find(shell, Button.class, IDialogConstants.FINISH_LABEL));
            });
            click(menuItem(window, "Tools", "Clean up repository"), null);
            assertTrue(waitFor(() -> new File(file.getParentFile(), "tools-backup.wpt").exists(), 30));

            click(menuItem(window, "Tools", "DNS Lookup"), null);
            for (Shell shell : window.getDisplay().getShells())
                if (shell != window && shell.isVisible() && find(shell, Button.class, TextFactory.getText("DNS_Lookup")) != null) {
                    findAll(shell, Text.class).get(0).setText("localhost");
                    press(find(shell, Button.class, TextFactory.getText("DNS_Lookup")));
                    dns[0] = findAll(shell, Text.class).get(1).getText();
                    shell.close();
                }

            page.showView(NetworkToolsView.ID);
            Button check = find(window, Button.class, "Check");
            Text url = findAll(check.getParent(), Text.class).get(0);
            url.setText(home);
            press(check);
            Text output = findAll(check.getParent().getParent(), Text.class).get(1);
            waitFor(() -> output.getText().contains("done."), 60);
            return output.getText();
        });
        site.stop(0);
        assertEquals("repoSelect", bandwidth_page.get());
        assertTrue(dns[0], dns[0].contains("127.0.0.1"));
        assertTrue(routes, routes.startsWith("checking ") && routes.contains("done."));
    }
}
