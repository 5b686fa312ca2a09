/*
 * Accumulates usage statistics for each feature across session logs. processLog checks every name
 * in SessionLog.FEATURE_NAME and, for each one with a positive count, lazily creates an entry in
 * _feature_stats. It adds to that entry's total, to its daily, weekly and monthly event maps at
 * the log's start time, to its session count and to a tally for each IID. The getters read those
 * entries by feature name and return 0 or null for a feature that no processed log has used.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;

public class FeatureStatsCalculator implements SessionLogCalculator
{

	@Override
	/**
	 * add the features indicated in the log to our feature stats.
	 */
	public void processLog(SessionLog log) 
	{
		for (int i = 0; i < SessionLog.FEATURE_NAME.length; i++)
		{
			int count = log.getCount(SessionLog.FEATURE_NAME[i]);
			// Features with a zero count are not added, so they never get an entry, and
			// getNumberUsers stays 0 for them.
			if (count > 0)
			{
				FeatureStats counters = getCounters(SessionLog.FEATURE_NAME[i]);
				long time = log.getStartTime();
				
				counters._usages += count;
				// All three maps get the same count at the session start time; for example, a
				// count of 3 adds 3 to the matching day, week and month bucket.
				counters._daily_usages.countEvent(time, count);
				counters._weekly_usages.countEvent(time, count);
				counters._monthly_usages.countEvent(time, count);
				// Counts sessions, not uses: a log that uses a feature five times adds 1 here but
				// 5 to _usages.
				counters._sessions_used++;
				MutableInteger user_uses = (MutableInteger) counters._users.get(log.getIID());
				if (user_uses == null)
				{
					user_uses = new MutableInteger();
					counters._users.put(log.getIID(), user_uses);
				}
					// Runs for both new and existing tallies, so the first log from an IID stores
					// its count and later logs add to it.
					user_uses._value += count;
			}
		}		
	}
	
	public int getTotalUses(String feature_name)
	{
		FeatureStats counters = (FeatureStats) _feature_stats.get(feature_name);
		if (counters != null) return counters._usages;
		return 0;		
	}
	
	public int getSessionUses(String feature_name)
	{
		FeatureStats counters = (FeatureStats) _feature_stats.get(feature_name);
		if (counters != null) return counters._sessions_used;
		return 0;		
	}

	public EventMap getDailyUsages(String feature_name)
	{
		FeatureStats counters = (FeatureStats) _feature_stats.get(feature_name);
		if (counters != null) return counters._daily_usages;
		return null;		
	}

	public EventMap getWeeklyUsages(String feature_name)
	{
		FeatureStats counters = (FeatureStats) _feature_stats.get(feature_name);
		if (counters != null) return counters._weekly_usages;
		return null;		
	}
	
	public EventMap getMonthlyUsages(String feature_name)
	{
		FeatureStats counters = (FeatureStats) _feature_stats.get(feature_name);
		if (counters != null) return counters._monthly_usages;
		return null;		
	}

	public int getNumberUsers(String feature_name)
	{
		FeatureStats counters = (FeatureStats) _feature_stats.get(feature_name);
		// Each distinct IID with a positive count has one map entry, so the map's size is the
		// number of users.
		if (counters != null) return counters._users.size();
		return 0;		
	}
	
	private FeatureStats getCounters(String name)
	{
		FeatureStats rval = (FeatureStats) _feature_stats.get(name);
		if (rval == null)
		{
			rval = new FeatureStats();
			_feature_stats.put(name, rval);
		}
		return rval;
	}
	
	private HashMap _feature_stats = new HashMap();
}
