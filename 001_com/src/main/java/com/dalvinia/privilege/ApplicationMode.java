/*
 * Singleton that works out the running mode from which privilege sets PrivilegeManager currently
 * reports, and tells registered listeners when that mode may have changed. The mode is recomputed
 * on each call rather than stored. As a result, getBestLicensedMode, notifyNewMode and
 * getApplicationTitle follow any change in the privilege sets without extra bookkeeping.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ApplicationMode
{
    private List<ApplicationModeListener> _listeners = new ArrayList<ApplicationModeListener>();

    public enum Mode { QATESTER, LOADTESTER, @Deprecated LITE, DEMO }

    private ApplicationMode() { }

    private static ApplicationMode INSTANCE;

    public static ApplicationMode getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new ApplicationMode();

        return INSTANCE;
    }
    
    /**
     * DEMO is always added, so the collection is never empty and demo is the fallback when neither
     * privilege set exists.
     */
    private static Collection<Mode> getLicensedModes()
    {
    	Collection<Mode> modes = new ArrayList<Mode>();
    	if (PrivilegeManager.getInstance().getLoadTestPrivilegeSet() != null)
    		modes.add(Mode.LOADTESTER);
    	
    	if (PrivilegeManager.getInstance().getFunctionalTestPrivilegeSet() != null)
    		modes.add(Mode.QATESTER);
    	
    	modes.add(Mode.DEMO);
    	
    	return Collections.unmodifiableCollection(modes);    	
    }
    
    /**
     * Fixed precedence LOADTESTER, then QATESTER, then DEMO; LITE is never returned because
     * getLicensedModes never adds it.
     */
    public Mode getBestLicensedMode()
    {
    	Collection<Mode> modes = getLicensedModes();
    	if (modes.contains(Mode.LOADTESTER))
    		return Mode.LOADTESTER;
    	
    	if (modes.contains(Mode.QATESTER))
    		return Mode.QATESTER;
    		
    	return Mode.DEMO;
    }

    /**
     * The mode is recomputed for each listener, and listeners are called in the order they were
     * added.
     */
    public void notifyNewMode()
    {
        for (ApplicationModeListener l : _listeners)
            l.modeChanged(getBestLicensedMode());
    }

    public void addListener(ApplicationModeListener l) { _listeners.add(l); }

    public String getApplicationTitle()
    {
        // Uses the singleton rather than this, so the title always matches getBestLicensedMode and
        // can only be one of the load, QA or demo titles.
        Mode mode = getInstance().getBestLicensedMode();

        switch (mode)
        {
            case LOADTESTER:
                return TextFactory.getText("WorkbenchTitleManager.load_title");
            case QATESTER:
                return TextFactory.getText("WorkbenchTitleManager.qa_title");
            case DEMO:
                return TextFactory.getText("WorkbenchTitleManager.demo_title");
            case LITE:
                return TextFactory.getText("WorkbenchTitleManager.lite_title");
            default:
                throw new RuntimeException("unreachable code");
        }
    }
}
