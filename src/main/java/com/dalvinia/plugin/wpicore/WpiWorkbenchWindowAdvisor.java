package com.dalvinia.plugin.wpicore;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.dalvinia.swt.WorkbenchTitleManager;

/**
 * A window of the desktop program: menu bar, tool bar and status line, titled by the program's
 * application mode.
 */
public class WpiWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    public WpiWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new WpiActionBarAdvisor(configurer);
    }

    @Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(1200, 800));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(true);
        WorkbenchTitleManager.getInstance().setConfigurer(configurer);
        WorkbenchTitleManager.getInstance().updateWindowTitle();
    }
}
