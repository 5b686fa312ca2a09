package com.dalvinia.util.usage;

/**
 * Event map for timing every session which has occurred.
 *  
 */
public class SessionCountEventMap extends EventMap
{
 public SessionCountEventMap(long period, long ref_time, int max)
 {
	 super(period, ref_time, max);
 }

 
 /**
  * add the relevant information from the SessionLog to the event map
  * @param log
  */
 public void mapSession(SessionLog log)
 {
	 // Every session counts once, in the bucket of its start time.
	 countEvent(log.getStartTime());
	 
 }
 
}
