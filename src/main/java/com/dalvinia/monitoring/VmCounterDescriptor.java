/*
 * Defines predefined counter descriptors that pass a metric definition and preferred sample type
 * to the base descriptor; its nested current-time descriptor pairs the elapsed-time metric with
 * long samples and builds a counter bound to the requesting monitor.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * Predefined counter descriptors whose counters are provided by the virtual machine itself.
*/
abstract class VmCounterDescriptor extends PredefinedCounterDescriptor implements
                                    CounterDescriptor
{
   private static final long serialVersionUID = 9171395114239864116L;
   
   /**
    * Descriptor of the counter that timestamps samples.
   */
   static class CurrentTimeCounterDescriptor extends VmCounterDescriptor
   {
   	private static final long serialVersionUID = -8618540149647700945L;
      CurrentTimeCounterDescriptor()
      {
		   super(PredefinedMetricDefinition.ELAPSED_TIME,DataSampleType.LONG_TYPE);
   	}
		public DataCounter createPreferredCounterFor(final SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
		{
			// Never returns null, so the monitor's addCounter does not reject this descriptor as
			// unsupported.
			return new CurrentTimeCounter(monitor,this);
		}
   }

   VmCounterDescriptor(final PredefinedMetricDefinition metric_def, final DataSampleType pref_type)
   {
	   super(metric_def,pref_type);
   }
}
