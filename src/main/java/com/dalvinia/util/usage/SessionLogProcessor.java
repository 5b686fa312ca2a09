package com.dalvinia.util.usage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runs each loaded log through every registered calculator, in the order they were added, but only
 * after the validity and filter checks pass.
 */
public class SessionLogProcessor implements Serializable {
	
	public void addCalculator(SessionLogCalculator calculator) {
		_calculators.add(calculator);
	}
	
	/** @return true if the log file was valid and was processed, false if it
	 * wasn't valid or was rejected by the filter and was skipped */
	public boolean processLog(InputStream instream, String name) throws IOException {
		SessionLog log = new SessionLog(instream, name);
		return processLog(log);
	}
	
	/** @return true if the log file was valid and was processed, false if it
	 * wasn't valid or was rejected by the filter and was skipped */
	public boolean processLog(File logfile) throws IOException {
		SessionLog log = new SessionLog(logfile);
		return processLog(log);
	}
	
	public void setSessionLogFilter(SessionLogFilter filter) {
		_filter = filter;
	}
	
	/** @return true if the log file was valid and was processed, false if it
	 * wasn't valid or was rejected by the filter and was skipped */
	private boolean processLog(SessionLog log) {
		if (!log.isValid()) {
			System.out.println("ignoring log: " + log.getSourceName());
			return false;
		}
		else if (_filter != null && !_filter.accept(log)) {
			return false;
		}
		// An exception stops the remaining calculators for this log only. The log still counts as
		// processed and true is returned.
		try {
			for (int i = 0; i < _calculators.size(); i++) {
				((SessionLogCalculator)_calculators.get(i)).processLog(log);
			}
		}
		catch(Exception e) {
			// the session log may not be in the correct format; continue reading other files
			System.out.println(e);
		}
		
		return true;
	}
	
	private ArrayList _calculators = new ArrayList();
	private SessionLogFilter _filter = null;
}
