/*
 * Collects flags raised during a recording. The recording counts as healthy when traffic was
 * recorded, the proxy check page and a resource linked from it were both requested, and no SNI
 * failure was flagged.
 */
package com.aldelix.trainer.recorder;

import java.util.HashSet;
import java.util.Set;

public class RecordingHealth
{
    public enum Flags
    {
        ANY_TRAFFIC_RECORDED,
        BROWSER_REQUESTED_PROXY_CHECK_PAGE,
        BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE,
        SNI_FAILURE_DETECTED
    };

    /**
     * Returns the live set, so callers add flags through it.
     */
    public Set<Flags> getHealthFlags() { return _flags; }

    private HashSet<Flags> _flags = new HashSet<Flags>();

    public boolean recordingWasHealthy()
    {
        if (getHealthFlags().contains(Flags.ANY_TRAFFIC_RECORDED) &&
                getHealthFlags().contains(Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE) &&
                getHealthFlags().contains(Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE) &&
                getHealthFlags().contains(Flags.SNI_FAILURE_DETECTED) == false)
            return true;

        return false;
    }
}
