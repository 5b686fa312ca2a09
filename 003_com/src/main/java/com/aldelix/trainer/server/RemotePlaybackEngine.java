/*
 * Runs a playback engine as a standalone RMI server process. main installs a logging
 * uncaught-exception handler, calls init to create or reuse an RMI registry on the configured port
 * and bind a new engine under RMI_SERVER_NAME, then sends a license announcement and starts a
 * daemon exit watcher. Clients reach that binding through getInstance, and the instance methods
 * handle file transfer, version queries and idle-termination settings, the last of which are
 * stored and saved in SystemProperties before the idle terminator is reset. An "autorestart" first
 * argument sets a static flag that lets sendFile start a RestartHandler when a particular version
 * file arrives.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ExitWatcher;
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
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collection;

import elreren.license.EngineLicenseMonitor;
import elreren.license.LicenseMonitorMemento;

public 
  class 
    RemotePlaybackEngine
  extends
    LocalPlaybackEngine
{
  /**
   * Created once per engine in the constructor and reset by setIdleTermination, so it always sees
   * the latest idle settings.
   */
  private IdleEngineTerminator _idle_engine_terminator;

  /**
   * Private, so other code gets an engine only through the registry binding made in init or
   * through getInstance.
   */
  private
  RemotePlaybackEngine(EngineClientSocketFactory logging_socket_factory)
  throws java.rmi.RemoteException
  {
    super(logging_socket_factory);
    _idle_engine_terminator = new IdleEngineTerminator(this);
  }

  /**
   * Takes the starting capacity from the remote-engine property rather than the general one.
   */
  @Override
  protected
  void
  readEngineCapacityProperties(SystemProperties props)
  {
    _max_user_capacity = props.getEngineUserCapacity();
    _starting_user_capacity = props.getStartingRemoteEngineUserCapacity();
  } // readEngineCapacityProperties() */

  private 
  static
  void
  configureDefaultExceptionHandler()
  {
    // ThreadDeath is what Thread.stop raises, so deliberately stopped threads are not reported;
    // every other uncaught throwable is logged with its thread.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      @Override
      public void uncaughtException(Thread t, Throwable e)
      {
        if (!(e instanceof ThreadDeath))
          Debug.log.out("Uncaught exception on thread "+t, e);
      }
    });
  } // configureDefaultExceptionHandler() */

  public 
  static 
  void 
  main(String[] args)
  throws java.rmi.RemoteException
  {
    configureDefaultExceptionHandler();

    //initialize the static VmProperties instance
    VmProperties.getInstance();

    // An init failure is logged and rethrown, so main ends before the announcement is sent or the
    // exit watcher starts.
    try
    {
      init();
    }
    catch (java.rmi.RemoteException e)
    {
      Debug.log.out(TextFactory.getText("console.LoadEngine.initialization_error"), e);
      throw e;
    }

    // Only an exact match of the first argument enables autorestart; any other or extra arguments
    // are ignored.
    if (args.length > 0)
      if (args[0].equals(AUTORESTART_PARAM))
        AUTORESTART = true;

    SystemProperties sysprops = SystemProperties.getInstance();

    try
    {
      // A failed announcement is only logged; the engine stays bound and serving.
      EngineLicenseMonitor multicast_sender = 
        new EngineLicenseMonitor(new LicenseMonitorMemento(
          "ENGINE",
          Integer.toString(sysprops.getRmiRegistryPort()),
          "engine"));
      multicast_sender.sendAnnouncement();
    }
    catch (IOException e)
    {
      Debug.log.out( TextFactory.getText("console.LoadEngine.broadcast_failed")
                   , e);
    } // try

    // background watcher that terminates the engine when an exit is requested
    Thread termThread = new Thread(new ExitWatcher(TextFactory.getText("console.LoadEngine.appname")));
    termThread.setDaemon(true);
    termThread.start();
  } // main() */

  /**
   * initializes the Load Engine by setting up a RMI Server 
   * and creating a new instance of RemotePlaybackEngine and making
   * it accessible via the RMI_SERVER_NAME 
   * @see iPlaybackEngine#RMI_SERVER_NAME
   */
  public static
  void
  init()
  throws RemoteException, IllegalStateException
  {
    EngineClientSocketFactory rmi_client_socket_factory = createDefaultRmiClientSocketFactory();
    int rmi_registry_port = SystemProperties.getInstance().getRmiRegistryPort();

    Registry registry;
    try
    {
      // createRegistry throws if the port is already taken, for example by another registry; the
      // code then falls back to the registry on the local host (null host), and if that also fails
      // the first exception is rethrown because it describes the real cause.
      registry =
        LocateRegistry.createRegistry( 
          rmi_registry_port
        , rmi_client_socket_factory
        , LOCAL_SERVER_FACTORY);
    }
    catch (RemoteException original_remote_exception)
    {
      try
      {
        registry =
          LocateRegistry.getRegistry( 
            null
          , rmi_registry_port
          , rmi_client_socket_factory);
      }
      catch (RemoteException e)
      {
        //throw the original exception
        throw original_remote_exception;
      } // try
    } // try
    
    // Builds the startup line as text, space, host, colon, port; if the binding address cannot be
    // resolved the host is left out, giving e.g. "<text> :1099".
    StringBuilder engine_enpoint = 
      new StringBuilder(TextFactory.getText("console.LoadEngine.listeningOn"))
            .append(' ');
    try
    {
      engine_enpoint.append(LOCAL_SERVER_FACTORY.getBindingAddressName());
    }
    catch (UnknownHostException e)
    {
      //absorb
    }
    engine_enpoint.append(':').append(rmi_registry_port);
    Debug.log.out(engine_enpoint.toString());
    Debug.log.setEchoToConsole(true);

    //get the java.rmi.server.hostname property
    String hostname_override = System.getProperty("java.rmi.server.hostname");
    if (hostname_override != null)
      Debug.log.out(TextFactory.getText("console.hostname_override"
                                       ,hostname_override));
    
    // When a reused registry already holds an engine under this name, bind fails; the new engine
    // is stopped in both failure cases so it is not left running unbound.
    iPlaybackEngine engine = new RemotePlaybackEngine(rmi_client_socket_factory);
    try
    {
      registry.bind(RMI_SERVER_NAME, engine);
    }
    catch (AlreadyBoundException e)
    {
      engine.stop();
      String startup_error = TextFactory.getText("console.LoadEngine.already_bound");
      Debug.log.out(startup_error);
      throw new IllegalStateException(startup_error);
    }
    catch (RemoteException e)
    {
      engine.stop();
      throw e;
    } // try
    
    Debug.log.out(TextFactory.getText("console.LoadEngine.started"));
  	NetworkAddressFactory.externalInitialize();

  } // init() */

  public 
  static
  void
  stopRemoteEngine()
  {
    // Ends the whole VM with status 0, stopping the RMI server and every thread without unbinding
    // first.
    System.exit(0);
  } // stopRemoteEngine() */
  
  /**
   * @see iPlaybackEngine#sendFile(byte[], String)
   */
  public	
  void
  sendFile(byte[] file_contents, String file_name)
    throws java.rmi.RemoteException, IOException, FileNotFoundException
  {
   Debug.log.out(TextFactory.getText("console.LoadEngine.receiving", file_name));
   // Forward slashes become the platform separator first; the check then normalizes the absolute
   // path, so "a/../b.txt" resolves to "b.txt" and passes, while "../b.txt" resolves above the
   // working folder and is rejected.
   File outfile = new File(file_name.replace('/', File.separatorChar));
    // the name must stay inside the engine's working folder
    if (!outfile.getAbsoluteFile().toPath().normalize().startsWith(new File("").getAbsoluteFile().toPath()))
      throw new IOException("File name is outside the engine folder: " + file_name);
		// A bare name has no parent and lands directly in the working folder; parents are created
		// only for files that do not exist yet.
		if (!outfile.exists())
		{
      File parent = outfile.getParentFile();
      if (parent != null)
      {
        if (!parent.exists())
        {
          parent.mkdirs();
        }
      }
    }
    // Deleting and recreating means any earlier contents are replaced rather than appended to.
    outfile.delete();				// delete, in the event that it exists.
    outfile.createNewFile();
    // The stream is closed in finally so a failed write does not leave the file handle open.
    FileOutputStream os = new FileOutputStream(outfile);
    try
    {
      os.write(file_contents);
    }
    finally
    {
      os.close();
    }
    
    // Compared against the name as sent, with forward slashes; with autorestart on, the non-daemon
    // RestartHandler counts down five seconds and then exits the VM.
    if (file_name.equals("com.dalvinia.util/version.txt") && AUTORESTART) // special case for restart
    {
      RestartHandler rh = new RestartHandler();
      rh.start();
    }
  } // sendFile() */

  /**
   * Writing is delegated to the base class; this override only adds the optional receive log line.
   */
  @Override
  public
  void 
  sendFile(SerializableFile file)
  throws java.rmi.RemoteException, IOException
  {
    super.sendFile(file);
    if (_debug_sendFile)
      Debug.log.out(TextFactory.getText("console.LoadEngine.receiving", file.getFile()));
  } // sendFile() */

  public
  SerializableFile
  downloadFile(IFilePath file_path)
    throws IOException
  {
    String name = file_path.getFile().getName();
    // The extension keeps its dot and only the last one counts, so "data.tar.gz" gives ".gz" and a
    // name with no dot gives null.
    int ext_pos = name.lastIndexOf('.');
    String ext;
    if (ext_pos != -1)
      ext = name.substring(ext_pos);
    else
      ext = null;
    SerializableFile file = new SerializableFile(file_path, new TempFilePath("wplt_download", ext, true));
    if (_debug_sendFile)
      Debug.log.out(TextFactory.getText("console.LoadEngine.sending", file.getFile()));
    return file;
  } // downloadFile() */

  /**
   * @see iPlaybackEngine#getVersion()
   */
  @Override
  public
  EngineVersion
  getVersion()
  {
		// The version comes from system properties at call time, so a changed properties value is
		// reported without restarting.
		SystemProperties sysprops = SystemProperties.getInstance();
		return sysprops.getEngineVersion();
  } // getVersion() */
  
  /**
   * Removes the files that are already available in the file upload cache.
   * @param filenames the files to check
   * @return the subset of <code>filenames</code> that still needs to be uploaded.
   */
  @Override
  public
  Collection<FileMetaInfo>
  filterOutAvailableFiles(Collection<FileMetaInfo> filenames)
  {
    return UploadFileManager.removeAvailableFilesFrom(filenames);
  } // filterOutAvailableFiles() */

  /**
   * Shared by all instances and set only by main, so an engine started through init alone never
   * auto-restarts.
   */
  static private boolean AUTORESTART = false;
  public static final String AUTORESTART_PARAM = "autorestart";

  @Override
  public
  void 
  setIdleTermination(boolean enabled, Duration duration)
  {
    // Disabling may pass a null duration, but enabling requires one.
    if (enabled && duration == null)
      throw new IllegalArgumentException("duration cannot be null if enabled is true");
    SystemProperties.getInstance().setIdleEngineTerminationDuration(duration);
    SystemProperties.getInstance().setIdleEngineTerminationEnabled(enabled);
    // A failed save is only logged; the new values still apply for this process and the terminator
    // is reset with them.
    try
    {
      SystemProperties.getInstance().save();
    }
    catch (IOException e)
    {
      Debug.log.out("RemotePlaybackEngine.setIdleTermination() - unable to save system properties", e);
    }
    
    _idle_engine_terminator.reset();
  } // setIdleTermination() */

  /**
   * 
   * @see iPlaybackEngine#getIdleTerminationDuration()
   */  
  public 
  Duration 
  getIdleTerminationDuration()
  {
    return SystemProperties.getInstance().getIdleEngineTerminationDuration();
  } // getIdleTerminationDuration() */

  /**
   * 
   * @see iPlaybackEngine#isIdleTerminationEnabled()
   */  
  public
  boolean
  isIdleTerminationEnabled()
  {
    return SystemProperties.getInstance().isIdleEngineTerminationEnabled();
  } // isIdleTerminationEnabled() */

  /**
   * Remotely gets a the remote Playback Engine reference
   * @param engine_address address of the remote engine's RMI registry
   * @return remote reference to a remote Playback Engine
   * @throws java.rmi.RemoteException
   * @throws java.rmi.NotBoundException
   */
  public 
  static 
  iPlaybackEngine
  getInstance(InetSocketAddress engine_address)
  throws RemoteException, NotBoundException
  {
    // The registry is addressed by the numeric host address and uses the same client socket
    // factory as the server side.
    Registry remote_registry = 
      LocateRegistry.getRegistry( engine_address.getAddress().getHostAddress()
                                , engine_address.getPort()
                                , createDefaultRmiClientSocketFactory());
    // Throws NotBoundException when no engine is registered under the name at that address.
    return (iPlaybackEngine)remote_registry.lookup(RMI_SERVER_NAME);
  } // getInstance() */

} // class RemotePlaybackEngine */
