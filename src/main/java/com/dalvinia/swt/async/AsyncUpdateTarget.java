package com.dalvinia.swt.async;

/**
 * A change to the user interface that the AsyncUpdater queues and then executes on the display thread.
 */
public interface AsyncUpdateTarget {

    /**
     * Applies the change; called on the display thread.
     */
    void execute();
}
