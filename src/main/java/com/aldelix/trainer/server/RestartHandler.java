package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

class
RestartHandler
extends
  Thread
{
  public
  RestartHandler()
  {
    this.setDaemon(false); // we do not want the VM to quit if it is only us left
  } // Constructor */
  
	@Override
  public
  void
  run()
  {
    for (int remaining=5; remaining>0; remaining-- )
    {
      Debug.log.out(TextFactory.getText("console.LoadEngine.restarting_engine",Integer.valueOf(remaining)));
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
        break;
      }
    } // for loop
    System.exit(0);
  } // run */
} // class RestartHandler */
