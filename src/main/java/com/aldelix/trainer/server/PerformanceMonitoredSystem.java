package com.aldelix.trainer.server;

abstract 
class PerformanceMonitoredSystem
	extends AbstractSystem
{
	protected int lookupLastValue( com.dalvinia.monitoring.CounterDescriptor counter )
		throws com.dalvinia.monitoring.PerformanceMonitorException
	{
		Number value = null;
		com.dalvinia.monitoring.ISystemPerformanceMonitor local_monitor = getLocalPerformanceMonitor();
		if( local_monitor != null )
		{
			value = local_monitor.getLastValueFromCounter( counter );
			// request a refresh of the counters after this read
			local_monitor.requestCounterUpdateIn( com.dalvinia.monitoring.ISystemPerformanceMonitor.SUGGESTED_POST_READ_REFRESH_LATENCY );
		}

		// -1 when no value is available
		int ivalue = -1;
                if( value != null )
			ivalue = value.intValue();

		return ivalue;
	}

	public
	int getLoad()
		throws java.lang.Exception
	{
		return lookupLastValue( com.dalvinia.monitoring.PredefinedCounterDescriptor.PROCESSOR_UTILIZATION );
	}

	/**
	*	This measurement should identify the percent time that
	*	the underlying OS was unable to schedule this virtual
	*	machine for execution, as reported by the CPU steal time counter.
	*/
	public
	int getStealPercent()
		throws java.lang.Exception
	{
		return lookupLastValue( com.dalvinia.monitoring.PredefinedCounterDescriptor.CPU_STEAL_TIME );
	}

    /**
     * For the host system, this method reflects the memory utilization
     * of the entire system.
     * @return the memory utilization of the host, or -1 if no local
     * performance monitor is available.
     */
    public 
	int getHostMemoryUsage()
        	throws java.lang.Exception
    {
		com.dalvinia.monitoring.ISystemPerformanceMonitor local_monitor = getLocalPerformanceMonitor();
		if( local_monitor == null )
			return -1;

		local_monitor.getCounter( com.dalvinia.monitoring.PredefinedCounterDescriptor.MEMORY_UTILIZATION );

		return lookupLastValue( com.dalvinia.monitoring.PredefinedCounterDescriptor.MEMORY_UTILIZATION );
    }
    


	public
	int getDiskUtilization()
		throws java.lang.Exception
	{
		return lookupLastValue( com.dalvinia.monitoring.PredefinedCounterDescriptor.IO_TIME_UTILIZED );
	}


	abstract
	public
	com.dalvinia.monitoring.SystemPerformanceMonitor<?> getLocalPerformanceMonitor();
}
