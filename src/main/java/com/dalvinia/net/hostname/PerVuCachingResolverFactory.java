/*
 * Layers caching over a parent factory's resolver. Each created resolver gets a new
 * CachingResolver, and all of them share one parent resolver that is created lazily.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.io.Serializable;

public class PerVuCachingResolverFactory extends AbstractHostnameResolverFactory
			implements ChainedResolverFactory, TransferableResolverFactory, Serializable
{
	PerVuCachingResolverFactory(TransferableResolverFactory parent, boolean permitrefresh)
	{
		if (parent == null)
			throw new NullPointerException("parent factory");
		_parent_factory = parent;
		_permit_cache_refresh = permitrefresh;
	}
	
	@Override
	public TransferableResolverFactory prepareForLoadEngine()
	{
		// The load-engine copy prepares the parent factory too and keeps the refresh flag and the
		// TTL override.
		PerVuCachingResolverFactory prepared = new PerVuCachingResolverFactory(_parent_factory.prepareForLoadEngine(), _permit_cache_refresh);
		prepared.setOverrideTTL(_ttl_override);
		return prepared;
	}

	@Override
	protected HostnameResolver constructResolver()
	{
		return new CachingResolver(getParentResolver(), false, _permit_cache_refresh, _ttl_override);
	}

	@Override
	public HostnameResolverFactory getParentFactory()
	{
		return _parent_factory;
	}
	
	public void setOverrideTTL(Duration ttloverride)
	{
		_ttl_override = ttloverride;
	}

	private synchronized HostnameResolver getParentResolver()
	{
		// Created on first use. The field is transient, so after deserialization the parent
		// resolver is rebuilt from the parent factory.
		if (_parent_resolver == null)
			_parent_resolver = _parent_factory.createResolver();
		return _parent_resolver;
	}

	private final TransferableResolverFactory _parent_factory;
	private Duration _ttl_override;
	private final boolean _permit_cache_refresh;
	
	private transient HostnameResolver _parent_resolver;

	private static final long serialVersionUID = 2L;
}
