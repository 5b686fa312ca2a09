package com.dalvinia.util.usage;

import com.dalvinia.privilege.PrivilegeManager;

import java.util.List;

/**
 * Use for filtering session logs. If any of the filter members are null, then that filter will not be in effect.
 * Default constructor sets them all to null and all logs will be accepted
 */
public class SessionLogFilter {

    /**
     * Default constructor
     */
    public SessionLogFilter() {}

    /**
     * Convenience constructor which may be used for common filter types.
     * @param ignoreDemoUsers filter out demo Wpa users
     * @param iidsToProcess filter for specific IIDs. Default is null
     */
    public SessionLogFilter(Boolean ignoreDemoUsers, List<String> iidsToProcess) {
        // Only true is stored; false leaves the field null, so that filter stays off.
        if(ignoreDemoUsers) _ignore_demo_users = ignoreDemoUsers;
        _iids_to_process = iidsToProcess;
    }

    /**
     * Test the session log against the filters specified in this object
     * @param log the log to be tested
     * @return true if the log passes all tests.  This value will be true if all filters are null
     */
    public boolean accept(SessionLog log) {
        // Any non-null value, true or false, turns this check on. Only the exact license type
        // "licensed" passes.
        if (_ignore_demo_users != null) {
            if (log.getLicenseType() != PrivilegeManager.LICENSE_SUMMARY_LICENSED) return false;
        }

        // An empty list rejects every log. Matching uses the list's own contains.
        if (_iids_to_process != null) {
            // a filter iid list has been specified - is current iid in the list?
            if (!_iids_to_process.contains(log.getIID())) return false;
        }

        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public Boolean _ignore_demo_users = null;
    public List<String> _iids_to_process = null;
}
