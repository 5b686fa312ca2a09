package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;

import java.io.Closeable;
import java.io.IOException;

/**
 * Access rights are single bits combined with OR, e.g. DESKTOP_READOBJECTS | DESKTOP_SWITCHDESKTOP
 * = 0x0101.
 */
public final class Desktop extends AbstractUserInterfaceContainerObject implements Closeable {

    private Desktop(long handle, String name) {
        super(handle, name);
    }

    @Override
    public synchronized native void close() throws IOException;

    /**
     * Makes this desktop the one that receives user input.
     */
    public synchronized native void switchDesktop() throws CodedSystemException;
    
    /**
     * Assigns this desktop to the calling thread only, not to other threads of the process.
     */
    public synchronized native void setThreadDesktop() throws CodedSystemException;

    // See the Desktop Security and Access Rights documentation for terminology.
    public static final int
            DESKTOP_READOBJECTS = 0x0001, // read objects
            DESKTOP_CREATEWINDOW = 0x0002, // create a window
            DESKTOP_CREATEMENU = 0x0004, // create a menu
            DESKTOP_HOOKCONTROL = 0x0008, // set global window hooks
            DESKTOP_JOURNALRECORD = 0x0010, // record input events
            DESKTOP_JOURNALPLAYBACK = 0x0020, // playback input events
            DESKTOP_ENUMERATE = 0x0040, // enumerate the desktop
            DESKTOP_WRITEOBJECTS = 0x0080, // modify objects
            DESKTOP_SWITCHDESKTOP = 0x0100; // switch to this desktop

    // flags
    public static final int
            DF_ALLOWOTHERACCOUNTHOOK = 0x0001;

}
