package com.dalvinia.privilege;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Licensing metadata plus named privileges. It is read from Properties, written back by
 * saveToString, and also Java-serializable.
 */
public class PrivilegeSet
	implements Serializable
{
	/**
	 * Keyed by privilege name, so a second privilege with the same name replaces the first.
	 */
	private HashMap<String, Privilege> _privileges = new HashMap<String, Privilege>();

	private final String _serial;
	private String _licensee = null;
	private String _description = null;
	private boolean _demo = false;
	private boolean _site = false;
	private boolean _floating = false;
	private boolean _enabled = true;
	private int _version = 0;
	private int _min_version = 0;
	private Date _expiration = null;
	private Date _premsup_expiration = null;
	private SupportForm _support_type = null;
	private SimpleFilePath _source = null;
	private String _user = null;
	private String _host = null;
	private UUID _uid = null;
	private boolean _conflict_detected = false;
	private ValidationStatus _validation = ValidationStatus.UNVALIDATED;
	
	// If the PrivilegeSet is disabled for some reason, this message will explain the reason.
	// If the PrivilegeSet is enabled, this field will be null.
	private String _disabled_reason = null;

	public static final String SERIAL_PROPNAME = "serial";
	public static final String LICENSEE_PROPNAME = "licensee";
	public static final String DESCRIPTION_PROPNAME = "description";
	public static final String DEMO_PROPNAME = "demo";
	public static final String SITE_PROPNAME = "site";
	public static final String FLOAT_PROPNAME = "float";
	public static final String VERSION_PROPNAME = "version";
	public static final String MIN_VERSION_PROPNAME = "min_version";	
	public static final String EXPIRATION_PROPNAME = "expiration";
	public static final String SUPPORT_EXPIRATION_PROPNAME = "premsupexp";
	/**
	 * String property of values "community", "demo", "basic", "premium".  May
	 * be absent in older PrivilegeSet, in which case assume support "community"
	 * unless {@link #SUPPORT_EXPIRATION_PROPNAME} is present, in which case
	 * assume "premium".
	 */
	public static final String SUPPORT_TYPE_PROPNAME = "supporttype";	
	public static final String UID_PROPNAME = "uid";
	public static final String USERNAME_PROPNAME = "username";
	public static final String HOSTNAME_PROPNAME = "hostname";
	
	public static final String PRIVILEGE_PROPNAME_BASE = "privilege";
	
	public static final int PRE_ACTIVATION_VERSION = 32999; // versions up to and including 32999
	
	private static final long serialVersionUID = 2039279194973628652L;

	/**
	 * Stays null if the parse throws. It is written out for pre-50000 sets that have no
	 * expiration.
	 */
	public static Date NEVER_EXPIRE = null;
	static
	{
		try
		{NEVER_EXPIRE = DateUtil.parseSimpleDate("12/31/2099");}
		catch(ParseException pe){;}
	}

	public PrivilegeSet(String serial, String licensee, String description, int version)
	{
		_serial = serial;
		_licensee = licensee;
		_description = description;
		// A version of -1 means the running version plus 999; for example, a running version of
		// 51000 gives 51999.
		if(version == -1)
			_version = SystemProperties.getVersion() + 999;
		else
			_version = version;
			
		// If this parse fails, the expiration stays null, which isExpired treats as never
		// expiring.
		try { _expiration = DateUtil.parseSimpleDateUS("12/31/2099"); }
		catch(ParseException pe){;}
	}
	
	public PrivilegeSet(Properties props, SimpleFilePath source)
		throws ParseException
	{
		this(props);
		_source = source;
	}
	
	/**
	 * Keys that are absent leave the field defaults in place. A malformed version or uid throws a
	 * runtime exception rather than ParseException. Boolean fields are true only for "true",
	 * ignoring case.
	 */
	public PrivilegeSet(Properties props)
		throws ParseException
	{
		String temp = null;
		
		_serial = props.getProperty(SERIAL_PROPNAME);
		_licensee = props.getProperty(LICENSEE_PROPNAME);
		_description = props.getProperty(DESCRIPTION_PROPNAME);		
		_user = props.getProperty(USERNAME_PROPNAME);
		_host = props.getProperty(HOSTNAME_PROPNAME);		
		
		temp = props.getProperty(DEMO_PROPNAME);
		if(temp != null)
			_demo = Boolean.parseBoolean(temp);
			
		//Will be null if privilege set hasn't been activated yet
		temp = props.getProperty(UID_PROPNAME);
		if(temp != null)
			_uid = UUID.fromString(temp);
			
		temp = props.getProperty(SITE_PROPNAME);
		if(temp != null)
			_site = Boolean.parseBoolean(temp);

		temp = props.getProperty(FLOAT_PROPNAME);
		if(temp != null)
			_floating = Boolean.parseBoolean(temp);
			
		temp = props.getProperty(VERSION_PROPNAME);
		if(temp != null)
			_version = Integer.parseInt(temp);
			
		temp = props.getProperty(MIN_VERSION_PROPNAME);
		if(temp != null)
			_min_version = Integer.parseInt(temp);

		// An absent expiration stays null and never expires. An unparseable one falls back to
		// 01/01/2000, which is already past, so the set reads as expired.
		temp = props.getProperty(EXPIRATION_PROPNAME);
		if(temp != null)
		{
			try
			{_expiration = DateUtil.parseSimpleDateUS(temp);}
			catch(ParseException pe)
			{
				try
				{_expiration = DateUtil.parseSimpleDateUS("01/01/2000");}
				catch(ParseException pe2)
				{
					Debug.log.out("PrivilegeSet.PrivilegeSet() - "
						+ "unable to parse default expiration date: 01/01/2000");
				}
			}
		}

		// An unparseable support expiration is dropped and treated like an absent one.
		temp = props.getProperty(SUPPORT_EXPIRATION_PROPNAME);
		if(temp != null)
		{
			try
			{
				_premsup_expiration = DateUtil.parseSimpleDateUS(temp);
			}
			catch(ParseException pe)
			{
				_premsup_expiration = null;				
			}
		}
		
		
		// This must run after the support expiration is read, because the fallback derives the
		// type from it. An unrecognized value leaves the type null, and getSupportType then
		// reports COMMUNITY.
		temp = props.getProperty(SUPPORT_TYPE_PROPNAME);
		if(temp != null)
		{
			try
			{
				_support_type = SupportForm.valueOf(temp.toUpperCase());
			}
			catch(IllegalArgumentException ex)
			{
				Debug.log.out(
					"PrivilegeSet.<init> - unrecognized support type "
						+ '"' + temp + '"');
			}
		}
		else
		{
			// No support type stored; derive it from the support expiration.
			upgradeSupportType();
		}

		// Privileges are numbered privilege1, privilege2, and so on, and reading stops at the
		// first missing index. With privilege1 and privilege3 present, only privilege1 is loaded.
		int i = 1;
		temp = props.getProperty(PRIVILEGE_PROPNAME_BASE + i);
		while(temp != null)
		{
			Privilege p = new Privilege(props, this, temp);
			_privileges.put(temp, p);
			++i;
			temp = props.getProperty(PRIVILEGE_PROPNAME_BASE + i);
		}
	}	
	
	/**
	 * Any single criterion below is enough, so a lower version still counts as an upgrade if it
	 * adds features, domains or later dates. A null serial on this set throws.
	 */
	public boolean isUpgradeFrom(PrivilegeSet other)
	{
		// Not an upgrade if asked about itself,
		if(other == this) { return false; }
		// Or if it is a different serial,
		if(!getSerial().equals(other.getSerial())) { return false; }
		// Upgrade if the proposed update's version is more recent,
		if(getVersion() > other.getVersion()) { return true; }
		// Or if the proposed update contains a newer support license,
		if(getSupportStatus().compareTo(other.getSupportStatus()) > 0)
			{ return true; }
		// Or if the proposed update extends the proposed license
		// (It is a new expiration date),
		if(isExtendedDateFrom(getExpiration(), other.getExpiration()))
			{ return true; }
		// Or if the proposed update contains new features,
		if(containsNewElementsSince(getPrivilegeNames(), other.getPrivilegeNames()))
			{ return true; }
		// Or if the proposed update contains license information for new
		// domains.
		if(includesNewDomainsSince(
			getSpecificallyLicensedDomainConfiguration(),
			other.getSpecificallyLicensedDomainConfiguration()))
		{
			return true;
		}
		// But in all other cases, the proposed upgrade Privilege Set is not
		// an Upgrade.
		return false;
	}

	/**
	 * Finds if the updated set contains elements not in the current set.
	 * @param <T> The type of element in the collections.
	 * @param updatedItems The elements to check for updates.
	 * @param currentLicenseItems The collection to check against.
	 */
	private static <T> boolean containsNewElementsSince(
		Set<T> updatedItems,
		Set<T> currentLicenseItems)
	{
		// An empty updated set never counts as new.
		return !currentLicenseItems.containsAll(updatedItems);
	}
	
	private static boolean isExtendedDateFrom(Date newExpire, Date oldExpire)
	{
		// Null means no expiration, so going from a date to null counts as an extension, and going
		// from null to a date does not. Equal dates in distinct objects fall through to after(),
		// which returns false.
		if(newExpire == oldExpire)
			{ return false; }
		else if(newExpire == null)
			{ return true; }
		else if(oldExpire == null)
			{ return false; }
		else
			{ return newExpire.after(oldExpire); }
	}
	
	private static boolean includesNewDomainsSince(
		DomainOwnershipConfiguration updatedDomains,
		DomainOwnershipConfiguration currentLicense)
	{
		// A null configuration counts as new over any non-null one. Two nulls count as nothing
		// new.
		if(updatedDomains == null)
			{ return currentLicense != null; }
		else if(currentLicense == null)
			{ return false; }
		else
		{
			return containsNewElementsSince(
				updatedDomains.getDomains(), currentLicense.getDomains());
		}
	}
	
	/**
	 * If this PrivilegeSet has no public privilege, returns an empty
	 * DomainOwnershipConfiguration.  If the public privilege has a licensed
	 * domains qualifier, returns the corresponding configuration.  Otherwise
	 * returns null.
	 */
	private DomainOwnershipConfiguration
		getSpecificallyLicensedDomainConfiguration()
	{
		// An absent public privilege yields an empty configuration. A public privilege without a
		// domains qualifier yields null.
		Privilege publicPrivilege = getPrivilege("public");
		if(publicPrivilege == null)
			{ return new DomainOwnershipConfiguration(); }
		String serializedLicensedDomains =
			publicPrivilege.getQualifier("domains");
		return serializedLicensedDomains == null
				? null
				: new DomainOwnershipConfiguration(serializedLicensedDomains);
	}

	/** Adds a privilege to this PrivilegeSet.
	 * @param p The Privilege to add. Must not be null.
	 */
	public void addPrivilege(Privilege p)
	{
		_privileges.put(p.getName(), p);
	}

	/**
	 * Returns the Privilege with the given name. Returns null if no such
	 * Privilege exists in this PrivilegeSet.
	 */
	public Privilege getPrivilege(String priv_name)
	{
		return _privileges.get(priv_name);
	}
	
	/**
	 * A read-only live view, so it reflects privileges added later.
	 */
	public Set<String> getPrivilegeNames()
	{ return Collections.unmodifiableSet(_privileges.keySet()); }

	/**
	 * Returns the primary key associated with this PrivilegeSet.
	 */
	public String getSerial()
	{
		return _serial;
	}

	public String getLicensee()
	{
		return _licensee;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public boolean isDemo()
	{
		return _demo;
	}

	public void setDemo(boolean demo)
	{
		_demo = demo;
	}
	
	public boolean isSite()
	{
		return _site;
	}
	
	public void setSite(boolean site)
	{
		_site = site;
	}
	
	public boolean isFloating()
	{
		return _floating;
	}
	
	public void setFloating(boolean floating)
	{
		_floating = floating;
	}

	/**
	 * Demo, site and floating sets never need activation, and neither does any version up to and
	 * including 32999.
	 */
	public boolean needsActivation()
	{
		if(_demo||_site||_floating||(_version <= PRE_ACTIVATION_VERSION))
			{ return false; }
		else
			{ return true; }
	}
	
	/**
	 * True only when activation is required and no uid has been stored.
	 */
	public boolean isDeactivated()
	{
		if(needsActivation() && _uid == null)
			{ return true; }
		else
			{ return false; }
	}	
	
	public boolean isActivated()
	{
		return _uid != null;
	}
	
	/**
	 * Expired only strictly after the expiration instant. A null expiration never expires.
	 */
	public boolean isExpired()
	{
		if(_expiration == null)
			{ return false; }
		else
			{ return System.currentTimeMillis() > _expiration.getTime(); }
	}
	
	public boolean isEnabled() { return _enabled; }

	/**
	 * A set whose version equals the running version is not obsolete.
	 */
	public boolean isObsolete()
	{
		if(_version < SystemProperties.getVersion())
			{ return true; }
		else
			{ return false; }
	}
	
	public boolean isFutureRestricted()
	{
		return (_min_version > SystemProperties.getVersion());
	}

	/**
	 * Applies the flag to every privilege currently in the map.
	 */
	private void setEnabled(boolean enabled)
	{
		_enabled = enabled;
		Iterator<Privilege> i = _privileges.values().iterator();
		while(i.hasNext())
			i.next().setEnabled(enabled);
	}
	
	/**
	 * Each call disables the privileges again, but only the first reason is ever kept.
	 */
	public void disable(String disabled_reason)
	{
		setEnabled(false);
		if(_disabled_reason == null) // we only keep the first reason for disabled.
			_disabled_reason = disabled_reason;
	}

	public Date getExpiration()
	{
		return _expiration;
	}
	
	public void setExpiration(Date expir)
	{
		_expiration = expir;
	}

	/**
	 * Returns the support expiration date, or null if none is set.  See
	 * {@link #getSupportStatus()} for the support type as well.
	 */
	public Date getSupportExpiration()
	{
		return _premsup_expiration;
	}

	public int getVersion()
	{
		return _version;
	}
	
	public int getMinimumVersion()
	{
		return _min_version;
	}

	public void setMinimumVersion(int min_version)
	{
		_min_version = min_version;
	}

	public SupportStatus<SupportForm> getSupportStatus()
	{
		return new SupportStatus<SupportForm>(
			getSupportType(), getSupportExpiration());
	}
	
	/**
	 * The type is mapped by constant name, so a name that SupportForm lacks throws
	 * IllegalArgumentException.
	 */
	public void setSupportStatus(SupportStatus<?> support_status)
	{
		_support_type = Enum.valueOf(
			SupportForm.class, support_status.getSupportType().name());
		_premsup_expiration = support_status.getExpiration();
	}
	
	/**
	 * The type is null only after an unrecognized stored value. Such sets report COMMUNITY.
	 */
	private SupportForm getSupportType()
	{
		// For compatibility of serialized versions.
		SupportForm defaultType = SupportForm.COMMUNITY;
		return _support_type == null ? defaultType : _support_type;
	}

	public SimpleFilePath getSource()
	{
		return _source;
	}
	
	UUID getUserIdentifier(){ return _uid; }
	
	public String getActivatedUserName(){ return _user; }
	
	public String getActivatedHostName(){ return _host; }

	/**
	 * Returns a summary containing general information about the
	 * PrivilegeSet. To get detailed information about each individual
	 * Privilege, use getDetails().
	 */
	public String getSummary()
	{
		StringBuilder sb = new StringBuilder(8192);
		if(_disabled_reason != null)
		{
			sb.append(TextFactory.getText("PrivilegeSet.summary.license.disabled.prefix"));
			sb.append('\n');
			sb.append(_disabled_reason);
			sb.append('\n');
		}
		sb.append(_description); sb.append('\n');
		sb.append(TextFactory.getText("PrivilegeSet.summary.serial"));
		sb.append(": ");
		sb.append(_serial); sb.append('\n');
		sb.append(TextFactory.getText("PrivilegeSet.summary.licensee"));
		sb.append(": ");
		sb.append(_licensee); sb.append('\n');
		if(_version >= 50000)
		{
			sb.append(TextFactory.getText("PrivilegeSet.summary.type"));
			sb.append(": ");
			// The presence of a "dynamic" privilege selects the PRO text, otherwise LITE.
			if(this.getPrivilege("dynamic") != null)
				sb.append(TextFactory.getText(
					"PrivilegeSet.summary.type.PRO",
					Privilege.getShortVersionDescriptor(_version)));
			else
				sb.append(TextFactory.getText(
					"PrivilegeSet.summary.type.LITE",
					Privilege.getShortVersionDescriptor(_version)));
			sb.append('\n');
		}
		sb.append('\n');
		if(_user !=null)
		{
			sb.append(TextFactory.getText("PrivilegeSet.summary.user"));
			sb.append(": ");
			sb.append(_user); sb.append('\n');
		}
		if(_host != null)
		{
			sb.append(TextFactory.getText("PrivilegeSet.summary.host"));
			sb.append(": ");
			sb.append(_host); sb.append('\n');
		}
		sb.append(TextFactory.getText("PrivilegeSet.summary.version"));
		sb.append(": ");
		sb.append(Privilege.getVersionDescriptor(_version));
		sb.append('\n');
		if(_min_version > 0)
		{
			sb.append(
				TextFactory.getText("PrivilegeSet.summary.min_version"));
			sb.append(": ");
			sb.append(_min_version);
			sb.append('\n');
		}
		if(_expiration != null)
		{
			sb.append(
				TextFactory.getText("PrivilegeSet.summary.expiration"));
			sb.append(": ");
			sb.append(DateUtil.toDateStringLong(_expiration));
			sb.append('\n');
		}
		// This passes the raw type, so an unrecognized stored type shows the "unknown" text here,
		// not COMMUNITY.
		sb.append(
			SupportStatus.describe(_support_type, _premsup_expiration));
		if(_demo)
		{
			sb.append(TextFactory.getText("PrivilegeSet.summary.demo"));
			sb.append('\n');
		}
		if(_site)
		{
			sb.append(TextFactory.getText("PrivilegeSet.summary.site"));
			sb.append('\n');
		}
		sb.append("\n\n");
		sb.append(TextFactory.getText("PrivilegeSet.privileges"));
		sb.append(":\n");
		Iterator<Privilege> i = _privileges.values().iterator();
		while(i.hasNext())
		{
			Privilege p = i.next();
			String ext_desc = p.getExtendedDescription();
			if(ext_desc == null) // this is legal
				continue;
			sb.append(ext_desc);
			sb.append('\n');
		}
		return sb.toString();
	}

	public String getDetails()
	{
		StringBuffer sb = new StringBuffer(4096);
		Iterator<Privilege> i = this._privileges.values().iterator();
		while(i.hasNext())
		{
			Privilege p = i.next();
			sb.append(p.getSummary());
		}
		// Returns null when the set has no privileges.
		if(sb.length() > 0)
			return sb.toString();
		else
			return null;
	}
	
	/**
	 * Sets the "source" of this PrivilegeSet. Once set, may not be reset.
	 */
	void setSource(SimpleFilePath source_file)
	{
		// The two-argument constructor assigns the source directly and bypasses this check.
		if(_source != null)
			throw new IllegalStateException("Source is already set");
		_source = source_file;
	}
	
	/**
	 * Also false when the source file has since been removed from disk.
	 */
	boolean isInstalled()
	{
		//check for _source
		if(_source == null || !_source.getFile().exists())
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Privileges are cleared before disable, so setEnabled then iterates an empty map. The log is
	 * appended to license.log in the license folder. Failure to open it is only logged.
	 */
	void destroy(String reason, PrivilegeManager lm)
	{
		_privileges.clear();
		this.disable(reason);
		if(_source != null)
		{
			_source.getFile().delete();
			PrintStream ps = null;
			try
			{
				FileOutputStream fos =
					new FileOutputStream(
						new File(lm.getLicenseFolder(), "license.log"), true);
				ps = new PrintStream(fos);
				ps.print(DateUtil.toTimeDateString(System.currentTimeMillis()));
				ps.print(" destroyed PrivilegeSet: "); ps.print(_serial);
				ps.print(" ("); ps.print(_source.getFile().getName());
				ps.print(") because: "); ps.println(reason);
				// The stack trace records which caller destroyed the set.
				ps.print(ThreadUtils.printCurrentStackTrace());
				ps.close();
			}
			catch(FileNotFoundException fnfe)
				{ Debug.log.out("PrivilegeSet.destroy()", fnfe); }
			finally { if(ps != null) ps.close(); }
		}
		if(PrivilegeManager.DEBUG_FILING)
		{
			Debug.log.out("PrivilegeSet.destroy() - removed license "
				+ this.getSerial(), new Exception());
		}
	}

	ValidationStatus getValidationStatus()
	{ return _validation; }

	void setValidationStatus(ValidationStatus status)
	{ _validation = status; }

	/**
	 * If this PrivilegeSet's validation status is not {@link
	 * ValidationStatus#VALID}, there may be a "serial conflict".
	 */
	boolean hasConflictBeenDetected()
	{ return _conflict_detected; }

	/**
	 * If this PrivilegeSet's validation status is not {@link
	 * ValidationStatus#VALID}, there may be a "serial conflict".  Notify this
	 * PrivilegeSet that the conflict has been detected.
	 */
	void notifyConflictDetected()
	{ _conflict_detected = true; }

	public String saveToString()
	{
		return this.saveToProps().saveToString();
	}

	/**
	 * Privileges are renumbered from 1 in map order, so the indices stay contiguous for the
	 * Properties constructor.
	 */
	private PropertyMap saveToProps()
	{
		PropertyMap props = new PropertyMap();
		props.setString(SERIAL_PROPNAME, _serial);
		props.setString(LICENSEE_PROPNAME, _licensee);
		props.setString(DESCRIPTION_PROPNAME, _description);
		props.setString(USERNAME_PROPNAME, _user);
		props.setString(HOSTNAME_PROPNAME, _host);
		
		props.setBoolean(DEMO_PROPNAME, _demo);
		
	    if(_uid != null){ props.setString(UID_PROPNAME, _uid.toString()); }
	    
	    props.setBoolean(SITE_PROPNAME, _site);
	    props.setBoolean(FLOAT_PROPNAME, _floating);
		props.setInt(VERSION_PROPNAME, _version);
		props.setInt(MIN_VERSION_PROPNAME, _min_version);

		
		// A null expiration on a version below 50000 is written as NEVER_EXPIRE. From 50000 up the
		// key is omitted and reads back as null.
		if(_expiration == null)
		{
			if(_version < 50000)
			{
				props.setString(EXPIRATION_PROPNAME,
					DateUtil.toSimpleDateStringUS(NEVER_EXPIRE));
			}
		}
		else
		{
			props.setString(EXPIRATION_PROPNAME,
				DateUtil.toSimpleDateStringUS(_expiration));
		}
		
		if(_premsup_expiration != null)
		{
			props.setString(SUPPORT_EXPIRATION_PROPNAME,
				DateUtil.toSimpleDateStringUS(_premsup_expiration));
		}
		if(_support_type != null)
		{
			// Written as the upper-case constant name, which the constructor's toUpperCase lookup
			// accepts.
			props.setString(SUPPORT_TYPE_PROPNAME,
				_support_type.name());
		}

			
		int i = 1;
		Iterator<Privilege> ps = this._privileges.values().iterator();
		while(ps.hasNext())
		{
			Privilege p = ps.next();
			props.setString("privilege" + i++, p.getName());
			p.saveToProperties(props);
		}
		return props;
	}

	/**
	 * Streams lacking a support type get it derived the same way as the Properties constructor
	 * does.
	 */
	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();
		if (_support_type == null) upgradeSupportType();
	}

	/**
	 * PREMIUM when a support expiration exists, otherwise COMMUNITY.
	 */
	private void upgradeSupportType()
	{
		// See comments in constructor.
		_support_type =
			_premsup_expiration != null ? SupportForm.PREMIUM : SupportForm.COMMUNITY;
	}
}
