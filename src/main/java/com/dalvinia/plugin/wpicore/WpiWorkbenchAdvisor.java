package com.dalvinia.plugin.wpicore;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.TerminateCloudEnginesDialog;
import com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective;
import com.dalvinia.repository.RepositoryManager;

/**
 * The workbench of the desktop program: opens its windows on the program's perspective and keeps
 * the window layout between runs. Cloud engines still running are offered for termination when it
 * closes, and the open repositories are saved.
 */
public class WpiWorkbenchAdvisor extends WorkbenchAdvisor {

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        configurer.setSaveAndRestore(true);
        WpiCore.getDefault().workbenchStarting(configurer.getWorkbench());
    }

    @Override
    public void postStartup() {
        WpiCore.getDefault().workbenchStarted();
    }

    @Override
    public boolean preShutdown() {
        if (EngineConfigurationManager.INSTANCE.getCloudEngineManager().getUnterminatedCloudConfigurationCount() > 0)
            new TerminateCloudEnginesDialog(getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getShell(),
                TerminateCloudEnginesDialog.AT_SHUTDOWN).open();
        return super.preShutdown();
    }

    /**
     * Saves and closes the open repositories, releasing their locks, under a progress dialog. It
     * follows the editors' save and the keeping of the window layout, whose navigator lists the
     * repositories to reopen at the next start.
     */
    @Override
    public void postShutdown() {
        RepositoryManager.getInstance().close();
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WpiWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PeltaNorPerspective.ID;
    }
}
