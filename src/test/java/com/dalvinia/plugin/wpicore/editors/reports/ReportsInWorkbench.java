package com.dalvinia.plugin.wpicore.editors.reports;

import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.testcaseItem;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

/**
 * In the workbench, the navigator's report items on a repository's testcase: its testcase report
 * and its baseline report (for a load configuration made in the dialog that asks for it) open in
 * their editors and show their summaries through the report viewer.
 */
public class ReportsInWorkbench {

    @Test
    public void testcaseAndBaselineReportsShowTheirSummaries() throws Exception {
        HttpServer site = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        site.start();
        File file = new File(Files.createTempDirectory("reports").toFile(), "reports.wpt");
        WptRepository built = WptRepository.createNewRepository(file);
        new UrlListTestcaseBuilder(built, "Home", new String[] {"http://127.0.0.1:" + site.getAddress().getPort() + "/"}).build();
        built.save(file);
        built.close();
        site.stop(0);
        ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            Shell window = page.getWorkbenchWindow().getShell();
            NavigatorView navigator = (NavigatorView) page.showView(NavigatorView.ID);
            navigator.openRepo(file.getPath());
            assertTrue(waitFor(() -> testcaseItem(window, file.getName()) != null, 30));
            TreeItem testcase = testcaseItem(window, file.getName());
            testcase.getParent().setSelection(testcase);
            click(testcase.getParent(), testcase);
            navigator.handleViewTestcaseReport();
            assertTrue(waitFor(() -> page.getActiveEditor() instanceof TestcaseReportEditor, 30));
            assertTrue(waitFor(() -> shows(window, "Summary"), 60));

            // the baseline report of the testcase: its load configuration is made in a dialog
            inDialog(shell -> press(shell.getDefaultButton()));
            navigator.handleViewBaselineReport();
            assertTrue(waitFor(() -> page.getActiveEditor() instanceof BaselineReportEditor, 30));
            assertTrue(waitFor(() -> shows(window, "baseline"), 60));
            return null;
        });
    }

    /** A report viewer of the window shows the text. */
    static boolean shows(Shell window, String text) {
        return findAll(window, Browser.class).stream().anyMatch(b -> b.isVisible() && b.getText().contains(text));
    }
}
