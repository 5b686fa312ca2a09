package com.aldelix.trainer.server;

/**
 * Smooths the engine's CPU load readings: the average of the most recent samples, so one busy
 * moment does not cut the capacity the engine reports.
 */
class EngineCPUFilter
{
    /**
     * @param window the number of recent samples averaged
     */
    EngineCPUFilter(int window)
    {
        _samples = new int[window];
    }

    /**
     * Adds a load percentage; once the window is full, the oldest sample drops out.
     */
    synchronized void recordSample(int load)
    {
        _samples[_next] = load;
        _next = (_next + 1) % _samples.length;
        if (_count < _samples.length)
            _count++;
    }

    /**
     * @return the average of the samples in the window, or 0 if there are none.
     */
    synchronized int getAverageLoad()
    {
        if (_count == 0)
            return 0;
        long sum = 0;
        for (int i = 0; i < _count; i++)
            sum += _samples[i];
        return (int)(sum / _count);
    }

    /**
     * Forgets all samples.
     */
    synchronized void reset()
    {
        _count = 0;
        _next = 0;
    }

    private final int[] _samples;
    private int _count;
    private int _next;
}
