package com.dalvinia.net.http.proxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/** Defines method to determine if proxy should be bypassed.
 *  Contains zero or more iProxyIgnoreCalculator, which are 
 *  searched in last-first order for a match to host, which 
 *  determines return value.
 */
public class ProxyIgnoreList implements iProxyIgnoreCalculator, Serializable
{
    // --- Public API ---
    
    @Override
	public boolean ignore( final String host_name )
    {
        // search in reverse order of being added
        for( int i = _filters.size() - 1; i >= 0; i-- )
        {
            // The most recently added filter is checked first. Any match bypasses the proxy.
            if( _filters.get( i ).ignore( host_name ) )
            {
                // positive match, bypass proxy
                return true;
            }
        }
        return false;
    }

    /** add filter to end of list searched
     */
    public void addFilter( final iProxyIgnoreCalculator filter )
    {
        _filters.add( filter );
    }

    /** Add filters determined by param calculator.
     * 
     *  @param calc may be special case ProxyIgnoreList
     */
    public void include( final iProxyIgnoreCalculator calc )
    {
        if( calc == null )
        {
            return;
        }
        if( calc instanceof ProxyIgnoreList )
        {
            // Is list, just accumulate filters
            _filters.addAll( ((ProxyIgnoreList)calc)._filters );
        }
        else
        {
            // add single
            addFilter( calc );
        }
    }

    /** Returns associated iProxyAddressFactory filtered by this 
     *  ignore filter.
     */
    public iProxyAddressFactory filter( final iProxyAddressFactory sub_factory )
    {
        if( _filters.isEmpty() )
        {
            // don't filter at all
            return sub_factory;
        }
        // do filter
        iProxyIgnoreCalculator ignore = this;
        // With exactly one filter, that filter is used directly to avoid looping over the list.
        if( _filters.size() == 1 )
        {
            // simplify and have the return object avoid looping list itself
            ignore = _filters.get( 0 );
        }
        return new IgnoredFilterAdapter( ignore, sub_factory );
    }

    // --- System Support API (Object, extensions)
    
    @Override
    public boolean equals( final Object o )
    {
        if( o == this )
        {
            return true;
        }
        if( ! (o instanceof ProxyIgnoreList) )
        {
            return false;
        }
        final ProxyIgnoreList that = (ProxyIgnoreList)o;
        if( this._filters.size() != that._filters.size() )
        {
            return false;
        }
        if( this._filters.equals( that._filters ) )
        {
            // Shorter check, if works, works
            return true;
        }
        // check for equality as multisets, effectively ignoring sort order
        for( final iProxyIgnoreCalculator filter : this._filters )
        {
            if( Collections.frequency( this._filters, filter ) != Collections.frequency( that._filters, filter ) )
            {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // XOR keeps the hash independent of order, consistent with equals(). A filter present
        // twice cancels out, e.g. [A,A] hashes as the class alone.
        int code = getClass().hashCode();
        for( final Object o : _filters )
        {
            // insensitive to order
            code ^= o.hashCode();
        }
        return code;
    }
    
    // --- Attributes ---
    
    private final ArrayList<iProxyIgnoreCalculator> _filters = new ArrayList<iProxyIgnoreCalculator>(3);
    
    // --- Serializable marker
    static final long serialVersionUID = -757860965133818495L;
    
}
