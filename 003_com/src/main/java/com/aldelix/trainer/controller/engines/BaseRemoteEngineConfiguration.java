package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class BaseRemoteEngineConfiguration extends EngineConfiguration {

  /**
   * Connects to engine and sends a new version of com.dalvinia.util.jar to it.
   *
   * @param content raw contents of com.dalvinia.util.jar file to send to the engine
   * @param version EngineVersion object describing the contents of the content argument
   * @throws Exception if any errors occur during upgrade attempt
   */
  public synchronized void upgrade(byte[] content, EngineVersion version) throws Exception {
    // The non-short-circuit | evaluates both sides; either null throws before the engine is
    // disabled or contacted.
    if (content == null | version == null) {
      throw new NullPointerException();
    }
    // The engine is disabled first; if a send throws, it stays disabled and the stored version is
    // left unchanged.
    disable();
    iPlaybackEngine engine = connectToEngine();
    EngineMonitor.validateForCommand(engine);
    engine.sendFile(content, "com.dalvinia.util/com.dalvinia.util.jar");
    engine.sendFile(version.getRawContent(), "com.dalvinia.util/version.txt");
    // The version is recorded only after both files were sent without an exception.
    setVersion(version);
  }

  protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
    InetSocketAddress address;
    try {
      address = getAddress();
      if (address == null) {
        // A missing address is reported as a RemoteException so callers treat it like any other
        // connection failure.
        throw new RemoteException("Engine has no address!");
      }
    } catch (UnknownHostException e) {
      // The RMI UnknownHostException is a RemoteException, so only the declared exception types
      // leave this method.
      throw new java.rmi.UnknownHostException(e.getMessage(), e);
    }
    iPlaybackEngine engine = RemotePlaybackEngine.getInstance(address);
    engine.setName(getEngineName());
    return engine;
  }

  public abstract InetSocketAddress getAddress() throws UnknownHostException;

}
