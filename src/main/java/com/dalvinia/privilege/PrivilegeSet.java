package com.dalvinia.privilege;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.PropertyMap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import elreren.jlm.model.SoftwareLicense;

/**
 * Contains a set of software privileges loaded from a license file.
 */
public class PrivilegeSet implements Serializable {

	private HashMap<String, Privilege> _privileges = new HashMap<String, Privilege>();
	private final String _serial;
	private String _licensee = null;
	private String _description = null;
	private boolean _demo = false;
	private boolean _site = false;
	private boolean _floating = false;
	private boolean _enabled = true;
	private boolean _subscription = false;
	private int _version = 0;
	private int _min_version = 0;
	private Date _expiration = null;
	private Date _premsup_expiration = null;
	private SupportForm _support_type = null;
	private SimpleFilePath _source = null;
	private String _user = null;
	private String _host = null;
	private UUID _uid = null;
	// Whether a privilege conflict has been detected.
	private boolean _conflict_detected = false;
	private ValidationStatus _validation = ValidationStatus.UNVALIDATED;
	private String _disabled_reason = null;

	public static final String SERIAL_PROPNAME = "serial";
	public static final String LICENSEE_PROPNAME = "licensee";
	public static final String DESCRIPTION_PROPNAME = "description";
	public static final String DEMO_PROPNAME = "demo";
	public static final String SITE_PROPNAME = "site";
	public static final String FLOAT_PROPNAME = "float";
	public static final String SUBSCRIPTION_PROPNAME = "subscription";
	public static final String VERSION_PROPNAME = "version";
	public static final String MIN_VERSION_PROPNAME = "min_version";
	public static final String EXPIRATION_PROPNAME = "expiration";
	public static final String SUPPORT_EXPIRATION_PROPNAME = "premsupexp";
	public static final String SUPPORT_TYPE_PROPNAME = "supporttype";
	public static final String UID_PROPNAME = "uid";
	public static final String USERNAME_PROPNAME = "username";
	public static final String HOSTNAME_PROPNAME = "hostname";
	public static final String PRIVILEGE_PROPNAME_BASE = "privilege";
	public static final int PRE_ACTIVATION_VERSION = 32999;

	private static final long serialVersionUID = 2039279194973628652L;

	public static Date NEVER_EXPIRE = null;
	static {
		try {
			NEVER_EXPIRE = DateUtil.parseSimpleDate("12/31/2099");
		} catch (ParseException pe) {
			// no big deal.
		}
	}

	/**
	 * The public key used to verify license files.
	 */
	public static String _pk = "ACED00057372002273756E2E73656375726974792E70726F76696465722E4453415075626C69634B6579D6727D0D0419EB7B0200014C0001797400164C6A6176612F6D6174682F426967496E74656765723B7872001973756E2E73656375726974792E783530392E583530394B6579B5A01DBE649A72A60300034C0005616C67696474001F4C73756E2F73656375726974792F783530392F416C676F726974686D49643B5B000A656E636F6465644B65797400025B425B00036B657971007E000478707A000001BC308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100B2288D125B21FDF807E54B743CC0C8F039A6D308C7DD12F9EA8833CFD99BC835C304563E263CB8E05B7C40FD798FDC7D0A5B25D2D91E79DB547CFEADD710D428C159FD1654B3400D5B5AC298B66B3CF07B48704D15E339008B975F340301F99E7A3D7FC97C94855585F2A98BDA6E7BFD74B2F831B0A32FD8B3693B746743F45978737200146A6176612E6D6174682E426967496E74656765728CFC9F1FA93BFB1D020006490008626974436F756E744900096269744C656E67746849001366697273744E6F6E7A65726F427974654E756D49000C6C6F776573745365744269744900067369676E756D5B00096D61676E697475646571007E0004787200106A6176612E6C616E672E4E756D62657286AC951D0B94E08B0200007870FFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFE00000001757200025B42ACF317F8060854E0020000787000000080B2288D125B21FDF807E54B743CC0C8F039A6D308C7DD12F9EA8833CFD99BC835C304563E263CB8E05B7C40FD798FDC7D0A5B25D2D91E79DB547CFEADD710D428C159FD1654B3400D5B5AC298B66B3CF07B48704D15E339008B975F340301F99E7A3D7FC97C94855585F2A98BDA6E7BFD74B2F831B0A32FD8B3693B746743F459";

	/**
	 * The encryption key used to read license files.
	 */
	public static String _ek = "ACED00057372001E6A746F6F6C732E6A6C6D2E6D6F64656C2E456E6372797074696F6E4B6579780C76D73F643FDD0200014C00045F6B65797400184C6A617661782F63727970746F2F5365637265744B65793B78707372001E636F6D2E73756E2E63727970746F2E70726F76696465722E4445534B65796B349C35DA1568980200015B00036B65797400025B427870757200025B42ACF317F8060854E00200007870000000087C1045FDBAB3E94C";

	/**
	 * Create a new empty set of privileges.
	 */
	public PrivilegeSet(String serial, String licensee, String description,
			int version) {
		_serial = serial;
		_licensee = licensee;
		_description = description;
		// Special case: a version of -1 constructs a "no license" license which
		// gives all privileges at the highest known version.
		if (version == -1) {
			_version = CurrentLicenseVersion.get() + 999;
		} else {
			_version = version;
		}

		try {
			_expiration = DateUtil.parseSimpleDateUS("12/31/2099");
		} catch (ParseException pe) {
			// very unlikely.
		}
	}

	/**
	 * Parse a license file. It is assumed the properties were extracted from a
	 * <em>signed</em> license file.
	 * 
	 * @param props
	 *          Properties listed in the signed license file.
	 * @param source
	 *          The simple file path from which the license was loaded and
	 *          decrypted.
	 * @throws ParseException
	 *           If any date or version property has an invalid format.
	 */
	public PrivilegeSet(Properties props, SimpleFilePath source)
			throws ParseException {
		this(props);
		_source = source;
	}

	/**
	 * Read a license file and create a privilege set for it.
	 * 
	 * @param in
	 *          The input stream to read and decrypt.
	 * @return The privileges read from the file.
	 * @throws IOException
	 *           An I/O problem occurred reading or decrypting the license.
	 * @throws ClassNotFoundException
	 *           License decrypted but format is non-sensical (class not found).
	 * @throws ParseException
	 *           A date or version property has an invalid format.
	 */
	public static PrivilegeSet fromLicenseFile(InputStream in)
			throws IOException, ClassNotFoundException, ParseException {
		if (!(in instanceof BufferedInputStream)) {
			in = new BufferedInputStream(in, 1024);
		}
		Properties props = readPropsFromStream(in);
		return new PrivilegeSet(props);
	}

	/**
	 * Read a license file and create a privilege set for it.
	 * 
	 * @param path
	 *          The file to read and decrypt.
	 * @return The privileges read from the file.
	 * @throws IOException
	 *           An I/O problem occurred reading or decrypting the license.
	 * @throws ClassNotFoundException
	 *           License decrypted but format is non-sensical (class not found).
	 * @throws ParseException
	 *           A date or version property has an invalid format.
	 */
	public static PrivilegeSet fromLicenseFile(SimpleFilePath path)
			throws IOException, ClassNotFoundException, ParseException {
		Properties props = readPropsFromStream(new BufferedInputStream(
				new FileInputStream(path.getFile()), 1024));
		return new PrivilegeSet(props, path);
	}

	public static Properties readPropsFromStream(InputStream in)
			throws IOException, ClassNotFoundException {
		SoftwareLicense termsAndConditions = SoftwareLicense.createSoftwareLicense(
				_pk, _ek, in);
		in.close();
		return termsAndConditions.getLicenseProperties();
	}

	/**
	 * Construct a privilege set from a set of read-in properties. This constructor
	 * allows the license values to be read in from arbitrary sources, e.g. a
	 * property file or a communications protocol.
	 * 
	 * @param props
	 *          The properities to parse that specify the license.
	 * @throws ParseException
	 *           If any date or version property has an invalid format.
	 */
	public PrivilegeSet(Properties props) throws ParseException {
		_serial = props.getProperty(SERIAL_PROPNAME);
		_licensee = props.getProperty(LICENSEE_PROPNAME);
		_description = props.getProperty(DESCRIPTION_PROPNAME);
		_user = props.getProperty(USERNAME_PROPNAME);
		_host = props.getProperty(HOSTNAME_PROPNAME);

		String value = props.getProperty(DEMO_PROPNAME);
		if (value != null) {
			_demo = Boolean.parseBoolean(value);
		}

		value = props.getProperty(UID_PROPNAME);
		if (value != null) {
			_uid = UUID.fromString(value);
		}

		value = props.getProperty(SITE_PROPNAME);
		if (value != null) {
			_site = Boolean.parseBoolean(value);
		}

		value = props.getProperty(FLOAT_PROPNAME);
		if (value != null) {
			_floating = Boolean.parseBoolean(value);
		}

		value = props.getProperty(SUBSCRIPTION_PROPNAME);
		if (value != null) {
			_subscription = Boolean.parseBoolean(value);
		}

		value = props.getProperty(VERSION_PROPNAME);
		if (value != null) {
			_version = Integer.parseInt(value);
		}

		value = props.getProperty(MIN_VERSION_PROPNAME);
		if (value != null) {
			_min_version = Integer.parseInt(value);
		}

		value = props.getProperty(EXPIRATION_PROPNAME);
		if (value != null) {
			try {
				_expiration = DateUtil.parseSimpleDateTimeUS(value);
			} catch (ParseException pe) {
				// try older date format
				try {
					_expiration = DateUtil.parseSimpleDateUS(value);
				} catch (ParseException pe2) {
					// Treat as if license has already expired.
					Debug.log
							.out("PrivilegeSet.PrivilegeSet() - unable to parse expiration date: "
									+ value);
					_expiration = new Date(System.currentTimeMillis() - 86400000000L);
				}
			}
		}
		if (NEVER_EXPIRE.equals(_expiration)) {
			_expiration = null;
		}

		value = props.getProperty(SUPPORT_EXPIRATION_PROPNAME);
		if (value != null) {
			try {
				_premsup_expiration = DateUtil.getEndOfDay(DateUtil
						.parseSimpleDateUS(value));
			} catch (ParseException pe) {
				// An unparseable support expiration date is ignored.
				_premsup_expiration = null;
			}

		}

		value = props.getProperty(SUPPORT_TYPE_PROPNAME);
		if (value != null) {
			try {
				_support_type = SupportForm.valueOf(value.toUpperCase());
			} catch (IllegalArgumentException e) {
				Debug.log
						.out("PrivilegeSet.<init> - unrecognized support type \"" + value
								+ '"');
			}
		} else {
			upgradeSupportType();
		}

		// Look for privileges.
		int i = 1;
		// Loop until no more properties of the form "privilegeX" are found.
		for (String keyname = PRIVILEGE_PROPNAME_BASE + i;
				(value = props.getProperty(keyname)) != null; keyname = PRIVILEGE_PROPNAME_BASE
						+ i) {
			Privilege privilege = new Privilege(props, this, value);
			_privileges.put(value, privilege);
			++i;
		}
	}

	/**
	 * Compare the contents of this privilege set to the given set to determine
	 * whether this set has upgrades: a higher version, a support upgrade, an
	 * extended expiration date, or additional privileges.
	 * 
	 * <p>
	 * If two licenses are equal, this method returns false.
	 * </p>
	 * @param oldLicense
	 *          The license to compare to this. Must not be null and have the same
	 *          serial number.
	 * @return True if this set contains upgrades to the given license; false if it
	 *         has no upgrades.
	 */
	public boolean isUpgradeFrom(PrivilegeSet oldLicense) {
		if (oldLicense == this) {
			return false;
		}

		// Licenses must have same serial number to be compared.
		if (!getSerial().equals(oldLicense.getSerial())) {
			return false;
		}

		// Version is most obvious upgrade criteria.
		if (getVersion() > oldLicense.getVersion()) {
			return true;
		}

		// Support upgrade?
		if (getSupportStatus().compareTo(oldLicense.getSupportStatus()) > 0) {
			return true;
		}

		// Expiration extended? We allow 5 seconds of "slop" because the
		// expiration date can move by a second or two inadvertently.
		if (isExtendedDateFrom(getExpiration(), oldLicense.getExpiration())) {
			return true;
		}

		// Check for added privileges.
		if (containsNewElementsSince(getPrivilegeNames(),
				oldLicense.getPrivilegeNames())) {
			return true;
		}

		return false;
	}

	private static <T> boolean containsNewElementsSince(Set<T> newer, Set<T> older) {
		return !older.containsAll(newer);
	}

	private static boolean isExtendedDateFrom(Date newDate, Date oldDate) {

		// Case: same date, or both not set
		if (newDate == oldDate) {
			return false;
		}

		// Case: new date is not set
		if (newDate == null) {
			return true;
		}

		// Case: new date set, old date not set
		if (oldDate == null) {
			return false;
		}

		// Case: new date set, old date set
		long newTimeInMS = newDate.getTime();
		long oldTimeInMS = oldDate.getTime();

		// Allow a 5 second "slop" factor.
		return (newTimeInMS - oldTimeInMS > 5000);
	}

	/**
	 * Add the given privilege to the overall set. If the privilege has already
	 * been added, it is silently replaced with the given.
	 * 
	 * @param privilege
	 *          The privilege to be added. Must not be null.
	 */
	public void addPrivilege(Privilege privilege) {
		_privileges.put(privilege.getName(), privilege);
	}

	/**
	 * Get the privilege associated with the given name from this set of software
	 * privileges.
	 * 
	 * @param privilege
	 *          The privilege to fetch, e.g. Privileges.DYNAMIC.
	 * @return The privilege with the given name, or null if the privilege was not
	 *         granted.
	 */
	public Privilege getPrivilege(String privilege) {
		return _privileges.get(privilege);
	}

	/**
	 * Return an unmodifiable view of names of privileges granted by this set.
	 * 
	 * @return The unmodifiable set of granted privileges.
	 */
	public Set<String> getPrivilegeNames() {
		return Collections.unmodifiableSet(_privileges.keySet());
	}

	/**
	 * @return the serial code
	 */
	public String getSerial() {
		return _serial;
	}

	/**
	 * @return the licensee
	 */
	public String getLicensee() {
		return _licensee;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @return On-demand trial version?
	 */
	public boolean isDemo() {
		return _demo;
	}

	/**
	 * Multi-site license?
	 * 
	 * @return boolean
	 */
	public boolean isSite() {
		return _site;
	}

	public void setDemo(boolean demo) {
		_demo = demo;
	}

	public void setSite(boolean site) {
		_site = site;
	}

	public boolean isFloating() {
		return _floating;
	}

	public void setFloating(boolean floating) {
		_floating = floating;
	}

	public boolean isSubscription() {
		return _subscription;
	}

	public void setSubscription(boolean subscription) {
		_subscription = subscription;
	}

	/**
	 * Whether the license needs to be activated with the user name, host, etc.
	 * 
	 * @return boolean
	 */
	public boolean needsActivation() {
		return !_demo && !_site && !_floating && _version > PRE_ACTIVATION_VERSION;
	}

	/**
	 * Returns true if the license has a potential problem.
	 * 
	 * @return true if the license has a known problem
	 */
	public boolean hasProblem() {
		return isDeactivated() || isObsolete() || isExpired() || !isEnabled();
	}

	public String explainProblem() {
		if (isExpired()) {
			return TextFactory.getText("PrivilegeSet.expired");
		}

		if (isObsolete()) {
			return TextFactory.getText("PrivilegeSet.obsolete");
		}

		return TextFactory.getText("PrivilegeSet.generic_problem");
	}

	/**
	 * @return true if the license has not been activated
	 */
	public boolean isDeactivated() {
		return needsActivation() && _uid == null;
	}

	/**
	 * Is this license activated?
	 * 
	 * @return boolean
	 */
	public boolean isActivated() {
		return _uid != null;
	}

	/**
	 * Check whether the license is expired.
	 * 
	 * @return True if expired; false if still valid.
	 */
	public boolean isExpired() {
		if (_expiration == null) {
			return false;
		}

		return System.currentTimeMillis() > _expiration.getTime();
	}

	/**
	 * Disabled licenses keep track of a disabled reason.
	 * <p>
	 * At construction, all licenses are enabled by default, and then disabled, if
	 * needed.
	 * 
	 * @return true if this license has not been disabled
	 */
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Check whether the license version is prior to the current license version.
	 * 
	 * @return True if license is obsolete and should be ignored for not being
	 *         applicable in the current version; false otherwise.
	 */
	public boolean isObsolete() {
		if (_version < CurrentLicenseVersion.get()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check whether the license is restricted to a future version.
	 * 
	 * @return True if license is not yet valid in the current version; false
	 *         otherwise.
	 * 
	 */
	public boolean isFutureRestricted() {
		return _min_version > CurrentLicenseVersion.get();
	}

	private void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Invoke to disable the license.
	 * 
	 * @param disabledReason
	 *          The reason license was disabled (name of add-on or simple name of
	 *          product that is disabled). Must be non-null and meaningful.
	 */
	public void disable(String disabledReason) {
		// Only keep track of the first reason a license was disabled.
		// It might be disabled again by another add-on.
		setEnabled(false);
		if (_disabled_reason == null) {
			_disabled_reason = disabledReason;
		}
	}

	/**
	 * @return the expiration date; null means never expire.
	 */
	public Date getExpiration() {
		return _expiration;
	}

	/**
	 * Set the expiration date.
	 * 
	 * @param expiration
	 *          The date to set for expiration.
	 */
	public void setExpiration(Date expiration) {
		_expiration = expiration;
	}

	/**
	 * @return the support expiration date; null means never expire
	 */
	public Date getSupportExpiration() {
		return _premsup_expiration;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * @return the minimum version; zero if no minimum imposed.
	 */
	public int getMinimumVersion() {
		return _min_version;
	}

	public void setMinimumVersion(int version) {
		_min_version = version;
	}

	public SupportStatus<SupportForm> getSupportStatus() {
		return new SupportStatus<SupportForm>(getSupportType(),
				getSupportExpiration(), _serial);
	}

	public void setSupportStatus(SupportStatus<?> status) {
		_support_type = SupportForm.valueOf(status.getSupportType().name());
		_premsup_expiration = status.getExpiration();
	}

	private SupportForm getSupportType() {
		if (_support_type == null) {
			return SupportForm.COMMUNITY;
		}
		return _support_type;
	}

	/**
	 * @return the source of the license, or null if not specified.
	 */
	public SimpleFilePath getSource() {
		return _source;
	}

	/**
	 * Set the unique ID created for the license installation.
	 * 
	 * @param uid
	 *          The unique ID as UUID text. Must not be null.
	 */
	public void setUserIdentifier(String uid) {
		_uid = UUID.fromString(uid);
	}

	/**
	 * Get the unique user ID for the activated license.
	 * 
	 * @return The ID, or null if ID not yet set.
	 */
	public UUID getUserIdentifier() {
		return _uid;
	}

	/**
	 * Provide the user name associated with the license installation, or null if
	 * unspecified.
	 * 
	 * @param user
	 *          The user name to associate with the license. May be null.
	 */
	public void setActivatedUserName(String user) {
		_user = user;
	}

	/**
	 * Provide the user name associated with the license installation.
	 * 
	 * @return The user name associated with the license installation.
	 */
	public String getActivatedUserName() {
		return _user;
	}

	/**
	 * Provide the host name the license was activated on.
	 * 
	 * @param host
	 *          The host name that activated the license. May be null if unspecified.
	 */
	public void setActivatedHostName(String host) {
		_host = host;
	}

	/**
	 * Provide the host name the license was activated on.
	 * 
	 * @return The host name that activated. Will be null if unspecified.
	 */
	public String getActivatedHostName() {
		return _host;
	}

	/**
	 * Provide a short, one-line summary of the license. For licenses with problems,
	 * a descriptive warning will be contained in the summary.
	 * 
	 * @return license summary
	 */
	public String getShortSummary() {
		StringBuilder summary = new StringBuilder(getSerial());
		summary.append(": ");
		summary.append(getDescription());
		summary.append(" ");

		if (!isEnabled()) {
			summary.append(TextFactory.getText("LicenseSettingsEditor.disabled"));
		} else if (isExpired()) {
			summary.append(TextFactory.getText("LicenseSettingsEditor.expired"));
		} else if (isObsolete()) {
			summary.append(TextFactory.getText("LicenseSettingsEditor.obsolete"));
		} else if (isDeactivated()) {
			summary.append(TextFactory.getText("LicenseSettingsEditor.deactivated"));
		}

		return summary.toString();
	}

	/**
	 * Provide an overall summary of the license contents.
	 * 
	 * @return The summary in a form suitable for display to the user.
	 */
	public String getLongSummary() {
		StringBuilder summary = new StringBuilder(8192);

		if (_disabled_reason != null) {
			summary.append(TextFactory
					.getText("PrivilegeSet.summary.license.disabled.prefix"));
			summary.append('\n');
			summary.append(_disabled_reason);
			summary.append('\n');
		}

		summary.append(_description);
		summary.append('\n');

		summary.append(TextFactory.getText("PrivilegeSet.summary.serial"));
		summary.append(": ");
		summary.append(_serial);
		summary.append('\n');

		summary.append(TextFactory.getText("PrivilegeSet.summary.licensee"));
		summary.append(": ");
		summary.append(_licensee);
		summary.append('\n');

		// If this license version >= 5.0, include license type information.
		if (_version >= 50000) { // 50000+ is 5.0 version

			summary.append(TextFactory.getText("PrivilegeSet.summary.type"));
			summary.append(": ");

			if (getPrivilege(Privileges.LOAD_TEST) != null) {
				if (getPrivilege(Privileges.DYNAMIC) != null) {
					summary.append(TextFactory.getText("PrivilegeSet.summary.type.PRO",
							Privilege.getShortVersionDescriptor(_version)));
				} else {
					summary.append(TextFactory.getText("PrivilegeSet.summary.type.LITE",
							Privilege.getShortVersionDescriptor(_version)));
				}
			} else {
				summary.append(TextFactory.getText("PrivilegeSet.summary.type.FUNC",
						Privilege.getShortVersionDescriptor(_version)));
			}

			summary.append('\n');
		}

		summary.append('\n');

		if (_user != null) {
			summary.append(TextFactory.getText("PrivilegeSet.summary.user"));
			summary.append(": ");
			summary.append(_user);
			summary.append('\n');
		}
		if (_host != null) {
			summary.append(TextFactory.getText("PrivilegeSet.summary.host"));
			summary.append(": ");
			summary.append(_host);
			summary.append('\n');
		}

		summary.append(TextFactory.getText("PrivilegeSet.summary.version"));
		summary.append(": ");
		summary.append(Privilege.getVersionDescriptor(_version));
		summary.append('\n');

		if (_min_version > 0) {
			summary.append(TextFactory.getText("PrivilegeSet.summary.min_version"));
			summary.append(": ");
			summary.append(_min_version);
			summary.append('\n');
		}

		if (_expiration != null) {
			String key = isExpired() ? "PrivilegeSet.summary.expired"
					: "PrivilegeSet.summary.expiration";
			summary.append(TextFactory.getText(key, DateFormat.getDateTimeInstance()
					.format(_expiration)));
			summary.append('\n');
		}

		summary.append(SupportStatus.describe(_support_type, _premsup_expiration));

		if (_demo) {
			summary.append(TextFactory.getText("PrivilegeSet.summary.demo"));
			summary.append('\n');
		}
		if (_site) {
			summary.append(TextFactory.getText("PrivilegeSet.summary.site"));
			summary.append('\n');
		}

		// Enumerate the license details after a few newlines.
		summary.append("\n\n");

		summary.append(TextFactory.getText("PrivilegeSet.privileges"));
		summary.append(":\n");
		for (Privilege privilege : _privileges.values()) {
			String desc = privilege.getExtendedDescription();
			if (desc == null) {
				continue;
			}
			summary.append(desc);
			summary.append('\n');
		}

		return summary.toString();
	}

	public String getDetails() {
		StringBuffer detail = new StringBuffer(4096);

		for (Privilege privilege : _privileges.values()) {
			String summary = privilege.getSummary();
			detail.append(summary);
		}

		if (detail.length() > 0) {
			return detail.toString();
		} else {
			return null;
		}
	}

	/**
	 * Set the source location for the license File. Generally done in association
	 * with saving the data.
	 * 
	 * @param path
	 *          Must be non-null.
	 */
	public void setSource(SimpleFilePath path) {
		if (_source != null) {
			throw new IllegalStateException("Source is already set");
		}
		_source = path;
	}

	/**
	 * Return whether the license has been installed yet.
	 * 
	 * @return True if been installed (source license file set); false otherwise.
	 */
	public boolean isInstalled() {
		return _source != null && _source.getFile().exists();
	}

	/**
	 * Undo the installation of the license completely. Delete the license file,
	 * clear the privileges, and disable the license.
	 * 
	 * @param reason
	 *          Why the license was destroyed or disabled. If null, the reason will
	 *          not be set, but may previously have been.
	 */
	public void destroy(String reason) {
		_privileges.clear();
		disable(reason);
		_source.getFile().delete();
	}

	/**
	 * @return The validation state of the license
	 */
	public ValidationStatus getValidationStatus() {
		return _validation;
	}

	/**
	 * @param validation
	 *          Set the validation state for the license
	 */
	public void setValidationStatus(ValidationStatus validation) {
		_validation = validation;
	}

	/**
	 * Whether a privilege conflict has been detected.
	 */
	public boolean hasConflictBeenDetected() {
		return _conflict_detected;
	}

	public void notifyConflictDetected() {
		_conflict_detected = true;
	}

	/**
	 * Convert this set of privileges into a properties text in the format
	 * recognized by the constructor that takes properties.
	 * 
	 * @return The license in a property-printed string ready to save to a file or
	 *         email.
	 */
	public String saveToString() {
		return saveToProps().saveToString();
	}

	private PropertyMap saveToProps() {
		PropertyMap props = new PropertyMap();

		props.setString(SERIAL_PROPNAME, _serial);
		props.setString(LICENSEE_PROPNAME, _licensee);
		props.setString(DESCRIPTION_PROPNAME, _description);
		props.setString(USERNAME_PROPNAME, _user);
		props.setString(HOSTNAME_PROPNAME, _host);
		props.setBoolean(DEMO_PROPNAME, _demo);
		if (_uid != null) {
			props.setString(UID_PROPNAME, _uid.toString());
		}
		props.setBoolean(SITE_PROPNAME, _site);
		props.setBoolean(FLOAT_PROPNAME, _floating);
		props.setBoolean(SUBSCRIPTION_PROPNAME, _subscription);
		props.setInt(VERSION_PROPNAME, _version);
		props.setInt(MIN_VERSION_PROPNAME, _min_version);

		if (_expiration == null) {
			if (_version < 50000) {
				props.setString(EXPIRATION_PROPNAME,
						DateUtil.toSimpleDateStringUS(NEVER_EXPIRE));
			}
		} else {
			props.setString(EXPIRATION_PROPNAME,
					DateUtil.toSimpleDateTimeStringUS(_expiration));
		}

		if (_premsup_expiration != null) {
			props.setString(SUPPORT_EXPIRATION_PROPNAME,
					DateUtil.toSimpleDateStringUS(_premsup_expiration));
		}

		// Save support type if set.
		if (_support_type != null) {
			props.setString(SUPPORT_TYPE_PROPNAME, _support_type.name());
		}

		int index = 1;

		for (Privilege privilege : _privileges.values()) {
			props.setString(PRIVILEGE_PROPNAME_BASE + index++, privilege.getName());
			privilege.saveToProperties(props);
		}

		return props;
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException,
			IOException {
		in.defaultReadObject();

		// Convert old level types to new.
		if (_support_type == null) {
			upgradeSupportType();
		}
	}

	/**
	 * Upgrade support type from old license.
	 */
	private void upgradeSupportType() {
		// Licenses without a support type are premium if they have a support
		// expiration date, otherwise community.
		if (_premsup_expiration != null) {
			_support_type = SupportForm.PREMIUM;
		} else {
			_support_type = SupportForm.COMMUNITY;
		}
	}
}
