/*
 * Callback that receives each Timed entry along with the index where it was added.
 */
package com.aldelix.util;

public interface iTimeSeriesListener {

    abstract public void iTimedAdded(Timed added, int index);

}
