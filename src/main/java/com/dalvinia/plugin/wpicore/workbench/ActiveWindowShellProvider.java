package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Parents dialogs on the shell of the active workbench window, asked for at the moment the
 * dialog opens.
 */
public class ActiveWindowShellProvider implements IShellProvider {

    public static final ActiveWindowShellProvider INSTANCE = new ActiveWindowShellProvider();

    private ActiveWindowShellProvider() {
    }

    /**
     * @return the active workbench window's shell; without one, the display's active shell, or
     *         null (a top-level dialog) when no shell is active
     */
    public Shell getShell() {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null && window.getShell() != null && !window.getShell().isDisposed())
                return window.getShell();
        }
        Display display = Display.getCurrent();
        return display == null ? null : display.getActiveShell();
    }
}
