/*
 * Builds a bandwidth load test through a multi-page wizard. The user picks a writable repository,
 * chooses to type, record or review a URL, and selects the target server; an engine page appears
 * only when no cloud accounts exist, and then the load is sized. On finish, a generated testcase
 * and load profile are added to the repository, opened in the load test editor, and the engines
 * are enabled. Listeners installed in setContainer commit or revert page state as the user moves,
 * and pass the repository, recordings, transaction and connectivity forward. getNextPage reroutes
 * the linear page order by the toggle choice. Server checks run as a background Future that is
 * awaited before any forward move or finish.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.jface.progress.ProgressTasks;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.io.PublicServerOwnershipValidator;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.RepositorySelectionPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.workbench.jobs.CloudEngineEnableJob;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeDeniedException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.events.SourceDisposer;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.Utils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class BandwidthTestWizard extends Wizard
{
    /**
     * Requires a non-null workbench page; the selection may be null. The VU cap is computed first
     * because the ownership configuration request and, later, estimateMaximumEngineSpeed in
     * addPages both depend on it.
     */
    public BandwidthTestWizard(IWorkbenchPage page, IRepositoryElementSelection repo_selection)
    {
        Assert.isNotNull(page);
        _page = page;
        _repo_selection = repo_selection;
        _form_toolkit_factory = new FormToolkitCreator(this);

        // Capture how many vusers are possible
        if (ApplicationMode.getInstance().getCurrentMode() == ApplicationMode.Mode.DEMO)
        {
            // Demo mode uses a fixed cap of 25 VUs instead of asking the privilege manager.
            _max_vus = 25;
        }
        else
        {
            _max_vus = PrivilegeManager.getInstance().getMaxLoadtestVUs(false);
        }
        // Stays null if the privilege lookup throws or returns no configuration, and a null
        // validator makes backgroundValidateSelection skip server checks entirely.
        PublicServerOwnershipValidator validator = null;
        try
        {
            validator = createServerValidator(PrivilegeManager.getInstance().getDomainOwnershipConfiguration(_max_vus,
                            false));
        }
        catch (PrivilegeDeniedException cantHappen)
        {
            Debug.log.out("BandwidthTestWizard - denied test with immediately after approving user limit", cantHappen);
        }
        _server_access_validator = validator;

        // checkBackgroundValidationStatus hands the container to
        // ProgressTasks.waitWithProgressBar, so the dialog is asked to provide a progress monitor.
        setNeedsProgressMonitor(true);
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_BANDWIZ);
    }

    /**
     * A null ownership configuration yields a null validator, which disables background selection
     * checks; otherwise the validator uses a network context built from the default proxy
     * settings.
     */
    private static PublicServerOwnershipValidator createServerValidator(DomainOwnershipConfiguration doc)
    {
        if (doc == null)
        {
            return null;
        }
        NetworkContext netctx = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
        return new PublicServerOwnershipValidator(null, doc, netctx);
    }

    /**
     * Returns the selection's repository if it is writable, else the first writable repository in
     * the manager's list, else null. With null, the repository page starts without a preselection.
     */
    private Repository getBestRepository()
    {
        // Prefer the user's current selection
        if (_repo_selection != null)
        {
            Repository repo = _repo_selection.getRepository();
            if (repo.isWriteEnabled())
            {
                return repo;
            }
        }

        // Otherwise choose another
        for (Iterator<Repository> it = RepositoryManager.getInstance().getRepositoryList().iterator(); it.hasNext();)
        {
            Repository repo = it.next();
            if (repo.isWriteEnabled())
            {
                return repo;
            }
        }
        return null;
    }

    /**
     * Looks up text keys built from the page name; for a page named "selectServer" the keys are
     * "BandwidthTestWizard.selectServer.title" and ".description". Only the title has a fallback
     * (TITLE); the description key is read unconditionally.
     */
    private static void configureDefaultText(IWizardPage wizpage)
    {
        String title_key = "BandwidthTestWizard." + wizpage.getName() + ".title";
        String title;
        if (TextFactory.isTextExists(title_key))
        {
            title = TextFactory.getText(title_key);
        }
        else
        {
            title = TITLE;
        }
        wizpage.setTitle(title);
        String description = TextFactory.getText("BandwidthTestWizard." + wizpage.getName() + ".description");
        wizpage.setDescription(description);
    }

    /**
     * The order of addPage calls defines the linear sequence that super.getNextPage follows:
     * repoSelect, urlSelectionType, selectServer, nocloud, selectUrl, selectEngines. getNextPage
     * departs from that order according to the toggle choice.
     */
    @Override
    public void addPages()
    {
        // First, choose an available repository
        _repo_selection_page = new RepositorySelectionPage("repoSelect", _form_toolkit_factory);
        _repo_selection_page.configureText("BandwidthTestWizard.repo_select");
        _repo_selection_page.setNeedWritableRepository(true);
        _repo_selection_page.setPageCompleteWhenFileSelected(true);
        // Preselecting a writable repository lets the user continue without choosing one when a
        // usable repository exists.
        Repository initial_repo = getBestRepository();
        if (initial_repo != null)
        {
            _repo_selection_page.setSelectedRepository(initial_repo);
        }
        addPage(_repo_selection_page);

        // Choose which plan to take
        _url_selection_page_picker = new ToggleWizardPage("urlSelectionType", null, ".manual", ".record", ".choose");
        _url_selection_page_picker.configureText("BandwidthTestWizard.url_selection_type");
        _url_selection_page_picker.addSelectionListener(new ButtonUpdateListener(this));
        addPage(_url_selection_page_picker);

        // Choose the test destination
        _select_server = new SelectServerPage("selectServer", this.estimateMaximumEngineSpeed());
        configureDefaultText(_select_server);
        addPage(_select_server);

        // Inform users if they have no engines available
        _no_cloud_accounts = new NoCloudOptionPage("nocloud", _cloud_accounts, _form_toolkit_factory);
        // This page and the load configuration page receive the same _cloud_accounts model.
        // getNextPage skips this page whenever that model is not empty.
        addPage(_no_cloud_accounts);

        // Retrieves a testcase by capturing it from the browser
        _existing_recorded_url_selection_page = new RecordedUrlSelectionPage("selectUrl");
        configureDefaultText(_existing_recorded_url_selection_page);
        addPage(_existing_recorded_url_selection_page);

        // Lets the user choose the size of the test
        _load_config_page = new LoadConfigurationSetupPage("selectEngines", _cloud_accounts);
        configureDefaultText(_load_config_page);
        addPage(_load_config_page);
    }

    /**
     * Finishing is allowed only on the load configuration page and only once it reports complete.
     * It is false before a container is attached.
     */
    @Override
    public boolean canFinish()
    {
        IWizardContainer container = getContainer();
        if (container == null)
        {
            return false;
        }
        return container.getCurrentPage() == _load_config_page && _load_config_page.isPageComplete();
    }

    /**
     * Steps run in order: wait for the server check, show the engines view, prepare engines,
     * create the testcase and profile, open the editor, then enable engines. Returning false at
     * any step keeps the wizard open.
     */
    @Override
    public boolean performFinish()
    {
        if (!this.checkBackgroundValidationStatus())
        {
            return false;
        }

        try
        {
            _page.showView("com.dalvinia.plugin.wpicore.view.engines.EnginesView");

            // A null list aborts the finish. An empty list means no engines need enabling, so the
            // run reminder is shown at once.
            List to_enable = _load_config_page.prepareEngines();
            if (to_enable == null)
            {
                return false;
            }

            // Add the testcase and load profile to the desired repository
            _repo_selection_page.checkRepositoryRegistered();
            // createProfile runs while the editor input is being built, so the testcase and
            // profile are added to _repo before openEditor is called. The editor is then located
            // by the new profile's name.
            IEditorPart editor = _page.openEditor(new LoadtestConfigEditorInput(_repo.getFilePath(), createProfile()
                            .getName()), "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");
            final Display display = _page.getWorkbenchWindow().getWorkbench().getDisplay();
            // Holds null when the opened editor is some other type, in which case the job is
            // scheduled without a completion listener.
            final LoadtestConfigEditor editor_instance = editor instanceof LoadtestConfigEditor ? (LoadtestConfigEditor) editor
                            : null;
            // With engines to enable, the run reminder waits for the enable job. It is shown only
            // if the job's result is OK.
            if (!to_enable.isEmpty())
            {
                CloudEngineEnableJob job = new CloudEngineEnableJob(to_enable);
                job.setUser(true);
                if (editor_instance == null)
                {
                    // Nothing to notify afterwards
                    job.schedule();
                }
                else
                {
                    // When the engine is updated, remind the user to click run
                    job.addJobChangeListener(new JobChangeAdapter()
                    {
                        @Override
                        public void done(IJobChangeEvent event)
                        {
                            // Job listeners are not guaranteed to run on the UI thread, so the
                            // tooltip work is posted to the display with asyncExec.
                            if (event.getResult().isOK())
                            {
                                display.asyncExec(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showRunWhenReadyNotification(editor_instance);
                                    }
                                });
                            }
                        }
                    });
                    job.schedule();
                }
            }
            else
            {
                // No engines to enable, so remind the user to click run now
                showRunWhenReadyNotification(editor_instance);
            }
            return true;
        }
        catch (PartInitException ex)
        {
            // An editor that fails to initialise is reported in an error dialog, and the wizard
            // stays open.
            ErrorDialog.openError(getShell(), null, null, new Status(IStatus.ERROR, "com.dalvinia.wpicore", ex
                            .getLocalizedMessage(), ex));
            return false;
        }
    }

    /**
     * Shows a balloon tip on the editor's run button telling the user to press it. Nothing is
     * shown if the editor exposes no run button.
     */
    static void showRunWhenReadyNotification(LoadtestConfigEditor editor_instance)
    {
        ToolItem run_button = editor_instance.getRunButton();
        if (run_button == null)
        {
            // Can't do anything useful here
            return;
        }
        // The balloon uses the editor site's shell as its parent so it appears over the editor.
        ToolTip info = new ToolTip(editor_instance.getSite().getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
        info.setText(TextFactory.getText("BandwidthWizard.pressStart", new Object[] { run_button.getText() }));
        // NOTE: We can only aim for the button offset because the other widgets won't be laid
        // out
        Rectangle bounds = run_button.getBounds();
        // Aims at the centre of the button. For bounds x=100, width=40, y=4, height=20, the point
        // (120,14) in the tool bar's coordinates is mapped to display coordinates, because the
        // target control is null.
        info.setLocation(info.getDisplay().map(run_button.getParent(), null, bounds.x + bounds.width / 2,
                        bounds.y + bounds.height / 2));
        // Auto-hide is turned off so the tip stays until the user clicks it, and the selection
        // listener then disposes it.
        info.setAutoHide(false);
        info.setVisible(true);

        // Dispose of the tip once it is clicked
        info.addListener(SWT.Selection, SourceDisposer.INSTANCE);
    }

    /**
     * Creates and stores in _repo a testcase and a load profile, each with a name made unique
     * against the repository's existing names. It needs _txn, _repo and the load configuration
     * page's values to be set already.
     */
    private LoadProfile createProfile()
    {
        // First, create the testcase itself and add it to the repo
        String host_name = getHost(_txn.getRequest());
        HTTPTestCase tc = new HTTPTestCase(NameManager.getInstance().getItemName(
                        TextFactory.getText("BandwidthTestWizard.testcaseName", new Object[] { host_name }),
                        NameManager.getNames(_repo.getTestcaseList())));
        // Create enough connections to saturate the most number of VUs
        // Also, add in extra requests to mimic the bandwidth of a website
        int requests_per_connection = _load_config_page.getConnectionsPerUser();
        // The connections-per-user count also sets how many extra transactions go on the first
        // page below.
        tc.setNumberConnectionsPerHost(requests_per_connection);
        WebPage initial_page = new WebPage(this.createTransaction());
        // The first page holds one transaction plus twice the remaining connection count. With 4
        // connections per user, remaining is 3, giving 6 extra and 7 transactions in total.
        int remaining_requests_per_connection = requests_per_connection - 1;
        int remaining_requests = remaining_requests_per_connection << 1;
        // The post-decrement runs the body exactly remaining_requests times. A zero or negative
        // count adds nothing.
        while (remaining_requests-- > 0)
        {
            initial_page.add(new CompositeWrapper(this.createTransaction()));
        }
        tc.add(initial_page);
        // A second page with a single transaction follows the first page.
        tc.add(new WebPage(this.createTransaction()));
        // Both the restart and run-to indices point at the first page, and both overrides are
        // enabled so these settings take effect.
        tc.setRestartPageIndex(0);
        tc.setOverrideRestartPage(true);
        tc.setRuntoPageIndex(0);
        tc.setOverrideRuntoPage(true);
        tc.setConfigured(true);
        tc.setKeepUserStateAfterLoop(true);
        _repo.addTestcase(tc);

        LoadProfile lp = new LoadProfile(NameManager.getInstance().getItemName(
                        TextFactory.getText("BandwidthTestWizard.loadtestName", new Object[] { host_name }),
                        NameManager.getNames(_repo.getProfileList())));
        // The entry runs with no think time, no start delay, unlimited network speed and random
        // start, so transactions go out as fast as the engines allow.
        LoadProfileEntry profile_entry = new LoadProfileEntry(tc);
        profile_entry.setThinkTimeGenerator(new NoTTG());
        profile_entry.setDelayMs(0);
        profile_entry.setSpeed(NetworkSpeedSettingManager.UNLIMITED);
        profile_entry.setStartMode(LoadProfileEntry.StartMode.RANDOM);
        lp.add(profile_entry);
        // Target 5+ minutes for the bandwidth test
        Duration est_duration = Utils.max(TARGET_TEST_DURATION, new Duration((long) Math.ceil(Duration.Unit.MINUTES
                        .convert(_load_config_page.getEstimatedTransactionDurationMs(), Duration.Unit.MILLISECONDS)),
                        Duration.Unit.MINUTES));
        int users = _load_config_page.getUsers();
        // The VU profile is sized from the user count chosen on the load configuration page, and
        // the same estimated duration is passed twice.
        lp.setVUProfile(new VUProfileStep(users, 1, est_duration, est_duration, users, true, true));
        // The duration is the larger of TARGET_TEST_DURATION and the estimated transaction time
        // converted to minutes and passed through Math.ceil. An estimate of 420000 ms gives 7
        // minutes, while 60000 ms gives the 5-minute floor.
        lp.setTestDurationConfiguration(new FixedDurationConfiguration(est_duration));
        lp.setSamplePeriod(TARGET_TEST_SAMPLE_PERIOD);
        lp.setMetricCollectionConfig(MetricCollectionConfiguration.createBandwidthTestCollectionConfiguration());
        // Only one error page is kept. The recorded error count is raised to at least
        // ERROR_DESCRIPTION_LIMIT, but a larger existing value is left as it is.
        lp.setMax_recorded_error_pages(ERROR_PAGE_LIMIT);
        if (lp.getMaxRecordedErrors() < ERROR_DESCRIPTION_LIMIT)
        {
            lp.setMax_recorded_errors(ERROR_DESCRIPTION_LIMIT);
        }
        _repo.addProfile(lp);
        return lp;
    }

    /**
     * Lower bound on the test duration; longer transaction estimates extend the test.
     */
    private static final Duration TARGET_TEST_DURATION = new Duration(5, Duration.Unit.MINUTES);
    /**
     * Sampling interval applied to the generated load profile.
     */
    private static final Duration TARGET_TEST_SAMPLE_PERIOD = new Duration(10, Duration.Unit.SECONDS);
    /** The minimum number of recorded errors to collect. */
    private static final int ERROR_DESCRIPTION_LIMIT = 100;
    /** The maximum number of error pages to remember. */
    private static final int ERROR_PAGE_LIMIT = 1;

    // User selected values
    Repository _repo;
    private final IRepositoryElementSelection _repo_selection;
    RepositorySelectionPage _repo_selection_page;
    ToggleWizardPage _url_selection_page_picker;
    SelectServerPage _select_server;
    NoCloudOptionPage _no_cloud_accounts;
    RecordedUrlSelectionPage _existing_recorded_url_selection_page;
    LoadConfigurationSetupPage _load_config_page;
    /**
     * The transaction chosen during the wizard, stored through setTransaction. createTransaction
     * and createProfile dereference it, so it must be set before the load page is reached or the
     * wizard finishes.
     */
    HttpTransaction _txn;
    String _host_selection;
    /**
     * Stored through setConnectivity and passed on to the no-cloud and load configuration pages
     * when they are entered going forward.
     */
    private ServerTestConnectivity _connectivity;
    private final FormToolkitCreator _form_toolkit_factory;
    /**
     * A single account model given to both the no-cloud page and the load configuration page, and
     * consulted by getNextPage.
     */
    private final CloudAccountModel _cloud_accounts = new CloudAccountModel();
    /**
     * When non-null, this set collection overrides the repository-derived recordings returned by
     * getRecordings.
     */
    private Collection<HTTPTestCase> _recordings;
    /**
     * Null when no ownership configuration was available, which disables background selection
     * checks.
     */
    final PublicServerOwnershipValidator _server_access_validator;
    /**
     * The latest server check. It is replaced, and its predecessor cancelled, on each
     * backgroundValidateSelection call, and it is not cleared after being read.
     */
    private Future<DetailedError> _selection_validation_task;
    private final int _max_vus;
    private final IWorkbenchPage _page;
    /**
     * Resolved once, when the class initialises. It serves as the fallback page title.
     */
    public static final String TITLE = TextFactory.getText("BandwidthTestWizard.title");

    /**
     * Each call returns a new transaction filled from _txn's request, response, metrics and secure
     * flag. When the URL page asks for it and the request still carries Accept-Encoding, a
     * header-removal filter is added to that transaction.
     */
    private HttpTransaction createTransaction()
    {
        HttpTransaction rval = new HttpTransaction();
        rval.setRequest(_txn.getRequest());
        rval.setResponse(_txn.getResponse());
        rval.setMetrics(_txn.getMetrics());
        rval.setSecure(_txn.isSecure());

        // Does this special configuration require Accept-Encoding removal
        if (_existing_recorded_url_selection_page.willRemoveAcceptEncoding())
        {
            // Is the header still present?
            if (_txn.getRequest().getHeaders().findHeaderByID(HeaderID.ACCEPT_ENCODING) >= 0)
            {
                // It is, so hook in a filter to remove it
                rval.getFilters().addFilter(
                                new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING,
                                                50));
            }
        }

        return rval;
    }

    @Override
    public void setContainer(IWizardContainer container)
    {
        // Listeners are added on each call, and only for container types the code recognises. A
        // null container gets nothing.
        super.setContainer(container);
        if (container instanceof WizardDialog)
        {
            ((WizardDialog) container).addPageChangingListener(new LazySelectionValidator());
        }
        else if (container instanceof WpiWizardDialog2)
        {
            ((WpiWizardDialog2) container).addPageChangingListener(new LazySelectionValidator());
        }
        else if (container != null)
        {
            // Other container types still get the page-changed listener below if they provide page
            // changes, but forward moves are then not blocked by failed server checks.
            Debug.log.out("BandwidthTestWizard.setContainer - unable to initialize selection validator for container type: "
                            + container.getClass());
        }
        // Without IPageChangeProvider no PageInitializer is installed, so pages are never
        // completed, reverted or fed data.
        if (!(container instanceof IPageChangeProvider))
        {
            return;
        }
        ((IPageChangeProvider) container).addPageChangedListener(new PageInitializer(container.getCurrentPage()));
    }

    /**
     * PageChangedEvent carries only the new page, so this listener remembers the previous one. It
     * decides direction by comparing the previous page's next page with the new page.
     */
    class PageInitializer implements IPageChangedListener
    {
        private IWizardPage _current_page;

        public PageInitializer(IWizardPage currentPage)
        {
            _current_page = currentPage;
        }

        @Override
        public void pageChanged(PageChangedEvent evt)
        {
            IWizardPage newPage = (IWizardPage) evt.getSelectedPage();
            // The first notification only records the page, because there is no page to leave yet.
            if (_current_page != null)
            {
                // Recording is stopped on any departure from the URL page, whether forward or
                // back.
                if (_current_page == _existing_recorded_url_selection_page)
                {
                    // Be sure to stop recording before leaving the page
                    _existing_recorded_url_selection_page.stopRecording();
                }
                // Going forward commits the page being left and prepares the page being entered.
                // Any other move reverts the page being entered, if that page is completable.
                if (_current_page.getNextPage() == newPage)
                {
                    // Only set up the new page's content if the user is going forward
                    if (_current_page instanceof CompletablePage)
                    {
                        // Commit the changes made on the page being left
                        ((CompletablePage) _current_page).complete();
                    }
                    // _repo is fixed only when leaving the repository page forward, and it stays
                    // null until then.
                    if (_current_page == _repo_selection_page)
                    {
                        // We know which repo they want so use it from now on
                        _repo = _repo_selection_page.getRepository();
                    }

                    // Reviewing recordings is only possible when the repository has some
                    if (newPage == _url_selection_page_picker)
                    {
                        // This depends on _repo being set, which the forward move from the
                        // repository page (the page before the picker) guarantees. The review
                        // option is enabled only if the repository has testcases.
                        _url_selection_page_picker.setToggleOptionEnabled(URL_SELECTION_MODE_REVIEW,
                                        !BandwidthTestWizard.this._repo.getTestcaseList().isEmpty());
                    }

                    // The server page analyses the recordings from getRecordings together with the
                    // current transaction, which can still be null on the review path.
                    if (newPage == _select_server)
                    {
                        // Collect metadata about the test
                        _select_server.analyzeTestcases(getRecordings(), _txn);
                    }
                    else if (newPage == _no_cloud_accounts)
                    {
                        _no_cloud_accounts.setElectedConnectivity(getConnectivity());
                    }
                    else if (newPage == _existing_recorded_url_selection_page)
                    {
                        // Applies the host chosen through setSelectedHost before the page switches
                        // into the selected mode.
                        _existing_recorded_url_selection_page.setHostFilter(_host_selection);
                        switch (_url_selection_page_picker.getSelectedToggleOption())
                        {
                        case URL_SELECTION_MODE_MANUAL:
                        {
                            _existing_recorded_url_selection_page.switchToManualUrlEntryMode();
                            break;
                        }
                        case URL_SELECTION_MODE_REVIEW:
                        {
                            _existing_recorded_url_selection_page.setRecordings(getRecordings(), true);
                            break;
                        }
                        case URL_SELECTION_MODE_RECORD:
                        {
                            // Recording starts through asyncExec, so it begins after this
                            // page-change notification has returned.
                            getShell().getDisplay().asyncExec(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _existing_recorded_url_selection_page.recordNewTestcase();
                                }
                            });
                            break;
                        }
                        }
                    }
                    else if (newPage == _load_config_page)
                    {
                        // The load page gets the connectivity and transaction together with the
                        // server page's recorded and target bandwidth estimates, from which it
                        // sizes the load.
                        _load_config_page.setConnectivity(getConnectivity());
                        _load_config_page.setTransaction(_txn,
                                        _select_server.getEstimatedRecordingBandwidthToServer(),
                                        _select_server.getTargetBandwidth());
                    }
                }
                else
                {
                    // Going elsewhere than forward, so revert the page's state changes
                    if (newPage instanceof CompletablePage)
                    {
                        ((CompletablePage) newPage).revert();
                    }
                }
            }
            // Track the current page for next time
            _current_page = newPage;
        }
    }

    /**
     * Vetoes forward page changes while the latest server check has failed or the wait was
     * cancelled. Backward moves are never blocked.
     */
    class LazySelectionValidator implements IPageChangingListener
    {
        @Override
        public void handlePageChanging(PageChangingEvent event)
        {
            // A null current page means the dialog is showing its first page.
            IWizardPage currentPage = (IWizardPage) event.getCurrentPage();
            if (currentPage == null)
            {
                // First time through
                return;
            }

            if (currentPage.getNextPage() != event.getTargetPage())
            {
                // The user isn't going forward
                return;
            }
            // Setting doit to false cancels the page change, so the user stays on the page with
            // the error dialog shown.
            if (!checkBackgroundValidationStatus())
            {
                // The user will have been notified
                event.doit = false;
            }
        }
    }

    /**
     * Maps the page being left to the page that follows it. Review mode runs picker, selectServer,
     * nocloud (if no accounts), selectUrl, selectEngines. Record and manual modes run picker,
     * selectUrl, selectServer, nocloud (if no accounts), selectEngines.
     */
    @Override
    public IWizardPage getNextPage(IWizardPage next_page)
    {
        if (next_page == _url_selection_page_picker)
        {
            switch (_url_selection_page_picker.getSelectedToggleOption())
            {
            case URL_SELECTION_MODE_MANUAL:
            {
                return this._existing_recorded_url_selection_page;
            }
            case URL_SELECTION_MODE_RECORD:
            {
                return this._existing_recorded_url_selection_page;
            }
            case URL_SELECTION_MODE_REVIEW:
            {
                return this._select_server;
            }
            default:
            {
                // An unrecognised toggle value gives no next page, so the wizard cannot advance.
                return null;
            }
            }
        }
        else if (next_page == _existing_recorded_url_selection_page)
        {
            // The URL page's previous page is the picker only on the record or manual path, so the
            // server page follows it there.
            if (_existing_recorded_url_selection_page.getPreviousPage() == _url_selection_page_picker)
            {
                // From the url selection page, this is the short path
                return _select_server;
            }
        }
        next_page = super.getNextPage(next_page);
        // Skips the no-cloud page when engines are available. This also covers leaving the server
        // page, where the linear successor is that page.
        if (next_page == _no_cloud_accounts && !_cloud_accounts.isEmpty())
        {
            // If we have engines available, skip this page
            next_page = super.getNextPage(next_page);
        }
        // In record or manual mode the URL page was already shown before the server page, so the
        // linear order skips past it to the load page.
        if (next_page == _existing_recorded_url_selection_page)
        {
            if (_url_selection_page_picker.getSelectedToggleOption() != URL_SELECTION_MODE_REVIEW)
            {
                // This page was already visited before the server selection, so skip it
                next_page = super.getNextPage(next_page);
            }
        }
        return next_page;
    }

    /**
     * Called with the chosen transaction. Later steps read it as _txn.
     */
    void setTransaction(HttpTransaction txn)
    {
        this._txn = txn;
    }

    void setConnectivity(ServerTestConnectivity connect)
    {
        this._connectivity = connect;
    }

    /**
     * The host stored here becomes the URL page's host filter when that page is entered going
     * forward.
     */
    void setSelectedHost(String host)
    {
        this._host_selection = host;
    }

    ServerTestConnectivity getConnectivity()
    {
        return this._connectivity;
    }

    IWorkbenchPage getWorkbenchPage()
    {
        return this._page;
    }

    /**
     * Checks in priority order: recordings set through setRecordings, an empty set when no
     * repository is chosen yet, a shortcut from the original selection, and finally every testcase
     * in the repository.
     */
    Collection<HTTPTestCase> getRecordings()
    {
        if (_recordings != null)
        {
            return _recordings;
        }
        if (_repo == null)
        {
            return Collections.emptySet();
        }
        // Why have a long list to search when we already have relevant info?
        if (_repo_selection != null && _repo_selection.getRepository() == _repo)
        {
            // A testcase selection gives just its root testcase. If that is null, the method falls
            // through to the full repository list.
            if (_repo_selection instanceof iTestcaseSelection)
            {
                HTTPTestCase rval = ((iTestcaseSelection) _repo_selection).getRootTestcase();
                if (rval != null)
                {
                    return Collections.singleton(rval);
                }
            }
            else if (_repo_selection instanceof iLoadtestSelection)
            {
                LoadProfile lp = ((iLoadtestSelection) _repo_selection).getLoadProfile();
                if (lp != null)
                {
                    // The HashSet removes repeats when several load profile entries use the same
                    // testcase.
                    Set<HTTPTestCase> rval = new HashSet<HTTPTestCase>(lp.getNumberEntries() + 3);
                    for (LoadProfileEntry lpe : (List<LoadProfileEntry>) (List) lp.getEntries())
                    {
                        rval.add(lpe.getTestcase());
                    }
                    return rval;
                }
            }
        }
        // Default to everything already known to the repo
        return _repo.getTestcaseList();
    }

    /**
     * Overrides the repository-derived recordings until it is set again. A null value re-enables
     * the derivation.
     */
    void setRecordings(Collection<HTTPTestCase> recordings)
    {
        _recordings = recordings;
    }

    Repository getRepository()
    {
        return _repo;
    }

    /**
     * Returns true when there is no pending check or the check passed. It returns false after a
     * cancelled wait or a denial, in which case a non-modal error dialog is opened. Because the
     * task is kept, repeated calls give the same result until a new check replaces it.
     */
    boolean checkBackgroundValidationStatus()
    {
        if (_selection_validation_task == null)
        {
            return true;
        }
        DetailedError de;
        try
        {
            // Blocks with a progress bar in the wizard container until the Future finishes.
            de = ProgressTasks.waitWithProgressBar(getContainer(), _selection_validation_task, TextFactory
                            .getText("BandwidthTestWizard.validatingTask"), true);
        }
        catch (InterruptedException e)
        {
            // User cancelled
            return false;
        }
        catch (Exception e)
        {
            // Unexpected failures are logged and treated as a pass, so they never block
            // navigation.
            Debug.log.out("BandwidthTestWizard - unexpected exception retrieving last validation status");
            // Be lazy
            return true;
        }

        // The Callable returns null when the server connection is permitted.
        if (de == null)
        {
            return true;
        }

        // The dialog does not block on open because the wizard dialog is still active underneath
        // it.
        DetailedErrorDialog ded = new DetailedErrorDialog(getShell(), de);
        ded.setTextHeightHint(-1);
        // The wizard dialog is still active
        ded.setBlockOnOpen(false);
        ded.open();
        return false;
    }

    /**
     * Verifies the server connection meets current guidelines and license.
     * 
     * @param hostport the host
     * @param secure the flag to indicate secure server
     * @param append_path the url
     */
    void backgroundValidateSelection(final String hostport, final boolean secure, final String append_path)
    {
        // A new selection makes any earlier check obsolete. It is cancelled with interruption, so
        // its result is never read.
        if (_selection_validation_task != null)
        {
            // Previous task is stale now
            _selection_validation_task.cancel(true);
            _selection_validation_task = null;
        }

        // With no validator, no task is stored, so checkBackgroundValidationStatus passes
        // immediately.
        if (_server_access_validator == null)
        {
            // User could not be permitted to use the product
            return;
        }
        // Validate in the background - the error message will display when the user tries to leave the
        // page
        _selection_validation_task = CoreThreadUtils.getBackgroundTaskExecutorService().submit(
                        new Callable<DetailedError>()
                        {
                            @Override
                            public DetailedError call() throws Exception
                            {

                                try
                                {
                                    // Only ServerAccessDeniedException becomes a reported error.
                                    // Any other exception escapes through the Future.
                                    _server_access_validator.checkServerConnectionPrivilege(hostport, secure,
                                                    append_path);
                                }
                                catch (ServerAccessDeniedException ex)
                                {
                                    // Report it the next time they attempt to go to the next page
                                    return DetailedErrorFactory.createDetailedTestPreflightError(ex);
                                }
                                // Null means the connection is permitted.
                                return null;
                            }
                        });
    }

    /**
     * @return the number of vusers worth of clients we are allowed to generate
     */
    public int getMaximumPotentialVus()
    {
        // 25 in demo mode, otherwise the privilege manager's load test limit.
        return _max_vus;
    }

    /**
     * Multiplies the VU cap by the per-VU estimate of 0.7 times the Fast Ethernet speed, then caps
     * the result at 25 times the Gigabit Ethernet speed. For the 25 demo VUs, that is 17.5 times
     * the Fast Ethernet speed before the cap.
     */
    private NetworkSpeedSetting estimateMaximumEngineSpeed()
    {
        String tag = TextFactory.getText("BandwidthWizard.maxenginebandwidth");
        // Traffic the maximum number of vusers could generate
        double engine_speed_bpS = _max_vus * ESTIMATED_CLOUD_ENGINE_SPEED_bpS;
        // Report the lower of this and the practical limit
        double speed_bps = Math.min(engine_speed_bpS, MORE_SPEED_THAN_PRACTICAL_bpS);
        // The speed setting is labelled with the localized maximum-engine-bandwidth text for the
        // server page.
        return new NetworkSpeedSetting(tag, speed_bps);
    }

    /**
     * Used to name the generated testcase and load profile.
     */
    static String getHost(HttpRequest request)
    {
        // The host comes from the request URL first. The Host header is parsed only when the URL
        // has no host.
        String rval = request.getRequestLine().getUrl().getHost();
        if (rval == null)
        {
            // Try the headers
            rval = HostHeaderParser.getHost(request.getHeaders().getHeaderValueByID(HeaderID.HOST));
        }
        return rval;
    }

    // Options of the URL selection type page
    private static final int URL_SELECTION_MODE_MANUAL = 0;
    /**
     * Values returned by the URL selection page's getSelectedToggleOption and switched on by
     * getNextPage and PageInitializer.
     */
    private static final int URL_SELECTION_MODE_RECORD = 1;
    /**
     * Review mode reuses existing recordings. It is the only mode that shows the URL page after
     * the server page, and it is enabled only for repositories with testcases.
     */
    private static final int URL_SELECTION_MODE_REVIEW = 2;

    /**
     * Estimated traffic a single vuser can generate.
     */
    static final double ESTIMATED_CLOUD_ENGINE_SPEED_bpS = 0.7 * NetworkSpeedSettingManager.FAST_ETHERNET_SPEED
                    .getDownloadSpeedBitsPerSec();

    /**
     * Upper limit for the estimated engine bandwidth.
     */
    static final double MORE_SPEED_THAN_PRACTICAL_bpS = NetworkSpeedSettingManager.GIGABIT_ETHERNET_SPEED
                    .getDownloadSpeedBitsPerSec() * 25;
}
