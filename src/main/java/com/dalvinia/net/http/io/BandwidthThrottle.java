/*
 * Slows a caller to a set rate by sleeping in processBytes after each batch of bytes it reports.
 * The limit setters turn a bits-per-second rate into bytes per millisecond. processBytes keeps a
 * running byte count and sleeps for the whole milliseconds that count is worth at that rate.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkSpeedSetting;

public class BandwidthThrottle
{

    public BandwidthThrottle()
    {
    }

    public void processBytes(int number_bytes)
    {
        // An infinite or NaN rate means no limit, so bytes are not even counted.
        if(Double.isInfinite(_max_bytes_per_millisec) || Double.isNaN(_max_bytes_per_millisec))
            return;
        _bytes += number_bytes;
        if(_debug_throttle)
            com.aldelix.util.Debug.log.out((new StringBuilder()).append("BandwidthThrottle.processBytes(): ").append(number_bytes).append(" bytes received").toString());
        // At 80000 bps the rate is 10 bytes/ms, so 25 pending bytes give round(2.5) = 3 ms; under
        // half a millisecond's worth rounds to 0 and the bytes stay counted for later calls.
        long minimum_duration = Math.round((double)_bytes / _max_bytes_per_millisec);
        if(minimum_duration <= 0L)
            return;
        // Removes the bytes the sleep covers: 3 ms covers 30 bytes, leaving -5 as a credit for the
        // next call.
        _bytes -= (long)(minimum_duration * _max_bytes_per_millisec);
        try
        {
            if(_debug_throttle)
                com.aldelix.util.Debug.log.out((new StringBuilder()).append("BandwidthThrottle.processBytes(): Sleeping for ").append(minimum_duration).append("ms.").toString());
            Thread.sleep(minimum_duration);
        }
        catch(InterruptedException _ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public void setBandwidthLimit(NetworkSpeedSetting speed)
    {
        _max_bytes_per_millisec = speed.getDownloadSpeedBitsPerSec() / 8000D;
    }

    public void setBandwidthLimitbpS(int bandwidth_limit_bps)
    {
        // Zero means unlimited; the infinite rate makes processBytes return at once.
        if(bandwidth_limit_bps == 0)
            _max_bytes_per_millisec = (1.0D / 0.0D);
        else
            _max_bytes_per_millisec = (double)bandwidth_limit_bps / 8000D;
    }

    private double _max_bytes_per_millisec = Double.POSITIVE_INFINITY;
    private long _bytes;
    public static boolean _debug_throttle = DebugProperties.getDebugState("BandwidthThrottle.throttle");
}
