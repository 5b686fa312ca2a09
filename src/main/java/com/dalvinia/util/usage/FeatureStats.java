package com.dalvinia.util.usage;

import java.util.HashMap;

/**
 * The usage counters of one feature, kept by {@link FeatureStatsCalculator}. The time maps count
 * uses per day, week and month back from when the statistics were started, up to 30 of each.
 */
class FeatureStats
{
	int _usages;
	int _sessions_used;
	final EventMap _daily_usages = new EventMap(EventMap.PERIOD_DAY, START_TIME, 30);
	final EventMap _weekly_usages = new EventMap(EventMap.PERIOD_WEEK, START_TIME, 30);
	final EventMap _monthly_usages = new EventMap(EventMap.PERIOD_MONTH, START_TIME, 30);
	/** Uses per installation id. */
	final HashMap _users = new HashMap();

	private static final long START_TIME = System.currentTimeMillis();
}
