/*
 * Holds a Windows service handle. Sending control codes and closing are done in native code.
 */
package com.dalvinia.windows.services;

import com.dalvinia.windows.WindowsHandle;

import java.io.IOException;

public class Service extends WindowsHandle {

    public Service(long handle) {
        super(handle);
    }

    public native void sendControlCode(int controlCode) throws IOException;
    
    @Override
    public synchronized native void close() throws IOException;
    
}
