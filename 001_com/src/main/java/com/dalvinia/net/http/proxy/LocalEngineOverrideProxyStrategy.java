/*
 * Adds a remote proxy strategy, which must be non-null, to the inherited default selection;
 * equality and hashing take both the inherited state and that remote strategy into account.
 */
package com.dalvinia.net.http.proxy;

/**
 * Selects the default proxy locally while carrying a separate strategy for
 * the remote side.
 *
 */
public class LocalEngineOverrideProxyStrategy extends SelectDefaultProxyStrategy implements RemoteProxySelectionStrategy {

    public LocalEngineOverrideProxyStrategy(ProxySelectionStrategy strategy) {
        // Rejecting null here lets getRemoteStrategy, equals and hashCode use the field without
        // any checks.
        if (strategy == null) {
            throw new NullPointerException("strategy");
        }
        _remote_strategy = strategy;
    }

    @Override
    public ProxySelectionStrategy getRemoteStrategy() {
        return _remote_strategy;
    }

    private final ProxySelectionStrategy _remote_strategy;
    private static final long serialVersionUID = -7513937689631584577L;

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && _remote_strategy.equals(((LocalEngineOverrideProxyStrategy) obj)._remote_strategy);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ _remote_strategy.hashCode();
    }
}
