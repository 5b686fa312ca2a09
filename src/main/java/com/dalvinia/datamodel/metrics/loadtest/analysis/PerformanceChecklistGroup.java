/*
 * Collects named performance checks and raises a group alert as soon as any added check alerts.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.util.ArrayList;
import java.util.List;

public class PerformanceChecklistGroup
{
	public PerformanceChecklistGroup(String name)
	{
		_alert = false;
		_name = name;
	}
	
	public void addCheck(PerformanceCheck check)
	{
		_checks.add(check);
		// Once set, the alert stays true; nothing in this class resets it.
		if(check.isAlert())
			_alert = true;
	}
	
	public boolean isAlert()
	{
		return _alert; 
	}

	public String getName()
	{
		return _name; 
	}

	public List<PerformanceCheck> getChecks()
	{
		// Returns the group's own list; the alert flag only reflects checks added through
		// addCheck.
		return _checks;
	}
	public int getNumberChecks()
	{
		return _checks.size(); 
	}
	
	private List<PerformanceCheck> _checks = new ArrayList<PerformanceCheck>(); 
	String _name;
	boolean _alert;
}
