package com.dalvinia.plugin.wpicore.editors.loadtest;

import static com.dalvinia.plugin.wpicore.DesktopSite.newRepository;
import static com.dalvinia.plugin.wpicore.DesktopSite.select;
import static com.dalvinia.plugin.wpicore.DesktopSite.uiTrue;
import static com.dalvinia.plugin.wpicore.DesktopSite.waitFor;
import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.ui.IEditorPart;
import org.junit.Test;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.DesktopSite;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

/**
 * In the workbench: New Load Configuration on a testcase selected in the navigator makes a load
 * configuration of that testcase and opens it in the load configuration editor.
 */
public class LoadConfigurationInWorkbench {

    @Test
    public void newConfigurationOfTheSelectedTestcaseOpensInItsEditor() throws Exception {
        try (DesktopSite site = new DesktopSite()) {
            WptRepository repository = newRepository(new File(Files.createTempDirectory("load").toFile(), "load.wpt"));
            try {
                HTTPTestCase testcase = site.record(repository, "Shop");
                NavigatorView navigator = select(repository, testcase);
                IEditorPart editor = ui(() -> {
                    navigator.handleNewProfile();
                    return navigator.getSite().getPage().getActiveEditor();
                });
                LoadProfile profile = repository.getProfileList().get(0);
                assertSame(testcase, profile.getEntry(0).getTestcase());
                waitFor(() -> uiTrue(() -> ((LoadtestConfigEditor) editor).getLoadtest() == profile), 10000);
                assertEquals(1, profile.getNumberEntries());
            } finally {
                RepositoryManager.getInstance().closeWithoutSave(repository);
            }
        }
    }
}
