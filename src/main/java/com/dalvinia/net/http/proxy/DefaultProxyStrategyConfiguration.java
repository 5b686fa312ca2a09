/*
 * Keeps the process-wide proxy strategy and proxify-testcase flag and persists them to a
 * preference file through Java serialization. The constructor restores any saved pair and keeps
 * the defaults (default strategy, flag true) when no file exists or it cannot be read. setStrategy
 * updates memory and then writes or deletes the file, and resetDefault restores the defaults and
 * deletes it. getInstance creates the shared instance lazily, while makeTemporaryInstance replaces
 * it with one backed by a temporary file until clearTemporaryInstance is called.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

public class DefaultProxyStrategyConfiguration implements ProxyStrategyConfiguration {


  private DefaultProxyStrategyConfiguration( PreferenceFile file ) {
    if ( file == null )
      throw new NullPointerException( "file" );
    _persisted_file = file;
    restorePersistedStrategy();
  }


  public synchronized ProxySelectionStrategy getStrategy() {
    return _strategy;
  }


  public synchronized boolean willProxifyTestcase() {
    return _proxify_testcase;
  }


  public synchronized void setStrategy( ProxySelectionStrategy strategy, boolean proxifytestcase ) throws IOException {
    if ( strategy == null )
      throw new NullPointerException( "strategy" );

    // Memory is updated before the file is written, so an IOException leaves the new values in
    // effect but not persisted.
    _strategy = strategy;
    _proxify_testcase = proxifytestcase;
    File destination = _persisted_file.getDestination();

    // The default pair is not stored, because restoring from a missing file yields the same
    // defaults.
    if ( strategy.equals( ProxySelectionStrategies.DEFAULT_STRATEGY ) && proxifytestcase ) {
      destination.delete(); // save space, no need to persist the default.
    } else {
      // The file holds the serialized strategy followed by the boolean, the same order
      // restorePersistedStrategy reads back.
      FileOutputStream out = new FileOutputStream( destination );
      try {
        ObjectOutputStream oos = new ObjectOutputStream( new BufferedOutputStream( out ) );
        oos.writeObject( strategy );
        oos.writeBoolean( proxifytestcase );
        oos.close();
      } finally {
        out.close();
      }
    }
  }


  public synchronized void resetDefault() {
    _strategy = ProxySelectionStrategies.DEFAULT_STRATEGY;
    _proxify_testcase = true;
    _persisted_file.deleteDestination();
  }


  private void restorePersistedStrategy() {
    URL source = _persisted_file.getSource();
    // A null source means nothing has been saved, so the field defaults stay.
    if ( source == null )
      return;

    try {
      InputStream in = source.openStream();
      try {
        ObjectInputStream ois = new ObjectInputStream( new BufferedInputStream( in ) );
        // If reading the boolean fails after this line, the restored strategy is kept while the
        // flag keeps its default.
        _strategy = (ProxySelectionStrategy)ois.readObject();
        _proxify_testcase = ois.readBoolean();
        ois.close();
      } finally {
        in.close();
      }
    } catch ( Exception ex ) {
      Debug.log.out( "DefaultProxyStrategyConfiguration: unable to restore configuration from " + source, ex );
    }
  }


  public synchronized static DefaultProxyStrategyConfiguration getInstance() {
    if ( INSTANCE == null )
      INSTANCE = new DefaultProxyStrategyConfiguration( new PreferenceFile( "ProxyStrategy.cfg" ) );
    return INSTANCE;
  }


  public synchronized static DefaultProxyStrategyConfiguration makeTemporaryInstance( String name ) throws IOException {
    // This replaces any existing shared instance; code still holding the old reference keeps using
    // it.
    INSTANCE = new DefaultProxyStrategyConfiguration( new PreferenceFile( null, "ProxyStrategy-" + name,  ".tmp" ) );
    return INSTANCE;
  }


  public synchronized static void clearTemporaryInstance() {
    // After clearing, the next getInstance call creates a fresh instance backed by the persistent
    // file.
    INSTANCE = null;
  }


  private static DefaultProxyStrategyConfiguration INSTANCE = null;
  private final PreferenceFile _persisted_file;
  private ProxySelectionStrategy _strategy = ProxySelectionStrategies.DEFAULT_STRATEGY;
  private boolean _proxify_testcase = true;
}
