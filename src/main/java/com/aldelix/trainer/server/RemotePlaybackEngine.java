/*
 * Runs the playback engine as a standalone RMI server on an agent host and gives clients a way to
 * reach it. main sets up file-and-console logging and a global uncaught-exception handler, then
 * init creates or reuses an RMI registry and binds both the engine and the exported local
 * AgentApplication in it. After that, main applies command-line flags, sends a license
 * announcement and starts an exit watcher. Clients reach either bound object through getInstance
 * or getAgentControl, which share a proxy-aware lookup. The engine also writes received files
 * under its working folder, and it keeps the host non-idle between start and stop.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.ExitWatcher;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import elreren.license.EngineLicenseMonitor;
import elreren.license.LicenseMonitorMemento;

/**
 * Remote Playback Engine to be run on an agent server.
 * @see LocalPlaybackEngine for more information.
 */
public class RemotePlaybackEngine extends LocalPlaybackEngine {

    /**
     * Re-armed by setIdleTermination with the new enabled flag each time the idle settings change.
     */
    private IdleEngineTerminator _idle_engine_terminator = new IdleEngineTerminator(this);
    /**
     * init exports this instance on the engine port and binds it under the second registry name,
     * so clients reach host control through the same registry as the engine.
     */
    private final AgentApplication _application_control = AgentApplication.getLocalInstance();

    /**
     * Fills the capacity fields from SystemProperties, taking the starting capacity from the
     * property meant for remote engines.
     */
    protected void readEngineCapacityProperties(SystemProperties props) {
        _max_user_capacity = props.getEngineUserCapacity();
        _max_real_user_capacity = props.getEngineRealUserCapacity();
        _starting_user_capacity = props.getStartingRemoteEngineUserCapacity();
    }

    /**
     * Installs a process-wide handler, so an uncaught failure on any thread is written to the
     * engine log rather than lost.
     */
    private static void configureDefaultExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread t, Throwable e) {
                // exceptions of type ThreadDeath are used to stop the thread,
                // so logging is not needed
                if (!(e instanceof ThreadDeath)) {
                    Debug.log.out("Uncaught exception on thread " + t, e);
                }
            }
        });
    }
  
    /**
     * Private, so engines are only built by init, which binds each one or stops it on failure.
     */
    private RemotePlaybackEngine(EngineClientSocketFactory ecsf) throws RemoteException {
        super(ecsf);
    }

    /**
     * The logger is set before init so that init's messages reach both file and console. An init
     * failure is logged and rethrown, ending main before the announcement or ready message.
     */
    public static void main(String[] args) throws RemoteException {
        // ensure that a FileAndConsoleLogger is used on the remote engine
        // to capture the messages typically printed to the console
        Debug.setLogger(new FileAndConsoleLogger());
        configureDefaultExceptionHandler();

        VmProperties.initialize();

        // initialize the engine
        try {
            init();
        } catch (RemoteException re) {
            Debug.log.out(TextFactory.getText("console.LoadEngine.initialization_error"), re);
            throw re;
        }

        enableCommandLineFeatures(Arrays.asList(args));

        // announce this engine to the current world
        SystemProperties props = SystemProperties.getInstance();

        // The announcement memento carries the fixed serial string "engine", the kind "ENGINE" and
        // the registry port as text.
        String serial_num = "engine";

        try {
            EngineLicenseMonitor monitor = new EngineLicenseMonitor(new LicenseMonitorMemento("ENGINE",
                    Integer.toString(props.getRmiRegistryPort()), serial_num));

            // A failed announcement is only logged; the engine stays bound and still reports
            // ready.
            monitor.sendAnnouncement();

        } catch (IOException ex) {
            Debug.log.out(TextFactory.getText("console.LoadEngine.broadcast_failed"), ex);
        }

        printReadyMessage();
        // Daemon, so the watcher alone never keeps the JVM running.
        Thread watcher = new Thread(new ExitWatcher(TextFactory.getText("console.LoadEngine.appname")));
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void enableCommandLineFeatures(List<String> args) {
        boolean willreboot = false;
        if (args.contains(AUTOREBOOT_PARAM)) {
            // this is only added for legacy purposes - we now require AUTORESTART
            Debug.log.out("\"autoreboot\" feature is no longer supported; falling back to autorestart.");
        }

        // Only "autorestart" installs a RestartHandler on the local AgentApplication; "autoreboot"
        // on its own just logs a notice.
        if (!willreboot && args.contains(AUTORESTART_PARAM)) {
            AgentApplication.getLocalInstance().setAutoRestartHandler(new AgentApplication.RestartHandler());
            if (DEBUG_COMMAND_LINE) Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - autoreboot support enabled");
        }
    }

    private static void printReadyMessage() {
        Debug.log.out(TextFactory.getText("console.LoadEngine.ready"));
    }

    public static void init() throws RemoteException, IllegalStateException {
        EngineClientSocketFactory client_socket_factory = createDefaultRmiClientSocketFactory();
        int registry_port = SystemProperties.getInstance().getRmiRegistryPort();
        int engine_port = SystemProperties.getInstance().getRmiEnginePort();

        Registry registry;
        try {
            // Creating the registry is tried first. If that fails, a stub for a registry on the
            // local host and the same port is used instead. If even that fails, the original
            // creation error is rethrown.
            registry = LocateRegistry.createRegistry(registry_port, client_socket_factory, LOCAL_SERVER_FACTORY);
        } catch (RemoteException re) {
            try {
                // perhaps the registry is already running?
                registry = LocateRegistry.getRegistry(null, registry_port, client_socket_factory);
            } catch (RemoteException dblex) {
                // registry is not running, but it can't be started
                // presumably another service is listening on the specified port?
                throw re;
            }
        }

        // Builds "<text> <address>:<port>". If the binding address can't be resolved, the address
        // is left out, so with port 1099 the message ends in " :1099".
        StringBuilder listening_msg = new StringBuilder(TextFactory.getText("console.LoadEngine.listeningOn")).append(' ');
        try {
            listening_msg.append(LOCAL_SERVER_FACTORY.getBindingAddressName());
        } catch (UnknownHostException uhe) {
        }

        // adding port number to address
        listening_msg.append(':').append(registry_port);

        Debug.log.out(listening_msg.toString());

        // need to echo to console in case logging preferences are off (defaults off)
        // will result in the message being printed twice if logging is on, but being
        // logged to a file that gets deleted
        Debug.log.setEchoToConsole(true);

        // java.rmi.server.hostname sets the host name that RMI writes into exported references, so
        // an override is logged where operators will see it.
        String rmi_server_host_override = System.getProperty("java.rmi.server.hostname");
        if (rmi_server_host_override != null) {
            Debug.log.out(TextFactory.getText("console.hostname_override", new Object[]{rmi_server_host_override}));
        }

        RemotePlaybackEngine engine = new RemotePlaybackEngine(client_socket_factory);

        try {
            // Both names must be free. If either bind fails, the new engine is stopped. An
            // existing name becomes an IllegalStateException, while a RemoteException is rethrown
            // as it is.
            registry.bind(RMI_SERVER_NAME, engine);
            registry.bind("PeltaNorAgentApplication", UnicastRemoteObject.exportObject(engine._application_control,
                    engine_port, client_socket_factory, LOCAL_SERVER_FACTORY));
        } catch (AlreadyBoundException abe) {
            engine.stop();
            String message = TextFactory.getText("console.LoadEngine.already_bound");
            Debug.log.out(message);
            throw new IllegalStateException(message);
        } catch (RemoteException re) {
            // avoid leaving resources alive
            engine.stop();
            throw re;
        }

        Debug.log.out(TextFactory.getText("console.LoadEngine.started"));

        NetworkAddressFactory.externalInitialize();
    }

    /**
     * Turns each '/' into the platform separator and refuses any name whose normalized absolute
     * path leaves the current working folder. For example, "data/../../x" throws an IOException,
     * while "data/a.csv" is written under data.
     */
    public void sendFile(byte bArray[], String strFileName) throws RemoteException, IOException, FileNotFoundException {
        Debug.log.out(TextFactory.getText("console.LoadEngine.receiving", new Object[]{strFileName}));
        File file = new File(strFileName.replace('/', File.separatorChar));
        // the name must stay inside the engine's working folder
        if (!file.getAbsoluteFile().toPath().normalize().startsWith(new File("").getAbsoluteFile().toPath())) {
            throw new IOException("File name is outside the engine folder: " + strFileName);
        }
        if (!file.exists()) {
            File parent_dir = file.getParentFile();
            if ((parent_dir != null) && !parent_dir.exists()) {
                // If the directories can't be made, the later createNewFile throws an IOException.
                parent_dir.mkdirs();
            }
        }
        // Any existing file at this name is removed first, so the new bytes fully replace it.
        file.delete();
        file.createNewFile();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bArray);
        }
    }

    /**
     * Storing is done by the superclass; this override only adds the optional debug log.
     */
    public void sendFile(SerializableFile file) throws RemoteException, IOException {
        super.sendFile(file);
        if (_debug_sendFile) {
            Debug.log.out(TextFactory.getText("console.LoadEngine.receiving", new Object[]{file.getFile()}));
        }
    }

    /**
     * Keeps only the last extension of the requested name for the temp file; "report.tar.gz" gives
     * ".gz", and a name without a dot gives a null trailer.
     */
    public SerializableFile downloadFile(IFilePath sfp) throws IOException {

        // ensure that the path matches the server's download serialization
        // requirements.  This will be possible as long as this engine instance
        // is living on the agent server that is holding the requested file
        String trailer = sfp.getFile().getName();
        int delim_char = trailer.lastIndexOf('.');
        if (delim_char >= 0) trailer = trailer.substring(delim_char);
        else trailer = null;
        TempFilePath nfp = new TempFilePath("wplt_download", trailer, true);

        // Pairs the requested path with a fresh temp path built from the trailer, and returns the
        // pair.
        SerializableFile file = new SerializableFile(sfp, nfp);

        if (_debug_sendFile) {
            Debug.log.out(TextFactory.getText("console.LoadEngine.sending", new Object[]{file.getFile()}));
        }
        return file;
    }

    public Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> metainfos) {
        return UploadFileManager.removeAvailableFilesFrom(metainfos);
    }

    /**
     * A null duration is accepted only when disabling. Both values are stored before saving. A
     * failed save is only logged, so the new values stay in memory and the terminator is still
     * reset.
     */
    public void setIdleTermination(boolean enabled, Duration duration) {
        if (enabled && (duration == null)) {
            throw new IllegalArgumentException("duration cannot be null if enabled is true");
        }

        SystemProperties.getInstance().setIdleEngineTerminationDuration(duration);
        SystemProperties.getInstance().setIdleEngineTerminationEnabled(enabled);

        try {
            SystemProperties.getInstance().save();
        } catch (IOException ioe) {
            Debug.log.out("RemotePlaybackEngine.setIdleTermination() - unable to save system properties", ioe);
        }

        _idle_engine_terminator.reset(enabled);
    }

    public Duration getIdleTerminationDuration() {
        return SystemProperties.getInstance().getIdleEngineTerminationDuration();
    }

    public boolean isIdleTerminationEnabled() {
        return SystemProperties.getInstance().isIdleEngineTerminationEnabled();
    }

    /**
     * The non-idle request comes after super.start, so a start that throws requests nothing.
     */
    public void start() throws RemoteException, IllegalArgumentException {
        super.start();
        // while the engine is playing, this host should not be allowed to idle
        AgentApplication.getLocalInstance().requestNonIdle(this);
    }

    /**
     * Releases the non-idle request that start made, then prints the ready message again so the
     * console shows the engine as free. init's failure paths also call this.
     */
    public void stop() {
        super.stop();
        // remove default for non-idle now that the engine is stopped
        AgentApplication.getLocalInstance().releaseNonIdle(this);
        printReadyMessage();
    }

	/**
	 * Client-side access: fetches the engine stub bound under RMI_SERVER_NAME on the given host
	 * and port, optionally through a proxy.
	 */
	public static iPlaybackEngine getInstance(String host, int port, Proxy proxy) 
		throws RemoteException, NotBoundException {
		return (iPlaybackEngine)lookup(host, port, proxy, RMI_SERVER_NAME);
    }
    
	/**
	 * Fetches the AgentApplication that init binds under the second name.
	 */
	public static IAgentApplication getAgentControl(String host, int port, Proxy proxy) 
		throws RemoteException, NotBoundException {
		return (IAgentApplication)lookup(host, port, proxy, "PeltaNorAgentApplication");
    }

    /**
     * Looks up a name through a registry stub using a proxy-aware socket factory. While the lookup
     * runs, it replaces the default connection used by incoming factories, and the finally block
     * restores it even when the lookup throws.
     */
    private static Remote lookup(String host, int port, Proxy proxy, String appid) 
            throws RemoteException, NotBoundException {
        EngineClientSocketFactory factory = createDefaultRmiClientSocketFactory();
        factory.setProxy(proxy);
        EngineClientSocketFactory.OverrideConnectionRequest override = EngineClientSocketFactory.setDefaultConnectionForIncomingFactory(proxy, host);
        try {
            Registry registry = LocateRegistry.getRegistry(host, port, factory);
            return registry.lookup(appid);
        } finally {
            override.restore();
        }
    }

    public static final String AUTOREBOOT_PARAM = "autoreboot";
    public final static String AUTORESTART_PARAM = "autorestart";
    /**
     * Enables the command-line debug messages when the matching DebugProperties key is on.
     */
    public static boolean DEBUG_COMMAND_LINE = DebugProperties.getDebugState("RemotePlaybackEngine.command_line_args");
}
