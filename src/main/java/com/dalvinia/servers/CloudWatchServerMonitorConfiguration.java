package com.dalvinia.servers;

import com.aldelix.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * ServerMonitorConfiguration subtype identifying one EC2 instance
 * via (accountName, region, instanceId). Defers the actual AWS work
 * to the {@link CloudWatchMonitorService}.
 *
 * The "host" of this configuration is the user-facing display name.
 */
public class CloudWatchServerMonitorConfiguration extends ServerMonitorConfiguration
{
    private final String _accountName;
    private final String _region;
    private final String _instanceId;
    private final String _displayName;

    /** How long to wait for the SPI implementation to be registered; see ensureSpiInitialized. */
    private static final long SPI_WAIT_TIMEOUT_MS = 2_000L;

    /**
     * All four values are required, which keeps equals, hashCode and encode from meeting null.
     */
    public CloudWatchServerMonitorConfiguration(String accountName, String region,
                                                 String instanceId, String displayName)
    {
        if (accountName == null || region == null || instanceId == null || displayName == null)
        {
            throw new NullPointerException();
        }
        _accountName = accountName;
        _region      = region;
        _instanceId  = instanceId;
        _displayName = displayName;
    }

    CloudWatchServerMonitorConfiguration(String persisted)
    {
        // Parses the form written by getMonitorString. The -1 limit keeps trailing empty fields,
        // so "a||b||c||" gives four parts, not three.
        String[] parts = persisted.split("\\|\\|", -1);
        if (parts.length != 4)
        {
            throw new IllegalArgumentException("malformed cloudwatch persistence: " + persisted);
        }
        _accountName = decode(parts[0]);
        _region      = decode(parts[1]);
        _instanceId  = decode(parts[2]);
        _displayName = decode(parts[3]);
    }

    /** The "host" is the user-facing display name. */
    @Override
    public String getHost() { return _displayName; }

    @Override
    String getMonitorString()
    {
        // URL encoding turns '|' into "%7C", so a field such as "a|b" is written as "a%7Cb" and
        // can never contain the "||" separator.
        return encode(_accountName) + "||" + encode(_region) + "||"
                + encode(_instanceId) + "||" + encode(_displayName);
    }

    @Override
    public ServerMonitorType getServerMonitorType()
    {
        return ServerMonitorType.CLOUDWATCH;
    }

    @Override
    protected ServerMonitor createMonitor() throws Exception
    {
        // Ensure the SPI impl is installed before we return a monitor
        // that might immediately try to call into it.
        ensureSpiInitialized();
        return new CloudWatchServerMonitor(this);
    }

    @Override
    protected void testEnable() throws Exception
    {
        ensureSpiInitialized();
    }

    @Override
    public void disable()
    {
        // Disabling first lets the shutdown check below see this configuration as no longer
        // enabled.
        super.disable();
        // Uses get rather than awaitImpl so disable never waits. If no service was ever
        // registered, there is nothing to shut down.
        CloudWatchMonitorService svc = CloudWatchMonitorServiceHolder.get();
        if (svc != null)
        {
            try { svc.shutdownIfNoEnabledConfigs(); }
            catch (Exception ex)
            {
                // A failed shutdown is only logged, so disable still completes.
                Debug.log.out("CloudWatchServerMonitorConfiguration: shutdownIfNoEnabledConfigs failed", ex);
            }
        }
    }

    public String getAccountName() { return _accountName; }
    public String getRegion()      { return _region; }
    public String getInstanceId()  { return _instanceId; }
    public String getDisplayName() { return _displayName; }

    @Override
    public boolean equals(Object o)
    {
        // The display name is left out of equality to match hashCode. Two configurations differing
        // only by name are equal.
        if (!(o instanceof CloudWatchServerMonitorConfiguration)) return false;
        CloudWatchServerMonitorConfiguration that = (CloudWatchServerMonitorConfiguration) o;
        return _accountName.equals(that._accountName)
                && _region.equals(that._region)
                && _instanceId.equals(that._instanceId);
    }

    @Override
    public int hashCode()
    {
        int h = _accountName.hashCode();
        h = 31 * h + _region.hashCode();
        h = 31 * h + _instanceId.hashCode();
        return h;
    }

    /**
     * Waits up to SPI_WAIT_TIMEOUT_MS for the SPI implementation to be
     * registered, then initializes it for this account. Throws
     * MonitorValidationException if it is not registered in time or the
     * wait is interrupted.
     */
    private void ensureSpiInitialized() throws Exception
    {
        CloudWatchMonitorService svc;
        try { svc = CloudWatchMonitorServiceHolder.awaitImpl(SPI_WAIT_TIMEOUT_MS); }
        catch (InterruptedException ie)
        {
            // The interrupt status is restored before the exception is thrown, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            throw new MonitorValidationException("Interrupted waiting for CloudWatch service", ie);
        }
        if (svc == null)
        {
            throw new MonitorValidationException(
                    "CloudWatch service not registered (WpiCore bundle did not start in time)");
        }
        // Called on every testEnable and createMonitor, after the service is known to be
        // registered.
        svc.ensureInitialized(_accountName);
    }

    private static String encode(String s)
    {
        // UTF-8 is always supported by Java, so this exception is not expected.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }
    private static String decode(String s)
    {
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }
}
