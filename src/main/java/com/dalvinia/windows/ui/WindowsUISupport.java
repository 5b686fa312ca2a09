package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.XPSystem;
import com.dalvinia.windows.ui.devicecontext.DeviceMode;
import com.dalvinia.windows.ui.devicecontext.DisplayDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every operation is a native Windows call. The class holds no fields, so a single instance can
 * serve all callers.
 */
public class WindowsUISupport {

    protected WindowsUISupport() {
    }

    /**
     * Always returns a plain instance; the protected constructor leaves room for subclasses.
     */
    public static WindowsUISupport createInstance(XPSystem system) {
        return new WindowsUISupport();
    }

    /**
     * The OpenInputDesktop function opens the desktop that receives user input.
     *
     * @param flags
     * @param inherit
     * @param desiredAccess
     * @return The input desktop.
     * @throws CodedSystemException if the function fails
     */
    public native Desktop openInputDesktop(int flags, boolean inherit, int desiredAccess) throws CodedSystemException;

    /**
     * The GetThreadDesktop function returns a handle to the desktop associated
     * with the current thread. The thread is not linked to the desktop
     * returned.
     *
     * @throws CodedSystemException if the current thread has no desktop
     * @return The desktop of the current thread.
     */
    public native Desktop getCurrentThreadDesktop() throws CodedSystemException;

    /**
     * The CreateDesktop function creates a new desktop, associates it with the
     * current window station of the calling process, and assigns it to the
     * calling thread.
     *
     * @param desktopName The name of the desktop.
     * @param dwFlags The desktop creation flags. This parameter can be zero or
     * any combination of the DF_ flags of {@link Desktop}.
     * @param dwDesiredAccess The requested access to the desktop. This
     * parameter can be zero or any combination of the DESKTOP_ access rights of
     * {@link Desktop}. For this function, the access rights are subject to
     * checks by the system and specific meanings apply to the desktop. For more
     * information, see Desktop Security and Access Rights.
     *
     * @return The new desktop.
     * @throws CodedSystemException if the function fails
     */
    public native Desktop createDesktop(String desktopName, int dwFlags, int dwDesiredAccess) throws CodedSystemException;

    /**
     * The GetProcessWindowStation function returns a handle to the current
     * window station.
     *
     * @return The return value is a handle to the window station associated
     * with the calling process. The function fails if the calling process has
     * no window station.
     * @throws CodedSystemException if the function fails
     */
    public native WindowStation getProcessWindowStation() throws CodedSystemException;

    /**
     * Gets an array of strings with the names of enumerated window stations.
     *
     * @return a collection of String objects with the names of window stations.
     * @throws CodedSystemException if the function fails
     */
    public native Collection<String> getWindowStations() throws CodedSystemException;

    /**
     * Opens the specified window station for the calling process.
     *
     * @param windowStation
     * @param inherit
     * @param desiredAccess
     * @return the opened window station
     * @throws CodedSystemException if the function fails.
     */
    public native WindowStation openWindowStation(String windowStation, boolean inherit, int desiredAccess) throws CodedSystemException;

    /**
     * Returns null once iDevNum is past the last device, which is what ends the loop in
     * getDisplayDevices.
     */
    public native DisplayDevice getDisplayDevice(String lpDevice, int iDevNum, int dwFlags);

    /**
     * Enumerates indices 0, 1, 2, … with a null device name and stops at the first null, so
     * nothing past a gap is listed. If index 0 is null the list is empty. A new list is built on
     * every call.
     */
    public List<DisplayDevice> getDisplayDevices(int flags) {
        List<DisplayDevice> devices = new ArrayList(10);
        DisplayDevice dd;
        for (int index = 0; (dd = this.getDisplayDevice(null, index, flags)) != null; ++index) {
            devices.add(dd);
        }
        return devices;
    }

    public native void changeDisplaySettings(DeviceMode mode, int dwFlags);

    public native void changeDisplaySettings(String devInfo, DeviceMode mode, int dwFlags);
}
