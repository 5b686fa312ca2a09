/*
 * Reports host memory use as a percentage by reflectively calling the extended operating system
 * MXBean's size getters, falling back to the parent's iSystem figure when the bean is another type
 * or a call throws.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

/**
 *  <p>Memory estimation based on the JVM operating system MXBean.</p>
 */
class OsBeanMemoryEstimator extends OsMemoryEstimator
{
  public OsBeanMemoryEstimator() throws ClassNotFoundException, NoSuchMethodException
  {
    // _bean_class is already set here because field initializers run before the constructor body.
    _total_memory = _bean_class.getMethod("getTotalPhysicalMemorySize");
    _free_memory = _bean_class.getMethod("getFreePhysicalMemorySize");
  }

  
  @Override
  public int getHostMemoryUsage() throws Exception
  {
    OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

    if(_bean_class.isInstance(bean))
    {
      try
      {
        Number total = (Number) _total_memory.invoke(bean),
               free  = (Number) _free_memory.invoke(bean);

        // The free share is truncated to an int, so free 2 of total 8 gives 100 - 25 = 75.
        int usage = 100 - (int) (100 * free.floatValue() / total.floatValue());

        if(LocalPlaybackEngine._debug_metrics)
        {
          Debug.log.out("LocalPlaybackEngine.getOsMemoryUtilization() - " + usage + "% memory in use" +
                              " (free=" + free + ", total=" + total + ")");
        }

        return(usage);
      }
      catch(Exception e)
      {    }
    }

    return(super.getHostMemoryUsage());
  }

  
  /**
   * Throws ClassNotFoundException out of the constructor where this bean class does not exist.
   */
  private final Class<?> _bean_class = Class.forName("com.sun.management.OperatingSystemMXBean");

  private final Method _total_memory,
                       _free_memory;

}
