/*
 * Serves a running engine's diagnostic log as editor storage. Each stream request asks the engine
 * behind the monitor for its log, capped at the configured live log capture size, and a null reply
 * becomes an empty block. Equality and hashing depend only on the monitor, so two storages for the
 * same monitor are equal whatever their names.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.io.InputStreamProvider;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.blockdata.ByteArrayDataBlock;
import com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage;

import java.io.IOException;
import java.rmi.NotBoundException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

class LiveEngineLogStorage extends AbstractStreamProviderStorage implements IEncodedStorage {
	private final EngineMonitor _monitor;
	
	public LiveEngineLogStorage(String name, EngineMonitor monitor) {
		super(name);
		
		// A null monitor fails here rather than later, in getStreamProvider, equals or hashCode.
		Assert.isNotNull(monitor, "monitor");
		
		_monitor = monitor;
	}
	
	@Override
	public String getCharset() throws CoreException {
		return "UTF8";
	}
	
	@Override
	protected InputStreamProvider getStreamProvider() throws CoreException, IOException {
		InputStreamProvider stream_provider;
		try {
			stream_provider = _monitor.getEngine().collectDiagnosticLog(SystemProperties.getInstance().getEngineLiveLogSizeCaptureLimit());
		} catch (NotBoundException e) {
			// The RMI NotBoundException from reaching the engine is wrapped in a CoreException
			// carrying an error status.
			throw new CoreException(createErrorStatus(e));
		}
		if( stream_provider == null )
			stream_provider = ByteArrayDataBlock.EMPTY_BLOCK;
		return stream_provider;
	}
	
	@Override
	public boolean equals(Object o) {
		if( !(o instanceof LiveEngineLogStorage) )
			return false;
		
		LiveEngineLogStorage that = (LiveEngineLogStorage) o;
		return _monitor.equals(that._monitor);
	}
	
	@Override
	public int hashCode() {
		// Mixing in the class hash keeps the result distinct from the monitor's own hash while
		// staying consistent with equals.
		return getClass().hashCode() ^ _monitor.hashCode();
	}
}
