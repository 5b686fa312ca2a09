/*
 * Connects to a remote playback engine over RMI at the host and port that subclasses give through
 * getAddress. Both connectToEngine and getApplicationControl first refuse with a RemoteException
 * when the privilege manager holds no privilege sets, then fail the same way when the address is
 * null. upgrade builds on connectToEngine: it disables the engine, connects, validates it, sends
 * two files and only then records the new version.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Base implementation for all engine configurations that use RMI to connect to a remote engine.
 */
public abstract class BaseRemoteEngineConfiguration extends EngineConfiguration
    implements RemoteAgentConfiguration {

    /**
     * Each step is printed to standard output, so a lookup that throws leaves an attempt line with
     * no success line after it.
     */
    @Override
    protected iPlaybackEngine connectToEngine()
        throws RemoteException, NotBoundException {
        // Check privilege - required for network load engines
        if( PrivilegeManager.getInstance().getNumberPrivilegeSets() == 0) {
            // Only a count of zero privilege sets is refused here; any nonzero count lets the
            // connection go ahead.
            throw new RemoteException("Pro Feature: Cloud and Remote Load Engines require a professional license. "
                    + "The Free Edition supports local testing up to 500 concurrent users. "
                    + "Upgrade to Pro for unlimited cloud testing with AWS, Azure, and GCP.");
        }
        HostPort addr = getAddress();
        if( addr == null) {
            System.out.println("BaseRemoteEngineConfiguration.connectToEngine() - FAILED: Engine has no address (null). Engine: " + getEngineName());
            throw new RemoteException("Engine has no address!");
        }
        System.out.println("BaseRemoteEngineConfiguration.connectToEngine() - Attempting RMI connection to " + addr.getHostName() + ":" + addr.getPort() + " for engine: " + getEngineName());
        iPlaybackEngine engine = RemotePlaybackEngine.getInstance(
                addr.getHostName().toString(), addr.getPort(),
                null);
        System.out.println("BaseRemoteEngineConfiguration.connectToEngine() - RMI connection SUCCEEDED for engine: " + getEngineName());
        // The engine takes this configuration's name before it is returned to the caller.
        engine.setName( getEngineName());
        return engine;
    }

    @Override
    public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
        if( PrivilegeManager.getInstance().getNumberPrivilegeSets() == 0) {
            throw new RemoteException("Pro Feature: Cloud and Remote Load Engines require a professional license. "
                    + "The Free Edition supports local testing up to 500 concurrent users. "
                    + "Upgrade to Pro for unlimited cloud testing with AWS, Azure, and GCP.");
        }
        HostPort addr = getAddress();
        if( addr == null) {
            throw new RemoteException("Engine has no address!");
        }
        // Unlike connectToEngine, this path prints nothing and does not set a name on the result.
        return RemotePlaybackEngine.getAgentControl( addr.getHostName().toString(), addr.getPort(), null);
    }

    /**
     * Connects to the engine and sends it a new com.dalvinia.util.jar and the version file that describes it.
     * The engine is disabled first; the version is recorded only after both files were sent.
     */
    public synchronized void upgrade(byte[] content, EngineVersion version) throws Exception {
        // Both arguments are checked before disable(), so a null argument leaves the engine as it
        // was.
        if (content == null | version == null) {
            throw new NullPointerException();
        }
        // Disabling comes before connecting; if connecting, validating or sending then throws, the
        // engine stays disabled and the stored version is unchanged.
        disable();
        iPlaybackEngine engine = connectToEngine();
        EngineMonitor.validateForCommand(engine);
        engine.sendFile(content, "com.dalvinia.util/com.dalvinia.util.jar");
        engine.sendFile(version.getRawContent(), "com.dalvinia.util/version.txt");
        // The version is built from the full version string, and only after both sendFile calls
        // have returned.
        setVersion(new com.dalvinia.util.Version(version.getFullVersion()));
    }

    /**
     * May return null; both connect methods then throw a RemoteException instead of connecting.
     */
    public abstract HostPort getAddress();

}
