package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Provides OS X system data, with the CPU load derived from the output
 * of the uptime command.
 */
public class OSXSystem extends AbstractSystem implements Serializable, Runnable { 
   /**
    * The thread runs run(), which has no body, so it ends at once. _iLoad keeps its initial 10
    * until setLoad is called.
    */
   public OSXSystem() {
	   thread.setDaemon(true);
	   thread.setPriority(Thread.MAX_PRIORITY);
	   thread.setName("LinuxSystem resource monitor");
	   thread.start();	   
   }

	public int getMemoryUsage() throws Exception {
	    int iRet = 0;
	    return iRet;
	}
	
	public void run() {
	}
	
	protected void updateValue() throws IOException {
		Runtime r = Runtime.getRuntime();
		// Only the first output line is read, and the process exit is not awaited.
		InputStream is = r.exec("/usr/bin/uptime").getInputStream();
		String str = readSystemCommand(new InputStreamReader(is));
		is.close();
		//suck the data out of our unix load command
		int iLoad = parseCPULoad(str);
		setLoad(iLoad);
	}
	
	public String readSystemCommand(InputStreamReader ipsr) throws IOException {
		LineNumberReader lnr = new LineNumberReader(ipsr);
		//1 minute average is the result we're looking for
		return(lnr.readLine()); 
	}
	
	/*
	 * Parses the first value after "load averages: " in the uptime output.
	 */
	public int parseCPULoad(String sLoad) {
		int iRet = FAILURE_VALUE;
		// Without the search string, the failure value is returned. A null argument throws
		// NullPointerException.
		int iLastColon = sLoad.indexOf(SEARCH_STRING);
		if(iLastColon >= 0)
		 {
			String sLoadAvg = sLoad.substring(iLastColon+SEARCH_STRING.length());
			StringTokenizer st = new StringTokenizer(sLoadAvg);
			//since this guy looks like: 0.0, 1.0, 1.0, let's just tell the delimiter to be ' '
			String sAvg = (String)st.nextElement();
			
			//if it's formatted wrong (in some strange strange case)
			if(sAvg.endsWith(","))
					sAvg = sAvg.substring(0,sAvg.length() - 1);
				
			// A token that does not parse, such as one with a comma as decimal separator, throws
			// NumberFormatException.
			double dAvg1 = Double.parseDouble(sAvg);
            // Clamps at MAX_LOAD, so any average of 2.0 or more reads as 100. For example, 1.50
            // gives 75 and 0.30 gives 15.
            if (dAvg1 > MAX_LOAD) { dAvg1 = MAX_LOAD; }
			double dLoadAvg = (dAvg1 / MAX_LOAD) * 100.0;
			iRet = (int)(dLoadAvg);
		}
		return iRet;
	}
	
	public synchronized int getLoad() {
		return _iLoad;
	}
	
	/**
	 * Synchronized with getLoad so readers on other threads see the latest value.
	 */
	protected synchronized void setLoad(int iLoad) {
		_iLoad = iLoad;
		if (_debug_get_load) {
			Debug.log.out("OSXSystem:updateValue() Load is: " + iLoad);
		}
	}
	
	/**
	 * -1 means host memory usage is not available.
	 */
	public int getHostMemoryUsage() throws Exception {
	    return -1;
	}
	
	public String  getKeytool(){
	    // A fixed path, unlike the base class, which builds it from java.home.
	    return KEYTOOL_OSX;
	};
	
	public boolean isOSX() {
		return true;
	}
	

	private static final int MAX_LOAD = 2;
	
	//this is the value returned if the system has no readable state
	private static int FAILURE_VALUE = 77;
	private static String SEARCH_STRING = "load averages: ";
	
	
	private int _iLoad = 10;
	private Thread thread = new Thread(this);
	public static String KEYTOOL_OSX = "/usr/bin/keytool";
	
	private static int UPDATE_PERIOD = 5000; //ms
	
	/**
	 * If true, prints debug messages when load is got.
	 */
	public static boolean _debug_get_load = DebugProperties.getDebugState("iSystem.getLoad");
	
}
