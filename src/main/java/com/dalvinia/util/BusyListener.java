package com.dalvinia.util;

/**
 * Told when something starts or stops being busy, e.g. to show a busy cursor.
 */
public interface BusyListener
{
	void busyStatusChanged(Object source, boolean isBusy);
}
