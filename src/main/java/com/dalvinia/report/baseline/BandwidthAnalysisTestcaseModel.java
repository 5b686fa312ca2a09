package com.dalvinia.report.baseline;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;

/** A data object holding instance data for a LoadProfileEntry and its testcase
 *  that is being used for bandwidth analysis.
 */
public class BandwidthAnalysisTestcaseModel {

    private HTTPTestCase _testcase;
    private int _number;
    private int _num_users;
    private LoadProfileEntry _profile_entry;
    private ArrayList<BaselineAnalysisPageModel> _pages;
    /**
     * Set once in the constructor, and it includes the profile entry's iteration delay.
     */
    public long _testcase_duration;
    
    /** Used as display name of textcase in report.
     */
    public String getName() {
    	return _testcase.getName();
    }
    
    /** Used as number of textcase in report */
    public int getNumber() {
    	return _number;
    }
    
    /** Used to get number of users */
    public int getNumUsers() {
    	return _num_users;
    }
    
    /** Used to get underlying profile entry */
    public LoadProfileEntry getEntry() {
    	return _profile_entry;
    }
    
    /** Used to provide textcase size as formatted string */
    public String getTestcaseSize() {
    	return NumberUtil.formatInteger(_testcase.getSize());
    }
        
    /** Used to provide textcase duration as formatted string */
    public String getTestcaseDuration() {
    	return DateUtil.toDurationString(_testcase_duration, 3);
    }
    
    /** Used to provide textcase duration as numeric value */
    public long getTestcaseDurationValue() {
    	return _testcase_duration;
    }
    
    /** Used to provide users as formatted string */
    public String getNumberUsers()
    {
    	return NumberUtil.formatInteger(_num_users);
    }
    
    /** Used to provide users as numeric value */
    public int getNumberUsersValue()
    {
    	return _num_users;
    }
    
    /** Used to provide speed as string */
    public String getSpeed()
    {
    	return _profile_entry.getSpeed().getName();
    }
    
    /** Used to provide bandwith required as numeric value */
    public long getBandwithReq()
    {
    	// (num_users * 1000 * testcase_size) / test_duration (msec)
    	return (_num_users * 1000 * (_testcase).getSize()) / _testcase_duration;
    }

    /** Returns a formatted string that presents the %, # passed, # total goals as one string.
     */
    public String getGoalsSummary() {
        // The page count comes from the WebPages found while enumerating during construction.
        int num_pages = _pages.size();
        int num_passed = getNumberGoalsPassed();
        float passed_percent = (float) num_passed / (float) num_pages;

        return NumberUtil.formatFractionAsPercent(passed_percent) + " (" + num_passed + " of " + num_pages + ")";
    }

    public int getNumberGoalsPassed() {
        int passed = 0;

        // Check whether or not each of the testcases' pages' goals have passed.
        for (BaselineAnalysisPageModel page : _pages) {
            // A page counts as passed only when none of its goals failed.
            if (page.hasFailures() == false) ++passed;
        }

        return passed;
    }

    /** Getter retruns the number of pages on the testcase. */
    public int getNumberPages() {
        return _pages.size();
    }

	/** Returns true iff any of this testcase model's WebPages have a failed goal.
	*/
	public boolean hasFailedGoals() {
		for (BaselineAnalysisPageModel page : _pages) {
			if (page.hasFailures()) return true;
		}
		return false;
	}
	
	public ArrayList<BaselineAnalysisPageModel> getPages() {
		return _pages;
	}
	
	/**
	 * The user count is taken as given; the caller decides how users are allocated.
	 */
	public BandwidthAnalysisTestcaseModel(HTTPTestCase testcase, int number, int users, LoadProfileEntry profile_entry,
			NetworkSpeedSetting recording_bandwidth)
	{   
		_testcase = testcase;
		_number = number;
		_num_users = users;
		// This must be set before enumeration, because each page model is built with it.
		_profile_entry = profile_entry;
		// This must exist before enumerate() below, because the listener adds to it.
		_pages = new ArrayList<BaselineAnalysisPageModel>();
		
		// Only WebPage callbacks are used and transactions are ignored, so _pages holds one model
		// per page in enumeration order.
		HTTPTestCaseEnumerationListener enum_listener = new TestCaseEnumerationAdapter()
		{
            @Override
            public void  transaction(HttpTransaction transaction, int level)
            {}

            @Override
            public void  webPage(WebPage page, int level)
            {
                _pages.add(new BaselineAnalysisPageModel(page, _profile_entry));
            }
        };

        TestCaseEnumerator enumerator = new TestCaseEnumerator(testcase, enum_listener);
        enumerator.enumerate();
      
        // Adjust testcase duration to match recording and analysis bandwidths:
        _testcase_duration = _testcase.estimateDuration(
        		_profile_entry.getSpeed().getDownloadSpeedBitsPerSec(),
        		recording_bandwidth.getDownloadSpeedBitsPerSec(),
        		_profile_entry.getThinkTimeGenerator())
        		+ _profile_entry.getIterationDelayMs();
	}
}
