package com.dalvinia.net.hostname;

/**
 * A resolver that asks a parent resolver for what it does not know.
 */
public interface ChainedResolver extends HostnameResolver {

	HostnameResolver getParentResolver();
}
