package com.aldelix.trainer.server;

import java.io.IOException;

public class UnknownOSSystem extends AbstractSystem {

	public int getLoad()
		throws IOException
	{
		return 5;
	}
  public int getMemoryUsage() // TODO: this now seems duplicated... cleanup
  {
    return 5;
  } // getMemoryUsage() */
  
  @Override
  public
  int
  getHostMemoryUsage()
    throws Exception
  {
    return 0;
  } // getHostMemoryUsage() */

}
