package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.Utils;

import java.io.Serializable;

/**
 * A completely specified {@link Identity}.  Once an instance of this class is
 * created all identifying information is final and cannot
 * be modified.
 */
public class FixedIdentity implements Identity, Serializable {

    public FixedIdentity(String username, String password, String domain, String workstation) {
        _username = username;
        _password = password;
        _domain = domain;
        _workstation = workstation;
    }

    @Override
    public synchronized DataSource getUsernameSource() {
        // The source is built lazily and cached. A null field yields a null source, which
        // validateIdentity treats as a missing field.
        if ( _usernamesrc == null && _username != null )
            _usernamesrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _username);
        return _usernamesrc;
    }

    /** Accessor for the class's java bean <b>_username</b>  property. */
    public String getUsername() {
        return _username;
    }

    @Override
    public synchronized DataSource getPasswordSource() {
        if ( _passwordsrc == null && _password != null )
            _passwordsrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _password);
        return _passwordsrc;
    }

    /** Accessor for the class's java bean <b>_password</b>  property. */
    public String getPassword() {
        return _password;
    }

    @Override
    public synchronized DataSource getDomainSource() {
        if ( _domainsrc == null  && _domain != null )
            _domainsrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _domain);
        return _domainsrc;
    }

    /** Accessor for the class's java bean <b>_domain</b>  property. */
    public String getDomain() {
        return _domain;
    }

    @Override
    public synchronized DataSource getWorkstationSource() {
        if ( _workstationsrc == null  &&  null != _workstation )
            _workstationsrc = new FixedValueSource<String>(DataSourceInitializer.noFurtherContext(), _workstation);
        return _workstationsrc;
    }

    /** Accessor for the class's java bean <b>_workstation</b>  property. */
    public String getWorkstation() {
        return _workstation;
    }

    /** @returns true iff the username, password, and domain are all null. */
    public boolean isAnonymous() {
        // The workstation is ignored here, so an identity with only a workstation set still counts
        // as anonymous.
        return ( null == _username && null == _password && null == _domain );
    }

    /** @return True iff the username, password, domain, or workstation are non-null and different, or only one identity is anonymous. */
    public boolean isDifferentFrom(FixedIdentity that) {
        if ( this == that )
            return false;
        // A null field on either side never counts as a difference. For example, ("bob", null) is
        // not different from ("bob", "pw"). Only the anonymity check separates an all-null
        // identity from one with values.
        return isDifferent(this._username, that._username) || isDifferent(this._password, that._password)
            || isDifferent(this._domain, that._domain) || isDifferent(this._workstation, that._workstation)
            || (this.isAnonymous() != that.isAnonymous());
    }

    private static boolean isDifferent(String s1, String s2) {
        return (null != s1 && null != s2 && ! s1.equals(s2));
    }

    @Override
    public boolean equals(Object obj) {
        // This is stricter than isDifferentFrom: a null field equals only null.
        if ( obj == this )
            return true;

        if ( ! (obj instanceof FixedIdentity) )
            return false;

        FixedIdentity that = (FixedIdentity)obj;
        return Utils.equal(this._username, that._username)
           && Utils.equal(this._password, that._password)
           && Utils.equal(this._domain, that._domain)
           && Utils.equal(this._workstation, that._workstation);
    }

    @Override
    public int hashCode() {
        // Each field is rotated by a different amount, so swapping values between fields usually
        // changes the sum.
        int hash = getClass().getName().hashCode();
        hash += Integer.rotateLeft(Utils.lookupHash(_username), 1);
        hash += Integer.rotateLeft(Utils.lookupHash(_password), 2);
        hash += Integer.rotateLeft(Utils.lookupHash(_domain), 3);
        hash += Integer.rotateLeft(Utils.lookupHash(_workstation), 4);
        return hash;
    }

    private final String _username;
    private final String _password;
    private final String _domain;
    private final String _workstation;

    /**
     * These are transient and null after deserialization. The getters rebuild them on demand.
     */
    private transient FixedValueSource _usernamesrc;
    private transient FixedValueSource _passwordsrc;
    private transient FixedValueSource _domainsrc;
    private transient FixedValueSource _workstationsrc;

    @Override
    public Identity replaceReferences(
            DataSourceReplacementContext references) {
        /* There is no interior structure to replace */
        return this;
    }

    @Override
    public boolean hasProContent() {
        return false;
    }

    private static final long serialVersionUID = -6649986157383763548L;
}
