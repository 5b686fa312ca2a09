package com.aldelix.trainer.controller.engines;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public abstract class CloudEngineConfiguration extends BaseRemoteEngineConfiguration {

  @Override
  public InetSocketAddress getAddress() throws UnknownHostException {
    InetAddress host = getHost();
    if (host == null) {
      // A null address is turned into a RemoteException by connectToEngine.
      return null;
    } else {
      // Port 1099 is the standard RMI registry port that the remote engine is looked up through.
      return new InetSocketAddress(host, 1099);
    }
  }

  /**
   * Must be implemented by the cloud connectors.
   *
   * @throws UnknownHostException if the host cannot be resolved
   * @return the engine host, or null if there is none
   */
  protected abstract InetAddress getHost() throws UnknownHostException;

  public abstract String getTooltip();

  public abstract boolean isRunning();

  public abstract boolean isFinishedRunning();

  public abstract CloudAccountConfiguration getAccount();
}
