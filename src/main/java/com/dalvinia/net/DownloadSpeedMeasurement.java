/*
 * Measures download speed over the body after the first response packet. The time is the response
 * duration alone, so time to first byte is left out.
 */
package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransactionMetrics;

public class DownloadSpeedMeasurement
    extends SpeedMeasurement
{
    public static final DownloadSpeedMeasurement INSTANCE =
        new DownloadSpeedMeasurement();

    @Override
    protected long getSize(final HttpTransactionMetrics metrics)
    {
        return metrics.getResponseSize() -
            metrics.getSizeOfFirstResponsePacket();
    }

    @Override
    protected long getTimeMs(final HttpTransactionMetrics metrics)
    {
        return metrics.getResponseDuration();
    }
}
