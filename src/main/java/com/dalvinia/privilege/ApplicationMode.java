package com.dalvinia.privilege;

import com.aldelix.trainer.model.HTTPTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

//--------------------------------------------------------------------------------------------------
/**	ApplicationMode describes the three basic operation modes of any given instance of the
 * application per the default license model.
 **/ 
//--------------------------------------------------------------------------------------------------

public class ApplicationMode
{
	/** The three possible modes in which the application can operate. 
	 **/
	
	public enum Mode {PROFESSIONAL, LITE, DEMO}
	
	private ApplicationMode() {}
	
	/** @return	The global instance of this class.
	 **/
	
	public static ApplicationMode getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new ApplicationMode();
		return INSTANCE;
	}
	
	/** @return True if the application is currently in "professional" mode.
	 **/
	
	public boolean isPro() { return getCurrentMode() == Mode.PROFESSIONAL;	}
	
	/** @return True if the application is currently in "lite" mode, i.e. unable to run higher capacity
	 * tests or run tests against a Web application which requires dynamic scripting.
	 **/
	
	public boolean isLite()	{ return isLite((HTTPTestCase) null); }
	
	/** @return True if the application is NOT currently in "lite" mode.
	 **/
	
	public boolean isDemo()	{ return !isLite(); }
	
	/** @param htc	An HTTPTestCase, if you wish to determine if the application is in demo mode or not
	 *  for the specified test case.
	 * @return True if the application is NOT currently in "lite" mode with respect to the specified
	 * test case.
	 **/
	
	public boolean isDemo(HTTPTestCase htc)	{ return !isLite(htc); }
	
	/** @param htc	An HTTPTestCase, if you wish to determine if the application is in demo mode or not
	 *  for the specified test case.
	 * @return True if the application is currently in "lite" mode with respect to the specified test
	 * case.
	 **/
	
	public boolean isLite(HTTPTestCase htc)
	{
		if (isPro())
			return false;
		else
			return getCurrentMode() == Mode.LITE || (htc != null && !htc.getDynamicContentSupport());
	}
	
	/** Requests demo mode. In demo mode, the application will revert to lite if the specified test
	 * case requires dynamic scripting support. 
	 * @param htc
	 * @return	false if we must revert to "lite" mode (i.e. dynamic scripting is required and not licensed).
	 **/
	
	public boolean requestDemo(HTTPTestCase htc)
	{
		return requestNewMode(Mode.DEMO, htc) != Mode.LITE;
	}
	
	/** @return The current operating mode of the application. 
	 **/
	
	public Mode getCurrentMode()
	{
		if (_current_mode == null)
		{
			if (_handler == null)
				return Mode.DEMO;
			_current_mode = _handler.getStartingMode();
			_handler.notifyNewMode();
		}
		return _current_mode;
	}
	
	/** Registers a handler which serves as an interface to the next class up the line of 
	 * responsibility for enforcing application licensing policy.
	 * 
	 * @param h	The handler to register. 
	 **/
	
	public void setHandler(Handler h) { _handler = h; }
	
	/** Attempt to set the application into the operating mode specified.  This may cause the 
	 * registered handler to display an activation failure or other error message if the requested 
	 * operation mode is not available. 
	 * 
	 * @param mode	The mode to which the application should be set. 
	 **/
	
	public void setMode(Mode mode)
	{
		if (getLicensedModes().contains(mode))
			_current_mode = mode;
		else
			requestNewMode(mode, null);
		notifyNewMode();
	}
	
	/** Set the application to the highest mode privileges available for this execution.
	 **/
	
	public void selectBestAvailableMode()
	{
		_current_mode = Mode.DEMO;
		if (getLicensedModes().contains(Mode.LITE))
			_current_mode = Mode.LITE;
		if (getLicensedModes().contains(Mode.PROFESSIONAL))
			_current_mode = Mode.PROFESSIONAL;
		notifyNewMode();
	}
	
	/** Attempt to set the application into the operating mode specified.  This may cause the 
	 * registered handler to display an activation failure or other error message if the requested 
	 * operation mode is not available.
	 * @param mode		The mode to which the application should be set. 
	 * @param htc 		The HTTPTestCase, if you wish to determine if the application is in demo 
	 * mode or not for the specified test case.
	 * @return	The mode to which the application was actually set. 
	 **/
	
	public Mode requestNewMode(Mode mode, HTTPTestCase htc)
	{
		boolean non_dynamic_required = false;
		if (htc != null)
			non_dynamic_required = !htc.getDynamicContentSupport(); 
		if (getCurrentMode() == Mode.PROFESSIONAL)
			return getCurrentMode();
		else if (getCurrentMode() == mode && !non_dynamic_required)
			return getCurrentMode();
		_current_mode = _handler.requestNewMode(mode, htc);
		// The test case takes the mode chosen for it until its content is scanned again.
		if (htc != null && _current_mode != Mode.LITE)
			htc.setDynamicContentSupport(true);
		notifyNewMode();
		return _current_mode;
	}
	
	/** @return The operating modes for which licenses are currently installed. 
	 **/
	
	public Set<Mode> getLicensedModes()
	{
		Set<Mode> list = EnumSet.noneOf(Mode.class);
		if (PrivilegeManager.getInstance().getCanRunLoadTests(true))
			list.add(Mode.PROFESSIONAL);
		if (PrivilegeManager.getInstance().getCanRunLoadTests(false))
			list.add(Mode.LITE);
		list.add(Mode.DEMO);
		return Collections.unmodifiableSet(list);
	}
	
	/** Notify the handler that the application mode has changed so that the UI may be correspondingly 
	 * updated.
	 **/
	
	public void notifyNewMode()
	{
		if (_handler != null)
			_handler.notifyNewMode();
		for (ApplicationModeListener listener : _listeners)
			listener.modeChanged(getBestLicensedMode());
	}
	
	/** @return The highest operating mode for which a license is currently installed.
	 **/
	
	public Mode getBestLicensedMode()
	{
		Collection<Mode> modes = getLicensedModes();
		if (modes.contains(Mode.PROFESSIONAL))
			return Mode.PROFESSIONAL;
		if (modes.contains(Mode.LITE))
			return Mode.LITE;
		return Mode.DEMO;
	}
	
	/** Registers a listener told of the best licensed mode whenever the mode changes.
	 **/
	
	public void addListener(ApplicationModeListener listener) { _listeners.add(listener); }
	
	//----------------------------------------------------------------------------------------------
	/** A listener which must be implemented if the UI wishes to be notified of a change in 
	 * operating mode (e.g. if an exception or other circumstance occurs which has triggered an 
	 * automatic "downgrade" of operating capabilities.
	 **/
	
	public interface Handler
	{
		/** @return	the operating mode upon system start.
		 **/
		
		public Mode getStartingMode();
		
		/** Attempt to set the application into the operating mode specified.  This may cause this 
		 * method to display an activation failure or other error message if the requested operation 
		 * mode is not available. 
		 * 
		 * @param mode	The mode in which the application is requested to run.
		 * @param htc	The HTTPTestCase about to be played back. 
		 * @return		The actual mode now in effect. 
		 **/
		
		public Mode requestNewMode(Mode mode, HTTPTestCase htc);
		
		/** Invoked when the operating mode of the application has changed so that the UI may be 
		 * correspondingly updated. 
		 **/
		
		public void notifyNewMode();
	}
	
	private Mode _current_mode = null;
	private Handler _handler = null;
	private List<ApplicationModeListener> _listeners = new ArrayList<ApplicationModeListener>();
	private static ApplicationMode INSTANCE;	// Singleton!
}
