/*
 * Holds one fixed set of credentials (username, password, domain, workstation) and exposes each
 * value both as a plain string and as a data source. Each data source is built on first request,
 * then cached. The caches are transient, so after deserialization they start out null and are
 * rebuilt by the same getters. The class also sorts an identity into anonymous, valid, or
 * username-only, and offers two comparisons: a null-tolerant difference test and strict
 * field-by-field equality with a matching hash.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.Utils;

import java.io.Serializable;

public class FixedIdentity implements Identity, Serializable {
    public FixedIdentity(String username, String password, String domain, String workstation) {
        _username = username;
        _password = password;
        _domain = domain;
        _workstation = workstation;
    }
    
    @Override
    public synchronized DataSource getUsernameSource() {
        // Built once and cached. A null _username leaves the cache null, so this returns null and
        // re-checks on every later call. The method is synchronized so two threads calling it
        // first cannot each build a separate source.
        if(_usernamesrc == null) {
            if(_username != null) {
                _usernamesrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _username);
            }
        }
        return _usernamesrc;
    }
    
    public String getUsername() {
        return _username;
    }
    
    @Override
    public synchronized DataSource getPasswordSource() {
        if(_passwordsrc == null) {
            if(_password != null) {
                _passwordsrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _password);
            }
        }
        return _passwordsrc;
    }
    
    public String getPassword() {
        return _password;
    }
    
    @Override
    public synchronized DataSource getDomainSource() {
        if(_domainsrc == null) {
            if(_domain != null) {
                _domainsrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _domain);
            }
        }
        return _domainsrc;
    }
    
    public String getDomain() {
        return _domain;
    }
    
    @Override
    public synchronized DataSource getWorkstationSource() {
        if(_workstationsrc == null) {
            if(_workstation != null) {
                _workstationsrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _workstation);
            }
        }
        return _workstationsrc;
    }
    
    public String getWorkstation() {
        return _workstation;
    }
    
    /**
     * The workstation is ignored here, so an identity that carries only a workstation still counts
     * as anonymous.
     */
    public boolean isAnonymous() {
        if(_username == null && _password == null && _domain == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Blank means empty after trim. For example, username "bob" with password "  " is not valid.
     */
    public boolean isValid() {
        if(isAnonymous()) { return false; }
        if(_username == null || _password == null) { return false; }
        if(_username.trim().isEmpty() || _password.trim().isEmpty()) { return false; }
        return true;
    }

    /**
     * True only for a non-blank username paired with a null or blank password. For example,
     * ("bob", null) gives true, while ("bob", "pw") gives false.
     */
    public boolean hasUsernameHint() {
        if(isAnonymous()) { return false; }
        if(_username == null || _username.trim().isEmpty()) { return false; }
        if(_password != null && !_password.trim().isEmpty()) { return false; }
        return true;
    }
    
    /**
     * @return false if the identities are identical and true if the identities use any different credentials
     */
    public boolean isDifferentFrom(FixedIdentity that) {
        if(this == that) { 
            //the comparison of two identical identities means those identities are not different!
            return false; 
        }
        // isDifferent ignores a null on either side, so ("bob", null) against ("bob", "secret")
        // shows no field difference.
        if(isDifferent(_username, that._username)) { return true; }
        if(isDifferent(_password, that._password)) { return true; }
        if(isDifferent(_domain, that._domain)) { return true; }
        if(isDifferent(_workstation, that._workstation)) { return true; }
        // Catches the case the field checks miss: an anonymous identity, where all three fields
        // are null, against any non-anonymous one reports a difference.
        if(isAnonymous() ^ that.isAnonymous()) { return true; }
        return false;
    }
    
    /**
     * @return true if two non-null values are different, otherwise false. One value being null is not considered a difference.
     */
    private static boolean isDifferent(String s1, String s2) {
        if(s1 != null && s2 != null) {
            if(!s1.equals(s2)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Unlike isDifferentFrom, equality checks all four fields through Utils.equal rather than
        // the null-tolerant isDifferent.
        if(obj == this) { return true; }
        if(!(obj instanceof FixedIdentity)) { return false; }
        FixedIdentity that = (FixedIdentity)obj;
        if( Utils.equal(_username, that._username) && 
            Utils.equal(_password, that._password) &&
            Utils.equal(_domain, that._domain) && 
            Utils.equal(_workstation, that._workstation) ) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Each field hash is rotated by a different amount (1 to 4 bits) before it is added.
        // Swapping equal-length values between, say, username and password therefore usually
        // changes the hash instead of leaving the sum the same.
        int hash = getClass().getName().hashCode();
        hash += Integer.rotateLeft(Utils.lookupHash(_username), 1);
        hash += Integer.rotateLeft(Utils.lookupHash(_password), 2);
        hash += Integer.rotateLeft(Utils.lookupHash(_domain), 3);
        hash += Integer.rotateLeft(Utils.lookupHash(_workstation), 4);
        return hash;
    }

    //JAVA OBJECT:
    private static final long serialVersionUID = -6649986157383763548L;

    //PROPERTIES:
    private final String _username;
    private final String _password;
    private final String _domain;
    private final String _workstation;
    
    /**
     * These caches are not serialized. They are filled lazily by the matching get...Source
     * methods.
     */
    private transient FixedValueSource _usernamesrc;
    private transient FixedValueSource _passwordsrc;
    private transient FixedValueSource _domainsrc;
    private transient FixedValueSource _workstationsrc;

    @Override
    public Identity replaceReferences(DataSourceReplacementContext references) {
        return this; //this class is immutable
    }

    @Override
    public boolean hasProContent() {
        return false;
    }
}
