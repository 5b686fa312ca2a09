package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkSpeedSetting;

/**
 * Limits the rate at which bytes are processed by sleeping the calling thread.
 */
public class BandwidthThrottle
{
    /**
     * Set this throttle to use the download speed of a given setting.
     */
    public void setBandwidthLimit(NetworkSpeedSetting settings)
    {
        double speed = settings.getDownloadSpeedBitsPerSec();

        // Bits per second become bytes per millisecond by dividing by 8 bits and 1000 ms. Example:
        // 800,000 bps gives 100 bytes/ms. A speed of 0 is not mapped to unlimited here.
        _max_bytes_per_millisec = speed / 8000;
    }

    /**
     * Sets the max bandwidth for this throttle, in bits / sec; 0 means unlimited.
     */
    public void setBandwidthLimitbpS(int max_bpS)
    {
        if (max_bpS == 0)
        {
            _max_bytes_per_millisec = Double.POSITIVE_INFINITY;
        }
        else
        {
            // The 8000.0 divisor forces floating division. Example: 64,000 bps gives 8.0 bytes/ms
            // rather than an integer 8.
            _max_bytes_per_millisec = max_bpS / 8000.0;
        }
    }

    /**
     * Records current bytes being processed and sleeps long enough to keep
     * within the bandwidth limit.
     */
    public void processBytes(int number_bytes)
    {
        // An unlimited or NaN rate skips all accounting, so no bytes build up while the rate is
        // unlimited.
        if (Double.isInfinite(_max_bytes_per_millisec) || Double.isNaN(_max_bytes_per_millisec))
        {
            return;
        }

        _bytes += number_bytes;

        if (_debug_throttle)
        {
            Debug.log.out("BandwidthThrottle.processBytes(): " + number_bytes + " bytes received");
        }

        // Example at 8 bytes/ms: 100 pending bytes round to a 13 ms sleep, and 13 * 8 = 104 is
        // subtracted, leaving -4 as credit for the next call. A result under 0.5 ms rounds to 0
        // and the bytes carry over.
        long minimum_duration = Math.round((double)_bytes /
                                            _max_bytes_per_millisec);
        if (minimum_duration <= 0)
        {
            // Current bytes aren't enough to be processed yet but we will postpone
            // this for next read operation.
        }
        else
        {
            // We have enough bytes in the buffer to figure out how long it takes to collect
            // them based on our speed settings.
            _bytes -= minimum_duration * _max_bytes_per_millisec;

            // If interrupted, the bytes have already been debited. Only the interrupt flag is
            // restored and the sleep is cut short.
            try
            {
                if (_debug_throttle)
                {
                    Debug.log.out("BandwidthThrottle.processBytes(): Sleeping for " + minimum_duration + "ms.");
                }

                Thread.sleep(minimum_duration);
            }
            catch (InterruptedException e)
            {
                // Pass on the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The throttle is unlimited until a limit is set.
     */
    private double _max_bytes_per_millisec = Double.POSITIVE_INFINITY;
    private long _bytes = 0;

    public static boolean _debug_throttle = DebugProperties.getDebugState("BandwidthThrottle.throttle");
}
