package com.dalvinia.plugin.wpicore.playback;

import static com.dalvinia.plugin.wpicore.WindowUser.answerDialogs;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WindowUser.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultsPanel;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.SingleItemChartWithValuePanel;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestReportEditorPanel;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.status.LoadtestStatusPanel;
import com.dalvinia.plugin.wpicore.status.StatusView;
import com.dalvinia.plugin.wpicore.view.statistics.StatisticsView;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;
import com.sun.net.httpserver.HttpServer;

/**
 * In the workbench: a repository's load configuration (a testcase of a small site on 127.0.0.1)
 * selected in the navigator, Run Load Test runs it on the local engine (the dialogs on the way
 * answered with their default button); the status view shows the load test, the result editor
 * opens with its charts and the statistics view lists the samples; at the end the result panel
 * laid out anew (2 x 2 in its Properties dialog) stays a finished test's, and its Report... button shows the load test report
 * through the report viewer (a link followed in it, the section chooser goes back to the summary), which exports it
 * (its load configuration lists the steps, its performance goals the user level);
 * the navigator exports the result's statistics.
 */
public class LoadTestInWorkbench {

    /** The tree showing the item. */
    static Tree tree(Shell window, String item) {
        for (Tree tree : findAll(window, Tree.class))
            for (TreeItem top : tree.getItems())
                if (top.getText().equals(item))
                    return tree;
        return null;
    }

    /** The controls of the type the window shows. */
    static <T extends org.eclipse.swt.widgets.Control> List<T> shown(Shell window, Class<T> type) {
        List<T> shown = findAll(window, type);
        shown.removeIf(c -> !c.isVisible());
        return shown;
    }

    /** The file's text, "" while it can't be read. */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void runsAndWatchesALoadTestOnTheLocalEngineThenShowsItsReport() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer site = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] b = "<html><body>site</body></html>".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        site.start();
        SystemProperties.getInstance().setIntProperty("RmiEnginePort", 0);
        File file = new File(Files.createTempDirectory("loadtest").toFile(), "loadtest.wpt");
        File exports = Files.createTempDirectory("exports").toFile();
        WptRepository built = WptRepository.createNewRepository(file);
        new UrlListTestcaseBuilder(built, "Home", new String[] {"http://127.0.0.1:" + site.getAddress().getPort() + "/"}).build();
        for (WebPage page : built.getTestCase("Home").getWebPages()) {
            page.setTimeDelay(1000);
            for (Object txn : page.getTransactions())
                ((HttpTransaction) txn).getMetrics().setResponseDuration(5);
        }
        LoadProfile profile = RepositoryTools.createNewLoadProfile(built, new ArrayList<ITestcase>(built.getTestcaseList()));
        profile.setVUProfile(new VUProfileStep(2, 0, new Duration(1, Duration.Unit.MINUTES), new Duration(0, Duration.Unit.SECONDS), 2, false, true));
        profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(10, Duration.Unit.SECONDS)));
        profile.setSamplePeriod(new Duration(2, Duration.Unit.SECONDS));
        built.save(file);
        built.close();
        List<String> answered = new ArrayList<String>();
        try {
            ui(() -> {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                Shell window = page.getWorkbenchWindow().getShell();
                Runnable answering = answerDialogs(answered, window);
                try {
                    StatusView status = (StatusView) page.showView(StatusView.ID);
                    NavigatorView navigator = (NavigatorView) page.showView(NavigatorView.ID);
                    navigator.openRepo(file.getPath());
                    assertTrue(waitFor(() -> tree(window, file.getName()) != null, 30));
                    Tree tree = tree(window, file.getName());
                    // the user opens the repository's Load Configurations and clicks the configuration
                    TreeItem item = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals(file.getName())).findFirst().get();
                    for (String name : new String[] {null, profile.getName()}) {
                        Event expand = new Event();
                        expand.item = item;
                        tree.notifyListeners(SWT.Expand, expand);
                        item.setExpanded(true);
                        for (TreeItem child : item.getItems())
                            if (name == null ? child.getItemCount() > 0 && child.getText().startsWith("Load") : name.equals(child.getText()))
                                item = child;
                    }
                    tree.setSelection(item);
                    click(tree, item);
                    click(toolItem(window, "Run Load Test"), null);

                    assertTrue(waitFor(() -> status.isTopControl(LoadtestStatusPanel.class), 60));
                    IEditorPart result = page.getActiveEditor();
                    assertTrue(String.valueOf(result), result instanceof LoadtestResultEditor);
                    // the user opens the statistics view, then clicks the result's editor to watch it there
                    StatisticsView statistics = (StatisticsView) page.showView(StatisticsView.ID);
                    page.activate(result);
                    assertTrue(waitFor(() -> LoadtestController.getInstance().getStatus() == 0 && hits.get() > 4, 120));
                    // the statistics view, refreshed, lists the samples
                    click(toolItem(window, TextFactory.getText("TestStatsPanel.tooltip.refresh")), null);
                    assertTrue(statistics.getTitle(), waitFor(() -> shown(window, Table.class).stream().anyMatch(t -> t.getItemCount() >= 3), 30));

                    // the result panel laid out anew after the test (its Properties button, the dialog's OK)
                    // stays the finished test's: its Report... button enabled
                    // (its columns one fewer with the Down key: 2 x 2 charts)
                    List<ToolBar> bars = findAll(find(window, LoadtestResultsPanel.class, null), ToolBar.class);
                    inDialog(shell -> {
                        findAll(shell, Spinner.class).get(1).setFocus();
                        for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                            Event down = new Event();
                            down.type = type;
                            down.keyCode = SWT.ARROW_DOWN;
                            shell.getDisplay().post(down);
                        }
                        shell.getDisplay().timerExec(1000, () -> press(shell.getDefaultButton()));
                    });
                    bars.get(1).getItem(0).notifyListeners(SWT.Selection, new Event()); // no dialog answering meanwhile
                    assertTrue(waitFor(bars.get(0)::isDisposed, 10) && toolItem(window, TextFactory.getText("Report...")).getEnabled());
                    assertTrue(findAll(window, SingleItemChartWithValuePanel.class).size() == 4);
                    click(toolItem(window, TextFactory.getText("Report...")), null);
                    assertTrue(waitFor(() -> page.getActiveEditor() instanceof LoadTestReportEditor, 60));
                    assertTrue(waitFor(() -> shown(window, Browser.class).stream().anyMatch(b -> b.getText().contains("Executive Summary")), 60));
                    // a link of the summary followed, then Executive Summary chosen again in the section chooser
                    // (its pick, the sections shown left as they are): the summary shows again
                    Browser report = shown(window, Browser.class).stream().filter(b -> b.getText().contains("Executive Summary")).findFirst().get();
                    LoadtestReportEditorPanel panel = find(window, LoadtestReportEditorPanel.class, null);
                    ReportSection summary = panel.getCurrentSection();
                    report.execute("document.querySelector('.link a').click();");
                    assertTrue(waitFor(() -> report.getText().contains("<h2>User Capacity") && panel.getCurrentSection() != summary, 60));
                    panel.reportSectionChosen(summary, null);
                    assertTrue(waitFor(() -> report.getText().contains("<h2>Executive Summary"), 60));

                    // the report exported to the folder the export dialog offers, then the statistics
                    // (the navigator's Export > Metrics on the result) to the file its dialog offers
                    SystemProperties.getInstance().setExportReportLocation(exports.getPath());
                    inDialog(shell -> press(shell.getDefaultButton()));
                    click(toolItem(window, TextFactory.getText("Export...")), null);
                    assertTrue(waitFor(() -> exports.list().length == 1 && exports.listFiles()[0].list().length > 10, 60));
                    // its load configuration lists the steps, its performance goals the user level
                    File exported = exports.listFiles()[0];
                    assertTrue(waitFor(() -> read(new File(exported, "configuration.html")).contains("Start with 2 users")
                        && read(new File(exported, "PerformanceGoals.html")).contains("user level:</span> 2"), 30));
                    SystemProperties.getInstance().setExportStatFile(new File(exports, "statistics.csv").getPath());
                    Event open = new Event();
                    open.item = item;
                    tree.notifyListeners(SWT.Expand, open);
                    item.setExpanded(true);
                    TreeItem run = item.getItem(0);
                    tree.setSelection(run);
                    click(tree, run);
                    inDialog(shell -> press(shell.getDefaultButton()));
                    navigator.handleExportMetrics();
                    assertTrue(waitFor(() -> new File(exports, "statistics.csv").length() > 100, 30));
                    // the statistics view closed, then the editors and the navigator its result came
                    // from: no error (nothing reaches the closed view)
                    List<String> errors = new ArrayList<String>();
                    ILogListener log = (entry, plugin) -> { if (entry.getSeverity() == IStatus.ERROR) errors.add(entry.getMessage()); };
                    Platform.addLogListener(log);
                    page.hideView(statistics);
                    page.closeAllEditors(false);
                    page.hideView(navigator);
                    page.showView(NavigatorView.ID);
                    Platform.removeLogListener(log);
                    assertTrue(errors.toString(), errors.isEmpty());
                } finally {
                    answering.run();
                }
                return null;
            });
        } finally {
            site.stop(0);
        }
        assertTrue(answered.toString(), hits.get() > 4);
    }
}
