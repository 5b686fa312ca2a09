/*
 * Stands in for an engine that cannot run anything: every playback, sampling, file and diagnostic
 * method either does nothing or returns an inert value (0, false, null or an empty list), and the
 * status is always OFFLINE. Only the name and version are kept, through their setters, so the
 * object can still be labelled and listed like any other engine.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.util.Duration;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A non-operational iPlaybackEngine that reports an {@link EngineStatus#OFFLINE} status and ignores all requests.
 */
public class DeadEngine implements iPlaybackEngine
{

	/* -- no user playback controls -- */

	@Override
	public int addUsers( final int num_users, final int timeout ) {
		return 0;
	}

	@Override
	public int[] addUsers( final int[] users ) {
		// The result has one slot per requested entry, each 0 for no users added; for example {5,
		// 3} gives {0, 0}. A null array throws NullPointerException at the length read.
		final int[] result = new int[ users.length ];
		for ( int i = 0; i < result.length; i++ ) {
			result[ i ] = 0;
		}
		return result;
	}

	@Override
	public void applyUserContextPlayMode( final int mode ) {}

	@Override
	public TestConfigurationDescription getActiveTestDescription() {
		// A null description makes DataCollector.synchronizeTargetMetricSet return false, so any
		// samples tied to this engine are discarded.
		return null;
	}

	/* -- no test/live sampling controls -- */

	@Override
	public void setTestConfiguration( final PreparedObjectSerializer<EngineConfigurationData> pref ) {}

	@Override
	public List<EngineSampleList> waitForNextTestSamples() throws RemoteException {
		// If a collector passes this null to DataCollector.processSamples, it is treated as the
		// end of samples and handleEndOfSampleList resets the collector's per-test state.
		return null;
	}

	@Override
	public int setLiveDataConfiguration( final Collection<Integer> metric_set_ids, final int update_rate ) {
		return 0;
	}

	@Override
	public EngineSampleList waitForNextLiveSamples() throws RemoteException {
		return null;
	}

	@Override
	public void start() {}

	@Override
	public void stop() {}

	/* -- non-operational management and send/receive methods -- */

	@Override
	public String getName() {
		return this._name;
	}

	@Override
	public void setName( final String name ) {
		this._name = name;
	}

	@Override
	public EngineStatus getStatus() {
		return EngineStatus.OFFLINE;
	}

	@Override
	public void sendFile( final byte[] buffer, final String filename ) {}
	
	@Override
	public void sendFile( final SerializableFile file ) {
	}

	@Override
	public SerializableFile downloadFile( final IFilePath file_path ) {
		return null;
	}

	@Override
	public void initializeUploadManager( final UploadFileManager upMgr ) {}

	@Override
	public Collection<FileMetaInfo> filterOutAvailableFiles( final Collection<FileMetaInfo> infos ) {
		// Returns an empty list whatever is passed in.
		return Collections.emptyList();
	}

	@Override
	public EngineVersion getVersion() {
		return this._version;
	}

	public void setVersion( final EngineVersion _version ) {
		this._version = _version;
	}

	@Override
	public boolean stopTest( String test_id ) {
		return false;
	}

	@Override
	public int getRemainingCapacity() {
		return 0;
	}

	@Override
	public DataBlock collectDiagnosticLog( int buffer_size ) {
		return null;
	}

	@Override
	public boolean resetDiagnosticLog( long expected_timestamp ) {
		return false;
	}

	@Override
	public void setIdleTermination( boolean enabled, Duration duration ) {
	}

	@Override
	public Duration getIdleTerminationDuration() {
		return null;
	}

	@Override
	public boolean isIdleTerminationEnabled() {
		return false;
	}

	private String _name;
	/**
	 * Stays null until setVersion is called; the name is also null until setName.
	 */
	private EngineVersion _version = null;
}
