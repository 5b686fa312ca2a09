/*
 * Records the first OutOfMemoryError reported from any thread, under a shared lock, for later
 * retrieval.
 */
package com.dalvinia.vm;

public class OOMMonitor{
	
  private static OutOfMemoryError _has_oomed = null;

  public static synchronized void notifyOOM(OutOfMemoryError e) {
		// Only the first error is kept; later reports are ignored.
		if(_has_oomed == null){
		  _has_oomed = e;
		}
	};
	
	public static synchronized OutOfMemoryError getOOM() {
		return _has_oomed;
	};

}
