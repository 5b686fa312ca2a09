package com.dalvinia.net.hostname;

import java.io.Serializable;

/**
 * A resolver factory that can be sent to a load engine.
 */
public interface TransferableResolverFactory extends HostnameResolverFactory, Serializable {

	/** @return the factory to send to a load engine. */
	TransferableResolverFactory prepareForLoadEngine();
}
