package com.aldelix.process;

import com.aldelix.util.Timeable;

import java.util.ArrayList;

/**
 * Abstract: This is a base class for Processes.
 */
public class Process extends Timeable {
    /**
     * Notify our listeners that an event occurred.  Listeners are notified in reverse order
     * of registration.
     */
    protected void notify( ProcessEvent event ) {
        // The lock stays held while each listener runs, so a listener that adds or removes
        // listeners from this thread reenters this same lock.
        synchronized( _vecListeners ) {
            // Counting down from the last index makes the most recently added listener hear the
            // event first.
            for( int i = _vecListeners.size() - 1; i >= 0; i-- ) {
                ( ( iProcessListener ) _vecListeners.get( i ) ).update( event );
            }
        }
    }

    /**
     * Add the specified listener so it can be notified as we progress.
     */
    public void addListener( iProcessListener listener ) {
        synchronized( _vecListeners ) {
            _vecListeners.add( listener );
        }
    }

    /**
     * Remove the specified listener so it can no longer be notified as we progress.
     */
    public void removeListener( iProcessListener listener ) {
        synchronized( _vecListeners ) {
            _vecListeners.remove( listener );
        }
    }

    /**
     * Raw list guarded by its own monitor; every method here synchronizes on it before touching
     * it.
     */
    private ArrayList _vecListeners = new ArrayList();
}
