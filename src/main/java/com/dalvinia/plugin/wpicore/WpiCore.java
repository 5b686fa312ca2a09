package com.dalvinia.plugin.wpicore;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.WpiUtils;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.product.ApplicationModeDialog;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.view.ViewManager;
import com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor;
import com.dalvinia.plugin.wpicore.wizards.agentlogmerger.AgentLogMerger;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationModeListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.WorkbenchTitleManager;
import com.peltanor.wptwebservice.WebServiceHub;

/**
 * The plug-in class of the desktop program ("com.dalvinia.wpicore"): the shared instance through
 * which the views, editors and preference pages reach their dialog settings, preferences, log,
 * help pages and clipboard.
 */
public class WpiCore extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.dalvinia.wpicore"; //$NON-NLS-1$

    /** The plug-in holding the manual; its help context ids start with this id. */
    public static final String WPI_HELP_PLUGIN_ID = "com.dalvinia.analyzer.help"; //$NON-NLS-1$

    public WpiCore() {
        _default = this;
    }

    public static WpiCore getDefault() {
        return _default;
    }

    /**
     * Sets up what the plug-in's classes rely on: the utilities' settings, preferences, workspace,
     * log and licence listeners (this plug-in holds them and their config folder), the repositories'
     * saving, the recorder, and the web service hub through which the report editors and the
     * real-browser recorder are served. What needs the workbench follows through the workbench
     * advisor.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        _default = this;
        _utils = new WpiUtils();
        _utils.start(context);
        RepositoryManager.getInstance().initializeSaveManager(new CoreRepoSaveManager());
        try {
            Recorder.initialize();
        } catch (Exception e) {
            Debug.log.out("WpiCore.start() - the recorder did not start", e); //$NON-NLS-1$
        }
        WebServiceHub.start(true, true, false);
    }

    /**
     * Hands the workbench and its display to the classes that reach them through it, and the
     * application mode its dialog, before the first window opens.
     */
    void workbenchStarting(IWorkbench workbench) {
        AsyncUpdater.getInstance().setDisplay(workbench.getDisplay());
        ColorCache.initialize(workbench.getDisplay());
        EditorManager.getInstance().setWorkbench(workbench);
        EditorManager.initRepositoryListener(workbench);
        ViewManager.getInstance().setWorkbench(workbench);
        // the mode the window opens in, asked of the user unless remembered or licensed Pro
        ApplicationMode.getInstance().setHandler(new ApplicationModeDialog((Shell) null));
    }

    /**
     * Once the window is open: the SSL notice, the window title following the application mode,
     * the welcome page unless the user turned it off, and the start checks for support expiry and a
     * new release.
     */
    void workbenchStarted() {
        SSLDialog.getInstance().setWorkbench(getWorkbench());
        WPWelcomeEditor.startup();
        // the wizard merging the logs the server agents of a finished test hold
        AgentLogMerger.initialize();
        final Display display = getWorkbench().getDisplay();
        ApplicationMode.getInstance().addListener(new ApplicationModeListener() {
            public void modeChanged(ApplicationMode.Mode mode) {
                display.asyncExec(new Runnable() {
                    public void run() {
                        WorkbenchTitleManager.getInstance().updateWindowTitle();
                    }
                });
            }
        });
        Thread checks = new Thread("Start checks") { //$NON-NLS-1$
            public void run() {
                new SupportExpirationChecker().run();
                new NewReleaseChecker().run();
            }
        };
        checks.setDaemon(true);
        checks.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (_clipboard != null && !_clipboard.isDisposed())
            _clipboard.dispose();
        _clipboard = null;
        _utils.stop(context);
        super.stop(context);
    }

    /**
     * The section of the dialog settings with the name, made when it does not exist yet.
     */
    public IDialogSettings getSettings(String section) {
        IDialogSettings settings = getDialogSettings();
        IDialogSettings found = settings.getSection(section);
        if (found == null)
            found = settings.addNewSection(section);
        return found;
    }

    /**
     * The help system's reference to a page of the manual, e.g. "x/y.htm" gives
     * "/com.dalvinia.analyzer.help/Content/x/y.htm".
     */
    public static String getHelpHref(String page) {
        return "/" + WPI_HELP_PLUGIN_ID + "/Content/" + page; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The text of the diagnostics log, empty when no log file is written.
     */
    public String getDiagnosticsLogs() {
        StringBuilder logs = new StringBuilder();
        if (Debug.log instanceof FileAndConsoleLogger)
            ((FileAndConsoleLogger) Debug.log).copyLogContents(logs);
        return logs.toString();
    }

    /**
     * The clipboard of the workbench's display, made at the first use; it goes with the display
     * (in the display's thread), before stop runs in the framework's.
     */
    public synchronized Clipboard getClipboard() {
        if (_clipboard == null || _clipboard.isDisposed()) {
            _clipboard = new Clipboard(getWorkbench().getDisplay());
            getWorkbench().getDisplay().disposeExec(_clipboard::dispose);
        }
        return _clipboard;
    }

    /**
     * Tells the user that the recorder refused the proxy settings just saved and kept the ones it had.
     */
    public void notifyRecorderProxySettingsReverted() {
        final Display display = getWorkbench().getDisplay();
        display.asyncExec(new Runnable() {
            public void run() {
                IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
                MessageDialog.openWarning(window == null ? null : window.getShell(),
                    TextFactory.getText("WpiCore.proxySettingsReverted.title"), //$NON-NLS-1$
                    TextFactory.getText("WpiCore.proxySettingsReverted.message")); //$NON-NLS-1$
            }
        });
    }

    private static WpiCore _default;
    private Clipboard _clipboard;
    private WpiUtils _utils;
}
