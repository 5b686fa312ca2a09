/*
 * Aggregates per-user session statistics from a stream of session logs. processLog files each log
 * under its IID in a UserStats record, feeds the daily, weekly and monthly active-user maps at
 * once, and marks the cached figures dirty. The scalar getters lazily call recalculate.
 * recalculate walks every user once to rebuild the usage and use-span extremes and averages, the
 * single-use count, and the usage-span and first-usage maps, and to drive any registered
 * UserCounter objects. The map getters never trigger recalculation, so they reflect the last
 * recalculate.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores information about a set of UserStats objects.
 */
public class UserStatsCalculator implements SessionLogCalculator
{

	public UserStatsCalculator()
	{
		// The periods are one day, seven days and thirty days in milliseconds, each anchored at
		// construction time. These maps are filled step by step in processLog and are not rebuilt
		// by recalculate.
		_daily_active_user_map = new ActiveUserEventMap(86400000L, System.currentTimeMillis(), 30);
		_weekly_active_user_map = new ActiveUserEventMap(604800000L, System.currentTimeMillis(), 30);
		_monthly_active_user_map = new ActiveUserEventMap(2592000000L, System.currentTimeMillis(), 30);
	}

	@Override
	public void processLog(SessionLog log)
	{
		String user_identifier = log.getIID();
		// A new IID gets its UserStats the first time it is seen, and later logs for the same IID
		// add to that record.
		UserStats stats = (UserStats)_users.get(user_identifier);
		if(stats == null)
		{
			stats = new UserStats(user_identifier);
			_users.put(user_identifier, stats);
		}
		stats.recordUsage(log.getStartTime());

		_daily_active_user_map.mapUsage(log);
		_weekly_active_user_map.mapUsage(log);
		_monthly_active_user_map.mapUsage(log);

		// Any new log invalidates the cached aggregates, so the next scalar getter recomputes
		// them.
		_dirty = true;
	}

	public void addUserCounter(UserCounter counter)
	{
		// Counters are reset and fed every user's stats on each recalculate, so a counter added
		// after a recalculation sees no data until the next one.
		_counters.add(counter);
	}

	public int getTotalUsers()
	{
		return _users.size();
	}

	/**
	 * Returns the minimum number of usages for a single user.
	 *
	 * @return  Returns the number of usages.
	 */
	public int getMinUsages()
	{
		// Before any log is processed _dirty is false, so these fields still hold their default
		// zero.
		if(_dirty)
			recalculate();
		return _min_usages;
	}

	/**
	 * Returns the maximum number of usages for a single user.
	 *
	 * @return  Returns the number of usages.
	 */
	public int getMaxUsages()
	{
		if(_dirty)
			recalculate();
		return _max_usages;
	}

	public float getAvgUsages()
	{
		if(_dirty)
			recalculate();
		return _avg_usages;
	}

	/**
	 * Returns the minimum span between first and last usage for all users.
	 *
	 * @return  milliseconds
	 */
	public int getMinUseSpan()
	{
		if(_dirty)
			recalculate();
		return _min_use_span;
	}

	/**
	 * Returns the maximum span between first and last usage for all users.
	 *
	 * @return  milliseconds
	 */
	public int getMaxUseSpan()
	{
		if(_dirty)
			recalculate();
		return _max_use_span;
	}

	/**
	 * Returns the average span between first and last usage for all users.
	 *
	 * @return  milliseconds
	 */
	public int getAvgUseSpan()
	{
		if(_dirty)
			recalculate();
		return _avg_use_span;
	}

	public int getSingleUses()
	{
		if(_dirty)
			recalculate();
		return _single_uses;
	}

	/**
	 * This is null until recalculate has run once, and each run replaces it with a new object, so
	 * a reference held by a caller goes stale.
	 */
	public UsageSpanMap getUsageSpanDaysMap()
	{
		return _usage_span_days_map;
	}

	public UsageSpanMap getUsageSpanWeeksMap()
	{
		return _usage_span_weeks_map;
	}

	public UsageSpanMap getUsageSpanMonthsMap()
	{
		return _usage_span_months_map;
	}

	public ActiveUserEventMap getDailyUsageMap()
	{
		return _daily_active_user_map;
	}

	public ActiveUserEventMap getWeeklyUsageMap()
	{
		return _weekly_active_user_map;
	}

	public ActiveUserEventMap getMonthlyUsageMap()
	{
		return _monthly_active_user_map;
	}

	public FirstUsageEventMap getDailyFirstUsageMap()
	{
		return _daily_first_usage_map;
	}

	public FirstUsageEventMap getWeeklyFirstUsageMap()
	{
		return _weekly_first_usage_map;
	}

	public FirstUsageEventMap getMonthlyFirstUsageMap()
	{
		return _monthly_first_usage_map;
	}

	public void reset()
	{
		// Minimums start at Integer.MAX_VALUE so the first user's value always replaces them. The
		// averages are left alone here because recalculate overwrites them.
		_min_usages = Integer.MAX_VALUE;
		_max_usages = 0;
		_min_use_span = Integer.MAX_VALUE;
		_max_use_span = 0;
		_single_uses = 0;
		resetCounters();
	}

	public void recalculate()
	{
		reset();
		int total_usages = 0;
		long total_use_span = 0;
		long total_use_span_usages = 0;

		// The span and first-usage maps are rebuilt from scratch on each pass, and the first-usage
		// maps are anchored at the time of this call.
		_usage_span_days_map = new UsageSpanMap(86400000L, 30);
		_usage_span_weeks_map = new UsageSpanMap(604800000L, 30);
		_usage_span_months_map = new UsageSpanMap(2592000000L, 30);
		_daily_first_usage_map = new FirstUsageEventMap(86400000L, System.currentTimeMillis(), 30);
		_weekly_first_usage_map = new FirstUsageEventMap(604800000L, System.currentTimeMillis(), 30);
		_monthly_first_usage_map = new FirstUsageEventMap(2592000000L, System.currentTimeMillis(), 30);

		Iterator it = _users.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry pairs = (Map.Entry) it.next();

			UserStats stats = (UserStats)pairs.getValue();
			processCounters(stats);

			_usage_span_days_map.mapUsage(stats);
			_usage_span_weeks_map.mapUsage(stats);
			_usage_span_months_map.mapUsage(stats);

			_daily_first_usage_map.mapFirstUsage(stats);
			_weekly_first_usage_map.mapFirstUsage(stats);
			_monthly_first_usage_map.mapFirstUsage(stats);

			// Example: users with 1, 3 and 5 usages give min 1, max 5, a total of 9, an average of
			// 3.0 and one single use.
			int usages = stats.getUsages();
			if(usages < _min_usages)
				_min_usages = usages;
			if(usages > _max_usages)
				_max_usages = usages;
			total_usages += usages;

            if(usages > 1000)
                System.out.println("big user!");

			if(usages == 1)
				_single_uses++;

			int use_span = stats.getUseSpan();
			// A zero span is left out of the span statistics, and nothing else in the loop body
			// follows these span checks.
			if(use_span == 0)
				continue;
			else if(use_span > 0)
			{
				if(use_span < _min_use_span)
					_min_use_span = use_span;
				if(use_span > _max_use_span)
					_max_use_span = use_span;
				// The total is a long so that summing many int spans cannot overflow. The count
				// covers only users with a positive span and is the divisor for the average.
				total_use_span += use_span;
				total_use_span_usages++;
			}
			else
			{
				System.out.println("negative UseSpan ignored: " + DateUtil.toDurationString(use_span, 1, null));
			}
		}	// Iterator over user stats

		// With no users this divides 0 by 0, so the average becomes NaN.
		_avg_usages = (float)total_usages / (float)_users.size();

		// With no positive spans the average falls back to 1800000 ms, which is 30 minutes.
		if(total_use_span_usages > 0)
			_avg_use_span = (int) (total_use_span / total_use_span_usages);
		else
			_avg_use_span = 1800000;

		// With no positive spans both limits end at 3600000 ms, one hour, instead of the MAX_VALUE
		// and 0 start values.
		if(_min_use_span == Integer.MAX_VALUE)
			_min_use_span = 3600000; // reset so that _min_use_span and _max_use_span will have consistent values when queried
		if(_max_use_span == 0)
			_max_use_span = 3600000;  // reset so that _min_use_span and _max_use_span will have consistent values when queried

		_dirty = false;
	}


	private void resetCounters()
	{
		for(int i = 0; i < _counters.size(); i++)
		{
			UserCounter counter = (UserCounter)_counters.get(i);
			counter.reset();
		}
	}


	private void processCounters(UserStats stats)
	{
		for(int i = 0; i < _counters.size(); i++)
		{
			UserCounter counter = (UserCounter)_counters.get(i);
			counter.processStats(stats);
		}
	}

	/**
	 * Maps an IID string to its UserStats. Because the types are raw, processLog and recalculate
	 * need casts.
	 */
	private HashMap _users = new HashMap(100);

	private boolean _dirty = false;
	private int _min_usages;
	private int _max_usages;
	private float _avg_usages;
	private int _min_use_span;
	private int _max_use_span;
	private int _avg_use_span;
	private int _single_uses;
	private UsageSpanMap _usage_span_days_map;
	private UsageSpanMap _usage_span_weeks_map;
	private UsageSpanMap _usage_span_months_map;

	private ActiveUserEventMap _daily_active_user_map;
	private ActiveUserEventMap _weekly_active_user_map;
	private ActiveUserEventMap _monthly_active_user_map;

	private FirstUsageEventMap _daily_first_usage_map;
	private FirstUsageEventMap _weekly_first_usage_map;
	private FirstUsageEventMap _monthly_first_usage_map;

	private ArrayList _counters = new ArrayList();
}
