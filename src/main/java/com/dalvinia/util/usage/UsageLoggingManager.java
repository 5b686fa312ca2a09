package com.dalvinia.util.usage;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationModeListener;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Singleton that owns the installation id (iid) and the current session log. It listens to
 * ApplicationMode so that mode changes are written into the log.
 */
@SuppressWarnings("unchecked")
public class UsageLoggingManager implements ApplicationModeListener {

    // CONSTANTS
    private static String APP_ID;
    private static String APP_VERSION = SystemProperties.getInstance().getSoftwareVersion().toString();

    private static boolean LOGGING_DISABLED = false;

    // singleton instance
    private static UsageLoggingManager INSTANCE;

    private static String IID_FILENAME = "wpa.iid";
    private static String UNDETERMINED = "UnknownIID";

    private String _iid;
    private boolean _new_user = false;
    private SessionLog _session_log;

    // the folder where logs are saved for upload
    private static File _logs_folder;


    ///////////////////////////////////////////
    // STATIC METHODS
    ///////////////////////////////////////////

    public static void init(String appID, String appVersion, File workspace) {
        // These must be set before getInstance() creates the instance, because the constructor
        // builds the SessionLog from them.
        APP_ID = appID;
        APP_VERSION = appVersion;

        UsageLoggingManager ulm = getInstance();
        String iid = ulm.getIID();

        // HACK! if it's an internal id, we ignore it
        if (iid.startsWith("wpi."))
            LOGGING_DISABLED = true;


        _logs_folder = new File(workspace, "usages");
        // A failure here is only logged. Later temp-file creation in the missing folder throws,
        // and saveCurrentLog catches and logs that.
        if ((!_logs_folder.exists()) && (!_logs_folder.mkdir()))
            Debug.log.out("UsageLoggingManager.shutdown() - " +
                          "Unable to create folder in workspace!");

        // if this is a new user, log it
        if (ulm.isNewUser())
            ulm.getSessionLog().addListItem(4,
                                            System.getProperty("os.name") +
                                            " (" +
                                            System.getProperty("os.version") +
                                            ")");
    }

    /** Returns a Runnable designed to upload any unsent logs */
    public static Runnable createUploadTask() {
        // Uses the folder set by init, which is null before init runs.
        return new LogUploader(_logs_folder);
    }

    public static void shutdown() {
        // if logging disabled, ignore
        if (LOGGING_DISABLED)
            return;

        saveCurrentLog();
    }

    private static void saveCurrentLog() {
        // finish the current session log and save to a file (so that
        // it can get uploaded later)
        try {
            // createTempFile gives each save a unique ULF*.txt name, so earlier unsent logs in the
            // folder are not overwritten.
            File logfile = File.createTempFile("ULF", ".txt", _logs_folder);
            // The log is finished before it is saved, so the file holds the completed session.
            getInstance()
                    .getSessionLog().finish();
            getInstance()
                    .getSessionLog().saveToFile(logfile);

        }
        catch (IOException e) {
            Debug.log.out("UsageLoggingManager.shutdown() - " +
                          "Unable to create session log file.", e);
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance and register one listener.
     */
    public static synchronized UsageLoggingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UsageLoggingManager();
            ApplicationMode.getInstance().addListener(INSTANCE);
        }
        return INSTANCE;
    }

    private UsageLoggingManager() {

        // start by reading the iid
        _iid = getIID();
        startNewLog();
    }

    /**
     * Lazily resolves the iid from the prefs folder. If the file is missing, a new UUID is created
     * and the user is marked new. A read failure yields UNDETERMINED, which is then cached for the
     * run.
     */
    public String getIID() {
        if (_iid != null)
            return _iid;

        // get the folder and check to see if it exists
        File prefs_folder = WPTFileUtilities.getPrefsFolder();
        if (!prefs_folder.exists())
            prefs_folder.mkdir();


        // get the iid file and check to see if it exists
        File iid_file = new File(prefs_folder, IID_FILENAME);

        // if it exists, read the iid out of it...
        if (iid_file.exists())
            _iid = readIID(iid_file);

        // ...otherwise create one and save it to the file
        else {
            _iid = createIID(iid_file);
            _new_user = true;
        }

        Debug.log.out("IID=" + _iid);
        return _iid;
    }

    public boolean isNewUser() {
        return _new_user;
    }

    /**
     * Writes a fresh iid file. _new_user is left unchanged, and the current session log keeps the
     * iid it was created with.
     */
    public String resetIID() {
        // clear the current iid out
        _iid = null;

        // get the iid file path
        File iid_file = new File(WPTFileUtilities.getPrefsFolder(),
                                 IID_FILENAME);

        // delete the file if it exists
        if (iid_file.exists())
            iid_file.delete();

        // generate a new iid and save to file
        _iid = createIID(iid_file);

        // return the new iid
        return _iid;
    }

    /**
     * The new id is returned even when saving fails, so it is used for this run but may not
     * persist.
     */
    private String createIID(File file) {

        // generate a uuid
        String uuid = UUID.randomUUID().toString();

        // get the byte array from the string and write it out as the file
        byte[] ba = uuid.getBytes();
        try {
            FileUtilities.saveFile(file, ba, ba.length);
        }
        catch (IOException ioe) {
            Debug.log.out("UsageLoggingManager.createIID() - " +
                          "unable to save the IID", ioe);
        }

        // return the new id
        return uuid;
    }

    private String readIID(File file) {
        String uuid;
        try {
            // load the bytes from the file...
            byte[] ba = FileUtilities.loadFile(file);
            // ...and convert them back into a string
            uuid = new String(ba);
        }
        catch (IOException ioe) {
            Debug.log.out("UsageLoggingManager.readIID() - " +
                          "unable to read the IID", ioe);
            uuid = UNDETERMINED;
        }
        return uuid;
    }


    


    /**
     * The flag is only checked in shutdown(). Session data is still collected while it is set.
     */
    public static void disableLogging() {
        LOGGING_DISABLED = true;
    }

    /**
     * Passing true also overrides the disable that init applies to "wpi." ids.
     */
    public static void setLoggingEnabled(boolean enabled) {
        LOGGING_DISABLED = !enabled;
    }

    private void startNewLog() {
        _session_log = new SessionLog(APP_ID, APP_VERSION, _iid);
    }

    public SessionLog getSessionLog() {
        return _session_log;
    }


    ////////////////////////////////////////////////
    //  INTERFACE ApplicationModeListener
    ////////////////////////////////////////////////

    public void modeChanged(ApplicationMode.Mode mode) {
        _session_log.setApplicationMode(mode);
    }
}
