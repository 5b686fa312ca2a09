package com.dalvinia.plugin.wpicore.navigator;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.select;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.aldelix.util.Debug;
import com.aldelix.util.Logger;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.plugin.wpicore.WpiWorkbenchAdvisor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: a new repository shows in the navigator; with it selected, the navigator makes
 * an empty testcase (in the testcase editor) and saves the repository; reopened from its file, it
 * holds the testcase. A change not saved is saved when the workbench shuts down, and the lock released.
 * A closed navigator is no longer refreshed.
 */
public class RepositoriesInWorkbench {

    @Test
    public void newRepositoryGetsATestcaseIsSavedAndReopens() throws Exception {
        File file = new File(Files.createTempDirectory("repos").toFile(), "shop.wpt");
        WptRepository repository = newRepository(file);
        try {
            // the save started by the navigator (not the new repository's first one) ends
            AtomicInteger saving = new AtomicInteger();
            RepositoryManager.getInstance().addSaveProgressListener(new RepositorySaveListener() {
                public void saveScheduled(int count) {}
                public void saveStarted(WptRepository started) { saving.compareAndSet(1, 2); }
                public void saveCompleted(int count) { saving.compareAndSet(2, 3); }
            });
            NavigatorView navigator = select(repository, repository);
            ui(() -> {
                navigator.handleEmptyTestcase();
                saving.set(1);
                navigator.handleSave();
                return null;
            });
            assertEquals(1, repository.getTestcaseList().size());
            String name = repository.getTestcaseList().get(0).getName();
            assertTrue(ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getActiveEditor()) instanceof WPEditor);
            waitFor(() -> saving.get() == 3, 30000);

            ui(() -> { RepositoryManager.getInstance().closeWithoutSave(repository); return null; });
            ui(() -> { navigator.openRepo(file.getPath()); return null; });
            waitFor(() -> RepositoryManager.getInstance().getRepository(file.getPath()) != null, 30000);
            assertEquals(name, RepositoryManager.getInstance().getRepository(file.getPath()).getTestcaseList().get(0).getName());
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
        }
    }

    @Test
    public void shutdownSavesAndClosesTheOpenRepositories() throws Exception {
        File file = new File(Files.createTempDirectory("repos").toFile(), "shop.wpt"), lock = new File(file.getPath() + ".lock");
        WptRepository created = newRepository(file);
        try {
            // opened from its file as at a later start, so locked
            WptRepository repository = ui(() -> {
                RepositoryManager.getInstance().closeWithoutSave(created);
                return (WptRepository) RepositoryManager.getInstance().openRepository(file.getPath());
            });
            NavigatorView navigator = select(repository, repository);
            ui(() -> { navigator.handleEmptyTestcase(); return null; });
            assertTrue(lock.exists());
            // as File > Exit ends the workbench: its advisor's shutdown hook on the display's thread
            ui(() -> { new WpiWorkbenchAdvisor().postShutdown(); return null; });
            assertFalse(lock.exists());
            assertTrue(RepositoryManager.getInstance().getRepositoryList().isEmpty());
            assertEquals(1, ui(() -> RepositoryManager.getInstance().openRepository(file.getPath())).getTestcaseList().size());
        } finally {
            ui(() -> { RepositoryManager.getInstance().closeAllWithoutSave(); return null; });
        }
    }

    @Test
    public void aClosedNavigatorIsNotRefreshed() throws Exception {
        NavigatorView navigator = ui(() -> NavigatorManager.findBestNavigatorView(PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
        Logger before = Debug.log;
        ThreadLocalLogger log = new ThreadLocalLogger(false);
        try {
            ui(() -> {
                navigator.getSite().getPage().hideView(navigator);
                Debug.setLogger(log);
                RefreshManager.getInstance().refreshNow(Display.getCurrent());
                return null;
            });
            // the refresh queued above has run
            ui(() -> null);
            assertFalse(log.getLog(), log.getLog().contains(NavigatorView.class.getName()));
        } finally {
            Debug.setLogger(before);
            ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().showView(NavigatorView.ID));
        }
    }
}
