package com.dalvinia.plugin.wpicore.recording;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.Chrome;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench, with Chromium as the default browser the browser preferences detect: Record
 * launches it proxied to the recorder, the site's home page it loads is recorded into the
 * repository, and Stop ends the recording.
 */
public class RecordWithChromiumInWorkbench {

    @Test
    public void chromiumRecordsThePageItLoads() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("rec").toFile(), "rec.wpt"));
            try {
                BrowserConfigurationManager browsers = BrowserConfigurationManager.getInstance();
                browsers.autoDetect();
                Browser chrome = browsers.getChromeBrowser();
                assertNotNull(browsers.getBrowsers().toString(), chrome);
                browsers.setDefaultBrowser(chrome);
                IWorkbenchWindow window = ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
                window.getShell().getDisplay().asyncExec(() -> {
                    StartRecordingAction record = new StartRecordingAction();
                    record.init(window);
                    record.selectionChanged(null, new TestcaseSelection((HTTPTestCase) null, repository, null));
                    record.startRecording(false);
                });
                waitFor(() -> Recorder.getInstance().getRecording(), 30000);
                HTTPTestCase testcase = Recorder.getInstance().getTestcase();
                // Chromium is up once its start page came through the recorder; a second start on its
                // profile hands it the site's address
                waitFor(() -> testcase.getTransactions(false).size() > 0, 60000);
                new ProcessBuilder(chrome.getPath(), "--no-sandbox", "--incognito", "--user-data-dir=" + Chrome.getRecordingProfilePath(),
                    site.base + "/").inheritIO().start().waitFor(60, TimeUnit.SECONDS);
                waitFor(() -> recorded(testcase, site.base + "/"), 60000);
                ui(() -> {
                    StopAction stop = new StopAction();
                    stop.init(window);
                    stop.setShowRecordingCompletionDialogs(false);
                    stop.run(null);
                    return null;
                });

                assertTrue(repository.getTestcaseList().contains(testcase));
                assertTrue(site.requests.toString(), site.requests.get(0).startsWith("/ ") && site.requests.get(0).contains("Chrome"));
                assertEquals(false, Recorder.getInstance().getRecording());
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }

    private static boolean recorded(HTTPTestCase testcase, String url) {
        for (HttpTransaction txn : testcase.getTransactions(false))
            if (txn.getRequest().getFullURL(false).equals(url) && txn.getResponse() != null)
                return true;
        return false;
    }
}
