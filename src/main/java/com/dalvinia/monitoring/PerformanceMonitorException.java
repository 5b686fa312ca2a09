/*
 * Checked exception raised by monitors, counters and descriptors, for example when a monitor lacks
 * a required counter or a dependency is ordered after its dependant.
 */
package com.dalvinia.monitoring;

public class PerformanceMonitorException extends Exception
{
    public PerformanceMonitorException()
    {
        super();
    }
    
    public PerformanceMonitorException(String message)
    {
        super(message);
    }
    
    public PerformanceMonitorException(Throwable cause)
    {
        super(cause);
    }
    
    public PerformanceMonitorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = -3369093864629890943L;
}
