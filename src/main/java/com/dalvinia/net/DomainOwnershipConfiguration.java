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

public class DomainOwnershipConfiguration implements Serializable {

    public DomainOwnershipConfiguration()
    {

    }
    public DomainOwnershipConfiguration(String exported)
    {
        addExportedConfiguration(exported);
    }

    public void addDomain(String domain, String code, boolean ssl)
    {
        // A domain that is already present is replaced.
        _domains.put(domain, new DomainConfig(code, ssl));
    }

    /**
     * Each entry is written as "domain,code,ssl", for example "example.com,abc,true", and the list
     * is then encoded. The order follows HashMap iteration. A domain or code containing a comma
     * would be split into extra tokens on import.
     */
    public String exportToString()
    {
        List<String> login_info = new ArrayList<String>();
        for(String domain : _domains.keySet())
        {
            DomainConfig config = _domains.get(domain);

            StringBuilder builder = new StringBuilder(domain);
            builder.append(SEPARATOR);
            builder.append(config._code);
            builder.append(SEPARATOR);
            builder.append(Boolean.toString(config._ssl));

            login_info.add(builder.toString());
        }

        return StringUtils.encodeArray(login_info.toArray(new String[login_info.size()]));
    }

    /**
     * Returns the number of domains defined in this configuration instance
     * 
     * @return the number of domains defined
     */
    public int getNumberDomains() {
        return _domains.size();
    }
    
    /**
     * Returns a Set that contains the names of all defined domains.
     * @return the set of domains.
     */
    public Set<String> getDomains() {
        // This is the map's live key set, not a copy.
        return _domains.keySet();
    }
    
    /**
     * Returns a Set of all the defined domain ownership keys this configuration.
     * @return the set of domain ownership keys
     */
    public Set<DomainOwnershipKey> getDomainOwnershipKeys()
    {
        Set<DomainOwnershipKey> keys = new HashSet<DomainOwnershipKey>();
        for(String domain : _domains.keySet())
        {
            keys.add(getDomainOwnershipKey(domain));
        }

        return keys;
    }
    
    /**
     * Returns a domain ownership key for the named domain.
     * @param domain the name of the domain.
     * @return the ownership key.  Null if domain is not defined.
     */
    public DomainOwnershipKey getDomainOwnershipKey(String domain)
    {
        DomainConfig config = _domains.get(domain);
        if(config == null)
            return null;
        
        return new DomainOwnershipKey(domain, config._code, config._ssl);
    }

    public void addExportedConfiguration(String export)
    {
        // A null export adds nothing.
        if(export == null)
            return;

        // An entry with fewer than three tokens throws NoSuchElementException. Any SSL token other
        // than "true" (case-insensitive) reads as false. A repeated domain keeps its last entry.
        for(String exported_login : StringUtils.decodeArray(export))
        {
            StringTokenizer tokenizer = new StringTokenizer(exported_login, SEPARATOR);
            String domain = tokenizer.nextToken();
            String code = tokenizer.nextToken();
            boolean ssl = Boolean.parseBoolean(tokenizer.nextToken());
            _domains.put(domain, new DomainConfig(code, ssl));
        }
    }

    private Map<String, DomainConfig> _domains = new HashMap<String, DomainConfig>();

    private String SEPARATOR = ",";

    private static final long serialVersionUID = 1L;

}
