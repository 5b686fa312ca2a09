package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.command.Command;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Start a new load test.
 */
public class StartLoadTestCommand
    extends Command
{

    //======================================
    // Methods

    public StartLoadTestCommand(LoadProfile profile, Repository repository, IWorkbenchWindow window)
    {
        // The profile is the only object this command references; see referencesObject.
        super(StartLoadTestCommand.class.getName(),LoadProfile.class);
        _profile = profile;
        _repository = repository;
        _window = window;
    }


    /**
     * Perform any actions that need to be taken before doing
     * the actual load test.
     * May need to acquire a license, inform the user, etc.
     * 
     * @return true if the load test is to be executed.
     */
    public boolean validate() {
        // check if already running a load test. If so, display message
        // and cancel
        if (LoadtestController.getInstance().getStatus() != 0) {
            // A non-zero status means a load test is already in progress. This check runs before
            // any licence prompt, so the mode is never changed for a test that cannot start.
            MessageDialog.openError(_window.getShell(),
            TextFactory.getText("StartLoadTestCommand.already_running.title"),
            TextFactory.getText("StartLoadTestCommand.already_running.message"));
            return false;
        }
        
        // switch to appropriate demo or license tier (Lite, Professional Developer, etc.)
        // based on it some testcases have dynamic content support and if so, whether more than
        // 25 users are requested
        boolean more_than_25_users = _profile.getMaximumPotentialUsers() > 25;
        // The branch order matters. Both conditions need PROFESSIONAL. More than 25 users alone
        // accepts LITE or PROFESSIONAL. Dynamic content alone accepts DEMO or PROFESSIONAL.
        // Exactly 25 users does not count as more than 25.
        boolean dynamic = _profile.includesDynamicTestcases();
        if ( more_than_25_users && dynamic ) {
            // this can only be done with professional developer
            if ( ApplicationMode.getInstance().requestNewMode(ApplicationMode.Mode.PROFESSIONAL,null) != ApplicationMode.Mode.PROFESSIONAL ) {
                // cancelled
                return false;
            }
        } else if ( more_than_25_users ) {
            // more than 25 simulated users
            // Requires Wpi Lite, otherwise demo
            ApplicationMode.Mode mode = ApplicationMode.getInstance().requestNewMode(ApplicationMode.Mode.LITE, null);
            // requestNewMode may return a mode other than the one requested. PROFESSIONAL is
            // accepted here as well as LITE.
            if ( mode != ApplicationMode.Mode.LITE && mode != ApplicationMode.Mode.PROFESSIONAL ) {
                return false;
            }
        } else if ( dynamic ) {
            // at least one testcase has dynamic content
            // requires at least DEMO
            ApplicationMode.Mode mode = ApplicationMode.getInstance().requestNewMode(ApplicationMode.Mode.DEMO, null);
            // LITE is not accepted here. Dynamic content needs DEMO or PROFESSIONAL.
            if ( mode != ApplicationMode.Mode.DEMO && mode != ApplicationMode.Mode.PROFESSIONAL ) {
                return false;
            }
        }

        // check that testcases may be replayed
        for (LoadProfileEntry entry : (List<LoadProfileEntry>)(List)_profile.getEntries()) {
            // The first testcase that may not be replayed stops validation, and none of the later
            // checks or dialogs run.
            if ( ! ReplayStatusCheck.validToReplay(entry.getTestcase(),_repository) )
                return false;
        }
        
        // now see if the licensing limits the number of users we can test
        int max_users_allowed = PrivilegeManager.getInstance().getMaxLoadtestVUs(dynamic);
        long max_desired_users = _profile.getEstimatedMaxUsers();
        // Going over the limit does not stop the test by itself. The user may confirm and
        // continue.
        if ( max_desired_users > max_users_allowed ) {
            // not allowed more than max_users_allowed; ask the user whether to continue
            boolean continue_execute = 
                MessageDialog.openConfirm(_window.getShell(),
                    TextFactory.getText("StartLoadTestCommand.limited_by_license.title"),
                    TextFactory.getText("StartLoadTestCommand.limited_by_license.message",new Object[]{max_users_allowed}));
            if ( ! continue_execute ) {
                return false;
            }
        }


        // check that the testcases have error-free replays
        if ( ! checkReplaysAcceptable() )
            return false;
        
        // check for engines being disabled
        if ( cancelOnDisabledAutoEngine() )
            return false;
        
        // Validation passes only after every check above has passed, in this order.
        return true;
    }
    
    /**
     * For each testcase in the profile, check and see if it has
     * no replay or its most recent replay has any errors.
     * If so, display a list and get confirmation about continuing anyway.
     * 
     * @return true if OK to test, false if not OK to test
     */
    private boolean checkReplaysAcceptable() {
        // Bandwidth-only collection skips the replay check entirely, so testcases without replays
        // are allowed.
        if ( _profile.getMetricCollectionConfig().isBandwidthMetricsOnly() ) {
            return true;
        }
        
        // A TreeSet sorts the names and drops duplicates, so a testcase used by several entries is
        // listed once.
        Set<String> testcases_without_replays = new TreeSet<String>();
        for (LoadProfileEntry entry : (List<LoadProfileEntry>)(List)_profile.getEntries()) {
            HTTPTestCase testcase = entry.getTestcase();
            String name = testcase.getName();
            List<HTTPTestCaseReplay> replays = testcase.getReplays();
            if ( replays == null || replays.isEmpty() ) {
                testcases_without_replays.add(name);
                continue;
            }
            // Only the most recent replay (the last in the list) decides. Errors in earlier
            // replays are ignored.
            HTTPTestCaseReplay replay = replays.get(replays.size()-1);
            List errors = replay.getResult().getErrors();
            // A null error list counts as an error-free replay.
            if ( errors != null ) {
                if ( errors.size() > 0 ) {
                    testcases_without_replays.add(name);
                    continue;
                }
            }
        }
        
        if ( testcases_without_replays.isEmpty() ) {
            return true;
        }

        LoadTestNoReplaysDialog dialog = new LoadTestNoReplaysDialog(_window.getShell(), testcases_without_replays);
        dialog.open();

        // The user's choice in the dialog decides whether the test goes ahead.
        return dialog.isOkToTest();
    }
    
    /**
     * For each engine that should automatically be enabled,
     * make sure that it has in fact been enabled.
     * If any are not enabled, bring up a dialog.
     * 
     * @return true if the test should be canceled, false if the test should proceed
     */
    private boolean cancelOnDisabledAutoEngine() {
        // Only engines marked for automatic enabling are counted. Engines enabled by hand play no
        // part.
        int enabled_auto = 0;
        int enabled = 0;
        for (EngineConfiguration econfig : EngineConfigurationManager.INSTANCE.getConfigurations()) {
            if ( econfig.shouldAutomaticallyEnable() ) {
                ++enabled_auto;
                if ( econfig.isEnabled() ) {
                    ++enabled;
                }
            }
        }
        // The dialog appears when at least one automatic engine is disabled. The test is cancelled
        // only if the user cancels it there.
        if ( enabled < enabled_auto ) {
            EnginesNotEnabledDialog dialog = new EnginesNotEnabledDialog(_window.getShell());
            dialog.open();
            if ( dialog.isCancelled() )
                return true;
        }
        return false;
    }

    /**
     * The steps must run in this order. Preflight runs before the result exists, the result is in
     * the repository before the controller receives it, and datasets are set before start.
     */
    public void execute() throws Exception
    {
        // Before we go any further, carry out any activities required before starting a test.
        TestcasePreparation.preflightForLoadTest(_repository,_profile);
        
        // create the result and add it to the repository
        _result = new LoadtestResult(_profile,_repository,_profile.getMetricCollectionConfig());
        _repository.addLoadtestResult(_result);
        // set things in motion and display result
        LoadtestController controller = LoadtestController.getInstance();
        controller.setLoadtest(_result,_repository);
        ClientCertificateManager.getInstance().setDatasets(_repository.getDatasetList());
        // The current wall-clock time is passed as the start time.
        controller.start(System.currentTimeMillis());
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LOADTEST);
        // If the result editor fails to open, this is only logged. The load test is already
        // running and keeps running.
        try {
            IWorkbenchPage page = _window.getActivePage();
            page.openEditor(new LoadtestResultEditorInput(_repository.getFilePath(), _result.getName(),true),
                    "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor");
        } catch (PartInitException e) {
            Debug.log.out("StartLoadTestAction.run() - unable to open result editor.",e);
        }
    }


    public boolean canUndo() {
        return false;
    }

    protected void doUndo() {
        // can't undo this
    }

    public boolean referencesObject(Object obj) {
        // This compares identity, not equals.
        if (obj==_profile)
            return true;
        return false;
    }
    
    /** return the result so that it can be used to open results window */
    public LoadtestResult getResult() {
        return _result;
    }


    public String getName() {
        return TextFactory.getText("StartLoadTestCommand.name",new Object[]{_profile.getName()});
    }


    //======================================
    // Variables

    private LoadProfile _profile;
    /**
     * Null until execute has run.
     */
    private LoadtestResult _result; // set by execute -- if it is called!
    private Repository _repository;
    private IWorkbenchWindow _window;

}
