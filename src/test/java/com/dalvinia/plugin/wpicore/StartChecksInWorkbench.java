package com.dalvinia.plugin.wpicore;

import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.plugin.wpicore.dialogs.NewReleaseDialog;
import com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor;
import com.sun.net.httpserver.HttpServer;

/**
 * In the workbench: the welcome editor shows its page at start; the new-release check, with the
 * program's web site set on this machine, tells of a newer release, and ends quietly when the site
 * refuses the connection.
 */
public class StartChecksInWorkbench {

    @Test
    public void welcomePageAndNewReleaseCheck() throws Exception {
        assertTrue(ui(() -> waitFor(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() instanceof WPWelcomeEditor
            && findAll(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Browser.class).stream().anyMatch(b -> b.getText().contains("Welcome")), 30)));

        HttpServer site = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/permlink/latest.txt", ex -> {
            byte[] b = ("latest_version=" + (SystemProperties.getVersion() + 10000) + "\n").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        site.start();
        SystemProperties.getInstance().setStringProperty("PermlinkPrefix", "http://127.0.0.1:" + site.getAddress().getPort() + "/permlink/");
        new NewReleaseChecker().run();
        site.stop(0);
        assertTrue(ui(() -> waitFor(() -> newReleaseDialog() != null, 30)));
        ui(() -> {
            newReleaseDialog().close();
            return null;
        });

        try (ServerSocket socket = new ServerSocket(0)) {
            SystemProperties.getInstance().setStringProperty("PermlinkPrefix", "http://127.0.0.1:" + socket.getLocalPort() + "/permlink/");
        }
        new NewReleaseChecker().run();
        assertFalse(ui(() -> waitFor(() -> newReleaseDialog() != null, 3)));
    }

    static Shell newReleaseDialog() {
        return Arrays.stream(PlatformUI.getWorkbench().getDisplay().getShells())
            .filter(s -> s.isVisible() && s.getData() instanceof NewReleaseDialog).findFirst().orElse(null);
    }
}
