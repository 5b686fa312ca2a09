package com.dalvinia.privilege;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Privilege implements Serializable {
	public Privilege (PrivilegeSet parent_set, String name) {
		_parent_set = parent_set;  // link to containing privilege set
		_name = name;
	}

	/**
	 * Full keys such as "Load.data.users" are kept as they are, which is the form
	 * getQualifierMapKeyName builds, so getQualifier finds them. A property key that is not a
	 * String throws ClassCastException.
	 */
	public Privilege (Properties props, PrivilegeSet parent_set, String name) throws ParseException {
		_parent_set = parent_set;  // link to containing privilege set
		_name = name;
		final String privilege_data_prefixstr = name + QUALIFIER_KEY;
		Enumeration enm = props.keys();
		while (enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			if (key.startsWith(privilege_data_prefixstr)) {
				_qualifiers.put(key, props.get(key).toString());
			}
		}
	}
	
	/**
	 * @return the version number assigned for this Privilege 
	 */
	public int getVersion() {
		// All state queries delegate to _parent_set, so it must be non-null before any of them is
		// called.
		return _parent_set.getVersion(); // go with what the PrivilegeSet says
	}

	/**
	 * @return minimum applicable release 
	 */
	public int getMininumVersion() {
		return _parent_set.getMinimumVersion();  // go with what the PrivilegeSet says
	}

	/**
	 * return the name associated with this privilege
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * return the description of this Privilege
	 * @return description String
	 */
	public String getDescription() {
		return Privileges.getPrivilegeDescription(_name);
	}

	/**
	 * determine if this Privilege is valid
	 * @return true if the Privilege is valid
	 */
	public boolean isValid() {
		// These are the requirements for a Privilege to be valid:
		// 1. PrivilegeSet is not obsolete
		// 2. PrivilegeSet is not restricted to later versions of the software
		// 3. PrivilegeSet is not expired
		// 4. PrivilegeSet is enabled
		// 5. PrivilegeSet is not deactivated
		if (!isObsolete() && !isFutureRestricted() && !isExpired() && isEnabled() && !isDeactivated()) {
			// Valid only when all five checks pass.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * return the obsolescence state of the parent PrivilegeSet for this Privilege
	 * @return true if the PrivilegeSet is obsolete
	 */
	public boolean isObsolete() {
		return _parent_set.isObsolete();
	}

	/**
	 * return the future-restricted state of the parent PrivilegeSet for this Privilege
	 * @return true if the PrivilegeSet is future-restricted
	 */
	public boolean isFutureRestricted() {
		return _parent_set.isFutureRestricted();
	}

	/**
	 * return the expiration state of the parent PrivilegeSet for this Privilege
	 * @return true if the PrivilegeSet has expired
	 */
	public boolean isExpired() {
		return _parent_set.isExpired();
	}

	/**
	 * return the deactivated state of the parent PrivilegeSet for this Privilege
	 * @return true if the PrivilegeSet is deactivated
	 */
	public boolean isDeactivated() {
		return _parent_set.isDeactivated();
	}

	/**
	 * return the expiration date for the parent PrivilegeSet
	 * @return expiration Date or null
	 */
	public Date getExpiration() {
		return _parent_set.getExpiration();
	}
	
	/**
	 * add a name-value qualifier to this privilege
	 * @param name - qualifier name
	 * @param value - qualifier value
	 */
	public void addQualifier(String name, String value) {
		_qualifiers.put( getQualifierMapKeyName(name), value );
	}

	/**
	 * get the value for the given name-value qualifier
	 * @param name - qualifier name
	 * @return value - qualifier value or null if there is no such qualifier
	 */
	public String getQualifier(String name) {
		return _qualifiers.get( getQualifierMapKeyName(name) );
	}
	
	/**
	 * get the Integer value of the given name-value qualifier
	 * @param name - qualifier name
	 * @return value - qualifier value or 0 if the value is not an Integer
	 * @throws IllegalArgumentException - if there is no such qualifier
	 */
	public int getQualifierInt(String name) throws NumberFormatException {
		int qualifier_int = 0;
		String qualifier = _qualifiers.get( getQualifierMapKeyName(name) );
		if (qualifier == null) {
			throw new IllegalArgumentException("Qualifier '" + name + "' was not found.");
		}
		try {
			qualifier_int = Integer.parseInt(qualifier);
		} catch (NumberFormatException e) {
			// A non-integer value is logged and read as 0, so callers cannot tell it from a stored
			// "0".
			Debug.log.out("Privilege.getQualifierInt()", e);
		}
		return qualifier_int;
	}
	
	/**
	 * get the boolean value of the given name-value qualifier
	 * @param name - qualifier name
	 * @return value - qualifier value
	 * @throws IllegalArgumentException - if there is no such qualifier
	 */
	public boolean getQualifierBoolean(String name) {
		boolean qualifier_boolean = false;
		String qualifier = _qualifiers.get( getQualifierMapKeyName(name) );
		if (qualifier == null) {
			throw new IllegalArgumentException("Qualifier '" + name + "' was not found.");
		}
		// Only "true", in any letter case, gives true; every other value gives false.
		qualifier_boolean = Boolean.parseBoolean(qualifier);
		return qualifier_boolean;
	}

	/**
	 * return the map key for the named qualifier of the Privilege
	 * @param name - qualifier name
	 * @return map-key name String for storage/retrieval
	 */
	private String getQualifierMapKeyName(String name) {
		// Example: privilege "Load" with qualifier "users" gives the key "Load.data.users".
		final String text_key = _name + QUALIFIER_KEY + name;
		return text_key;
	}
	
	/**
	 * @return a detailed description of this Privilege as a String
	 */
	public String getExtendedDescription() {
		String desc = getDescription();
		if (desc == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder(desc);
			int qualifier_int;
			try {
				qualifier_int = getQualifierInt("users");
			} catch (IllegalArgumentException e) {
				qualifier_int = 0;
			}
			// A missing, unparsable, 0 or Integer.MAX_VALUE user count adds no count text;
			// getSummary only leaves out counts of 0 or less.
			if (qualifier_int > 0 && qualifier_int < Integer.MAX_VALUE) {
				sb.append(" (");
				sb.append(qualifier_int);
				sb.append(" "); // space before the 'vusers' text
				sb.append(TextFactory.getText("Privilege.privilege.vusers"));
				sb.append(")");
			}
			if (!isEnabled()) {
				sb.append(" (");
				sb.append(TextFactory.getText("Privilege.disabled"));
				sb.append(')');
			}
			if (isExpired()) {
				sb.append(" (");
				sb.append(TextFactory.getText("Privilege.expired"));
				// The expiration may be null, so the date is added only when one is known.
				Date expiration = getExpiration();
				if (expiration != null) {
					sb.append(' ');
					sb.append(DateUtil.toDateString(expiration));
				}
				sb.append(')');
			}
			if (isObsolete()) {
				sb.append(" (");
				sb.append(TextFactory.getText("Privilege.obsolete"));
				sb.append(')');
			}
			if (isDeactivated()) {
				sb.append(" (");
				sb.append(TextFactory.getText("Privilege.deactivated"));
				sb.append(')');
			}
			return sb.toString();
		}
	}

	/**
	 * get a detailed String describing the named Privilege
	 * @return String with full details for the named Privilege. Provides a list of qualifiers along with the name
	 */
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append(TextFactory.getText("Privilege.summary.name"));
		sb.append(": ");
		sb.append(_name);
		int qualifier_int;
		try {
			qualifier_int = getQualifierInt("users");
		} catch (IllegalArgumentException e) {
			qualifier_int = 0;
		}
		if (qualifier_int > 0) {
			sb.append(" (");
			sb.append(qualifier_int);
			sb.append(" "); // space before the 'vusers' text
			sb.append(TextFactory.getText("Privilege.privilege.vusers"));
			sb.append(")");
		}
		sb.append('\n');
		// HashMap order is unspecified, so the qualifier lines come in no fixed order and show the
		// full "name.data.x" keys.
		if (_qualifiers.size() > 0) {
			for (String key : _qualifiers.keySet()) {
				final String value = _qualifiers.get(key);
				sb.append(key);
				sb.append(" = ");
				sb.append(value);
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * return the enabled state of this Privilege
	 * @return true if this Privilege is enabled
	 */
	public boolean isEnabled() {
		return _parent_set.isEnabled();
	}

	/**
	 * get the user-readable version descriptor of the passed-in version code
	 * Example:
	 *   version_code  - 47221
	 *   returns value - "4.7.221"
	 * @param version_code - the version code of interest
	 */
	public static String getVersionDescriptor(int version_code) {
		final StringBuilder version_descriptor = new StringBuilder();
		version_descriptor.append(version_code);
		// Only one zero is padded, so codes need at least 4 digits: 7221 becomes "07221" and ends
		// as "0.7.221".
		if (version_descriptor.length() < 5) {
			// The minimum string size is 5 (major + minor + 3 for build)
			version_descriptor.insert(0, '0'); // left-pad with zero
		}

		// Build - the last 3 digits
		int insert_point = version_descriptor.length() - 3;
		// For 47221 the insert point is 2, giving "47.221".
		version_descriptor.insert(insert_point, '.');
		
		// Minor - the single digit before the build
		insert_point--;
		// Point 1 gives "4.7.221". The first '.' lies to the right of this point, so its shift
		// does not matter. A 6-digit code such as 123456 gives "12.3.456".
		version_descriptor.insert(insert_point, '.');

		return version_descriptor.toString();
	}

	/**
	 * get the user-readable short-version descriptor of the passed-in version code
	 * Example:
	 *   version_code  - 64521
	 *   returns value - "6.4"
	 * @param version_code - the version code of interest
	 */
	public static String getShortVersionDescriptor(int version_code) {
		final StringBuilder version_descriptor = new StringBuilder();
		version_descriptor.append(version_code);
		if (version_descriptor.length() < 5) {
			// The minimum string size is 5 (major + minor + 3 for build)
			version_descriptor.insert(0, '0'); // left-pad with zero
		}

		// Minor - the single digit before the build
		int insert_point = version_descriptor.length() - 3;
		// insert_point is taken before this '.' is added, so insert_point + 1 below is the index
		// just after the minor digit. For 64521: point 2, "6.4521", cut from 3, result "6.4".
		version_descriptor.insert(insert_point - 1, '.');
		
		// Delete all build version info
		version_descriptor.delete(insert_point + 1, version_descriptor.length());
		return version_descriptor.toString();
	}

	/**
	 * save privilege with qualifiers to the given PropertyMap
	 * @param properties - PropertyMap to save the privilege to
	 */
	public void saveToProperties(PropertyMap properties) {
		final String privilege_data_prefixstr = _name + QUALIFIER_KEY;
		for (Map.Entry<String, String> qualifier_entry : _qualifiers.entrySet()) {
			String key_str = qualifier_entry.getKey();
			if (!key_str.startsWith(privilege_data_prefixstr)) {
				Debug.log.out("Privilige.saveToProperties - un-canonicalized qualifier string detected: " + key_str);
				key_str = privilege_data_prefixstr + key_str;
			}
			properties.setString(key_str, qualifier_entry.getValue());
		}
	}

	// name of the Privilege
	protected String _name = null;
	
	// link back to the containing PrivilegeSet
	protected PrivilegeSet _parent_set = null;

	// named value qualifiers
	private HashMap<String, String> _qualifiers = new HashMap<String, String>(); // store the qualifier data as Strings

	// Qualifiers are stored as key-value pairs with the keyname being NAME.data.VALUENAME
	public static final String QUALIFIER_KEY = ".data.";

	/**
	 * Keep this value fixed so that serialized Privilege data can still be read.
	 */
	private static final long serialVersionUID = -6371927973591843709L;
}
