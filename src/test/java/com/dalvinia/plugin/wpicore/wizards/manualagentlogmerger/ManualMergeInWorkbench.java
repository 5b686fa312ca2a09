package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WindowUser.answerDialogs;
import static com.dalvinia.plugin.wpicore.WindowUser.click;
import static com.dalvinia.plugin.wpicore.WindowUser.find;
import static com.dalvinia.plugin.wpicore.WindowUser.findAll;
import static com.dalvinia.plugin.wpicore.WindowUser.inDialog;
import static com.dalvinia.plugin.wpicore.WindowUser.press;
import static com.dalvinia.plugin.wpicore.WindowUser.toolItem;
import static com.dalvinia.plugin.wpicore.WindowUser.type;
import static com.dalvinia.plugin.wpicore.WindowUser.chooseFile;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.ShowLoadtestReportDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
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
import com.dalvinia.agent.ProgramProcess;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.WindowUser;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;

/**
 * In the workbench: the log a server-monitor agent (on this machine) wrote of a manual test while a
 * load test ran on the local engine, picked in the file dialog of the result's Import > Advanced
 * Server Agent Log, is merged into the result by the merge wizard's Finish, in the unlicensed
 * program too: the result holds the server and its samples.
 */
public class ManualMergeInWorkbench {

    /** Clicks the navigator's row of the name in the repository's rows, its folders opened. */
    static void pick(NavigatorView navigator, File repository, String name) throws Exception {
        ui(() -> {
            navigator.getViewer().expandAll();
            Tree tree = navigator.getViewer().getTree();
            List<TreeItem> items = new ArrayList<TreeItem>();
            for (TreeItem top : tree.getItems())
                if (top.getText().equals(repository.getName()))
                    items.add(top);
            for (int i = 0; i < items.size(); i++) {
                items.addAll(Arrays.asList(items.get(i).getItems()));
                if (items.get(i).getText().equals(name)) {
                    tree.setSelection(items.get(i));
                    click(tree, items.get(i));
                    return null;
                }
            }
            throw new AssertionError("no row " + name);
        });
    }

    @Test
    public void anAgentLogPickedByTheUserIsMergedIntoALoadTestResult() throws Exception {
        // the workbench runs in program/target/classes
        File target = new File("..").getCanonicalFile(), agentHome = Files.createTempDirectory("agent").toFile();
        System.setProperty("program.root", target.getParentFile().getParent());
        System.setProperty("program.class.path", new File(target, "classes") + File.pathSeparator + new File(target, "test-classes")
            + File.pathSeparator + new String(Files.readAllBytes(new File(target, "classpath").toPath())).trim());
        // the agent logs a manual test while the load test runs
        ProgramProcess agent = new ProgramProcess(ServerMonitorAgent.class, agentHome, new Properties());
        try (DesktopSite site = new DesktopSite()) {
            agent.await(TextFactory.getText("CommandProcessor.splash", TextFactory.getText("console.ServerAgent.appname")));
            agent.type("start -n mergetest -p 1sec");
            agent.await("mergetest");
            File file = new File(Files.createTempDirectory("merge").toFile(), "merge.wpt");
            WptRepository built = WptRepository.createNewRepository(file);
            new UrlListTestcaseBuilder(built, "Home", new String[] {site.base + "/"}).build();
            for (WebPage page : built.getTestCase("Home").getWebPages())
                page.setTimeDelay(1000);
            LoadProfile profile = RepositoryTools.createNewLoadProfile(built, new ArrayList<ITestcase>(built.getTestcaseList()));
            profile.setVUProfile(new VUProfileStep(1, 0, new Duration(1, Duration.Unit.MINUTES), new Duration(0, Duration.Unit.SECONDS), 1, false, true));
            profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(10, Duration.Unit.SECONDS)));
            profile.setSamplePeriod(new Duration(2, Duration.Unit.SECONDS));
            built.save(file);
            built.close();
            SystemProperties.getInstance().setIntProperty("RmiEnginePort", 0);
            NavigatorView navigator = ui(() -> (NavigatorView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(NavigatorView.ID));
            ui(() -> { navigator.openRepo(file.getPath()); return null; });
            waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
            WptRepository repository = (WptRepository) RepositoryManager.getInstance().getRepository(file.getPath());
            try {
                pick(navigator, file, repository.getProfileList().get(0).getName());
                List<String> answered = new ArrayList<String>();
                LoadtestResult result = ui(() -> {
                    Shell window = navigator.getSite().getShell();
                    Runnable answering = answerDialogs(answered, window);
                    try {
                        click(toolItem(window, "Run Load Test"), null);
                        assertTrue(answered.toString(), WindowUser.waitFor(() -> repository.getTestResultList().size() == 1
                            && LoadtestController.getInstance().getStatus() == 0 && repository.getTestResultList().get(0).isComplete(), 120));
                        // the end's report question may come some seconds later: answered before going on
                        boolean[] asked = {false};
                        WindowUser.waitFor(() -> {
                            for (Shell shell : window.getDisplay().getShells())
                                if (shell.isVisible() && shell.getData() instanceof ShowLoadtestReportDialog)
                                    return !(asked[0] = true);
                            return asked[0];
                        }, 60);
                    } finally {
                        answering.run();
                    }
                    return repository.getTestResultList().get(0);
                });

                agent.type("stop-log");
                agent.await(TextFactory.getText("StopLogCommand.test_stopped"));
                File log = Files.walk(agentHome.toPath()).filter(f -> f.endsWith("mergetest.dat")).findFirst().get().toFile();
                pick(navigator, file, result.getName());
                ui(() -> {
                    Shell window = navigator.getSite().getShell();
                    inDialog(shell -> press(shell.getDefaultButton()));
                    chooseFile(log.getPath(), () -> navigator.handleImportServerAgentLog());
                    return null;
                });
                assertEquals(answered.toString(), 1, result.getDefinition().getServerDefinition().getServerMetricDefinitions().size());
                int set = result.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0).getSetId();
                assertTrue(result.getMetricSetMap().getSet(set).getNumberSamples() > 0);
            } finally {
                ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            }
        } finally {
            agent.process.destroy();
        }
    }
    /**
     * A file that is no agent log, picked the same way: the format error is told, and the merge
     * wizard opens with no log in its list (instead of failing).
     */
    @Test
    public void aFileThatIsNoAgentLogIsToldAndTheWizardOpensWithoutALog() throws Exception {
        File file = new File(Files.createTempDirectory("merge").toFile(), "nolog.wpt");
        WptRepository built = WptRepository.createNewRepository(file);
        try (DesktopSite site = new DesktopSite()) {
            new UrlListTestcaseBuilder(built, "Home", new String[] {site.base + "/"}).build();
        }
        LoadProfile profile = RepositoryTools.createNewLoadProfile(built, new ArrayList<ITestcase>(built.getTestcaseList()));
        LoadtestResult result = new LoadtestResult(profile, built, profile.getMetricCollectionConfig());
        built.addLoadtestResult(result);
        built.save(file);
        built.close();
        File text = new File(file.getParentFile(), "notes.dat");
        Files.write(text.toPath(), "not an agent log".getBytes());
        NavigatorView navigator = ui(() -> (NavigatorView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(NavigatorView.ID));
        ui(() -> { navigator.openRepo(file.getPath()); return null; });
        waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
        WptRepository repository = (WptRepository) RepositoryManager.getInstance().getRepository(file.getPath());
        try {
            pick(navigator, file, result.getName());
            StringBuilder told = new StringBuilder();
            int[] rows = {-1};
            ui(() -> {
                inDialog(error -> {
                    findAll(error, Label.class).forEach(l -> told.append(l.getText()).append('\n'));
                    Display display = error.getDisplay();
                    display.timerExec(500, new Runnable() {
                        public void run() {
                            for (Shell wizard : display.getShells())
                                if (wizard.isVisible() && wizard.getData() instanceof WizardDialog) {
                                    rows[0] = findAll(wizard, Table.class).get(0).getItemCount();
                                    press(find(wizard, Button.class, IDialogConstants.CANCEL_LABEL));
                                    return;
                                }
                            display.timerExec(200, this);
                        }
                    });
                    press(find(error, Button.class, IDialogConstants.OK_LABEL));
                });
                chooseFile(text.getPath(), () -> navigator.handleImportServerAgentLog());
                return null;
            });
            assertTrue(told.toString(), told.toString().contains("Unrecognized file format"));
            assertEquals(0, rows[0]);
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
        }
    }
}
