/*
 * Holds descriptive data for one Windows performance counter. The native loadParameters fills it
 * in the constructor, and the help flag is passed through to it. An IOException from that call is
 * wrapped in a PerformanceMonitorException. After construction the object only exposes the values
 * the native code stored.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;

public class PerformanceCounterInfo
{
    public PerformanceCounterInfo(WindowsPerformanceCounter counter,boolean help)
    throws PerformanceMonitorException
    {
        try
        {
            loadParameters(counter, help);
        }
        catch (IOException ie)
        {
            throw new PerformanceMonitorException(ie);
        }
    }
    
    private native void loadParameters(WindowsPerformanceCounter counter,boolean help)
    throws CodedSystemException, PdhException;
    

    public int getType()
    {
        return _Type;
    }
    
    public int getStatus()
    {
        return _CStatus;
    }
    
    public int getScale()
    {
        return _lScale;
    }
    
    public int getDefaultScale()
    {
        return _lDefaultScale;
    }

    public String getFullPath()
    {
        return _FullPath;
    }
    
    public WindowsCounterPath getPath()
    {
        return _path;
    }
    
    public String getExplainText()
    {
        return _ExplainText;
    }

    
    /**
     * None of these fields is assigned in Java code; their values come from the native
     * loadParameters.
     */
    private int _Type;
    private int _CStatus;
    private int _lScale; // default scaling factor to use when displaying the counter.
    private int _lDefaultScale;
    private String _FullPath;
    private String _ExplainText;
    /**
     * Allocated with the object and never reassigned, so getPath always returns the same instance.
     */
    private final WindowsCounterPath _path = new WindowsCounterPath();
}
