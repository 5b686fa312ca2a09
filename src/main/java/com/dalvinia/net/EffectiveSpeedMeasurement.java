/*
 * Adds the request duration to the base class's time, so the measured interval also covers sending
 * the request.
 */
package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransactionMetrics;

public class EffectiveSpeedMeasurement
    extends SpeedMeasurement
{
    public static final EffectiveSpeedMeasurement INSTANCE =
        new EffectiveSpeedMeasurement();

    @Override
    protected long getTimeMs(final HttpTransactionMetrics metrics)
    {
        return metrics.getRequestDuration() + super.getTimeMs(metrics);
    }
}
