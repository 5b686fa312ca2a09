/*
 * Works out which product mode the installation runs in from the privilege sets that
 * PrivilegeManager holds, and builds the application title from that mode. getBestLicensedMode
 * gathers the licensed modes and picks the highest one. notifyNewMode pushes that answer to each
 * registered listener, and it recomputes the mode for every listener. The single instance is
 * created lazily on first getInstance call, with no synchronization.
 */
package com.dalvinia.privilege;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class keeps track of what modes the application should be operating in.
 * 
 * ApplicationMode only cares about the modes that are licensed
 * 
 */

public class ApplicationMode
{
	public enum Mode
	{
		QATESTER,
		LOADTESTER,
		/** @deprecated No longer in use */
		@Deprecated
		LITE,
		DEMO
		;
	}

	private List<ApplicationModeListener> _listeners = new ArrayList<ApplicationModeListener>();
	private static ApplicationMode INSTANCE;
	
	private ApplicationMode()
	{
	}
	
	public static ApplicationMode getInstance()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new ApplicationMode();
		}
		return INSTANCE;
	}
	
	/**
	 * A load-test privilege set adds LOADTESTER and a functional-test set adds QATESTER. DEMO is
	 * added unconditionally, so the collection is never empty.
	 */
	private static Collection<Mode> getLicensedModes()
	{
		Collection<Mode> result = new ArrayList<Mode>();
		
		if(PrivilegeManager.getInstance().getLoadTestPrivilegeSet() != null)
		{
			result.add(Mode.LOADTESTER);
		}

		if(PrivilegeManager.getInstance().getFunctionalTestPrivilegeSet() != null)
		{
			result.add(Mode.QATESTER);
		}
		
		// Every installation has the ability of being Demo
		result.add(Mode.DEMO);		

		return Collections.unmodifiableCollection(result);
	}
	
	/**
	 * The priority is LOADTESTER, then QATESTER, then DEMO. For example, an installation holding
	 * both privilege sets gets LOADTESTER, and one holding neither falls through to DEMO.
	 */
	public Mode getBestLicensedMode()
	{
		Collection<Mode> modes = getLicensedModes();
		if(modes.contains(Mode.LOADTESTER))
		{
			return Mode.LOADTESTER;
		}
		if(modes.contains(Mode.QATESTER))
		{
			return Mode.QATESTER;
		}
		return Mode.DEMO;
	}
	
	public void notifyNewMode()
	{
		for(ApplicationModeListener listener : _listeners)
		{
			listener.modeChanged(getBestLicensedMode());
		}
	}
	
	public void addListener(ApplicationModeListener listener)
	{
		_listeners.add(listener);
	}

	/**
	 * The title joins the product name with the version text. DEMO mode also appends a
	 * free-edition suffix looked up through TextFactory.
	 */
	public String getApplicationTitle()
	{
		Mode m = getInstance().getBestLicensedMode();

		String versionStr = getVersionString();
		switch(m) 
		{  
			case QATESTER:  
				return "Web Performance QA Tester " + versionStr;
			case LOADTESTER:
				return "WPLoadTester " + versionStr;
			case LITE:
				return TextFactory.getText("WorkbenchTitleManager.lite_title");
			case DEMO:
				return "WPLoadTester " + versionStr + " - " + TextFactory.getText("Free_Edition");
		}
		// per java docs, switch should be complete, and enum can not be null
		throw new RuntimeException("unreachable code");
	}
	
	/**
	 * A null version, or any exception while reading it, gives an empty string so the title can
	 * still be built.
	 */
	private String getVersionString()
	{
		try 
		{
			Version version = SystemProperties.getInstance().getSoftwareVersion();
			if (version == null)
				return "";
			return version.toString();
		} 
		catch (Exception e)
		{
			return "";
		}
	}
}
