package com.dalvinia.swt.events;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * GarbageCollectionResponse provides a shared notification delegate
 * which requests a Garbage Collection when invoked, for example when
 * resources are being disposed.
 */
public class GarbageCollectionResponse implements Runnable, Listener, DisposeListener {

    protected GarbageCollectionResponse() {}

    /**
     * System.gc() only requests a collection; the VM may ignore it.
     */
    public void run() { System.gc(); }

    public void handleEvent(final Event ignored) { run(); }

    public void widgetDisposed(final DisposeEvent ignored) { run(); }

    /**
     * A single stateless instance is shared by every registration.
     */
    public static final GarbageCollectionResponse INSTANCE = new GarbageCollectionResponse();
}
