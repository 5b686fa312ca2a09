package com.dalvinia.util.usage;

import java.util.HashMap;

public class ActiveUserEventMap extends TaggedEventMap
{
	
	 public ActiveUserEventMap(long period, long ref_time, int max)
	 {
		 super(period, ref_time, max);
	 }

	 
	 /**
	  * add the relevant information from the SessionLog to the event map
	  * @param log
	  */
	 public void mapUsage(SessionLog log)
	 {
		 // Each IID is counted once per period. A log whose start time gets no tag map is ignored.
		 HashMap tags = getEventTags(log.getStartTime());		 
		 if (tags == null) return;
		 String iid = log.getIID();
		 Object obj = tags.get(iid);
		 
		 // only count the first time a user shows up during a period.
		 if (obj == null)
		 {
			 countEvent(log.getStartTime());
			 tags.put(iid, iid);
		 }
	 }
	 
}
