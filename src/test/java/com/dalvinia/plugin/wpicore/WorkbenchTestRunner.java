package com.dalvinia.plugin.wpicore;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the in-workbench test classes (system property wpicore.tests) once the workbench window is
 * open, writes their outcome to the file wpicore.tests.result and closes the workbench.
 */
public class WorkbenchTestRunner implements IStartup {

    /** Runs the task in the display's thread and hands back its result, or throws what it threw. */
    @SuppressWarnings("unchecked")
    public static <T> T ui(Callable<T> task) throws Exception {
        Object[] out = new Object[2];
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            try {
                out[0] = task.call();
            } catch (Throwable e) {
                out[1] = e;
            }
        });
        if (out[1] instanceof Error)
            throw (Error) out[1];
        if (out[1] != null)
            throw (Exception) out[1];
        return (T) out[0];
    }

    public void earlyStartup() {
        try (PrintStream out = new PrintStream(new FileOutputStream(System.getProperty("wpicore.tests.result")), true, "UTF-8")) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> WindowUser.answerModeDialogs(PlatformUI.getWorkbench().getDisplay()));
            for (String name : System.getProperty("wpicore.tests").split(",")) {
                Result result;
                try {
                    result = new JUnitCore().run(getClass().getClassLoader().loadClass(name));
                } catch (Throwable e) {
                    out.println("FAILED " + name + ": " + e);
                    continue;
                }
                // the windows a class left open are closed before the next one starts
                ui(() -> {
                    Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
                    for (Shell shell : window.getDisplay().getShells())
                        if (shell != window && shell.isVisible())
                            shell.close();
                    return null;
                });
                Thread.sleep(1000);
                out.println((result.wasSuccessful() ? "OK " : "FAILED ") + name + " " + result.getRunCount());
                for (Failure failure : result.getFailures())
                    out.println(failure.getTestHeader() + "\n" + failure.getTrace());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
        }
    }
}
