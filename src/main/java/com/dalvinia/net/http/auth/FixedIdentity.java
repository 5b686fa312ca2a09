/*
 * Holds a credential set as four plain strings and exposes each one as a lazily created
 * FixedValueSource, so the identity depends on no other data source and replacement leaves it as
 * it is. The final strings define equality and hashing. The cached sources are transient and built
 * under synchronization, so after deserialization they are null and are rebuilt on first access.
 * isDifferentFrom gives a looser comparison than equals that ignores fields missing on either
 * side.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class FixedIdentity implements Identity, Serializable
{
    public FixedIdentity(final String username, final String password,
        final String domain, final String workstation)
    {
        mUsername = username;
        mPassword = password;
        mDomain = domain;
        mWorkstation = workstation;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#getUsernameSource()
     */
    @Override
    public synchronized DataSource getUsernameSource()
    {
        // The source is built once and reused afterwards, and a null username gives null on every
        // call; the other three getters follow the same pattern.
        if (mUsernamesrc == null && mUsername != null)
        {
            mUsernamesrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), mUsername);
        }
        return mUsernamesrc;
    }
    
    public String getUsername()
    {
        return mUsername;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#getPasswordSource()
     */
    @Override
    public synchronized DataSource getPasswordSource()
    {
        if (mPasswordsrc == null && mPassword != null)
        {
            mPasswordsrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), mPassword);
        }
        return mPasswordsrc;
    }
    
    public String getPassword()
    {
        return mPassword;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#getDomainSource()
     */
    @Override
    public synchronized DataSource getDomainSource()
    {
        if (mDomainsrc == null && mDomain != null)
        {
            mDomainsrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), mDomain);
        }
        return mDomainsrc;
    }
    
    public String getDomain()
    {
        return mDomain;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#getWorkstationSource()
     */
    @Override
    public synchronized DataSource getWorkstationSource()
    {
        if (mWorkstationsrc == null && mWorkstation != null)
        {
            mWorkstationsrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), mWorkstation);
        }
        return mWorkstationsrc;
    }
    
    public String getWorkstation()
    {
        return mWorkstation;
    }
    
    /**
     * The workstation is not considered, so an identity with only a workstation is still
     * anonymous.
     */
    public boolean isAnonymous()
    {
        return mUsername == null && mPassword == null && mDomain == null;
    }
    
    /**
     * A field counts as different only when it is set on both sides with unequal values, so an
     * unset field never conflicts. Anonymity can still differ: username "a" against an identity
     * whose username, password and domain are all null gives true through the last test alone.
     */
    public boolean isDifferentFrom(final FixedIdentity other)
    {
        if (this == other)
            return false;
        
        return
            isDifferent(mUsername, other.mUsername) ||
            isDifferent(mPassword, other.mPassword) ||
            isDifferent(mDomain, other.mDomain) ||
            isDifferent(mWorkstation, other.mWorkstation) ||
            isAnonymous() != other.isAnonymous();
    }
    
    private static boolean isDifferent(final String s1, final String s2)
    {
        return s1 != null && s2 != null && !s1.equals(s2);
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
            return true;
        else if (!(obj instanceof FixedIdentity))
            return false;
        
        final FixedIdentity that = (FixedIdentity)obj;
        return Utils.equal(this.mUsername, that.mUsername) &&
            Utils.equal(this.mPassword, that.mPassword) &&
            Utils.equal(this.mDomain, that.mDomain) &&
            Utils.equal(this.mWorkstation, that.mWorkstation);
    }
    
    @Override
    public int hashCode()
    {
        // Each field's hash is rotated by a different amount, so the same string in different
        // fields adds different terms. The same four fields decide both equals and this hash.
        return getClass().getName().hashCode() +
            Integer.rotateLeft(Utils.lookupHash(mUsername), 1) +
            Integer.rotateLeft(Utils.lookupHash(mPassword), 2) +
            Integer.rotateLeft(Utils.lookupHash(mDomain), 3) +
            Integer.rotateLeft(Utils.lookupHash(mWorkstation), 4);
    }
    
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#getDependencies()
     */
    @Override
    public Set<DataSource> getDependencies()
    {
        // Fixed strings have no dependencies and no dynamic content, which is also why
        // replaceReferences returns this unchanged.
        return Collections.emptySet();
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#replaceReferences(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
     */
    @Override
    public Identity replaceReferences(final DataSourceReplacementContext map)
    {
        return this;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.auth.Identity#hasDynamicContent()
     */
    @Override
    public boolean hasDynamicContent()
    {
        return false;
    }
    
    private final String mUsername;
    private final String mPassword;
    private final String mDomain;
    private final String mWorkstation;
    /**
     * These caches back the source getters; being transient, they leave only the strings to be
     * serialized.
     */
    private transient FixedValueSource mUsernamesrc;
    private transient FixedValueSource mPasswordsrc;
    private transient FixedValueSource mDomainsrc;
    private transient FixedValueSource mWorkstationsrc;
    
    private static final long serialVersionUID = -6649986157383763548L;
}
