package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.util.SparseArrayList;

import java.util.ArrayList;

/**
 * Utility class containing high-level results for a user level.
 */
public class UserLevelAnalysis
{
    public UserLevelAnalysis(int ntestcases)
    {
        // The page list is the only field that needs construction, and it is sized by the number
        // of test cases.
        _page_max_duration = new SparseArrayList<Long>(ntestcases);
    }

    /**
     * Plain public fields, filled in by the analysis. The numeric results stay zero until they are
     * assigned.
     */
    public int _num_users = 0;
    public float _error_rate = 0;
    public long _maximum_duration = 0;

    public long _total_hits = 0;
    public long _total_errors = 0;

    public int _failed_pages = 0;
    public int _passed_pages = 0;
    public float _confidence = 0;
    // Page level maximum durations, in test case order
    public ArrayList<Long> _page_max_duration;
    public boolean _threholds_satisfied;
    public float _duration_compliance;
}
