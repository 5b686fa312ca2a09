package com.dalvinia.util.usage;

/**
 * Counts users by how long they have used the program: a user whose first and last uses are 40
 * days apart counts in bucket 40 of a daily map, bucket 5 of a weekly one.
 */
public class UsageSpanMap extends EventMap
{
	public UsageSpanMap(long period, int max)
	{
		super(period, 0L, max);
	}

	/** Counts the user once, in the bucket of the time between their first and last use. */
	public void mapUsage(UserStats stats)
	{
		countEvent(stats.getLastUsageTime() - stats.getFirstUseTime());
	}
}
