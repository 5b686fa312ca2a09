package com.dalvinia.util.usage;

public class FirstUsageEventMap extends EventMap
{
	 public FirstUsageEventMap(long period, long ref_time, int max)
	 {
		 super(period, ref_time, max);
	 }

	 
	 /**
	  * add the first use time from the UserStats to the event map
	  * @param stats
	  */
	 public void mapFirstUsage(UserStats stats)
	 {
		 // Each user counts once, in the bucket of their first use time.
		 countEvent(stats.getFirstUseTime());
	 }
	 
}
