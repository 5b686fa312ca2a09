package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

/**
 *  Data collector for local machine memory, using the method best suited to the host while
 *  being as efficient as possible. If the management bean is not available on the platform,
 *  then iSystem's system instance is called upon to report host memory usage.
 */

class OsMemoryEstimator
{
  public int getHostMemoryUsage() throws Exception
  {
    return(_system.getHostMemoryUsage());
  }


  /**
   * The implementation is chosen once, when the class loads. If the bean class or its methods are
   * missing, the base class is used and delegates to iSystem.
   */
  static
  {
    OsMemoryEstimator ome = null;

    try
    {
      ome = new OsBeanMemoryEstimator();
    }
    catch(Exception ex)
    {
      Debug.log.out("OsMemoryEstimator - unable to access management bean on this platform," +
                          " will use fallback counter", ex);

      ome = new OsMemoryEstimator();
    }

    INSTANCE = ome;
  }


  public static OsMemoryEstimator getInstance()
  {
    return(INSTANCE);
  }

  /**
   * Taken from SystemFactory when each estimator is constructed.
   */
  private final iSystem _system = SystemFactory.getInstance().getSystem();

  private static final OsMemoryEstimator INSTANCE;
}
