/*
 * Editor storage that fetches a remote agent's diagnostic log on demand, capped at the configured
 * live capture size, and declares the content as UTF-8. Equality depends only on the agent
 * configuration, so storages for the same agent compare equal whatever their display text.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.io.InputStreamProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.blockdata.ByteArrayDataBlock;
import com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.io.IOException;
import java.rmi.NotBoundException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

class LiveAgentLogStorage extends AbstractStreamProviderStorage implements IEncodedStorage
{
    private final RemoteAgentServerMonitorConfiguration _config;

    public LiveAgentLogStorage(String display_text, RemoteAgentServerMonitorConfiguration config)
    {
        super(display_text);
        Assert.isNotNull(config, "config");
        _config = config;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IEncodedStorage#getCharset()
     */
    @Override
    public String getCharset() throws CoreException
    {
        return "UTF8";
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage#getStreamProvider()
     */
    @Override
    protected InputStreamProvider getStreamProvider() throws CoreException, IOException
    {
        try
        {
            // The agent is asked again each time a stream is needed, with the size limit read from
            // system properties.
            InputStreamProvider result = _config.getApplicationControl().collectDiagnosticLog(
                SystemProperties.getInstance().getServerAgentLiveLogSizeCaptureLimit());
            if (result == null)
            {
                // A null log is replaced with an empty block, so callers always get a provider.
                result = ByteArrayDataBlock.EMPTY_BLOCK;
            }
            return result;
        }
        catch (NotBoundException x)
        {
            // A failed lookup of the remote agent is reported as a CoreException carrying an error
            // status.
            throw new CoreException(createErrorStatus(x));
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LiveAgentLogStorage))
        {
            return false;
        }
        LiveAgentLogStorage log = (LiveAgentLogStorage) obj;
        return _config.equals(log._config);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Mixes the class hash with the configuration hash, consistent with equals comparing only
        // the configuration.
        return getClass().hashCode() ^ _config.hashCode();
    }
}
