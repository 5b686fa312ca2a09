package com.dalvinia.net.hostname;

/**
 * Base of the resolvers that ask a parent resolver.
 */
abstract class AbstractChainedResolver extends AbstractHostnameResolver implements ChainedResolver {

	protected AbstractChainedResolver(HostnameResolver parent) {
		if (parent == null)
			throw new NullPointerException("parent resolver");
		_parent_resolver = parent;
	}

	public HostnameResolver getParentResolver() {
		return _parent_resolver;
	}

	protected final HostnameResolver _parent_resolver;
}
