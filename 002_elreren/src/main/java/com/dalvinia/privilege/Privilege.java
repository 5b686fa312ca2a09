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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Specifies a privilege within a privilege set for using the product.
 * 
 * A Privilege has these key data elements:
 * - privilege name 
 * - qualifiers that constitute detailed information regarding the privilege
 * 
 * Privileges are divided into PrivilegeSets. Methods that need to get privilege information
 * in addition to that found in the Privilege object have a reference to the parent PrivilegeSet
 * object. Therefore, the leftmost entry in a privilege key (e.g., "webperf" in "webperf.gui.edit.scripts")
 * determines the PrivilegeSet into which it fits, and a privilege name with ".data" qualifiers
 * determine the Privilege contained within the PrivilegeSet.
 * 
 */
public class Privilege 
implements Serializable 
{
	protected String _name = null;
	
	protected PrivilegeSet _parent_set = null;
	
	/** the qualifier collection */
	private HashMap<String,String> _qualifiers = new HashMap<String,String>();
	
	public static final String QUALIFIER_KEY = ".data."; 


	/** Serialization version ID */
	private static final long serialVersionUID = -6371927973591843709L;


	/**
	 * Constructor.
	 * 
	 * @param parent_set  the privilege set within which this privilege lies
	 * @param name        the name of this privilege
	 */
	public Privilege(final PrivilegeSet parent_set, final String name)
	{
		_parent_set = parent_set;
		_name = name;
	}
	
	
	/**
	 * Constructor. Reads qualifiers from the properties object.
	 */
	@SuppressWarnings("unchecked")
	public Privilege(final Properties props, final PrivilegeSet parent_set, final String name)
	throws ParseException
	{
		_parent_set = parent_set;
		_name = name;
		
		// scan for qualifiers that belong to this privilege
		String prefix = name + QUALIFIER_KEY;
		Enumeration en = props.keys();
		while (en.hasMoreElements())
		{
			String propname = (String) en.nextElement();
			if (propname.startsWith(prefix))
				_qualifiers.put(propname, props.get(propname).toString());
		}
	}

	
	public int getVersion()
	{
		return _parent_set.getVersion();
	}
	
	
	/**
	 * Returns the minimum version of the parent privilege set.
	 */
	public int getMininumVersion()
	{
		return _parent_set.getMinimumVersion();
	}
	
	
	/**
	 * Returns the privilege name.
	 */
	public String getName()
	{
		return _name;
	}

	
	/**
	 * Returns the privilege description.
	 */
	public String getDescription()
	{
		return Privileges.getPrivilegeDescription(_name);
	}
	

	/**
	 * Returns whether this privilege is expired, obsolete or future-restricted, whether
	 * it is enabled, and whether it is deactivated.
	 */
	public boolean isValid()
	{
		return (! (isObsolete() || isFutureRestricted() || isExpired() || (! isEnabled())
				|| isDeactivated()));
	}
	
	
	/**
	 * Returns true if this is obsolete.
	 */
	public boolean isObsolete()
	{
		return _parent_set.isObsolete();
	}
	
	
	/**
	 * Returns true if this was future restricted.
	 */
	public boolean isFutureRestricted()
	{
		return _parent_set.isFutureRestricted();
	}
	
	
	/**
	 * Returns true if this expired.
	 */
	public boolean isExpired()
	{
		return _parent_set.isExpired();
	}
	
	
	/**
	 * Returns true if this was deactivated.
	 */
	public boolean isDeactivated()
	{
		return _parent_set.isDeactivated();
	}
	
	
	/**
	 * Returns the expiration date. <tt>null</tt> means no expiration.
	 */
	public Date getExpiration()
	{
		return _parent_set.getExpiration();
	}
	
	
	public void addQualifier(String name, String value)
	{
		_qualifiers.put(getQualifierMapKeyName(name), value);
	}

	
	public String getQualifier(final String name)
	{  
		return (String) _qualifiers.get(getQualifierMapKeyName(name));
	}
	
	
	public int getQualifierInt(final String name)
	throws NumberFormatException
	{
		String value = (String) _qualifiers.get(getQualifierMapKeyName(name));
		if (value == null)
			throw new IllegalArgumentException("Qualifier '" + name + "' was not found.");
		
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			// log, return 0
			Debug.log.out("Privilege.getQualifierInt()", ex);
			return 0;
		}
	}
	
	
	public boolean getQualifierBoolean(final String name)
	{
		String value = (String) _qualifiers.get(getQualifierMapKeyName(name));
		if (value == null)
			throw new IllegalArgumentException("Qualifier '" + name + "' was not found.");
		return Boolean.parseBoolean(value);
	}
	
	
	private String getQualifierMapKeyName(final String name)
	{
		return _name + QUALIFIER_KEY + name;
	}
	
	
	/**
	 * Returns an extended description that provides more information 
	 * on the privilege.  This may include info about quantity,
	 * status and expiration.
	 */
	public String getExtendedDescription()
	{
		String desc = getDescription();
		if (desc == null)
			return null;
		StringBuilder final_desc = new StringBuilder(desc);
		
		// examine end-user qualifiers
		int users = 0;		
		try
		{
			users = getQualifierInt("users");
		}
		catch (IllegalArgumentException ex)
		{
		}
		if (users > 0  &&  users < Integer.MAX_VALUE)
		{
			final_desc.append(" (");
			final_desc.append(users);
			final_desc.append(" ");
			final_desc.append(TextFactory.getText("Privilege.privilege.vusers"));
			final_desc.append(")");
		}
		
		// disabled
		if (! isEnabled())
		{
			final_desc.append(" (");
			final_desc.append(TextFactory.getText("Privilege.disabled"));
			final_desc.append(')');
		}
		
		// expired
		if (isExpired())
		{
			final_desc.append(" (");
			final_desc.append(TextFactory.getText("Privilege.expired"));
			Date expiration = getExpiration();
			if (expiration != null)
			{
				final_desc.append(' ');
				final_desc.append(DateUtil.toDateString(expiration));
			}
			final_desc.append(')');
		}
		
		// obsolete
		if (isObsolete())
		{
			final_desc.append(" (");
			final_desc.append(TextFactory.getText("Privilege.obsolete"));
			final_desc.append(')');
		}
		
		// deactivated
		if (isDeactivated())
		{
			final_desc.append(" (");
			final_desc.append(TextFactory.getText("Privilege.deactivated"));
			final_desc.append(')');
		}
		
		return final_desc.toString();
	}
	
	
	/**
	 * Returns a useful multi-line report of privilege data.
	 */
	public String getSummary()
	{
		StringBuilder summary = new StringBuilder();
		
		// name
		summary.append(TextFactory.getText("Privilege.summary.name"));
		summary.append(": ");
		summary.append(_name);
		
		// examine end-user qualifiers
		int users = 0;		
		try
		{
			users = getQualifierInt("users");
		}
		catch (IllegalArgumentException ex)
		{
		}
		if (users > 0)
		{
			summary.append(" (");
			summary.append(users);
			summary.append(" ");
			summary.append(TextFactory.getText("Privilege.privilege.vusers"));
			summary.append(")");
		}
		summary.append('\n');
		
		// qualifiers
		if (_qualifiers.size() > 0)
		{
			for (String qualifier : _qualifiers.keySet())
			{
				String value = (String) _qualifiers.get(qualifier);
				summary.append(qualifier);
				summary.append(" = ");
				summary.append(value);
				summary.append('\n');
			}
		}		
		
		return summary.toString();
	}
	
	
	public boolean isEnabled()
	{
		return _parent_set.isEnabled();
	}
	
	
	public static String getVersionDescriptor(final int version)
	{
		StringBuilder change = new StringBuilder();
		change.append(version);
		if (change.length() < 5)
			change.insert(0, "0");
		change.insert(change.length() - 3, ".");
		change.insert(change.length() - 5, ".");
		return change.toString();
	}


	/**
	 * Returns a more brief version descriptor (first two parts only).
	 */
	public static String getShortVersionDescriptor(final int version)
	{
		StringBuilder change = new StringBuilder();
		change.append(version);
		if (change.length() < 5)
			change.insert(0, "0");
		int pos = change.length() - 3;
		change.insert(pos - 1, ".");
		change.delete(pos + 1, change.length());
		return change.toString();
	}
	
	
	/**
	 * Saves this privilege to properties. Adds a prefix to the output keys, forming a fully
	 * qualified privilege key string (e.g., "webperf.gui.scripts.edit").
	 */
	@SuppressWarnings("unchecked")
	public void saveToProperties(final PropertyMap props)
	{
		String prefix = _name + QUALIFIER_KEY;
		for (Iterator<Map.Entry<String,String>> it = _qualifiers.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String,String> entry = it.next();
			
			// generate the fully canonicalized key
			String key = entry.getKey();
			if (key.startsWith(prefix))
				;
			else
			{
				Debug.log.out("Privilige.saveToProperties - un-canonicalized qualifier string detected: " + key);
				key = prefix + key;
			}

			props.setString(key, entry.getValue());
		}
	}
}
