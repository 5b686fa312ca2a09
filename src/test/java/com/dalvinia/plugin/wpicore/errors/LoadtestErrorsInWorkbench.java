package com.dalvinia.plugin.wpicore.errors;

import static com.dalvinia.plugin.wpicore.WindowUser.settle;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: the Errors view's panel, showing an unfinished load test result, lists an error
 * that arrived before the panel's first listing ran once.
 */
public class LoadtestErrorsInWorkbench {

    @Test
    public void anErrorArrivingBeforeTheFirstListingIsListedOnce() throws Exception {
        WptRepository repository = WptRepository.createNewRepository(new File(Files.createTempDirectory("errors").toFile(), "errors.wpt"));
        try (DesktopSite site = new DesktopSite()) {
            new UrlListTestcaseBuilder(repository, "Home", new String[] {site.base + "/"}).build();
        }
        LoadProfile profile = RepositoryTools.createNewLoadProfile(repository, new ArrayList<ITestcase>(repository.getTestcaseList()));
        LoadtestResult result = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
        result.setStartTime(System.currentTimeMillis());
        int rows = ui(() -> {
            ErrorView view = (ErrorView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ErrorView.ID);
            // in the view's window, which holds its context menu
            Composite area = new Composite(view.getSite().getShell(), SWT.NONE);
            try {
                LoadtestErrorsPanel panel = new LoadtestErrorsPanel(area, view);
                panel.showSelection(new ResultsSelection(result, repository, ErrorView.ID), true);
                // the engine reports an error; its sample reaches the panel before the listing runs here
                CountDownLatch announced = new CountDownLatch(1);
                result.getMetricSetMap().getSet(result.getDefinition().getTestSummaryDefinition().getSetId())
                    .addMetricSetListener((set, sample) -> announced.countDown());
                RecordErrorEvent.recordError(result, new Error(1000, "connection refused"));
                assertTrue(announced.await(10, TimeUnit.SECONDS));
                settle(500);
                return panel.getElements().length;
            } finally {
                area.dispose();
            }
        });
        assertEquals(1, rows);
        repository.close();
    }
}
