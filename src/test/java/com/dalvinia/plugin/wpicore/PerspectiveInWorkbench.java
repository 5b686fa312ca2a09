package com.dalvinia.plugin.wpicore;

import static com.dalvinia.plugin.wpicore.WorkbenchTestRunner.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective;

/**
 * In the workbench (DesktopWorkbenchTest, which runs every *InWorkbench class there; UI work goes
 * through WorkbenchTestRunner.ui): the window opens on the program's perspective with its views.
 */
public class PerspectiveInWorkbench {

    @Test
    public void windowShowsThePerspectiveAndItsViews() throws Exception {
        IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage());
        assertEquals(PeltaNorPerspective.ID, ui(() -> page.getPerspective().getId()));
        for (String view : new String[] { "navigator.NavigatorView", "status.StatusView", "content.ContentView",
                "playback.ReplayView", "view.engines.EnginesView", "view.statistics.StatisticsView" })
            assertNotNull(view, ui(() -> page.showView("com.dalvinia.plugin.wpicore." + view)));
    }
}
