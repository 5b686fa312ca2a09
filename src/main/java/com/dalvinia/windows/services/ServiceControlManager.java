/*
 * Holds a handle to the Windows service control manager. Opening it, getting services from it, and
 * closing it are done through native methods.
 */
package com.dalvinia.windows.services;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.WindowsHandle;

import java.io.Closeable;
import java.io.IOException;

public final class ServiceControlManager extends WindowsHandle implements Closeable {
    
    private ServiceControlManager(long handle) {
        super(handle);
    }
    
    public synchronized native Service getService(String serviceName, int desiredAccess) throws IOException;

    @Override
    public synchronized native void close() throws IOException;
    
    public static native ServiceControlManager openServiceControlManager(String machineName, String databaseName, int desiredAccess) throws IOException;
    
    static {
        // Runs the native Windows setup once, when the class is first loaded, before any native
        // method here is used.
        WindowsServices.winInit();
    }
}
