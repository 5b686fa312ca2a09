package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.RunToCompletionMonitor;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.aldelix.trainer.server.VURepeatController;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Terminates a test when all test cases have completed
 */
public class RunToCompletionConfiguration implements TestDurationConfiguration, Serializable {

	public static final long serialVersionUID = 4504416058199460239L;

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller) {
		return new RunToCompletionMonitor(controller.getTestResult());
	}
	
	public int estimateMaximumUsers(LoadProfile profile) {
		// Starts at the minimum so any estimate replaces it; an empty profile returns
		// Integer.MIN_VALUE.
		int max_users=Integer.MIN_VALUE;
		// The profile's VU profile must be a VUProfileStep, or this cast throws.
		VUProfileStep settings=(VUProfileStep)profile.getVUProfile();

		int inc_users=settings.getIncreaseUsers();
		// The period is truncated to whole minutes, so 1.5 becomes 1; a non-zero period under a
		// minute becomes 1, the smallest step performEstimate simulates.
		double period_minutes=settings.getIncreasePeriod().getValue(Duration.Unit.MINUTES);
		int inc_period=(int)period_minutes;
		if (inc_period==0 && period_minutes>0) inc_period=1;

		TestcaseEstimator[] estimates=performEstimate(profile, settings.getStartUsers(), inc_users, inc_period,
			NetworkSpeedSettingManager.getInstance().getDefaultRecordingSpeed());
		
		//calculate the max
		for (TestcaseEstimator estimate : estimates) 
			max_users=Math.max(max_users, estimate.getUsers());
		
		return max_users;
	}
	public int getMaximumStartingUsersPermitted(LoadProfile profile) {
		int permissible_users=0;
		Iterator<LoadProfileEntry> iterator = profile.getEntries().iterator();
		while (iterator.hasNext()) {
			LoadProfileEntry profile_entry = iterator.next();
			permissible_users+=profile_entry.getMaximumRepeats();
		}
		return permissible_users;
	}	

	public long getMaximumUsersPermitted(LoadProfile profile) {
		long permissible_users=0;
		Iterator<LoadProfileEntry> iterator = profile.getEntries().iterator();
		while (iterator.hasNext()) {
			LoadProfileEntry profile_entry = iterator.next();
			permissible_users+=profile_entry.getMaximumRepeats();
		}
		return permissible_users;
	}	
	
	public Duration getEstimatedDuration(LoadProfile profile) {
		Duration duration=null;
		VUProfileStep settings=(VUProfileStep)profile.getVUProfile();

		int inc_users=settings.getIncreaseUsers();
		// Adds one minute so the period is never 0 here; for example 0.5 minutes becomes 1 and 2
		// minutes becomes 3.
		int inc_period=1+(int)settings.getIncreasePeriod().getValue(Duration.Unit.MINUTES);

		TestcaseEstimator[] estimates=performEstimate(profile, settings.getStartUsers(), inc_users, inc_period,
			NetworkSpeedSettingManager.getInstance().getDefaultRecordingSpeed());
		
		//find the longest duration
		duration=new Duration(0L, Duration.Unit.MINUTES);
		for (TestcaseEstimator estimate : estimates) {
			Duration estimate_duration=estimate.getDuration();
			if (estimate_duration.compareTo(duration)>0) duration=estimate_duration;
		}
		return duration;
	}
	private TestcaseEstimator[] performEstimate(LoadProfile profile, int start_users, int inc_users, int inc_period, 
		int recording_rate) {
		//create estimators
		TestcaseEstimator[] estimators=new TestcaseEstimator[profile.getNumberEntries()];
		
		//get the weighting total - we use this to calculate the probable start user distributions for each test
		double weight_total=profile.getTotalWeight();
		
		//for each profile entry
		ListIterator<LoadProfileEntry> iterator=profile.getEntries().listIterator();
		while (iterator.hasNext()) {
			//create an estimator
			LoadProfileEntry entry=iterator.next();
			long duration=entry.getTestcase().estimateDuration(entry.getSpeed().getDownloadSpeedBitsPerSec(),
				recording_rate, entry.getThinkTimeGenerator());
			TestcaseEstimator estimator=new TestcaseEstimator(duration, entry.getMaximumRepeats());
			// previousIndex is the index of the entry just returned, so the estimators follow the
			// profile entry order.
			estimators[iterator.previousIndex()]=estimator;

			//start the estimator with this test's weighted share of the starting users, plus 1
			double fraction=entry.getWeight() / weight_total;
			// Each entry gets 1 user plus its weighted share of the users left over. For example,
			// 10 start users, 3 entries and weight 1/3 give 1+(7/3)=3.33, rounded to 3.
			long start_time=Math.round(1+fraction*(start_users-profile.getNumberEntries()));
			estimator.incrementTime((int)start_time);
			
			//if user spawning isn't taking place
			if ((inc_users==0 || inc_period==0) && estimator.getUsers()==0)
				//this estimate is considered never to finish
				estimator.setMinutes(Integer.MAX_VALUE);
			//else user spawning is taking place
			else {
				//apply this test's fraction of the increased users
				double inc=fraction*inc_users;
				
				//calculate the number of users spawned total at each period of time, until all testcases run
				int users=0;
				int period=1, k=0;
				// Each pass is one minute. Every inc_period passes, the cumulative total
				// round(inc*k) is recomputed and only the difference is added, so rounding does
				// not accumulate. For example, inc=0.4 adds 0, 1, 0, 1 at k=1..4.
				while (!estimator.isTestcasesCompleted()) {
					//if we've completed another period of time
					if (period==inc_period) {
					 	//calculate the new user count
						k++;
						int new_users=(int)(Math.round(inc*k));

						//increment the tests which complete, by the number of new users
						estimator.incrementTime(new_users-users);
						users=new_users;					
						
						period=1;
					}
					//otherwise keep ticking over
					else {
						estimator.incrementTime(0);
						period++;
					}
				}
			}
		}

		return estimators;
	}
	
	public int getMinimumUsersRequired(int concurrent_sessions, LoadProfile profile) {
		return VURepeatController.getMinimumUserRequirement(concurrent_sessions, profile);
	}
}
