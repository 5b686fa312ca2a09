/*
 * Keeps a map from domain name to its verification code and SSL flag, and converts it to and from
 * a single string. exportToString joins each entry as domain, code and flag separated by commas
 * and encodes the list with StringUtils.encodeArray. addExportedConfiguration decodes such a list
 * and splits each entry back into its three fields. getDomainOwnershipKey builds a new key from an
 * entry on each call.
 */
package com.dalvinia.net;

import com.dalvinia.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Manages the various domains and their ownership codes
 */
public class DomainOwnershipConfiguration implements Serializable 
{
	private Map<String, DomainConfig> _domains = new HashMap<String, DomainConfig>();
	private String SEPARATOR = ",";
	private static final long serialVersionUID = 1L;
	
	public DomainOwnershipConfiguration() 
	{
		
	}
	
	public DomainOwnershipConfiguration(String export)
	{
		addExportedConfiguration(export);
	}
	
	public void addDomain(String domain, String code, boolean require_ssl)
	{
		// Adding a domain that is already present replaces its code and SSL setting.
		_domains.put(domain, new DomainConfig(code, require_ssl));
	}
	
	public String exportToString()
	{
		List<String> info = new ArrayList<String>(); 
		
		for(String domain: _domains.keySet())
		{
			DomainConfig config = _domains.get(domain);
			StringBuilder buf = new StringBuilder(domain);
			buf.append(SEPARATOR).append(config._code);
			buf.append(SEPARATOR).append(Boolean.toString(config._ssl));
			info.add(buf.toString());
		}
		
		return StringUtils.encodeArray(info.toArray(new String[info.size()])); 
	}
	
	public int getNumberDomains()
	{
		return _domains.size();
	}
	
	/**
	 * Returns the set of all domains currently under verification 
	 */
	public Set<String> getDomains()
	{
		// The key set is a live view of the map, so later additions show up in it and removing a
		// name from it removes that domain.
		return _domains.keySet();
	}
	
	/**
	 * Returns a set of OwnershipKey objects containing each currently monitored domain, with appropriate codes and ssl settings
	 */
	public Set<DomainOwnershipKey> getDomainOwnershipKeys()
	{
		Set<DomainOwnershipKey> result = new HashSet<DomainOwnershipKey>();
		for(String domain_name : _domains.keySet())
		{
			result.add(getDomainOwnershipKey(domain_name));
		}
		return result;
	}
	
	/**
	 * Gets a domain ownership key for a given verification domain
	 */
	public DomainOwnershipKey getDomainOwnershipKey(String domain_name)
	{
		DomainConfig conf = _domains.get(domain_name);
		if(conf == null) { return null; }
		else { return new DomainOwnershipKey(domain_name, conf._code, conf._ssl); }
	}
	
	public void addExportedConfiguration(String export) 
	{
		if(export == null) return;
		
		for(String info : StringUtils.decodeArray(export)) 
		{
			// StringTokenizer skips empty tokens, so an empty code shifts the fields. An entry
			// with fewer than three tokens makes nextToken throw NoSuchElementException.
			StringTokenizer st = new StringTokenizer(info, SEPARATOR);
			String domain = st.nextToken(); 
			String code   = st.nextToken(); 
			boolean require_ssl = Boolean.parseBoolean(st.nextToken());
			_domains.put(domain, new DomainConfig(code, require_ssl));
		}
	}
}
