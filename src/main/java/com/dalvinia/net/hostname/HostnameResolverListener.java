package com.dalvinia.net.hostname;

import java.util.concurrent.TimeUnit;

/**
 * Told of the events of a {@link HostnameResolver}.
 */
public interface HostnameResolverListener {

	/** A lookup on the network for the name completed with the given number of results. */
	void networkResolutionCompleted(String name, RecordType type, int results, long time, TimeUnit unit);

	/** A cached record could not be refreshed; the cached addresses stay in use. */
	void cacheRefreshFailureWarning(String hostname, Exception exception);
}
