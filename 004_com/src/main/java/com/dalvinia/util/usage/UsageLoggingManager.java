/*
 * Keeps one process-wide usage logger. It holds an installation ID stored in the preferences
 * folder and a single SessionLog for the running session, and at shutdown it writes that log to a
 * uniquely named file under a usages folder. init must run before anything else calls getInstance,
 * because the first getInstance builds the SessionLog from the static application id and version.
 * The instance listens for application mode changes and copies each new mode into the session log.
 * Logging can be switched off through static flags, and then shutdown writes nothing;
 * createUploadTask hands the logs folder to a LogUploader.
 */
package com.dalvinia.util.usage;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationModeListener;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class UsageLoggingManager implements ApplicationModeListener {
	
	public static void init(String app_id, String version, File folder) {
		APP_ID = app_id;
		APP_VERSION = version;
		
		// Creating the instance here resolves the IID by reading or creating the IID file, so
		// isNewUser below already has its answer.
		UsageLoggingManager mgr = UsageLoggingManager.getInstance();
		// An IID that begins with "wpi." stops the session log from being saved for this run.
		if (mgr.getIID().startsWith("wpi.")) {
			LOGGING_DISABLED = true;
		}
		// mkdir creates only the last folder level, so the parent must already exist; a failure is
		// only logged, and the later save into this folder then fails with an IOException that is
		// also only logged.
		_logs_folder = new File(folder, "usages");
		if (!_logs_folder.exists()) {
			if (!_logs_folder.mkdir()) {
				Debug.log
						.out("UsageLoggingManager.shutdown() - Unable to create folder in workspace!");
			}
		}
		
		if (mgr.isNewUser()) {
			/*
			 * Add the OS and OS Version as the first field in the list
			 * LIST_OS. Do this before any processing of the user's session so
			 * it appears as the first item in the list.
			 */
			mgr
					.getSessionLog()
					.addListItem(SessionLog.LIST_OS,
							System.getProperty("os.name") + " ("
									+ System.getProperty("os.version") + ")");
		}
	}
	
	public static Runnable createUploadTask() {
		return new LogUploader(_logs_folder);
	}

	/**
	 * Call this when the application is shutting down. This will flush any
	 * usage information that's been collected in memory out to disk.
	 */
	public static void shutdown() {
		if (LOGGING_DISABLED) {
			return;
		}
		
		saveCurrentLog();
	}

	private static void saveCurrentLog() {
		try {
			// createTempFile picks a new unique name such as ULF<digits>.txt, so earlier sessions'
			// files are not overwritten; finish must run before saveToFile so the length and final
			// license type reach the file.
			File log_file = File.createTempFile("ULF", ".txt", _logs_folder);
			UsageLoggingManager.getInstance().getSessionLog().finish();
			UsageLoggingManager.getInstance().getSessionLog().saveToFile(log_file);
		} catch (IOException e) {
			Debug.log
					.out(
							"UsageLoggingManager.shutdown() - Unable to create session log file.",
							e);
		}
	}

	/**
	 * synchronized so that concurrent first calls create one instance and register it as a mode
	 * listener just once.
	 */
	public synchronized static UsageLoggingManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UsageLoggingManager();
			ApplicationMode.getInstance().addListener(INSTANCE);
		}
		return INSTANCE;
	}
	
	private UsageLoggingManager() {
		// _iid is still null here, so getIID does the real lookup and may mark the user as new.
		_iid = getIID();

		startNewLog();
	}
	
	/**
	 * Caches the IID after the first call. A missing IID file marks this run as a new user, and
	 * createIID writes a fresh file.
	 */
	public String getIID() {
		if (_iid != null) {
			return _iid;
		}
		
		File folder = WPTFileUtilities.getPrefsFolder();
		if (!folder.exists()) {
			folder.mkdir();
		}
		
		/*
		 * Read the IID from the file system if it exists. Otherwise, create a
		 * new one.
		 */
		File iid_file = new File(folder, IID_FILENAME);
		if (iid_file.exists()) {
			_iid = readIID(iid_file);
		}
		else {
			_iid = createIID(iid_file);
			_new_user = true;
		}
		
		Debug.log.out("IID="+_iid);
		return _iid;
	}
	
	public boolean isNewUser() {
		return _new_user;
	}

	/**
	 * Drops the cached and stored IID and writes a new random one; _new_user is left as it was.
	 */
	public String resetIID() {
		_iid = null;
		
		File iid_file = new File(WPTFileUtilities.getPrefsFolder(), IID_FILENAME);
		if (iid_file.exists()) {
			iid_file.delete();
		}
		
		_iid = createIID(iid_file);
		
		return _iid;
	}

	/**
	 * If saving fails, the UUID is still returned and used for this run, but the next run finds no
	 * file and creates a different IID.
	 */
	private String createIID(File file) {
		String iid = UUID.randomUUID().toString();
		byte[] bytes = iid.getBytes();
		try {
			FileUtilities.saveFile(file, bytes, bytes.length);
		} catch (IOException e) {
			Debug.log.out("UsageLoggingManager.createIID() - unable to save the IID", e);
		}
		
		return iid;
	}

	/**
	 * The file's bytes are decoded in the platform default charset; a read error yields UnknownIID
	 * instead of an exception.
	 */
	private String readIID(File file) {
		try {
			byte[] bytes = FileUtilities.loadFile(file);
			return new String(bytes);
		} catch (IOException e) {
			Debug.log.out("UsageLoggingManager.readIID() - unable to read the IID", e);
			return UNDETERMINED;
		}
	}
	
	public static void disableLogging() {
		LOGGING_DISABLED = true;
	}

	public static void setLoggingEnabled(boolean enabled) {
		LOGGING_DISABLED = !enabled;
	}

	private void startNewLog() {
		_session_log = new SessionLog(APP_ID, APP_VERSION, _iid);
	}
	
	public SessionLog getSessionLog() {
		return _session_log;
	}
	
	/**
	 * Keeps the session log's recorded mode in step with the application; it works only because
	 * getInstance registered this instance.
	 */
	public void modeChanged(ApplicationMode.Mode mode) {
		_session_log.setApplicationMode(mode);
	}
	
	private boolean _new_user = false;
	private String _iid;
	private SessionLog _session_log;
	
	private static String APP_ID;
	private static String APP_VERSION;
	private static boolean LOGGING_DISABLED = false;
	private static UsageLoggingManager INSTANCE = null;
	private static String IID_FILENAME = "wpa.iid";
	private static String UNDETERMINED = "UnknownIID";
	private static File _logs_folder;
}
