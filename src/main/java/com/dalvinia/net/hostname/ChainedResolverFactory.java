package com.dalvinia.net.hostname;

/**
 * A resolver factory whose resolvers ask the resolvers of a parent factory.
 */
public interface ChainedResolverFactory extends HostnameResolverFactory {

	HostnameResolverFactory getParentFactory();
}
