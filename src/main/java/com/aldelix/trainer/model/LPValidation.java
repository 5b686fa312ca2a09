package com.aldelix.trainer.model;

import com.aldelix.trainer.model.LPValidationState.NonRunnableProfileReason;
import com.aldelix.trainer.model.LPValidationState.UnlicensedReason;
import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.replay.NoTTG;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

/**
 * Determines whether or not a load profile is valid to run and does not produce errors.
 *
 */
public final class LPValidation {
    private int _number_of_server_monitors;

    /* ---------------------------------------------------------- */
    public LPValidation() {
        // The server monitor count is read once here, so this instance does not see monitors
        // configured later. The int constructor lets callers supply the count directly.
        _number_of_server_monitors = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().serversRequiringLicense();
    }

    /* ---------------------------------------------------------- */
    public LPValidation(int number_of_server_monitors) {
        _number_of_server_monitors = number_of_server_monitors;
    }

    /**
     * Checks whether a load profile is runnable and licensed. Also checks for other potential problems that the user might want to know about such as mixing real browser and HTTP test cases.
     * 
     * @param profile Load Profile we are testing.
     * @return the combined validation state
     */
    public LPValidationState validate(LoadProfile profile) {
        // Every check runs and the states are unioned, so all kinds of problems are reported
        // together. Each check itself stops at its first failure.
        LPValidationState x = new LPValidationState();
        x = x.or(validateDurationsInLoadProfile(profile));
        x = x.or(validateTestcasesInLoadProfile(profile));
        x = x.or(validateTestPlanInLoadProfile(profile));
        x = x.or(validateMemoryUsageInLoadProfile(profile));
        x = x.or(validateServerMonitorLicensePermissions(profile));
        x = x.or(validateRealBrowsersOnLocalEngine(profile));
        x = x.or(validateLicensePermissionsForLoadProfile(profile));
        x = x.or(validateMixedBrowserAndHTTPUsers(profile));
        return x;
    }

    /**
     * Validates whether the use of both real browsers and HTTP Tester users is likely to be a mistake.
     * @param profile LP to validate
     * @return result
     */
    private static LPValidationState validateMixedBrowserAndHTTPUsers(LoadProfile profile)
    {
        if (profile.includesBrowserTestcases() && profile.includesHTTPTestcases())
        {
            return new LPValidationState(LPValidationState.Warnings.MIXED_REAL_BROWSER_AND_HTTP_TESTCASES);
        }

        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * Checks that the load profile durations are valid.
     * 
     * @return result
     */
    public static LPValidationState validateDurationsInLoadProfile(LoadProfile profile) {
        // These checks run in order and stop at the first failure, so a zero total duration is the
        // only reason reported even if the sample period is also bad.
        if (profile.getTotalDuration() <= 0) {
            return new LPValidationState(NonRunnableProfileReason.TOTAL_DURATION_LESS_THAN_ZERO);
        }

        int sampleTime = profile.getSamplePeriod();
        if (sampleTime <= 0) {
            return new LPValidationState(NonRunnableProfileReason.SAMPLE_PERIOD_LESS_THAN_ZERO);
        }

        if (profile.getDurationOfLongestTestcase() > profile.getTotalDuration())
        {
            return new LPValidationState(NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST);
        }

        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * Checks that the testcases in the load profile are valid.
     * 
     * @return result
     */
    public static LPValidationState validateTestcasesInLoadProfile(LoadProfile profile) {
        /* first make sure we have at least one testcase */
        if (profile.getEntries().size() <= 0) {
            return new LPValidationState(NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES);
        }

        /* then make sure no testcase is empty */
        for (LoadProfileEntry entry : profile.getEntries()) {
            if (entry.getITestcase().getNumberPages() < 1) {
                return new LPValidationState(NonRunnableProfileReason.TESTCASE_IS_EMPTY);
            }
        }
        
        /* make sure there are no duplicate entries in the load profile */
        for (int i=0; i < profile.getEntries().size(); i++)
        {
            for (int j=0; j < profile.getEntries().size(); j++)
            {
                // Only pairs with j > i are compared, so each pair is tested once and an entry is
                // never compared with itself.
                if (j > i)
                {
                    LoadProfileEntry entry1 = profile.getEntries().get(i);
                    LoadProfileEntry entry2 = profile.getEntries().get(j);
                    if (entry1.contentsEqual(entry2))
                    {
                        return new LPValidationState(NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE);
                    }
                }
            }
        }
        
        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * Checks the number of users in the test plan against the test duration configuration.
     * 
     * @return A LPValidationState
     */
    public LPValidationState validateTestPlanInLoadProfile(final LoadProfile profile) {
        if (profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration) {
            RunToCompletionConfiguration config = (RunToCompletionConfiguration) profile.getTestDurationConfiguration();
            
            /* fail if there are more starting users than the configuration permits */
            if (profile.getTestPlan().getStartingUsersHint() > RunToCompletionConfiguration.getMaximumStartingUsersPermitted(profile)) {
                return new LPValidationState(NonRunnableProfileReason.USERS_SURPASS_REPEATS);
            }
            /*
             * A load test that is meant to complete all test steps needs a minimum number of users
             * for the engines it is assigned to.
             */
            EngineAssignmentSimulator sim = profile.getSimulatedEngineAssignmentResult();
            // The required minimum depends on the total engine count from the simulated
            // assignment.
            if (profile.getEstimatedMaxUsers() < RunToCompletionConfiguration.getMinimumUsersRequired(sim.getTotalEngines(), profile)) {
                return new LPValidationState(NonRunnableProfileReason.TOO_FEW_USERS);
            }
        } else {
            // Outside run-to-completion, each entry needs at least one starting user: 3 entries
            // with a starting users hint of 2 fail.
            if (profile.getTestPlan().getStartingUsersHint() < profile.getEntries().size()) {
                return new LPValidationState(NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS);
            }
        }

        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * @return result
     */
    public static LPValidationState validateMemoryUsageInLoadProfile(final LoadProfile profile) {
        // Durations are divided by 1000 before the estimate. A total of 3600000 becomes 3600, and
        // a sample period under 1000 becomes 0 through integer division.
        if (!MemoryEstimator.isMemoryAvailable(profile, profile.getTotalDuration() / 1000L, profile.getSamplePeriod() / 1000)) {
            return new LPValidationState(NonRunnableProfileReason.LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY);
        }

        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * @return result
     */
    public LPValidationState validateRealBrowsersOnLocalEngine(final LoadProfile profile) {
        final int MAX_LOCAL_ENGINE_USERS = 5;
        // This applies only with real browser test cases and more than 5 estimated users. 6 users
        // on a lone local engine fail, 5 pass, and a second engine avoids the failure.
        if (profile.includesBrowserTestcases() && (profile.getEstimatedMaxUsers() > MAX_LOCAL_ENGINE_USERS)) {
            EngineAssignmentSimulator sim = profile.getSimulatedEngineAssignmentResult();
            if (sim.getLocalEngineEnabled() && sim.getTotalEngines() == 1) {
                return new LPValidationState(NonRunnableProfileReason.TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE);
            }
        }

        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * Determines if server monitors requiring a license are configured while the license has no server monitoring support.
     * @return result
     */
    public LPValidationState validateServerMonitorLicensePermissions(final LoadProfile profile) {
        // A count of zero skips the privilege lookup entirely.
        if (_number_of_server_monitors > 0)
            if (!PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport()) {
               return new LPValidationState(UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING);
            }

        return new LPValidationState();
    }

    /* ---------------------------------------------------------- */
    /**
     * @return result
     */
    public static LPValidationState validateLicensePermissionsForLoadProfile(final LoadProfile profile) {
        // This runs only when checkPrivilege returns non-null and metrics are not bandwidth-only.
        // The first entry whose think time generator equals a NoTTG ends the method, so the user,
        // Dynatrace and real browser checks are not reached.
        if ((PrivilegeManager.getInstance().checkPrivilege("nothink", CurrentLicenseVersion.get(), false) != null) && !profile.getMetricCollectionConfig().isBandwidthMetricsOnly()) {
            for (LoadProfileEntry entry : profile.getEntries()) {
                if (entry.getThinkTimeGenerator().equals(new NoTTG())) {
                    return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME);
                }
            }
        }

        /* number of users */
        long max_potential_users = profile.getEstimatedMaxUsers();
        long max_vus_permitted = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
        boolean license_limit_exceeded = max_potential_users > max_vus_permitted;
        // Exceeding the user limit returns at once, so Dynatrace and real browser licensing are
        // not checked. The Pro recommendation is added only when no valid Load Tester license
        // exists.
        if (license_limit_exceeded) {
            LPValidationState result = new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS);

            /* recommend Load Tester Pro when no Load Tester license is present */
            if (PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() == 0) {
                result = result.or(new LPValidationState(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO));
            }

            return result;
        }

        /* check for dynatrace license */
        if (profile.includesDynatrace() && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasDynatraceSupport()) {
            return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_DYNATRACE);
        }

        /* check for real browser license */
        if (profile.includesBrowserTestcases() && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasRealBrowserSupport()) {
            return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_REAL_BROWSERS);
        }

        return new LPValidationState();
    }

}
