/*
 * Holds the process-wide proxy selection strategy and the test-case flag in one shared instance,
 * restored from a preference file when that instance is created. The file holds a serialized
 * strategy followed by a boolean, and the default pair (DEFAULT_STRATEGY with the flag true) is
 * stored as no file at all. makeTemporaryInstance swaps in an instance backed by a tagged
 * temporary file until clearTemporaryInstance drops it. After that, getInstance builds a fresh one
 * from "ProxyStrategy.cfg". Instance methods lock the instance and the static ones lock the class.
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

/**
 * Used to manage the system-wide strategy for proxy selection.
 */
public class DefaultProxyStrategyConfiguration  implements ProxyStrategyConfiguration {
	private static DefaultProxyStrategyConfiguration 	INSTANCE 	= null;
	private final PreferenceFile 						_persisted_file;
	private ProxySelectionStrategy						_strategy	= ProxySelectionStrategies.DEFAULT_STRATEGY;
	/**
	 * Starts true, matching the default pair that a missing file stands for.
	 */
	private boolean										_proxify_testcase = true;
	
	private DefaultProxyStrategyConfiguration( PreferenceFile file ) {
		if ( null == file ) { throw new NullPointerException( "file" ); }
		_persisted_file = file;
		// Runs once from the constructor; a null source leaves the defaults, and a read failure is
		// logged rather than thrown.
		restorePersistedStrategy();
	}
	
	public synchronized ProxySelectionStrategy getStrategy() {
		return _strategy;
	}
	
	public synchronized boolean willProxifyTestcase() {
		return _proxify_testcase;	
	}
	
	public synchronized void setStrategy( ProxySelectionStrategy new_strategy, boolean proxify_testcase ) throws IOException {
		if ( null == new_strategy ) { throw new NullPointerException( "strategy" ); }
		_strategy = new_strategy;
		_proxify_testcase = proxify_testcase;
		// The fields are set before the file is touched, so an IOException while writing leaves
		// the new values in memory.
		File dest = _persisted_file.getDestination();
		// Saving the default pair deletes the file, so nothing is stored for it.
		if ( new_strategy.equals( ProxySelectionStrategies.DEFAULT_STRATEGY ) && proxify_testcase ) {
			dest.delete();
		} else {
			FileOutputStream fileout = new FileOutputStream( dest );
			try {
				ObjectOutputStream out = new ObjectOutputStream( new BufferedOutputStream( fileout ));
				out.writeObject( new_strategy );
				out.writeBoolean( proxify_testcase );
				// Closing the object stream flushes its buffer before the finally block closes the
				// underlying file stream.
				out.close();
			} finally {
				fileout.close();
			}
		}
	}
	
	public synchronized void resetDefault() {
		_strategy = ProxySelectionStrategies.DEFAULT_STRATEGY;
		_proxify_testcase = true;
		_persisted_file.deleteDestination();		
	}
	
	private void restorePersistedStrategy() {	
		URL src = _persisted_file.getSource();
		if ( null == src ) {
			return;
		}
		try {
			InputStream filein = src.openStream();
			try {
				ObjectInputStream in = new ObjectInputStream( new BufferedInputStream( filein ));
				// Reads in the order setStrategy writes: the strategy object first, then the
				// boolean.
				_strategy = (ProxySelectionStrategy)in.readObject();
				_proxify_testcase = in.readBoolean();
				in.close();
			} finally {
				filein.close();
			}		
		} catch ( Exception ex ) {
			Debug.log.out( "DefaultProxyStrategyConfiguration: unable to restore configuration from " + src, ex );
		}
	}
	

	public synchronized static DefaultProxyStrategyConfiguration getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new DefaultProxyStrategyConfiguration( new PreferenceFile( "ProxyStrategy.cfg" ));
		}
		return INSTANCE;
	}

	
	public synchronized static DefaultProxyStrategyConfiguration makeTemporaryInstance( String tag ) throws IOException {
		// Replaces any existing singleton, including one from getInstance, so later getInstance
		// calls return this temporary instance.
		INSTANCE  = new DefaultProxyStrategyConfiguration( new PreferenceFile( null, "ProxyStrategy-" + tag, ".tmp" ));
		return INSTANCE;
	}
	
	public synchronized static void clearTemporaryInstance() {
		INSTANCE = null;
	}

}
