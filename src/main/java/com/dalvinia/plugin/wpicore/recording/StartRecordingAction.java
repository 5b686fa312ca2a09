/*
 * Menu and toolbar action that starts a recording into a repository, either at once with default
 * settings or after a settings dialog. The workbench supplies the window through
 * init(IWorkbenchWindow), the IAction through init(IAction) and the current selection through
 * selectionChanged. getTargetRepository uses the selection and the window to pick a repository,
 * and refreshState enables the action from that repository and the application state.
 * startRecording uses _window for every dialog shell, so the window must be set before it runs.
 * The pulldown menu offers two entries, each a RecordingStarter that calls startRecording with or
 * without the dialog.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.RecordCommand;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.BaseMenuCreator;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.wizards.proxy.FirstRecordingWizard;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.NameManager;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PartInitException;

/**
 * Responsible for creating the menu contribution & launching the wizard.
 *
 * Implemented with IWorkbenchWindowPulldownDelegate2, whose init(IWorkbenchWindow)
 * supplies the workbench window used to locate the target repository.
 *
 */
public class StartRecordingAction extends BaseMenuCreator implements IWorkbenchWindowPulldownDelegate2, IActionDelegate2, AppStateListener
{
    /** Action context */
    private IAction _action;

    /** Selected repository element. */
    private IRepositoryElementSelection _selection;

    /** Active window */
    private IWorkbenchWindow _window;

    /**
     * Simple nil-arg ctor
     */
    public StartRecordingAction()
    {
    }

    /*
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(final IAction action)
    {
        // A plain click records with the default settings; the settings dialog still appears when
        // no target repository is found.
        startRecording(false);
    }

    /*
     * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
     */
    public void runWithEvent(IAction action, Event event)
    {
        run(action);
    }

    /**
     * Initiate recording, optionally with a dialog box.
     *
     * @param   show_dialog  true to always ask for the recording settings
     */
    public void startRecording(final boolean show_dialog)
    {
        /*
         * If the proxy isn't configured, make sure to do that before recording
         */
        if (ProxyConfigurationManager.getInstance().getDefaultConfiguration() == null)
        {
            // With no default proxy configuration the first-recording wizard runs first; if the
            // user does not finish it, no recording starts.
            final FirstRecordingWizard wizard = new FirstRecordingWizard();
            new WpiWizardDialog(_window.getShell(), wizard).open();

            if (!wizard.isFinished())
            {
                return;
            }
        }

        /*
         * Gather or ask what the destination repo/testcase pair should be and what network speed to use
         */
        Repository repository;
        String testcase_name;

        // These defaults are used when no dialog is shown; the dialog branch replaces all of them
        // with the user's choices.
        NetworkSpeedSetting network_speed = NetworkSpeedSettingManager.getInstance().getRecordDefaultSetting();
        Set<String> domain_allows = StartRecordingDialog.getDefaultDomainAllows();
        Set<String> domain_denies = StartRecordingDialog.getDefaultDomainDenies();

        repository = getTargetRepository();
        // Example: with nothing selected, no repository selected in a navigator view and two
        // repositories loaded, getTargetRepository returns null and the dialog opens even for a
        // plain Record. Cancelling it returns before anything is recorded.
        if (show_dialog || repository == null)
        {
            final StartRecordingDialog dialog = new StartRecordingDialog(_window.getShell(), _selection);
            if (dialog.open() == Dialog.CANCEL)
                return;
            repository = dialog.getSelectedRepository();
            network_speed = dialog.getSelectedNetworkSpeed();
            testcase_name = dialog.getTestcaseName();
            domain_allows = dialog.getDomainAllowList();
            domain_denies = dialog.getDomainDenyList();
        }
        else
        {
            // Without the dialog, NameManager supplies the test case name from the localized
            // recording label and the repository's existing test case list.
            testcase_name = NameManager.getInstance().getNewItemNameForInsertionInto(
                            TextFactory.getText("recording"),
                            repository.getTestcaseList());
        }

        /*
         * Record!
         */
        new RecordCommand(testcase_name, repository, network_speed, domain_allows, domain_denies).execute();

        /*
         * Launch the editor
         */
        try
        {
            // The editor opens after the RecordCommand has run; if it fails to open, the error is
            // only logged and the browser setup below still happens.
            EditorManager.getInstance().openWPEditor(repository, testcase_name);
        }
        catch (final PartInitException e)
        {
            Debug.log.out("StartReplayBaseAction.run() - unable to open editor", e);
        }

        /*
         * Apply settings to our browser
         */
        Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();

        /*
         * Hand the browser to the recorder and launch it if configured to do so.
         */
        final Recorder recorder = Recorder.getInstance();
        
        // The browser is handed to the recorder whether or not it is launched;
        // BrowserLaunchSynchronizer launches it only when the launch-browser property is set.
        recorder.setBrowser(browser);
        if (SystemProperties.getInstance().isLaunchBrowser())
            BrowserLaunchSynchronizer.configureAndLaunchBrowser(browser, recorder);
    }

    /*
     * @see com.dalvinia.jface.BaseMenuCreator#populateMenu(org.eclipse.swt.widgets.Menu)
     */
    @Override
    protected void populateMenu(Menu menu)
    {
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(TextFactory.getText("StartRecording.record"));
        // Both entries call startRecording; the first shows the settings dialog only when needed,
        // the second always shows it.
        item.addSelectionListener(new RecordingStarter(false));

        new MenuItem(menu, SWT.SEPARATOR);

        item = new MenuItem(menu, SWT.NONE);
        item.setText(TextFactory.getText("StartRecording.config"));
        item.addSelectionListener(new RecordingStarter(true));
    }

    /*
     * @see com.dalvinia.plugin.wpicore.AppStateListener#applicationStateChanged(com.dalvinia.plugin.wpicore.AppState)
     */
    public void applicationStateChanged(AppState state)
    {
        refreshState(state);
    }

    /**
     * Enables the action when the target repository is writable and the application is idle.
     *
     * @param state  current application state
     */
    private void refreshState(AppState state)
    {
        // There is nothing to update before init(IAction) has supplied the action, or after
        // dispose has cleared it.
        if (_action == null)
            return;

        Repository repository = getTargetRepository();
        // Enabled only while the application is IDLE, and then only if the target repository is
        // writable or none was found, since the dialog will ask for one. Example: IDLE with a
        // read-only repository selected gives disabled; IDLE with no repository gives enabled.
        _action.setEnabled((repository == null || repository.isWriteEnabled()) && state == AppState.IDLE);
    }

    /**
     * @return target repository
     */
    private Repository getTargetRepository()
    {
        Repository repository = null;
        // Tries three sources in order: the current selection's repository, then the repository
        // selected in the best navigator view for the window, then the only repository if exactly
        // one is loaded.
        if (_selection != null)
        {
            repository = _selection.getRepository();
        }
        if (repository == null)
        {
            final NavigatorView view = NavigatorManager.findBestNavigatorView(_window);
            if (view != null)
                repository = view.getSelectedRepo();
        }
        if (repository == null)
        {
            final List<Repository> repositories = RepositoryManager.getInstance().getRepositoryList();
            // Zero or several loaded repositories leave the result null, which makes
            // startRecording show the dialog.
            if (repositories.size() == 1)
                repository = repositories.get(0);
        }
        return (repository);
    }

    /*
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        // Cleared first so that a selection which is not a repository element drops any earlier
        // selection instead of keeping it.
        _selection = null;
        if (selection instanceof IRepositoryElementSelection)
            _selection = (IRepositoryElementSelection) selection;
        refreshCurrentState();
    }

    /**
     * Refresh state using the current app state
     */
    private void refreshCurrentState()
    {
        refreshState(AppStateMonitor.getInstance().getState());
    }

    /*
     * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
     */
    public void init(IAction action)
    {
        _action = action;

        // Registered here and removed in dispose, so applicationStateChanged keeps the enabled
        // state current between selection changes.
        AppStateMonitor.getInstance().addAppStateListener(this);

        refreshCurrentState();
    }

    /*
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(final IWorkbenchWindow window)
    {
        _window = window;
    }

    /*
     * @see org.eclipse.ui.IActionDelegate2#dispose()
     */
    public void dispose()
    {
        // Fields are cleared so that refreshState stops updating the action after disposal.
        AppStateMonitor.getInstance().removeAppStateListener(this);
        _window = null;
        _action = null;
        _selection = null;
    }

    /**
     * Menu item listener that starts a recording, with or without the settings dialog.
     */
    class RecordingStarter extends SelectionAdapter
    {
        /**
         * Fixed for each menu item: false for the plain record entry, true for the configure
         * entry.
         */
        private boolean _show_dialog;

        /**
         * @param   show_dialog  true to ask for the recording settings first
         */
        public RecordingStarter(boolean show_dialog)
        {
            _show_dialog = show_dialog;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            startRecording(_show_dialog);
        }
    }

}
