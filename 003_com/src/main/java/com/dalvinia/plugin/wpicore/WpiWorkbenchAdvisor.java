package com.dalvinia.plugin.wpicore;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective;

/**
 * The workbench of the desktop program: opens its windows on the program's perspective and keeps
 * the window layout between runs.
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
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WpiWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PeltaNorPerspective.ID;
    }
}
