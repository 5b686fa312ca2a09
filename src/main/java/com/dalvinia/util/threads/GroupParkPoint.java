package com.dalvinia.util.threads;

/**
 * A set of threads park on this point until releaseAll() is called, after
 * which all of them (and any later callers of park()) run freely.
 */
public class GroupParkPoint
{
    private boolean _parked = true;
    
    public synchronized void park() throws InterruptedException
    {
        // The loop covers spurious wakeups. _parked is never set back to true, so once released,
        // park() returns at once for every later caller.
        while (_parked)
            this.wait();
    }
    
    public synchronized void releaseAll()
    {
        _parked = false;
        
        this.notifyAll();
    }
}
