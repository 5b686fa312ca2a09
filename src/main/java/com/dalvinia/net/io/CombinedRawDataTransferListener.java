/*
 * Forwards each bytesReceived and bytesWritten event to every listener in the array, in array
 * order. The constructor rejects null entries and stores the varargs array itself. addListener and
 * remove replace the array reference rather than editing it in place.
 */
package com.dalvinia.net.io;

import com.aldelix.util.ArrayUtils;

public class CombinedRawDataTransferListener implements RawDataTransferListener {
    
    private RawDataTransferListener[] _listeners;
    
    public CombinedRawDataTransferListener (RawDataTransferListener... listeners)
    {
        // The first null is reported, so passing (a, null, b) throws "null listener at index 1".
        int null_idx = ArrayUtils.indexOf(listeners,(RawDataTransferListener) null);
        
        if (null_idx >= 0) {
            throw new NullPointerException("null listener at index "+null_idx);
        }
        
        _listeners = listeners;
    }
    
    @Override
    public void bytesReceived(IOChannelHandler handler, long size) {
        // If one listener throws, the exception propagates and later listeners miss the event.
        for (RawDataTransferListener listener : _listeners) listener.bytesReceived(handler, size);
    }

    @Override
    public void bytesWritten(IOChannelHandler handler, long size) {
        for (RawDataTransferListener listener : _listeners) listener.bytesWritten(handler, size);
    }
    
    public void addListener(RawDataTransferListener listener)
    {
        if (listener == null) throw new NullPointerException("listener");
        _listeners = ArrayUtils.addTo(_listeners, listener);
    }
    
    public void remove(RawDataTransferListener listener)
    {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);
    }
}
