package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.CookieApplicator;
import com.dalvinia.net.http.DefaultFilterApplicator;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class TestcasePreparation {
    /**
     * Load tests get the same listener set as single-testcase replay for the same configure flag,
     * then the check of their dataset parameters against the datasets of {@code repo}.
     */
    private static void addLoadtestListeners(List<LoadProfileEnumerationListener> listeners,
                                             Repository repo,
                                             boolean configure) {

        addPreparationListeners(listeners,
                                configure);
        listeners.add(new DatasetConfigurationValidator(repo, new ReplayInvalidationListener()));
    }
    /**
     * Only configure adds the listeners that change the testcase: filter applicator, cookies and
     * dependency analysis. When virtual users run with data sources, the default filter applicator
     * and the filter-map check are both left out. With configure false and data sources on, the
     * list stays empty.
     */
    private static void addPreparationListeners(List<LoadProfileEnumerationListener> listeners,
                                                boolean configure) {
        // Listeners for configuring the HttpFilter
        if (configure &&
                !SystemProperties.
                        getInstance().
                            getVirtualUserRunWithDatasources()) {
            listeners.add(new DefaultFilterApplicator());
        }
        // Cookie support
        if (configure) {
            listeners.add(new CookieApplicator(true));
        }
        // Validate filter configuration
        if (!SystemProperties.
                getInstance().
                    getVirtualUserRunWithDatasources()) {
            listeners.add(new ReplayStatusValidator());
        }
        if (configure) {
            listeners.add(new DependencyAnalyzer());
        }
    }
    private static LoadProfileEnumerationListener createListener(List<LoadProfileEnumerationListener> listeners) {
        MethodDispatcher dispatcher =
                new MethodDispatcher(LoadProfileEnumerationListener.class);
        // Rethrowing lets a ReplayValidationFailure from any listener reach the caller of
        // enumerate(). This is how the public methods report a failure.
        dispatcher.setRethrowExceptions(true);
        for (LoadProfileEnumerationListener ltel : listeners) {
            dispatcher.addTarget(ltel);
        }
        return (LoadProfileEnumerationListener)
                MethodDispatcher.getImplementation(dispatcher);
    }
    /**
     * Validates that the testcase can be performed according to the configuration.
     * <p>Upon successful return, {@code testcase} is ready for replay.</p>
     * @param testcase the testcase to prepare
     * @throws NullPointerException if {@code testcase} is {@code null}
     * @throws ReplayValidationFailure if the {@code testcase} configuration is
     * invalid in its current state
     */
    public static void prepareForReplay(ITestcase testcase)
        throws ReplayValidationFailure {
        List<LoadProfileEnumerationListener> listeners = new ArrayList<LoadProfileEnumerationListener>();

        TestcasePreparation.addPreparationListeners(listeners, true);
        new TestCaseEnumerator(testcase,
                               TestcasePreparation.createListener(listeners)).enumerate();
        // Runs only after enumeration finishes without a failure. A ReplayValidationFailure leaves
        // the testcase unprepared.
        if (testcase instanceof HTTPTestCase) ((HTTPTestCase) testcase).prepareForTest();
    }
    /**
     * Validates and configures the load profile for a load test.
     * <p>Upon successful return, {@code profile} is ready for load testing
     * and cookies are assigned (see {@link CookieApplicator}).</p>
     * @param repo 
     * @param profile the load profile to validate and prepare
     * @throws ReplayValidationFailure if the {@code profile} configuration is
     * invalid in its current state
     */
    public static void preflightForLoadTest(Repository repo,
                                      LoadProfile profile)
        throws ReplayValidationFailure {
        List<LoadProfileEnumerationListener> listeners = new ArrayList<LoadProfileEnumerationListener>();

        TestcasePreparation.addLoadtestListeners(listeners, repo, true);
        new LoadProfileEnumerator(profile,
                                  TestcasePreparation.createListener(listeners)).enumerate();
        // Reached only if no listener failed during enumeration.
        profile.prepareForTest();
    }
    /**
     * Validates the load profile without configuring or preparing it.
     * @param repo 
     * @param profile 
     * @throws ReplayValidationFailure 
     */
    public static void validateForLoadTest(Repository repo,
                                           LoadProfile profile)
        throws ReplayValidationFailure {
        List<LoadProfileEnumerationListener> listeners = new ArrayList<LoadProfileEnumerationListener>();
        // With configure false, nothing is applied to the profile and prepareForTest is not
        // called. Only the filter-map and dataset checks can run.
        TestcasePreparation.addLoadtestListeners(listeners, repo, false);
        new LoadProfileEnumerator(profile,
                                  TestcasePreparation.createListener(listeners)).enumerate();
    }
}
