package com.dalvinia.servers;

import java.util.List;

/**
 * SPI implemented by the WpiCore bundle and consumed by the CloudWatch
 * configuration/monitor code. The implementation is registered into
 * {@link CloudWatchMonitorServiceHolder}.
 */
public interface CloudWatchMonitorService
{
    /**
     * Initializes the CloudWatch service for the given account name.
     *
     * @throws Exception if initialization fails.
     */
    void ensureInitialized(String accountName) throws Exception;

    /**
     * Called by {@code CloudWatchServerMonitorConfiguration#disable()}.
     * Shuts the service down if no enabled configurations remain.
     */
    void shutdownIfNoEnabledConfigs();

    /**
     * Lists the EC2 instances visible to the given account.
     *
     * @throws Exception if the instances cannot be discovered.
     */
    List<InstanceDescriptor> discoverInstancesForAccount(String accountName) throws Exception;

    /**
     * Returns a short non-secret identifier for the credentials used by
     * the given account.
     */
    String describeCredentialsIdentity(String accountName) throws Exception;

    /**
     * Minimal description of an EC2 instance, enough to build a
     * CloudWatchServerMonitorConfiguration.
     */
    final class InstanceDescriptor
    {
        /**
         * All fields are final, so a descriptor is immutable once built.
         */
        private final String _instanceId;
        private final String _displayName;
        private final String _region;

        /**
         * Values are stored as given with no null checks.
         */
        public InstanceDescriptor(String instanceId, String displayName, String region)
        {
            _instanceId  = instanceId;
            _displayName = displayName;
            _region      = region;
        }

        public String getInstanceId()  { return _instanceId;  }
        public String getDisplayName() { return _displayName; }
        public String getRegion()      { return _region;      }
    }
}
