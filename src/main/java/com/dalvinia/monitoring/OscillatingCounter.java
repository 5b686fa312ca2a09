/*
 * Synthetic counter storing 50·cos(SCALAR·System.nanoTime()) + 50, which stays between 0 and 100.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class OscillatingCounter extends DataCounter
{
    public OscillatingCounter(SystemPerformanceMonitorImp monitor, CounterDescriptor counter)
    {
        super(monitor, counter);
    }

    @Override
    protected void storeValueInBuffer(ByteBuffer buffer)
                                        throws PerformanceMonitorException
    {
        getType().store(50 * Math.cos(SCALAR * System.nanoTime()) + 50, buffer);
    }
    
    /**
     * 2π over 60e9 ns is one full cycle per minute. The value falls from 100 to 50 over 15 s, then
     * to 0 at 30 s.
     */
    private static final double SCALAR = 2 * Math.PI / TimeUnit.MINUTES.toNanos(1); //scalar -> 1 cycle/minute   
}
