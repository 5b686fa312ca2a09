/*
 * Keeps one process-wide usage session: a lazily created singleton holding the installation's IID
 * and the current SessionLog. The IID is read from, or written to, a file in the preferences
 * folder. init must run before anything calls getInstance, because the constructor builds the
 * first log from the application id and version that init stores. shutdown writes the current log
 * to a uniquely named file in the usages folder, and createUploadTask hands that folder to a
 * LogUploader.
 */
package com.dalvinia.util.usage;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class UsageLoggingManager
{
    public static void init(String app_id, String app_version, File workspace)
    {
        APP_ID = app_id;
        APP_VERSION = app_version;
        // The first access creates the instance, reading or creating the IID and starting a log
        // with the values just stored.
        UsageLoggingManager instance = UsageLoggingManager.getInstance();

        // IIDs beginning with wpi. disable logging, so shutdown later writes nothing.
        if( instance.getIID().startsWith( "wpi."))
        {
            // skip all logging for WPI installations
            LOGGING_DISABLED = true;
        }

        _logs_folder = new File(workspace, "usages");
        if(!_logs_folder.exists()) {
            if(!_logs_folder.mkdir()) {
                Debug.log.out("UsageLoggingManager.shutdown() - Unable to create folder in workspace!");
            }
        }
        
        // On first run the OS name and version are recorded, and the log is saved at once and
        // replaced by a fresh one.
        if(instance.isNewUser()) {
            instance.getSessionLog().addListItem(SessionLog.LIST_OS, System.getProperty("os.name") +
                                                                     " (" + System.getProperty("os.version") + ")");
            saveCurrentLog();
            instance.startNewLog();
        }
    }
    
    public static Runnable createUploadTask() {
        return new LogUploader(_logs_folder);
    }

    public static void shutdown()
    {
        if( LOGGING_DISABLED)
        {
            return;
        }

        saveCurrentLog();
    }

    private static void saveCurrentLog()
    {
        try
        {
            // createTempFile gives a unique name starting with ULF and ending in .txt, so saved
            // logs never overwrite each other. If init has not set the folder, it is null and the
            // file goes to the default temporary directory.
            File log_file = File.createTempFile( "ULF", ".txt", _logs_folder);
            UsageLoggingManager.getInstance().getSessionLog().saveToFile( log_file);
        }
        catch( IOException exc)
        {
            Debug.log.out( "UsageLoggingManager.shutdown() - Unable to create session log file.", exc);
        }
    }

    public static synchronized UsageLoggingManager getInstance()
    {
        if( INSTANCE == null)
        {
            INSTANCE = new UsageLoggingManager();
        }
        return( INSTANCE);
    }

    private UsageLoggingManager()
    {
        // getIID assigns _iid and _new_user itself, and field initializers have already run, so a
        // true it sets is kept.
        _iid = getIID();
        startNewLog();
    }

    public String getIID()
    {
        if( _iid != null)
        {
            return( _iid);
        }

        // either read the IID
        // or ..
        File prefs_folder = FileUtilities.getPrefsFolder();
        if( !prefs_folder.exists())
        {
            // create the folder if it doesn't exist
            prefs_folder.mkdir();
        }
        File iid_file = new File( prefs_folder, IID_FILENAME);
        // An existing file means a returning user; otherwise a new IID is created and the user is
        // marked new.
        if( iid_file.exists())
        {
            _iid = readIID( iid_file);
        }
        else
        {
            // .. create a new one and save it
            _iid = createIID( iid_file);
            _new_user = true;
        }

        Debug.log.out( "IID=" + _iid);

        return( _iid);
    }

    public boolean isNewUser() {
        return _new_user;
    }

    public String resetIID()
    {
        _iid = null;
        File iid_file = new File( FileUtilities.getPrefsFolder(), IID_FILENAME);
        if( iid_file.exists())
        {
            iid_file.delete();
        }
        // The current session log keeps the old IID until a new log is started.
        _iid = createIID( iid_file);
        return( _iid);
    }

    private String createIID( File iid_file)
    {
        String iid = UUID.randomUUID().toString();

        // save it
        byte[] iid_buffer = iid.getBytes();
        try
        {
            FileUtilities.saveFile( iid_file, iid_buffer, iid_buffer.length);
        }
        catch( IOException exc)
        {
            Debug.log.out( "UsageLoggingManager.createIID() - unable to save the IID", exc);
        }

        return( iid);
    }

    private String readIID( File iid_file)
    {
        String iid;

        try
        {
            byte[] iid_buffer = FileUtilities.loadFile( iid_file);
            iid = new String( iid_buffer);
        }
        catch( IOException ex)
        {
            // A read failure yields UNDETERMINED rather than null, so init's startsWith check does
            // not see null.
            Debug.log.out( "UsageLoggingManager.readIID() - unable to read the IID", ex);
            // use something to indicate the IID couldn't be read
            iid = UNDETERMINED;
        }

        return( iid);
    }

    /**
     * Only shutdown consults this flag.
     */
    public static void disableLogging()
    {
        LOGGING_DISABLED = true;
    }

    public static void setLoggingEnabled( boolean logging_enabled)
    {
        LOGGING_DISABLED = !logging_enabled;
    }

    private void startNewLog()
    {
        _session_log = new SessionLog( APP_ID, APP_VERSION, _iid);
    }

    public SessionLog getSessionLog()
    {
        return( _session_log);
    }

    ////////////////////////////////////////////////////////

    private boolean _new_user = false;
    private String _iid;
    private SessionLog _session_log;
    
    private static String APP_ID;
    private static String APP_VERSION;
    private static boolean LOGGING_DISABLED = false;
    private static UsageLoggingManager INSTANCE;

    private static String IID_FILENAME = "wpa.iid";
    private static String UNDETERMINED = "UnknownIID";
    
    private static File _logs_folder;
}
