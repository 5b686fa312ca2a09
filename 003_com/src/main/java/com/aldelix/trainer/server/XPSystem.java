package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.RedundantCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;

import java.io.IOException;

public class XPSystem extends WindowsSystem {
    XPSystem() {
    }

    /**
     * Replaces the Win32API load; the WindowsSystem constructor invokes this override, so only
     * WinV51Tools is loaded for this class.
     */
    @Override
    protected void loadNativeLibraries() {
        System.loadLibrary("WinV51Tools");
    }

    /**
     * Return the system idle time
     *
     * @return
     */
    public final native long getSystemIdleTime() throws IOException;

    @Override
    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        // The fallback comes from WindowsSystem, so it is the PDH processor counter.
        return new RedundantCounterDescriptor(
            // local counter
            PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL,
            // counter to fall back to if the local one fails
            super.getDefaultProcessorUtilizationCounter());
    }
}
