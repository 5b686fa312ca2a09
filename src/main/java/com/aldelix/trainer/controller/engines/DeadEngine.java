/*
 * Implements the playback-engine interface without doing any playback work. Command and
 * configuration methods discard their arguments, and every query returns a fixed value that never
 * depends on earlier calls. The only state kept is a name and a version, each held in a field that
 * its setter overwrites and its getter returns. No call order is required, and start or stop
 * changes nothing.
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
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Engine that always reports OFFLINE. Commands are ignored, and queries return zero, false, empty
 * or null. Only receiveCommand throws.
 */
public class DeadEngine implements iPlaybackEngine
{
    @Override
    public int addUsers(final int iTestIndex, final int iNumUsers, final long over_milliseconds)
    {
        // Any test index and user count are accepted without checks, and the result is always
        // zero.
        return 0;
    }

    @Override
    public int[] addUsers(final int[] num_users, final long over_milliseconds)
    {
        // One entry per requested test, each zero, because no users are ever added.
        final int[] result = new int[num_users.length];
        // New int arrays are already zero-filled in Java, so this loop only makes the zeros
        // explicit; a null num_users has already thrown NullPointerException when its length was
        // read.
        for (int i = 0; i < result.length; ++i)
            result[i] = 0;
        return result;
    }

    @Override
    public void applyUserContextPlayMode(final int play_mode)
    {
    }

    @Override
    public void applyUserContextPlayMode(final PlayMode play_mode)
    {
    }

    @Override
    public TestConfigurationDescription getActiveTestDescription()
    {
        // A null description makes DataCollector discard the samples it was checking.
        return null;
    }

    @Override
    public void setTestConfiguration(final PreparedObjectSerializer<EngineConfigurationData> config)
    {
    }

    @Override
    public List<EngineSampleList> waitForNextTestSamples()
            throws RemoteException
    {
        // DataCollector treats a null list as the end of samples and resets its cached test.
        return null;
    }

    @Override
    public int setLiveDataConfiguration(final Collection<Integer> set_ids, final int frequency)
    {
        // The set ids and frequency are not recorded, so this reports zero whatever is passed.
        return 0;
    }

    @Override
    public EngineSampleList waitForNextLiveSamples(final UUID expected_test_id)
            throws RemoteException
    {
        // Null for any expected_test_id, since this engine never produces live samples.
        return null;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public String getName()
    {
        // Null until setName has been called, because the field has no default.
        return _name;
    }

    @Override
    public void setName(final String strName)
    {
        _name = strName;
    }

    @Override
    public EngineStatus getStatus()
    {
        // Constant: start, stop and the configuration setters never change it.
        return EngineStatus.OFFLINE;
    }

    @Override
    public void sendFile(final byte[] bArrayContents, final String strFileName)
    {
    }

    @Override
    public void sendFile(final SerializableFile content)
    {
    }

    @Override
    public SerializableFile downloadFile(final IFilePath remote_path)
    {
        // Null for every remote path, including null.
        return null;
    }

    @Override
    public void initializeUploadManager(final UploadFileManager manager)
    {
    }

    @Override
    public Collection<FileMetaInfo> filterOutAvailableFiles(final Collection<FileMetaInfo> files)
    {
        // Returns the shared immutable empty list, so adding to the result throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    public Version getVersion()
    {
        // Null until setVersion stores a value.
        return _version;
    }

    public void setVersion(final Version version)
    {
        _version = version;
    }

    @Override
    public boolean stopTest(final String profile_test_name)
    {
        // False for any profile test name, because no test is ever running.
        return false;
    }

    @Override
    public int getRemainingCapacity()
    {
        // Stays zero even after setMaximumCapacity, which stores nothing.
        return 0;
    }

    @Override
    public int getRealBrowserRemainingCapacity()
            throws RemoteException
    {
        return 0;
    }

    @Override
    public void setMaximumCapacity(final int n)
            throws RemoteException
    {
    }

    @Override
    public DataBlock collectDiagnosticLog(final int limit)
    {
        return null;
    }

    @Override
    public boolean resetDiagnosticLog(final long expected_size)
    {
        // False whatever expected_size is passed.
        return false;
    }

    @Override
    public void setIdleTermination(final boolean enabled, final Duration duration)
    {

    }

    @Override
    public Duration getIdleTerminationDuration()
    {
        // Null rather than a zero Duration, even after setIdleTermination, because that setter
        // keeps nothing.
        return null;
    }

    @Override
    public boolean isIdleTerminationEnabled()
    {
        // False even after setIdleTermination(true, ...), for the same reason.
        return false;
    }

    @Override
    public Object receiveCommand(final Object[] params)
            throws RemoteException
    {
        // Generic commands cannot produce a result here, so callers get an IllegalStateException
        // instead.
        throw new IllegalStateException("Dead Engine");
    }

    @Override
    public List<BrowserSpecification> getSupportedBrowsers()
            throws RemoteException
    {
        // Returns a new mutable list on each call.
        return new ArrayList<>();
    }

    /**
     * Set only through setName; null until then.
     */
    private String _name;
    /**
     * Set only through setVersion; the explicit null matches Java's default value for fields.
     */
    private Version _version = null;
}
