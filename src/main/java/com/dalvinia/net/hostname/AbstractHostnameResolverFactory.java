package com.dalvinia.net.hostname;

/**
 * Base of the resolver factories: a resolver is constructed, then initialized.
 */
public abstract class AbstractHostnameResolverFactory implements HostnameResolverFactory {

	public HostnameResolver createResolver() {
		HostnameResolver resolver = constructResolver();
		finishInitialization(resolver);
		return resolver;
	}

	/** @return a new resolver. */
	protected abstract HostnameResolver constructResolver();

	/** Complete the set-up of a newly constructed resolver. */
	protected void finishInitialization(HostnameResolver resolver) {
		if (resolver == null)
			throw new IllegalStateException(getClass().getName() + " constructed no resolver");
	}
}
