package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.CookieApplicator;
import com.dalvinia.net.http.DefaultFilterApplicator;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares and validates testcases and load profiles for replay by running
 * a set of enumeration listeners over them.
 */
public abstract class TestcasePreparation {
    /**
     * Only the load-test paths add the server access and dataset checks; single-testcase
     * preparation skips them.
     */
    private static void addLoadtestListeners(List<LoadProfileEnumerationListener> list, Repository repo, boolean allow_modifications) {
        list.add(new ServerAccessValidator(repo));
        addPreparationListeners(list, allow_modifications);
        list.add(new DatasetConfigurationValidator(repo, new ReplayInvalidationListener()));
    }
    
    private static void addPreparationListeners(List<LoadProfileEnumerationListener> list, boolean allow_modifications) {
        // Default filters are applied only when requests are built from filters rather than from
        // data sources.
        if ( allow_modifications && ! SystemProperties.getInstance().getVirtualUserRunWithDatasources() ) {
            list.add(new DefaultFilterApplicator());
        }
        if ( allow_modifications ) {
            list.add(new CookieApplicator(true));
        }

        // Replay status is validated only in filter mode, whether or not modifications are
        // allowed.
        if ( ! SystemProperties.getInstance().getVirtualUserRunWithDatasources() ) {
            list.add(new ReplayStatusValidator());
        }
        if ( allow_modifications ) {
            list.add(new DependencyAnalyzer());
        }
    }
    
    private static LoadProfileEnumerationListener createListener(List<LoadProfileEnumerationListener> list) {
        MethodDispatcher md = new MethodDispatcher(LoadProfileEnumerationListener.class);
        // Every listed target receives each callback. Rethrowing lets a ReplayValidationFailure
        // from any of them reach the caller of enumerate().
        md.setRethrowExceptions(true);
        for (LoadProfileEnumerationListener lsn : list) {
            md.addTarget(lsn);
        }
        return (LoadProfileEnumerationListener)MethodDispatcher.getImplementation(md);
    }
    
    public static void prepareForReplay(HTTPTestCase testcase) throws ReplayValidationFailure {
        List<LoadProfileEnumerationListener> list = new ArrayList<LoadProfileEnumerationListener>();
        // Prepares a single testcase with modifications allowed and no server access check.
        addPreparationListeners(list, true);
        
        LoadProfileEnumerationListener lsn = createListener(list);
        TestCaseEnumerator tce = new TestCaseEnumerator(testcase, lsn);
        
        tce.enumerate();
        // Now that everything is all set, we can avoid any *other* initialization and do
        // it now, as opposed to when it occurs later.
        testcase.prepareForTest();
    }
    
    /**
     * Use this method to ensure that all load profile testcases can be resolved
     * for replay.  The profile's testcases may be modified and the profile is
     * prepared for testing afterwards.
     * 
     * @param repo The repository that should contain the datasets that are dependencies
     * to the load test, in addition to the testcases and profiles themselves.
     * @param profile The profile that should be preflighted for issues on running
     * locally.
     * @throws ReplayValidationFailure if any server or datasource validation
     * code could not ensure that all of the resolved values for <code>profile</code>
     * have been accounted for.
     */
    public static void preflightForLoadTest(Repository repo, LoadProfile profile) throws ReplayValidationFailure {
        List<LoadProfileEnumerationListener> list = new ArrayList<LoadProfileEnumerationListener>();
        addLoadtestListeners(list, repo, true);
        
        LoadProfileEnumerationListener lsn = createListener(list);
        LoadProfileEnumerator lpe = new LoadProfileEnumerator(profile, lsn);
        lpe.enumerate();
        // Now that everything is all set, we can avoid any other initializations and do
        // it now that all potential outcomes have been determined.
        profile.prepareForTest();
    }
    
    /**
     * Use this method to ensure that all of a profile's possible testcases can
     * be resolved without any errors.  No filter or cookie information is
     * applied and the profile is not prepared for testing.
     * @param repo The repository that should contain the datasets that are dependencies
     * to the load test - not the testcases themselves.
     * @param profile The profile that should be validated. It is assumed that
     * the profile already has its necessary filter information set.
     * @throws ReplayValidationFailure if any server or datasource validation
     * code could not ensure that all of the resolved values for <code>profile</code>
     * have been accounted for.
     */
    public static void validateForLoadTest(Repository repo, LoadProfile profile) throws ReplayValidationFailure {
        List<LoadProfileEnumerationListener> list = new ArrayList<LoadProfileEnumerationListener>();
        // This is validation only: no filters, cookies or dependency analysis are applied, and the
        // profile is not prepared for test.
        addLoadtestListeners(list, repo, false);

        LoadProfileEnumerationListener lsn = createListener(list);
        LoadProfileEnumerator lpe = new LoadProfileEnumerator(profile, lsn);
        lpe.enumerate();
    }
    
}
