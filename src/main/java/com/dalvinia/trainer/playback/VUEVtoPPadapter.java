/*
 * Turns virtual-user events into ParameterProvider finish calls. A completed or failed transaction
 * ends the URL, a page end ends the web page, stop ends the user, and the end of a test case ends
 * the test case.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.param.ParameterProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

/**
 * Virtual user listener for updating a ParameterProvider when step-boundaries are reached
 */
public class VUEVtoPPadapter extends BaseVUListener
{

  public VUEVtoPPadapter(ParameterProvider param_provider)
  {
    _param_provider = param_provider;
  }

  @Override
  public void bcEnded(boolean complete)
  {
    _param_provider.finishTestCase();
    // Clears the loop flag so the next loop start does not finish the test case a second time.
    _loop_ended = false;
  }

  @Override
  public void pageEnded(Object id,boolean complete)
  {
    _param_provider.finishWebPage();
  }

  @Override
  public void responseCompleted(HttpTransaction txn,ChannelConnectionHandler handler)
  {
    _param_provider.finishURL();
  }

  @Override
  public void transactionFailure(HttpTransaction txn,ChannelConnectionHandler handler,com.aldelix.util.Error error)
  {
    /** indicate the url has complete. **/
    _param_provider.finishURL();
  }

  @Override
  public void stop()
  {
    /** This signals the user has completed. **/
    _param_provider.finishUser();
  }

  @Override
  public void loopStarted()
  {
    // If a loop ended and no test-case end followed it, the test case is finished here before the
    // new loop starts.
    if(_loop_ended)
    {
      bcEnded(false);
    }
  }

  @Override
  public void loopEnded(boolean complete)
  {
    // Only records that a loop ended. The test case is finished later, when the next loop starts.
    _loop_ended = true;
  }
  
  private boolean _loop_ended = false;
  private final ParameterProvider _param_provider;
}
