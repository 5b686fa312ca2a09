/*
 * Holds one session's usage data as string properties in a PropertyMap: identity and timing
 * fields, named counters and named string lists, each kept under its own key prefix. A log is
 * either created fresh for the running session, taking its start time and license type at
 * construction, or loaded back from a saved file or stream for analysis. The running log is
 * updated through incrementCount and addListItem, closed with finish and written with saveToFile.
 * getReport turns either kind of log into readable text. Integer feature and list IDs are indexes
 * into FEATURE_NAME and LIST_NAME, which supply the key suffixes.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SessionLog implements Serializable {
	
	/**
	 * _start_time is set by its field initializer before this body runs, so session.start holds
	 * the creation time in milliseconds.
	 */
	public SessionLog(String app_id, String app_version, String iid) {
		
		_props = new PropertyMap();
		_props.setString(APP_PROP_NAME, app_id);
		_props.setString(VERSION_PROP_NAME, app_version);
		_props.setString(IID_PROP_NAME, iid);
		_props.setLong(START_PROP_NAME, _start_time);

		// Save the current license type.
		_props.setInt(LICENSE_PROP_NAME, PrivilegeManager.getInstance().getLicenseSummaryType());
	}

	/**
	 * A loaded log keeps its file name for messages; its _start_time is the load time, not the
	 * stored session.start.
	 */
	public SessionLog(File file) throws IOException {
		_props = new PropertyMap(file);
		_source_name = file.getName();
		
		isValid();
	}

	public SessionLog(InputStream instream, String name) throws IOException {
		_props = new PropertyMap(instream);
		_source_name = name;

		isValid();
	}

	/**
	 * Rejects a log with no IID, an IID beginning with "wpi." or "wpa.", or an IID in a fixed set
	 * of specific IDs; SessionLogProcessor skips any log rejected here.
	 */
	public boolean isValid() {
		String iid = getIID();
		if (iid == null) {
			System.out.println("IID is null in session log "+_source_name);
			return false;
		}
		else if (iid.startsWith("wpi.") || iid.startsWith("wpa.") || 
				iid.equals("71a87faa-eca2-4b6b-98be-a3d3d730db6c") || 
				iid.equals("76c3909f-f8a6-4dd8-a96d-10b6f024027e") || 
				iid.equals("0bd88569-5385-436a-8bfc-a18a9040647f") || 
				iid.equals("7becd9ab-b642-4a33-8f9b-a9bffc7c7731") || 
				iid.equals("fef35fb2-00d6-49c0-9cf9-edd92a2207ac") || 
				iid.equals("fef35fb2-00d6-49c0-9cf9-edd92a2207ac") || 
				iid.equals("9e900b3c-cf75-41ea-8489-2807c435d3ae") || 
				iid.equals("34f4ff50-09d5-4df2-847c-4261a0470eb2") || 
				iid.equals("124be281-fb61-41a6-9f57-29767a72b878") || 
				iid.equals("7cd1dcc0-d366-4c6d-bf34-777a17bd7802"))  {
			return false;
		}
		else {
			return true;
		}
	}

	/** Increment the usage counter with the given name */
	public void incrementCount(String name) {
		// Counters live under "counter." plus the name, so incrementCount("feature.replay") and
		// incrementFeatureCount(FEATURE_REPLAY) both update counter.feature.replay; a missing
		// counter reads as 0 and becomes 1.
		String prop_name = COUNTER_PROP_NAME + name;
		int count = _props.getInt(prop_name, 0);
		count++;
		_props.setInt(prop_name, count);
	}
	
	public void incrementFeatureCount(int ID) {
		// ID indexes FEATURE_NAME directly, so FEATURE_LOADTEST = 7 gives
		// counter.feature.loadtest; an ID outside the array throws ArrayIndexOutOfBoundsException.
		String prop_name = COUNTER_PROP_NAME + FEATURE_NAME[ID];
		int count = _props.getInt(prop_name, 0);
		count++;
		_props.setInt(prop_name, count);
	}
	/**
	 * Maps a full property key back to its feature index by suffix, taking the first match in
	 * array order, and returns -1 when nothing matches.
	 */
	private int getFeatureID(String name) {
		for (int i = 0; i < FEATURE_NAME.length; i++) {
			if (name.endsWith(FEATURE_NAME[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Looks up localized text under the key SessionLog.<feature name>.
	 */
	private String getFeatureDescription(int feature_id) {
		return TextFactory.getText("SessionLog." + FEATURE_NAME[feature_id]);
	}
	
	/** Get the value of the usage counter with the given name */
	public int getCount(String name) {
		String prop_name = COUNTER_PROP_NAME + name;
		// A counter that was never incremented reads as 0.
		return _props.getInt(prop_name, 0);
	}
	
	public void addListItem(int ID, String item) {
		addListItem(LIST_NAME[ID], item);
	}
	
	public void addListItem(int ID, String item, boolean avoid_dups) {
		addListItem(LIST_NAME[ID], item, avoid_dups);
	}
	
	public void addListItem(String name, String item) {
		// This overload skips duplicates.
		addListItem(name, item, true);
	}
	
	/** Add the given item to the list with the given name. Unless
	 * 'avoid_dups' is false then
	 * the item will only be added if it doesn't already exist in the
	 * list */
	public void addListItem(String name, String item, boolean avoid_dups) {
		// Null items are dropped without creating the list.
		if (item == null) {
			return;
		}
		
		// The key is "list." plus the name, for example list.os for LIST_OS; the first item
		// creates a one-element array.
		String prop_name = LIST_PROP_NAME + name;
		String[] list = _props.getStringArray(prop_name);
		if (list == null) {
			list = new String[1];
			list[0] = item;
			_props.setStringArray(prop_name, list);
		}
		else {
			boolean add_item = true;
			if (avoid_dups) {
				// Adding the same text twice with avoid_dups true leaves one copy; with false,
				// both copies are stored in insertion order.
				int idx = ArrayUtils.findInStringArray(list, item);
				if (idx >= 0) {
					// The item is already in the list
					add_item = false;
				}
			}
			
			if (add_item) {
				// The extended array replaces the stored one under the same key.
				_props.setStringArray(prop_name, ArrayUtils.addToStringArray(list, item));
			}
		}
	}
	
	/** Get an array of all the items with the given name */
	public String[] getList(String name) {
		String prop_name = LIST_PROP_NAME + name;
		return _props.getStringArray(prop_name);
	}
	
	/**
	 * Uses the same suffix lookup as getFeatureID, but against LIST_NAME; -1 means the key is not
	 * a known list.
	 */
	private int getListID(String name) {
		for (int i = 0; i < LIST_NAME.length; i++) {
			if (name.endsWith(LIST_NAME[i])) {
				return i;
			}
		}
		return -1;
	}
	
	private String getListDescription(int list_id) {
		return TextFactory.getText("SessionLog." + LIST_NAME[list_id]);
	}

	public String getIID() {
		return _props.getString(IID_PROP_NAME);
	}
	
	public long getStartTime() {
		return _props.getLong(START_PROP_NAME);
	}

	/**
	 * Stores the enum constant's name so getApplicationMode can rebuild it with valueOf.
	 */
	public void setApplicationMode(ApplicationMode.Mode mode) {
		_props.setString(APP_MODE_PROP_NAME, mode.name());
	}
	
	public void setABTestingMode(String ab_testing_mode) {
		Debug.log.out("Reporting A/B Test Mode '"+ab_testing_mode+"'.");
		_props.setString(AB_TEST_PROP_NAME, ab_testing_mode);
	}
	
	public String getABTestingMode() {
		return _props.getString(AB_TEST_PROP_NAME);
	}
	
	/**
	 * The stored value may be a license summary name or a number. A name found in
	 * LICENSE_SUMMARY_NAMES returns its index, any other text is read as an int, and a missing
	 * value or a NoSuchElementException gives 0.
	 */
	public int getLicenseType() {
		try {
			String license_type = _props.getString(LICENSE_PROP_NAME);
			if (license_type == null) {
				return 0;
			}
			for (int i = 0; i < PrivilegeManager.LICENSE_SUMMARY_NAMES.length; i++) {
				if (license_type.equals(PrivilegeManager.LICENSE_SUMMARY_NAMES[i])) {
					return i;
				}
			}
			return _props.getInt(LICENSE_PROP_NAME);
		}
		catch(NoSuchElementException e) {
			return 0;
		}
	}
	
	public ApplicationMode.Mode getApplicationMode() {
		String mode_name = _props.getString(APP_MODE_PROP_NAME);
		if (mode_name == null) {
			return null;
		}
		// valueOf throws IllegalArgumentException if the stored name is not a current Mode
		// constant.
		return ApplicationMode.Mode.valueOf(mode_name);
	}
	
	/**
	 * Called before saving. The license type written here overwrites the one taken in the
	 * constructor, and the mode notification lets listeners such as UsageLoggingManager write the
	 * current mode into this log before it reaches disk.
	 */
	public void finish() {
		// The length is kept in whole seconds: a session of 90,500 ms is stored as 90.
		_props.setLong(LENGTH_PROP_NAME, (System.currentTimeMillis() - _start_time) / 1000);
		
		// Save the current license type again.
		_props.setInt(LICENSE_PROP_NAME, PrivilegeManager.getInstance().getLicenseSummaryType());
		
		// Notify the application mode listeners
		ApplicationMode.getInstance().notifyNewMode();
	}
	
	/**
	 * Seconds, as written by finish.
	 */
	public long getDuration() {
		return _props.getLong(LENGTH_PROP_NAME);
	}
	
	public String getVersion() {
		return _props.getString(VERSION_PROP_NAME);
	}
	
	public void saveToFile(File file) throws IOException {
		_props.save(file, "Session log");
	}
	
	public String getSourceName() {
		return _source_name;
	}

	public String toString() {
		// Returns the property map's own text form, not the readable report.
		return _props.saveToString();
	}
	
	/** Returns a report of the information stored in the log. */
	public String getReport() {
		// Writes the version, IID, start date and length lines first, then the feature counters,
		// then every list.
		StringBuffer buffer = new StringBuffer();
		buffer.append(TextFactory.getText("SessionLog.report.label.version"));
		buffer.append(' ');
		buffer.append(_props.getString(VERSION_PROP_NAME));
		buffer.append('\n');
		buffer.append(TextFactory.getText("SessionLog.report.label.iid"));
		buffer.append(' ');
		buffer.append(_props.getString(IID_PROP_NAME));
		buffer.append('\n');
		buffer.append(TextFactory.getText("SessionLog.report.label.session_start"));
		buffer.append(' ');
		buffer.append(DateUtil.toDateString(new Date(_props.getLong(START_PROP_NAME))));
		buffer.append('\n');
		buffer.append(TextFactory.getText("SessionLog.report.label.session_length"));
		buffer.append(' ');
		// Length is stored in seconds and converted to milliseconds for formatting; the running
		// session, not finished yet, reports the time since its start.
		DateUtil.toDurationString(_props.getString(LENGTH_PROP_NAME) == null ? System.currentTimeMillis() - _props.getLong(START_PROP_NAME)
			: _props.getLong(LENGTH_PROP_NAME)*1000, 1, buffer);
		buffer.append("\n");
		
		// Features
		Enumeration counters = _props.enumerateMatchingKeys(FEATURE_COUNTER_PROP_NAME);
		// Only keys returned for the counter.feature. prefix that map to a known feature are
		// printed; the heading appears whenever any such key exists, even if none of them maps.
		if (counters.hasMoreElements()) {
			buffer.append(TextFactory.getText("SessionLog.report.label.features"));
			buffer.append('\n');
			
			while (counters.hasMoreElements()) {
				String counter_name = (String)counters.nextElement();
				
				int feature_id = getFeatureID(counter_name);
				if (feature_id != -1) {
					buffer.append('\t');
					buffer.append(getFeatureDescription(feature_id));
					buffer.append(" = ");
					buffer.append(_props.getInt(counter_name));
					buffer.append('\n');
				}
			}
		}
		
		buffer.append('\n');
		
		// Lists
		Enumeration lists = _props.enumerateMatchingKeys(LIST_PROP_NAME);
		if (lists.hasMoreElements()) {
			while (lists.hasMoreElements()) {
				String list_name = (String)lists.nextElement();
				int list_id = getListID(list_name);
				// An unknown list key is shown as its raw key and a known one by its localized
				// description; the items are joined with a newline and a tab.
				buffer.append(list_id == -1 ? list_name : getListDescription(list_id));
				buffer.append(": ");
				buffer.append(StringUtils.printArray(_props.getStringArray(list_name), "\n\t"));
				buffer.append('\n');
			}
		}
		
		return buffer.toString();
	}

	private PropertyMap _props;
	/**
	 * Set when the object is built, for fresh and loaded logs alike; it is read by finish to
	 * compute the length.
	 */
	private long _start_time = System.currentTimeMillis();
	private String _source_name;
	
	private static final String APP_PROP_NAME = "application.id";
	private static final String VERSION_PROP_NAME = "application.version";
	private static final String APP_MODE_PROP_NAME = "application.mode";
	private static final String AB_TEST_PROP_NAME = "abtest";
	private static final String IID_PROP_NAME = "iid";
	private static final String COUNTER_PROP_NAME = "counter."; // object.action
	private static final String FEATURE_COUNTER_PROP_NAME = "counter.feature."; // object.action
	private static final String LIST_PROP_NAME = "list."; // object.action
	private static final String LENGTH_PROP_NAME = "session.length";
	private static final String START_PROP_NAME = "session.start";
	/** Records the current license summary type. */
	private static final String LICENSE_PROP_NAME = "application.license_type";
	
	/**
	 * Each constant is an index into FEATURE_NAME; indexes 3 and 6 have no named constant.
	 */
	public static int FEATURE_RECORD = 0;
	public static int FEATURE_REPLAY = 1;
	public static int FEATURE_COMPARE = 2;
	public static int FEATURE_EDIT_GOALS = 4;
	public static int FEATURE_DISABLE_LOGGING = 5;
	public static int FEATURE_LOADTEST = 7;
	public static int FEATURE_LTREPORT = 8;
	public static int FEATURE_SRVAGENT = 9;
	public static int FEATURE_CLOUDENG = 10;
	public static int FEATURE_BANDWIZ = 11;
	public static int FEATURE_REPORTHELP = 12; // user used report's help
	public static int FEATURE_REPLAY_SUCCESS = 13; // user successfully executed a replay
	public static int FEATURE_RECORD_FAIL = 14; // user unsuccessfully recorded a session
	public static int FEATURE_REPLAY_WITH_DATASET = 15; // user executed a replay with valid data set
	public static int FEATURE_ADD_EXTRACTOR = 16; // user created a new 'extractor'
	public static int FEATURE_ADD_VALIDATOR = 17; // user created a new 'validator'
	public static int FEATURE_CONFIGURE_FIELD = 18; // user (re)configured a field
	public static int FEATURE_CLICK_TO_CONFIG = 19; // user clicked the highlighter red 'configure me' 
	public static int FEATURE_CREATE_DATASET = 20; // user clicked the 'save data values' from iterations log at the end of replay
	public static int FEATURE_USER_IDENTITY = 21; // If the user entered their name in the feedback dialog  
	public static int FEATURE_WELCOME_VIDEO_LINK = 22;
	public static int FEATURE_WELCOME_SUPPORT_LINK = 23;
	public static int HAS_SUPPORTED_RB_BROWSER = 24; // Reports if they have installed the support browser engine
	public static int FEATURE_GET_RB_BROWSER = 25; // User clicked installing the Install Browser Engine items
	public static int FEATURE_RECORD_RB = 26; // User clicked Browser Record 
	public static int FEATURE_REPLAY_RB = 27; // User clicked Browser Replay
	public static int FEATURE_REPLAY_RB_SUCCESS = 28; // User replayed the script and engine successful
	public static int FEATURE_LOADTEST_RB = 29; // User ran a Browser load test
	public static int FEATURE_TEST_SUITE = 30; // User ran a Test Suite

	
	/**
	 * An entry's position is its feature ID and the entry is the counter key suffix, so reordering
	 * or inserting entries changes which stored counters the existing IDs refer to.
	 */
	public static String FEATURE_NAME[] = {"feature.record", // = FEATURE_RECORD
										"feature.replay", // = FEATURE_REPLAY
										"feature.compare", // = 2
										"feature.obsolete", // = 3
										"feature.goaledit", // = FEATURE_EDIT_GOALS
										"feature.disablelog", // = FEATURE_DISABLE_LOGGING
										"feature.tour",  // = 6
										"feature.loadtest", // = FEATURE_LOADTEST
										"feature.ltreport", // = 8
										"feature.srvagent", // = 9
										"feature.cloudeng", // = 10
										"feature.bandwiz", // = 11
										"feature.reporthelp", // = 12
										"feature.replay_success",
										"feature.record_failed",
										"feature.replay_with_dataset",
										"feature.add_extractor",
										"feature.add_validator",
										"feature.configure_field",
										"feature.click_to_config",
										"feature.create_dataset",
										"feature.user_identity",
										"feature.welcome_video_link",
										"feature.welcome_support_link",
										"feature.rb_browser_installed",
										"feature.get_chrome",
										"feature.record_rb",
										"feature.replay_rb",
										"feature.replay_rb_success",
										"feature.loadtest_rb",
										"feature.test_suite",
									};
	/**
	 * Filled once at class load with each feature's localized description, in the same index order
	 * as FEATURE_NAME.
	 */
	public static String FEATURE_DESC[] = new String[FEATURE_NAME.length];
	static {
		for (int i = 0; i < FEATURE_NAME.length; i++) {
			FEATURE_DESC[i] = TextFactory.getText("SessionLog."+FEATURE_NAME[i]);
		}
	}
	
	
	/**
	 * Each constant is an index into LIST_NAME.
	 */
	public static final int LIST_BROWSERS = 0; 
	public static final int LIST_SERVERS = 1;
	public static final int LIST_TEST_DURATION = 2;
	public static final int LIST_TEST_SIZE = 3;
	public static final int LIST_OS = 4;
	public static final int LIST_SERVER_AUTHENTICATION = 5;
	public static final int LIST_PROXY_AUTHENTICATION = 6;
	public static final int LIST_RECORD_HOSTS = 7;

	/**
	 * Entries 8 to 13 have no named constant.
	 */
	public static final String LIST_NAME[] = {
			"browsers", // = LIST_BROWSERS
			"servers", // = LIST_SERVERS
			"test_duration", // = LIST_TEST_DURATION
			"test_size", // = LIST_TEST_SIZE
			"os", // = LIST_OS
			"server_authentication", // = LIST_SERVER_AUTHENTICATION
			"proxy_authentication", // = LIST_PROXY_AUTHENTICATION
			"hosts", // = LIST_RECORD_HOSTS
			"successful-proxy-hit", // = 8
			"successful-proxy-hit-but-no-observed-traffic", // = 9
			"failed-proxy-hit", // = 10
			"failed-proxy-hit-but-user-says-its-working", // = 11
			"failed-proxy-hit-but-observed-traffic", // = 12
			"failed-proxy-hit-all-but-first-hit-successful"  // = 13
 	};

	/**
	 * Localized once, when the class loads.
	 */
	public static final String UNKNOWN = TextFactory.getText("unknown");

	private static final long serialVersionUID = 527409164728498815L;
}
