/*
 * Holds Controller security settings: an SSL flag, roles granted to each named user, and default
 * roles that every user also receives. Role lookups merge a user's own roles with the defaults. A
 * static shared instance is created on first use with both built-in roles as defaults, unless one
 * was set first.
 */
package com.peltanor.controller.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration set for Controller security settings
 */
public class SecurityConfiguration
{
    public SecurityConfiguration()
    {
        _require_ssl = false;
    }
    
    public SecurityConfiguration(boolean requireSSL)
    {
        _require_ssl = requireSSL;
    }
    
    /**
     * The defaultRoles array is stored as given, so later changes to it also change the roles
     * getRoles reports.
     */
    public SecurityConfiguration(boolean requireSSL, String[] defaultRoles)
    {
        _require_ssl = requireSSL;
        _default_roles = defaultRoles;
    }
    
    
    /**
     * getRoles always returns an array, possibly empty, so an unknown user with no defaults simply
     * gives false.
     */
    public boolean isUserInRole( String username, String roleName ) {
        String[] roles = getRoles(username); 
        for (String role : roles) {
            if (role.equals(roleName)) return true;
        }
        return false;
    }
    
    public boolean requireSSL() {
        return _require_ssl;
    }
    
    public String[] getRoles(String username) 
    {
        // A set drops duplicates: own roles {"user"} plus defaults {"admin","user"} yield two
        // roles, in no fixed order.
        Set<String> roles = new HashSet<String>();
        
        String[] userRoles = _user_roles.get(username);
        if (userRoles != null)
        {
            Collections.addAll(roles, userRoles);
        }
        
        // default roles are additive
        if (_default_roles != null) 
        {
            Collections.addAll(roles, _default_roles);
        }
        
        // we've got a set; deliver an array
        if (roles.size() == 0) {
            return new String[0];
        }
        
        String[] results = new String[roles.size()];
        roles.toArray(results);
        return results;
    }
    
    public boolean authenticateUser(String username) 
    {
        // Only users added through addUser with a non-null array pass; default roles alone do not
        // authenticate anyone.
        return _user_roles.get(username) != null;
    }
    
    public void addUser( String username, String[] roles )
    {
        // Adding the same username again replaces its earlier roles rather than merging them.
        _user_roles.put(username, roles);
    }
    
    /* public for serialization */
    public String[] _default_roles = null;
    
    /* public for serialization */
    public Map<String,String[]> _user_roles = new HashMap<String,String[]>();
    
    /* public for serialization */
    public boolean _require_ssl;
    
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_USER = "user";
    
    public static final String[] ALL_ROLES = {ROLE_ADMIN, ROLE_USER};
    
    private static SecurityConfiguration INSTANCE = null;
    
    public static SecurityConfiguration getInstance()
    {
        // Passing null to setInstance makes the next call build a fresh default instance here.
        if (INSTANCE == null) 
        {
            INSTANCE = new SecurityConfiguration(false, ALL_ROLES);
        }
        return INSTANCE;
    }
    
    public static void setInstance(SecurityConfiguration config) {
        INSTANCE = config;
    }
}
