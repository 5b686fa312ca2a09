package com.dalvinia.net.http.proxy;

/** Strategy indicating to use the controller-defined proxy strategy.
 */
public class UseControllerDefinedProxyStrategy implements RemoteProxySelectionStrategy
{
    // --- Construction
    
    public UseControllerDefinedProxyStrategy( final ProxySelectionStrategy strategy )
    {
        // Rejecting null here lets equals() and hashCode() dereference _proxy_strategy without
        // checks.
        if( strategy == null )
        {
            throw new NullPointerException( "strategy" ); //$NON-NLS-1$
        }
        _proxy_strategy = strategy;
    }
    
    // --- Public API
    
    /** Returns the calculator of the controller strategy.
     */
    @Override
    public iProxyAddressFactory getProxyCalculator()
    {
        return _proxy_strategy.getProxyCalculator();
    }
    
    /**
     * Get the strategy defined by the controller
     * @return the controller strategy
     */
    public ProxySelectionStrategy getControllerStrategy()
    {
        return _proxy_strategy;
    }
    
    /** Get ProxySelectionStrategy with explicit calculator
     *  defined by controller.
     */
    @Override
	public ProxySelectionStrategy getRemoteStrategy()
    {
        // A new wrapper is built on each call, around the calculator returned at that moment.
        return new ExplicitProxySelectionStrategy( getProxyCalculator() );
    }
    
    // --- System Support API (Object, extensions)

    @Override
    public boolean equals( final Object obj )
    {
        if( obj instanceof UseControllerDefinedProxyStrategy )
        {
            // Equality depends only on the wrapped controller strategy.
            if( _proxy_strategy.equals( ((UseControllerDefinedProxyStrategy)obj)._proxy_strategy ) )
            {
                // same underlying proxy settings
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return getClass().hashCode() ^ _proxy_strategy.hashCode();
    }
    
    // --- Attributes
    
    private final ProxySelectionStrategy _proxy_strategy;

    /** Serialization identifier */
    private static final long serialVersionUID = -3329263544519673074L;
}
