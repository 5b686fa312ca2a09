package com.dalvinia.plugin.wpicore.recording;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.uiTrue;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.RecordCommand;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.wizards.proxy.FirstRecordingWizard;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: the first-recording wizard, opened as Record opens it when no proxy is set up,
 * tests the proxy settings against the site, and Finish keeps the one that passed, the browser and
 * the page duration goal; while the recorder makes a certificate for a site recorded over SSL, the
 * SSL dialog tells of it; an HTTPS site on a port other than 443 is recorded through the proxy;
 * the Record dialog lists each open repository once.
 */
public class FirstRecordingInWorkbench {

    @Test
    public void wizardTestsTheProxyAgainstTheSiteAndKeepsTheSettings() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            FirstRecordingWizard wizard = new FirstRecordingWizard();
            Shell window = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            window.getDisplay().asyncExec(() -> new WpiWizardDialog(window, wizard).open());
            waitFor(() -> uiTrue(() -> wizard.getContainer() != null && wizard.getContainer().getShell().isVisible()), 10000);
            Shell dialog = ui(() -> wizard.getContainer().getShell());
            ui(() -> {
                for (Text field : findAll(dialog, Text.class))
                    if (field.getText().equals("http://"))
                        field.setText(site.base + "/");
                press(find(dialog, Button.class, IDialogConstants.NEXT_LABEL));
                return null;
            });
            // the testing page fetches the site through each proxy setting, then offers Next
            waitFor(() -> uiTrue(() -> find(dialog, Button.class, IDialogConstants.NEXT_LABEL).isEnabled()), 30000);
            assertTrue(site.requests.toString(), site.requests.get(0).startsWith("/ "));
            ui(() -> {
                press(find(dialog, Button.class, IDialogConstants.NEXT_LABEL));
                for (Text field : findAll(dialog, Text.class))
                    if (field.isVisible() && field.getEditable())
                        field.setText("5");
                press(find(dialog, Button.class, IDialogConstants.NEXT_LABEL));
                press(find(dialog, Button.class, IDialogConstants.FINISH_LABEL));
                return null;
            });
            assertTrue(wizard.isFinished());
            assertEquals(wizard._testing_page.getSuccessfullProxy(), ProxyConfigurationManager.getInstance().getDefaultConfiguration());
            assertEquals(5000, SystemProperties.getInstance().getDefaultPageDurationGoal());
        }
    }

    @Test
    public void sslDialogShowsWhileTheRecorderMakesTheSitesCertificate() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("ssl").toFile(), "ssl.wpt"));
            List<String> shown = new CopyOnWriteArrayList<String>();
            Listener watch = event -> {
                if (event.widget instanceof Shell)
                    shown.add(((Shell) event.widget).getText());
            };
            Display display = ui(Display::getCurrent);
            try {
                ui(() -> { display.addFilter(SWT.Show, watch); return null; });
                new RecordCommand("Secure", repository, NetworkSpeedSettingManager.UNLIMITED, null, null).execute();
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Recorder.getInstance().getInUseSslPort()));
                HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + site.server.getAddress().getPort() + "/").openConnection(proxy);
                try {
                    c.getResponseCode();
                } catch (java.io.IOException untrusted) { // this client doesn't trust the recorder's root certificate
                }
                waitFor(() -> shown.contains(TextFactory.getText("SSLDialog.ssltitle")), 30000);
                waitFor(() -> uiTrue(() -> {
                    for (Shell shell : display.getShells())
                        if (shell.isVisible() && shell.getText().equals(TextFactory.getText("SSLDialog.ssltitle")))
                            return false;
                    return true;
                }), 30000);
            } finally {
                Recorder.getInstance().setRecording(false);
                ui(() -> { display.removeFilter(SWT.Show, watch); RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        }
    }

    @Test
    public void httpsSiteOnItsOwnPortIsRecordedThroughTheProxy() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        File keys = new File(dir, "site.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "site",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", keys.getPath(), "-storepass", "secret", "-storetype", "PKCS12").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(store, "secret".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(km.getKeyManagers(), null, null);
        HttpsServer site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(server));
        site.createContext("/", ex -> { ex.sendResponseHeaders(200, 2); ex.getResponseBody().write("ok".getBytes()); ex.close(); });
        site.start();
        WptRepository repository = newRepository(new File(dir, "https.wpt"));
        try {
            new RecordCommand("Secure", repository, NetworkSpeedSettingManager.UNLIMITED, null, null).execute();
            HTTPTestCase testcase = Recorder.getInstance().getTestcase();
            // the client trusts the recorder's root certificate, as a browser does once it is installed
            KeyStore roots = KeyStore.getInstance("PKCS12");
            roots.load(null, null);
            try (FileInputStream in = new FileInputStream(CredentialsGenerator.getRootcaCerFile())) {
                roots.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
            tm.init(roots);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tm.getTrustManagers(), null);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Recorder.getInstance().getInUseSslPort()));
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + site.getAddress().getPort() + "/secure").openConnection(proxy);
            c.setSSLSocketFactory(client.getSocketFactory());
            c.setHostnameVerifier((host, session) -> true);
            assertEquals(200, c.getResponseCode());
            waitFor(() -> testcase.getTransactions(false).size() == 1 && testcase.getTransactions(false).iterator().next().getResponse() != null, 30000);
            HttpTransaction txn = testcase.getTransactions(false).iterator().next();
            assertEquals("https://127.0.0.1:" + site.getAddress().getPort() + "/secure", txn.getRequest().getFullURL(true));
            assertEquals(200, txn.getResponse().getStatusLine().getStatusCode());
        } finally {
            Recorder.getInstance().setRecording(false);
            site.stop(0);
            ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
        }
    }

    @Test
    public void recordDialogListsEachOpenRepositoryOnce() throws Exception {
        File dir = Files.createTempDirectory("record").toFile();
        WptRepository one = newRepository(new File(dir, "One.wpt")), two = newRepository(new File(dir, "Two.wpt"));
        List<String> paths = Arrays.asList(one.getFilePath(), two.getFilePath());
        // the navigator lists each opened repository under Recently Used too
        waitFor(() -> Arrays.asList(NavigatorManager.getRecentlyUsedRepositories()).containsAll(paths), 10000);
        StartRecordingDialog dialog = ui(() -> new StartRecordingDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null));
        ui(() -> { dialog.setBlockOnOpen(false); return dialog.open(); });
        List<String> listed = ui(() -> Arrays.asList(dialog._repository_list.getItems()));
        ui(() -> { dialog.close(); RepositoryManager.getInstance().closeWithoutSave(one); RepositoryManager.getInstance().closeWithoutSave(two); return null; });
        for (String path : paths)
            assertEquals(listed.toString(), 1, Collections.frequency(listed, path));
    }
}
