package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.util.Duration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Remote interface for RMI: each method must declare RemoteException or a superclass of it. Every
 * argument and return value must be serializable or itself remote, and new methods have to follow
 * both rules.
 */
public interface iPlaybackEngine extends Remote {
	/**
	 * Status codes. Interface fields are implicitly public static final, so these values are
	 * compiled into callers, and changing them needs both sides rebuilt.
	 */
	final int IDLE=0;
	final int RUNNING=1;
	final int INITIALIZING=2;
	final int STOPPING=3;
	final int RUNTIME_ERROR=4;
	int addUsers(int number_of_users, int number_of_contexts, long ramp_time_milliseconds) throws RemoteException;
	/**
	 * 
	 * Use this method to configure test to support different number of threads per context.
	 * 
	 * @param threads_per_context_counts each entry in this array is a number of threads to be created per specified context creating group.
	 * @param ramp_time_milliseconds used for ramping users same as for the <code>addUsers(int number_of_users, int number_of_contexts, long ramp_time_milliseconds)</code> method.
	 * @return
	 * @throws RemoteException
	 */
	int[] addUsers(int[] threads_per_context_counts, long ramp_time_milliseconds) throws RemoteException;
	/**
	 * <p>Applies the given playback mode to the user contexts of the engine, e.g. to switch users to real browsers
	 * instead of the engine's HTTP-level request execution.</p>
	 * 
	 * @param playMode user playback mode type
	 * @throws RemoteException
	 */
	void applyUserContextPlayMode(PlayMode playMode) throws RemoteException;
	/**
	 * <p>Same as applyUserContextPlayMode(PlayMode)</p>
	 * @param playMode user playback mode type
	 * @throws RemoteException
	 * @deprecated
	 */
	@Deprecated
	void applyUserContextPlayMode(int playMode) throws RemoteException;
	void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> configuration_data) throws RemoteException;
	TestConfigurationDescription getActiveTestDescription() throws RemoteException;
	/**
	 * Declares InterruptedException, so the call may wait, and callers must handle interruption as
	 * well as remote failure.
	 */
	List<EngineSampleList> waitForNextTestSamples() throws InterruptedException,RemoteException;
	int setLiveDataConfiguration(Collection<Integer> measruement_ids,int sample_interval_milliseconds) throws RemoteException;
	/**
	 * Same interruption contract as waitForNextTestSamples, keyed by a session UUID.
	 */
	EngineSampleList waitForNextLiveSamples(UUID session_id) throws InterruptedException,RemoteException;
	void start() throws RemoteException;
	void stop() throws RemoteException;
	boolean stopTest(String test_id)  throws RemoteException;
	String getName() throws RemoteException;
	void setName(String name) throws RemoteException;
	/**
	 * Declares only IOException, which satisfies RMI because RemoteException is a subclass of
	 * IOException.
	 */
	DataBlock  collectDiagnosticLog(int max_size) throws IOException;
	boolean resetDiagnosticLog(long last_download_timestamp) throws IOException;
	/**
	 * Sends file data to the engine
	 * @param data
	 * @param path
	 * @throws RemoteException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@Deprecated
	void sendFile(byte[] data,String path) throws RemoteException,IOException,FileNotFoundException;
	/**
	 * Sends a file to the engine
	 */
	@Deprecated
	void sendFile(SerializableFile file) throws RemoteException, IOException;
	/**
	 * Downloads a file from engine by file path
	 * @param resource_path
	 * @return requested resource
	 * @throws IOException
	 */
	@Deprecated
	SerializableFile downloadFile(IFilePath resource_path) throws RemoteException, IOException;
	/**
	 * Filters out files that are already available on the target machine
	 * @param files requested files collection
	 * @return the list of files that are not available on this machine
	 * @throws RemoteException
	 */
	@Deprecated
	Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files) throws RemoteException;
	/**
	 * The public modifier is redundant because every interface method is implicitly public.
	 */
	public void initializeUploadManager(UploadFileManager mngr) throws RemoteException, IOException;
	EngineStatus getStatus() throws RemoteException;
	int getRemainingCapacity() throws RemoteException;
	void setMaximumCapacity(int capacity) throws RemoteException;
	/**
	 * Enabling and the timeout are set in one call but read back through two separate getters
	 * below.
	 */
	void setIdleTermination(boolean enable,Duration timeout) throws RemoteException;
	/**
	 * Idle termination timeout
	 * @return Duration representing idle termination timeout
	 * @throws RemoteException
	 */
	Duration getIdleTerminationDuration() throws RemoteException;
	/**
	 * Returns value of the global switch for the "idle termination of the engine" feature
	 * @return
	 * @throws RemoteException
	 */
	boolean isIdleTerminationEnabled() throws RemoteException;

	/**
	 * The returned list crosses the RMI boundary, so BrowserSpecification has to be serializable.
	 */
	List<BrowserSpecification> getSupportedBrowsers() throws RemoteException;

	/**
	 * <p>Returns the number of additional real browser instances that can be started by the engine.</p>
	 * @return
	 * @throws RemoteException
	 */
	int getRealBrowserRemainingCapacity() throws RemoteException;
	/**
	 * Executes internally-supported function specified by the input arguments
	 * @param command first element is the function descriptor. An optional second element is the data for the function
	 * @return
	 * @throws RemoteException
	 */
	Object receiveCommand(Object[] command) throws RemoteException;
}
