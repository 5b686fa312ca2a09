package com.aldelix.trainer.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p> Represents the state of a LP being validated for running as a load test. </p>
 * 
 */
public class LPValidationState {
	
    public interface ValidityResult {
    	
    	/**
    	 * @return true if no error or unlicensed report is present
    	 */
    	public boolean isRunnableAndLicensed();
    	
        /**
    	 * @return true unless the LP cannot possibly run as stated
    	 */
    	public boolean isRunnable();
    }
    
    /**
     * Warnings leave a profile runnable and licensed, so isValid stays true when only warnings are
     * present.
     */
    public enum Warnings implements ValidityResult {
    	RECOMMEND_LOAD_TESTER_PRO,
    	MIXED_REAL_BROWSER_AND_HTTP_TESTCASES
    	;

		@Override	public boolean isRunnableAndLicensed() { return true; }
		@Override   public boolean isRunnable() { return true; }
    }
    
    /**
     * Unlicensed reasons make isValid false but still count as runnable.
     */
    public enum UnlicensedReason implements ValidityResult {
        PLEASE_LICENSE_MORE_VIRTUAL_USERS,
        PLEASE_LICENSE_REAL_BROWSERS,
        PLEASE_LICENSE_SERVER_MONITORING,
        PLEASE_LICENSE_DYNATRACE,
    	PLEASE_LICENSE_ZERO_THINK_TIME;
    	
		@Override	public boolean isRunnableAndLicensed() { return false; }
		@Override   public boolean isRunnable() { return true; }
    }
    
    /**
     * These make both isValid and isRunnable false, unless RECOMMEND_LOAD_TESTER_PRO is also
     * present.
     */
    public enum NonRunnableProfileReason implements ValidityResult {
        TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE,
        TOTAL_DURATION_LESS_THAN_ZERO,
        MORE_TEST_CASE_ENTRIES_THAN_USERS,
        SAMPLE_PERIOD_LESS_THAN_ZERO,
        TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST,
        LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY, 
        LOAD_PROFILE_HAS_ZERO_TESTCASES,
        DUPLICATE_ENTRY_IN_LOAD_PROFILE,
        TOO_FEW_USERS,
        TESTCASE_IS_EMPTY, 
        USERS_SURPASS_REPEATS;

        @Override	public boolean isRunnableAndLicensed() { return false; }
        @Override   public boolean isRunnable() { return false; }
    }
    
    private Set<ValidityResult> _validity;
	

    /* ================================================================================= */
    /**
     * Creates a state that represents a valid load profile.
     */
    public LPValidationState() {
        // The empty and singleton sets are immutable, so results are never added in place; or
        // builds a new set instead.
        _validity = Collections.emptySet();
    }

    /* ================================================================================= */
    /**
     * Creates a state that holds the given validity result.
     */
    public LPValidationState(final ValidityResult validity) {
       _validity = Collections.singleton(validity);
    }

    /* ================================================================================= */
    /**
     * @return a LPValidationState object holding the results of both parameter b and this. If both are valid then the result is valid.
     */
    public LPValidationState or(final LPValidationState b) {
        // Neither this nor b is changed. The union is a fresh HashSet, so combining two states
        // that hold the same reason keeps a single entry.
        final LPValidationState result = new LPValidationState();
        result._validity = new HashSet<ValidityResult>();
        result._validity.addAll(_validity);
        result._validity.addAll(b._validity);

        return result;
    }

    /* ================================================================================= */
    /**
     * @return true IFF the given reason is part of this validity result.
     */
    public boolean contains(ValidityResult reason) {
        return _validity.contains(reason);
    }

    /* ================================================================================= */
    /**
     * @return true if every result is runnable and licensed
     */
    public boolean isValid() {
    	// An empty set is valid.
    	for(ValidityResult result : _validity) {
    		if(!result.isRunnableAndLicensed()) return false;
    	}
    	
    	return true;
    }
    
    /* ================================================================================= */
    /**
     * @return an unmodifiable view of the validity results
     */
    @Deprecated
    public Set<ValidityResult> getValidity() {
        return Collections.unmodifiableSet(_validity);
    }

    /* ================================================================================= */
    /**
     * @return false if some result prevents the LP from running, true otherwise.
     */
    public boolean isRunnable() {
    	// Containing RECOMMEND_LOAD_TESTER_PRO makes this return true even when a non-runnable
    	// reason is also present.
    	if (isValid() || this.contains(Warnings.RECOMMEND_LOAD_TESTER_PRO)) return true;

        for(ValidityResult result : _validity) {
            if(!result.isRunnable()) return false;
        }
        
        return true;
    }
    
    @Override
    public String toString() {
    	return _validity.toString();
    }
}
