package com.dalvinia.plugin.wpicore;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.TerminateCloudEnginesDialog;
import com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective;

/**
 * The workbench of the desktop program: opens its windows on the program's perspective and keeps
 * the window layout between runs. Cloud engines still running are offered for termination when it
 * closes.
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

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WpiWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PeltaNorPerspective.ID;
    }
}
